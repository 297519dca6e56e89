package com.solratia.smusic;

import android.app.Notification;
import android.view.View;
import android.widget.FrameLayout;

import com.solratia.smusic.Activity.LoginActivity;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.WelecomActivity;
import com.solratia.smusic.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void splashOpensMainAndThePlayerShowsItsNotification() {
        ActivityController<WelecomActivity> splash = Robolectric.buildActivity(WelecomActivity.class).setup();
        waitFor("the splash to move on", () -> splash.get().isFinishing());
        startPlayer(opened(splash.get(), MainActivity.class));
        Notification n = shadowOf(player.get()).getLastForegroundNotification();
        View shown = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("小音乐", text(shown, R.id.nn_tv_title));
    }

    @Test
    public void aStaleLoginIsLoggedOutAndLoginOpens() {
        String name = unique("stale");
        account(name, true);
        auth(name); // a login elsewhere makes the saved token stale
        MainActivity main = startMain();
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        opened(main, LoginActivity.class);
        assertEquals(0, User.getId(main));
    }
}
