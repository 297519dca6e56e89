/*
 * Hosts two panes in one slider: a left grid of recommended playlists fetched from the server, and
 * a player pane for the playlist held in PlayerService.playlistInfo. Picking a grid item stores
 * the playlist id and builds the player pane once through initView. It then calls load(), which
 * refills the shared PlayerService.data song list and copies server info into playlistInfo for
 * reLoadFromLocal to paint. Song taps, the play and next buttons and seeking post CONTROLL_PLAYER
 * events on PlayerService.eventBus. onEventMainThread takes events from the default EventBus and
 * refreshes song states, play time and download progress. All playback state lives in
 * PlayerService static fields, so playlistInfo must be set before initView, load or
 * reLoadFromLocal run.
 */
package com.solratia.smusic.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.solratia.smusic.Activity.CommentActivity;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.UserActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.MEven;
import com.solratia.smusic.bean.MyPlaylistItem;
import com.solratia.smusic.bean.PlaylistInfo;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.player.PlayerService;
import com.solratia.smusic.tool.DownloadManager;
import com.solratia.smusic.tool.ViewRotater;
import com.solratia.smusic.util.DisplayUtil;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.IconFontTextView;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view.MyListPopupWindow;
import com.solratia.smusic.view.ProgressBgTextView;
import com.solratia.smusic.view.PullLinearLayout;
import com.solratia.smusic.view.SliderLinearLayout;
import com.solratia.smusic.view.SpreadOutLayout;
import com.solratia.smusic.view_tool.ImplMappingPlaylistGridView;
import com.solratia.smusic.view_tool.ImplMappingSongList;
import com.solratia.smusic.view_tool.ListViewAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 * 有两模式
 * 1.没有设置正在播放的歌单的时候,会显示用于选择歌单的界面
 * 2.设置了正播放的歌单的时候,显示正在播放的歌单的信息和播放列表
 */
public class PlayFragment extends Fragment {
    String TAG = "zl";

    View playing_layout;//正在播放栏

    View v_comment;//评论按钮

    View v_like;//收藏按钮

    IconFontTextView ftv_play;//播放按钮

    IconFontTextView ftv_playnext;//下一首按钮

    ProgressBgTextView playing_name;//正在播放歌名

    TextView tv_title, tv_info, tv_commentcount, tv_likecount, tv_time;//歌单标题、简介、评论数、收藏数、时间
    TextView tv_title_l, tv_title_2;
    GridView gridView;
    IconFontTextView ftv_refresh_l;//推荐刷新按钮
    ListViewAdapter adapter_gridview;
    SliderLinearLayout sliderLinearLayout;//左滑动view
    ListViewAdapter adapter;//歌曲列表适配
    IconFontTextView ftv_back;
    /**
     * Backs adapter_gridview; loadGridView empties and refills this same list, so the adapter
     * never needs replacing.
     */
    List<PlaylistItem> data = new ArrayList<>();//推荐数据
    SimpleDraweeView draweeView;
    PullLinearLayout pullLinearLayout;
    MsgListView listview;
    TextView tv_name, tv_songname;//正在播放的歌手和歌名
    IconFontTextView ftv_refresh;

    View mainView;

    /**
     * Built once in initView; each run posts a DOWN_PROGRESS event on the default EventBus. It is
     * handed to DownloadManager.setTimerTask before a download starts and on every
     * reLoadFromLocal.
     */
    TimerTask timerTask;

    /**
     * Guards the one-time setup in initView. onCreateView resets it so a newly inflated layout
     * gets its views bound again; later initView calls only repaint.
     */
    boolean inited = false;

    /**
     * Set by a grid pick and cleared by loadPlayList once a non-empty song list arrives, so only
     * the first load after a pick starts playback.
     */
    boolean autoPlay = false;

    /**
     * Shared by newInstance, which creates the fragment on the first call and returns that same
     * object afterwards.
     */
    private static PlayFragment fragment;
    //获取实例的方法
    public static PlayFragment newInstance() {

        if (fragment == null)
            fragment = new PlayFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Enters initView with the current root view only while attached and after a playlist exists;
     * on an initialized fragment this just repaints through reLoadFromLocal.
     */
    public void in() {
        if (getActivity() != null && PlayerService.playlistInfo != null) {
            initView(getView());
        }
    }

    private void initView(final View view) {
        // getView returns null before onCreateView has run or after the view is gone.
        if (view == null) return;
        if (inited) {
            reLoadFromLocal();
        } else {
            inited = true;

            //eventbus注册
            try {
                // Any exception from register is swallowed so the rest of the setup still runs.
                EventBus.getDefault().register(this);
            } catch (Exception e) {
            }

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    MEven m = new MEven();
                    m.type = MEven.Type.DOWN_PROGRESS;
                    EventBus.getDefault().post(m);
                }
            };
            // -1 makes the first reLoadFromLocal treat the playlist as new and fetch its cover.
            nowPlayListId = -1;

            this.mainView = view;

            pullLinearLayout = (PullLinearLayout) view.findViewById(R.id.pulllinearlayout);

            sliderLinearLayout = (SliderLinearLayout) view.findViewById(R.id.sliderLinearLayout);


            v_comment = view.findViewById(R.id.v_comment);

            v_like = view.findViewById(R.id.v_like);

            playing_layout = view.findViewById(R.id.playing_layout);

            ftv_play = (IconFontTextView) view.findViewById(R.id.ftv_play);
            ftv_playnext = (IconFontTextView) view.findViewById(R.id.ftv_playnext);

            ftv_back = (IconFontTextView) view.findViewById(R.id.ftv_back);

            playing_name = (ProgressBgTextView) view.findViewById(R.id.playing_name);

            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_info = (TextView) view.findViewById(R.id.tv_info);//简介
            tv_commentcount = (TextView) view.findViewById(R.id.tv_commentcount);
            tv_likecount = (TextView) view.findViewById(R.id.tv_likecount);
            tv_time = (TextView) view.findViewById(R.id.tv_time);

            tv_title_2 = (TextView) view.findViewById(R.id.tv_title_2);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_songname = (TextView) view.findViewById(R.id.tv_songname);

            ftv_refresh = (IconFontTextView) view.findViewById(R.id.ftv_refresh);
            listview = (MsgListView) view.findViewById(R.id.listView);
            draweeView = (SimpleDraweeView) view.findViewById(R.id.ivff);

            // The adapter is given the PlayerService.data list itself, so loadPlayList and the
            // event handlers change rows by editing that list and calling notifyDataSetChanged.
            adapter = new ListViewAdapter(getContext(), PlayerService.data, new ImplMappingSongList(), R.layout.item_songlist, R.id.iv_name, R.id.iv_songer, R.id.iv_state, R.id.ftv_more, R.id.spreadOutLayout, R.id.ftv_download, R.id.ftv_addtomy);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(onItemClickListener);

            ftv_refresh.setOnClickListener(onClickListener);
            ftv_play.setOnClickListener(onClickListener);
            ftv_playnext.setOnClickListener(onClickListener);
            ftv_back.setOnClickListener(onClickListener);
            v_comment.setOnClickListener(onClickListener);
            v_like.setOnClickListener(onClickListener);
            draweeView.setOnClickListener(onClickListener);

            // Turns a drag on the song-name bar into a seek command; a value of 0.5 from onSeek is
            // posted as "seekto:0.5".
            playing_name.setSeekEvent(new ProgressBgTextView.SeekEvent() {
                @Override
                public void onSeek(float bfb) {
                    MEven mEven = new MEven();
                    mEven.type = MEven.Type.CONTROLL_PLAYER;
                    mEven.object = "seekto:" + bfb;
                    PlayerService.eventBus.post(mEven);
                }
            });

            // Paints whatever playlist info is already held before the pull and slider listeners
            // are attached.
            reLoadFromLocal();

            // 72 dp converted to pixels for the current screen density.
            pullLinearLayout.setPaddingTop(DisplayUtil.dip2px(getContext(), 72));
            pullLinearLayout.setChildDesc(true);
            pullLinearLayout.setOnPullListener(new PullLinearLayout.OnPullListener() {
                @Override
                public void onPull(float progress, int px, PullLinearLayout.State state) {
                    // Grows and shifts the comment and like icons as the header is pulled. With c
                    // 0.6, progress 0.5 and an icon 100 px tall: both scale to 1.3, the comment
                    // icon moves to Y -(px - 30) and X -42, and the like icon to X -15, since its
                    // X also uses the comment icon's height.
                    if (progress >= 0) {
                        tv_info.setAlpha(1 - progress);

                        float c = .6f;
                        v_comment.setTranslationY(-(px - v_comment.getMeasuredHeight() * progress * c));
                        v_comment.setTranslationX((float) (-1.4 * (v_comment.getMeasuredHeight() * progress * c)));
                        v_comment.setScaleX(progress * c + 1);
                        v_comment.setScaleY(progress * c + 1);

                        v_like.setTranslationY(-(px - v_like.getMeasuredHeight() * progress * c));
                        v_like.setTranslationX((float) (-0.5 * (v_comment.getMeasuredHeight() * progress * c)));
                        v_like.setScaleX(progress * c + 1);
                        v_like.setScaleY(progress * c + 1);
                    } else {
                        tv_info.setAlpha(1);
                        v_comment.setTranslationY(0);
                        v_comment.setTranslationX(0);
                        v_comment.setScaleX(1);
                        v_comment.setScaleY(1);

                        v_like.setTranslationY(0);
                        v_like.setTranslationX(0);
                        v_like.setScaleX(1);
                        v_like.setScaleY(1);
                    }

                    // Above 0.3 progress the time and counters are hidden, so they are out of the
                    // way before the icons grow over them.
                    if (progress > .3) {
                        tv_time.setVisibility(View.INVISIBLE);
                        tv_commentcount.setVisibility(View.INVISIBLE);
                        tv_likecount.setVisibility(View.INVISIBLE);
                    } else {
                        tv_time.setVisibility(View.VISIBLE);
                        tv_commentcount.setVisibility(View.VISIBLE);
                        tv_likecount.setVisibility(View.VISIBLE);
                    }
                }
            });
            //左滑动
            sliderLinearLayout.setSecondChildMinWeight(DisplayUtil.dip2px(getContext(), 50));
            // The player pane is shown here because onCreateView hides it while no playlist
            // exists.
            sliderLinearLayout.setSecondViewHide(false);
            sliderLinearLayout.setOnSliderListener(new SliderLinearLayout.OnSliderListener() {
                @Override
                public void onSlider(float progress) {
                    // Turns the back icon with the slider: progress 0 gives 180 degrees and
                    // progress 1 gives 0.
                    ftv_back.setRotation((1 - progress) * 180);
                }
            });
            // Starts with the player pane open, without animating.
            sliderLinearLayout.setOpenedWithOutAnimator(true);

            adapter.setEvenLister(new ListViewAdapter.EvenLister() {
                @Override
                public void onEven(Object... params) {
                    // params[0] is the song's list position and params[1] is the id of the tapped
                    // view; musicId is read first so every case acts on that song.
                    final int index = (int) params[0];
                    int id = (int) params[1];
                    final String musicId = PlayerService.data.get(index).id;
                    switch (id) {
                        case R.id.ftv_more://打开更多
                            // Only on-screen rows exist as children, so child i holds position
                            // getFirstVisiblePosition() + i; with the first visible row at 10, a
                            // tap on song 12 matches child 2.
                            for (int i = 0; i < listview.getChildCount(); i++) {
                                View itemView = listview.getChildAt(i);
                                final SpreadOutLayout spreadOutLayout = (SpreadOutLayout) itemView.findViewById(R.id.spreadOutLayout);
                                if (i == (index - listview.getFirstVisiblePosition())) {//打开当前点到的
                                    // Sets the download label by whether the song's file is
                                    // already stored.
                                    if (Data.haveMusicFile(getActivity(), musicId)) {
                                        ((IconFontTextView) itemView.findViewById(R.id.ftv_download)).setText("\ue659 删除下载");
                                    } else ((IconFontTextView) itemView.findViewById(R.id.ftv_download)).setText("\ue69f 下载");
                                    // The listener is set again on each open: it turns the more
                                    // icon by progress * 180 degrees and scrolls the list to the
                                    // row.
                                    spreadOutLayout.setOnSpreadListener(new SpreadOutLayout.OnSpreadListener() {
                                        @Override
                                        public void onSpread(float progress) {
                                            itemView.findViewById(R.id.ftv_more).setRotation(progress * 180);
                                            listview.smoothScrollToPosition(index);
                                        }
                                    });

                                    // A second tap on the same row folds its panel back.
                                    if (spreadOutLayout.isOpen()) {
                                        spreadOutLayout.close(true);
                                    } else {
                                        spreadOutLayout.open(true);
                                    }
                                } else {//关闭其他的
                                    // Every other visible row is folded, so at most one visible
                                    // row stays open.
                                    spreadOutLayout.close(true);
                                }
                            }
                            break;
                        case R.id.ftv_download://下载歌
                            // A stored file is deleted and its progress set back to 0; the tapped
                            // row is on screen, so its child exists for the label change.
                            if (Data.haveMusicFile(getActivity(), musicId)) {
                                ((IconFontTextView) listview.getChildAt(index - listview.getFirstVisiblePosition()).findViewById(R.id.ftv_download)).setText("\ue69f 下载");

                                Data.removeMusicFile(getActivity(), musicId);
                                PlayerService.data.get(index).progress = 0f;
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getActivity(), "正在下载", Toast.LENGTH_SHORT).show();
                                // Progress 0 shows the starting state until the first
                                // DOWN_PROGRESS event brings a real value.
                                PlayerService.data.get(index).progress = 0f;//展示初始状态

                                adapter.notifyDataSetChanged();

                                // The request asks for an mp3 address for this id; the reply body
                                // is used as the download address.
                                String uri = ApiUrl.ANTI + musicId + "&format=mp3&response=url";
                                // Gives DownloadManager the task that posts DOWN_PROGRESS events
                                // for this fragment.
                                DownloadManager.setTimerTask(timerTask);
                                StringRequest stringRequest = new StringRequest(uri, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The file name is the song id plus everything from the
                                        // last dot of the reply: a reply ending "song.mp3" for id
                                        // 42 gives "42.mp3". A reply with no dot gives null, and
                                        // one whose last dot comes before a slash gives a name
                                        // containing "/".
                                        int dot = response.lastIndexOf('.');
                                        String fileName = dot < 0 ? null : musicId + response.substring(dot);
                                        // A bad name stores -1, the same value the error listener
                                        // stores, redraws the row and asks the user to retry.
                                        if (!isPlainFileName(fileName)) {
                                            Log.e(TAG, "获取地址失败 " + response);
                                            PlayerService.data.get(index).progress = -1f;
                                            adapter.notifyDataSetChanged();
                                            Toast.makeText(getActivity(), "下载失败，请重试", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Saves into Data.getFileDir under the checked name.
                                        DownloadManager.downloadFile(response,
                                                Data.getFileDir(getActivity()),
                                                fileName);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, "获取地址失败 " + error);
                                        PlayerService.data.get(index).progress = -1f;
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getActivity(), "下载失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                );

                                MainActivity.rQ.add(stringRequest);
                            }
                            break;
                        case R.id.ftv_addtomy:
                            // A user id of 0 is handled as not logged in.
                            if (User.getId(getActivity()) == 0) {
                                Toast.makeText(getActivity(), "你未登录，不能添加", Toast.LENGTH_SHORT).show();
                            } else {
                                // The popup lists the user's own playlists; the picked
                                // MyPlaylistItem's id is the target playlist.
                                MyListPopupWindow.show(getActivity(), view, new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//点击了一项
                                        int pid = ((MyPlaylistItem) parent.getAdapter().getItem(position)).id;//myplaylistId
                                        // The URI carries user id, auth, target playlist id and
                                        // song id; any reply body counts as success.
                                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.ADDMUSICTOPLAYLIST,
                                                User.getId(getActivity()), User.getAuth(getActivity()), pid, musicId), null, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Toast.makeText(getActivity(), "添加失败，请重试", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        MainActivity.rQ.add(jsonObjectRequest);
                                    }
                                });

                            }

                            break;
                    }
                }
            });
        }
    }

    /**
     * Accepts only a single path component: null, empty, any '/' or '\\', a NUL character, "." and
     * ".." are refused. "42.mp3" passes; "42.com/x" fails.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.equals(".") && !name.equals("..");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_play, container, false);
        // The layout was just inflated, so initView must bind its views again rather than only
        // repaint.
        inited = false;
        // The recommendation grid is built whether or not a playlist is already chosen.
        initLeftView(view);

        // Without a playlist only the grid is usable; the player pane is built later by a grid
        // pick or by in().
        if (PlayerService.playlistInfo == null) {//隐藏左滑动
            sliderLinearLayout = (SliderLinearLayout) view.findViewById(R.id.sliderLinearLayout);
            sliderLinearLayout.setSecondViewHide(true);
        } else {
            initView(view);
        }
        return view;
    }

    private void initLeftView(final View view) {
        tv_title_l = (TextView) view.findViewById(R.id.tv_title_l);
        gridView = (GridView) view.findViewById(R.id.gridview);
        sliderLinearLayout = (SliderLinearLayout) view.findViewById(R.id.sliderLinearLayout);

        adapter_gridview = new ListViewAdapter(getActivity(), data, new ImplMappingPlaylistGridView(), R.layout.item_playlist_gridview, R.id.iv_title, R.id.iv_name, R.id.tv_info, R.id.im_user);
        gridView.setAdapter(adapter_gridview);
        ftv_refresh_l = (IconFontTextView) view.findViewById(R.id.ftv_refresh_l);
        ftv_refresh_l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGridView();
            }
        });

        // Loads recommendations as soon as the grid exists; the refresh icon repeats this on
        // demand.
        loadGridView();


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view1, int position, long id) {
                // The first pick creates the playlist and builds the player view. Later picks only
                // open the slider.
                if (PlayerService.playlistInfo == null) {
                    // initView needs playlistInfo in place, so the object is created and its id
                    // set before the call.
                    PlayerService.playlistInfo = new PlaylistInfo();
                    PlayerService.playlistInfo.id = data.get(position).id;
                    // Passes the root view captured by initLeftView, which holds both panes.
                    initView(view);
                    sliderLinearLayout.setSecondViewHide(false);
                } else sliderLinearLayout.open();

                // Set in both branches; the null bitmap makes reLoadFromLocal fetch the new cover,
                // and autoPlay makes loadPlayList start the first song.
                PlayerService.playlistInfo.id = data.get(position).id;
                PlayerService.playlistInfo.bitmap = null;
                autoPlay = true;
                load();
            }
        });
    }

    /**
     * Asks for recommendations with arguments 0 and 8; the title reads loading and the refresh
     * icon spins until either listener stops it.
     */
    private void loadGridView() {
        tv_title_l.setText("正在加载推荐...");
        ViewRotater.rotate(ftv_refresh_l, true);
        JsonArrayRequest request = new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETFINDLIST, 0, 8), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<PlaylistItem> ps = JsonUtil.toPlayList(response);
                // Replaced in place because adapter_gridview holds this same list object.
                data.clear();
                data.addAll(ps);
                Log.e(TAG, "onResponse " + ps.size());
                adapter_gridview.notifyDataSetChanged();
                tv_title_l.setText("推荐");
                ViewRotater.rotate(ftv_refresh_l, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tv_title_l.setText("加载失败，请重试");
                ViewRotater.rotate(ftv_refresh_l, false);
            }
        });
        MainActivity.rQ.add(request);
    }

    /**
     * Flips the icon at once while the flag keeps its old value, so the URL picks REMOVECOLLECT
     * for a collected playlist and ADDCOLLECT otherwise. The button stays disabled until a reply
     * so a second request cannot overlap.
     */
    private void doCollect() {
        if (User.getId(getActivity()) == 0)
            Toast.makeText(getActivity(), "你未登录，不能收藏歌单，快去 [我] 登录吧", Toast.LENGTH_SHORT).show();
        else {
            setCollectView(!PlayerService.playlistInfo.collected);
            v_like.setEnabled(false);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(ApiUrl.makeUri(PlayerService.playlistInfo.collected ? ApiUrl.REMOVECOLLECT : ApiUrl.ADDCOLLECT, PlayerService.playlistInfo.id, User.getId(getActivity()), User.getAuth(getActivity())), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("state").equals("ok")) {
                            // Only an "ok" state flips the flag and moves the count; with "12"
                            // shown and the flag going to true, the count becomes 13.
                            PlayerService.playlistInfo.collected = !PlayerService.playlistInfo.collected;
                            tv_likecount.setText("" + (Integer.parseInt(tv_likecount.getText().toString()) + (PlayerService.playlistInfo.collected ? 1 : -1)));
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
                    // The flag is unchanged here, so it names the action that failed, and
                    // refreshCollect undoes the early icon flip.
                    Toast.makeText(getActivity(), (PlayerService.playlistInfo.collected ? "取消收藏失败" : "添加收藏失败") + "，请稍后再试", Toast.LENGTH_SHORT).show();
                    refreshCollect();
                    v_like.setEnabled(true);
                }
            });

            MainActivity.rQ.add(jsonObjectRequest);
        }
    }

    /**
     * Paints the icon from the stored flag, dropping any early flip doCollect made.
     */
    private void refreshCollect() {
        setCollectView(PlayerService.playlistInfo.collected);
    }

    public void setCollectView(boolean collected) {
        // Expects v_like to be a LinearLayout whose second child is an IconFontTextView; the flag
        // picks one of two glyph codes.
        IconFontTextView iconFontTextView = (IconFontTextView) ((LinearLayout) v_like).getChildAt(1);
        iconFontTextView.setChar(collected ? 0xe64b : 0xe64c);
    }

    /**
     * 将歌单信息在服务器加载下来
     */
    private void load() {
        // An id of -1 means there is nothing to fetch.
        if (PlayerService.playlistInfo.id == -1)
            return;
        // loadPlayList's listeners stop this spin; an error on the collected query in loadinfo
        // stops it too.
        ViewRotater.rotate(ftv_refresh, true);

        // Both sets of requests go out together and their replies may arrive in either order.
        loadPlayList();
        loadinfo();
    }

    /**
     * 接受事件
     */
    public void onEventMainThread(MEven mEven) {
        // greenrobot EventBus calls onEventMainThread on the main thread for each posted MEven, so
        // views can be touched directly.
        if (mEven.type == MEven.Type.UPDATE_LOAD_STATE) {
            int index = PlayerService.musicIndex;
            for (SongListItem songListItem : PlayerService.data) {

                // With musicIndex -1 states are left as they are; otherwise the song whose id
                // equals musicId gets playState and every other song is cleared.
                if (index != -1) {//-1表示没有播放，所以还是其他状态

                    if (songListItem.id.equals(PlayerService.musicId)) {//正在播放的歌
                        songListItem.state = PlayerService.playState;
                    } else {
                        songListItem.state = "";
                    }
                }

                // A stored song takes DownloadManager's progress while it is tracked there, or 1
                // when it is not.
                if (Data.haveMusicFile(getActivity(), songListItem.id)) {
                    Float f = DownloadManager.getProgressById(songListItem.id);
                    if (f != null)
                        songListItem.progress = f;
                    else songListItem.progress = 1f;
                }
            }
            adapter.notifyDataSetChanged();

            updataPlaying();

        } else if (mEven.type == MEven.Type.UPDATE_PLAY_TIME) {
            // UPDATE_PLAY_TIME events must carry a Float; any other object fails this cast.
            float f = (float) mEven.object;
            playing_name.setProgress(f);

        } else if (mEven.type == MEven.Type.DOWN_PROGRESS) {//下载的进度

            // Only songs DownloadManager reports on are updated; the others keep their progress.
            for (SongListItem songListItem : PlayerService.data) {
                Float f = DownloadManager.getProgressById(songListItem.id);
                if (f != null) {
                    songListItem.progress = f;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the now-playing bar from PlayerService; song text changes only for a valid index,
     * so with 5 songs an index of 5 leaves the text alone.
     */
    public void updataPlaying() {
        int index = PlayerService.musicIndex;
        String state = PlayerService.playState;

        // Seeking starts enabled and is turned off for an empty state or any state other than
        // playing or paused.
        playing_name.setCanSeek(true);

        if (PlayerService.data.size() > index && index >= 0) {
            SongListItem songListItem = PlayerService.data.get(index);
            playing_name.setText(songListItem.name);//歌名
            tv_name.setText(songListItem.songer);//歌手
            tv_songname.setText(songListItem.name);//歌名
        }
        ftv_play.setAlpha(1f);
        playing_layout.setVisibility(View.VISIBLE);
        tv_name.setVisibility(View.VISIBLE);
        if (state.equals("正在播放")) {
            ftv_play.setChar(0xe750);
        } else if (state.equals("暂停")) {
            ftv_play.setChar(0xe62d);
        } else if (state.equals("")) {
            playing_name.setCanSeek(false);
            playing_layout.setVisibility(View.GONE);
            tv_name.setVisibility(View.GONE);
            tv_songname.setText("没有什么正在播放...");
        } else {
            // Any other state, such as loading, keeps the bar but dims the play button to 0.3.
            playing_name.setCanSeek(false);
            ftv_play.setAlpha(0.3f);
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Set first so checkState reads the tapped song's state; when it returns true the tap
            // only pauses, resumes or is ignored.
            PlayerService.musicIndex = position;
            if (checkState())//改为播放或暂停
                return;
            String url = PlayerService.data.get(position).mp3url;

            if (url != null) {
                // An address of length 0 or 1 posts "playList" with musicIndex already set.
                // Otherwise the address follows "playUrl:". A null address posts nothing.
                if (url.length() <= 1) {
                    MEven mEven = new MEven();
                    mEven.type = MEven.Type.CONTROLL_PLAYER;
                    mEven.object = "playList";
                    PlayerService.eventBus.post(mEven);
                } else {
                    MEven mEven = new MEven();
                    mEven.type = MEven.Type.CONTROLL_PLAYER;
                    mEven.object = "playUrl:" + url;
                    PlayerService.eventBus.post(mEven);
                }
            }
        }
    };

    /**
     * 下一首
     */
    private void playNext() {
        // Posts "next"; choosing the next song is left to the receiver of PlayerService.eventBus.
        MEven mEven = new MEven();
        mEven.type = MEven.Type.CONTROLL_PLAYER;
        mEven.object = "next";
        PlayerService.eventBus.post(mEven);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves every button and is dispatched by view id.
            switch (v.getId()) {
                case R.id.ftv_play:
                    checkState();
                    break;
                case R.id.ftv_back:
                    if (sliderLinearLayout.isOpened()) sliderLinearLayout.close();
                    else sliderLinearLayout.open();
                    break;
                case R.id.ftv_playnext:
                    playNext();
                    break;
                case R.id.v_comment:
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    // CommentActivity gets the current playlist id as "pid".
                    intent.putExtra("pid", PlayerService.playlistInfo.id);
                    getActivity().startActivity(intent);
                    break;
                case R.id.v_like:
                    doCollect();
                    break;
                case R.id.ivff:
                    // A uid of 0 leaves no user page to open.
                    if (PlayerService.playlistInfo != null && PlayerService.playlistInfo.uid != 0) {
                        Intent userIntent = new Intent(getActivity(), UserActivity.class);
                        userIntent.putExtra("id", PlayerService.playlistInfo.uid);
                        getActivity().startActivity(userIntent);
                    }
                    break;
                case R.id.ftv_refresh:
                    load();
                    break;
            }
        }
    };

    /**
     * Returns true when the tap was handled: a playing song is paused, a paused one resumed, and a
     * loading one ignored. It returns false for musicIndex -1, a null state or any other state,
     * and the caller then starts playback.
     */
    private boolean checkState() {
        int index = PlayerService.musicIndex;
        if (index != -1) {
            String state = PlayerService.data.get(index).state;
            if (state == null) return false;

            if (state.equals("正在播放")) {
                MEven mEven = new MEven();
                mEven.type = MEven.Type.CONTROLL_PLAYER;
                mEven.object = "pause";
                PlayerService.eventBus.post(mEven);
                return true;
            } else if (state.equals("暂停")) {
                MEven mEven = new MEven();
                mEven.type = MEven.Type.CONTROLL_PLAYER;
                mEven.object = "play";
                PlayerService.eventBus.post(mEven);
                return true;
            } else if (state.equals("正在加载")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Id of the playlist whose cover reLoadFromLocal last handled; reLoadFromLocal sets it to 0
     * when the cover is not a .png.
     */
    int nowPlayListId = -1;

    /**
     * 从本地恢复
     */
    public void reLoadFromLocal() {
        // Nothing is painted until loadinfo has supplied headpic.
        if (getActivity() == null || PlayerService.playlistInfo.headpic == null)
            return;
        DownloadManager.setTimerTask(timerTask);
        if (nowPlayListId != PlayerService.playlistInfo.id) {
            nowPlayListId = PlayerService.playlistInfo.id;
            // Only a cover whose address contains ".png" is fetched as a 150 by 150 ARGB_4444
            // bitmap into playlistInfo; an existing bitmap is reused.
            if (PlayerService.playlistInfo.headpic.toString().contains(".png")) {
                if (PlayerService.playlistInfo.bitmap == null) {
                    MainActivity.rQ.add(new ImageRequest(
                            PlayerService.playlistInfo.headpic.toString(),
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    PlayerService.playlistInfo.bitmap = bitmap;
                                    // The page may have been left before the cover came.
                                    if (getActivity() != null)
                                        ((MainActivity) getActivity()).reLoadStateBar();
                                }
                            }, 150, 150, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }));
                } else ((MainActivity) getActivity()).reLoadStateBar();
            } else {
                // For a non-png cover the stored id drops to 0, so each later call comes through
                // this branch again and clears the view.
                if (nowPlayListId != 0) {//不是png图片，则加载初始图片
                    nowPlayListId = 0;
                    draweeView.setImageURI(null);//先清除
                    ((MainActivity) getActivity()).reLoadStateBar();
                }
            }
        } else {
            if (PlayerService.playlistInfo.headpic.toString().contains(".png") && PlayerService.playlistInfo.bitmap == null) {
                MainActivity.rQ.add(new ImageRequest(
                        PlayerService.playlistInfo.headpic.toString(),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                PlayerService.playlistInfo.bitmap = bitmap;
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).reLoadStateBar();
                            }
                        }, 150, 150, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }));
            }
        }

        // The song count comes from PlayerService.data, so it shows however many songs are loaded
        // when this runs.
        draweeView.setImageURI(PlayerService.playlistInfo.headpic);
        tv_title.setText(PlayerService.playlistInfo.title);
        tv_title_2.setText("来自" + PlayerService.playlistInfo.uname + "的歌单 一共" + PlayerService.data.size() + "首歌");
        tv_info.setText(PlayerService.playlistInfo.info);
        tv_likecount.setText("" + PlayerService.playlistInfo.likecount);
        tv_commentcount.setText("" + PlayerService.playlistInfo.commentcount);
        tv_time.setText(PlayerService.playlistInfo.time);

        refreshCollect();//刷新收藏

        // This fragment receives the event itself, so rows and the now-playing bar refresh after
        // every repaint.
        MEven m = new MEven();
        m.type = MEven.Type.UPDATE_LOAD_STATE;//通知更新加载状态
        EventBus.getDefault().post(m);
    }


    /**
     * Copies server fields into the shared playlistInfo instead of replacing it, so id, bitmap and
     * the collected flag survive, then repaints.
     */
    public void loadinfo() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(ApiUrl.GETPLAYLISTINFONOTADD + PlayerService.playlistInfo.id, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                PlaylistInfo playlistInfo = JsonUtil.toPlaylistInfo(response);
                PlayerService.playlistInfo.title = playlistInfo.title;
                PlayerService.playlistInfo.uname = playlistInfo.uname;
                PlayerService.playlistInfo.info = playlistInfo.info;
                PlayerService.playlistInfo.likecount = playlistInfo.likecount;
                PlayerService.playlistInfo.commentcount = playlistInfo.commentcount;
                PlayerService.playlistInfo.time = playlistInfo.time;
                PlayerService.playlistInfo.headpic = playlistInfo.headpic;
                PlayerService.playlistInfo.uid = playlistInfo.uid;
                reLoadFromLocal();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error " + error.toString());
            }
        });
        MainActivity.rQ.add(jsonObjectRequest);

        // The collected flag is only asked for when a user is logged in; a "result" of "1" means
        // collected.
        if (User.getId(getActivity()) != 0) {
            jsonObjectRequest = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.GETCOLLECTED, PlayerService.playlistInfo.id, User.getId(getActivity())), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        PlayerService.playlistInfo.collected = response.getString("result").equals("1");
                        refreshCollect();
                    } catch (JSONException e) {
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
            MainActivity.rQ.add(jsonObjectRequest);
        }
    }

    public void loadPlayList() {
        // Replaces PlayerService.data in place on success, so the list adapter and the player see
        // the same songs.
        JsonArrayRequest request = new JsonArrayRequest(ApiUrl.GETPLAYLIST + PlayerService.playlistInfo.id, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<SongListItem> ss = JsonUtil.toSongList(response);

                // Copies the player state onto the song now playing and marks every stored song.
                for (SongListItem s : ss) {//是否正在播放的状态
                    // The playing song is matched by id, not by position, because the new list may
                    // order songs differently.
                    if (s.id.equals(PlayerService.musicId)) {
                        s.state = PlayerService.playState;
                    }
                    if (Data.haveMusicFile(getActivity(), s.id)) {
                        s.progress = 1f;
                    }
                }

                PlayerService.data.clear();
                PlayerService.data.addAll(ss);
                adapter.notifyDataSetChanged();

                // An empty list shows a message in place of rows and never starts playback.
                if (ss.size() == 0) {//没有数据时的提示
                    listview.setMsg("暂无歌曲");
                    listview.setShowMsg(true);
                } else {
                    listview.setShowMsg(false);
                    if (autoPlay) {
                        autoPlay = false;
                        // Starts from the first song; the player reads musicIndex when it handles
                        // "playList".
                        PlayerService.musicIndex = 0;
                        MEven mEven = new MEven();
                        mEven.type = MEven.Type.CONTROLL_PLAYER;
                        mEven.object = "playList";
                        PlayerService.eventBus.post(mEven);
                    }
                }

                ViewRotater.rotate(ftv_refresh, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error " + error.toString());
                Toast.makeText(getActivity(), "加载失败，请重试", Toast.LENGTH_SHORT).show();
                ViewRotater.rotate(ftv_refresh, false);
            }
        });

        MainActivity.rQ.add(request);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A new view registers again in initView.
        EventBus.getDefault().unregister(this);
    }
}
