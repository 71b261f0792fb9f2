/*
 * Shows one day's agenda events in a list, with buttons that move a day back or forward, open a
 * further agenda screen, or return to the map. The day is held in timePoint, and every change goes
 * through refreshAgenda, which clamps it to the date limits, relabels the date and swaps in a new
 * cursor adapter over that day's events. Tapping a row passes its event id to the detail screen.
 * The options menu is handed to a generator whose update callback also refreshes the list.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.edu.evmenex.thu100guide.MapApplication;
import cn.edu.evmenex.thu100guide.R;

import java.util.Calendar;
import java.util.Date;

public class AgendaActivity extends Activity
{
    private static final String TAG = "AgendaActivity";
    
    private AgendaDataHelper dataHelper;
    private AgendaOptionsMenuGenerator menuGen;
    
    /**
     * The day being shown; only its date matters, since refreshAgenda queries from the beginning
     * to the end of that day.
     */
    private Calendar timePoint;
    
    private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // next day
            timePoint.add(Calendar.DAY_OF_MONTH, 1);
            
            refreshAgenda();
        }	
    };
    
    private View.OnClickListener prevButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // prev day
            timePoint.add(Calendar.DAY_OF_MONTH, -1);
            
            refreshAgenda();
        }	
    };
    
    private View.OnClickListener moreButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // open the "more" agenda activity
            Intent intent = new Intent(AgendaActivity.this, AgendaMoreActivity.class);
            startActivity(intent);
        }	
    };
    
    private View.OnClickListener backButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // back to map activity
        	((MapApplication)getApplication()).switchToMap(AgendaActivity.this);
        }	
    };
    
    private AdapterView.OnItemClickListener onAgendaItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id)
        {
            // open agenda detail view
        	CursorAdapter adapter = (CursorAdapter) parent.getAdapter();
            // For a cursor adapter the item id is the row's "_id" value, which selectEventInRange
            // always adds to the query, so this is the event's database id.
            long eventId = adapter.getItemId(position);
        	
            Intent intent = new Intent(AgendaActivity.this, AgendaDetailActivity.class);
            intent.putExtra(AgendaDetailActivity.INTENT_EXTRA_EVENT_ID, eventId);
            startActivity(intent);
        }
    };
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView( R.layout.agenda );
        
        // initial Menu generator
        menuGen = new AgendaOptionsMenuGenerator(this) {
        	@Override
            protected void onAgendaUpdated()
        	{
        		// super runs first, then the list is reloaded so newly fetched events show without
        		// leaving the screen.
        		super.onAgendaUpdated();
        		refreshAgenda();
        	}
        };
        
        // initial widget event
        Button nextButton = (Button)findViewById(R.id.nextButton);
    	nextButton.setOnClickListener(nextButtonOnClickListener);
    	
    	Button prevButton = (Button)findViewById(R.id.prevButton);
    	prevButton.setOnClickListener(prevButtonOnClickListener);
    	
    	Button moreButton = (Button)findViewById(R.id.moreButton);
    	moreButton.setOnClickListener(moreButtonOnClickListener);
    	
    	Button mapButton = (Button)findViewById(R.id.backButton);
    	mapButton.setOnClickListener(backButtonOnClickListener);

        // contents
        timePoint = DateUtils.createLocalCalendar();
        refreshAgenda();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Lets go of the events of the last day shown.
        ListView listView = (ListView)findViewById(R.id.agendaListView);
        ((CursorAdapter) listView.getAdapter()).getCursor().close();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return menuGen.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return menuGen.onOptionsItemSelected(item);
    }
    
    
    private void refreshAgenda()
    {
        // Keeps the shown day within the range given by DateUtils: a day before the start becomes
        // the start, and one after the end becomes the end.
        if (timePoint.before(DateUtils.getDateLimitBegin()))
            timePoint = DateUtils.getDateLimitBegin();
        else if (timePoint.after(DateUtils.getDateLimitEnd()))
            timePoint = DateUtils.getDateLimitEnd();
        
        // update date text
        TextView dateTextView = (TextView)findViewById(R.id.dateTextView);
        dateTextView.setText(DateUtils.formatDate(this, timePoint.getTime(),
        		R.string.date_formats_date_only));
        
        // get from agenda database
        Date beginDate = DateUtils.beginningOfDay(timePoint).getTime();
        Log.d(TAG, beginDate.toLocaleString());
        Date endDate = DateUtils.endOfDay(timePoint).getTime();
        Log.d(TAG, endDate.toLocaleString());
        
        // A new read-only helper is opened on every refresh and closed once the adapter is set.
        dataHelper = new AgendaDataHelper(this, false);
        // Returns events that overlap the day, so an event running across midnight appears on both
        // days; rows come sorted by begin and then end time.
        Cursor cursor = dataHelper.selectEventInRange(
                new String[] {"friendly_begin_time",
                              "name",
                              "location"},
                beginDate,
                endDate);
        
        // create cursor adapter
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this,                                   // context,
                R.layout.agenda_item,                   // layout,
                cursor,                                 // c,
                new String [] {"friendly_begin_time",
                               "name",
                               "location"},             // from,
                new int[] {R.id.timeTextView,
                           R.id.nameTextView,
                           R.id.locTextView})           // to
        {
            @Override
            public void setViewText(TextView v, String text)
            {
                // The time text is shown as it comes; only the location is rewritten, so an empty
                // location becomes the location label plus the undefined label, and "Hall" becomes
                // the location label plus "Hall".
                switch (v.getId()) {
                case R.id.timeTextView:
                    break;

                case R.id.locTextView:
                    String result = getString(R.string.fields_location);

                    // location
                    if (text == null || text.length() <= 0)
                        result += getString(R.string.fields_undefined);
                    else
                        result += text;

                    text = result;
                    break;

                default:
                    break;
                }
                super.setViewText(v, text);
            }
        };
        
        ListView listView = (ListView)findViewById(R.id.agendaListView);
        // The adapter replaces the previous one on each refresh, and the previous day's events are
        // let go.
        if (listView.getAdapter() != null)
            ((CursorAdapter) listView.getAdapter()).getCursor().close();
        listView.setAdapter(adapter);
        
        dataHelper.close();
        
        // open the detail view when an item is clicked
        listView.setOnItemClickListener(onAgendaItemClickListener);
    }
}
