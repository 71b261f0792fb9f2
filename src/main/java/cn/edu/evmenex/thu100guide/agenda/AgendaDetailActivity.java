/*
 * Shows one agenda event, found by the id in the launching intent, and closes straight away if the
 * id is missing or no event has it. onCreate reads the event through a short-lived
 * AgendaDataHelper and fills the name, location, time and content views. It then searches
 * MapApplication.pointInfoManager for a map point whose title or one of whose keywords equals the
 * first comma-separated part of the location. The map button is shown only when such a point is
 * found, and its listener hands a key built from that point's coordinates to
 * MapApplication.switchToMap.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.edu.evmenex.thu100guide.MapApplication;
import cn.edu.evmenex.thu100guide.PointInfoDTO;
import cn.edu.evmenex.thu100guide.R;

import java.util.Map;

public class AgendaDetailActivity extends Activity {
    /**
     * The extra must be a long. A value of -1 also means "missing", so an event whose id is -1 can
     * never be opened.
     */
    public static final String INTENT_EXTRA_EVENT_ID = "cn.edu.evmenex.thu100guide.INTENT_EXTRA_EVENT_ID";
    
    private AgendaEvent event;
    private PointInfoDTO locationPoint;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda_detail);
        Intent intent = this.getIntent();
        long eventId = intent.getLongExtra(INTENT_EXTRA_EVENT_ID, -1L);
        if (eventId == -1L) {
            finish();
        } else {
            // The helper is needed only for this single lookup, so it is closed before any view is
            // filled.
            AgendaDataHelper dataHelper = new AgendaDataHelper(this, false);
            event = dataHelper.getEvent(eventId);
            dataHelper.close();
            if (event == null) {
                // Not Found
                finish();
            } else {
                TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
                TextView locTextView = (TextView) findViewById(R.id.locTextView);
                TextView timeTextView = (TextView) findViewById(R.id.timeTextView);
                TextView contentTextView = (TextView) findViewById(R.id.contentTextView);
                
                // Set text
                nameTextView.setText(event.getName());
                locTextView.setText(getFriendlyFieldValue(R.string.fields_location, event.getLocation()));
                // Both a null value and the literal text "null" leave the content view empty.
                contentTextView.setText((event.getExtraInfo() != null && !event.getExtraInfo().equals("null")) ? event.getExtraInfo() : "");
                timeTextView.setText(getString(R.string.fields_time) + event.getFriendlyTimeRange());
                
                // Setup button
                Button backButton = (Button) findViewById(R.id.backButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                
                Button mapLocButton = (Button) findViewById(R.id.showInMapButton);
                // Find the location point
                String loc = event.getLocation();
                if (loc == null || loc.length() == 0) {
                    mapLocButton.setVisibility(View.GONE);
                } else {
                    // The split accepts an ASCII comma or a full-width comma with any whitespace
                    // around it, so "Main Building, Room 101" gives "Main Building".
                    String building = loc.split("\\s*(,|，)\\s*")[0];
                    // The first point that matches wins, so when several points match, the map's
                    // iteration order decides which one is used.
                    for (Map.Entry<String, PointInfoDTO> entry : MapApplication.pointInfoManager.getMapInfo().entrySet()) {
                        PointInfoDTO point = entry.getValue();
                        if (point.title != null && point.title.equals(building)) {
                            locationPoint = point;
                            break; // Exact match
                        } else if (point.keyWord != null && point.keyWord.length() > 0) {
                            // Keywords are split only on ASCII commas followed by optional spaces,
                            // unlike the location split above.
                            String[] keywords = point.keyWord.split(",\\s*");
                            for (String keyword : keywords) {
                                if (keyword.equals(building)) {
                                    locationPoint = point;
                                    break;
                                }
                            }
                            // The inner break only leaves the keyword loop, so this check stops
                            // the outer search once a keyword has matched.
                            if (locationPoint != null) break;
                        }
                    }
                    
                    if (locationPoint == null) {
                        mapLocButton.setVisibility(View.GONE);
                    } else {
                        // Set up button actions when the button is visible
                        mapLocButton.setVisibility(View.VISIBLE);
                        mapLocButton.setOnClickListener(onMapLocButtonClickListener);
                    }
                }
                
            }
        }
    }
    
    /**
     * This listener is registered only after locationPoint has been set. The key is the string
     * form of pointX followed directly by that of pointY, with no separator between them.
     */
    private View.OnClickListener onMapLocButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {         
            String key = String.valueOf(locationPoint.pointX) + String.valueOf(locationPoint.pointY);
            MapApplication app = (MapApplication) getApplication();
            app.switchToMap(AgendaDetailActivity.this, key);
        }
    }; 
    
    /**
     * Returns the label text followed by the value. When the value is null or only whitespace, the
     * fields_undefined text is used in its place.
     */
    private String getFriendlyFieldValue(int fieldResId, String value) {
        final StringBuilder result = new StringBuilder();
        result.append(getString(fieldResId));
        if (value != null && value.trim().length() > 0) {
            result.append(value);
        } else {
            result.append(getString(R.string.fields_undefined));
        } 
        return result.toString();
    }

}
