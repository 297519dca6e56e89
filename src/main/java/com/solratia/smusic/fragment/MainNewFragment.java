/*
 * Shows the newest playlist list, loading it page by page from ApiUrl.GETNEWLIST through the
 * shared request queue MainActivity.rQ. loadListView fetches the first page and replaces data,
 * while loadMore appends the page that starts at data.size(); the message click, the swipe refresh
 * and the list's load-more event call them. The adapter wraps the data list itself, so each change
 * is followed by notifyDataSetChanged. loadMoreing and the "new_more" tag keep one page request in
 * flight and let a reload cancel it.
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
最新歌单
 */
public class MainNewFragment extends Fragment {
    private ListViewAdapter listViewAdapter;// MsgListView的适配器
    /**
     * Changed only in place, through clear and addAll, so the adapter created in onCreateView
     * always sees the current items.
     */
    private List<PlaylistItem> data = new ArrayList<>();// 数据列项
    private MsgListView listView;
    private static Fragment fragment;
    private SwipeRefreshLayout refresh;
    boolean loadMoreing = false;

    /**
     * Returns the single instance stored in the static field, so the pager gets the same fragment,
     * and the same loaded items, each time.
     */
    public static Fragment newInstance() {
        if (fragment == null)
            fragment = new MainNewFragment();
        return fragment;
    }

    public MainNewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_new, container, false);
        listViewAdapter = new ListViewAdapter(getContext(), data, new ImplMappingPlaylist(), R.layout.item_playlist_new, R.id.iv_count, R.id.iv_name,R.id.iv_title,R.id.tv_info,R.id.im_user,R.id.tv_time);
        listView = (MsgListView) view.findViewById(R.id.listView_new);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(listViewAdapter);
        listView.setOnMsgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示消息内容的点击,一般用于重试
                loadListView();
            }
        });
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_new);
        refresh.setOnRefreshListener(listener);

        listView.setLoadMoreEvent(new MsgListView.LoadMoreEvent() {
            @Override
            public void onLoadMore() {
                loadMore();// 加载更多
            }
        });

        // Items loaded before a view rebuild are kept, so a request goes out only when the list is
        // still empty.
        if (data.size() == 0)// 当数据为空时
            loadListView();
        return view;
    }

    private void loadListView() {// 加载歌单
        // Posted so the indicator is turned on after the layout is attached, not while
        // onCreateView is still building it.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
        // A page still being loaded belongs to the list this reload replaces.
        MainActivity.rQ.cancelAll("new_more");
        loadMoreing = false;
        // First page: offset 0 and Data.ListSize items. The request has no tag, so
        // cancelAll("new_more") never cancels it.
        MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETNEWLIST, 0, Data.ListSize)
                , new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                refresh.setRefreshing(false);
                //解析数据
                List<PlaylistItem> ps = JsonUtil.toPlayList(response);
                // 在获取好数据之前,原数据还是存在,只有当获取好数据时才删除原数据
                data.clear();
                data.addAll(ps);
                // Fewer items than a full page means there is no next page: with a ListSize of 20,
                // a reply of 12 disables load-more, while a reply of 20 enables it.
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
                // data is left unchanged, so the rows already shown stay in place behind the
                // message.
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
                // The tapped position is used directly as an index into data, and that item's id
                // is sent to PlayListActivity as the "id" extra.
                Intent intent = new Intent(getActivity(), PlayListActivity.class);
                intent.putExtra("id", data.get(position).id);
                getActivity().startActivity(intent);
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
     * Guarded by loadMoreing so repeated scroll events send no second request while one is
     * pending. Success and failure both reset the flag; a reload cancels the request and resets it.
     */
    public void loadMore() {
        if (!loadMoreing) {
            listView.setLoadMoreText("正在加载");
            loadMoreing = true;
            // Using data.size() as the offset makes pages follow on: with 40 items loaded, the
            // request asks for the page starting at 40.
            MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETNEWLIST, data.size(), Data.ListSize)
                    , new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    refresh.setRefreshing(false);
                    //解析数据
                    List<PlaylistItem> ps = JsonUtil.toPlayList(response);
                    // Added after the existing rows; an empty reply adds nothing and only changes
                    // the footer text.
                    data.addAll(ps);
                    listViewAdapter.notifyDataSetChanged();
                    // An empty page ends the list, but load-more is not disabled here, so a later
                    // scroll asks again from the same offset.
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
            })).setTag("new_more");
        }
    }
}
