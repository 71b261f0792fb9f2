/*
 * Fetches agenda changes as JSON from a server, or loads the bundled agenda.json asset, and
 * applies them to local storage through AgendaDataHelper. update formats the stored last-refresh
 * time, fetches the diff with getJsonStr and passes the response body to parseAndSaveJson.
 * loadPresetData passes the asset text with the preset flag; this clears the stored events first,
 * but only when the asset's time_now is newer than the last refresh. parseAndSaveJson upserts each
 * item in "events", deletes the ids in "delete", and stores time_now as the new refresh time only
 * when every event was saved.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaUpdater {    

    private static final String DEFAULT_USER_ID = "YOUR_USER_ID";
    private static final String SERVER_URI = "http://agenda-server.example/public/get_diff.json";
    /** JVM system property that points the updater at another server than SERVER_URI. */
    public static final String SERVER_PROPERTY = "agenda.server";
    private static final String TAG = "AgendaUpdater";
    /**
     * This is the size in bytes of each read from the response stream.
     */
    private static int HTTP_BUFFER = 1024;
    private static int HTTP_RETRY_LIMIT = 10;
    /**
     * Group 1 is the date, group 2 the time, group 3 the signed offset hours and group 4 the
     * offset minutes. Joining them drops the colon, so an offset such as "+08:00" becomes "+0800",
     * the form the "Z" pattern parses.
     */
    private static final Pattern RUBY_DATE_REGEX = // matches Ruby-style dates
        Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2}:\\d{2})([+\\-]\\d{2}):(\\d{2})$");
    
    
    /**
     * The one-argument constructor keeps this default. The value is sent as the id query
     * parameter.
     */
    private String userId = DEFAULT_USER_ID;
    
    private Context context;
    
    public AgendaUpdater(Context context) {
        this.context = context;
    }
    
    public AgendaUpdater(String id, Context context) {
        this.userId = id;
        this.context = context;
    }
    
    /**
     * Update the saved agenda from a remote server.
     * @throws ClientProtocolException, IOException, JSONException, ParseException
     * @return the number of received and deleted events.
     */
    public int update() throws ClientProtocolException, IOException, JSONException, ParseException {
        Log.d(TAG, "Updating agenda...");
        // A value of -1 (never refreshed) or 0 leaves lastUpdate null, so the request is sent
        // without last_update.
        long lastUpdateTime = readLastUpdateTime();
        String lastUpdate = null;
        if (lastUpdateTime > 0) {
            Date d = new Date(lastUpdateTime);
            // The date is formatted in the default time zone, and "Z" writes the offset without a
            // colon, for example "+0800".
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            lastUpdate = f.format(d);
        }
        String json = getJsonStr(lastUpdate);
        Log.d(TAG, json);
        int changes = parseAndSaveJson(json, false);
        Log.d(TAG, "Updating finished. " + changes + " events");
        return changes;
    }
    
    /* 
     * Load the preset agenda data if the time stamp in the data 
     * is later than last update time.
     * @throws IOException, JSONException, ParseException
     */
    public int loadPresetData() throws IOException, JSONException, ParseException {
        InputStream in = context.getResources().getAssets().open("agenda.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            // Lines are joined again with '\n'. A read error stops the loop, and whatever text was
            // read is still parsed.
            for (line = br.readLine(); line != null; line = br.readLine()) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            // Ignore read errors and parse what was read so far
        }
        br.close();
        String json = builder.toString();
        return parseAndSaveJson(json, true);
    }
    
    /**
     * Returns -1 when no refresh time has been stored.
     */
    private long readLastUpdateTime() {
        long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                AgendaPreferenceActivity.PREF_LAST_REFRESH_TIME, -1);
        return lastUpdateTime;
    }
    
    private int parseAndSaveJson(String jsonString, boolean isPresetData) 
            throws JSONException, ParseException {
        AgendaDataHelper dataHelper = new AgendaDataHelper(context, true);
        int updated = 0, deleted = 0;
        try {
            JSONObject json = new JSONObject(jsonString);
            String serverTimeStr = json.getString("time_now");
            Date serverTime = parseJsonDate(serverTimeStr);
                    
            if (isPresetData) {
                long lastUpdateTime = readLastUpdateTime();
                // Preset data that is not newer, including an equal time, is skipped and -1 is
                // returned. The finally block still closes the helper.
                if (serverTime.getTime() <= lastUpdateTime) {
                    // Stored data is not older than the preset data. Abort.
                    return -1;
                } else {
                    Log.d(TAG, "Loading preset events");
                    // Every stored event is removed before the preset events are inserted, so the
                    // preset replaces the local data.
                    dataHelper.cleanEvents();
                }
            }
            
            // Refresh data
            JSONArray events = json.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                // A bad event is logged and skipped, so only successfully saved events are counted
                // in updated.
                try {
                    JSONObject eventObj = events.getJSONObject(i);
                    dataHelper.updateEvent(json2event(eventObj));
                    updated++;
                } catch (Exception e) {
                    Log.e(TAG, "Errored when updating event #" + i, e);
                }
            }
            
            // Get deleted events
            try {
                // A missing "delete" key throws a JSONException, which is caught below, so deleted
                // stays 0.
                JSONArray deletedEvents = json.getJSONArray("delete");
                long[] ids = new long[deletedEvents.length()];
                for (int i = 0; i < deletedEvents.length(); i++) {
                    ids[i] = deletedEvents.getLong(i);
                }
                deleted = dataHelper.deleteEvents(ids);
                Log.d(TAG, deleted + " events are deleted.");
            } catch (JSONException e) {
                Log.d(TAG, "No deleted events");
            }
            
            // Update last update time, only when every event was saved, so that failed ones are
            // fetched again
            dataHelper.close();
            // If, for example, 9 of 10 events were saved, the refresh time stays unchanged, and
            // the next update requests changes from the older time again. Deletions do not affect
            // this check.
            if (updated == events.length()) {
                SharedPreferences.Editor preferenceEditor = 
                        PreferenceManager.getDefaultSharedPreferences(context).edit();
                preferenceEditor.putLong(AgendaPreferenceActivity.PREF_LAST_REFRESH_TIME, 
                        serverTime.getTime());
                preferenceEditor.commit();
            }
        } catch (JSONException e) {
            throw e;
        } catch (ParseException e) {
            throw e;
        } finally {
            if (dataHelper != null) {
                dataHelper.close();
            }
        }
        // For example, 3 saved events and 2 deletions return 5.
        return updated + deleted;
    }
    
    /**
     * Every key is required. A missing one throws a JSONException that fails only this event,
     * through the per-event catch.
     */
    private AgendaEvent json2event(JSONObject json) throws JSONException, ParseException {
        AgendaEvent event = new AgendaEvent();
        event.setId(json.getLong("id"));
        event.setName(json.getString("name"));
        event.setLocation(json.getString("location"));
        event.setExtraInfo(json.getString("extra_info"));
        event.setFriendlyBeginTime(json.getString("friendly_begin_time"));
        event.setFriendlyTimeRange(json.getString("friendly_time_range"));
        event.setBegin(parseJsonDate(json.getString("begin")));
        event.setEnd(parseJsonDate(json.getString("end")));
        event.setCreatedAt(parseJsonDate(json.getString("created_at")));
        event.setUpdatedAt(parseJsonDate(json.getString("updated_at")));
        return event;
    }
    
    private Date parseJsonDate(String s) throws ParseException {
        Matcher matcher = RUBY_DATE_REGEX.matcher(s);
        // A string that doesn't match the pattern is passed to the parser unchanged.
        s = matcher.replaceFirst("$1 $2$3$4"); // convert it to a SimpleDateFormat-compatible one
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        return f.parse(s);
    }
    
    private String getJsonStr(String lastUpdate)
            throws ClientProtocolException, IOException {
        HttpClient httpClient = new DefaultHttpClient();
        // The URL is the base URI plus "?id=" and the encoded user id, plus "&last_update=" and
        // the encoded time when one exists.
        HttpGet httpGet = new HttpGet(System.getProperty(SERVER_PROPERTY, SERVER_URI) + "?id=" + 
                Uri.encode(userId) + (lastUpdate != null ? 
                        "&last_update=" + Uri.encode(lastUpdate) : ""));
        try {
            HttpResponse res = httpClient.execute(httpGet);
            
            // Any status other than 200 is turned into an IOException, which update passes on to
            // its caller.
            if (res.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Failed to fetch json. ");
            }
            
            // The bytes are decoded once at the end, so a character split between reads stays whole.
            ByteArrayOutputStream jsonBuilder = new ByteArrayOutputStream();
            InputStream is = res.getEntity().getContent();
            byte[] buffer = new byte[HTTP_BUFFER];
            int i, retry = 0;
            long retrieved = 0L;
            do {
                // The loop ends at the first read that returns no bytes. An end-of-stream result
                // of -1 also raises the retry count, which is checked against HTTP_RETRY_LIMIT.
                i = is.read(buffer);
                if (i >= 0) {
                    retrieved += i;
                    jsonBuilder.write(buffer, 0, i);
                } else {
                    retry++;
                    if (retry >= HTTP_RETRY_LIMIT) {
                        throw new IOException("Failed to fetch json. " + "Retried "
                                + retry + " times.");
                    }
                }
            } while (i > 0);
            // All bytes are collected first and decoded as UTF-8 only once, here.
            return jsonBuilder.toString("UTF-8");
        } finally {
            // Closes the connection and with it the response stream.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
