/*
 * Drives PlayerActivity under Robolectric and reaches it the way the app does: player() logs in
 * through LoginActivityTest.login, builds the activity from the Intent that login started and
 * waits until its player reports STATE_READY. Any action that loads a stream is followed by
 * awaitReady, because the ready state comes after the load, not with the click. advance moves the
 * main looper's clock, which also moves SystemClock, so playback positions grow and delayed posts
 * run. The tests read the activity's fields channels, recordings, channelAdapter and player
 * directly, and the exoPlayer inside player for the track selections and the volume.
 */
package com.velvilor.playerTV.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.Stub;
import com.velvilor.playerTV.model.Broadcast;
import com.velvilor.playerTV.utils.HttpUtils;
import com.velvilor.playerTV.utils.VelviLorUtils;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.WebServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Before
    public void setUp() throws Exception {
        Stub.server();
    }

    /** Logs in with the code and opens the player screen that login starts, once it plays. */
    static PlayerActivity player(String code) {
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class,
                LoginActivityTest.awaitStarted(LoginActivityTest.login("tester", code))).setup().get();
        awaitReady(a);
        return a;
    }

    static void awaitReady(PlayerActivity a) {
        // STATE_READY is reached only after the stream has loaded, so this waits rather than
        // checking once.
        Stub.await(() -> a.player.getState() == ExoPlayer.STATE_READY);
    }

    static void play(PlayerActivity a, int row) {
        // The row is passed both as the position and as the id, with no row view, so the click
        // listener works without a view.
        a.channels.performItemClick(null, row, row);
        awaitReady(a);
    }

    static int selectedVariant(PlayerActivity a) {
        // On the first channel the indices run from the highest variant, 0, which High picks, to
        // the lowest, 3, which Low picks.
        return a.player.exoPlayer.getCurrentTrackSelections().get(0).getSelectedIndex();
    }

    static void advance(long seconds) {
        // Runs everything posted to the main looper that falls due within the span and moves the
        // clock by it, so a playing position grows by the same number of milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void channelsLoadAndOnePlaysLive() {
        PlayerActivity a = player("123456");
        // The server lists five channels; the first plays at once from its master playlist, and
        // help shows because login asked for it.
        assertEquals(5, a.channelAdapter.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.help).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
        assertEquals(Stub.server.url("hls/news/master.m3u8"), a.player.getCurrentUrl());

        play(a, 1);
        assertEquals(Stub.server.url("hls/sport/index.m3u8"), a.player.getCurrentUrl());

        // The stream of row 2 fails to load: the splash stays over the player and the error toast
        // follows, so there is no awaitReady here.
        a.channels.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash).getVisibility());
        Stub.await(() -> a.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordingsGroupedByDayPlayAndStaySelected() {
        PlayerActivity a = player("123456");
        a.findViewById(R.id.showRecordings).performClick();
        ListView list = a.recordings;
        // Nine rows: three day headers, newest day first, each followed by its broadcasts; headers
        // are Broadcast rows too, with the date in time and the weekday in name.
        Stub.await(() -> list.getCount() == 9);
        String[] rows = {"16/12 Сряда", "08:30 Morning news", "20:00 Evening news", "15/12 Вторник",
                "12:00 Midday news", "18:00 Choir", "14/12 Понеделник", "08:30 Morning news", "20:00 Evening news"};
        for (int i = 0; i < rows.length; i++) {
            Broadcast row = (Broadcast) list.getItemAtPosition(i);
            assertEquals(rows[i], row.time + " " + row.name);
        }
        // Opening the recordings hides the channel list, so only one of the lists shows at a time.
        assertEquals(View.GONE, a.channels.getVisibility());

        // Row 2 is the 20:00 broadcast of the newest day; here the listener gets the real row
        // view, and advance(1) runs what the click posts for later.
        list.performItemClick(list.getChildAt(2), 2, 2);
        advance(1);
        awaitReady(a);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(Stub.server.url("hls/rec/master.m3u8"), a.player.getCurrentUrl());
        assertEquals("Evening news", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // The recording's duration of 3600000 ms is one hour.
        assertEquals(3600000, a.player.getDuration());

        a.findViewById(R.id.showRecordings).performClick();
        // Reopening the list selects the row that was last played, index 2.
        Stub.await(() -> list.getSelectedItemPosition() == 2);

        // Without a bid, and with a query of its own in the URL: played whole, the list reopens.
        list.performItemClick(list.getChildAt(5), 5, 5);
        advance(1);
        awaitReady(a);
        // Row 5 is the 18:00 broadcast; its URL is played as given, with its own query kept.
        assertEquals(Stub.server.url("hls/rec/evening.m3u8?sig=c81014&exp=1773187200"), a.player.getCurrentUrl());
        a.findViewById(R.id.showRecordings).performClick();
        Stub.await(() -> list.getCount() == 9 && list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void qualityPicksTheVariant() {
        PlayerActivity a = player("123456");
        // Auto leaves the choice to the track selector, which picks variant 2 on the first
        // channel.
        assertEquals(2, selectedVariant(a));
        assertTrue(((RadioButton) a.findViewById(R.id.qty_auto)).isChecked());

        // The UHD channel's first variant is HEVC, which the player cannot decode: Auto reports the
        // H.264 variant that it picked.
        play(a, 4);
        assertEquals(480, a.player.exoPlayer.getCurrentTrackSelections().get(0).getSelectedFormat().height);
        // Back to channel 0, which has the four variants that Low and High pick between below.
        play(a, 0);

        // Each choice reloads the stream, hence awaitReady: Low picks the last variant, 3, and
        // High the first, 0.
        a.findViewById(R.id.qty_low).performClick();
        awaitReady(a);
        assertEquals(3, selectedVariant(a));
        a.findViewById(R.id.qty_high).performClick();
        awaitReady(a);
        assertEquals(0, selectedVariant(a));
        assertTrue(((RadioButton) a.findViewById(R.id.qty_high)).isChecked());

        play(a, 1);
        // On channel 1 Low and High are hidden and Auto is disabled, so no quality can be chosen
        // there.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.qty_low).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.qty_high).getVisibility());
        assertFalse(a.findViewById(R.id.qty_auto).isEnabled());

        // A radio channel has no video to choose from, and plays.
        play(a, 3);
    }

    @Test
    public void controlsMoveThePosition() {
        PlayerActivity a = player("123456");
        advance(60);
        long watched = a.player.getCurrentPosition();
        // A minute of looper time while playing moves the position by at least 60000 ms.
        assertTrue(watched >= 60000);
        a.findViewById(R.id.pause).performClick();
        advance(30);
        // While paused, 30 seconds pass without moving the position.
        assertEquals(watched, a.player.getCurrentPosition());
        a.findViewById(R.id.seekBack).performClick();
        // Each seek step is 10000 ms: one step back and two ahead leave the position 10000 ms
        // after watched.
        assertEquals(watched - 10000, a.player.getCurrentPosition());
        a.findViewById(R.id.seekAhead).performClick();
        a.findViewById(R.id.seekAhead).performClick();
        assertEquals(watched + 10000, a.player.getCurrentPosition());
        a.findViewById(R.id.live).performClick();
        long live = a.player.getCurrentPosition();
        // Live jumps ahead of the paused position by at least the 30 seconds that passed, and
        // playing resumes, as the next 10 seconds show.
        assertTrue(live >= watched + 30000);
        advance(10);
        assertTrue(a.player.getCurrentPosition() >= live + 10000);
        a.findViewById(R.id.mute).performClick();
        // Mute sets the volume to 0; the delta of 0 makes the comparison exact.
        assertEquals(0, a.player.exoPlayer.getVolume(), 0);
        a.findViewById(R.id.options).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordingSeekBarAndHeldSeekSteps() {
        PlayerActivity a = player("123456");
        // Puts a recording link into the launch intent, with the bid, the stream URL s and cid in
        // one query-like string, and has processIntent read it again.
        a.getIntent().putExtra("recording", "bid=1401&s=" + Stub.server.url("hls/rec/evening.m3u8") + "&cid=1");
        a.processIntent();
        awaitReady(a);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The seek bar counts seconds: the hour gives a maximum of 3600, and progress 600 seeks to
        // 600000 ms.
        assertEquals(3600, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        assertEquals(600000, a.player.getCurrentPosition());
        advance(30);
        // Thirty seconds after 600 the bar shows at least 629, one second of slack for when it
        // last updated.
        assertTrue(bar.getProgress() >= 629);
        a.findViewById(R.id.pause).performClick();

        // A tap shorter than one tick moves one step: the button's click.
        View back = a.findViewById(R.id.seekBack);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        VelviLorUtils.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The release comes before any repeat, so one step back of 10000 ms from 630000 gives
        // 620000 once idle() runs the posted click.
        assertEquals(620000, a.player.getCurrentPosition());

        // Held down, the steps grow from 10 s to 30 s to 60 s.
        View ahead = a.findViewById(R.id.seekAhead);
        ahead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        List<Long> steps = new ArrayList<>();
        long last = a.player.getCurrentPosition();
        // Real time passes through the sleeps, while idle() only runs what is already due on the
        // main looper, so the steps seen here are timed on the wall clock.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            long now = a.player.getCurrentPosition();
            // Two steps taken within one pass show as their sum, which is left out.
            long step = now - last;
            boolean known = step == 10000 || step == 30000 || step == 60000;
            // Only a change of step size is kept, so the list records the order in which the sizes
            // appear and not the number of steps.
            if (known && (steps.isEmpty() || steps.get(steps.size() - 1) != step)) {
                steps.add(step);
            }
            last = now;
            VelviLorUtils.sleep(10);
        }
        ahead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Arrays.asList(10000L, 30000L, 60000L), steps);

        // A gesture that is cancelled rather than released stops seeking too.
        VelviLorUtils.sleep(200);
        // The pause and idle let any step still pending from the hold finish, so held is stable
        // before the cancel.
        shadowOf(Looper.getMainLooper()).idle();
        long held = a.player.getCurrentPosition();
        ahead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ahead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        VelviLorUtils.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, a.player.getCurrentPosition());
    }

    @Test
    public void horizontalSwipeTogglesTheChannelList() {
        PlayerActivity a = player("123456");
        // A move of 290 along x with 10 along y hides the list and the way back shows it; 200
        // along x with 390 along y counts as vertical and changes nothing.
        swipe(a, 10, 100, 300, 110);
        assertEquals(View.GONE, a.channels.getVisibility());
        swipe(a, 300, 100, 10, 100);
        assertEquals(View.VISIBLE, a.channels.getVisibility());
        swipe(a, 100, 10, 300, 400);
        assertEquals(View.VISIBLE, a.channels.getVisibility());
    }

    static void swipe(PlayerActivity a, float x1, float y1, float x2, float y2) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
        // advance(1) runs what the swipe posted, so the visibility can be checked right after.
        advance(1);
    }

    @Test
    public void duplicateSessionSendsToLoginAndStatsReachTheServer() throws Exception {
        PlayerActivity a = player("123456");
        WebServer.Session session = Stub.server.sessions.get(HttpUtils.getSid());
        // The server keeps sessions by sid, and dev is filled in only once the app's statistics
        // reach it, so it is awaited.
        Stub.await(() -> session.dev != null);
        assertEquals("tester", session.name);
        assertEquals(VelviLorUtils.getDeviceName(), session.dev);

        // The same code logs in on another device.
        new URL(Stub.server.url("php/api.php?path=user/login_box&code=123456")).openStream().close();
        // A minute of looper time lets the app's next contact with the server find its session
        // replaced.
        advance(60);
        Stub.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent login = shadowOf(a).getNextStartedActivity();
        // The stored code is cleared, so a later start cannot log in with it again.
        assertNull(VelviLorUtils.getCredentials().pass);
        // The Intent that the player started is given to a new LoginActivity, which shows the
        // duplicateSession panel before the form.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertTrue(LoginActivityTest.visible(l, R.id.duplicateSession));
        l.findViewById(R.id.continueToLogin).performClick();
        Stub.await(() -> LoginActivityTest.visible(l, R.id.loginForm));
    }
}
