/*
 * Shows the discovery playlist list, loading it page by page from ApiUrl.GETFINDLIST through the
 * shared request queue MainActivity.rQ. loadListView fetches the first page and replaces data,
 * while loadMore appends the page that starts at data.size(); list events and the swipe refresh
 * both start these loads. The adapter is built around the data list, so each change to it is
 * followed by notifyDataSetChanged. loadMoreing and the "find_more" request tag keep one page
 * request running at a time and let a reload drop a pending page.
 */
package com.solratia.smusic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view_tool.ImplMappingPlaylist;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/*
发现歌单
 */
public class MainFindFragment extends Fragment{

    private ListViewAdapter listViewAdapter;// MsgListView的适配器
    /**
     * Only changed in place with clear and addAll, never reassigned, so the adapter created in
     * onCreateView keeps reading the same list object.
     */
    private List<PlaylistItem> data = new ArrayList<>();// 数据列项
    private MsgListView listView;
    private static Fragment fragment;
    private SwipeRefreshLayout refresh;
    boolean loadMoreing = false;
    String TAG = "zl";

    /**
     * Hands back the one instance held in the static field, so every caller gets the same object
     * and the items it has already loaded.
     */
    public static Fragment newInstance() {
        if (fragment == null)
            fragment = new MainFindFragment();
        return fragment;
    }

    public MainFindFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_find, container, false);
        listViewAdapter = new ListViewAdapter(getContext(), data, new ImplMappingPlaylist(), R.layout.item_playlist_find, R.id.iv_name, R.id.iv_count,R.id.iv_title,R.id.tv_info,R.id.im_user,R.id.tv_time);
        listView = (MsgListView) view.findViewById(R.id.listView_find);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(listViewAdapter);
        listView.setOnMsgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示消息内容的点击,一般用于重试
                loadListView();
            }
        });
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_find);
        refresh.setOnRefreshListener(listener);

        listView.setLoadMoreEvent(new MsgListView.LoadMoreEvent() {
            @Override
            public void onLoadMore() {
                loadMore();// 加载更多
            }
        });

        // The view can be rebuilt while data still holds items from an earlier load; the first
        // page is fetched only when nothing is loaded yet.
        if (data.size() == 0)// 当数据为空时
            loadListView();
        return view;
    }

    private void loadListView() {// 加载歌单
        // Posted instead of called directly, so the refresh indicator is switched on after the
        // layout is attached rather than during onCreateView.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
        // A page still being loaded belongs to the list this reload replaces.
        MainActivity.rQ.cancelAll("find_more");
        loadMoreing = false;
        // Asks for offset 0 and Data.ListSize items; this request carries no tag, so the cancelAll
        // call above never drops it.
        MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETFINDLIST,0, Data.ListSize)
                , new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                refresh.setRefreshing(false);
                //解析数据
                List<PlaylistItem> ps = JsonUtil.toPlayList(response);
                // 在获取好数据之前,原数据还是存在,只有当获取好数据时才删除原数据
                data.clear();
                data.addAll(ps);
                // A short first page means there is nothing further: with a ListSize of 20, a
                // reply of 15 items turns load-more off, while exactly 20 turns it on because a
                // next page may exist.
                if (data.size() < Data.ListSize) {
                    listView.setCanLoadMore(false);
                } else {
                    listView.setCanLoadMore(true);
                    listView.setLoadMoreText("下拉加载更多");
                }
                listViewAdapter.notifyDataSetChanged();
                if (data.size() == 0) {// 当没有数据时显示文字
                    listView.setMsg("暂无歌单");
                    listView.setShowMsg(true);
                } else
                    listView.setShowMsg(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {// 当出错,显示错误提示,并且点击可重试
                refresh.setRefreshing(false);
                listView.setMsg("获取失败，点击重试");
                listView.setShowMsg(true);
            }
        }));
    }

    // 点击事件
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < data.size()) {// 忽略超出数据范围的项
                Intent intent = new Intent(getActivity(), PlayListActivity.class);
                // The tapped item's id goes to PlayListActivity under the "id" extra.
                intent.putExtra("id", data.get(position).id);
                getActivity().startActivity(intent);
            }
        }
    };

    // 刷新事件
    SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadListView();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The loadMoreing flag lets only one page request run at a time. Both callbacks clear it, so a
     * failed page can be asked for again, and a reload cancels the request and clears it.
     */
    public void loadMore() {
        if (!loadMoreing) {
            listView.setLoadMoreText("正在加载");
            loadMoreing = true;
            // The offset is the current item count, so pages follow on from each other: with 20
            // items loaded, the next request starts at 20.
            MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETFINDLIST, data.size(), Data.ListSize)
                    , new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    refresh.setRefreshing(false);
                    //解析数据
                    List<PlaylistItem> ps = JsonUtil.toPlayList(response);
                    // Appended to what is already shown; an empty page adds nothing and only
                    // changes the footer text below.
                    data.addAll(ps);
                    listViewAdapter.notifyDataSetChanged();
                    // An empty reply marks the end, but setCanLoadMore is not called here, so a
                    // later scroll sends another request from the same offset.
                    if (ps.size() == 0)// 没有信息了
                        listView.setLoadMoreText("没有更多信息了");
                    else
                        listView.setLoadMoreText("下拉加载更多");
                    loadMoreing = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listView.setLoadMoreText("加载失败");
                    loadMoreing = false;
                }
            })).setTag("find_more");
        }
    }
}
