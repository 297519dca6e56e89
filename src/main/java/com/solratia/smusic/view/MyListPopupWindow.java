/*
 * Shows a bottom popup listing the current user's playlists fetched with Volley and passes the
 * chosen row to the caller. The MsgListView starts with a loading message; a successful response
 * refills the shared data list and shows either the rows or an empty message, while an error shows
 * a retry message. Opening animates the activity window's alpha from 1 to 0.5, and dismissal
 * animates it back to 1.
 */
package com.solratia.smusic.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.bean.MyPlaylistItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.User;
import com.solratia.smusic.util.JsonUtil;
import com.solratia.smusic.view_tool.ImplMappingMySongList;
import com.solratia.smusic.view_tool.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyListPopupWindow {
    public static void show(final Activity activity, View parent, final AdapterView.OnItemClickListener onItemClickListener){
        View v=LayoutInflater.from(activity).inflate(R.layout.popup_window,null);
        // Focusable, so the popup takes input focus while shown.
        final PopupWindow popupWindow=new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        final MsgListView listView=(MsgListView)v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first starts the window fade back before the caller's listener runs.
                popupWindow.dismiss();
                onItemClickListener.onItemClick(parent,view,position,id);
            }
        });
        // The adapter holds this list, so the callback changes it in place and notifies rather
        // than replacing it.
        final List<MyPlaylistItem> data=new ArrayList<MyPlaylistItem>();
        final ListViewAdapter adapter=new ListViewAdapter(activity,data,new ImplMappingMySongList(),R.layout.item_myplaylist,R.id.iv_title,R.id.iv_info,R.id.ftv_remove);
        listView.setAdapter(adapter);
        listView.setMsg("正在加载，请稍后");
        listView.setShowMsg(true);
//添加列表请求
        JsonArrayRequest jsonArrayRequest=new JsonArrayRequest(ApiUrl.makeUri(ApiUrl.GETUSERPLAYLIST,User.getId(activity),0, Data.ListSize), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<MyPlaylistItem> ps= JsonUtil.toMyPlayList(response);
                data.clear();
                data.addAll(ps);
                adapter.notifyDataSetChanged();
                // With no playlists the message overlay stays, which also hides the rows and
                // swallows touches.
                if(data.size()==0){
                    listView.setMsg("暂无歌单，快发布一个吧，点击这里");
                    listView.setShowMsg(true);
                }else{
                    listView.setShowMsg(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listView.setMsg("获取失败，点击重试");
                listView.setShowMsg(true);
            }
        });
        // The request goes to the queue kept in MainActivity.
        MainActivity.rQ.add(jsonArrayRequest);
        // Opaque light grey background for the popup content.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xfff2f2f2));
        popupWindow.setContentView(v);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM,0,0);
        // Changes the alpha of the whole activity window on each frame, over ValueAnimator's
        // default duration.
        ValueAnimator v1=ValueAnimator.ofFloat(1f,0.5f);
        v1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams params=activity.getWindow().getAttributes();
                params.alpha=(Float) animation.getAnimatedValue();
                activity.getWindow().setAttributes(params);
            }
        });
        v1.start();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The reverse of the opening fade, ending at full opacity.
                ValueAnimator v1=ValueAnimator.ofFloat(0.5f,1);
                v1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        WindowManager.LayoutParams params=activity.getWindow().getAttributes();
                        params.alpha=(Float) animation.getAnimatedValue();
                        activity.getWindow().setAttributes(params);
                    }
                });
                v1.start();
            }
        });
    }
}
