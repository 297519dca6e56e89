package com.solratia.smusic;

import com.solratia.smusic.Activity.LoginActivity;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.WelecomActivity;
import com.solratia.smusic.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void splashOpensMainAndThePlayerShowsItsNotification() {
        ActivityController<WelecomActivity> splash = Robolectric.buildActivity(WelecomActivity.class).setup();
        waitFor("the splash to move on", () -> splash.get().isFinishing());
        startPlayer(opened(splash.get(), MainActivity.class));
        assertEquals("小音乐", text(notification(), R.id.nn_tv_title));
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
