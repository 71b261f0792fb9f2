/*
 * Shows the home screen with three image buttons: the guide button stores trip mode 2 in the
 * shared preferences and opens the map activity, the agenda button starts AgendaActivity, and the
 * info button starts the activity that MapApplication resolves from the name AboutActivity.
 */
package cn.edu.evmenex.thu100guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.edu.evmenex.thu100guide.agenda.AgendaActivity;

import java.util.Locale;

public class HomeActivity extends Activity {

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home);
    ImageView btnToGuide = (ImageView) findViewById(R.id.imagebutton_guide);
    ImageView btnToAgenda = (ImageView) findViewById(R.id.imagebutton_agenda);
    ImageView btnToInfo = (ImageView) findViewById(R.id.imagebutton_info);
    // warn when the system language is not Chinese
    Locale systemLocale = Resources.getSystem().getConfiguration().locale;
    if (!systemLocale.getLanguage().equalsIgnoreCase("zh")) {
      Toast.makeText(this, "Simplified Chinese Preferred\ufffd\ufffd", Toast.LENGTH_SHORT).show();
    }
    // set listeners/handlers
    btnToGuide.setOnClickListener(new ImageView.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Mode 2 is the only trip mode this screen passes.
        launchMapActivity(2);
      }
    });
    btnToAgenda.setOnClickListener(new ImageView.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent in = new Intent(HomeActivity.this, AgendaActivity.class);
        startActivity(in);
      }
    });
    btnToInfo.setOnClickListener(new ImageView.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent in = MapApplication.createIntent("AboutActivity");
        startActivity(in);
      }
    });
  }

  /**
   * commit() writes the preference synchronously, so the mode is stored before the map activity is
   * started.
   */
  private void launchMapActivity(int mode) {
    // push extra to application preferences
    SharedPreferences pref = MapApplication.getSharedPreferences();
    SharedPreferences.Editor edit = pref.edit();
    edit.putInt(MapApplication.PREF_TRIP_MODE, mode);
    edit.commit();

    Intent in = MapApplication.createIntent("MapActivity");
    startActivity(in);
  }
}
