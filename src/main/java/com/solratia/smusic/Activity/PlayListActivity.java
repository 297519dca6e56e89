/*
 * Shows one playlist's songs and details, and lets the user play, download, collect, comment on or
 * copy songs from it. load() sends three Volley requests: one for the song list, one for the
 * playlist info, and one for whether the user has collected it. Each reply fills the shared data
 * list, the header views or the collected flag. Row taps and row buttons talk to the player
 * through PlayerService's static fields and its event bus. Download progress and play-state
 * changes come back through the default EventBus to onEventMainThread, which refreshes the rows.
 * onCreate registers with the bus and sets the download timer task, and onDestroy undoes both.
 */
package com.solratia.smusic.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.MEven;
import com.solratia.smusic.bean.MyPlaylistItem;
import com.solratia.smusic.bean.PlaylistInfo;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.player.PlayNotificationManager;
import com.solratia.smusic.player.PlayerService;
import com.solratia.smusic.tool.DownloadManager;
import com.solratia.smusic.tool.MyBlur;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.tool.ViewRotater;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.IconFontTextView;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view.MyListPopupWindow;
import com.solratia.smusic.view.PullLinearLayout;
import com.solratia.smusic.view.SpreadOutLayout;
import com.solratia.smusic.view_tool.ImplMappingSongList;
import com.solratia.smusic.view_tool.ListViewAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayListActivity extends FragmentActivity {
    PullLinearLayout pulllinearlayout;
    View mainView;
    TextView tv_title, tv_info, tv_time, tv_readcount, tv_commentcount, tv_likecount, tv_u_name;
    IconFontTextView ftv_back, ftv_refresh;
    MsgListView listview;
    SimpleDraweeView draweeView;
    ListViewAdapter adapter;
    View v_comment, v_like;
    PlaylistInfo playlistInfo;
    /**
     * Playlist id taken from the "id" intent extra; -1 means none was given, and load() then sends
     * no requests at all.
     */
    int playlistid = -1;
    /**
     * Picks which info URL loadinfo uses. It starts from the "notadd" extra and is set to true for
     * good once the user taps refresh.
     */
    boolean readNotAdd = false;
    /**
     * Local copy of the server's collected status. Only the GETCOLLECTED reply and a successful
     * collect or uncollect reply change it.
     */
    boolean collected = false;

    String TAG = "zl";

    /**
     * Backs the adapter, and is indexed by the same positions as PlayerService.musicIndex.
     * loadPlayList replaces its contents in place so the adapter keeps the same list object.
     */
    List<SongListItem> data = new ArrayList<>();
    /**
     * One listener serves the back and refresh icons, the list's message area, the header image,
     * and the comment and like areas, told apart by view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ftv_back:
                    finish();
                    break;
                case R.id.ftv_refresh:
                    readNotAdd = true;
                    load();
                    break;
                case R.id.listView:
                    // Reloads only while the shown message contains "点击" ("click"). That is the
                    // failure text set in loadPlayList's error handler, so the loading and
                    // empty-list messages do nothing when tapped.
                    if (listview.getMsg().contains("点击"))
                        load();
                    break;
                case R.id.ivff:
                    // The uid check skips opening a profile before the info reply has arrived, or
                    // when the reply carries uid 0.
                    if (playlistInfo != null && playlistInfo.uid != 0) {
                        Intent intent = new Intent(PlayListActivity.this, UserActivity.class);
                        intent.putExtra("id", playlistInfo.uid);
                        startActivity(intent);
                    }
                    break;
                case R.id.v_comment:
                    Intent intent = new Intent(PlayListActivity.this, CommentActivity.class);
                    intent.putExtra("pid", playlistid);
                    startActivity(intent);
                    break;
                case R.id.v_like:
                    doCollect();
                    break;
            }
        }
    };
    /**
     * Playing a row first stores its position as PlayerService.musicIndex, then either toggles the
     * current song or starts a new one.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlayerService.musicIndex = position;
            if (playlistInfo != null) {
                PlayerService.playlistInfo = playlistInfo;
            } else {
                // The info has not arrived yet, so this flag tells loadinfo's reply to hand
                // playlistInfo to PlayerService once it exists.
                canAddtoPlayerService = true;
            }
            // musicIndex was just set to position, so checkState looks at the tapped row. Tapping
            // a playing row pauses it, tapping a paused row resumes it, and tapping a loading row
            // is ignored; in all three cases nothing below runs.
            if (checkState()) return;
            String url = data.get(position).mp3url;
            // A null mp3url does nothing. A url of at most one character counts as having no
            // direct address, so the whole list is copied into PlayerService.data and "playList"
            // is posted.
            if (url != null) {
                if (url.length() > 1) {
                    MEven even = new MEven();
                    even.type = MEven.Type.CONTROLL_PLAYER;
                    even.object = "playUrl:" + url;
                    PlayerService.eventBus.post(even);
                } else {
                    // No direct url: hand the whole list to the player
                    MEven even = new MEven();
                    even.type = MEven.Type.CONTROLL_PLAYER;
                    even.object = "playList";
                    PlayerService.data.clear();
                    PlayerService.data.addAll(data);
                    PlayerService.eventBus.post(even);
                }
            }


        }
    };
    /**
     * Set when a row is tapped before playlistInfo exists; cleared by loadinfo after the hand-off.
     */
    boolean canAddtoPlayerService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        // Each run posts DOWN_PROGRESS to the default bus, which onEventMainThread turns into
        // progress values on the rows.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                MEven even = new MEven();
                even.type = MEven.Type.DOWN_PROGRESS;
                EventBus.getDefault().post(even);
            }
        };
        StatusBar.setColor(this, 0x20000000);
        readNotAdd = getIntent().getBooleanExtra("notadd", false);
        // The exception is swallowed, so a failed registration leaves the screen working but
        // without play-state or progress updates.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception ignored) {
        }

        v_comment = findViewById(R.id.v_comment);
        v_like = findViewById(R.id.v_like);
        pulllinearlayout = (PullLinearLayout) findViewById(R.id.pulllinearlayout);
        mainView = findViewById(android.R.id.content);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_u_name = (TextView) findViewById(R.id.tv_u_name);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_commentcount = (TextView) findViewById(R.id.tv_commentcount);
        tv_likecount = (TextView) findViewById(R.id.tv_likecount);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_readcount = (TextView) findViewById(R.id.tv_readcount);
        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        ftv_refresh = (IconFontTextView) findViewById(R.id.ftv_refresh);
        listview = (MsgListView) findViewById(R.id.listView);
        draweeView = (SimpleDraweeView) findViewById(R.id.ivff);

        playlistid = getIntent().getIntExtra("id", -1);

        // The ids after the layout name the views inside each row that the adapter fills or
        // reports taps on. The same ids are matched in the EvenLister below.
        adapter = new ListViewAdapter(this, data, new ImplMappingSongList(), R.layout.item_songlist, R.id.iv_name, R.id.iv_songer, R.id.iv_state,
                R.id.ftv_more, R.id.ftv_download, R.id.ftv_addtomy, R.id.spreadOutLayout);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        listview.setOnMsgClickListener(onClickListener);
        ftv_back.setOnClickListener(onClickListener);
        ftv_refresh.setOnClickListener(onClickListener);
        v_comment.setOnClickListener(onClickListener);
        v_like.setOnClickListener(onClickListener);
        draweeView.setOnClickListener(onClickListener);
        // load() runs before the blurred placeholder background is set. The header image reply
        // later replaces that background through MyBlur.
        load();
        mainView.setBackgroundResource(R.mipmap.bg_blur);


        DownloadManager.setTimerTask(timerTask);

        // o[0] is the tapped row's position in data and o[1] is the id of the view tapped inside
        // it.
        adapter.setEvenLister(new ListViewAdapter.EvenLister() {
            @Override
            public void onEven(Object... o) {
                final int index = (int) o[0];
                int id = (int) o[1];
                final String musicId = data.get(index).id;
                switch (id) {
                    case R.id.ftv_download:
                        // A song that is already downloaded is deleted instead. Its button text is
                        // reset and its progress goes back to 0.
                        if (Data.haveMusicFile(PlayListActivity.this, musicId)) {
                            // getChildAt takes a position among the visible rows, so the data
                            // index is shifted by the first visible position. For example, index
                            // 12 with row 10 at the top gives child 2.
                            IconFontTextView ftv = (IconFontTextView) listview.getChildAt(index - listview.getFirstVisiblePosition()).findViewById(R.id.ftv_download);
                            ftv.setText("\ue69f 下载");
                            Data.removeMusicFile(PlayListActivity.this, musicId);
                            data.get(index).progress = 0;
                            adapter.notifyDataSetChanged();
                        } else {
                            // Progress 0 marks the download as started. The file address is
                            // fetched first, and downloadFile only starts from the reply.
                            Toast.makeText(PlayListActivity.this, "正在下载", Toast.LENGTH_SHORT).show();
                            data.get(index).progress = 0;
                            adapter.notifyDataSetChanged();
                            // Asks ApiUrl.ANTI for the mp3 address of this song as a plain URL
                            // string.
                            String url = ApiUrl.ANTI
                                    + musicId + "&format=mp3&response=url";
                            StringRequest request = new StringRequest(url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // The saved file's extension is whatever follows the
                                            // last '.' in the returned address. For example,
                                            // musicId "123" and a response ending in "/x/song.mp3"
                                            // give "123.mp3".
                                            // With no dot the name is null, which the check below
                                            // rejects.
                                            int dot = response.lastIndexOf('.');
                                            String fileName = dot < 0 ? null : musicId + response.substring(dot);
                                            if (!isPlainFileName(fileName)) {
                                                Log.e(TAG, "文件名无效 " + fileName);
                                                // Progress -1 marks the row as failed, both here and
                                                // when the address request itself fails.
                                                data.get(index).progress = -1;
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(PlayListActivity.this, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // The timer task is handed to DownloadManager again
                                            // before each download, along with the app's file
                                            // directory.
                                            DownloadManager.setTimerTask(timerTask);
                                            DownloadManager.downloadFile(response, Data.getFileDir(PlayListActivity.this), fileName);
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG, "获取地址失败 " + error);
                                    data.get(index).progress = -1;
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(PlayListActivity.this, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            });
                            MainActivity.rQ.add(request);
                        }

                        break;
                    case R.id.ftv_more:

                        // Works like an accordion over the visible rows. The tapped row's panel
                        // toggles and every other visible row's panel closes, so at most one stays
                        // open.
                        for (int i = 0; i < listview.getChildCount(); i++) {
                            final View itemView = listview.getChildAt(i);
                            SpreadOutLayout spreadOutLayout = (SpreadOutLayout) itemView.findViewById(R.id.spreadOutLayout);
                            if (i == index - listview.getFirstVisiblePosition()) {
                                // The download button label is set when the panel opens, so it
                                // matches whether the file exists at that moment.
                                if (Data.haveMusicFile(PlayListActivity.this, musicId)) {
                                    IconFontTextView ftv = (IconFontTextView) itemView.findViewById(R.id.ftv_download);
                                    ftv.setText("\ue659 删除下载");
                                } else {
                                    IconFontTextView ftv = (IconFontTextView) itemView.findViewById(R.id.ftv_download);
                                    ftv.setText("\ue69f 下载");
                                }
                                spreadOutLayout.setOnSpreadListener(new SpreadOutLayout.OnSpreadListener() {
                                    @Override
                                    public void onSpread(float v) {
                                        // The arrow turns with the spread fraction; for example, v
                                        // = 0.5 turns it 90 degrees. Each spread step also scrolls
                                        // the row into view.
                                        itemView.findViewById(R.id.ftv_more).setRotation(180 * v);

                                        listview.smoothScrollToPosition(index);
                                    }
                                });
                                if (spreadOutLayout.isOpen()) {
                                    spreadOutLayout.close(true);
                                } else {
                                    spreadOutLayout.open(true);
                                }
                            } else {
                                spreadOutLayout.close(true);
                            }
                        }
                        break;
                    case R.id.ftv_addtomy:
                        // A user id of 0 is treated as not logged in, and the popup is never
                        // shown.
                        if (User.getId(PlayListActivity.this) == 0) {
                            Toast.makeText(PlayListActivity.this, "你未登录，不能添加", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MyListPopupWindow.show(PlayListActivity.this, getWindow().getDecorView(), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The chosen item in the popup gives the target playlist id. The
                                // song is then added through a request that carries the user's id
                                // and auth.
                                int pid = ((MyPlaylistItem) parent.getAdapter().getItem(position)).id;
                                JsonObjectRequest request = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.ADDMUSICTOPLAYLIST,
                                        User.getId(PlayListActivity.this), User.getAuth(PlayListActivity.this), pid, musicId),
                                        null, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Toast.makeText(PlayListActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(PlayListActivity.this, "添加失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                MainActivity.rQ.add(request);
                            }
                        });

                        break;
                }

            }
        });

        pulllinearlayout.setOnPullListener(new PullLinearLayout.OnPullListener() {
            @Override
            public void onPull(float v, int i, PullLinearLayout.State state) {
                // Reloads only when the pull ends (State.END) with a value below -0.3. Pulls that
                // end at smaller distances are ignored.
                if (state == PullLinearLayout.State.END) {
                    if (v < -0.3) {
                        load();
                    }
                }
            }
        });

    }

    /**
     * Toggles the collected status on the server while showing the new icon right away.
     */
    private void doCollect() {
        if (User.getId(this) == 0) {
            Toast.makeText(this, "你未登录，不能收藏歌单，快去 [我] 登录吧", Toast.LENGTH_SHORT).show();
            return;
        }

        // The icon shows the requested state before the reply comes; collected itself changes only
        // when the server answers "ok".
        setCollectView(!collected);
        // Disabling the like area until a reply or error comes keeps a second tap from sending a
        // request while the flag is still the old value.
        v_like.setEnabled(false);
        // The endpoint follows the current flag. A collected playlist gets REMOVECOLLECT and an
        // uncollected one gets ADDCOLLECT.
        JsonObjectRequest request = new JsonObjectRequest(ApiUrl.makeUri(collected ? ApiUrl.REMOVECOLLECT : ApiUrl.ADDCOLLECT, playlistid, User.getId(this), User.getAuth(this)),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("state").equals("ok")) {
                        collected = !collected;
                        // The count shown on screen is parsed and adjusted. For example, "5" with
                        // collected now true becomes "6", and "5" with collected now false becomes
                        // "4". Text that does not parse falls into the catch, and the icon is
                        // still refreshed below.
                        tv_likecount.setText("" + (Integer.parseInt(tv_likecount.getText().toString()) + (collected ? 1 : -1)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any reply other than "ok" puts the icon back to the unchanged flag.
                refreshCollect();
                v_like.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // collected has not changed here, so true means the removal failed and false means
                // the add failed.
                Toast.makeText(PlayListActivity.this, (collected ? "取消收藏失败" : "添加收藏失败") + "，请稍后再试", Toast.LENGTH_SHORT).show();
                refreshCollect();
                v_like.setEnabled(true);
            }
        });
        MainActivity.rQ.add(request);
    }

    /**
     * Both loaders run together. The refresh icon starts spinning here and is stopped by
     * loadinfo's reply or error handlers.
     */
    private void load() {
        if (playlistid != -1) {
            ViewRotater.rotate(ftv_refresh, true);
            loadPlayList();
            loadinfo();
        }
    }

    /**
     * The method name makes EventBus deliver these events on the main thread, so the views can be
     * touched directly here.
     */
    public void onEventMainThread(MEven e) {
        if (e.type == MEven.Type.UPDATE_LOAD_STATE) {
            // Only the song whose id matches PlayerService.musicId gets the player's state; every
            // other row's state is cleared. Nothing changes while musicIndex is -1.
            if (PlayerService.musicIndex != -1) {
                for (SongListItem s : data) {
                    if (s.id.equals(PlayerService.musicId)) {
                        s.state = PlayerService.playState;
                    } else {
                        s.state = "";
                    }
                }
                adapter.notifyDataSetChanged();
            }

        } else if (e.type == MEven.Type.DOWN_PROGRESS) {
            // Rows with no progress entry in DownloadManager keep their current value, such as 1
            // for files that were already on disk.
            for (SongListItem s : data) {
                Float p = DownloadManager.getProgressById(s.id);
                if (p != null) {
                    s.progress = p;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true when the tap was handled as pause, resume or ignore, and false when the caller
     * should start playback. Returns false when there is no current index or the row has no state.
     */
    private boolean checkState() {
        int i = PlayerService.musicIndex;
        if (i != -1) {
            SongListItem songListItem = data.get(i);
            String state = songListItem.state;
            if (state == null) {
                return false;
            }
            if (state.equals("正在播放")) {
                MEven even = new MEven();
                even.type = MEven.Type.CONTROLL_PLAYER;
                even.object = "pause";
                PlayerService.eventBus.post(even);
                return true;
            } else if (state.equals("暂停")) {
                MEven even = new MEven();
                even.type = MEven.Type.CONTROLL_PLAYER;
                even.object = "play";
                PlayerService.eventBus.post(even);
                return true;
            }
            // A song that is still loading takes the tap without posting anything.
            if (state.equals("正在加载")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends two independent requests, one for the playlist info and one for the collected status.
     * Either may answer first, so each reply copies collected into playlistInfo when it can.
     */
    public void loadinfo() {


        // readNotAdd switches between two info endpoints; both get the playlist id appended.
        JsonObjectRequest request = new JsonObjectRequest((readNotAdd ? ApiUrl.GETPLAYLISTINFONOTADD : ApiUrl.GETPLAYLISTINFO) + playlistid, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        playlistInfo = JsonUtil.toPlaylistInfo(response);
                        tv_title.setText(playlistInfo.title);
                        tv_u_name.setText(playlistInfo.uname);
                        tv_info.setText(playlistInfo.info);
                        tv_likecount.setText("" + playlistInfo.likecount);
                        tv_readcount.setText("" + playlistInfo.readcount);
                        tv_commentcount.setText("" + playlistInfo.commentcount);
                        tv_time.setText(playlistInfo.time);
                        // If the collected reply came first, this copies its result in. If it
                        // comes later, its own handler writes into playlistInfo.
                        playlistInfo.collected = collected;
                        playlistInfo.id = playlistid;
                        // Finishes a hand-off requested by a row tap made before this reply
                        // arrived.
                        if (canAddtoPlayerService) {
                            PlayerService.playlistInfo = playlistInfo;
                            canAddtoPlayerService = false;
                        }
                        PlayNotificationManager.byWho = playlistInfo.uname;

                        ViewRotater.rotate(ftv_refresh, false);
                        // The header image is loaded only when its address contains ".png".
                        // Otherwise the header and the blurred background stay as they were.
                        if (playlistInfo.headpic.toString().contains(".png")) {
                            draweeView.setImageURI(playlistInfo.headpic);
                            // A separate small 150x150 copy of the same image is decoded to blur
                            // into the page background and is kept on playlistInfo.bitmap. Failure
                            // is ignored.
                            ImageRequest imageRequest = new ImageRequest(playlistInfo.headpic.toString(), new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(final Bitmap bitmap) {
                                    playlistInfo.bitmap = bitmap;
                                    MyBlur.blurToView(mainView, bitmap, 0.7f, new Rect(0, 0, 0, 70));

                                }
                            }, 150, 150, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });

                            MainActivity.rQ.add(imageRequest);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error " + error.toString());
                ViewRotater.rotate(ftv_refresh, false);
            }
        });
        MainActivity.rQ.add(request);

        // Asks whether the current user has collected this playlist; a result of "1" means yes.
        request = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.GETCOLLECTED, playlistid, User.getId(this)), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without "result" goes to the catch and leaves collected
                            // unchanged.
                            collected = response.getString("result").equals("1");
                            if (playlistInfo != null)
                                playlistInfo.collected = collected;
                            refreshCollect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error " + error.toString());
                ViewRotater.rotate(ftv_refresh, false);
            }
        });
        MainActivity.rQ.add(request);
    }

    /**
     * Syncs the icon with the confirmed flag, undoing an optimistic change after a failure.
     */
    private void refreshCollect() {
        setCollectView(collected);
    }

    /**
     * Accepts only a single file-name part. It rejects null, empty, "." and "..", any slash or
     * backslash, and any name that File.getName would shorten.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.equals(new File(name).getName());
    }

    /**
     * The icon is the second child of the like layout; one of two glyphs is chosen by the flag.
     */
    public void setCollectView(boolean collected) {
        LinearLayout linearLayout = (LinearLayout) v_like;
        IconFontTextView ftv = (IconFontTextView) linearLayout.getChildAt(1);
        ftv.setChar(collected ? 0xE64B : 0xE64C);
    }


    /**
     * Shows a loading message, then replaces the list with the server's songs or shows an empty or
     * failure message.
     */
    public void loadPlayList() {
        listview.setMsg("正在加载，请稍后");
        listview.setShowMsg(true);
        JsonArrayRequest request = new JsonArrayRequest(ApiUrl.GETPLAYLIST + playlistid,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<SongListItem> ss = JsonUtil.toSongList(response);
                        for (SongListItem s : ss) {
                            // Rows for the song now held by the player get its state, so the
                            // current song shows correctly right after loading.
                            if (s.id.equals(PlayerService.musicId)) {
                                s.state = PlayerService.playState;
                            }

                            // Songs already on disk start with progress 1, which the download
                            // button logic relies on.
                            if (Data.haveMusicFile(getBaseContext(), s.id))
                                s.progress = 1;
                        }
                        // The list is cleared and refilled only after a successful reply, so a
                        // failed reload keeps the old rows under the error message.
                        data.clear();
                        data.addAll(ss);
                        adapter.notifyDataSetChanged();

                        if (data.size() == 0) {
                            listview.setMsg("暂无歌曲");
                            listview.setShowMsg(true);
                        } else {
                            listview.setShowMsg(false);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error " + error.toString());

                // This text contains "点击", which makes a tap on the message area call load()
                // again.
                listview.setMsg("加载失败，点击重新加载");
                listview.setShowMsg(true);
            }
        });
        MainActivity.rQ.add(request);
    }


    /**
     * Created in onCreate and given to DownloadManager there, before each download, and cleared in
     * onDestroy.
     */
    TimerTask timerTask;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops bus events from reaching this closed screen, and the timer task is
        // then detached from DownloadManager.
        EventBus.getDefault().unregister(this);
        DownloadManager.setTimerTask(null);
        DownloadManager.clean();
    }
}
