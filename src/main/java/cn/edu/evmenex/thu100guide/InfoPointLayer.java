/*
 * Places marker views for the points returned by PointInfoManager over the visible part of a
 * scaled map, adds a separate location marker, and shows a prompt bubble with an arrow above the
 * active marker. Every refresh removes all children, rescales each point, re-adds only those
 * inside the visible rect, restores the active point if it is still shown, and scrolls so the
 * rect's top-left is the view origin. Clicking a marker makes it active and asks the MapView to
 * center on it. The prompt's play button drives the shared AudioController, and OnPlayback keeps
 * its icon in step. setMapView must be called before any marker click or setCenterOn.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("deprecation")
public class InfoPointLayer extends AbsoluteLayout implements AudioController.OnPlaybackListener {

	/**
	 * Set through setMapView and used for centering; it stays null until then.
	 */
	private MapView mapView;
	/**
	 * Scratch reference shared by addInfoPoint, addLocationPoint and showPrompt; it always points
	 * at the layout params of the view being placed, which are changed in place.
	 */
	private LayoutParams params;
	
	private ArrayList<PointInfoDTO> infoPoints = null;
	/**
	 * Point whose prompt is shown; cleared by refresh and hidePrompt, and set by a marker click.
	 */
	private PointInfoDTO activePoint = null;
	/**
	 * Point whose audio was last loaded through the prompt's play button; OnPlayback only updates
	 * the icon when this is also the active point.
	 */
	private PointInfoDTO playingAudioPoint = null;
	/**
	 * May be null; the constructor only registers for playback callbacks when it is not.
	 */
	private AudioController audioController = MapApplication.AUDIO_CONTROLLER; 
	/**
	 * The layer's own copy, created on the first setLocationPoint and overwritten on later calls,
	 * so the caller's object is never placed in the layout.
	 */
	private PointInfoDTO locationPoint = null;
	private LinearLayout prompt;
	private ImageView promptDown;
	private ImageView promptPause;
	private TextView promptName;
	private ImageView promptDetail;
	
	/**
	 * Only records the point and recenters; the prompt itself is added by refresh, and only if the
	 * point is then inside the visible rect.
	 */
	private OnClickListener infoPointClickListener = new OnClickListener() {
		public void onClick(View v) {
			PointInfoDTO p = (PointInfoDTO) v.getTag();
			activePoint = p;
			mapView.centerOn(p);
		}
	};
	
	private OnClickListener promptPauseClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The track is loaded when the shown point differs from the last one played, or when
			// the controller holds another track (a page loads its own). Otherwise the current
			// track is paused or resumed.
			if(activePoint != playingAudioPoint || !activePoint.audio.equals(audioController.getAudio())) {
				audioController.setAudio(activePoint.audio);
				playingAudioPoint = activePoint;
			}
			audioController.toggle();
		}
	};
	
	private OnClickListener promptDetailClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The string concatenation of the two coordinates, for example pointX 12 and pointY 34
			// give "1234".
			String key = activePoint.pointX + String.valueOf(activePoint.pointY);
			Intent intent = MapApplication.createWebIntent(activePoint.title, activePoint.url, activePoint.audio, key);
			// The page's audio is loaded into the controller here without touching
			// playingAudioPoint, which is why the play listener also compares against the
			// controller's current track.
			MapApplication.AUDIO_CONTROLLER.setAudio(activePoint.audio);
			getContext().startActivity(intent);
		}
	};
	
	private PointInfoManager manager = PointInfoManager.getInstance();
	private Point origin = new Point();
	
	public InfoPointLayer(Context context) {
		super(context);
		if(audioController != null) {
			audioController.setOnPlaybackListener(this);
		}
		initInfoPointLayer(context);
	}

	// initiate manually added view
	private void initInfoPointLayer(Context context) {
		// init prompt
		prompt = (LinearLayout)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.prompt, null);
		
		promptPause = (ImageView) prompt.findViewById(R.id.prompt_pause);
		promptName = (TextView) prompt.findViewById(R.id.prompt_name);
		promptDetail = (ImageView) prompt.findViewById(R.id.prompt_detail);
		// add listener
		promptName.setClickable(true);
		promptName.setOnClickListener(promptDetailClickListener);
		promptPause.setOnClickListener(promptPauseClickListener);
		promptDetail.setOnClickListener(promptDetailClickListener);
		// The arrow under the bubble is built in code with a fixed PROMPT_DOWN_WIDTH by
		// PROMPT_DOWN_HEIGHT size.
		promptDown = new ImageView(context);
		promptDown.setImageResource(R.drawable.prompt_down);
		
		prompt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
		promptDown.setLayoutParams(new LayoutParams(PROMPT_DOWN_WIDTH, PROMPT_DOWN_HEIGHT, 0, 0));
	}

	public void setMapView(MapView v) {
		mapView = v;
	}
	
	/**
	 * Copies only type, latitude, longitude, pointX and pointY.
	 */
	public void setLocationPoint(PointInfoDTO p){
		if(locationPoint == null)locationPoint = new PointInfoDTO();
		locationPoint.type = p.type;
		locationPoint.latitude = p.latitude;
		locationPoint.longitude = p.longitude;
		locationPoint.pointX = p.pointX;
		locationPoint.pointY = p.pointY;
	}
	
	/**
	 * Needs both setMapView and setLocationPoint to have run first.
	 */
	public void setCenterOn(){
		mapView.centerOn(locationPoint);
	}
	
    /**
     * r is in scaled-map pixels. Markers are laid out at their scaled map positions, and the layer
     * is scrolled by r's top-left so they show at the right place on screen.
     */
    public void refresh(int level, int type, AnyView.Size scaledMapSize, Rect r) {

		PointInfoDTO lastActive = activePoint;
		infoPoints = manager.getCurrentPoints();
		// This also detaches the prompt and its arrow, which lets showPrompt add them again
		// without a parent conflict.
		removeAllViews();                       // remove all subviews
		activePoint = null;
		// Scaled width over the full map width, for example 1000 / 2000 gives 0.5.
		float scale = (float)scaledMapSize.width / MapActivity.getMapSize().width;
		
		for (PointInfoDTO p : infoPoints) {
			p.setScale(scale);
			// curLoc is read only after setScale, and is tested in the same scaled coordinates as
			// r.
			if (r.contains(p.curLoc.x, p.curLoc.y)) {
				addInfoPoint(p);
				// The previous active point stays active only if the same object is still listed
				// and visible; otherwise the prompt stays hidden.
				if (p == lastActive) {
					activePoint = p;
				}
			}
		}
		
		if (activePoint != null) {
			showPrompt();
		}
		
		scrollTo(r.left, r.top);
		
		// Added after the markers and the prompt, so the location marker is drawn above them.
		if(locationPoint != null){
			locationPoint.setScale(scale);
			if(r.contains(locationPoint.curLoc.x, locationPoint.curLoc.y)){
				addLocationPoint(locationPoint);
			}
		}
		
		invalidate();        // redraw
	}
	
    /*
     * @clickInfoPoint
     * function: perform the action when the clicked InfoPoint is detected
     * @param: p is a PointInfoDTO object that described the clicked-InfoPointView attributes(like name, audio, etc.)
     */
	public void clickInfoPoint(PointInfoDTO p){
		
		//click the InfoPoint view to set the prompt view visibility
		loadInfoPointView(p);
		// loadInfoPointView attaches infoPointClickListener, so this click makes p active and
		// centers the map on it, even when p's view is not in the layout.
		p.view.performClick();
	}
	
	public void hidePrompt() {
		
		// A non-null parent means the prompt is attached; the arrow is removed together with it.
		if (prompt.getParent() != null){ // if prompt view is shown 
			removeView(promptDown); 
			removeView(prompt);
			activePoint = null;
		}
	}
	
	/**
	 * Drops the view reference of every point the manager holds; refresh or clickInfoPoint create
	 * new views.
	 */
	public void clear() {
		Map<String, PointInfoDTO> all = manager.getMapInfo();
		for(Object key: all.keySet()){
			all.get(key).view = null;
		}
		
	}

	private void addInfoPoint(PointInfoDTO p) {
		
		loadInfoPointView(p);
		
		// Location points use the location-point offsets, which put the view's bottom 70 px above the
		// anchor instead of 55.
		if (p.type != PointInfoManager.INFOPOINT_TYPE_LOCATION) {
			// Offsets the view's top-left from the anchor, for example curLoc (200, 300) puts a
			// marker at (185, 245).
			origin.x = p.curLoc.x - INFOPOINT_WIDTH_DELTA;
			origin.y = p.curLoc.y - INFOPOINT_HEIGHT;
		} else {
			origin.x = p.curLoc.x - LOCATIONPOINT_WIDTH_DELTA;
			origin.y = p.curLoc.y - LOCATIONPOINT_HEIGHT;			
		}
		params = (LayoutParams)p.view.getLayoutParams();
		params.x = origin.x;
		params.y = origin.y;
		p.view.setLayoutParams(params);
		addView(p.view);
		
		
	}
	

	/**
	 * Creates a new view each call, wires the click listener, tags the view with its point, and
	 * syncs the visited look.
	 */
	private void loadInfoPointView(PointInfoDTO p){
	
		p.createView(getContext());
		p.view.setOnClickListener(infoPointClickListener);
		p.view.setTag(p);
		p.view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
		p.synVisitedStatus();
		
	}

	/**
	 * Positioned like addInfoPoint, but loadLocationPointView attaches no click listener, so the
	 * location marker does nothing when tapped.
	 */
	private void addLocationPoint(PointInfoDTO p) {

		loadLocationPointView(p);
		
		if (p.type != PointInfoManager.INFOPOINT_TYPE_LOCATION) {
			origin.x = p.curLoc.x - INFOPOINT_WIDTH_DELTA;
			origin.y = p.curLoc.y - INFOPOINT_HEIGHT;
		} else {
			origin.x = p.curLoc.x - LOCATIONPOINT_WIDTH_DELTA;
			origin.y = p.curLoc.y - LOCATIONPOINT_HEIGHT;			
		}
		params = (LayoutParams)p.view.getLayoutParams();
		params.x = origin.x;
		params.y = origin.y;
		p.view.setLayoutParams(params);
		addView(p.view);	
		
	}
	
	private void loadLocationPointView(PointInfoDTO p){
		
		p.createView(getContext());
		p.view.setTag(p);
		p.view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
		
	}
	
	private void showPrompt() {
		TextView view = activePoint.view;
		// x and y are the marker's top-left as set by addInfoPoint.
		int x = ((LayoutParams)view.getLayoutParams()).x;
		int y = ((LayoutParams)view.getLayoutParams()).y;

		if (!TextUtils.isEmpty(activePoint.audio)) {
			promptPause.setVisibility(View.VISIBLE);
			// Shows the pause icon only when this point's track is the controller's current one
			// and it is playing.
			if(activePoint.audio.equals(audioController.getAudio()) && audioController.isPlaying()) {
				promptPause.setImageResource(R.drawable.prompt_pause);
			} else {
				promptPause.setImageResource(R.drawable.prompt_play);
			}
		} else {
			promptPause.setVisibility(View.GONE);
		}
		if(TextUtils.isEmpty(activePoint.url)){
			promptDetail.setVisibility(View.GONE);
		} else {
			promptDetail.setVisibility(View.VISIBLE);
		}
		promptName.setText(activePoint.title);
		
		// The prompt has not been laid out yet, so it is measured here to get the width and height
		// used for placement.
		prompt.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		
		params = (LayoutParams)promptDown.getLayoutParams();
		// The arrow tip sits above the marker's anchor column, PROMPT_DOWN_HEIGHT px above the
		// marker's top.
		params.x = x + INFOPOINT_WIDTH_DELTA;
		params.y = y - PROMPT_DOWN_HEIGHT;
		
		promptDown.setLayoutParams(params);
		
		params = (LayoutParams)prompt.getLayoutParams();
		// Centers the bubble on the same column and clamps it at the left edge, for example x 185
		// and width 150 give 200 - 75 = 125. The right edge is not clamped.
		params.x = x + INFOPOINT_WIDTH_DELTA - prompt.getMeasuredWidth() / 2;
		if(params.x<0) params.x = 0;
		// Places the bubble above the arrow, for example y 245 and height 36 give 245 - 48 = 197.
		params.y = y - (prompt.getMeasuredHeight() + PROMPT_DOWN_HEIGHT);
		prompt_width = prompt.getMeasuredWidth();
		prompt.setLayoutParams(params);
		
		// The arrow is added after the bubble, so it is drawn over the bubble's bottom edge.
		addView(prompt);
		addView(promptDown);
	}

	@Override
	public void OnPlayback(boolean isPlaying) {
		// The icon changes only while the active point is the one whose audio was loaded here;
		// other tracks leave it alone.
		String audio = audioController.getAudio();
		if(playingAudioPoint != null) {
			if(isPlaying && audio.equals(playingAudioPoint.audio)) {
				if(activePoint == playingAudioPoint) {
					promptPause.setImageResource(R.drawable.prompt_pause);
				}
			} else {
				if(activePoint == playingAudioPoint) {
					promptPause.setImageResource(R.drawable.prompt_play);
				}
			}
		}
	}
	
    public void setAudioButtonVisible(boolean b) {
        audioController.setAudioButtonVisible(b);
    }

    /**
     * Pixel offsets from a point's scaled location to its view's top-left, and the prompt and
     * arrow sizes.
     */
    public static final int INFOPOINT_WIDTH_DELTA = 15;
    public static final int INFOPOINT_HEIGHT = 55;
    public static final int LOCATIONPOINT_WIDTH_DELTA = 15;
    public static final int LOCATIONPOINT_HEIGHT = 70;  
    public static final int PROMPT_DOWN_WIDTH = 15;
    public static final int PROMPT_DOWN_HEIGHT = 12;
    public static final int PROMPT_UP_WIDTH = 150;
    public static final int PROMPT_UP_HEIGHT = 36;
	/**
	 * Public and static, it holds the width measured at the last showPrompt and starts at
	 * PROMPT_UP_WIDTH.
	 */
	public static int prompt_width = PROMPT_UP_WIDTH;
	

}
