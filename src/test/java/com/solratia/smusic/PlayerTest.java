/*
 * Exercises PlayerService through the UI: tapping songs in a playlist page, moving on under the
 * PlayNext and PlayNextLoop settings, downloads, the play tab's panel, notification buttons, calls
 * pausing playback, and restoring the last playlist when the service is created again. Playing
 * time passes by moving the main looper clock with play. State is read from the service's static
 * fields and from the adapters' SongListItem objects. mediaPlayer reaches into the running service
 * so tests can check the data source and seek position.
 */
package com.solratia.smusic;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.solratia.smusic.Activity.CommentActivity;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.Activity.UserActivity;
import com.solratia.smusic.bean.MEven;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.SetSaver;
import com.solratia.smusic.fragment.PlayFragment;
import com.solratia.smusic.player.PlayerService;
import com.solratia.smusic.view.SliderLinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {
    /**
     * Reads the state from the adapter's item rather than the drawn row, so it changes as soon as
     * the item is updated.
     */
    static String state(ListView list, int position) {
        return ((SongListItem) list.getAdapter().getItem(position)).state;
    }

    /**
     * Moves the main looper clock forward, running every task that falls due in that span; this is
     * how a song's playing time passes here.
     */
    static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static MediaPlayer mediaPlayer() {
        // Reads the private mediaPlayer field of whatever service player holds, so it follows
        // player when that is rebuilt.
        return ReflectionHelpers.getField(player.get(), "mediaPlayer");
    }

    @Test
    public void aTappedSongIsLookedUpPlaysPausesResumesAndTheListAdvancesOnce() {
        int pid = playlist("晴天集", "1001,1002");
        startMain();
        ListView list = openPlaylist(pid).findViewById(R.id.listView);
        tapRow(list, 0);
        waitFor("the first song", () -> "正在播放".equals(text(row(list, 0), R.id.iv_state)));
        assertEquals("晴天", text(notification(), R.id.nn_tv_title));
        // Tapping the playing row again toggles pause and resume instead of restarting.
        tapRow(list, 0);
        waitFor("pause", () -> "暂停".equals(state(list, 0)));
        tapRow(list, 0);
        waitFor("resume", () -> "正在播放".equals(state(list, 0)));
        // Nine seconds take the first song to its end, so the second plays and the first row's
        // state is cleared to "".
        play(9);
        waitFor("the next song", () -> "正在播放".equals(state(list, 1)) && "".equals(state(list, 0)));
        play(10);
        // After the last song the state goes to "" and the index goes back to 0.
        waitFor("the end of the list", () -> PlayerService.playState.equals("") && PlayerService.musicIndex == 0);
        // Ten more seconds show the list does not start over: it plays through once, since
        // PlayNextLoop is off by default.
        play(10);
        assertEquals("", PlayerService.playState);
    }

    @Test
    public void aSongWithItsOwnAddressPlaysThatAddress() {
        int pid = playlist("直链", "1001,1005");
        startMain();
        ListView list = openPlaylist(pid).findViewById(R.id.listView);
        row(list, 1);
        // Song 1005 carries its own mp3url, and the player must use exactly that address as its
        // data source.
        String address = ((SongListItem) list.getAdapter().getItem(1)).mp3url;
        tapRow(list, 1);
        waitFor("the song", () -> PlayerService.playState.equals("正在播放"));
        assertEquals(DataSource.toDataSource(address), shadowOf(mediaPlayer()).getDataSource());
    }

    @Test
    public void theNextSongFollowsThePlayNextAndLoopSettings() {
        Context app = RuntimeEnvironment.getApplication();
        int pid = playlist("循环", "1003,1004");
        startMain();
        ListView list = openPlaylist(pid).findViewById(R.id.listView);
        // With PlayNext off, the player stops after the tapped song.
        SetSaver.set(app, SetSaver.SetType.PlayNext, false);
        tapRow(list, 1);
        waitFor("the second song", () -> "正在播放".equals(state(list, 1)));
        play(10);
        waitFor("the song to end", () -> PlayerService.playState.equals(""));
        // Two more seconds show nothing starts afterward: the index stays on the finished song.
        play(2);
        assertEquals(1, PlayerService.musicIndex);

        SetSaver.set(app, SetSaver.SetType.PlayNext, true);
        SetSaver.set(app, SetSaver.SetType.PlayNextLoop, true);
        // Worked case with both on: row 1 is the last song, so when it ends playback wraps to row
        // 0, then back to row 1.
        tapRow(list, 1);
        waitFor("the second song again", () -> "正在播放".equals(state(list, 1)));
        play(10);
        waitFor("the first song", () -> "正在播放".equals(state(list, 0)));
        play(10);
        waitFor("the loop to come back", () -> "正在播放".equals(state(list, 1)));
    }

    @Test
    public void aDownloadShowsItsProgressAndCanBeDeleted() {
        int pid = playlist("下载", "1006");
        startMain();
        PlayListActivity page = openPlaylist(pid);
        ListView list = page.findViewById(R.id.listView);
        row(list, 0).findViewById(R.id.ftv_more).performClick();
        row(list, 0).findViewById(R.id.ftv_download).performClick();
        waitFor("the download", () -> Data.haveMusicFile(page, "1006")
                && ((SongListItem) list.getAdapter().getItem(0)).progress == 1f);
        // The saved file must have the full size of the remote file.
        assertEquals(size(ApiUrl.PICBASE + "music/1006.mp3"), new java.io.File(Data.getMusicPath(page, "1006")).length());
        // Once the file exists, the same button deletes it and resets the item's progress to 0.
        row(list, 0).findViewById(R.id.ftv_download).performClick();
        idle();
        assertFalse(Data.haveMusicFile(page, "1006"));
        assertEquals(0f, ((SongListItem) list.getAdapter().getItem(0)).progress, 0);
    }

    @Test
    public void thePlayTabPlaysAPickedPlaylistAndItsPanelControlsThePlayer() throws Exception {
        String owner = unique("owner");
        // This account has an avatar, so its playlist has a cover to load later.
        int covered = publish(accountWithAvatar(owner), auth(owner), "有封面", "1001");
        int pid = playlist("推荐", "1003,1004");
        MainActivity main = startMain();
        main.findViewById(R.id.v_play).performClick();
        idle();
        // Relies on newInstance returning the fragment already shown, since only that one has a
        // view.
        View tab = PlayFragment.newInstance().getView();
        GridView grid = tab.findViewById(R.id.gridview);
        waitFor("the recommendations", () -> grid.getChildCount() > 0);
        int pick = 0;
        while (((PlaylistItem) grid.getAdapter().getItem(pick)).id != pid) pick++;
        grid.performItemClick(grid.getChildAt(pick), pick, pick);
        waitFor("the pick to play", () -> PlayerService.playState.equals("正在播放") && PlayerService.musicId.equals("1003"));
        assertEquals("推荐", text(tab, R.id.tv_title));
        SliderLinearLayout slider = tab.findViewById(R.id.sliderLinearLayout);
        assertTrue(slider.isOpened());
        tab.findViewById(R.id.ftv_play).performClick();
        waitFor("pause", () -> PlayerService.playState.equals("暂停"));
        tab.findViewById(R.id.ftv_play).performClick();
        waitFor("resume", () -> PlayerService.playState.equals("正在播放"));
        tab.findViewById(R.id.ftv_playnext).performClick();
        waitFor("the next song", () -> PlayerService.playState.equals("正在播放") && PlayerService.musicId.equals("1004"));

        View bar = tab.findViewById(R.id.playing_name);
        // A touch released at half the bar's width seeks to half the song; the check allows 50 ms
        // either way.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        idle();
        assertEquals(mediaPlayer().getDuration() / 2f, mediaPlayer().getCurrentPosition(), 50);

        tab.findViewById(R.id.v_like).performClick();
        // Not logged in, so liking the playlist is refused with a toast.
        assertEquals("你未登录，不能收藏歌单，快去 [我] 登录吧", toast());
        tab.findViewById(R.id.v_comment).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        // The comment page opens for the playlist now playing, passed as pid.
        assertEquals(pid, comments.getIntExtra("pid", 0));
        tab.findViewById(R.id.ivff).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tab.findViewById(R.id.ftv_back).performClick();
        // One second lets the slider finish closing before its state is read.
        play(1);
        assertFalse(slider.isOpened());
        ViewGroup panel = tab.findViewById(R.id.pulllinearlayout);
        // When closed, the panel's first child spans the panel's whole width.
        assertEquals(panel.getWidth(), panel.getChildAt(0).getWidth());
        int other = 0;
        while (((PlaylistItem) grid.getAdapter().getItem(other)).id != covered) other++;
        grid.performItemClick(grid.getChildAt(other), other, other);
        // one task at a time, so that the page is left between its info and its cover
        for (int i = 0; i < 5000 && !String.valueOf(PlayerService.playlistInfo.headpic).endsWith(".png"); i++)
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        // The loop above stops once the playlist info has set the cover address ending in .png but
        // before the bitmap is loaded; it gives up after 5000 steps.
        assertTrue(PlayerService.playlistInfo.bitmap == null);
        // Finishing and destroying the activity first checks that the cover still loads into
        // playlistInfo after the page is gone.
        main.finish();
        destroy(main);
        waitFor("the cover after leaving", () -> PlayerService.playlistInfo.bitmap != null);
    }

    @Test
    public void theNotificationButtonsPauseSkipAndClose() {
        int pid = playlist("通知", "1001,1002");
        MainActivity main = startMain();
        ListView list = openPlaylist(pid).findViewById(R.id.listView);
        tapRow(list, 0);
        waitFor("the song", () -> PlayerService.playState.equals("正在播放"));
        // Each notification button starts the service with an intent; Robolectric only records
        // started services, so the intent is delivered to the running service by hand.
        for (String button : new String[]{"play", "next", "close"}) {
            View shown = notification();
            int id = button.equals("play") ? R.id.nn_iv_play : button.equals("next") ? R.id.nn_iv_next : R.id.nn_iv_close;
            shown.findViewById(id).performClick();
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            player.withIntent(sent).startCommand(0, 2);
            if (button.equals("play")) waitFor("pause", () -> PlayerService.playState.equals("暂停"));
            if (button.equals("next")) {
                waitFor("the next song", () -> PlayerService.musicId.equals("1002") && PlayerService.playState.equals("正在播放"));
                // After the skip, a stop event on the service's event bus ends playback; a play
                // press from the notification then leaves musicIndex at -1.
                MEven stop = new MEven();
                stop.type = MEven.Type.CONTROLL_PLAYER;
                stop.object = "stop";
                PlayerService.eventBus.post(stop);
                notification().findViewById(R.id.nn_iv_play).performClick();
                player.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
                play(1);
                assertEquals(-1, PlayerService.musicIndex);
            }
        }
        // The close button kills the whole process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aRingingOrOutgoingCallPausesPlayback() {
        Context app = RuntimeEnvironment.getApplication();
        int pid = playlist("来电", "1001");
        startMain();
        ListView list = openPlaylist(pid).findViewById(R.id.listView);
        tapRow(list, 0);
        waitFor("the song", () -> PlayerService.playState.equals("正在播放"));
        // The broadcast carries no extras, so the ringing state is set on the TelephonyManager
        // shadow first.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        waitFor("pause on ringing", () -> PlayerService.playState.equals("暂停"));

        tapRow(list, 0);
        waitFor("resume", () -> PlayerService.playState.equals("正在播放"));
        // An outgoing call pauses with no call state set.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        waitFor("pause on calling", () -> PlayerService.playState.equals("暂停"));
    }

    @Test
    public void theLastPlaylistAndPositionComeBackWhenThePlayerStartsAgain() {
        int pid = playlist("恢复", "1001,1002");
        startMain();
        PlayListActivity page = openPlaylist(pid);
        ListView list = page.findViewById(R.id.listView);
        // Waiting for the title makes sure the playlist info is loaded before the song plays, so
        // it is what gets kept with the song list.
        waitFor("the info", () -> text(page.getWindow().getDecorView(), R.id.tv_title).equals("恢复"));
        tapRow(list, 1);
        waitFor("the song", () -> PlayerService.playState.equals("正在播放"));
        // The first service is destroyed and a new one created, so every value below comes from
        // what the first service left behind.
        player.destroy();
        freshProcess();
        player = Robolectric.buildService(PlayerService.class).create();
        assertEquals(1, PlayerService.musicIndex);
        assertEquals(2, PlayerService.data.size());
        assertEquals("七里香", PlayerService.data.get(1).name);
        assertEquals("恢复", PlayerService.playlistInfo.title);
        assertEquals(pid, PlayerService.playlistInfo.id);
    }
}
