/*
 * Tests browsing: the bottom tabs, the Discover and Newest lists with refresh and paging, a
 * playlist page with its cover, collecting, and a user page with following. Lists are filled by
 * playlists published on the stub server. The tests trigger the app's refresh and scroll listeners
 * by reflection in place of gestures, then wait for server replies to change the lists or texts.
 */
package com.solratia.smusic;

import android.graphics.drawable.InsetDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.Activity.UserActivity;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.fragment.MainFindFragment;
import com.solratia.smusic.fragment.MainNewFragment;
import com.solratia.smusic.fragment.MsgFragment;
import com.solratia.smusic.fragment.MyFragment;
import com.solratia.smusic.fragment.PlayFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends AppTest {
    /**
     * Returns the adapter position of the playlist with id pid, skipping rows that are not
     * PlaylistItem; gives -1 when it is absent.
     */
    static int indexOf(ListView list, int pid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof PlaylistItem && ((PlaylistItem) list.getAdapter().getItem(i)).id == pid)
                return i;
        return -1;
    }

    @Test
    public void theBottomTabsSwitchPages() {
        MainActivity main = startMain();
        View[] tabs = {main.v_index, main.v_msg, main.v_play, main.v_my};
        // The index tab has no page entry here; its Discover page is checked after the loop.
        Object[] pages = {null, MsgFragment.newInstance(), PlayFragment.newInstance(), MyFragment.newInstance()};
        // Visits tabs 1, 2, 3 and then 0, so each tab is entered from another one, and each time
        // only the tapped tab's first child is activated.
        for (int t : new int[]{1, 2, 3, 0}) {
            tabs[t].performClick();
            idle();
            for (int i = 0; i < 4; i++)
                assertEquals(i == t, ((ViewGroup) tabs[i]).getChildAt(0).isActivated());
            if (t > 0) assertTrue(((android.support.v4.app.Fragment) pages[t]).isVisible());
        }
        assertTrue(MainFindFragment.newInstance().isVisible());
        assertFalse(MsgFragment.newInstance().isVisible());
    }

    /** Pull to refresh, tap, and load more once the first page is full, on the Discover or Newest list. */
    void browse(MainActivity main, android.support.v4.app.Fragment page, int listId, int refreshId) {
        ListView list = page.getView().findViewById(listId);
        // The first page must have loaded before the new playlists are published, so they can only
        // appear through a refresh.
        waitFor("the first page", () -> list.getAdapter().getCount() > 0);
        int pid = playlist("新歌单", "1001");
        int filler = 0;
        // Thirty fillers published after pid push it off the first page, so it can only return by
        // loading the next one.
        for (int i = 0; i < 30; i++) filler = playlist("填充", "1002");
        int newest = filler;
        SwipeRefreshLayout refresh = page.getView().findViewById(refreshId);
        // Calls the refresh layout's stored listener directly, as a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // The refreshed list has 31 entries, holds the newest filler and lacks pid.
        waitFor("the refreshed page", () -> indexOf(list, newest) >= 0 && indexOf(list, pid) == -1 && list.getAdapter().getCount() == 31);

        // Selecting near the end makes the last row visible; the scroll listener's idle state then
        // loads the next page, where pid sits at position 30 or later.
        list.setSelection(list.getAdapter().getCount() - 2);
        waitFor("the end of the list", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "listener").onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the next page", () -> indexOf(list, pid) >= 30);

        // Tapping pid's row must open its playlist page with pid as the id extra.
        int at = indexOf(list, pid);
        list.setSelection(at);
        tapRow(list, at);
        PlayListActivity opened = opened(main, PlayListActivity.class);
        assertEquals(pid, opened.getIntent().getIntExtra("id", 0));
    }

    @Test
    public void discoverListsRefreshesLoadsMoreAndOpensAPlaylist() {
        // An existing playlist makes sure the first page is not empty before the test waits on it.
        playlist("旧歌单", "1001");
        MainActivity main = startMain();
        browse(main, MainFindFragment.newInstance(), R.id.listView_find, R.id.refresh_find);
    }

    @Test
    public void newestIsTheSecondPage() {
        playlist("旧歌单", "1001");
        MainActivity main = startMain();
        // Newest is reached through its nav button, which must then be activated.
        main.findViewById(R.id.nav_btn_new).performClick();
        idle();
        assertTrue(main.findViewById(R.id.nav_btn_new).isActivated());
        browse(main, MainNewFragment.newInstance(), R.id.listView_new, R.id.refresh_new);
    }

    @Test
    public void aPlaylistPageShowsItsInfoSongsOwnerAndBlurredCover() throws Exception {
        String owner = unique("owner");
        // The owner has an uploaded avatar, so the avatar view has an image to show.
        int uid = accountWithAvatar(owner);
        int pid = publish(uid, auth(owner), "封面歌单", "1001,1002");
        startMain();
        PlayListActivity page = openPlaylist(pid);
        waitFor("the info", () -> text(page.getWindow().getDecorView(), R.id.tv_title).equals("封面歌单"));
        View shown = page.getWindow().getDecorView();
        assertEquals(owner, text(shown, R.id.tv_u_name));
        assertEquals("心情", text(shown, R.id.tv_info));
        // The read count is 1 after this first open.
        assertEquals("1", text(shown, R.id.tv_readcount));
        ListView list = page.findViewById(R.id.listView);
        waitFor("the songs", () -> list.getAdapter().getCount() == 2);
        assertEquals("七里香", text(row(list, 1), R.id.iv_name));
        SimpleDraweeView avatar = page.findViewById(R.id.ivff);
        // The cover counts as done when the content view's background is an InsetDrawable, the
        // kind FastBlur.blurToView sets, and the avatar image is shown.
        waitFor("the cover", () -> page.findViewById(android.R.id.content).getBackground() instanceof InsetDrawable && imageShown(avatar));
        avatar.performClick();
        // Tapping the avatar opens the owner's user page.
        assertEquals(uid, opened(page, UserActivity.class).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void collectingIsRefusedLoggedOutAndTheCountFollows() throws Exception {
        int pid = playlist("收藏", "1001");
        startMain();
        PlayListActivity page = openPlaylist(pid);
        View shown = page.getWindow().getDecorView();
        View like = page.findViewById(R.id.v_like);
        waitFor("the info", () -> text(shown, R.id.tv_likecount).equals("0")
                && ((android.widget.TextView) ((ViewGroup) like).getChildAt(1)).getText().toString().equals("\ue64c"));
        // Logged out, collecting is refused with a toast; logging in afterwards needs no
        // reopening, since the next tap collects.
        like.performClick();
        assertEquals("你未登录，不能收藏歌单，快去 [我] 登录吧", toast());
        int me = account(unique("fan"), true);
        like.performClick();
        waitFor("the collect", () -> text(shown, R.id.tv_likecount).equals("1"));
        assertEquals("\ue64b", ((android.widget.TextView) ((ViewGroup) like).getChildAt(1)).getText().toString());
        // Each toggle is checked on the server as well as in the count and the icon.
        assertEquals("1", server("index.php/api/getisusercollect?pid=<?>&uid=<?>", pid, me).getString("result"));
        like.performClick();
        waitFor("the uncollect", () -> text(shown, R.id.tv_likecount).equals("0"));
        assertEquals("\ue64c", ((android.widget.TextView) ((ViewGroup) like).getChildAt(1)).getText().toString());
        assertEquals("0", server("index.php/api/getisusercollect?pid=<?>&uid=<?>", pid, me).getString("result"));
    }

    @Test
    public void aUserPageShowsTheUserAndTheirPlaylistsAndFollows() throws Exception {
        String owner = unique("owner");
        int uid = account(owner, false);
        publish(uid, auth(owner), "他的歌单", "1001");
        int me = account(unique("me"), true);
        startMain();
        // The user page is built directly with the owner's id, while the app is logged in as
        // another account.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("id", uid)).setup().visible().get();
        View shown = user.getWindow().getDecorView();
        View follow = user.findViewById(R.id.ftv_follow);
        ListView list = user.findViewById(R.id.listView);
        // The page is ready once the name, the one playlist and an enabled follow button are all
        // shown.
        waitFor("the user", () -> text(shown, R.id.tv_u_name).equals(owner) && list.getAdapter().getCount() == 1 && follow.isEnabled());
        assertEquals("ID:" + uid, text(shown, R.id.tv_id));
        assertEquals("他的歌单", text(row(list, 0), R.id.iv_title));
        // Edit and remove stay hidden on another user's playlist.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ftv_edit).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ftv_remove).getVisibility());
        follow.performClick();
        // The follow button's text flips after each reply, and the server confirms each state.
        waitFor("the follow", () -> text(shown, R.id.ftv_follow).equals("取消关注"));
        assertEquals("1", server("index.php/api/isfollow?fid=<?>&uid=<?>", uid, me).getString("result"));
        follow.performClick();
        waitFor("the unfollow", () -> text(shown, R.id.ftv_follow).equals("\uE767 添加关注"));
        assertEquals("0", server("index.php/api/isfollow?fid=<?>&uid=<?>", uid, me).getString("result"));
    }
}
