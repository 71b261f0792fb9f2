/*
 * Shows the about layout once SpecActivity's own onCreate has run.
 */
package cn.edu.evmenex.thu100guide;

import android.os.Bundle;

public class AboutActivity extends SpecActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.about);
  }
}
