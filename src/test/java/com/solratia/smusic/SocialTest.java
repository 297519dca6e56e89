package com.solratia.smusic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.solratia.smusic.Activity.CommentActivity;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.Activity.UserActivity;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MsgFragment;
import com.solratia.smusic.view.MsgListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tyrantgit.explosionfield.ExplosionField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SocialTest extends AppTest {
    @Test
    public void commentsAreListedPostedRepliedToAndRemovedButGuestsCannotPost() throws Exception {
        String other = unique("other");
        int otherId = account(other, false);
        int pid = playlist("评论区", "1001");
        server("index.php/api/commentplaylist?pid=<?>&uid=<?>&auth=<?>&text=<?>&to_uid=0", pid, otherId, auth(other), "第一条");
        startMain();
        PlayListActivity page = openPlaylist(pid);
        page.findViewById(R.id.v_comment).performClick();
        CommentActivity guest = opened(page, CommentActivity.class);
        assertFalse(guest.findViewById(R.id.btn_upload).isEnabled());
        assertFalse(guest.findViewById(R.id.edit_text).isEnabled());

        int me = account(unique("me"), true);
        page.findViewById(R.id.v_comment).performClick();
        CommentActivity comments = opened(page, CommentActivity.class);
        ListView list = comments.findViewById(R.id.listView);
        waitFor("the comment", () -> list.getAdapter().getCount() == 1);
        assertEquals("第一条", text(row(list, 0), R.id.tv_text));
        assertEquals("#1", text(row(list, 0), R.id.tv_num));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.ftv_remove).getVisibility());
        comments.findViewById(R.id.btn_upload).performClick();
        assertEquals("请写些东西再发布", toast());

        row(list, 0).findViewById(R.id.v_comment).performClick();
        EditText box = comments.findViewById(R.id.edit_text);
        assertTrue(box.getText().toString().startsWith("回复" + other));
        assertEquals("@ ", text(comments.getWindow().getDecorView(), R.id.tv_at));
        box.append("你好");
        comments.findViewById(R.id.btn_upload).performClick();
        waitFor("the reply", () -> list.getAdapter().getCount() == 2 && "发布成功".equals(toast()));
        assertEquals("#2", text(row(list, 0), R.id.tv_num));
        assertTrue(text(row(list, 0), R.id.tv_text).endsWith("你好"));
        JSONArray told = server("index.php/api/getaboutme?id=<?>&offset=0&size=30", otherId).getJSONArray("list");
        assertEquals(1, told.getJSONObject(0).getInt("type"));
        assertEquals(me, told.getJSONObject(0).getInt("uid"));

        row(list, 0).findViewById(R.id.ftv_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dia_btn_ok).performClick();
        waitFor("the removal", () -> list.getAdapter().getCount() == 1);
        assertEquals(1, server("index.php/api/getplaylistcomment?pid=<?>", pid).getJSONArray("list").length());
    }

    @Test
    public void messagesAboutMeOpenTheirSubjectAndAreRemovedWithAnExplosion() throws Exception {
        startMain().v_msg.performClick();
        idle();
        assertEquals("你未登录，登录后更精彩", ((MsgListView) MsgFragment.newInstance().getView().findViewById(R.id.listView)).getMsg());
        freshProcess();

        String name = unique("me");
        int me = account(name, true);
        String auth = User.getAuth(RuntimeEnvironment.getApplication());
        int pid = publish(me, auth, "我的歌", "1001");
        String fan = unique("fan");
        int fanId = account(fan, false);
        String fanAuth = auth(fan);
        server("index.php/api/commentplaylist?pid=<?>&uid=<?>&auth=<?>&text=<?>&to_uid=0", pid, fanId, fanAuth, "好听");
        server("index.php/api/addfollow?fid=<?>&uid=<?>&auth=<?>", me, fanId, fanAuth);
        server("index.php/api/addcollect?pid=<?>&uid=<?>&auth=<?>", pid, fanId, fanAuth);

        MainActivity main = startMain();
        main.v_msg.performClick();
        idle();
        ListView list = MsgFragment.newInstance().getView().findViewById(R.id.listView);
        waitFor("the messages", () -> list.getAdapter().getCount() == 3);
        assertEquals(fan + "收藏了你的歌单 我的歌", text(row(list, 0), R.id.tv_title));
        assertEquals(fan + "关注了你", text(row(list, 1), R.id.tv_title));
        assertEquals(fan + " 在 歌单 我的歌 中评论了你", text(row(list, 2), R.id.tv_title));
        assertEquals("好听", text(row(list, 2), R.id.tv_text));
        tapRow(list, 2);
        assertEquals(pid, opened(main, PlayListActivity.class).getIntent().getIntExtra("id", 0));
        tapRow(list, 1);
        assertEquals(fanId, opened(main, UserActivity.class).getIntent().getIntExtra("id", 0));

        View remove = row(list, 1).findViewById(R.id.tv_remove);
        remove.performClick();
        assertEquals("长按删除", toast());
        View gone = row(list, 1);
        float[] burst = {-1};
        gone.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                burst[0] = gone.getAlpha() + gone.getScaleX() + gone.getScaleY();
            }
        });
        row(list, 0).findViewById(R.id.tv_remove).performLongClick();
        remove.performLongClick();
        waitFor("the burst", () -> burst[0] == 0f);
        assertTrue(((ViewGroup) main.getWindow().getDecorView()).getChildAt(1) instanceof ExplosionField);
        waitFor("both removals", () -> list.getAdapter().getCount() == 1 && gone.getAlpha() == 1f);
        assertEquals(fan + " 在 歌单 我的歌 中评论了你", text(row(list, 0), R.id.tv_title));
        assertEquals(1, server("index.php/api/getaboutme?id=<?>&offset=0&size=30", me).getJSONArray("list").length());
    }
}
