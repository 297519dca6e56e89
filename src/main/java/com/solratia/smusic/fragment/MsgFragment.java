/*
 * Shows the signed-in user's activity messages in a swipe-to-refresh list, and keeps a single
 * fragment instance so loaded items are cached. loadListView fetches the first page through the
 * shared Volley queue on MainActivity. It replaces the data list the adapter reads and sets the
 * list message for the empty, logged-out or failed case. Row clicks open a playlist or user screen
 * depending on item type, and avatar taps open the sender. Removal animates the row, drops it
 * locally after 600 ms and sends the delete request at once, reloading from the server if the
 * delete fails.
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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.PlayListActivity;
import com.solratia.smusic.Activity.UserActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.AboutmeListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view.MsgListView;
import com.solratia.smusic.view_tool.ImplMappingAboutmeList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tyrantgit.explosionfield.ExplosionField;

public class MsgFragment extends Fragment {
    /**
     * Single shared instance, so data and olduserid outlive the view and a recreated view reuses
     * the items already loaded.
     */
    private static MsgFragment fragment;
    MsgListView listView;
    ExplosionField mExplosionField;

    /**
     * User id the list was last loaded for; 0 until the first signed-in load, and left unchanged
     * by a logged-out load.
     */
    int olduserid = 0;
    private List<AboutmeListItem> data = new ArrayList<>();
    private ListViewAdapter listViewAdapter;
    private SwipeRefreshLayout refresh;

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static MsgFragment newInstance() {
        if (fragment == null)
            fragment = new MsgFragment();
        return fragment;
    }

    /**
     * Reloads only when the signed-in id differs from olduserid: loaded for user 5 and now 7
     * reloads, still 5 does nothing. Skipped while getContext() is null, that is, while not
     * attached. Returns this so the call can be chained.
     */
    public MsgFragment in() {
        if (getContext() != null) {
            int id = User.getId(getContext());
            if (olduserid != id)
                loadListView();
        }
        return this;
    }

    public MsgFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg, container, false);

        mExplosionField = ExplosionField.attach2Window(getActivity());

        // The adapter holds the same data list that loadListView and doRemove change, so
        // notifyDataSetChanged is enough to refresh the rows.
        listViewAdapter = new ListViewAdapter(getContext(), data, new ImplMappingAboutmeList(), R.layout.item_aboutme,
                R.id.im_user,
                R.id.tv_title,
                R.id.tv_time,
                R.id.tv_text,
                R.id.tv_remove
        );
        listView = (MsgListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnMsgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the failure text set in loadListView contains this marker, so tapping the
                // empty or logged-out message does nothing.
                if (listView.getMsg().contains("重试")) loadListView();
            }
        });
        listViewAdapter.setEvenLister(new ListViewAdapter.EvenLister() {
            @Override
            public void onEven(Object... objects) {
                // objects[0] is the row index and objects[1] the id of the tapped view. An
                // optional objects[2] chooses between a hint and the actual removal.
                final int index = (Integer) objects[0];

                if ((int) objects[1] == R.id.im_user) {
                    Intent intent = new Intent(getActivity(), UserActivity.class);
                    intent.putExtra("id", data.get(index).uid);
                    getActivity().startActivity(intent);
                } else {
                    // A third value of 0 only shows a hint toast; with no third value, or any
                    // other value, the row is removed.
                    if (objects.length > 2 && (int) objects[2] == 0) {
                        Toast.makeText(getActivity(), "长按删除", Toast.LENGTH_SHORT).show();
                    } else
                        doRemove(data.get(index), index);
                }

            }
        });
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(listener);
        listView.setAdapter(listViewAdapter);
        // Loads only when nothing is cached, so coming back to this screen keeps the list without
        // a new request; pull-to-refresh or in() load again.
        if (data.size() == 0) loadListView();

        return view;
    }

    private void doRemove(final AboutmeListItem data, final int index) {
        listView.sendCancelEvent();
        // Converts the adapter index to a child index among the visible rows: index 12 with first
        // visible position 10 gives child 2.
        final View v = listView.getChildAt(index - listView.getFirstVisiblePosition());

        mExplosionField.explode(v);

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removed by item, as the list may have changed in the 600 ms.
                MsgFragment.this.data.remove(data);
                listViewAdapter.notifyDataSetChanged();

                // Restores the scale, alpha and translation changed by the explosion, because the
                // row view is reused by the adapter for other items after the removal.
                v.setScaleY(1f);
                v.setScaleX(1f);
                v.setAlpha(1f);
                v.setTranslationX(0);
                v.setTranslationY(0);
            }
        }, 600);

        // Sent immediately rather than after the animation, so the row disappears before the
        // server answers; any failure reloads to bring back what the server still holds.
        MainActivity.rQ.add(new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.REMOVEABOUTME, data.id, User.getId(getContext()), User.getAuth(getContext())), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any state other than "ok", or a response without a state field (the
                    // JSONException path), counts as a failed delete.
                    if (!response.getString("state").equals("ok")) {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                        loadListView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    loadListView();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                loadListView();
            }
        }));
    }


    private void loadListView() {

        // A user id of 0 means no one is signed in; nothing is requested and the rows already in
        // data are not cleared.
        if (User.getId(getActivity()) == 0) {
            listView.setMsg("你未登录，登录后更精彩");
            listView.setShowMsg(true);
            refresh.setRefreshing(false);
        } else {
            listView.setShowMsg(false);
            // Recorded before the request returns, so in() will not reload again for the same user
            // even if this request fails.
            olduserid = User.getId(getContext());
            // Posted instead of called directly so the indicator is switched on from the view's
            // message queue, after the current layout pass.
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(true);
                }
            });
            // Requests only the first page: offset 0 and Data.ListSize items for the current user.
            MainActivity.rQ.add(new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETABOUTME, User.getId(getContext()), 0, Data.ListSize), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    refresh.setRefreshing(false);
                    List<AboutmeListItem> ps = JsonUtil.toAboutmeList(response);
                    // Replaces the whole list rather than appending, since every load asks for the
                    // same first page.
                    data.clear();
                    data.addAll(ps);
                    listViewAdapter.notifyDataSetChanged();
                    if (data.size() == 0) {
                        listView.setMsg("你没有最新消息");
                        listView.setShowMsg(true);
                    } else {
                        listView.setShowMsg(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    refresh.setRefreshing(false);
                    // This text contains the retry marker checked by the message click listener,
                    // which is what makes it tappable to reload.
                    listView.setMsg("获取失败，点击重试");
                    listView.setShowMsg(true);
                    Log.e("zl", "onErrorResponse " + error);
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
            // Types 0, 1 and 3 open the playlist by pid, and type 2 opens the user by uid; any
            // other type is ignored.
            switch (data.get(position).type) {
                case 0:
                case 1:
                case 3: {
                    Intent intent = new Intent(getActivity(), PlayListActivity.class);
                    intent.putExtra("id", data.get(position).pid);
                    getActivity().startActivity(intent);
                    break;
                }
                case 2: {
                    Intent intent = new Intent(getActivity(), UserActivity.class);
                    intent.putExtra("id", data.get(position).uid);
                    getActivity().startActivity(intent);
                    break;
                }
            }
        }
    };


    /**
     * Only delegates to super; the static instance keeps its data and olduserid after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

}
