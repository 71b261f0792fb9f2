package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A vertical layout that shows or hides the menu panel. Each menu item hides the panel before
 * starting its activity, so the menu is already closed when the user comes back.
 */
public class SlidingMenu extends LinearLayout {
	
	private Context context;
	private ImageView button;
	private View content;
	private ImageView close_btn;
	
	/**
	 * This toggle only tests for GONE. Any other state, VISIBLE or INVISIBLE, hides the panel.
	 */
	private View.OnClickListener buttonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (content.getVisibility() == View.GONE)
				showMenuContent();
			else
				hideMenuContent();
		}
	};
	
	private View.OnClickListener settingListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication.createIntent("SettingActivity");
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener transportListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideMenuContent();
            Intent intent = MapApplication.createWebIntent(getResources().getString(R.string.title_transport),					
						            		getResources().getString(R.string.html_transport),
						            		getResources().getString(R.string.audio_transport), 
						            		"0");
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener guideListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication.createWebIntent(getResources().getString(R.string.title_thu_intro),					
						            		getResources().getString(R.string.html_thu_intro),
						            		getResources().getString(R.string.audio_thu_intro), "0");
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener poiListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication.createIntent("PointListActivity");
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener helpListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication.createIntent("HelpInfoActivity");
			context.startActivity(intent);
		}
	};
	
	/**
	 * The listener goes on a button that lives outside this layout. The menu layout is inflated
	 * with attachToRoot true, so its views become children of this view. This view is not itself
	 * inflated from XML, so onFinishInflate is called here to set up those children.
	 */
	public SlidingMenu(Context context, ImageView btn) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		this.button = btn;
		button.setOnClickListener(buttonListener);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.menu, this, true);
		onFinishInflate();
	}
	
	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Runs once inflation is done. Every id looked up here must exist in the layout, because the
	 * results are used without a null check. The panel always starts hidden. Only the button
	 * constructor gives a button; a menu inflated from a layout has none.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (button != null) button.setOnClickListener(buttonListener);
		content = findViewById(R.id.menuContent);
		content.setVisibility(View.GONE);
		View setting = findViewById(R.id.menuSettingItem);
		setting.setOnClickListener(settingListener);
		View transport = findViewById(R.id.menuTransportItem);
		transport.setOnClickListener(transportListener);
		View guide = findViewById(R.id.menuGuideItem);
		guide.setOnClickListener(guideListener);
		View poi = findViewById(R.id.menuPoiItem);
		poi.setOnClickListener(poiListener);
		View help = findViewById(R.id.menuHelpItem);
		help.setOnClickListener(helpListener);
		close_btn = (ImageView)findViewById(R.id.close_icon);
		close_btn.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				hideMenuContent();
			}
	    });
	}

	/**
	 * Same toggle as the button listener, for callers outside this view.
	 */
	public void setMenuVisible() {
		Log.d("SlidingMenu", "menu failed!");
		if(content == null)
			Log.d("SlidingMenu", "content null!");
		else Log.d("SlidingMenu", "content is " + content.toString());
		
		if (content.getVisibility() == View.GONE)
			showMenuContent();
		else
			hideMenuContent();
	}
	
	/**
	 * Lets outside callers hide the panel directly.
	 */
	public void close() {
		content.setVisibility(View.GONE);
	}
	
	private void showMenuContent() {
		content.setVisibility(View.VISIBLE);
	}
	
	private void hideMenuContent() {
		content.setVisibility(View.GONE);
	}
}
