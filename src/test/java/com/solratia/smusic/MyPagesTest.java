/*
 * Drives the "my" pages of the app end to end under Robolectric against the backend: adding a song
 * to one of my playlists, listing, editing, publishing and deleting playlists, picking songs in
 * search, the follow feed, fans and collections. Each test creates its own accounts and playlists
 * through the AppTest server helpers. It then acts through the views and checks both what the
 * screen shows and what the server returns afterward. loginWith must run before mine, since mine
 * reads the id of whoever is logged in. myPage opens the sub page whose fragment the tests then
 * reach through its newInstance.
 */
package com.solratia.smusic;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.Activity.SearchSongActivity;
import com.solratia.smusic.Activity.UpLoadPlaylistActivity;
import com.solratia.smusic.Activity.UserActivity;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MyColleFragment;
import com.solratia.smusic.fragment.MyFansFragment;
import com.solratia.smusic.fragment.MyFollowFragment;
import com.solratia.smusic.fragment.MyFragment;
import com.solratia.smusic.fragment.MyPlaylistFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyPagesTest extends AppTest {
    /**
     * Name of the account loginWith last created; each call replaces it.
     */
    static String me;

    /** Logs in a new account that owns the playlists named, returning the id of the first. */
    static int loginWith(String... titles) {
        me = unique("me");
        int id = account(me, true);
        // Stays 0 until the first publish, so later ids never overwrite it, and with no titles the
        // method returns 0.
        int first = 0;
        for (String title : titles) {
            // Every playlist gets the single song 1001 and is published with the auth token the
            // app holds after account(me, true), so the logged-in user owns it.
            int pid = publish(id, User.getAuth(RuntimeEnvironment.getApplication()), title, "1001");
            if (first == 0) first = pid;
        }
        return first;
    }

    /**
     * Playlists of the logged-in user as the server lists them, up to 100 and newest first, as the
     * index checks below show; optJSONArray gives null when the reply has no list.
     */
    static JSONArray mine() {
        return server("index.php/api/getuserplaylist?id=<?>&offset=0&size=100",
                User.getId(RuntimeEnvironment.getApplication())).optJSONArray("list");
    }

    /**
     * Idles after each tap so the my tab's fragment has a view before its button is looked up;
     * getView is non-null only if newInstance hands back the fragment already on screen, which
     * every caller relies on.
     */
    static MainActivity myPage(int button) {
        MainActivity main = startMain();
        main.v_my.performClick();
        idle();
        MyFragment.newInstance().getView().findViewById(button).performClick();
        idle();
        return main;
    }

    /**
     * Waits for an exact count, so a list that settles on more rows than expected keeps waiting.
     * The count includes rows that are not data rows, for example 3 rows for 2 playlists on the
     * playlist page.
     */
    static ListView list(android.support.v4.app.Fragment page, int rows) {
        ListView list = page.getView().findViewById(R.id.listView);
        waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Presses OK on the most recent dialog, so callers must have just opened the confirmation they
     * mean.
     */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dia_btn_ok).performClick();
    }

    @Test
    public void aSongIsAddedToOneOfMyPlaylistsButNotWhenLoggedOut() throws Exception {
        // The playlist belongs to another account and is made before any login, so the first add
        // attempt happens logged out.
        int pid = playlist("别人的", "1007");
        startMain();
        PlayListActivity page = openPlaylist(pid);
        ListView list = page.findViewById(R.id.listView);
        // The add button sits in the row's more menu, so more is tapped first.
        row(list, 0).findViewById(R.id.ftv_more).performClick();
        row(list, 0).findViewById(R.id.ftv_addtomy).performClick();
        assertEquals("你未登录，不能添加", toast());

        // The login happens with the page still open, so the second tap on the same row must pick
        // up the new login without reopening.
        int mine = loginWith("我的歌单");
        row(list, 0).findViewById(R.id.ftv_addtomy).performClick();
        ListView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        // One row, because the account owns exactly one playlist.
        waitFor("my playlists", () -> popup.getAdapter().getCount() == 1);
        popup.performItemClick(null, 0, 0);
        waitFor("the add", () -> "添加成功".equals(toast()));
        JSONArray songs = server("index.php/api/getplaylist?id=" + mine).getJSONArray("list");
        // The song is appended: the playlist already held 1001 from loginWith, so 1007 must be at
        // index length - 1.
        assertEquals("1007", songs.getJSONObject(songs.length() - 1).getString("id"));
    }

    @Test
    public void myPlaylistsAreListedOpenedEditedAndDeletedAfterConfirming() throws Exception {
        // Row 0 is not a playlist; rows 1 and 2 hold 第二 and 第一, newest first, which is why tapping
        // row 2 must open first.
        int first = loginWith("第一", "第二");
        MainActivity main = myPage(R.id.btn_list);
        MyPlaylistFragment page = MyPlaylistFragment.newInstance();
        ListView list = list(page, 3);
        tapRow(list, 2);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(first, open.getIntExtra("id", 0));
        // Outside edit mode a tap opens the playlist itself with notadd set.
        assertTrue(open.getBooleanExtra("notadd", false));

        page.getView().findViewById(R.id.btn_headview_edit).performClick();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ftv_remove).getVisibility());
        // In edit mode the same tap opens the editor instead.
        tapRow(list, 2);
        UpLoadPlaylistActivity edit = opened(main, UpLoadPlaylistActivity.class);
        // The button text changes once the playlist's songs have loaded; uploading before then
        // would not carry them.
        waitFor("its songs", () -> text(edit.getWindow().getDecorView(), R.id.btn_add).equals("添加歌曲"));
        assertEquals("第一", ((EditText) edit.findViewById(R.id.edit_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_title)).setText("改名");
        edit.findViewById(R.id.ftv_upload).performClick();
        waitFor("the update", edit::isFinishing);
        // Index 1 is the older playlist in newest-first order, and its single song must survive
        // the rename.
        assertEquals("改名", mine().getJSONObject(1).getString("title"));
        assertEquals(1, server("index.php/api/getplaylist?id=" + first).getJSONArray("list").length());

        row(list, 1).findViewById(R.id.ftv_remove).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling must leave both playlists on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.dia_btn_can).performClick();
        assertEquals(2, mine().length());
        // Worked case: remove is pressed on row 2 (改名), then 第三 is published and the list reloaded
        // under the open dialog, moving 第二 to row 2. Confirming must still delete 改名, leaving 第三
        // and 第二 with 第二 at index 1, so the delete follows the playlist chosen, not the row
        // position.
        row(list, 2).findViewById(R.id.ftv_remove).performClick();
        publish(User.getId(main), User.getAuth(main), "第三", "1001");
        page.loadListView();
        waitFor("the reload under the dialog", () -> list.getAdapter().getCount() == 4);
        confirm();
        waitFor("the delete", () -> list.getAdapter().getCount() == 3);
        assertEquals("删除成功", toast());
        assertEquals(2, mine().length());
        assertEquals("第二", mine().getJSONObject(1).getString("title"));

        row(list, 1).findViewById(R.id.ftv_remove).performClick();
        confirm();
        // The activity is finished and destroyed before the delete answers, so the request must
        // still complete and the list still shrink afterward.
        main.finish();
        destroy(main);
        waitFor("the delete after leaving", () -> list.getAdapter().getCount() == 2);
        assertEquals(1, mine().length());
    }

    @Test
    public void aPlaylistIsPublishedWithSearchedSongsAndEmptyFieldsAreRefused() throws Exception {
        loginWith();
        MainActivity main = myPage(R.id.btn_list);
        MyPlaylistFragment page = MyPlaylistFragment.newInstance();
        // With no playlists the list shows a message instead of rows; the getView check covers the
        // moment before the fragment is laid out.
        waitFor("the empty list", () -> page.getView() != null && ((com.solratia.smusic.view.MsgListView) page.getView().findViewById(R.id.listView)).getMsg().contains("发布"));
        page.getView().findViewById(R.id.btn_headview_add).performClick();
        UpLoadPlaylistActivity publish = opened(main, UpLoadPlaylistActivity.class);
        // Empty title and mood are refused with a toast, and the page stays open.
        publish.findViewById(R.id.ftv_upload).performClick();
        assertEquals("标题或心情不能为空", toast());
        ((EditText) publish.findViewById(R.id.edit_title)).setText("新歌单");
        ((EditText) publish.findViewById(R.id.edit_info)).setText("开心");

        publish.findViewById(R.id.btn_add).performClick();
        // The search page is started for a result, so it is built from that intent and its result
        // is handed back with receiveResult.
        Intent search = shadowOf(publish).getNextStartedActivityForResult().intent;
        SearchSongActivity searching = Robolectric.buildActivity(SearchSongActivity.class, search).setup().visible().get();
        ((EditText) searching.findViewById(R.id.edit_songname)).setText("周杰伦");
        ListView hits = searching.findViewById(R.id.listView);
        waitFor("the hits", () -> hits.getAdapter().getCount() == 2);
        tapRow(hits, 0);
        tapRow(hits, 1);
        searching.findViewById(R.id.btn_add).performClick();
        shadowOf(publish).receiveResult(search, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());

        ListView songs = publish.findViewById(R.id.listView);
        assertEquals(2, songs.getAdapter().getCount());
        // Removing the first pick leaves only the second hit, which the server check below expects
        // to be 1002.
        row(songs, 0).findViewById(R.id.ftv_remove).performClick();
        assertEquals(1, songs.getAdapter().getCount());
        publish.findViewById(R.id.ftv_upload).performClick();
        waitFor("the publish", publish::isFinishing);
        assertEquals("上传成功", toast());
        // Newest first, so the new playlist is at index 0.
        assertEquals("新歌单", mine().getJSONObject(0).getString("title"));
        int pid = mine().getJSONObject(0).getInt("id");
        assertEquals("1002", server("index.php/api/getplaylist?id=" + pid).getJSONArray("list").getJSONObject(0).getString("id"));
        // The list reloads by itself after the publish page closes, ending with two rows: the new
        // playlist and the non-playlist row.
        waitFor("my list to show it", () -> page.getView().findViewById(R.id.listView) instanceof ListView
                && ((ListView) page.getView().findViewById(R.id.listView)).getAdapter().getCount() == 2);
    }

    @Test
    public void searchPicksSeveralSongsRemovesAPickAndRefusesAnEmptyPick() {
        startMain();
        // Starts with an empty picks list as data, so confirming at once has nothing to return.
        SearchSongActivity search = Robolectric.buildActivity(SearchSongActivity.class,
                new Intent().putParcelableArrayListExtra("data", new java.util.ArrayList<>())).setup().visible().get();
        View confirm = search.findViewById(R.id.btn_add);
        confirm.performClick();
        assertEquals("请至少选择一首歌曲", toast());
        assertTrue(!search.isFinishing());
        EditText box = search.findViewById(R.id.edit_songname);
        ListView hits = search.findViewById(R.id.listView), picks = search.findViewById(R.id.listView_added);
        box.setText("赵");
        waitFor("the first hits", () -> hits.getAdapter().getCount() == 1);
        // New text replaces the earlier hits while typing, with no search button pressed.
        box.setText("平凡");
        waitFor("hits while typing", () -> hits.getAdapter().getCount() == 1 && "平凡之路".equals(text(row(hits, 0), R.id.iv_name)));
        tapRow(hits, 0);
        box.setText("后来");
        waitFor("the next hits", () -> "后来".equals(text(row(hits, 0), R.id.iv_name)));
        tapRow(hits, 0);
        // Tapping the same hit twice picks it twice: three picks in all, 平凡之路, 后来, 后来.
        tapRow(hits, 0);
        assertEquals("确定(已选3)", text(search.getWindow().getDecorView(), R.id.btn_add));
        // Removing pick 1 drops the first 后来, leaving 平凡之路 then 后来 in the returned order.
        row(picks, 1).findViewById(R.id.ftv_remove).performClick();
        assertEquals("确定(已选2)", text(search.getWindow().getDecorView(), R.id.btn_add));
        confirm.performClick();
        assertTrue(search.isFinishing());
        java.util.ArrayList<com.solratia.smusic.bean.SongListItem> picked =
                shadowOf(search).getResultIntent().getParcelableArrayListExtra("data");
        assertEquals("平凡之路", picked.get(0).name);
        assertEquals("后来", picked.get(1).name);
    }

    @Test
    public void theFollowFeedListsPlaylistsOfTheUsersIFollowAndLoadsMore() throws Exception {
        String owner = unique("star");
        int star = account(owner, false);
        String token = auth(owner);
        // 31 playlists, one more than the first page holds.
        for (int i = 0; i < 31; i++)
            publish(star, token, "歌单" + i, "1001");
        loginWith();
        // fid is the followed account and uid the follower, so the logged-in user follows star.
        server("index.php/api/addfollow?fid=<?>&uid=<?>&auth=<?>", star, User.getId(RuntimeEnvironment.getApplication()),
                User.getAuth(RuntimeEnvironment.getApplication()));
        MainActivity main = myPage(R.id.btn_follow);
        // 31 rows: the first page holds 30 playlists, newest 歌单30 on top, plus one trailing row;
        // loading more adds the last playlist, for 32.
        ListView list = list(MyFollowFragment.newInstance(), 31);
        assertEquals("歌单30", text(row(list, 0), R.id.iv_title));
        list.setSelection(29);
        waitFor("the end of the list", () -> list.getLastVisiblePosition() == 30);
        // setSelection alone does not trigger paging, so the list's own scroll listener, kept in
        // its listener field, is called with an idle state, as at the end of a real scroll.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "listener").onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the next page", () -> list.getAdapter().getCount() == 32);
        list.setSelection(30);
        // Row 30 is now the last loaded playlist rather than the trailing row, so the tap opens a
        // playlist.
        tapRow(list, 30);
        assertEquals(PlayListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fansAreListedAndOpen() {
        loginWith();
        int myId = User.getId(RuntimeEnvironment.getApplication());
        String fan = unique("fan");
        int fanId = account(fan, false);
        // Reversed from the follow feed: the fan follows me, using the fan's own token.
        server("index.php/api/addfollow?fid=<?>&uid=<?>&auth=<?>", myId, fanId, auth(fan));
        MainActivity main = myPage(R.id.btn_fans);
        // Unlike the playlist pages, this list has no extra row: one fan, one row.
        ListView list = list(MyFansFragment.newInstance(), 1);
        assertEquals(fan, text(row(list, 0), R.id.iv_name));
        tapRow(list, 0);
        assertEquals(fanId, opened(main, UserActivity.class).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void myCollectionsOpenAndAreUncollectedAfterConfirming() throws Exception {
        // Another account's playlist, collected by the new login directly through the server.
        int pid = playlist("收藏的", "1001");
        loginWith();
        server("index.php/api/addcollect?pid=<?>&uid=<?>&auth=<?>", pid, User.getId(RuntimeEnvironment.getApplication()),
                User.getAuth(RuntimeEnvironment.getApplication()));
        MainActivity main = myPage(R.id.btn_colle);
        MyColleFragment page = MyColleFragment.newInstance();
        // Row 0 is not a playlist, so the collected one is at row 1.
        ListView list = list(page, 2);
        assertEquals("收藏的", text(row(list, 1), R.id.iv_title));
        tapRow(list, 1);
        assertEquals(pid, shadowOf(main).getNextStartedActivity().getIntExtra("id", 0));
        page.getView().findViewById(R.id.btn_headview_edit).performClick();
        row(list, 1).findViewById(R.id.ftv_remove).performClick();
        confirm();
        waitFor("the uncollect", () -> list.getAdapter().getCount() == 1);
        // The server answers "0" once the user no longer collects the playlist.
        assertEquals("0", server("index.php/api/getisusercollect?pid=<?>&uid=<?>", pid,
                User.getId(RuntimeEnvironment.getApplication())).getString("result"));
    }
}
