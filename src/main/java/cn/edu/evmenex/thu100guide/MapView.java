/*
 * Displays a large map as a grid of image tiles inside a zoomable, scrollable base view. Tiles are
 * ImageViews decoded from assets whose names combine the map name, a resolution level, and the row
 * and column. After each scroll or zoom change, layoutSubViews moves tiles that left the drawing
 * rect into a reuse pool and fills in only cells outside the range placed last time.
 * updateResolution switches between power-of-two levels, rescales every zoom value and clears the
 * grid through reloadData. loadMap has to run once and infoPointLayer has to be set before layouts
 * happen, since every layout refreshes that layer; a two-finger pinch on the container zooms in or
 * out.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.LinkedList;

public class MapView extends AnyView {

	private String mapName;
	private int resolution;
	private int minResolution;
	private int maxResolution;
	private int tripMode;
	private Size tileSize;
	private LinkedList<View> reusableTiles;
	/**
	 * The four visible-range fields hold the inclusive block of tile rows and columns placed by
	 * the last layout; MAX_VALUE for the firsts and MIN_VALUE for the lasts make an empty range,
	 * so no cell counts as already shown.
	 */
	private int lastVisibleCol;
	private int lastVisibleRow;
	private int firstVisibleCol;
	private int firstVisibleRow;
	private int infoPointType;
	private InfoPointLayer infoPointLayer;
	private Rect bounds;
	private TileContainerView tileContainerView;
	private Context context;
	private static final int DEFAULT_TILE_SIZE = 100;

	public MapView(Context context) {
		super(context, null);

		initMapView(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initMapView(context);
	}

	private void initMapView(Context context) {
		this.context = context;
		bounds = new Rect();
		reusableTiles = new LinkedList<View>();
		tileContainerView = new TileContainerView(context);
		tileContainerView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
		addView(tileContainerView, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));

		tileSize = new Size(DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE);

		firstVisibleCol = Integer.MAX_VALUE;
		firstVisibleRow = Integer.MAX_VALUE;
		lastVisibleCol = Integer.MIN_VALUE;
		lastVisibleRow = Integer.MIN_VALUE;

		tileContainerView.setOnClickListener(mapClickListener);
		tileContainerView.setLongClickable(true);
		tileContainerView.setOnTouchListener(new MyPinchGesture(this));
	}

	public void setMinResolution(int value) {
		// Clamped to zero or below, and maxResolution to zero or above, so the range always
		// contains the level 0 that loadMap starts at.
		minResolution = Math.min(value, 0);
	}

	public void setMaxResolution(int value) {
		maxResolution = Math.max(value, 0);
	}

	public void setTileSize(Size tileSize) {
		this.tileSize = tileSize;
	}

	public void setInfoPointLayer(InfoPointLayer infoPointLayer) {
		this.infoPointLayer = infoPointLayer;
	}

	@Override
	public void setZoomScale(float value) {

		// updateResolution runs before layoutSubViews because a level change rescales zoomScale
		// and empties the container through reloadData, and the new tiles must be placed for the
		// new level.
		super.setZoomScale(value);

		updateResolution();

		layoutSubViews();

	}

	@Override
	protected void performZoom(float scale) {
		super.performZoom(scale);
	}

	public void refresh() {
		// The trip mode defaults to 2; tiles are rebuilt only when it changed and the view sits at
		// minResolution, while the info point type and layer are refreshed on every call.
		int num = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_TRIP_MODE, 2);
		int infoPointType = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_INFOPOINT_TYPE, MapApplication.DEFAULT_INFOPOINT_TYPE);

		if (num != tripMode) {
			tripMode = num;
			if (resolution == minResolution) {
				reloadData();
				layoutSubViews();
			}
		}

		this.infoPointType = infoPointType;
		refreshInfoPointLayer();
	}

	public void locate(PointInfoDTO infoPoint) {
		infoPointLayer.clickInfoPoint(infoPoint);
	}

	public void centerOn(PointInfoDTO infoPoint) {
		// Starts from a viewport-sized rect centred on the point's scaled location and pins it,
		// then shifts it so the point keeps room for the prompt.
		zoomRect.left = (int) (infoPoint.curLoc.x - getWidth() * 0.5f);
		zoomRect.top = (int) (infoPoint.curLoc.y - getHeight() * 0.5f);
		zoomRect.right = zoomRect.left + getWidth();
		zoomRect.bottom = zoomRect.top + getHeight();
		zoomRect = pinRectToView(zoomRect);
		
		int xDiff = (zoomRect.right - infoPoint.curLoc.x);
		int yDiff = (infoPoint.curLoc.y - zoomRect.top);
		// Example: with prompt_width 200 and the point 20 px from the right edge, offset is 80 and
		// the rect moves 80 px right, leaving 100 px.
		if (xDiff < InfoPointLayer.prompt_width / 2) {
			int offset = InfoPointLayer.prompt_width / 2 - xDiff;
			zoomRect.left += offset;
			zoomRect.right += offset;
		}
		
		// leave room above the point for the prompt
		if (yDiff < 103) {
			// Example: a point 40 px below the top gives an offset of 63, so it ends 103 px below
			// the top.
			int offset = 103 - yDiff;
			zoomRect.top -= offset;
			zoomRect.bottom -= offset;
		}
		
		scrollTo(zoomRect.left, zoomRect.top);

	}

	public void reloadData() {
		
		// Every placed tile goes back to the pool before removal; removeAllViewsInLayout avoids a
		// layout request, and resetting the range makes the next layoutSubViews place every
		// visible cell again. infoPointLayer must already be set.
		int n = tileContainerView.getChildCount();
		for (int i = 0; i < n; ++i) {
			View child = tileContainerView.getChildAt(i);
			reusableTiles.add(child);
		}

		tileContainerView.removeAllViewsInLayout();

		// 初始化地图状态参数
		firstVisibleCol = Integer.MAX_VALUE;
		firstVisibleRow = Integer.MAX_VALUE;
		lastVisibleCol = Integer.MIN_VALUE;
		lastVisibleRow = Integer.MIN_VALUE;

		infoPointLayer.clear();
	}

	private OnClickListener mapClickListener = new OnClickListener() {

		public void onClick(View v) {
			infoPointLayer.hidePrompt();
		}

	};

	private boolean mapLoaded = false;

	public void loadMap(String mapName, Size contentSize) {
		// Only the first call takes effect; later maps are ignored.
		if (mapLoaded) {
			return;
		}

		this.mapName = mapName;
		zoomScale = 1.0f;
		minZoomScale = 1.0f;
		maxZoomScale = 1.0f;
		resolution = 0;

		// The container is sized and laid out to the full content size, since layoutSubViews
		// derives its row and column counts from the container's width and height.
		setContentSize(new Size(contentSize));
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) tileContainerView.getLayoutParams();
		layoutParams.width = contentSize.width;
		layoutParams.height = contentSize.height;
		tileContainerView.setLayoutParams(layoutParams);
		Log.d("MapView.loadMap", String.format("set tileContainerView's layoutParams to %1$d, %2$d, %3$d, %4$d",
				layoutParams.x, layoutParams.y, layoutParams.width, layoutParams.height));
		tileContainerView.layout(0, 0, contentSize.width, contentSize.height);
		reloadData();
		tripMode = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_TRIP_MODE, 2);
		infoPointType = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_INFOPOINT_TYPE, MapApplication.DEFAULT_INFOPOINT_TYPE);

		mapLoaded = true;

		// The larger of the two ratios becomes both the minimum and starting scale so the content
		// fills the view in both directions, and the maximum is three times it. Example: a 480x800
		// view over 1000x1000 content gives 0.48 and 0.8, so scale 0.8 and max 2.4. These locals
		// shadow the fields set to 1.0 above and reach them only through the setters.
		float widthRatio = (float) (getWidth()) / contentSize.width;
		float heightRatio = (float) (getHeight()) / contentSize.height;

		float minZoomScale;
		float maxZoomScale;
		float scale;

		if (widthRatio >= heightRatio) {
			minZoomScale = scale = widthRatio;
		} else {
			minZoomScale = scale = heightRatio;
		}
		
		setMinZoomScale(minZoomScale);

		maxZoomScale = 3.0f * scale;

		setMaxZoomScale(maxZoomScale);
		setZoomScale(scale);

		center();

	}

	public void center() {
		// Centres horizontally and keeps the top edge of the content at the top of the view.
		int x = contentSize.width / 2 - getWidth() / 2;
		int y = 0;

		scrollTo(x, y);
	}

	@Override
	public void scrollTo(int x, int y) {
		// Every scroll relays out tiles, so the placed cells follow the scroll position.
		super.scrollTo(x, y);

		layoutSubViews();
	}

	public void clearMapView() {
		// Empties both the pool and the container, then logs what remains of each.
		if (null != reusableTiles) {
			reusableTiles.clear();
		}
		if (null != tileContainerView) {
			tileContainerView.removeAllViews();
		}
		if (tileContainerView != null)
			Log.e("eee", "tilecount = " + tileContainerView.getChildCount());
		else
			Log.e("eee", "tile container = null ");
		if (null != reusableTiles)
			Log.e("eee", "reuseable = " + reusableTiles.size());
	}

	private void layoutSubViews() {

		// reuse tile views that are no longer visible
		final int n = tileContainerView.getChildCount();
		// Tiles whose hit rect, converted to view coordinates, misses the drawing rect go to the
		// pool; all pooled views are then detached without a layout request, including ones
		// already detached.
		Rect frame = new Rect();
		this.getDrawingRect(bounds);
		for (int i = 0; i < n; ++i) {
			View view = tileContainerView.getChildAt(i);
			view.getHitRect(frame);
			frame = contentToViewRect(frame);

			if (Rect.intersects(frame, bounds))
				continue;

			reusableTiles.add(view);
		}

		for (View view : reusableTiles) {
			tileContainerView.removeViewInLayout(view);
		}

		// add tile views that have just become visible
		float actualWidth = tileSize.width * getZoomScale();
		// Cell size is the tile size times the zoom scale; totalRows and totalCols are the last
		// valid indexes. Example: a 1000 px tall container at 100 px tiles and scale 0.8 gives 80
		// px cells, ceil(12.5) - 1 = 12, and a drawing rect from 160 to 400 spans rows 2 to 5.
		float actualHeight = tileSize.height * getZoomScale();

		final int totalRows = (int) Math.ceil(tileContainerView.getHeight() / actualHeight) - 1;
		final int totalCols = (int) Math.ceil(tileContainerView.getWidth() / actualWidth) - 1;

		final int firstRow = Math.max(0, (int) Math.floor(bounds.top / actualHeight));
		final int firstCol = Math.max(0, (int) Math.floor(bounds.left / actualWidth));
		final int lastRow = Math.min(totalRows, (int) Math.floor(bounds.bottom / actualHeight));
		final int lastCol = Math.min(totalCols, (int) Math.floor(bounds.right / actualWidth));

		for (int row = firstRow; row <= lastRow; ++row) {
			for (int col = firstCol; col <= lastCol; ++col) {
				// Cells inside the previous visible range are assumed still present and skipped,
				// so only newly exposed cells get tiles.
				boolean hasTileView = false;
				if (firstVisibleRow <= row && firstVisibleCol <= col && lastVisibleRow >= row
						&& lastVisibleCol >= col) {
					hasTileView = true;
				}

				if (!hasTileView) {
					View tile = getTileView(row, col);
					// layout positions the tile on the unscaled tile grid, while the layout params
					// carry the scaled cell size; the container's onLayout does nothing, so these
					// positions stand.
					int nLeft = col * tileSize.width;
					int nTop = row * tileSize.height;
					int nRight = nLeft + tileSize.width;
					int nBottom = nTop + tileSize.height;
					tile.layout(nLeft, nTop, nRight, nBottom);
					AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(nLeft, nTop, (int) actualWidth, (int) actualHeight);
					tileContainerView.addViewInLayout(tile, -1,
							layoutParams, true);
					Log.d("MapView.layoutSubviews", 
							String.format("added tileView to %1$d, %2$d, %3$d, %4$d", 
									layoutParams.x, layoutParams.y, layoutParams.width, layoutParams.height));
				}
			}
		}

		// Saving the range here is what lets the next call skip cells already placed.
		firstVisibleRow = firstRow;
		firstVisibleCol = firstCol;
		lastVisibleRow = lastRow;
		lastVisibleCol = lastCol;
		
		refreshInfoPointLayer();
	}

	protected void refreshInfoPointLayer() {
		// Passes the current level and type, the container size and the drawing rect captured by
		// the last layout.
		Size contentSize = new Size(tileContainerView.getWidth(), tileContainerView.getHeight());
		infoPointLayer.refresh(resolution, infoPointType, contentSize, bounds);
	}

	private void updateResolution() {

		// Zoom out is checked first, from minResolution up: the first level whose cutoff 2^(rez -
		// resolution) is at least zoomScale wins. Example: resolution 0, minResolution -2,
		// zoomScale 0.2 gives rez -2 with cutoff 0.25.
		int newResolution = resolution;
		for (int rez = minResolution; rez < resolution; ++rez) { // zoom out
			float cutoff = (float) Math.pow(2, rez - resolution);
			if (zoomScale <= cutoff) {
				newResolution = rez;
				break;
			}
		}

		if (newResolution == resolution) {
			// Only if no zoom out applies, levels are tried from maxResolution down with cutoff
			// 2^(rez - resolution - 1), taking the first the zoom scale strictly exceeds. Example:
			// resolution 0, maxResolution 2, zoomScale 2.5 picks 2 since 2.5 > 2; a scale of
			// exactly 1.0 stays at 0.
			for (int rez = maxResolution; rez > resolution; --rez) { // zoom in
				float cutoff = (float) Math.pow(2, rez - resolution - 1);
				if (zoomScale > cutoff) {
					newResolution = rez;
					break;
				}
			}
		}

		if (newResolution != resolution) {
			// All three scales are multiplied by 2^-difference so the shown size is unchanged at
			// the new level: moving from 0 to -2 multiplies by 4, turning 0.2 into 0.8.
			int difference = newResolution - resolution;
			resolution = newResolution;
			float ratio = (float) Math.pow(2, -1 * difference);
			maxZoomScale *= ratio;
			minZoomScale *= ratio;
			zoomScale *= ratio;
			
			reloadData();
		}

	}

	private View getTileView(int row, int col) {

		// Reuses the pool's head when there is one, detaching it first; a new tile gets the MATRIX
		// scale type.
		ImageView tile = (ImageView) reusableTiles.poll();
		if (tile == null) {
			tile = new ImageView(context);
			tile.setScaleType(ImageView.ScaleType.MATRIX);
		} else {
			tileContainerView.removeViewInLayout(tile);
		}

		// The file name uses the negated level, so resolution -2 reads mapName_2_row_col.jpg and
		// resolution 1 reads mapName_-1_row_col.jpg, under the assets resource folder.
		int usingResolution = -resolution;
		String resId = String.format("%s_%d_%d_%d.jpg", mapName, usingResolution, row, col);

		InputStream is = null;
		Log.d("current file name:",resId);
		try {
			is = getResources().getAssets().open(MapApplication.getResourceFolderInAssets() + resId);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			tile.setImageBitmap(bitmap);
		} catch (Exception e) {
			// A missing asset shows a toast, and a reused tile drops the bitmap it had before.
			tile.setImageDrawable(null);
			Toast.makeText(context, R.string.toast_no_res, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.d("current file name:",resId);
		} finally {
			// Any exception from close is ignored, including the case where open failed and is
			// stays null.
			try {
				is.close();
			} catch (Exception e) {

			}
		}
		
		return tile;
	}

	private class Finger {

		private float x;
		private float y;

		private Finger(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	/**
	 * Reads only two-pointer events: the first one records a baseline distance, and later ones
	 * zoom once the distance has changed by at least 20 px. Any event with another pointer count
	 * resets the baseline.
	 */
	private class MyPinchGesture implements View.OnTouchListener {

		private static final float minimumDistanceBetweenFingers = 20;
		private MapView rootView;

		private Finger initialLeftFinger;
		private Finger initialRightFinger;
		private float initialDistanceBetweenFingers = 0;
		private static final String GESTURE = "MyGestureRecognizer";

		public MyPinchGesture(MapView rootView) {
			this.rootView = rootView;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			
			// return true if motion event is PINCHING
			int fingerCount = motionEvent.getPointerCount();
			if (fingerCount != 2) {
				Log.d(GESTURE, "not pinching - exactly 2 fingers are needed but have " + fingerCount);
				clearPinch();
				return false;
			}

			// we have 2 fingers so it's pinching. Potentially.
			int leftIndex = (motionEvent.getX(0) < motionEvent.getX(1)) ? 0 : 1;
			int rightIndex = (motionEvent.getX(0) < motionEvent.getX(1)) ? 1 : 0;

			// current left / right fingers
			final Finger currentLeftFinger = new Finger(motionEvent.getX(leftIndex), motionEvent.getY(leftIndex));
			final Finger currentRightFinger = new Finger(motionEvent.getX(rightIndex), motionEvent.getY(rightIndex));

			// Still have to set initialDistanceBetweenFingers.
			if (initialLeftFinger == null) {
				// Returning false here and on non-pinch events lets the container's own click and
				// long-click handling see the event.
				initialLeftFinger = currentLeftFinger;
				initialRightFinger = currentRightFinger;
				initialDistanceBetweenFingers = getDistanceFinger(initialLeftFinger, initialRightFinger);
				Log.d(GESTURE, "not pinching, but might be starting a pinch...");
				return false;
			}
			float currentDistanceBetweenFingers = getDistanceFinger(currentLeftFinger, currentRightFinger);
			float diff = currentDistanceBetweenFingers - initialDistanceBetweenFingers;
			Log.d(GESTURE, "pinching diff =" + diff + ",initialDistanceBetweenFingers =" + initialDistanceBetweenFingers+ ",currentDistance " + currentDistanceBetweenFingers);
				

			// A change under 20 px is consumed without zooming; a larger one zooms in when the
			// fingers moved apart and out when they closed, then resets, so the next two-finger
			// event sets a new baseline.
			if (Math.abs(diff) < minimumDistanceBetweenFingers) {
				Log.d(GESTURE, "pinching, but fingers are not far enough ");
				return true;
			} else {
				// fingers far enough! Pinching, and pinching distance is enough!
				pinchCompleted(diff);
				return true;
			}
		}

		// Called when pinching terminated.
		private void pinchCompleted(float diff) {
			Log.d(GESTURE, "pinch completed");
			if (diff > 0)
				rootView.zoomIn();
			else
				rootView.zoomOut();
			clearPinch();
		}

		private void clearPinch() {
			initialLeftFinger = null;
			initialRightFinger = null;
			initialDistanceBetweenFingers = 0;
		}

		private float getDistanceFinger(Finger leftFinger, Finger rightFinger) {
			// Euclidean distance; fingers 3 px apart horizontally and 4 px vertically give 5.
			float aLength = Math.abs(leftFinger.getX() - rightFinger.getX());
			float bLength = Math.abs(leftFinger.getY() - rightFinger.getY());
			return (float) Math.sqrt(Math.pow(aLength, 2) + Math.pow(bLength, 2));
		}
	}

	private class TileContainerView extends ViewGroup {

		public TileContainerView(Context context) {
			super(context);
		}

		public TileContainerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TileContainerView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Only logs, so tiles keep the positions layoutSubViews gave them through layout() and
		 * layout requests never move them.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			Log.d("MapView.onLayout", String.format("tileContainerView onLayout: %1$d, %2$d, %3$d, %4$d", l, t, r, b));
		}

		/**
		 * Declaring it in this nested class makes the protected ViewGroup method callable from the
		 * enclosing MapView.
		 */
		@Override
		protected boolean addViewInLayout(View child, int index, android.view.ViewGroup.LayoutParams params, boolean preventRequestLayout) {
			return super.addViewInLayout(child, index, params, preventRequestLayout);
		}
		
	}

}
