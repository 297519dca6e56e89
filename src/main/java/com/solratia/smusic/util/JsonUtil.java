/*
 * Turns server JSON into the app's bean objects, one static method per response shape. Each list
 * method walks the array in order, fills a fresh bean from fixed keys, and if reading any field
 * throws, it logs the error and skips that element. The result can therefore be shorter than the
 * input, but it keeps the input order. Many user-visible strings, such as names, titles, info and
 * comment text, are passed through Emoji.indexToEmoji right after they are read.
 */
package com.solratia.smusic.util;

import android.net.Uri;
import android.util.Log;

import com.solratia.smusic.bean.AboutmeListItem;
import com.solratia.smusic.bean.CommentListItem;
import com.solratia.smusic.bean.FanslistItem;
import com.solratia.smusic.bean.MyCollectlistItem;
import com.solratia.smusic.bean.MyPlaylistItem;
import com.solratia.smusic.bean.PlaylistInfo;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.tool.Emoji;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
	public static List<PlaylistItem> toPlayList(JSONArray ar) {
		List<PlaylistItem> list = new ArrayList<PlaylistItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			PlaylistItem bean = new PlaylistItem();

			try {
				bean.name = o.getString("name");
				bean.name = Emoji.indexToEmoji(bean.name);
				bean.id = o.getInt("id");
				bean.title = o.getString("title");
				bean.title = Emoji.indexToEmoji(bean.title);
				// The server's likecount key fills collectcount here, while toPlaylistInfo keeps
				// the same key as likecount.
				bean.collectcount = o.getInt("likecount");
				bean.readcount = o.getInt("readcount");
				bean.time = o.getString("time");
				// headpic stays the raw server string here. toPlaylistInfo prefixes it with
				// ApiUrl.PICBASE and wraps it in a Uri.
				bean.headpic = o.getString("headpic");
				bean.info = o.getString("info");
				bean.info = Emoji.indexToEmoji(bean.info);
			} catch (Exception e) {
				Log.e("zl", "toPlayList err:" + e);
				// A bean is added only after all its fields are read, so a half-filled bean is
				// dropped rather than listed; the cause appears only in the log.
				continue;
			}
			list.add(bean);
		}
		return list;
	}

	public static List<SongListItem> toSongList(JSONArray ar) {
		List<SongListItem> list = new ArrayList<SongListItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			SongListItem bean = new SongListItem();
			try {
				bean.id = o.getString("id");
				bean.name = o.getString("name");
				// Only this method reads mp3url; toSearchSongList leaves it unset on the same bean
				// type.
				bean.mp3url = o.getString("mp3url");
				bean.songer = o.getString("songer");
			} catch (Exception e) {
				Log.e("zl", "toSongList err:" + e);
				continue;
			}

			list.add(bean);
		}
		return list;
	}

	public static PlaylistInfo toPlaylistInfo(JSONObject o) {
		PlaylistInfo bean = new PlaylistInfo();
		// Unlike the list methods, this method swallows failures silently. It always returns a
		// non-null bean, holding only the fields read before the first missing or mistyped key.
		try {
			bean.title = o.getString("title");
			bean.title = Emoji.indexToEmoji(bean.title);
			bean.uname = o.getString("name");
			bean.uname = Emoji.indexToEmoji(bean.uname);
			bean.info = o.getString("info");
			bean.info = Emoji.indexToEmoji(bean.info);
			bean.likecount = o.getInt("likecount");
			bean.readcount = o.getInt("readcount");
			bean.uid = o.getInt("uid");
			bean.commentcount = o.getInt("commentcount");
			// getDiffTime returns null when the string does not match "yyyy-MM-dd HH:mm:ss", and
			// the raw server string is then shown instead.
			String time = TimeUtil.getDiffTime(o.getString("time"));
			bean.time = time == null ? o.getString("time") : time;

			bean.headpic = Uri.parse(ApiUrl.PICBASE + o.getString("headpic"));
		} catch (Exception e) {
		}
		return bean;
	}

	public static List<MyPlaylistItem> toMyPlayList(JSONArray ar) {
		List<MyPlaylistItem> list = new ArrayList<MyPlaylistItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			MyPlaylistItem bean = new MyPlaylistItem();
			try {
				bean.time = o.getString("time");
				bean.title = o.getString("title");
				bean.title = Emoji.indexToEmoji(bean.title);
				bean.id = o.getInt("id");
				bean.info = o.getString("info");
				bean.info = Emoji.indexToEmoji(bean.info);
			} catch (Exception e) {
				Log.e("zl", "toSongList err:" + e);
				continue;
			}

			list.add(bean);
		}
		return list;
	}

	public static List<SongListItem> toSearchSongList(JSONArray ar) {
		List<SongListItem> list = new ArrayList<SongListItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			SongListItem bean = new SongListItem();
			try {
				// Search results carry the song id under "musicid" rather than "id", and they have
				// no mp3url.
				bean.id = o.getString("musicid");
				bean.name = o.getString("name");
				bean.songer = o.getString("songer");
			} catch (Exception e) {
				Log.e("zl", "toSongList err:" + e);
				continue;
			}

			list.add(bean);
		}
		return list;
	}

	public static List<CommentListItem> toCommentList(JSONArray ar) {
		List<CommentListItem> list = new ArrayList<CommentListItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			CommentListItem bean = new CommentListItem();
			try {
				bean.id = o.getInt("id");
				bean.uid = o.getInt("uid");
				bean.name = o.getString("name");
				bean.name = Emoji.indexToEmoji(bean.name);
				bean.time = o.getString("time");
				bean.text = o.getString("text");
				bean.text = Emoji.indexToEmoji(bean.text);
				bean.headPic = o.getString("headpic");
			} catch (Exception e) {
				Log.e("zl", "toSongList err:" + e);
				continue;
			}

			list.add(bean);
		}
		return list;
	}

	public static List<MyCollectlistItem> toMyCollectList(JSONArray ar) {
		List<MyCollectlistItem> list = new ArrayList<MyCollectlistItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			MyCollectlistItem bean = new MyCollectlistItem();
			try {
				// The bean's id comes from the "cid" key; pid is read as a separate number.
				bean.id = o.getInt("cid");
				bean.title = o.getString("title");
				bean.title = Emoji.indexToEmoji(bean.title);
				bean.info = o.getString("info");
				bean.info = Emoji.indexToEmoji(bean.info);
				bean.pid = o.getInt("pid");
			} catch (Exception e) {
				Log.e("zl", "toSongList err:" + e);
				continue;
			}

			list.add(bean);
		}
		return list;
	}

	public static List<FanslistItem> toFansList(JSONArray ar) {
		List<FanslistItem> list = new ArrayList<FanslistItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			FanslistItem bean = new FanslistItem();
			try {
				bean.id = o.getInt("id");
				bean.headpic = o.getString("headpic");
				bean.name = o.getString("name");
				bean.name = Emoji.indexToEmoji(bean.name);
			} catch (Exception e) {
				Log.e("zl", "toSongList err:" + e);
				continue;
			}

			list.add(bean);
		}
		return list;
	}

	public static List<AboutmeListItem> toAboutmeList(JSONArray ar) {
		List<AboutmeListItem> list = new ArrayList<AboutmeListItem>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = (JSONObject) ar.opt(i);
			AboutmeListItem bean = new AboutmeListItem();
			try {
				bean.id = o.getInt("id");
				bean.headpic = o.getString("headpic");
				bean.uid = o.getInt("uid");
				bean.type = o.getInt("type");
				bean.time = o.getString("time");

				String name;
				// The type decides how text is split and which title is built. Types outside 0 to
				// 4 set no title, text or pid, but the item is still added with the common fields
				// read above.
				switch (o.getInt("type")) {
				case 0:
					name = o.getString("name");
					String comment = o.getString("text");
					// The text is "pid:playlist title:comment". With "12:Rock:a:b", pid is "12",
					// title is "Rock", and the cut at 2+4+2=8 leaves "a:b". So only the comment
					// may contain colons.
					String pid = comment.split(":")[0];
					String playlistTitle = comment.split(":")[1];
					comment = comment.substring((pid + playlistTitle).length() + 2);
					bean.title = name + " " + "在" + " 歌单 " + playlistTitle + " 中评论了你";
					bean.title = Emoji.indexToEmoji(bean.title);
					bean.text = comment;
					bean.text = Emoji.indexToEmoji(bean.text);
					// A non-numeric pid throws NumberFormatException, which the catch below turns
					// into a skipped item.
					bean.pid = Integer.parseInt(pid);
					break;
				case 1:
					name = o.getString("name");
					String reply = o.getString("text");
					// Uses the same "pid:title:text" layout and cut as case 0. Text with no colon
					// throws at the [1] index, and the item is skipped.
					String replyPid = reply.split(":")[0];
					String replyPlaylistTitle = reply.split(":")[1];
					reply = reply.substring((replyPid + replyPlaylistTitle).length() + 2);
					bean.title = name + " " + "在" + " 歌单 " + replyPlaylistTitle + " 中回复了你";
					bean.title = Emoji.indexToEmoji(bean.title);
					bean.text = reply;
					bean.text = Emoji.indexToEmoji(bean.text);
					bean.pid = Integer.parseInt(replyPid);
					break;
				case 2:
					name = o.getString("name");
					// A follow notice has no text and no pid.
					bean.title = name + "关注了你";
					bean.title = Emoji.indexToEmoji(bean.title);
					break;
				case 3:
					String collectText = o.getString("text");
					String collectPid = collectText.split(":")[0];
					// Only the first colon separates the pid, so the title keeps any later colons.
					// "7:A:B" gives pid 7 and title "A:B".
					String title = collectText.substring(collectPid.length() + 1);
					name = o.getString("name");
					bean.title = name + "收藏了你的歌单 " + title;
					bean.title = Emoji.indexToEmoji(bean.title);
					bean.pid = Integer.parseInt(collectPid);
					break;
				case 4:
					String[] arr = o.getString("text").split(":");
					// Text is set only when the split yields exactly two parts. "hi:there" gives
					// title "name: hi" and text "there". "a:b:c", or a string with no colon,
					// leaves text unset, and the title uses the first part.
					if (arr.length == 2) {
						bean.text = arr[1];
						bean.text = Emoji.indexToEmoji(bean.text);
					}

					name = o.getString("name");
					bean.title = name + ": " + arr[0];
					bean.title = Emoji.indexToEmoji(bean.title);
					break;
				}
			} catch (Exception e) {
				Log.e("zl", "toSongList err:" + e);
				continue;
			}

			list.add(bean);
		}
		return list;
	}

}
