/*
 * Shows a titled local HTML page and, when an audio track is given, the shared audio controller
 * docked in the page's root frame. onCreate reads the title, page name, audio and point key from
 * the intent, picks a traditional Chinese page for a Taiwan system locale, and loads it. Links
 * that start with the audio scheme seek the track instead of opening anything. The controller view
 * is detached in onPause and attached again in onResume.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class WebActivity extends SpecActivity {

	private static final String AUDIO_PREFIX = "audio://";
	private static final String IMAGE_PREFIX = "image://";
	private static final String IMAGE_MIME_TYPE = "image/*";
	
	private FrameLayout webRoot;
	private WebView webView;
	private TextView title;
	private String audio;
	private ImageView switcher;
	
	/**
	 * Read once when the activity is constructed; if it is null, every audio step below is
	 * skipped.
	 */
	private AudioController audioController = MapApplication.AUDIO_CONTROLLER;
	private String currentPointKey;
	private PointInfoDTO currentPoint = new PointInfoDTO();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webRoot = (FrameLayout) findViewById(R.id.webRoot);
		Intent intent = getIntent();
		title = (TextView) findViewById(R.id.htmlTitle);
		title.setText(intent.getStringExtra(MapApplication.EXTRA_TITLE));
		webView = (WebView) findViewById(R.id.webView);

		audio = intent.getStringExtra(MapApplication.EXTRA_AUDIO);
		if (!TextUtils.isEmpty(audio) && audioController != null) {
			audioController.setAudio(audio);
		}

		currentPointKey = intent.getStringExtra(MapApplication.EXTRA_POINTKEY);
		currentPoint = PointInfoManager.getInstance().getMapInfo().get(currentPointKey);
		
		// system locale
		Resources res = Resources.getSystem();
		Configuration cfg = res.getConfiguration();
		Locale l = cfg.locale;

		// traditional Chinese pages use the "tc.html" suffix
		String name = intent.getStringExtra(MapApplication.EXTRA_HTML);
		// Only the text before the first dot is kept, so "intro.html" becomes "introtc.html".
		if (l.getCountry().equalsIgnoreCase("tw")) {
			String[] tmp = name.split("\\.");
			name = tmp[0] + "tc.html";

		}
		String htmlFileName = MapApplication.getResourceBaseUrl() + name;

		webView.loadUrl(htmlFileName);
		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(AUDIO_PREFIX) && !TextUtils.isEmpty(audio)) {
					String[] time = url.substring(AUDIO_PREFIX.length()).split(
							":");
					WebActivity.this.audioController.seekTo(Integer
							.parseInt(time[0]), Integer.parseInt(time[1]));
				}
				return true;
			}
		});

	}

	protected void onPause() {
		super.onPause();
		if (!TextUtils.isEmpty(audio) && audioController != null) {
			// A view can have only one parent, so the shared controller is removed here to let
			// another screen attach it; onResume adds it back.
			webRoot.removeView(audioController);
		}
	}

	protected void onResume() {
		super.onResume();

		if (!TextUtils.isEmpty(audio) && audioController != null) {
			webRoot.addView(audioController, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}

	}
}
