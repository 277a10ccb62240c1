/*
 * Fetches the channel list from "app/channels", fills the list adapter and a map from each channel
 * to its stream URL, then picks the first channel and plays it through processIntent, which
 * prefers a recording named by the intent's "recording" extra over the chosen channel. Every touch
 * goes first to SwiperDelegate, and the two ListVisibilityControllers keep the channel and
 * recording lists from showing together. While the screen is resumed, one handler runs the session
 * and usage checks every minute and refreshes the seek bar every second; onPause removes both. The
 * quality buttons store the choice and replay the stream so the track selection runs again.
 */
package com.velvilor.playerTV.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.activities.runnables.CheckSession;
import com.velvilor.playerTV.activities.runnables.UsageStatsUpdater;
import com.velvilor.playerTV.components.NoopHttpResponseHandler;
import com.velvilor.playerTV.components.SeekerTouchListener;
import com.velvilor.playerTV.model.Channel;
import com.velvilor.playerTV.model.ChannelChange;
import com.velvilor.playerTV.model.QualityOptions;
import com.velvilor.playerTV.utils.HttpUtils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player screen: the channel list from the server, a live channel or a recording playing, the
 * quality choice, the playback controls, and the session checks while the screen is up.
 */
public class PlayerActivity extends VelvilorBaseActivity {

    /**
     * Time between two rounds of the session check and the usage stats update.
     */
    private static final long CHECK_PERIOD = TimeUnit.MINUTES.toMillis(1);

    boolean singleTrack;
    /**
     * The quality picked with the quality buttons, any of the three options despite the name; Auto
     * until one is pressed.
     */
    QualityOptions lowQuality = QualityOptions.Auto;
    SwiperDelegate swiperDelegate;
    ListView recordings;
    ListView channels;
    VelvilorPlayer player;
    ArrayAdapter<Channel> channelAdapter;
    Channel channel;
    /**
     * Stream URL of each channel as the server sent it; showSplash also looks up channel names
     * here by cid.
     */
    private final Map<Channel, String> streams = new HashMap<>();

    /**
     * Built with no other list, so hiding the channel list brings nothing back.
     */
    ListVisibilityController channelsVisController;
    /**
     * Built with the channel list as its other list: showing recordings hides the channels, hiding
     * them shows the channels again.
     */
    ListVisibilityController recordingsListVisibilityController;

    /**
     * Always visible and does nothing, so that SwiperDelegate.act slides a list out and then runs
     * its after-hide step.
     */
    final VisibilityController dummyVisController = new VisibilityController() {
        public void show() {
        }

        public void hide() {
        }

        public boolean enabled() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }
    };

    /**
     * Created while the activity is built, so it posts to that thread's looper and both runnables
     * below run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each round runs the session check, then the usage stats, then posts itself again one period
     * later; the first round runs as soon as onResume posts it.
     */
    private final Runnable checks = new Runnable() {
        // Both helpers are made once per activity and reused by every round.
        private final CheckSession checkSession = new CheckSession(PlayerActivity.this);
        private final UsageStatsUpdater usageStatsUpdater = new UsageStatsUpdater(PlayerActivity.this);

        @Override
        public void run() {
            checkSession.run();
            usageStatsUpdater.run();
            // Reposting is what makes the checks periodic; removeCallbacks in onPause breaks the
            // chain, so a later resume starts exactly one new chain.
            handler.postDelayed(this, CHECK_PERIOD);
        }
    };

    /** A recording's seek bar follows the position while the screen is up. */
    private final Runnable seekBarUpdate = new Runnable() {
        @Override
        public void run() {
            // Before the stream is ready the duration is not known, so the bar is left as it is
            // until then.
            if (player.getState() == ExoPlayer.STATE_READY) {
                player.showSeekBar();
            }
            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        channels = (ListView) findViewById(R.id.channels);
        recordings = (ListView) findViewById(R.id.recordings);
        // The channel list is the one SwiperDelegate starts with; processIntent sets it again
        // before each play.
        channelsVisController = new ListVisibilityController(channels, null);
        recordingsListVisibilityController = new ListVisibilityController(recordings, channels);
        swiperDelegate = new SwiperDelegate(this, channels, channelsVisController);

        // The track selector is given this activity, the holder of the quality choice.
        player = new VelvilorPlayer(this, new QualityTrackSelector(this, new AdaptiveTrackSelection.Factory()));
        player.addListener(new VelvilorPlayerListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Once a stream is ready, the splash goes and the video, the controls and the seek
                // bar (hidden for live) appear.
                if (playbackState == ExoPlayer.STATE_READY) {
                    findViewById(R.id.splash).setVisibility(View.GONE);
                    player.show();
                    player.showControls();
                    player.showSeekBar();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The video stays hidden, as showSplash left it, and only the error toast is
                // shown.
                findViewById(R.id.splash).setVisibility(View.GONE);
                showCenteredToast(R.string.error);
            }
        });
        // Held down, the seek buttons step on through SeekerRunnable's thread.
        findViewById(R.id.seekBack).setOnTouchListener(new SeekerTouchListener(
                seconds -> runOnUiThread(() -> player.seekBackBy(seconds))));
        // runOnUiThread moves each step from the seeker's thread onto the UI thread, where the
        // player and its seek bar are used.
        findViewById(R.id.seekAhead).setOnTouchListener(new SeekerTouchListener(
                seconds -> runOnUiThread(() -> player.seekAheadBy(seconds))));
        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's drags seek; the bar's own updates from showSeekBar also call
                // this and must not seek again. Progress is in whole seconds, so 95 becomes 95,000
                // ms.
                if (fromUser) {
                    player.seekTo(progress * 1000L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The help overlay shows only when the launching intent carries showHelp as true.
        findViewById(R.id.help).setVisibility(getIntent().getBooleanExtra("showHelp", false) ? View.VISIBLE : View.GONE);

        // simple_list_item_1 is a single TextView, so the view is cast and given the channel's
        // name directly.
        channelAdapter = new ArrayAdapter<Channel>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        };
        channels.setAdapter(channelAdapter);
        // The "recording" extra is dropped so that processIntent plays the clicked channel live
        // instead of the recording the screen was opened with.
        channels.setOnItemClickListener((parent, view, position, id) -> {
            channel = channelAdapter.getItem(position);
            getIntent().removeExtra("recording");
            processIntent();
        });
        // Playback does not start here; it waits for the channel list to arrive.
        loadChannels();
    }

    private void loadChannels() {
        HttpUtils.get("app/channels", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject json = response.optJSONObject(i);
                    // Missing fields fall back to org.json defaults: cid 0, empty name and URL, no
                    // recordings.
                    Channel c = new Channel(json.optInt("cid"));
                    c.setName(json.optString("name"));
                    if (json.optBoolean("recordings")) {
                        c.setHasRecordings();
                    }
                    streams.put(c, json.optString("url"));
                    channelAdapter.add(c);
                }
                // Only when nothing was chosen yet is the first channel played; an empty list
                // plays nothing.
                if (channel == null && !channelAdapter.isEmpty()) {
                    channel = channelAdapter.getItem(0);
                    processIntent();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures are handed to NoopHttpResponseHandler.fail with this activity.
                NoopHttpResponseHandler.fail(PlayerActivity.this, statusCode, headers, responseString, throwable);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both chains start at once on each resume and run until onPause removes them.
        handler.post(checks);
        handler.post(seekBarUpdate);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(checks);
        handler.removeCallbacks(seekBarUpdate);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the ExoPlayer behind the player; it is not used after this.
        player.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When SwiperDelegate handles the touch it returns true and the views never see the event.
        return swiperDelegate.delegate(event) || super.dispatchTouchEvent(event);
    }

    /**
     * Plays the recording that the "recording" extra names (bid, s: its URL, cid), else the chosen
     * channel live.
     */
    void processIntent() {
        // Each play puts the swiper back on the channel list.
        swiperDelegate.setProperties(channels, channelsVisController);
        TextView title = (TextView) findViewById(R.id.title);
        // A recording named in the intent wins over the chosen channel.
        String url = recordingArgument("s");
        if (url != null) {
            title.setText(getIntent().getStringExtra("recordingTitle"));
            // Played as not live, so its seek bar shows and seeks are bounded only below by 0; the
            // cid comes from the extra and must be a number for parseInt.
            player.play(new ChannelChange(Integer.parseInt(recordingArgument("cid")), false, url));
        } else if (channel != null) {
            title.setText(channel.getName());
            // The splash with the channel name covers the hidden video until the new stream is
            // ready or fails.
            showSplash(channel.cid);
            player.play(new ChannelChange(channel.cid, true, streams.get(channel)));
        }
    }

    /**
     * One argument of the "recording" extra, which RecordingBroadcastExecutor writes as
     * bid=...&s=<url>&cid=...; the URL may hold '&' of its own, so it runs up to the last "&cid=".
     */
    private String recordingArgument(String name) {
        String recording = getIntent().getStringExtra("recording");
        if (recording == null) {
            return null;
        }
        int s = recording.indexOf("&s="), cid = recording.lastIndexOf("&cid=");
        return name.equals("bid") ? recording.substring("bid=".length(), s)
                : name.equals("s") ? recording.substring(s + "&s=".length(), cid)
                : recording.substring(cid + "&cid=".length());
    }

    void showSplash(int cid) {
        TextView splash = (TextView) findViewById(R.id.splash);
        // Every channel is checked; with no match the splash keeps its previous text.
        for (Channel c : streams.keySet()) {
            if (c.cid == cid) {
                splash.setText(c.getName());
            }
        }
        splash.setVisibility(View.VISIBLE);
        // Hides the previous picture behind the splash; the state listener shows the video again
        // once ready.
        player.hide();
    }

    public void showRecordings(View v) {
        // Only for a chosen channel that the server marked as having recordings.
        if (channel != null && channel.hasRecordings()) {
            // A broadcast without a bid was written as "bid=null": nothing to select then.
            String bid = recordingArgument("bid");
            // The bid of the recording now playing, if any, is passed on with the channel's cid
            // and the recordings endpoint.
            new ListRecordings(this, recordings, "" + channel.cid, "app/recordings",
                    new RecordingBroadcastExecutor(this), "null".equals(bid) ? null : bid);
            // Showing the recordings hides the channel list.
            recordingsListVisibilityController.show();
        }
    }

    public void setQuality(View v) {
        // qty_low gives Low, qty_high gives Hi, any other button Auto.
        lowQuality = v.getId() == R.id.qty_low ? QualityOptions.Low
                : v.getId() == R.id.qty_high ? QualityOptions.Hi : QualityOptions.Auto;
        // Replays at the same position and keeps the tune-in moment, so a live edge does not move.
        player.replay();
    }

    public void togglePause(View v) {
        player.togglePause();
    }

    public void toggleMute(View v) {
        player.toggleMute();
    }

    public void backToLive(View v) {
        player.backToLive();
    }

    public void seekBack(View v) {
        player.seekBack();
    }

    public void seekAhead(View v) {
        player.seekAhead();
    }

    public void options(View v) {
        startActivity(new Intent(this, OptionsActivity.class));
    }

    public void hideHelp(View v) {
        // The clicked view is hidden, which for the help overlay's own click is the overlay.
        v.setVisibility(View.GONE);
    }

    /**
     * Shows and hides a list; showing it hides the other one, hiding it brings the other one back.
     */
    class ListVisibilityController implements VisibilityController {
        private final View list;
        /**
         * Null for the channel list's controller, which has no other list to swap with.
         */
        private final View other;

        ListVisibilityController(View list, View other) {
            this.list = list;
            this.other = other;
        }

        public void show() {
            list.setVisibility(View.VISIBLE);
            if (other != null) {
                other.setVisibility(View.GONE);
            }
        }

        public void hide() {
            hideAndDontShowCahnnels();
            if (other != null) {
                other.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the list without bringing the other one back.
         */
        void hideAndDontShowCahnnels() {
            list.setVisibility(View.GONE);
        }

        public boolean enabled() {
            return true;
        }

        public boolean isVisible() {
            // INVISIBLE and GONE both count as hidden.
            return list.getVisibility() == View.VISIBLE;
        }
    }
}
