/*
 * Shows the help screen layout; everything else comes from SpecActivity.
 */
package cn.edu.evmenex.thu100guide;

import android.os.Bundle;

public class HelpInfoActivity extends SpecActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.help_info);
  }
}
