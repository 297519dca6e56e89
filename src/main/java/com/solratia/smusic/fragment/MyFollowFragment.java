/*
 * Shows the signed-in user's followed playlists as a paged list with pull-to-refresh and
 * load-more, fetched as JSON arrays through the Volley queue held by MainActivity. loadListView
 * requests the first page from offset 0 and replaces the list contents, while loadMore appends the
 * next page using the current list size as the offset. Both success callbacks change the one
 * shared data list that the adapter renders, then notify the adapter. The loadMoreing flag lets
 * only one append request run at a time. Tapping a row opens PlayListActivity with that playlist's
 * id.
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
import com.solratia.smusic.data.User;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view_tool.ImplMappingPlaylist;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyFollowFragment extends Fragment {
    /**
     * Cached instance returned by newInstance, so MyFragment and the pager reach the same object
     * and therefore the same loaded data list.
     */
    private static MyFollowFragment fragment = null;

    public static MyFollowFragment newInstance() {
        if (fragment == null)
            fragment = new MyFollowFragment();
        return fragment;
    }

    public MyFollowFragment() {
        // Required empty public constructor
    }

    private MsgListView listView;
    private SwipeRefreshLayout refresh;

    /**
     * The adapter holds this same list, so the callbacks clear and fill it in place rather than
     * assigning a new list, which the adapter would never see.
     */
    private List<PlaylistItem> data = new ArrayList<>();
    private ListViewAdapter listViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_follow, container, false);

        listViewAdapter = new ListViewAdapter(getContext(), data, new ImplMappingPlaylist(), R.layout.item_followlist, R.id.iv_name, R.id.iv_count, R.id.iv_title, R.id.tv_info, R.id.im_user,R.id.tv_time);

        listView = (MsgListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setCanLoadMore(true);
        listView.setAdapter(listViewAdapter);
        // Only the message set in onErrorResponse contains the retry substring, so tapping the
        // empty-list notice does nothing, while tapping the failure notice refetches the first
        // page.
        listView.setOnMsgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MsgListView) v).getMsg().contains("重试"))
                    loadListView();
            }
        });
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(listener);
        listView.setLoadMoreEvent(new MsgListView.LoadMoreEvent() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        // The data list belongs to the fragment, not the view, so a recreated view that already
        // has items skips the fetch and shows the existing rows.
        if (data.size() == 0) {
            loadListView();
        }
        return view;
    }

    SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadListView();
        }
    };

    public void loadListView() {
        // Returns when the fragment is not attached to an activity, since getContext and the views
        // are needed below. MyFragment calls this on the cached instance before it is added to the
        // pager.
        if (!isAdded())
            return;
        // Posted to the view's queue instead of being called directly, so the spinner is set when
        // the view processes its queued work.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });

        // First page: offset 0 and Data.ListSize items, identified by the stored user id and auth
        // value.
        MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETFOLLOWPLAYLIST,
                User.getId(getContext()),
                User.getAuth(getContext()),
                0, Data.ListSize),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        refresh.setRefreshing(false);

                        List<PlaylistItem> ps = JsonUtil.toPlayList(response);
                        data.clear();
                        data.addAll(ps);

                        // A page shorter than the page size means nothing is left. For example,
                        // with a page size of 20, a reply of 12 items turns load-more off.
                        if (data.size() < Data.ListSize)
                            listView.setCanLoadMore(false);
                        else {
                            listView.setCanLoadMore(true);
                            listView.setLoadMoreText("下拉加载更多");
                        }

                        listViewAdapter.notifyDataSetChanged();
                        // An empty first page shows a notice in place of the list. Any later
                        // non-empty result hides it again.
                        if (data.size() == 0) {
                            listView.setMsg("暂无关注，去逛逛首页，关注几个喜欢的人吧");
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

    /**
     * True while an append request is in flight. Both callbacks reset it, so a failed request does
     * not block later loads.
     */
    boolean loadMoreing = false;

    public void loadMore() {
        if (loadMoreing)
            return;
        listView.setLoadMoreText("正在加载");
        loadMoreing = true;

        // The offset is the number of items already held. With 20 rows loaded, the request asks
        // for 20 more starting at index 20.
        MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETFOLLOWPLAYLIST,
                User.getId(getContext()),
                User.getAuth(getContext()),
                data.size(), Data.ListSize),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        refresh.setRefreshing(false);

                        List<PlaylistItem> ps = JsonUtil.toPlayList(response);
                        data.addAll(ps);
                        listViewAdapter.notifyDataSetChanged();

                        // An empty page only changes the footer text. setCanLoadMore stays as it
                        // was, so scrolling can trigger another request for the same offset.
                        if (ps.size() == 0)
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
        }));
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), PlayListActivity.class);
            // The row position is used directly as the index into data.
            intent.putExtra("id", data.get(position).id);
            getActivity().startActivity(intent);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
