/*
 * Shows the signed-in user's followers in a swipe-to-refresh list, and keeps a single fragment
 * instance so loaded items are cached. loadListView fetches the first page through the shared
 * Volley queue on MainActivity and replaces the data list the adapter reads. It then shows an
 * empty or retry message when needed. Tapping a row opens that follower's user screen.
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
import com.solratia.smusic.Activity.UserActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.FanslistItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view_tool.ImplMappingFansList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyFansFragment extends Fragment {
    /**
     * Single shared instance, so loaded followers survive view recreation.
     */
    private static MyFansFragment fragment;
    MsgListView listView;


    private List<FanslistItem> data = new ArrayList<>();
    private ListViewAdapter listViewAdapter;
    private SwipeRefreshLayout refresh;

    public static MyFansFragment newInstance() {
        if (fragment == null)
            fragment = new MyFansFragment();
        return fragment;
    }

    public MyFansFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_fans, container, false);

        // Maps each follower to a name view and an avatar view; the adapter shares data with
        // loadListView, so notifyDataSetChanged refreshes it.
        listViewAdapter = new ListViewAdapter(getContext(), data, new ImplMappingFansList(), R.layout.item_fanslist, R.id.iv_name, R.id.im_user);
        listView = (MsgListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnMsgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the failure text set in loadListView carries the retry marker, so tapping
                // the empty message does nothing.
                if (listView.getMsg().contains("重试"))
                    loadListView();
            }
        });
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(listener);
        listView.setAdapter(listViewAdapter);
        // Loads only when no followers are cached; swipe-to-refresh reloads later.
        if (data.size() == 0)
            loadListView();
        return view;
    }
    /**
     * Public and guarded by isAdded, so a reload requested while detached is ignored. There is no
     * signed-in check; the request uses whatever id User.getId returns.
     */
    public void loadListView() {

        if (isAdded()) {
            // Posted so the spinner is switched on from the view's message queue rather than
            // immediately.
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(true);
                }
            });
            // First page only: offset 0 and Data.ListSize items for the current user.
            MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETFANS, User.getId(getContext()), 0, Data.ListSize), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    refresh.setRefreshing(false);
                    List<FanslistItem> ps = JsonUtil.toFansList(response);
                    // The whole list is replaced on every load, since each request returns the
                    // same first page.
                    data.clear();
                    data.addAll(ps);
                    listViewAdapter.notifyDataSetChanged();
                    if (data.size() == 0) {
                        listView.setMsg("你没有粉丝，快找好友帮帮忙吧");
                        listView.setShowMsg(true);

                    } else
                        listView.setShowMsg(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    refresh.setRefreshing(false);
                    // This text contains the retry marker, so tapping the message reloads.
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
            // No header here, so the click position indexes data directly and the follower's id is
            // passed on to UserActivity.
            Intent intent = new Intent(getActivity(), UserActivity.class);
            intent.putExtra("id", data.get(position).id);
            getActivity().startActivity(intent);
        }
    };


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
