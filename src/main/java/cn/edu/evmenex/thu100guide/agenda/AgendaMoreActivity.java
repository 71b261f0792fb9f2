/*
 * Lists every agenda event in a fast-scrolling ListView grouped by month, and opens
 * AgendaDetailActivity for the tapped row. refreshAgenda queries the display columns through
 * AgendaDataHelper, wraps the cursor in MonthCursorAdapter, closes the previous adapter's cursor
 * and installs the new adapter. It runs on creation and again through the onAgendaUpdated override
 * when an update from the options menu completes. The adapter builds an index from each month to
 * its first row once, and uses it both for the fast-scroll sections and to show a month header
 * only on the first row of each month. The cursor of the current adapter stays open while it is
 * shown and is closed in onDestroy.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.edu.evmenex.thu100guide.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AgendaMoreActivity extends Activity {
    private static final String TAG = "AgendaMoreActivity";

    private AgendaOptionsMenuGenerator menuGen;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView. AgendaOptionsMenuGenerator
        // shows and hides this indeterminate progress around an update.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.agenda_more);
        
        // The anonymous subclass hooks the update-completed callback, so the list is reloaded
        // after each successful update.
        menuGen = new AgendaOptionsMenuGenerator(this) {
            @Override
            protected void onAgendaUpdated() {
                refreshAgenda();
            }
        };
        
        // Set up button
        Button backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        refreshAgenda();
    }  
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This assumes refreshAgenda has already installed an adapter, which onCreate always does.
        ListView listView = (ListView) findViewById(R.id.agendaListView);
        ((CursorAdapter) listView.getAdapter()).getCursor().close();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delegate to the MenuGenerator
        return menuGen.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegate to the MenuGenerator
        return menuGen.onOptionsItemSelected(item);
    }
    
    private void refreshAgenda() {
        AgendaDataHelper dataHelper = new AgendaDataHelper(this, false);
        // "begin" feeds both the date and the month header columns and the month section index, so
        // it must stay in this projection.
        Cursor cursor = dataHelper.selectAllEvents(new String[] {
            "begin", "name", "location", "friendly_begin_time"
        });
        MonthCursorAdapter adapter = new MonthCursorAdapter(cursor);
        ListView listView = (ListView) findViewById(R.id.agendaListView);
        listView.setFastScrollEnabled(true);
        // The old cursor is closed before the swap, so repeated refreshes don't pile up open
        // cursors.
        if (listView.getAdapter() != null) {
            ((CursorAdapter) listView.getAdapter()).getCursor().close();
        }
        listView.setAdapter(adapter);
        dataHelper.close();
        
        // Register on item click listener
        listView.setOnItemClickListener(onAgendaItemClickListener);
    }
    
    private AdapterView.OnItemClickListener onAgendaItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CursorAdapter cursorAdapter = (CursorAdapter) adapterView.getAdapter();
            // For a CursorAdapter the item id is the row id of the cursor row, and it is passed on
            // as the event id.
            long eventId = cursorAdapter.getItemId(position);
            Intent intent = new Intent(AgendaMoreActivity.this, AgendaDetailActivity.class);
            intent.putExtra(AgendaDetailActivity.INTENT_EXTRA_EVENT_ID, eventId);
            startActivity(intent);
        }        
    };
    
    /**
     * Binds each row and acts as the fast-scroll SectionIndexer, with one section for each run of
     * rows in the same month.
     */
    private class MonthCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
        /**
         * Holds one entry per run of consecutive rows that share a calendar month, in cursor
         * order, and is filled by buildSectionIndex.
         */
        private ArrayList<MonthPositionPair> sectionIndex;
        private Cursor cursor;
                
        private class MonthPositionPair { 
            int month; 
            int position;
            public MonthPositionPair(int month, int position) {
                super();
                this.month = month;
                this.position = position;
            }
            public int getMonth() {
                return month;
            }
            public int getPosition() {
                return position;
            }            
        }
        
        public MonthCursorAdapter(Cursor cursor) {
            // "begin" is mapped twice so the binder below can format it once as a month header and
            // once as a day.
            super(AgendaMoreActivity.this, R.layout.agenda_more_item, cursor, 
                new String[] {
                    "begin",
                    "begin",
                    "friendly_begin_time",
                    "name",
                    "location"
                },
                new int[] {
                    R.id.monthHeaderTextView,
                    R.id.dateTextView,
                    R.id.timeTextView,
                    R.id.nameTextView,
                    R.id.locTextView                 
                });
            this.cursor = cursor;
            // The index has to exist before any row is bound, because the month-header case reads
            // it through isHeaderVisible.
            buildSectionIndex();
            setViewBinder(new ViewBinder() {                
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {                    
                    // The method returns true for every view, so SimpleCursorAdapter's default
                    // binding never overrides these texts.
                    switch (view.getId()) {
                    case R.id.dateTextView: // Set date only
                        long dateTimeStamp = cursor.getLong(columnIndex);
                        Date date = new Date(dateTimeStamp);
                        String result = DateUtils.formatDate(
                                AgendaMoreActivity.this, date, R.string.date_formats_day_only);
                        TextView dateTextView = (TextView) view;
                        dateTextView.setText(result);
                        break;
                    case R.id.timeTextView: // Setup time text view
                        TextView timeTextView = (TextView) view;
                        timeTextView.setText(getString(R.string.fields_time) + 
                                cursor.getString(columnIndex));
                        break;
                    case R.id.locTextView: // Setup location text view
                        String loc = cursor.getString(columnIndex);
                        result = getString(R.string.fields_location);
                        if (loc != null && loc.length() > 0) {
                            result += loc;
                        } else {
                            result += getString(R.string.fields_undefined);
                        }
                        TextView locTextView = (TextView) view;
                        locTextView.setText(result);
                        break;
                    case R.id.monthHeaderTextView:
                        // The header shows only on the first row of a month's run. Because row
                        // views are recycled, the other rows must clear and hide it.
                        if (isHeaderVisible(cursor, columnIndex)) {
                            view.setVisibility(View.VISIBLE);
                            long monthTimeStamp = cursor.getLong(columnIndex);
                            Date month = new Date(monthTimeStamp);
                            result = DateUtils.formatDate(
                                    AgendaMoreActivity.this, month, R.string.date_formats_month_only);
                            TextView monthHeaderTextView = (TextView) view;
                            monthHeaderTextView.setText(result);
                        } else {
                            ((TextView) view).setText("");
                            view.setVisibility(View.GONE);
                        }
                        break;
                    default: 
                        // Default set the value to its string value
                        TextView defaultTextView = (TextView) view;
                        defaultTextView.setText(cursor.getString(columnIndex));
                    }
                    return true;
                }
                
                private boolean isHeaderVisible(Cursor cursor, int columnIndex) {
                    // With section starts [0, 3, 7], row 3 falls in section 1, which starts at 3,
                    // so its header is visible. Row 4 is also in section 1, but that section
                    // starts at 3, so its header is hidden.
                    int section = getSectionForPosition(cursor.getPosition());
                    int startPos = getPositionForSection(section);
                    return startPos == cursor.getPosition();
                }
            });
        }
        
        // Store the index of each first head of the month section
        // along with the position in the cursor
        private void buildSectionIndex() {
            sectionIndex = new ArrayList<MonthPositionPair>();
            // The cursor position is saved and then restored at the end, so building the index
            // doesn't move the cursor the adapter is using.
            int originPosition = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    Calendar currentCalendar = DateUtils.createLocalCalendar();
                    currentCalendar.setTimeInMillis(
                            cursor.getLong(cursor.getColumnIndex("begin")));
                    // Only the month (0–11) is compared and the year is ignored. Adjacent rows in
                    // the same month of different years therefore fall into one section.
                    int month = currentCalendar.get(Calendar.MONTH);
                    // A new section starts whenever the month differs from the previous row's, so
                    // the grouping depends on the cursor's row order.
                    if (sectionIndex.size() == 0 || 
                            sectionIndex.get(sectionIndex.size() - 1).getMonth() != month) {
                        sectionIndex.add(new MonthPositionPair(month, cursor.getPosition()));
                    }
                } while(cursor.moveToNext());
            }
            cursor.moveToPosition(originPosition);
        }
        
        @Override
        public int getPositionForSection(int section) {
            // When the cursor is empty there are no sections, so no index is valid here.
            return sectionIndex.get(section).getPosition();
        }

        @Override
        public int getSectionForPosition(int position) {
            // This is a linear scan. With starts [0, 3, 7], position 5 returns 1 because 3 <= 5 <
            // 7. Position 9 matches nothing in the loop and falls through to the last section, 2.
            for (int i = 0; i < sectionIndex.size() - 1; i++) {
                if (sectionIndex.get(i).getPosition() <= position &&
                        sectionIndex.get(i + 1).getPosition() > position) {
                    return i;
                }
            }  
            return sectionIndex.size() - 1;
        }
        
        @Override
        public Object[] getSections() {
            String[] sections = new String[sectionIndex.size()];
            // The calendar keeps the current year, which is fine because each label shows only the
            // month.
            Calendar calendar = DateUtils.createLocalCalendar();
            // The first day exists in every month, so setting the month never rolls over.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < sectionIndex.size(); i++) {
                calendar.set(Calendar.MONTH, sectionIndex.get(i).getMonth());
                sections[i] = DateUtils.formatDate(AgendaMoreActivity.this, calendar.getTime(),
                        R.string.date_formats_month_only);
            }
            return sections;
        }
    }

}
