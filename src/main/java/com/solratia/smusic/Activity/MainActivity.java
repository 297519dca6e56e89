/*
 * Hosts the app's four tab pages in one container and switches between them by hiding and showing
 * fragments. Tapping a tab calls goPage, which picks the tab's fragment, calls toFragment and
 * marks only that tab's first child as activated. onCreate sets up the shared Volley queue and
 * starts PlayerService. It then checks with the server that the stored login is still valid. The
 * window background is either a fixed image or a blur of the playing playlist's cover. It is
 * refreshed in onCreate and onResume.
 */
package com.solratia.smusic.Activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solratia.smusic.R;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MainFragment;
import com.solratia.smusic.fragment.MsgFragment;
import com.solratia.smusic.fragment.MyFragment;
import com.solratia.smusic.fragment.PlayFragment;
import com.solratia.smusic.player.PlayerService;
import com.solratia.smusic.tool.DownloadManager;
import com.solratia.smusic.tool.MyBlur;
import com.solratia.smusic.tool.StatusBar;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    public View v_index, v_my, v_play, v_msg;
    /**
     * The fragment currently shown. toFragment hides it on the next switch, so it must be set by
     * setFragment before any switch.
     */
    Fragment thisFragment;
    /**
     * Shared by LoginActivity as well, so it must exist before a login request is added.
     */
    public static RequestQueue rQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);


        // -1 matches neither 0 nor a stored playlist id, so the first reLoadStateBar call always
        // applies a background.
        nowBlurPlayListId = -1;

        setContentView(R.layout.activity_main);

        StatusBar.setColor(this, 0x20000000);

        v_my = findViewById(R.id.v_my);
        v_index = findViewById(R.id.v_index);
        v_msg = findViewById(R.id.v_msg);
        v_play = findViewById(R.id.v_play);

        v_my.setOnClickListener(onClickListener);
        v_index.setOnClickListener(onClickListener);
        v_msg.setOnClickListener(onClickListener);
        v_play.setOnClickListener(onClickListener);


        //加载fragment
        if (getSupportFragmentManager().getFragments() != null)
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                // Drops fragments the manager restored from a previous instance, so only the fresh
                // instances added below end up in the container.
                getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
        // Puts the first page in the container and records it as thisFragment, which goPage(0) and
        // later toFragment calls rely on.
        setFragment(MainFragment.newInstance());
        goPage(0);

        // One queue for the process: a recreated activity keeps it, and the player uses it too.
        if (rQ == null)
            rQ = Volley.newRequestQueue(this);

        //启动service
        Intent noti = new Intent(this, PlayerService.class);
        startService(noti);


        checkUser();

        reLoadStateBar();

    }

    //检查用户是否还在登录状态
    private void checkUser() {
        // Id 0 means no stored login; that is the same value written when the login is cleared
        // below.
        if (User.getId(this) == 0) return;


        JsonObjectRequest request = new JsonObjectRequest(
                ApiUrl.makeUri(ApiUrl.CHECKUSER, User.getId(this), User.getAuth(this)),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On state "err" the login screen is opened and the stored id, auth
                            // and name are reset to 0 and empty strings, so the next start skips
                            // this check.
                            if (response.getString("state").equals("err")) {
                                Toast.makeText(MainActivity.this, "验证过期，请重新登陆", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                                startActivity(i);
                                User.save(MainActivity.this, 0, "", "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Network failures are ignored, so the stored login is kept when the server cannot be
            // reached.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // 并将该请求添加到该队列中
        rQ.add(request);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tab view maps to a fixed page code from 0 to 3, the same codes goPage handles.
            switch (v.getId()) {
                case R.id.v_index:
                    goPage(0);
                    break;
                case R.id.v_msg:
                    goPage(1);
                    break;
                case R.id.v_play:
                    goPage(2);
                    break;
                case R.id.v_my:
                    goPage(3);
                    break;
            }
        }
    };


    /**
     * Codes outside 0 to 3 change nothing. In every handled case exactly one tab's first child
     * ends up activated, the one matching the shown page.
     */
    public void goPage(int code) {
        switch (code) {
            case 0:
                // Skips the transaction when the main page is already the current fragment;
                // toFragment makes the same check.
                if (thisFragment != MainFragment.newInstance())
                    toFragment(MainFragment.newInstance());
                ((ViewGroup) v_index).getChildAt(0).setActivated(true);
                ((ViewGroup) v_msg).getChildAt(0).setActivated(false);
                ((ViewGroup) v_play).getChildAt(0).setActivated(false);
                ((ViewGroup) v_my).getChildAt(0).setActivated(false);

                break;
            case 1:
                toFragment(MsgFragment.newInstance().in());
                ((ViewGroup) v_index).getChildAt(0).setActivated(false);
                ((ViewGroup) v_msg).getChildAt(0).setActivated(true);
                ((ViewGroup) v_play).getChildAt(0).setActivated(false);
                ((ViewGroup) v_my).getChildAt(0).setActivated(false);
                break;
            case 2:
                // in() is called on the instance before it is passed to toFragment, unlike the
                // other cases, which pass whatever in() returns.
                PlayFragment playFragment=PlayFragment.newInstance();
                playFragment.in();
                toFragment(playFragment);
                ((ViewGroup) v_index).getChildAt(0).setActivated(false);
                ((ViewGroup) v_msg).getChildAt(0).setActivated(false);
                ((ViewGroup) v_play).getChildAt(0).setActivated(true);
                ((ViewGroup) v_my).getChildAt(0).setActivated(false);
                break;
            case 3:
                toFragment(MyFragment.newInstance().in(this));
                ((ViewGroup) v_index).getChildAt(0).setActivated(false);
                ((ViewGroup) v_msg).getChildAt(0).setActivated(false);
                ((ViewGroup) v_play).getChildAt(0).setActivated(false);
                ((ViewGroup) v_my).getChildAt(0).setActivated(true);
                break;
        }
    }


    public void setFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes whatever fragments the container holds. The commit runs asynchronously,
        // but thisFragment is updated at once.
        transaction.replace(R.id.frameLayout, fragment);
        transaction.commit();
        thisFragment = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        reLoadStateBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DownloadManager is reached through static calls, so its timer task and state would
        // outlive this activity unless cleared here.
        DownloadManager.setTimerTask(null);
        DownloadManager.clean();
    }

    /**
     * Id of the playlist whose cover is currently blurred into the background; 0 marks the fixed
     * fallback image.
     */
    int nowBlurPlayListId = -1;

    public void reLoadStateBar() {
        // Without playlist info or a cover bitmap the fixed image is applied only once, because
        // the id is then held at 0.
        if (PlayerService.playlistInfo == null || PlayerService.playlistInfo.bitmap == null) {
            if (nowBlurPlayListId != 0) {
                nowBlurPlayListId = 0;
                findViewById(android.R.id.content).setBackgroundResource(R.mipmap.bg_blur);
            }
        } else if (nowBlurPlayListId != PlayerService.playlistInfo.id) {
            nowBlurPlayListId = PlayerService.playlistInfo.id;
            MyBlur.blurToView(
                    findViewById(android.R.id.content),
                    PlayerService.playlistInfo.bitmap,
                    0.7f,
                    new Rect(0, 0, 0, 0));
        }
    }


    public void addFragment(Fragment fragment) {
        if (!fragment.isAdded()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Tagged with the fragment's class name. A fragment already added is skipped and
            // leaves thisFragment unchanged.
            transaction.add(R.id.frameLayout, fragment, fragment.getClass().toString());
            transaction.commit();
            thisFragment = fragment;
        }
    }

    /*跳转到fragment,如果该fragment没有add就add*/
    public void toFragment(Fragment toFragment) {
        // Same fragment means nothing to do.
        if (thisFragment != toFragment) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            // A fragment not yet in the container is added over the current one, which is hidden
            // rather than removed, so each page keeps its state between switches.
            if (!toFragment.isAdded()) {
                transaction.add(R.id.frameLayout, toFragment).hide(thisFragment);
            } else {
                transaction.show(toFragment).hide(thisFragment);
            }
            transaction.commit();
            thisFragment = toFragment;
        }
    }

    NotificationManager notificationManager;
}
