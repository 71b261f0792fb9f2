/*
 * Builds a horizontal row from the zoom_buttons layout and keeps the two button views it finds
 * there; callers attach their click handlers through the two setters, which only forward the
 * listener to one button each.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The map's zoom in and zoom out buttons. The zoom_buttons layout is inflated into this view.
 */
public class ZoomButtons extends LinearLayout {

	private View zoomIn;
	private View zoomOut;

	public ZoomButtons(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated buttons its children, which the findViewById
		// calls below rely on.
		inflater.inflate(R.layout.zoom_buttons, this, true);
		zoomIn = findViewById(R.id.zoomIn);
		zoomOut = findViewById(R.id.zoomOut);
	}

	public void setOnZoomInClickListener(View.OnClickListener listener) {
		zoomIn.setOnClickListener(listener);
	}

	public void setOnZoomOutClickListener(View.OnClickListener listener) {
		zoomOut.setOnClickListener(listener);
	}
}
