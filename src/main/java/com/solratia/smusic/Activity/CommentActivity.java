/*
 * Shows the comment thread of the post whose id arrives as the "pid" Intent extra, and lets the
 * user add, reply to and delete comments. The data list is the one ListViewAdapter renders, so
 * every request callback edits data and then calls notifyDataSetChanged. loadComment replaces the
 * whole list, while a delete removes one entry in place. Replies are tracked in atid, which is set
 * when a comment row is tapped and cleared by a TextWatcher once the input no longer begins with
 * the reply prefix. All requests go through the shared queue MainActivity.rQ, and the refresh icon
 * spins while a load or post is pending.
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.CommentListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.tool.ViewRotater;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.IconFontTextView;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view.MyDialog;
import com.solratia.smusic.view_tool.ImplMappingCommentList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {
    MsgListView listView;
    IconFontTextView ftv_back;
    IconFontTextView ftv_refresh;
    EditText edit_text;
    Button btn_upload;
    ListViewAdapter adapter;
    TextView tv_at;
    /**
     * The same list the adapter renders, cleared and refilled on each successful load.
     */
    ArrayList<CommentListItem> data = new ArrayList<CommentListItem>();

    /**
     * Post id taken from the Intent, or 0 when the extra is missing.
     */
    int pid = 0;
    /**
     * Id of the user being replied to, sent with a new comment; 0 means a plain comment.
     */
    int atid = 0;

    /**
     * One listener shared by the back, refresh and publish buttons, which dispatches on the
     * clicked view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ftv_back:
                    finish();
                    break;
                case R.id.ftv_refresh:
                    loadComment();
                    break;
                case R.id.btn_upload:
                    doComment();
                    break;
            }
        }
    };

    String TAG="zl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        StatusBar.setColor(this, 0x20000000);

        pid = getIntent().getIntExtra("pid", 0);

        tv_at = (TextView) findViewById(R.id.tv_at);
        ftv_refresh = (IconFontTextView) findViewById(R.id.ftv_refresh);
        listView = (MsgListView) findViewById(R.id.listView);
        // The trailing ids are the row views handed to ListViewAdapter. The ftv_remove and
        // v_comment ids among them are the ones the event listener below checks for.
        adapter = new ListViewAdapter(this, data, new ImplMappingCommentList(), R.layout.item_commentlist,
                R.id.tv_u_name, R.id.im_user, R.id.tv_text, R.id.tv_time, R.id.tv_num, R.id.ftv_remove, R.id.v_comment);
        listView.setAdapter(adapter);

        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        btn_upload = (Button) findViewById(R.id.btn_upload);
        edit_text = (EditText) findViewById(R.id.edit_text);

        edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the reply target as soon as the user edits away the reply prefix,
                // including when the box is emptied after a successful post.
                if (!s.toString().startsWith("回复")) {
                    setAtid(0);
                }
            }
        });


        ftv_back.setOnClickListener(onClickListener);
        ftv_refresh.setOnClickListener(onClickListener);

        btn_upload.setOnClickListener(onClickListener);

        adapter.setEvenLister(new ListViewAdapter.EvenLister() {
            @Override
            public void onEven(Object... objects) {
                // objects[0] is the row index into data, and objects[1] is the id of the view that
                // fired the event.
                final int index = (Integer) objects[0];

                int id = (Integer) (objects[1]);
                if (id == R.id.ftv_remove) {
                    // When a third value equals 0, only a hint toast asking for a long press is
                    // shown. Any other value, or no third value at all, opens the delete
                    // confirmation.
                    if (objects.length > 2) {
                        if (((int) (objects[2]) == 0)) {
                            Toast.makeText(CommentActivity.this, "长按删除", Toast.LENGTH_SHORT).show();
                        } else {
                            doRemoveComment(index);
                        }
                    } else {
                        doRemoveComment(index);
                    }

                } else if (id == R.id.v_comment) {
                    // The prefix is inserted before setAtid is called. Because the text then
                    // starts with the prefix, the TextWatcher does not reset atid to 0 on this
                    // edit.
                    edit_text.getText().insert(0, "回复" + data.get(index).name + " : ");
                    //回复的是被评论人的id
                    setAtid(data.get(index).uid);
                }
            }
        });

        loadComment();

        //游客
        if (User.getId(this) == 0) {
            btn_upload.setEnabled(false);
            edit_text.setHint("你未登录，不能发表评论，快去 [我] 登录吧");
            edit_text.setEnabled(false);
        }
    }

    /**
     * Keeps atid and the tv_at marker in step: the "@ " marker shows whenever a reply target is
     * set and is blanked at 0.
     */
    public void setAtid(int atid) {
        this.atid = atid;

        if (atid == 0) {
            tv_at.setText("");
        } else {
            tv_at.setText ("@ ");
        }
    }

    /**
     * 删除一条评论
     *
     * @param index 要删除的item的数据源中的index值
     */
    private void doRemoveComment(final int index) {
        // index is captured when the dialog opens. It is used again to pick the comment id and to
        // remove the row when the reply arrives.
        final MyDialog myDialog = new MyDialog(this, "确定删除此条评论？");
        myDialog.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dia_btn_ok:
                        // The dialog stays open showing only the progress title until a reply
                        // comes back, and each response path dismisses it.
                        myDialog.setTitle("  正在删除，请稍后");
                        myDialog.setShowTitleOnly(true);

                        JsonObjectRequest request = new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.REMOVECOMMENT,
                                data.get(index).id, User.getId(CommentActivity.this), User.getAuth(CommentActivity.this)),
                                null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getString("state").equals("ok")) {
                                        Toast.makeText(CommentActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                        // The row is removed locally instead of reloading the
                                        // whole list.
                                        data.remove(index);
                                        adapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(CommentActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                    // An unreadable reply falls back to a full reload, so the list
                                    // matches the server again.
                                    loadComment();
                                }
                                myDialog.dismiss();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(CommentActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                myDialog.dismiss();
                            }
                        });
                        MainActivity.rQ.add(request);
                        break;
                    // Any other button closes the dialog without sending anything.
                    default:
                        myDialog.dismiss();
                }

            }
        });
        myDialog.show();
    }

    /**
     * desc chooses between the GETCOMMENTSDESC and GETCOMMENTS endpoints. It is also written to
     * the static ImplMappingCommentList.desc before the request, so that flag keeps the last value
     * used until the next load.
     */
    private void loadComment(final boolean desc) {
        ViewRotater.rotate(ftv_refresh, true);

        ImplMappingCommentList.desc = desc;

        JsonArrayRequest request = new JsonArrayRequest(ApiUrl.makeUri(desc ? ApiUrl.GETCOMMENTSDESC : ApiUrl.GETCOMMENTS,
                pid), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<CommentListItem> commentListItems = JsonUtil.toCommentList(response);
                data.clear();
                data.addAll(commentListItems);
                adapter.notifyDataSetChanged();

                // An empty reply shows an invitation message in place of rows, and any later
                // non-empty load hides it again.
                if (data.size() == 0) {
                    listView.setMsg("暂无评论，快来评论吧");
                    listView.setShowMsg(true);
                } else {
                    listView.setShowMsg(false);
                }

                ViewRotater.rotate(ftv_refresh, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the old rows stay in data, and only the message overlay and the
                // spinner change.
                listView.setMsg("无法获取评论，请重试");
                listView.setShowMsg(true);
                ViewRotater.rotate(ftv_refresh, false);
            }
        });
        MainActivity.rQ.add(request);
    }

    /**
     * Plain refreshes from onCreate and from the refresh button always load in ascending order,
     * which undoes a descending load made after posting.
     */
    private void loadComment() {
        loadComment(false);
    }

    private void doComment() {
        String text = edit_text.getText().toString();
        // Only a fully empty input is rejected; whitespace-only text is sent as is.
        if (text.length() == 0) {
            Toast.makeText(this, "请写些东西再发布", Toast.LENGTH_SHORT).show();
        } else {
            ViewRotater.rotate(ftv_refresh, true);
            btn_upload.setEnabled(false);
            btn_upload.setText("正在发布");

            // pid, user id, auth, the text and atid are passed to ApiUrl.makeUri. The body is
            // null, so Volley sends a GET.
            JsonObjectRequest request = new JsonObjectRequest(ApiUrl.
                    makeUri(ApiUrl.ADDCOMMENT, pid, User.getId(this), User.getAuth(this), text, atid), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("state").equals("ok")) {
                            Toast.makeText(CommentActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                            //加载时置顶到最新发布的评论上
                            loadComment(true);
                            // On success the spinner is left running, and loadComment stops it
                            // when the reload finishes. Emptying the box also clears atid through
                            // the TextWatcher.
                            btn_upload.setEnabled(true);
                            edit_text.setText("");
                            btn_upload.setText("发布");
                        } else {
                            Toast.makeText(CommentActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                            btn_upload.setEnabled(true);
                            btn_upload.setText("发布");
                            ViewRotater.rotate(ftv_refresh, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(CommentActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                        btn_upload.setEnabled(true);
                        btn_upload.setText("发布");
                        ViewRotater.rotate(ftv_refresh, false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(CommentActivity.this, "发布失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    ViewRotater.rotate(ftv_refresh, false);
                    btn_upload.setEnabled(true);
                    btn_upload.setText("发布");
                }
            });
            MainActivity.rQ.add(request);
        }

    }
}
