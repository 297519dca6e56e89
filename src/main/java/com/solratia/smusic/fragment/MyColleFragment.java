/*
 * Lists the playlists the signed-in user has collected, under a header whose edit button toggles
 * per-row remove buttons. loadListView fetches the first page through the shared Volley queue on
 * MainActivity and replaces the data list the adapter reads. It shows an empty or retry message as
 * needed. Tapping a remove button opens a confirmation dialog, and after confirmation a delete
 * request is sent; on an "ok" state the list is reloaded from the server. Row clicks open the
 * playlist, shifted by one because the header takes position 0.
 */
package com.solratia.smusic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.MyCollectlistItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view.MyDialog;
import com.solratia.smusic.view_tool.ImplMappingMyCollectList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyColleFragment extends Fragment {
    /**
     * Single shared instance returned by newInstance, so loaded items survive view recreation.
     */
    private static MyColleFragment fragment;
    MsgListView listView;


    private List<MyCollectlistItem> data = new ArrayList<>();
    private ListViewAdapter listViewAdapter;
    private SwipeRefreshLayout refresh;

    public static MyColleFragment newInstance() {
        if (fragment == null)
            fragment = new MyColleFragment();
        return fragment;
    }

    public MyColleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_collect, container, false);

        // Shares data with loadListView, so clearing and refilling that list and calling
        // notifyDataSetChanged updates the rows.
        listViewAdapter = new ListViewAdapter(getContext(), data, new ImplMappingMyCollectList(),
                R.layout.item_myplaylist,
                R.id.iv_title,
                R.id.iv_info,
                R.id.ftv_remove
        );
        listView = (MsgListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);
        // The same listener handles both the list message tap and the header edit button, telling
        // them apart by view id.
        listView.setOnMsgClickListener(onClickListener);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(listener);

        // Inflated with no parent because addHeaderView attaches it. The add button is hidden,
        // leaving only the edit button, which is relabelled for managing collections.
        View headView = inflater.inflate(R.layout.playlist_head, null, false);
        headView.findViewById(R.id.btn_headview_add).setVisibility(View.GONE);
        headView.findViewById(R.id.btn_headview_edit).setOnClickListener(onClickListener);
        ((Button) headView.findViewById(R.id.btn_headview_edit)).setText("管理收藏");
        // Added before setAdapter; the header occupies list position 0, which is why item clicks
        // subtract one.
        listView.addHeaderView(headView);

        listView.setAdapter(listViewAdapter);
        listViewAdapter.setEvenLister(new ListViewAdapter.EvenLister() {
            @Override
            public void onEven(Object... objects) {
                // The index is used directly into data, with no header offset applied here, unlike
                // in the item click listener.
                int index = (int) objects[0];
                MyCollectlistItem myCollectlistItem = data.get(index);
                doRemove(myCollectlistItem);
            }
        });
        // Loads only when nothing is cached from an earlier view.
        if (data.size() == 0)
            loadListView();

        return view;
    }

    private void doRemove(final MyCollectlistItem item) {
        MyDialog dialog = new MyDialog(getContext(), "取消收藏此条歌单？");

        dialog.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button sends the request; every click, including confirm, then
                // closes the dialog.
                if (v.getId() == R.id.dia_btn_ok) {
                    MainActivity.rQ.add(new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.REMOVECOLLECT, item.pid, User.getId(getContext()), User.getAuth(getContext())), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // On "ok" the list is reloaded from the server instead of removing
                                // the item locally. Any other state only shows a toast and leaves
                                // the list as it was.
                                if (response.get("state").equals("ok")) {
                                    Toast.makeText(getContext(), "取消收藏成功", Toast.LENGTH_SHORT).show();
                                    loadListView();
                                } else {
                                    Toast.makeText(getContext(), "取消收藏失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A malformed response is only logged: no toast and no reload.
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getContext(), "取消收藏失败，网络错误", Toast.LENGTH_SHORT).show();
                            Log.i("zl", "onErrorResponse " + error);
                        }
                    }));
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Public and guarded by isAdded, so a reload requested while the fragment is detached is
     * ignored. Unlike the message list there is no signed-in check; the request uses whatever id
     * User.getId returns.
     */
    public void loadListView() {

        if (isAdded()) {
            // Posted so the indicator is switched on from the view's message queue rather than
            // immediately.
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(true);
                }
            });
            // Fetches the first page only: offset 0 and Data.ListSize items.
            MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETUSERCOLLECT, User.getId(getContext()), 0, Data.ListSize), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    refresh.setRefreshing(false);
                    List<MyCollectlistItem> ps = JsonUtil.toMyCollectList(response);
                    // Replaces the whole list, since every load asks for the same first page.
                    data.clear();
                    data.addAll(ps);
                    listViewAdapter.notifyDataSetChanged();
                    if (data.size() == 0) {
                        listView.setMsg("暂无收藏，多逛逛小音乐，收藏喜欢的歌单吧");
                        listView.setShowMsg(true);

                    } else
                        listView.setShowMsg(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    refresh.setRefreshing(false);
                    listView.setMsg("获取失败，点击重试");
                    listView.setShowMsg(true);
                }
            }));
        }
    }

    SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadListView();
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position 0 is the header view, not a list item
            if (position < 1)
                return;

            Intent intent = new Intent(getActivity(), PlayListActivity.class);
            // Subtracts the header row: a click on position 3 reads data item 2.
            intent.putExtra("id", data.get(position - 1).pid);
            intent.putExtra("notadd", true);
            getActivity().startActivity(intent);
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.listView:
                    // Messages containing the 发布 marker are ignored; of the others, only the
                    // failure text carrying the retry marker triggers a reload.
                    if (!listView.getMsg().contains("发布")) {
                        if (listView.getMsg().contains("重试"))
                            loadListView();
                    }
                    break;
                case R.id.btn_headview_edit: {
                    // The flag is static on the mapping class, so the toggle is shared by every
                    // list using that mapping and persists across reloads.
                    ImplMappingMyCollectList.showBtn = !ImplMappingMyCollectList.showBtn;
                    Button b = (Button) v;
                    // Accent colour while the remove buttons are on, near-black while they are
                    // off.
                    if (ImplMappingMyCollectList.showBtn)
                        b.setTextColor(0xff6060d0);
                    else b.setTextColor(0xff111111);
                    // Re-binds all rows so they pick up the new flag value.
                    listViewAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
    @Override
    public void onDetach() {
        super.onDetach();
    }

}
