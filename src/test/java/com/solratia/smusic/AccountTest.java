/*
 * Drives the account screens end to end against the stub server: logging in, registering, settings
 * and logout, changing the password, uploading an avatar and the Me page. Each test makes its own
 * uniquely named account with account and opens Me through me. It follows each started screen with
 * opened and waits on button text or on finishing for server replies. It then checks the result
 * both in the app's saved user and through direct server calls.
 */
package com.solratia.smusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solratia.smusic.Activity.ChangePwdActivity;
import com.solratia.smusic.Activity.HeadPicActivity;
import com.solratia.smusic.Activity.LoginActivity;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.RegistActivity;
import com.solratia.smusic.Activity.SetActivity;
import com.solratia.smusic.data.SetSaver;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Starts the main screen and taps the Me tab, running queued main-thread work so the Me page
     * is attached before the caller looks at it.
     */
    static MainActivity me() {
        MainActivity main = startMain();
        main.v_my.performClick();
        idle();
        return main;
    }

    /**
     * Relies on newInstance giving the instance the main screen shows, which freshProcess resets
     * before each test.
     */
    static View meView() {
        return MyFragment.newInstance().getView();
    }

    @Test
    public void loginShowsAWrongPasswordAndThenLogsIn() {
        String name = unique("login");
        // account gives the new account the password pw and leaves the app logged out.
        int id = account(name, false);
        MainActivity main = me();
        meView().findViewById(R.id.btn_login).performClick();
        LoginActivity login = opened(main, LoginActivity.class);
        type(login, R.id.edit_name, name);
        type(login, R.id.edit_pwd, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A refusal is shown in the login button's own text, and the test waits for the button to
        // be enabled again before it retries.
        waitFor("the refusal", () -> text(login.getWindow().getDecorView(), R.id.btn_login).equals("登录失败，密码不正确"));
        waitFor("the button back", () -> login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.edit_pwd, "pw");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login", login::isFinishing);
        // A finished login has saved the account's id and made Me show its name in place of the
        // logged-out layout.
        assertEquals(id, User.getId(login));
        assertEquals(View.GONE, meView().findViewById(R.id.notLogin_layout).getVisibility());
        assertEquals(name, text(meView(), R.id.tv_name));
    }

    @Test
    public void registerRefusesEmptyOrUnequalFieldsAndATakenName() {
        String taken = unique("taken");
        account(taken, false);
        MainActivity main = me();
        meView().findViewById(R.id.btn_regist).performClick();
        RegistActivity regist = opened(main, RegistActivity.class);
        View register = regist.findViewById(R.id.btn_regist);
        // Empty and mismatched fields are refused at once with a toast, while the taken name is
        // refused only after waiting, in the button text.
        register.performClick();
        assertEquals("请输入用户名和密码", toast());
        type(regist, R.id.edit_name, taken);
        type(regist, R.id.edit_pwd, "a");
        type(regist, R.id.edit_pwd2, "b");
        register.performClick();
        assertEquals("两次输入的密码不一致，请重新输入", toast());
        type(regist, R.id.edit_pwd2, "a");
        register.performClick();
        waitFor("the refusal", () -> text(regist.getWindow().getDecorView(), R.id.btn_regist).equals("注册失败，用户名已存在"));
        waitFor("the button back", register::isEnabled);
        String name = unique("new");
        type(regist, R.id.edit_name, name);
        register.performClick();
        waitFor("the account", regist::isFinishing);
        assertEquals(name, User.getName(regist));
        // Logging in directly with password a shows the account was stored with the password typed
        // in both fields.
        assertTrue(server("index.php/login/login?name=<?>&pwd=<?>", name, "a").optString("state").equals("ok"));
    }

    @Test
    public void settingsSaveTheTogglesAndLogOut() {
        account(unique("set"), true);
        MainActivity main = me();
        meView().findViewById(R.id.btn_set).performClick();
        SetActivity set = opened(main, SetActivity.class);
        // After one tap on each row, PlayNext reads false and PlayNextLoop reads true, and their
        // icon texts change to match.
        set.findViewById(R.id.ly_set_playnext).performClick();
        set.findViewById(R.id.ly_set_playnextloop).performClick();
        assertFalse((Boolean) SetSaver.get(set, SetSaver.SetType.PlayNext));
        assertTrue((Boolean) SetSaver.get(set, SetSaver.SetType.PlayNextLoop));
        assertEquals("\ue659", text(set.getWindow().getDecorView(), R.id.ftv_set_playnext));
        assertEquals("\ue657", text(set.getWindow().getDecorView(), R.id.ftv_set_playnextloop));
        // Logout finishes the screen, clears the saved id to 0 and makes Me show the logged-out
        // layout again.
        set.findViewById(R.id.btn_logout).performClick();
        assertTrue(set.isFinishing());
        assertEquals(0, User.getId(set));
        assertEquals(View.VISIBLE, meView().findViewById(R.id.notLogin_layout).getVisibility());
        meView().findViewById(R.id.btn_set).performClick();
        SetActivity again = opened(main, SetActivity.class);
        // A reopened settings screen hides the logout row when logged out and still shows the
        // stored PlayNext icon.
        assertEquals(View.GONE, again.findViewById(R.id.ly_set_logbtn).getVisibility());
        assertEquals("\ue659", text(again.getWindow().getDecorView(), R.id.ftv_set_playnext));
    }

    @Test
    public void thePasswordChangesOnlyWithTheOldOneAndTwoEqualNewOnes() {
        String name = unique("pwd");
        account(name, true);
        MainActivity main = me();
        meView().findViewById(R.id.btn_set).performClick();
        SetActivity set = opened(main, SetActivity.class);
        set.findViewById(R.id.btn_changpwd).performClick();
        ChangePwdActivity change = opened(set, ChangePwdActivity.class);
        View ok = change.findViewById(R.id.btn_regist);
        ok.performClick();
        assertEquals("请输入密码", toast());
        // The wrong old password passes the local checks and is refused only after waiting for the
        // server.
        type(change, R.id.edit_pwd_old, "bad");
        type(change, R.id.edit_pwd, "new");
        type(change, R.id.edit_pwd2, "other");
        ok.performClick();
        assertEquals("两次输入的密码不一致，请重新输入", toast());
        type(change, R.id.edit_pwd2, "new");
        ok.performClick();
        waitFor("the refusal", () -> text(change.getWindow().getDecorView(), R.id.btn_regist).equals("修改失败，可能是密码不正确"));
        waitFor("the button back", ok::isEnabled);
        type(change, R.id.edit_pwd_old, "pw");
        ok.performClick();
        waitFor("the change", change::isFinishing);
        // The saved auth still passes the server check after the change, and the new password logs
        // in.
        assertEquals("ok", server("index.php/login/check?id=<?>&auth=<?>", User.getId(change), User.getAuth(change)).optString("state"));
        assertEquals("ok", server("index.php/login/login?name=<?>&pwd=<?>", name, "new").optString("state"));
    }

    @Test
    public void anAvatarIsCutToASquareUploadedAndShownOnMe() throws Exception {
        int id = account(unique("face"), true);
        MainActivity main = me();
        assertEquals(View.GONE, meView().findViewById(R.id.notLogin_layout).getVisibility());
        meView().findViewById(R.id.btn_edit).performClick();
        HeadPicActivity headPic = opened(main, HeadPicActivity.class);
        headPic.findViewById(R.id.im_upload).performClick();
        // Tapping the upload image fires a get-content pick; the test answers it with file uris in
        // place of a picker.
        Intent pick = shadowOf(headPic).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A non-image is given first, so the upload button must report the missing picture with a
        // toast.
        File notes = new File(headPic.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("不是图片".getBytes("UTF-8"));
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image, no bitmap
        shadowOf(headPic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        headPic.findViewById(R.id.btn_upload).performClick();
        assertEquals("请选择一张图片", toast());

        File picture = new File(headPic.getCacheDir(), "picked.png");
        // The 400 by 300 picture is not square, so the 150 by 150 size read back from the server
        // shows it was made square and scaled.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(headPic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        headPic.findViewById(R.id.btn_upload).performClick();
        waitFor("the upload", headPic::isFinishing);
        // The finished screen is destroyed, as the device would do, before Me is checked.
        destroy(headPic);

        String path = server("index.php/api/getuserinfo?id=<?>", id).getString("headpic");
        // ImageIO reads the stored file on the JVM, outside Android, from the picture base address
        // plus the returned path.
        assertEquals(150, ImageIO.read(new URL(com.solratia.smusic.data.ApiUrl.PICBASE + path)).getWidth());
        assertEquals(150, ImageIO.read(new URL(com.solratia.smusic.data.ApiUrl.PICBASE + path)).getHeight());
        waitFor("the avatar on Me", () -> imageShown((SimpleDraweeView) meView().findViewById(R.id.im_user)));
    }

    @Test
    public void mePageShowsTheUserAndSwitchesItsFourPages() {
        me();
        assertEquals(View.VISIBLE, meView().findViewById(R.id.notLogin_layout).getVisibility());
        // Called directly to reset static state as a new process would, so the logged-in main
        // screen started next is built from scratch.
        freshProcess();
        String name = unique("me");
        int id = account(name, true);
        me();
        View me = meView();
        assertEquals(View.GONE, me.findViewById(R.id.notLogin_layout).getVisibility());
        assertEquals(name, text(me, R.id.tv_name));
        assertEquals("ID: " + id, text(me, R.id.tv_id));
        ViewPager pages = me.findViewById(R.id.viewpager);
        int[] buttons = {R.id.btn_follow, R.id.btn_fans, R.id.btn_colle, R.id.btn_list};
        String[] titles = {"关注", "粉丝", "收藏", "歌单"};
        for (int i = 0; i < 4; i++) {
            me.findViewById(buttons[i]).performClick();
            idle();
            // The expected page is (i + 1) % 4: follow at i 0 gives page 1, and list at i 3 gives
            // page 0, while the title is always the tapped button's own.
            assertEquals((i + 1) % 4, pages.getCurrentItem());
            assertEquals(titles[i], text(me, R.id.tv_title));
        }
    }
}
