/*
 * Fetches a channel's recordings as JSON keyed by date, turns each date into a RecordingDay, sorts
 * them and fills a ListView with a header row per day followed by that day's broadcasts. The
 * constructor builds the adapter, wires item clicks and starts the fetch, and the HTTP success
 * callback then runs composeSingleRecordings, sortRecordings and setModel in that order. When a
 * BroadcastExecutor is supplied, days are listed newest first and broadcast rows become clickable,
 * passing the broadcast and channel id to the executor. A previously chosen broadcast id is
 * restored after loading by selecting its row and scrolling it to mid-screen.
 */
package com.velvilor.playerTV.activities;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.components.NoopHttpResponseHandler;
import com.velvilor.playerTV.model.Broadcast;
import com.velvilor.playerTV.model.BroadcastExecutor;
import com.velvilor.playerTV.model.RecordingDay;
import com.velvilor.playerTV.utils.HttpUtils;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListRecordings {
    private final VelvilorBaseActivity parentActivity;
    private ListView mainView;
    private ArrayAdapter<Broadcast> adapter;
    private BroadcastExecutor startBroadcastExecutor;
    /**
     * Broadcast id to re-select once the list has loaded, or null when there is none.
     */
    private Integer previousSelection;
    /**
     * Maps list position to broadcast and channel id; it is filled in getView only while an
     * executor is set, so header rows and rows never rendered have no entry.
     */
    private Map<Integer, Pair<Broadcast, String>> stored = new LinkedHashMap<>();
    /**
     * 86,400,000 milliseconds, used to turn a parsed date into a whole day count.
     */
    private static final long MSECS_IN_DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * @param mainView               -- TV programme list element
     * @param cid                    -- Channel id
     * @param url                    -- Base url when fetching the recordings
     * @param previousSelectionBid   -- Previously selected broadcast in the UI (if any)
     */
    ListRecordings(VelvilorBaseActivity parentActivity,
                   ListView mainView,
                   final String cid,
                   String url,
                   BroadcastExecutor startBroadcastExecutor,
                   String previousSelectionBid) {

        this.parentActivity = parentActivity;
        this.startBroadcastExecutor = startBroadcastExecutor;
        // Integer.parseInt throws NumberFormatException if the id is not a decimal integer.
        this.previousSelection = previousSelectionBid == null ? null : Integer.parseInt(previousSelectionBid);
        this.mainView = mainView;
        this.stored.clear();
        boolean gotBroadcastExecutor = startBroadcastExecutor != null;
        // Having an executor both enables row clicks and reverses the day order.
        final boolean reverseBroadcasts = gotBroadcastExecutor;

        final LayoutInflater mInflater = parentActivity.getLayoutInflater();
        adapter = new ArrayAdapter<Broadcast>(parentActivity, R.layout.recordings_list_item) {
            Drawable savedBackground;

            // Returning false makes the ListView ask isEnabled for each row, which disables the
            // DayAsBroadcast header rows so they cannot be selected or clicked.
            public boolean areAllItemsEnabled() {
                return false;
            }

            public boolean isEnabled(int position) {
                return !(getItem(position) instanceof DayAsBroadcast);
            }

            @NonNull
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.recordings_list_item, null);
                    holder = new ViewHolder();
                    holder.startTime = (TextView) convertView.findViewById(R.id.bcTime);
                    holder.title = (TextView) convertView.findViewById(R.id.bcTitle);
                    convertView.setTag(holder);
                    // Background of the most recently inflated row, restored on broadcast rows
                    // because a recycled view may still carry the day-header background.
                    savedBackground =  convertView.getBackground();
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final Broadcast rowItem = getItem(position);

                holder.startTime.setText(rowItem.time);
                holder.title.setText(rowItem.name);

                if (! (rowItem instanceof DayAsBroadcast) ) {
                    holder.startTime.setTextAppearance(parentActivity, R.style.recording);
                    holder.title.setTextAppearance(parentActivity, R.style.recording);
                    convertView.setClickable(gotBroadcastExecutor);
                    convertView.setBackground(savedBackground);
                    if (gotBroadcastExecutor) {
                        // Records the position so the onItemClick handler below can find this
                        // broadcast and its channel.
                        stored.put(position, new Pair<>(rowItem, cid));
                        final View convertViewToPass = convertView;
                        convertView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                startRecording(convertViewToPass, rowItem, cid);
                            }
                        });
                    }
                } else {
                    convertView.setBackground(parentActivity.getResources().getDrawable(R.drawable.program_day));
                    holder.startTime.setTextAppearance(parentActivity, R.style.dayOfWeek);
                    holder.title.setTextAppearance(parentActivity, R.style.dayOfWeek);
                    // Removes a click listener that a recycled view may still hold from an earlier
                    // broadcast row.
                    convertView.setOnClickListener(null);
                }

                return convertView;
            }

            class ViewHolder {
                TextView startTime;
                TextView title;
            }
        };

        mainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows and unrendered rows yield null here, and the click is then ignored.
                Pair<Broadcast, String> broadcastAndCid = stored.get(position);
                if (broadcastAndCid != null)
                    startRecording(view, broadcastAndCid.first, broadcastAndCid.second);
            }
        });
        mainView.setAdapter(adapter);
        fetchRecordings(url, cid, reverseBroadcasts);
    }

    private void startRecording(View view, Broadcast broadcast, String cid) {
        // Marks the row with the highlighted background before handing the broadcast to the
        // executor; this is only reachable when an executor is set.
        view.setBackground(parentActivity.getResources().getDrawable(R.drawable.cornersgreener));
        startBroadcastExecutor.startBroadcast(broadcast, cid);
    }

    /**
     * The GET runs asynchronously, and the list is filled only in onSuccess.
     */
    private void fetchRecordings(String url, final String cid, final boolean reverseBroadcasts) {
        RequestParams params = new RequestParams();
        params.add("cid", "" + cid);
        params.add("limit", "0");

        HttpUtils.get(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The response maps the channel id to an object of date strings to broadcast
                    // arrays; if the channel key is missing, a JSONException leads to the error
                    // toast.
                    JSONObject jsonObject = response.getJSONObject("" + cid);
                    List<RecordingDay> recordings = composeSingleRecordings(jsonObject, reverseBroadcasts);
                    setModel(recordings);
                } catch (JSONException e) {
                    parentActivity.showCenteredToast(R.string.errorFetchingProgramme);
                    Log.e("velvilor", "Error processing recording list.", e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                NoopHttpResponseHandler.fail(parentActivity, statusCode, headers, errorResponse, e);
            }
        });
    }

    /**
     * Sort recordings and broadcasts
     */
    private void sortRecordings(List<RecordingDay> recordings, final boolean reverseBroadcasts) {
        // Days sort by stamp ascending, or descending when reverseBroadcasts is set; for example,
        // stamps 100 and 101 put 101 first when reversed.
        Collections.sort(recordings, new Comparator<RecordingDay>() {
            public int compare(RecordingDay o1, RecordingDay o2) {
                int diff = o1.stamp - o2.stamp;
                return (reverseBroadcasts ? -1 : 1) * diff;
            }
        });

        Comparator<Broadcast> singleRecordingComparator = new Comparator<Broadcast>() {
            public int compare(Broadcast o1, Broadcast o2) {
                // timeStamp is in minutes and grows with clock time, so broadcasts inside a day
                // always come out in time order, whatever the day order.
                return o1.timeStamp - o2.timeStamp;
            }
        };

        for (RecordingDay day : recordings) {
            Collections.sort(day.broadcasts, singleRecordingComparator);
        }
    }

    private void setModel(List<RecordingDay> recordings) {
        // The Bulgarian locale supplies both the weekday names and the output date formatting.
        Locale localeBG = new Locale("bg"); 
        // getWeekdays is indexed by Calendar.DAY_OF_WEEK values 1 (Sunday) to 7 (Saturday), with
        // index 0 empty, so the calendar field can index it directly.
        String[] daysOfWeek = new DateFormatSymbols(localeBG).getWeekdays();
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfOutput = new SimpleDateFormat("dd/MM", localeBG);
        Calendar cal = Calendar.getInstance();
        // Clearing first keeps a repeated load from appending to the old rows.
        adapter.clear();

        Integer previousSelectionRow = null;
        for (int i = 0; i < recordings.size(); i++) {
            RecordingDay recordingDay = recordings.get(i);
            String date = recordingDay.date;
            // If the date cannot be parsed, both header labels fall back to the raw date string.
            String dayName = recordingDay.date;
            try {
                Date thisDate = sdfInput.parse(recordingDay.date);
                date = sdfOutput.format(thisDate);
                cal.setTime(thisDate);
                dayName = daysOfWeek[cal.get(Calendar.DAY_OF_WEEK)];
            } catch (ParseException e) {
                Log.e("velvilor", e.getMessage());
            }
            // Each day gets a header row holding the date as dd/MM in the time column and the
            // weekday name in the title column.
            adapter.add(new DayAsBroadcast(WordUtils.capitalize(date), WordUtils.capitalize(dayName)));
            for (int j = 0; j < recordingDay.broadcasts.size(); j++) {
                Broadcast recording = recordingDay.broadcasts.get(j);
                adapter.add(recording);
                // The count is read after add, so it is one past the row's index; for example,
                // with a header at 0 and broadcasts at 1 and 2, matching the second broadcast
                // stores 3 and selection later uses 2. If the bid appears twice, the last match
                // wins.
                if ( previousSelection != null && previousSelection.equals(recording.bid) )
                    previousSelectionRow = adapter.getCount();
            }
        }
        // Focus is taken even in touch mode so that the selection set next is shown.
        mainView.requestFocusFromTouch();
        if ( previousSelectionRow != null )
            doSelectPreviousRecording(previousSelectionRow);
    }

    /**
     * Selects the previously chosen recording and scrolls it to the middle of the screen.
     */
    private void doSelectPreviousRecording(Integer previousSelectionRow) {
        WindowManager wm = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Half the display height in pixels is the offset from the top, so on a 1080-pixel-high
        // display the row is placed 540 pixels down.
        int height = size.y;

        mainView.setSelection(previousSelectionRow - 1);
        // A duration of 0 makes the scroll effectively immediate.
        mainView.smoothScrollToPositionFromTop(previousSelectionRow - 1, height / 2, 0);
    }

    private List<RecordingDay> composeSingleRecordings(JSONObject jsonObject, boolean reverseBroadcasts) {
        Iterator<String> keys = jsonObject.keys();
        List<RecordingDay> recordings = new LinkedList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        while (keys.hasNext()) {
            try {
                String date = keys.next();
                int stamp = 0;
                try {
                    // The millisecond time is divided down to whole days, so 172,800,000 ms gives
                    // stamp 2; an unparseable key keeps 0 and sorts first, or last when reversed.
                    stamp = (int)(sdf.parse(date).getTime() / MSECS_IN_DAY);
                } catch (ParseException e) {
                    // unparseable dates keep stamp 0
                }
                // If a key's value is not an array, the JSONException is logged and that day is
                // dropped from the list.
                List<Broadcast> singleRecordings = composeRecordingForDay(jsonObject.getJSONArray(date));
                recordings.add(new RecordingDay(date, singleRecordings, stamp));

            } catch (JSONException e) {
                Log.e("velvilor", e.getMessage());
                e.printStackTrace();
            }
        }
        sortRecordings(recordings, reverseBroadcasts);
        // The returned list is read-only, and setModel only reads from it.
        return Collections.unmodifiableList(recordings);
    }

    private List<Broadcast> composeRecordingForDay(JSONArray jsonArray) {
        List<Broadcast> recordings = new LinkedList<>();
        // Times parse against the formatter's base date, so milliseconds divided by 60,000 give
        // minutes; for example, 5,400,000 ms becomes 90.
        SimpleDateFormat inputSDF = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat outputSDF = new SimpleDateFormat("HH:mm");

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject recJSON = jsonArray.getJSONObject(i);

                String time = recJSON.getString("time");

                int timeStamp = 0;
                // An unparseable time shows as ??:?? with timeStamp 0, which sorts it with the
                // earliest entries.
                String timeOnly = "??:??"; // Default value on error
                try {
                    Date date = inputSDF.parse(time);
                    timeStamp = (int)(date.getTime() / (1000 * 60));
                    timeOnly = outputSDF.format(date);
                } catch (ParseException e) {
                    Log.e("velvilor", "Error parsing:" + e.getMessage());
                }

                String name = recJSON.getString("name");
                // isNull is also true for missing keys, so an absent bid or url becomes null,
                // whereas a missing time or name throws and skips the entry.
                Integer bid = recJSON.isNull("bid") ? null : recJSON.getInt("bid");
                String url  = recJSON.isNull("url")  ? null : recJSON.getString("url");

                recordings.add(new Broadcast(timeOnly, timeStamp, name, url, bid));

            } catch (JSONException e) {
                Log.e("velvilor", e.getMessage());
                e.printStackTrace();
            }
        }
        return recordings;
    }

    /*
     * Pack days as broadcast in order to display them in UI list with broadcasts.
     */
    private class DayAsBroadcast extends Broadcast {
        DayAsBroadcast(String date, String dayName) {
            // The date text goes in the time column and the weekday name in the name column, which
            // getView shows with the dayOfWeek style.
            super(date, 0, dayName, null, null); // no timestamp, url or bid
        }
    }
}
