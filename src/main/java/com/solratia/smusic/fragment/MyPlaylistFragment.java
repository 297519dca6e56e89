/*
 * Shows the signed-in user's playlists in a pull-to-refresh list with a header row, and lets the
 * user open, edit, add or delete them. Playlists are fetched through the shared Volley queue in
 * MainActivity. loadListView replaces the contents of data, which the adapter reads directly, and
 * then either hides the list's message or shows one that the click listener later reads to choose
 * between publishing and retrying. Row buttons report back through the adapter's event listener to
 * doRemove or doEdit. The static ImplMappingMySongList.showBtn flag, toggled from the header,
 * switches row clicks between opening and editing.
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
import com.solratia.smusic.Activity.UpLoadPlaylistActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.MyPlaylistItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view.MyDialog;
import com.solratia.smusic.view_tool.ImplMappingMySongList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyPlaylistFragment extends Fragment {

    /**
     * loadListView turns its spinner on, and both of that method's response callbacks turn it off
     * again.
     */
    private SwipeRefreshLayout refresh;
    /**
     * The adapter is built over data itself, so every update reaches the screen by changing data
     * and then calling notifyDataSetChanged.
     */
    private ListViewAdapter adapter;

    /**
     * Every caller of newInstance shares this instance. It is created on the first call and then
     * handed back unchanged, so the rows in data outlive a recreated view.
     */
    private static MyPlaylistFragment fragment;

    /**
     * An index into this list matches the adapter's index, while a list position is one higher
     * because of the header view.
     */
    private List<MyPlaylistItem> data = new ArrayList<>();
    MsgListView listView;

    public MyPlaylistFragment() {
        // Required empty public constructor
    }

    public static MyPlaylistFragment newInstance() {

        if (fragment == null) {
            fragment = new MyPlaylistFragment();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_my_list, container, false);

        adapter = new ListViewAdapter(getContext(), data, new ImplMappingMySongList(), R.layout.item_myplaylist, R.id.iv_title, R.id.iv_info, R.id.ftv_remove, R.id.ftv_edit);

        listView = (MsgListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);
        // Clicks on the list's message go to the same listener as the header buttons, which tells
        // them apart by the view id R.id.listView.
        listView.setOnMsgClickListener(onClickListener);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_find);

        refresh.setOnRefreshListener(listener);

        // The header is inflated without a parent so it can be added to the list, where it takes
        // position 0; that is why row clicks subtract one.
        View headView = inflater.inflate(R.layout.playlist_head, null, false);
        headView.findViewById(R.id.btn_headview_add).setOnClickListener(onClickListener);
        headView.findViewById(R.id.btn_headview_edit).setOnClickListener(onClickListener);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headView);


        listView.setAdapter(adapter);

        //处理在ImplMappingMySongList中无法处理的事件
        adapter.setEvenLister(new ListViewAdapter.EvenLister() {
            @Override
            public void onEven(Object... objects) {
                // objects[0] is used directly as an index into data and objects[1] as the clicked
                // view's id. Any id other than ftv_remove is treated as an edit.
                int index = (int) objects[0];
                MyPlaylistItem myPlaylistItem = data.get(index);

                int id = (int) objects[1];

                if (id == R.id.ftv_remove) {
                    doRemove(index);
                } else {
                    doEdit(myPlaylistItem);
                }

            }

        });

        // Only a creation with empty data fetches. When the view is rebuilt for the same instance,
        // the retained rows are shown without a new request.
        if (data.size() == 0) {
            loadListView();
        }

        return view;
    }

    /**
     * Starts the upload screen with tag 1 plus the playlist's info, title and id, whereas the
     * header's add button starts the same screen with no extras.
     */
    private void doEdit(MyPlaylistItem myPlaylistItem) {
        Intent intent = new Intent(getActivity(), UpLoadPlaylistActivity.class);
        intent.putExtra("tag", 1);
        intent.putExtra("info", myPlaylistItem.info);
        intent.putExtra("title", myPlaylistItem.title);
        intent.putExtra("pid", myPlaylistItem.id);
        getActivity().startActivity(intent);
    }

    private void doRemove(final int index) {
        // The playlist is taken now, as a reload may change the list while the dialog is open.
        final MyPlaylistItem item = data.get(index);
        final MyDialog dialog = new MyDialog(getContext(), "删除此条歌单？  ");
        dialog.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button sends the request, and any other click just closes the
                // dialog. While the request is pending, the dialog stays open showing only its
                // title.
                if (v.getId() == R.id.dia_btn_ok) {
                    dialog.setTitle("正在删除，请稍后");
                    dialog.setShowTitleOnly(true);

                    // The request carries the user id and auth token with the id captured in item,
                    // so it targets that playlist even if data has been reloaded meanwhile.
                    MainActivity.rQ.add(new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.REMOVEPLAYLIST, User.getId(getContext()), User.getAuth(getContext()), item.id), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // On success the row is dropped locally instead of refetched; a list
                                // reloaded meanwhile no longer holds it and is read again. Any other
                                // state reloads the list so it matches the server again. The
                                // dialog's context stays when the user has left this page.
                                if (response.get("state").equals("ok")) {
                                    Toast.makeText(dialog.getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                    if (!data.remove(item)) loadListView();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(dialog.getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                    loadListView();
                                }
                            } catch (JSONException e) {
                                // A response that cannot be read is only logged. The list is
                                // neither changed nor reloaded, and the dialog is still closed
                                // below.
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(dialog.getContext(), "删除失败，网络错误", Toast.LENGTH_SHORT).show();
                            Log.i("zl", "onErrorResponse " + error);
                            // A network failure also triggers a reload, so the list shows whatever
                            // the server currently holds.
                            loadListView();
                            dialog.cancel();
                        }
                    }));
                } else {
                    dialog.cancel();
                }
            }
        });

        dialog.show();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_headview_edit:
                    // The flag is static, so onItemClick and the row mapping see the same value,
                    // and it stays set across rebuilt views. Rebinding the rows below lets them
                    // pick up the new value.
                    ImplMappingMySongList.showBtn = !ImplMappingMySongList.showBtn;
                    if (ImplMappingMySongList.showBtn) {
                        ((Button) v).setTextColor(0xff505090);
                    } else {
                        ((Button) v).setTextColor(0xff111111);
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case R.id.btn_headview_add:

                    Intent intent = new Intent(getActivity(), UpLoadPlaylistActivity.class);
                    getActivity().startActivity(intent);

                    break;

                case R.id.listView:
                    // The two texts tested here are the ones loadListView sets. The empty-result
                    // message contains 发布 and leads to creating a playlist, while the failure
                    // message contains 重试 and retries the load.
                    if (listView.getMsg().contains("发布")) {
                        intent = new Intent(getActivity(), UpLoadPlaylistActivity.class);
                        getActivity().startActivity(intent);
                    } else if (listView.getMsg().contains("重试")) {
                        loadListView();
                    }

                    break;
            }
        }
    };

    SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadListView();
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ImplMappingMySongList.showBtn) {
                //在编辑状态时
                doEdit(data.get(position - 1));
            } else {
                Intent intent = new Intent(getActivity(), PlayListActivity.class);
                intent.putExtra("id", data.get(position - 1).id);
                intent.putExtra("notadd", true);
                getActivity().startActivity(intent);
            }
        }
    };

    public void loadListView() {

        // Skips the load while the fragment is not attached, for example when a delete finishes
        // after the user has left the page.
        if (!isAdded()) {
            return;
        }

        // Setting the spinner through the view's queue lets the call take effect even when it
        // comes from onCreateView before the view is laid out.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });

        // The request passes the user id with 0 and Data.ListSize, and whatever comes back
        // replaces the whole list.
        MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETUSERPLAYLIST, User.getId(getContext()), 0, Data.ListSize), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                refresh.setRefreshing(false);

                List<MyPlaylistItem> ps = JsonUtil.toMyPlayList(response);
                // Clearing before adding makes each load a full replacement rather than an append,
                // so repeated refreshes never pile up duplicate rows.
                data.clear();
                data.addAll(ps);
                adapter.notifyDataSetChanged();

                if (data.size() == 0) {
                    listView.setMsg("暂无歌单，快发布一个吧，点击这里");
                    listView.setShowMsg(true);
                } else {
                    listView.setShowMsg(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // data is left as it was. The retry message is shown, and clicking it calls
                // loadListView again.
                refresh.setRefreshing(false);
                listView.setMsg("获取失败，点击重试");
                listView.setShowMsg(true);

            }
        }));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
