/*
 * Shows one user's profile and public playlists, with the user id taken from the "id" extra. load
 * starts the refresh spinner and fires the playlist request and loadinfo. loadinfo fetches the
 * profile and, when the shown user is not the logged-in one, that user's follow status. The follow
 * button stays disabled until refreshFollow runs with a known status; doFollow then toggles the
 * follow on the server and flips followed on success. Tapping a playlist opens PlayListActivity,
 * and refresh clicks reload everything.
 */
package com.solratia.smusic.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.MyPlaylistItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.tool.MyBlur;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.tool.ViewRotater;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.IconFontTextView;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view_tool.ImplMappingMySongList;
import com.solratia.smusic.view_tool.ListViewAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends FragmentActivity {
    MsgListView listview;
    SimpleDraweeView draweeView;
    IconFontTextView ftv_back;
    IconFontTextView ftv_refresh;
    IconFontTextView ftv_follow;
    TextView tv_title;
    TextView tv_u_name;
    TextView tv_id;
    ListViewAdapter adapter;
    View mainView;
    /**
     * -1 means no user was passed; load then sends no requests.
     */
    int id = -1;
    /**
     * Set from the GETFOLLOWED response and flipped after each successful doFollow; it picks both
     * the endpoint and the button label.
     */
    boolean followed = false;// 是否已经关注
    String TAG = "zl";

    List<MyPlaylistItem> data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        StatusBar.setColor(this, 0x20000000);

        id = getIntent().getIntExtra("id", -1);

        mainView = findViewById(android.R.id.content);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_u_name = (TextView) findViewById(R.id.tv_u_name);
        tv_id = (TextView) findViewById(R.id.tv_id);
        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        ftv_follow = (IconFontTextView) findViewById(R.id.ftv_follow);
        ftv_refresh = (IconFontTextView) findViewById(R.id.ftv_refresh);
        listview = (MsgListView) findViewById(R.id.listView);
        draweeView = (SimpleDraweeView) findViewById(R.id.ivff);
        adapter = new ListViewAdapter(this, data, new ImplMappingMySongList(), R.layout.item_myplaylist, R.id.iv_title, R.id.iv_info);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        // Message clicks use the same listener as the toolbar buttons; see the listView case
        // below.
        listview.setOnMsgClickListener(onClickListener);

        ftv_back.setOnClickListener(onClickListener);
        ftv_refresh.setOnClickListener(onClickListener);
        ftv_follow.setOnClickListener(onClickListener);
        // Stays disabled until refreshFollow runs. On the user's own profile the status request is
        // never sent, so the button is never enabled.
        ftv_follow.setEnabled(false);

        load();

        // Set after load() has started. loadinfo may later pass the avatar URL to
        // MyBlur.blurToView for this same view.
        mainView.setBackgroundResource(R.mipmap.bg_blur);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ftv_back:
                    finish();
                    break;
                case R.id.ftv_refresh:
                    load();
                    break;
                // Reloads when the clicked view carries the list's id, e.g. after the list shows
                // its failure message.
                case R.id.listView:
                    load();
                    break;
                case R.id.ftv_follow:
                    doFollow();
                    break;
            }
        }
    };

    private void doFollow() {
        // Disabled for the duration of the request so a second tap cannot send a duplicate toggle;
        // both callbacks enable it again.
        ftv_follow.setEnabled(false);
        JsonObjectRequest request =
                new JsonObjectRequest(ApiUrl.makeUri(followed ? ApiUrl.REMOVEFOLLOW : ApiUrl.ADDFOLLOW, id, User.getId(this), User.getAuth(this)), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only state "ok" flips followed. Any other state, or a parse
                            // exception, leaves it unchanged and just re-enables the button.
                            if (response.getString("state").equals("ok")) {
                                followed = !followed;
                                Toast.makeText(UserActivity.this, followed ? "关注成功" : "取消关注成功", Toast.LENGTH_SHORT).show();
                                refreshFollow();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ftv_follow.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // followed has not changed on error, so the message names the action that
                        // failed: unfollow when followed is true, follow otherwise.
                        Toast.makeText(UserActivity.this, (followed ? "取消关注失败" : "关注失败") + "，请稍后再试", Toast.LENGTH_SHORT).show();
                        ftv_follow.setEnabled(true);
                    }
                });
        MainActivity.rQ.add(request);
    }

    private void load() {
        if (id != -1) {
            // Started once per load. Only the profile request's callbacks, or a follow-status
            // error, stop it; the playlist request never does.
            ViewRotater.rotate(ftv_refresh, true);
            loadPlayList();
            loadinfo();
        }
    }

    public void loadinfo() {
        MainActivity.rQ.add(new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.GETUSERINFO, id), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String imgurl = response.getString("headpic");
                    // An empty headpic leaves both the avatar view and the background unchanged.
                    if (imgurl != null && !imgurl.isEmpty()) {
                        draweeView.setImageURI(Uri.parse(ApiUrl.PICBASE + imgurl));
                        MyBlur.blurToView(mainView, ApiUrl.PICBASE + imgurl);
                    }
                    tv_title.setText(response.getString("name") + "的歌单");
                    tv_u_name.setText(response.getString("name"));
                    tv_id.setText("ID:" + response.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the spinner stops even when a field is missing and parsing
                // throws.
                ViewRotater.rotate(ftv_refresh, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ViewRotater.rotate(ftv_refresh, false);
            }
        }));

        // Follow status is checked only for other users, since the shown id is compared with the
        // logged-in id.
        if (User.getId(this) != id) {
            MainActivity.rQ.add(new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.GETFOLLOWED, id, User.getId(this)), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only the string "1" counts as followed; any other result value means not
                        // followed.
                        followed = response.getString("result").equals("1");
                        refreshFollow();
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
            }));
        }
    }

    private void refreshFollow() {
        ftv_follow.setEnabled(true);
        // Also enables the button, so this is the point where following becomes possible after a
        // status is known.
        ftv_follow.setText(followed ? "取消关注" : "\uE767 添加关注");
    }

    /**
     * 获取歌单信息
     */
    public void loadPlayList() {
        listview.setMsg("正在加载，请稍后");
        listview.setShowMsg(true);

        // Passes the user id, 0 and Data.ListSize to the GETUSERPLAYLIST URL builder.
        MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETUSERPLAYLIST, id, 0, Data.ListSize),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<MyPlaylistItem> ss = JsonUtil.toMyPlayList(response);
                        // Replaces rather than appends, so repeated refreshes do not duplicate
                        // rows.
                        data.clear();
                        data.addAll(ss);
                        adapter.notifyDataSetChanged();

                        // An empty result shows a message instead of a blank list.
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
                // With this message showing, a message click goes to onClickListener and calls
                // load again.
                listview.setMsg("加载失败，点击刷新");
                listview.setShowMsg(true);
            }
        }));
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(UserActivity.this, PlayListActivity.class);
            // The callback's id parameter hides the activity's id field and is not used; the extra
            // is the tapped playlist's own id.
            intent.putExtra("id", data.get(position).id);
            startActivity(intent);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
