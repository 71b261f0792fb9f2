/*
 * Lists the info points of one attraction group and sends the chosen one back to the map. The
 * group number arrives as an intent extra, InfoPointManager supplies the matching points, and a
 * tap builds a locate intent carrying that point's index, then closes this screen.
 */
package cn.edu.evmenex.thu100guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class AttractionActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.attractions);

    // get attraction group
    Intent intent = getIntent();
    // A missing extra falls back to group 0.
    int attraction_group = intent.getIntExtra(MapApplication.EXTRA_ATTRACTION_GROUP, 0);

    // list attractions
    List<InfoPointManager.InfoPoint> attractions = InfoPointManager.getInstance().attractionGroup(
            attraction_group);

    ListView lv = (ListView) findViewById(R.id.list_attraction);
    // ArrayAdapter fills the text1 view of each row with the item's toString() text.
    ArrayAdapter<InfoPointManager.InfoPoint> adapter = new ArrayAdapter<InfoPointManager.InfoPoint>(this,
            R.layout.expand_list, android.R.id.text1, attractions);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(attractionListener);
    lv.setOnItemLongClickListener(attractionLongListener);
  }

  private AdapterView.OnItemClickListener attractionListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      InfoPointManager.InfoPoint p = (InfoPointManager.InfoPoint) parent.getAdapter().getItem(pos);

      // return to main activity with specific chosen infopoint
      Intent intent = MapApplication.createIntent("MapActivity");
      intent.setAction(MapApplication.ACTION_LOCATE);
      intent.putExtra(MapApplication.EXTRA_DESTINATION_INDEX, p.index);
      startActivity(intent);

      // Finishing removes this list from the back stack, so returning from the map skips it.
      finish();
    }
  };

  private AdapterView.OnItemLongClickListener attractionLongListener = new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
      // Returning true consumes the long press, so it triggers nothing further.
      return true;
    }

  };
}
