/*
 * Publishes a new playlist (tag 0) or edits an existing one (tag 1, with pid, title and info taken
 * from the intent extras). The song list lives in data and is shown through the adapter; the
 * adapter reports removals, and songs picked in SearchSongActivity come back through
 * onActivityResult. The add button's label also acts as the load state: loadPlayList changes it,
 * and both the click handler and doUpload check its prefix before acting. doUpload joins the song
 * ids and sends one GET request through MainActivity.rQ, and isUploading blocks repeats until a
 * response or error arrives.
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MyPlaylistFragment;
import com.solratia.smusic.player.PlayerService;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.tool.ViewRotater;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.IconFontTextView;
import com.solratia.smusic.view_tool.ImplMappingAddSongList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布,编辑歌单界面
 */
public class UpLoadPlaylistActivity extends Activity {
    ListView listView;
    Button btn_add;
    IconFontTextView ftv_back;
    IconFontTextView ftv_upload;
    TextView tv_title;
    EditText edit_info;
    EditText edit_title;
    ListViewAdapter adapter;

    /**
     * 标记 0  发布歌单
     * 1  编辑歌单
     */
    int tag = 0;
    /**
     * Server id of the playlist being edited; read only when tag is 1, otherwise it stays 0 and is
     * never sent.
     */
    int pid = 0;

    /**
     * Backing list shared with the adapter; it is changed in place with clear/addAll/remove, and
     * each change is followed by notifyDataSetChanged.
     */
    ArrayList<SongListItem> data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadplaylist);
        StatusBar.setColor(this, 0x20000000);

        // A missing extra gives 0, so the screen opens in publish mode.
        tag = getIntent().getIntExtra("tag", 0);
        tv_title = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ListViewAdapter(this, data, new ImplMappingAddSongList(), R.layout.item_myplaylist, R.id.iv_info, R.id.iv_title, R.id.ftv_remove);
        listView.setAdapter(adapter);
        adapter.setEvenLister(new ListViewAdapter.EvenLister() {
            @Override
            public void onEven(Object... objects) {
                // objects[0] holds the removed row's position; the (int) cast unboxes it so
                // remove(int index) is called rather than remove(Object).
                data.remove((int) objects[0]);
                adapter.notifyDataSetChanged();
            }
        });

        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        btn_add = (Button) findViewById(R.id.btn_add);
        ftv_upload = (IconFontTextView) findViewById(R.id.ftv_upload);
        edit_info = (EditText) findViewById(R.id.edit_info);
        edit_title = (EditText) findViewById(R.id.edit_title);

        btn_add.setOnClickListener(onClickListener);
        ftv_back.setOnClickListener(onClickListener);
        ftv_upload.setOnClickListener(onClickListener);

        // A tag other than 0 or 1 sets no title and loads nothing.
        if (tag == 0)
            tv_title.setText("发布歌单");
        else if (tag == 1) {
            pid = getIntent().getIntExtra("pid", 0);
            tv_title.setText("编辑歌单");
            edit_info.setText(getIntent().getStringExtra("info"));
            edit_title.setText(getIntent().getStringExtra("title"));
            // The playlist is fetched only in edit mode, after the fields are filled from the
            // extras.
            loadPlayList();
        }
    }


    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.ftv_back:
                    finish();
                    break;
                case R.id.btn_add:
                    // The label prefix picks the action: open search in the normal state, retry
                    // after a failed load. While loading, the label matches neither, so the click
                    // does nothing.
                    if (btn_add.getText().toString().startsWith("添加歌曲")) {
                        Intent intent = new Intent(UpLoadPlaylistActivity.this, SearchSongActivity.class);
                        // The current list is passed under key data, and request code 0 matches
                        // the check in onActivityResult.
                        intent.putExtra("data", data);
                        startActivityForResult(intent, 0);
                    } else if (btn_add.getText().toString().startsWith("加载失败")) {
                        loadPlayList();
                    }
                    break;
                case R.id.ftv_upload:
                    doUpload();
                    break;
            }
        }
    };

    /**
     * 获取歌单信息
     */
    public void loadPlayList() {
        // Changing the label first makes doUpload refuse and the add button ignore clicks until
        // this request finishes.
        btn_add.setText("正在加载歌单...");
        // The URL is GETPLAYLIST with pid appended; Volley delivers both callbacks on the main
        // thread, so they can touch the views directly.
        MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.GETPLAYLIST + pid, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<SongListItem> ss = JsonUtil.toSongList(response);
                // 标记正在播放的音乐
                for (SongListItem s : ss) {
                    if (s.id.equals(PlayerService.musicId)) {
                        s.state = PlayerService.playState;
                        break;
                    }
                }
                // Clearing before adding replaces the list, so a retry after failure does not
                // duplicate songs.
                data.clear();
                data.addAll(ss);
                adapter.notifyDataSetChanged();

                // Restoring this label re-enables both adding songs and uploading.
                btn_add.setText("添加歌曲");

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error " + error.toString());
                // This label starts with the retry prefix checked in the btn_add case, so tapping
                // the button reloads.
                btn_add.setText("加载失败,点击重新加载");
            }
        }));
    }

    /**
     * Set just before the upload request and cleared in both of its callbacks, so a second tap
     * while a request is pending is ignored.
     */
    boolean isUploading = false;

    String TAG = "zl";

    /**
     * 发布歌单信息
     */
    private void doUpload() {

        // Requires the normal label, so an edit cannot be sent while the list is loading or after
        // its load has failed.
        if (!btn_add.getText().toString().startsWith("添加歌曲")) {
            Toast.makeText(this, "请等待歌单刷新", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isUploading)
            return;

        String title = edit_title.getText().toString();
        String info = edit_info.getText().toString();

        if (title.length() == 0 || info.length() == 0) {
            Toast.makeText(this, "标题或心情不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Joins the ids with commas: ids 3, 7 and 9 build ",3,7,9", and the leading comma is cut
        // to give "3,7,9". An empty list leaves "".
        String musics = "";
        for (SongListItem songListItem : data) {
            musics += "," + songListItem.id;
        }
        if (musics.length() > 0)
            musics = musics.substring(1);

        isUploading = true;

        ViewRotater.rotate(ftv_upload, true);
        String url;

        // Edit mode sends pid ahead of the user id and auth; publish mode has no playlist id to
        // send.
        if (tag == 1) {
            url = ApiUrl.makeUri(ApiUrl.UPDATEPLAYLIST, pid, User.getId(this), User.getAuth(this), title, info, musics);
        } else {
            url = ApiUrl.makeUri(ApiUrl.ADDPLAYLIST, User.getId(this), User.getAuth(this), title, info, musics);
        }

        // A null request body makes Volley send this JsonObjectRequest as a GET.
        MainActivity.rQ.add(new JsonObjectRequest(
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The flag and spinner are reset before parsing, so a malformed response
                        // cannot leave the upload locked.
                        isUploading = false;
                        ViewRotater.rotate(ftv_upload, false);
                        try {
                            // get returns an Object, and equals matches only the string "ok". A
                            // missing state key throws JSONException, which is only printed, and
                            // the screen stays open.
                            if (response.get("state").equals("ok")) {
                                Toast.makeText(UpLoadPlaylistActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                                finish();
                                MyPlaylistFragment.newInstance().loadListView();  //更新列表
                            } else {
                                Toast.makeText(UpLoadPlaylistActivity.this, "上传失败，请重新登陆", Toast.LENGTH_SHORT).show();
                                Log.i(TAG, "onResponse " + response);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UpLoadPlaylistActivity.this, "上传失败，网络错误", Toast.LENGTH_SHORT).show();
                isUploading = false;
                ViewRotater.rotate(ftv_upload, false);
                Log.i(TAG, "onErrorResponse " + error);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 0 with RESULT_CANCELED is applied, so the search screen must return its
        // list under that code.
        if (requestCode == 0 && resultCode == RESULT_CANCELED) {
            if (data != null) {
                // The returned list replaces the current one completely instead of being merged
                // into it.
                ArrayList<SongListItem> songs = data.getParcelableArrayListExtra("data");
                this.data.clear();
                this.data.addAll(songs);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
