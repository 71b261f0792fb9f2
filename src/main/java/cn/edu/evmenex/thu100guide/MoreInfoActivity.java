/*
 * Shows the bundled page more.html from the assets in the layout's more_info_web WebView when the
 * activity is created.
 */
package cn.edu.evmenex.thu100guide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.ArrayList;

public class MoreInfoActivity extends SpecActivity {

	ArrayList<Bitmap> jpgList = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.more_info);
		WebView webView = (WebView) findViewById(R.id.more_info_web);
		webView.loadUrl("file:///android_asset/more.html");
	}

	/**
	 * Decodes more_01.jpg to more_08.jpg from the asset root into jpgList in order, stopping at
	 * the first that fails, so the list holds only the images before it.
	 */
	private void buildupJPGList() {
		int i = 0;
		for (i = 0; i < 8; i++) {

			String imgName = "more_0" + (i + 1) + ".jpg";

			InputStream is = null;

			Bitmap bitMap;
			try {
				is = this.getAssets().open(imgName);
				bitMap = BitmapFactory.decodeStream(is);
				jpgList.add(bitMap);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}

}
