/*
 * Base for the app tests. It runs the app under Robolectric and gives the tests helpers for
 * screens, waiting, server calls and accounts. The static block runs once per JVM and sets the
 * server and anti addresses before any test. freshProcess then clears the app's static state
 * before each test, and stopPlayer destroys the player service after it. Most helpers turn any
 * failure into a RuntimeException or an assertion failure, so a test stops at once.
 */
package com.solratia.smusic;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MainFindFragment;
import com.solratia.smusic.fragment.MainFragment;
import com.solratia.smusic.fragment.MainNewFragment;
import com.solratia.smusic.fragment.MsgFragment;
import com.solratia.smusic.fragment.MyColleFragment;
import com.solratia.smusic.fragment.MyFansFragment;
import com.solratia.smusic.fragment.MyFollowFragment;
import com.solratia.smusic.fragment.MyFragment;
import com.solratia.smusic.fragment.MyPlaylistFragment;
import com.solratia.smusic.fragment.PlayFragment;
import com.solratia.smusic.player.PlayerService;
import com.solratia.smusic.tool.DownloadManager;
import com.solratia.smusic.tool.HeadPicUpLoad;
import com.solratia.smusic.view_tool.ImplMappingAddSongList;
import com.solratia.smusic.view_tool.ImplMappingCommentList;
import com.solratia.smusic.view_tool.ImplMappingMyCollectList;
import com.solratia.smusic.view_tool.ImplMappingMySongList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stub server (stubs/server), which it starts once per JVM
 * unless -Dsmusic.server names a running one. Each test starts as a fresh process of the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final AtomicInteger names = new AtomicInteger();
    /**
     * The service built by startPlayer, held so stopPlayer can destroy it.
     */
    static ServiceController<PlayerService> player;

    static {
        if (System.getProperty("smusic.server") == null) startServer();
        String server = System.getProperty("smusic.server");
        // The anti address is the server address cut just before /smusic/ with a slash added, so
        // both share scheme, host and port; the server address must contain /smusic/ for substring
        // to work.
        if (System.getProperty("smusic.anti") == null)
            System.setProperty("smusic.anti", server.substring(0, server.indexOf("/smusic/")) + "/");
    }

    static void startServer() {
        try {
            // The stub server is run as a Java source file with the argument 0, and the first line
            // it prints must end, after its last space, with the port it listens on.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            String port = line.substring(line.lastIndexOf(' ') + 1);
            System.setProperty("smusic.server", "http://127.0.0.1:" + port + "/smusic/public/");
        } catch (Exception e) {
            throw new RuntimeException("stub server did not start", e);
        }
    }

    /**
     * Runs before each test and can also be called during one; a data source of 160000 bytes gets
     * a 10000 ms duration, since 128 kbit/s is 16 bytes per ms.
     */
    @Before
    public void freshProcess() {
        // Each fragment class's static fragment field is nulled so pages from an earlier test are
        // not reused.
        for (Class<?> page : new Class<?>[]{MainFragment.class, MainFindFragment.class, MainNewFragment.class, MsgFragment.class,
                MyFragment.class, MyPlaylistFragment.class, MyFollowFragment.class, MyFansFragment.class, MyColleFragment.class,
                PlayFragment.class})
            ReflectionHelpers.setStaticField(page, "fragment", null);
        ImplMappingMySongList.showBtn = false;
        ImplMappingMyCollectList.showBtn = false;
        ImplMappingAddSongList.showBtn = true;
        ImplMappingCommentList.desc = false;
        // The player's static queue, position and state are reset and its event bus replaced, so
        // events from an earlier test's service cannot reach this one.
        PlayerService.data.clear();
        PlayerService.playlistInfo = null;
        PlayerService.musicIndex = -1;
        PlayerService.musicId = "";
        PlayerService.playState = "";
        PlayerService.eventBus = EventBus.builder().build();
        MainActivity.rQ = null;
        // Clearing EventBus's default instance makes the next getDefault build a fresh bus with no
        // leftover subscribers.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        DownloadManager.setTimerTask(null);
        DownloadManager.clean();
        // the device's media part: an address's duration follows from its size at 128 kbit/s
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                (int) (size(ReflectionHelpers.getField(ds, "dataSource")) / 16), 10));
    }

    @After
    public void stopPlayer() {
        // Destroying the service keeps a running player from reaching the next test.
        if (player != null) player.destroy();
        player = null;
    }

    /**
     * Gives the size in bytes of a local file, or the reported content length of an http address;
     * any failure gives 0, which the media provider turns into a zero duration.
     */
    static long size(String address) {
        try {
            if (!address.startsWith("http")) return new File(address).length();
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            long n = c.getContentLengthLong();
            c.disconnect();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The main screen as the splash opens it, with the player service that it starts. */
    protected static MainActivity startMain() {
        // Builds the main screen through its full start and visible lifecycle and keeps its
        // controller so destroy can find it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        screens.put(main.get(), main);
        return startPlayer(main.get());
    }

    protected static MainActivity startPlayer(MainActivity main) {
        // The main screen must have started the player service; Robolectric only records the
        // start, so the service is built and started here by hand.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
        player = Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        // Up to 500 rounds, each moving the main-thread clock 20 ms and then sleeping 20 ms of
        // real time so network threads can reply; that is about 10 s of real waiting before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Opens the screen that {@code from} started, as the device would. */
    protected static <T extends Activity> T opened(Activity from, Class<T> cls) {
        // Takes the next recorded start, so screens must be followed in the order the app started
        // them.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup().visible();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** The device destroys a screen that has finished. */
    protected static void destroy(Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished screen must have come from startMain or opened, since remove otherwise
        // gives null.
        screens.remove(finished).destroy();
        idle();
    }

    protected static String unique(String name) {
        // For example login3_41234: the counter keeps names distinct within one JVM, and the time
        // part keeps them distinct between runs against the same server.
        return name + names.incrementAndGet() + "_" + System.nanoTime() % 100000;
    }

    protected static JSONObject server(String uri, Object... params) {
        try {
            // The uri and params go to ApiUrl.makeUri on the picture base address; a reply that is
            // a JSON array is wrapped as the list field, so callers always get an object.
            HttpURLConnection c = (HttpURLConnection) new URL(ApiUrl.makeUri(ApiUrl.PICBASE + uri, params)).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(body.startsWith("[") ? "{\"list\":" + body + "}" : body);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A new account made on the server; with login it is also the app's saved login. */
    protected static int account(String name, boolean login) {
        try {
            // Every test account has the password pw, which auth and the login tests rely on.
            JSONObject r = server("index.php/login/regist?name=<?>&pwd=<?>", name, "pw");
            // With login, the id, auth and name are saved as the app's own login, as if the user
            // had logged in.
            if (login) User.save(RuntimeEnvironment.getApplication(), r.getInt("id"), r.getString("auth"), name);
            return r.getInt("id");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A playlist of the given catalog songs, published by a new account that the app is not logged in to. */
    protected static int playlist(String title, String songs) {
        String owner = unique("owner");
        int uid = account(owner, false);
        return publish(uid, auth(owner), title, songs);
    }

    /** Publishes a playlist for that account on the server, returning its id. */
    protected static int publish(int uid, String auth, String title, String songs) {
        server("index.php/api/addplaylist?uid=<?>&auth=<?>&title=<?>&info=<?>&musics=<?>", uid, auth, title, "心情", songs);
        // The id is read back as the account's first listed playlist, which for a new account is
        // the one just added.
        return server("index.php/api/getuserplaylist?id=<?>&offset=0&size=1", uid).optJSONArray("list").optJSONObject(0).optInt("id");
    }

    protected static PlayListActivity openPlaylist(int pid) {
        return Robolectric.buildActivity(PlayListActivity.class, new Intent().putExtra("id", pid)).setup().visible().get();
    }

    protected static View row(ListView list, int position) {
        // Children exist only for visible rows, so the position is made relative to the first
        // visible one: first visible 5 and position 7 give child 2.
        waitFor("row " + position, () -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** Whether an image that the drawee view was given has arrived and is shown. */
    protected static boolean imageShown(SimpleDraweeView view) {
        Object hierarchy = view.getHierarchy();
        // Reads private fields of the drawee hierarchy by reflection; the image counts as shown
        // when the actual-image slot holds something other than its empty drawable.
        Drawable actual = ReflectionHelpers.<Drawable>getField(hierarchy, "mActualImageWrapper").getCurrent();
        return actual != ReflectionHelpers.getField(hierarchy, "mEmptyActualImageDrawable");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the player's notification shows now. */
    protected static View notification() {
        Application app = RuntimeEnvironment.getApplication();
        // Notification 1 is looked for first, falling back to the service's foreground
        // notification, and its content views are inflated so tests can read them.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        if (n == null) n = shadowOf(player.get()).getLastForegroundNotification();
        return n.contentView.apply(app, new FrameLayout(app));
    }

    /** A new account that the app is not logged in to, with an uploaded avatar; returns its id. */
    protected static int accountWithAvatar(String name) {
        int uid = account(name, false);
        // A 20 by 20 bitmap is uploaded straight through HeadPicUpLoad, without the app's screens,
        // and the reply must contain ok.
        Bitmap face = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xFFCC3333);
        assertTrue(HeadPicUpLoad.upload(face, uid, auth(name)).contains("ok"));
        return uid;
    }

    protected static String auth(String name) {
        try {
            // Logs in again with pw to get the account's current auth.
            return server("index.php/login/login?name=<?>&pwd=<?>", name, "pw").getString("auth");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
