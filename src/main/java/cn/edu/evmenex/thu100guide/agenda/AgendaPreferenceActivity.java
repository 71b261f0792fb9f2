/*
 * Shows the agenda preferences from the agenda_preference resource and sets the summary of the
 * last-refresh entry from its stored timestamp.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import cn.edu.evmenex.thu100guide.R;

import java.util.Date;

public class AgendaPreferenceActivity extends PreferenceActivity {
    
    // Preference names
    public static final String PREF_LAST_REFRESH_TIME = "LAST_REFRESH_TIME";
    public static final String PREF_REFRESH_INTERVAL = "REFRESH_INTERVAL";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.agenda_preference);
        
        // Set last refresh time
        long lastRefreshTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_LAST_REFRESH_TIME, 0);
        Preference lastRefreshTimePref = findPreference(PREF_LAST_REFRESH_TIME);
        String summary;
        // A missing value reads as 0 here and shows the "never" text. A stored value is the server
        // time of the last complete update, in milliseconds.
        if (lastRefreshTime == 0) {
            summary = getString(R.string.pref_refresh_never);
        } else {
            summary = DateUtils.formatDate(this, new Date(lastRefreshTime), R.string.date_formats_short);
        }
        lastRefreshTimePref.setSummary(summary);        
    }

}
