package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;

/**
 * Analogous to ImageView, AnyView gives a child view of variable dimensions a
 * panning and zooming viewport with bounds.
 * 
 * This class assumes any child that's been added is the "main view" and the one
 * that should be panned and zoomed. In addition, the dimensions of this child
 * are assumed to have been set before its addition for internal computations.
 * 
 * To zoom and pan the child, we call scrolling methods on AnyView and apply
 * scaling in the dispatchDraw() method.
 * 
 * This class assumes a uniform scale is applied to contained content.
 * 
 */
public class AnyView extends AbsoluteLayout {
  /**
   * Each zoomIn multiplies the scale by this and each zoomOut divides by it, e.g. 1.0 -> 1.2 ->
   * 1.44. A step that would leave the limits is dropped whole, not clamped: with a max of 2, 1.728
   * * 1.2 = 2.07 is rejected and the scale stays 1.728.
   */
  protected static final float ZOOM_STEP = 1.2f;
  protected float minZoomScale = 1;
  protected float maxZoomScale = 1;
  protected float zoomScale = 1;
  protected Point center; // the "unzoomed" center
  protected Rect zoomRect; // in view coordinates
  protected Size contentSize = null; // in content-view coordinates

  /** Standard constructor; delegates to the three-argument version. */
  public AnyView(Context context) {
    this(context, null);
  }

  /** Standard constructor; delegates to the three-argument version. */
  public AnyView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /** Standard constructor; delegates to parent and performs initialization. */
  public AnyView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAnyView(context);
  }

  /** Initializes this AnyView with values from the passed-in context. */
  private void initAnyView(Context context) {
    // The touch slop (max movement before we start panning)
    ViewConfiguration vc = ViewConfiguration.get(context);
    touchSlop = vc.getScaledTouchSlop();

    // The unzoom center and the zoom rectangle
    center = new Point();
    zoomRect = new Rect();
  }

  /**
   * Sets the dimensions of the view that this AnyView is wrapping--that is, the
   * bitmap that we're moving around.
   */
  public void setContentSize(Size size) {
    contentSize = size;
  }

  /**
   * Returns the size of the current content's--that is the size of the main
   * child's, not this AnyView's--dimensions.
   */
  public Size getContentSize() {
    return contentSize;
  }

  /** Sets the zoom limits. */
  public void setMinZoomScale(float minZoomScale) {
    this.minZoomScale = minZoomScale;
  }

  /** Sets the zoom limits. */
  public void setMaxZoomScale(float maxZoomScale) {
    this.maxZoomScale = maxZoomScale;
  }

  /** Returns the current zoom level. */
  public float getZoomScale() {
    return zoomScale;
  }

  /** Sets the current zoom level. */
  public void setZoomScale(float scale) {
    // Out-of-range scales are ignored rather than clamped to the nearest limit.
    if (scale < minZoomScale || scale > maxZoomScale) {
      return;
    }
    // performZoom leaves the new viewport in zoomRect; scrolling to its top-left corner makes it
    // visible.
    performZoom(scale);
    super.scrollTo(zoomRect.left, zoomRect.top);
  }

  public void zoomIn() {
    setZoomScale(zoomScale * ZOOM_STEP);
  }

  public void zoomOut() {
    setZoomScale(zoomScale / ZOOM_STEP);
  }

  /**
   * Order matters: the center must be read with the old zoomScale, before adjustContent resizes
   * the child and computeBounds stores the new scale.
   */
  protected void performZoom(float scale) {
    computeCenter();
    adjustContent(scale);
    computeBounds(scale, center);
  }

  private void computeCenter() {
    // Screen midpoint plus scroll, divided by the current scale; e.g. width 480, scrollX 120, zoom
    // 2 gives (240 + 120) / 2 = 180.
    center.x = viewToContentX((int) (0.5f * getWidth() + getScrollX()));
    center.y = viewToContentY((int) (0.5f * getHeight() + getScrollY()));
  }

  /**
   * Needs a child at index 0 and a contentSize set beforehand. The child is resized by the ratio
   * of new to old scale; e.g. 400 px going from 1.2 to 1.44 is 400 * 1.2 = 480.
   */
  private void adjustContent(float newScale) {
    float scaleBy = newScale / zoomScale;

    View contentView = getChildAt(0);
    int width = Math.round(contentView.getWidth() * scaleBy);
    int height = Math.round(contentView.getHeight() * scaleBy);
    Log.d("AnyView.adjustContent",
            String.format("contentView set to %1$d, %2$d", width, height));

    LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
    lp.width = width;
    lp.height = height;
    contentView.setLayoutParams(lp);
    contentView.layout(0, 0, width, height);

    // Content is never taken as smaller than this view, so pinning and drag limits always have a
    // range of zero or more.
    contentSize.width = Math.max(getWidth(), width);
    contentSize.height = Math.max(getHeight(), height);
  }

  private void computeBounds(float scale, Point center) {
    // Puts the unzoomed center in the middle of the view; e.g. center.x 180 at scale 2 with width
    // 480 gives left = 360 - 240 = 120.
    zoomRect.left = (int) (center.x * scale - getWidth() * 0.5f);
    zoomRect.top = (int) (center.y * scale - getHeight() * 0.5f);
    zoomRect.right = zoomRect.left + getWidth();
    zoomRect.bottom = zoomRect.top + getHeight();
    zoomRect = pinRectToView(zoomRect);
    zoomScale = scale;
  }

  // Draw children as normal, but return false
  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    // The child is drawn at the canvas origin, matching the layout at 0, 0 in adjustContent.
    // Returning false reports that no further invalidate was issued.
    child.draw(canvas);
    return false;
  }

  // Apply the scale and draw all children
  @Override
  protected void dispatchDraw(Canvas canvas) {
    // save/restore keep the scale from leaking into later drawing. Clipping is turned off so the
    // scaled child is not cut to its unscaled bounds.
    canvas.save();
    canvas.scale(zoomScale, zoomScale);
    setClipChildren(false);
    super.dispatchDraw(canvas);
    canvas.restore();
  }

  //
  // Viewport and content coordinate computations
  //

  int viewToContentDimension(int d) {
    // Rounds to the nearest pixel; e.g. 7 at zoom 2 gives 3.5, which rounds to 4.
    return Math.round(d / zoomScale);
  }

  int viewToContentX(int x) {
    return viewToContentDimension(x);
  }

  int viewToContentY(int y) {
    return viewToContentDimension(y);
  }

  int contentToViewDimension(int d) {
    return Math.round(d * zoomScale);
  }

  int contentToViewX(int x) {
    return contentToViewDimension(x);
  }

  int contentToViewY(int y) {
    return contentToViewDimension(y);
  }

  Rect contentToViewRect(Rect rect) {
    return new Rect(contentToViewX(rect.left), contentToViewY(rect.top),
        contentToViewX(rect.right), contentToViewY(rect.bottom));
  }

  /**
   * Moves rect into the content while keeping it exactly the view's size. Left and top are clamped
   * at 0 first, then pulled back from the far edges; e.g. cx 960, width 480, left 600 gives left
   * 480.
   */
  Rect pinRectToView(Rect rect) {
    int cx = contentSize.width;
    int cy = contentSize.height;

    if (rect.left < 0) {
      rect.left = 0;
    }
    if (rect.top < 0) {
      rect.top = 0;
    }
    if (rect.right > cx) {
      rect.left = cx - getWidth();
    }
    if (rect.bottom > cy) {
      rect.top = cy - getHeight();
    }
    rect.right = rect.left + getWidth();
    rect.bottom = rect.top + getHeight();
    return rect;
  }

  //
  // Movement and touching
  //

  private int touchSlop;
  private float lastX;
  private float lastY;
  private boolean dragging = false;

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Check for slops
    int action = ev.getAction();
    // Once a drag has started, every later move is taken from the children.
    if (action == MotionEvent.ACTION_MOVE && dragging) {
      return true;
    }

    float x = ev.getX();
    float y = ev.getY();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        lastX = x;
        lastY = y;
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        int xDiff = (int) Math.abs(x - lastX);
        int yDiff = (int) Math.abs(y - lastY);
        // Moving past the slop on either axis starts a drag; differences are truncated to whole
        // pixels.
        if (xDiff > touchSlop || yDiff > touchSlop) {
          dragging = true;
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        dragging = false;
        break;
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    float x = ev.getX();
    float y = ev.getY();
    int action = ev.getAction();

    // Ignore touches that start on an edge
    if (action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
      return false;
    }
    if (ev.getPointerCount() > 1) {
      // Ignore multi-touch events
      return false;
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        lastX = x;
        lastY = y;
        break;
      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves left or up, so the content scrolls the opposite way.
        int deltaX = (int) (lastX - x);
        int deltaY = (int) (lastY - y);
        lastX = x;
        lastY = y;

        // Scale to view coords
        deltaX = contentToViewX(deltaX);
        deltaY = contentToViewY(deltaY);

        // Make sure we don't scroll too far
        if (deltaX < 0) {
          // scrollX is kept at 0 or more; e.g. scrollX 10 with deltaX -25 becomes -10.
          if (getScrollX() <= 0) {
            deltaX = 0;
          } else if (getScrollX() + deltaX < 0) {
            deltaX = -getScrollX();
          }
        } else if (deltaX > 0) {
          // Make sure we don't scroll beyond the right edge of the view
          int width = getWidth();
          // Space left before the right edge; e.g. content 960, view 480, scrollX 400 leaves 80.
          // Negative means the content is narrower than the view.
          int distToEdge = contentSize.width - width - getScrollX();
          if (distToEdge >= 0) {
            deltaX = Math.min(distToEdge, deltaX);
          } else {
            // Content in AnyView might not cover the full width of the screen
            deltaX = 0;
          }
        }

        if (deltaY < 0) {
          if (getScrollY() <= 0) {
            deltaY = 0;
          } else if (getScrollY() + deltaY <= 0) {
            deltaY = -getScrollY();
          }
        } else if (deltaY > 0) {
          int height = getHeight();
          int distToEdge = contentSize.height - getScrollY() - height;
          if (distToEdge >= 0) {
            deltaY = Math.min(distToEdge, deltaY);
          } else {
            deltaY = 0;
          }
        }
        scrollBy(deltaX, deltaY);
        break;
    }
    // Every event is consumed, including ignored actions.
    return true;
  }

  //
  // Utility classes
  //

  /** Stores width and height measurements. */
  public static class Size {
    public int width; // x
    public int height; // y

    public Size(int width, int height) {
      this.width = width;
      this.height = height;
    }

    /** Constructs a Size object with 0, 0 as the width and height. */
    public Size() {
      // deliberately do nothing
    }

    /** Clone constructor. */
    public Size(Size copy) {
      this.width = copy.width;
      this.height = copy.height;
    }
  }
}
