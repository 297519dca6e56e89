/*
 * Checks the app's parsing and helper rules with no screens: JsonUtil building list items from
 * server JSON, ApiUrl.makeUri, Emoji markers, TimeUtil's relative times, SetSaver defaults and
 * DownloadManager's progress reports. Each test builds its input inline and asserts the exact
 * result, including what gets dropped or left null when the input is broken.
 */
package com.solratia.smusic;

import android.content.Context;

import com.solratia.smusic.bean.AboutmeListItem;
import com.solratia.smusic.bean.PlaylistInfo;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.SetSaver;
import com.solratia.smusic.tool.DownloadManager;
import com.solratia.smusic.tool.Emoji;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTest {
    /**
     * Code points used as inputs; their markers are fixed by the Emoji assertions below.
     */
    static final String SMILE = "\ud83d\ude0a", HEART = "\u2764", APPLE = "\ud83c\udf4e";

    /**
     * One about-me row with fixed id, uid, name, headpic and time; only type and text vary between
     * cases.
     */
    static JSONObject about(int type, String text) throws Exception {
        return new JSONObject().put("id", 1).put("uid", 2).put("name", "小明").put("headpic", "").put("type", type)
                .put("time", "2020-01-01 00:00:00").put("text", text);
    }

    @Test
    public void listsSkipBrokenElementsKeepOrderAndDecodeEmoji() throws Exception {
        // Of four elements, the second lacks its counts and the third has a non-numeric id, so
        // only the first and fourth survive, in order.
        JSONArray ar = new JSONArray("[{\"id\":1,\"title\":\"a[em0]\",\"name\":\"n\",\"info\":\"i\",\"likecount\":2,\"readcount\":3,\"time\":\"t\",\"headpic\":\"h\"},"
                + "{\"id\":2,\"title\":\"no counts\"},"
                + "{\"id\":\"x\",\"title\":\"b\",\"name\":\"n\",\"info\":\"i\",\"likecount\":2,\"readcount\":3,\"time\":\"t\",\"headpic\":\"h\"},"
                + "{\"id\":4,\"title\":\"c\",\"name\":\"n\",\"info\":\"i\",\"likecount\":5,\"readcount\":3,\"time\":\"t\",\"headpic\":\"h\"}]");
        List<PlaylistItem> list = JsonUtil.toPlayList(ar);
        assertEquals(2, list.size());
        assertEquals("a" + SMILE, list.get(0).title);
        assertEquals(4, list.get(1).id);
        // collectcount is read from likecount.
        assertEquals(5, list.get(1).collectcount);
        assertEquals(0, JsonUtil.toPlayList(new JSONArray()).size());

        // Search results key on musicid: the element with id instead of musicid is dropped, and
        // mp3url stays null when absent.
        List<SongListItem> found = JsonUtil.toSearchSongList(new JSONArray("[{\"musicid\":\"7\",\"name\":\"s\",\"songer\":\"g\"},{\"id\":\"8\",\"name\":\"s\",\"songer\":\"g\"}]"));
        assertEquals(1, found.size());
        assertEquals("7", found.get(0).id);
        assertNull(found.get(0).mp3url);
    }

    @Test
    public void playlistInfoKeepsWhatItReadBeforeAFailure() throws Exception {
        PlaylistInfo info = JsonUtil.toPlaylistInfo(new JSONObject("{\"title\":\"t\",\"name\":\"n\",\"info\":\"i\",\"likecount\":1,"
                + "\"readcount\":2,\"uid\":3,\"commentcount\":4,\"time\":\"later\",\"headpic\":\"upload/a.png\"}"));
        assertEquals("later", info.time);
        assertEquals(ApiUrl.PICBASE + "upload/a.png", info.headpic.toString());
        // likecount "many" is not a number, so reading stops there: info, read earlier, is kept,
        // while headpic, read later, stays null.
        PlaylistInfo part = JsonUtil.toPlaylistInfo(new JSONObject("{\"title\":\"t\",\"name\":\"n\",\"info\":\"i\",\"likecount\":\"many\"}"));
        assertEquals("i", part.info);
        assertNull(part.headpic);
    }

    @Test
    public void aboutMeTypesBuildTheirTitlesAndTexts() throws Exception {
        // Worked case: nine rows give seven items. "nocolon" has no pid and "p:t:c" a non-numeric
        // one, so both type 0 rows drop. Types 0 and 1 read pid, playlist name and the rest as
        // text; type 3 keeps everything after the pid as the name; type 4 splits title and text at
        // a colon but leaves text null with a second colon; type 2 ignores its text; an unknown
        // type stays, with a null title.
        JSONArray ar = new JSONArray().put(about(0, "12:Rock:a:b")).put(about(1, "13:Pop:hi")).put(about(2, ""))
                .put(about(3, "14:x:y")).put(about(4, "note:body")).put(about(4, "a:b:c")).put(about(0, "nocolon"))
                .put(about(0, "p:t:c")).put(about(9, "whatever"));
        List<AboutmeListItem> list = JsonUtil.toAboutmeList(ar);
        assertEquals(7, list.size());
        assertEquals("小明 在 歌单 Rock 中评论了你", list.get(0).title);
        assertEquals("a:b", list.get(0).text);
        assertEquals(12, list.get(0).pid);
        assertEquals("小明 在 歌单 Pop 中回复了你", list.get(1).title);
        assertEquals("hi", list.get(1).text);
        assertEquals(13, list.get(1).pid);
        assertEquals("小明关注了你", list.get(2).title);
        assertEquals("小明收藏了你的歌单 x:y", list.get(3).title);
        assertEquals(14, list.get(3).pid);
        assertEquals("小明: note", list.get(4).title);
        assertEquals("body", list.get(4).text);
        assertEquals("小明: a", list.get(5).title);
        assertNull(list.get(5).text);
        assertEquals(9, list.get(6).type);
        assertNull(list.get(6).title);
    }

    @Test
    public void makeUriFillsPlaceholdersInOrderEncodesAndMarksEmoji() {
        // Placeholders take the arguments in order, and one with no argument is left empty; values
        // are form-encoded, so a space becomes + and & becomes %26.
        assertEquals("http://h/a?x=1&y=a+b%26c&z=", ApiUrl.makeUri("http://h/a?x=<?>&y=<?>&z=<?>", 1, "a b&c"));
        // The emoji becomes its [em0] marker before encoding, so the brackets are percent-escaped
        // along with $.
        assertEquals("http://h/a?t=%E6%AD%8C%5Bem0%5D%24", ApiUrl.makeUri("http://h/a?t=<?>", "歌" + SMILE + "$"));
    }

    @Test
    public void emojiBecomesMarkersAndBack() {
        assertEquals("a[em0]b[em32]", Emoji.emojiToIndex("a" + SMILE + "b" + HEART));
        assertEquals("[em209]", Emoji.emojiToIndex(APPLE));
        assertEquals(APPLE, Emoji.indexToEmoji("[em209]"));
        // Two markers decode to the same emoji, while emojiToIndex turns that emoji into 209.
        assertEquals(APPLE, Emoji.indexToEmoji("[em215]"));
        assertEquals("hi" + HEART + "!", Emoji.indexToEmoji("hi[em32]!"));
        // An unknown marker is dropped and the stray ] after it kept; an unterminated [em is
        // dropped with the rest kept.
        assertEquals("x]y", Emoji.indexToEmoji("[em999]x]y"));
        assertEquals("ab", Emoji.indexToEmoji("a[emb"));
        assertEquals("", Emoji.indexToEmoji(""));
        assertNull(Emoji.emojiToIndex(null));
    }

    @Test
    public void timesReadAsHowLongAgo() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // A time an hour ahead reads as just now rather than a negative count.
        assertEquals("刚刚", TimeUtil.getDiffTime(f.format(new Date(now + 3_600_000))));
        // The format drops milliseconds, so 30 seconds ago can read as 30 or 31.
        assertTrue(TimeUtil.getDiffTime(f.format(new Date(now - 30_000))).matches("3[01]秒前"));
        // 301 seconds is 5 minutes and 1 second, rounded down to 5 minutes.
        assertEquals("5分钟前", TimeUtil.getDiffTime(f.format(new Date(now - 301_000))));
        assertEquals("3小时前", TimeUtil.getDiffTime(f.format(new Date(now - 3 * 3_600_000 - 60_000))));
        // 49 hours is 2 days and an hour, rounded down to 2 days.
        assertEquals("2天前", TimeUtil.getDiffTime(f.format(new Date(now - 49 * 3_600_000))));
        // Text not in the date format gives null.
        assertNull(TimeUtil.getDiffTime("昨天"));
    }

    @Test
    public void settingsHaveTheirDefaultsUntilSet() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric starts each test with empty preferences, so these are the built-in defaults.
        assertEquals(true, SetSaver.get(app, SetSaver.SetType.PlayNext));
        assertEquals(false, SetSaver.get(app, SetSaver.SetType.PlayNextLoop));
        assertEquals(true, SetSaver.get(app, SetSaver.SetType.First));
        assertEquals(0, SetSaver.get(app, SetSaver.SetType.PlayTpye));
        assertEquals("", SetSaver.get(app, SetSaver.SetType.Data));
        SetSaver.set(app, SetSaver.SetType.PlayTpye, 2);
        SetSaver.set(app, SetSaver.SetType.Data, "d");
        assertEquals(2, SetSaver.get(app, SetSaver.SetType.PlayTpye));
        assertEquals("d", SetSaver.get(app, SetSaver.SetType.Data));
    }

    @Test
    public void downloadsReportDoneOrFailedOnceAndCleanUpDropsFinishedOnes() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl");
        // The progress id is the file name without .mp3, so these three register as 1001, 1002 and
        // 1003.
        DownloadManager.downloadFile(ApiUrl.PICBASE + "music/1001.mp3", dir.getPath(), "1001.mp3");
        DownloadManager.downloadFile(ApiUrl.PICBASE + "music/none.mp3", dir.getPath(), "1002.mp3");
        DownloadManager.downloadFile(ApiUrl.PICBASE + "music/gone.mp3", dir.getPath(), "1003.mp3");
        waitFor("the download", () -> new File(dir, "1001.mp3").isFile());
        // The pause gives the other two downloads time to settle after the first file appears.
        Thread.sleep(300);
        // A finished download reports 1f exactly once; the next read gives null.
        assertEquals(1f, DownloadManager.getProgressById("1001"), 0);
        assertNull(DownloadManager.getProgressById("1001"));
        assertEquals(size(ApiUrl.PICBASE + "music/1001.mp3"), new File(dir, "1001.mp3").length());
        // No 1001.mp3.tmp may remain beside the finished file.
        assertTrue(!new File(dir, "1001.mp3.tmp").exists());
        // A failed download reports -1f, also only once.
        assertEquals(-1f, DownloadManager.getProgressById("1003"), 0);
        assertNull(DownloadManager.getProgressById("1003"));

        // A second request under the name 1002.mp3 must not produce that file within 300 ms.
        DownloadManager.downloadFile(ApiUrl.PICBASE + "music/1004.mp3", dir.getPath(), "1002.mp3");
        Thread.sleep(300);
        assertTrue(!new File(dir, "1002.mp3").exists());
        // After clean, no entry is left for 1002, nor any entry at all, as isHave shows.
        DownloadManager.clean();
        assertNull(DownloadManager.getProgressById("1002"));
        assertTrue(!DownloadManager.isHave());
    }
}
