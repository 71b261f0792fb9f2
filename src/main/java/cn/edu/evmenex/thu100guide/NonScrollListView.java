/*
 * A ListView that measures itself as tall as all of its rows together, so a parent can size it to
 * show every item. onMeasure lets ListView settle the width, then builds and measures each row
 * through measureListItem and sums the heights.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NonScrollListView extends ListView {

	public NonScrollListView(Context context) {
		super(context);
	}

	public NonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The unspecified height lets ListView settle the width; the height it picks is replaced
		// below.
		super.onMeasure(widthMeasureSpec, 
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		int listCount;
		
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			listCount = 0;
		} else {
			listCount = adapter.getCount();
		}
		
		int totalHeight = 0;
		int i = 0;
		for (i = 0; i < listCount; i++) {
			// Each row is built anew with no convertView. Example: three rows of 40 px with 8 px
			// list padding top and bottom give 136.
			View listItem = adapter.getView(i, null, this);
			measureListItem(listItem, widthMeasureSpec);
			totalHeight += listItem.getMeasuredHeight();
		}
		
		totalHeight = totalHeight + getListPaddingTop() + getListPaddingBottom();

		setMeasuredDimension(getMeasuredWidth(), 
				       totalHeight);

	}
	
	private void measureListItem(View childView, int widthMeasureSpec) {
		// Rows without layout params get fill-parent width and wrap-content height. Width comes
		// from the list's spec less its horizontal padding; a positive fixed height is measured
		// exactly, any other is measured unconstrained to its content.
		AbsListView.LayoutParams p = (AbsListView.LayoutParams)childView.getLayoutParams();
		if (p == null) {
			p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			childView.setLayoutParams(p);
		}
		
		int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, getListPaddingLeft() + getListPaddingRight(), p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0)
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		else
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		childView.measure(childWidthSpec, childHeightSpec);
		
	}
	
}
