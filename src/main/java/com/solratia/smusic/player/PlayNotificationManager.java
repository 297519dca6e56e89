/*
 * Builds the single ongoing player notification, id 1, from one custom layout in several states,
 * with buttons that send actions to PlayerService. show posts the idle form and makes the given
 * service a foreground service. pause, play, loading and stop replace that same notification
 * through NotificationManager. The states that show a song read it from PlayerService's static
 * list and index and read the source name from byWho, so both must be set before those calls.
 * Tapping the body opens MainActivity, reusing a running instance at the top of its task.
 */
package com.solratia.smusic.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.R;

/**
 * 通知栏
 */
public class PlayNotificationManager {
    //当前歌曲来源与谁
    public static String byWho = "";


    /**
     * Posts the idle notification and calls startForeground, which needs a Service rather than any
     * Context. setPriority is an API 16 call, which is why every method targets JELLY_BEAN.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void show(Service context) {
        // 定义自定义notification跳转页面
        Intent i = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top instead of
        // stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every PendingIntent here shares request code 0 and flags 0. They stay distinct because
        // each Intent differs in target or action, such as close versus next.
        PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
        // 关闭按钮操作跳转service
        Intent i_close = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_close.setAction("close");
        PendingIntent p_close = PendingIntent.getService(context, 0,
                i_close, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notofication);
        // Play and next are hidden, so close is the only button given an intent in this state.
        contentView.setViewVisibility(R.id.nn_iv_play, View.INVISIBLE);
        contentView.setViewVisibility(R.id.nn_iv_next, View.INVISIBLE);
        contentView.setTextViewText(R.id.nn_tv_title, "小音乐");
        contentView.setTextViewText(R.id.nn_tv_text, "快去淘淘好听的歌吧");

        contentView.setOnClickPendingIntent(R.id.nn_iv_close, p_close);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher).setTicker("小音乐: 欢迎使用")
                .setContentIntent(p).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_MAX)
                .setContent(contentView);
        // Foreground id 1 is the same id the other methods pass to notify, so they replace this
        // notification rather than adding a second one.
        context.startForeground(1, builder.build());
    }

    /**
     * Shows the paused state. The play button shows the ic_nn_play image and sends playpause to
     * PlayerService, while next and close send their own actions.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void pause(Context context) {
        // 定义自定义notification跳转页面
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
        // 暂停按钮操作跳转playService
        Intent i_play = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_play.setAction("playpause");
        PendingIntent p_play = PendingIntent.getService(context, 0,
                i_play, 0);
        // 下一个按钮操作跳转playService
        Intent i_next = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_next.setAction("next");
        PendingIntent p_next = PendingIntent.getService(context, 0,
                i_next, 0);
        // 关闭按钮操作跳转service
        Intent i_close = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_close.setAction("close");
        PendingIntent p_close = PendingIntent.getService(context, 0,
                i_close, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notofication);
        // Title and subtitle are read at call time from getNowMusicName and byWho, so nothing
        // updates them until the next state call.
        contentView.setTextViewText(R.id.nn_tv_title, getNowMusicName());
        contentView.setTextViewText(R.id.nn_tv_text, "来自 " + byWho + " 的歌单");

        contentView.setOnClickPendingIntent(R.id.nn_iv_play, p_play);
        contentView.setOnClickPendingIntent(R.id.nn_iv_next, p_next);
        contentView.setOnClickPendingIntent(R.id.nn_iv_close, p_close);
        // Both buttons are made visible explicitly because show and stop hide them, and this
        // notification replaces theirs.
        contentView.setViewVisibility(R.id.nn_iv_play, View.VISIBLE);
        contentView.setViewVisibility(R.id.nn_iv_next, View.VISIBLE);
        contentView.setImageViewResource(R.id.nn_iv_play,
                R.mipmap.ic_nn_play);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher).setTicker("小音乐: 欢迎使用")
                .setContentIntent(p).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_MAX)
                .setContent(contentView);


        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // notify with id 1 replaces the current notification without calling startForeground, so
        // foreground status comes only from show.
        nm.notify(1, builder.build());
    }

    /**
     * Builds the same notification as pause; the only difference is the ic_nn_pause image on the
     * play button.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void play(Context context) {
        // 定义自定义notification跳转页面
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
        // 暂停按钮操作跳转playService
        Intent i_play = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_play.setAction("playpause");
        PendingIntent p_play = PendingIntent.getService(context, 0,
                i_play, 0);
        // 下一个按钮操作跳转
        Intent i_next = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_next.setAction("next");
        PendingIntent p_next = PendingIntent.getService(context, 0,
                i_next, 0);
        // 关闭按钮操作跳转service
        Intent i_close = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_close.setAction("close");
        PendingIntent p_close = PendingIntent.getService(context, 0,
                i_close, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notofication);
        contentView.setTextViewText(R.id.nn_tv_title, getNowMusicName());
        contentView.setTextViewText(R.id.nn_tv_text, "来自 " + byWho + " 的歌单");

        contentView.setOnClickPendingIntent(R.id.nn_iv_play, p_play);
        contentView.setOnClickPendingIntent(R.id.nn_iv_next, p_next);
        contentView.setOnClickPendingIntent(R.id.nn_iv_close, p_close);
        contentView.setViewVisibility(R.id.nn_iv_play, View.VISIBLE);
        contentView.setViewVisibility(R.id.nn_iv_next, View.VISIBLE);
        // Only this image resource distinguishes the play state from the pause state.
        contentView.setImageViewResource(R.id.nn_iv_play,
                R.mipmap.ic_nn_pause);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher).setTicker("小音乐: 欢迎使用")
                .setContentIntent(p).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_MAX)
                .setContent(contentView);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, builder.build());
    }

    /**
     * Hides the play button while keeping next and close usable. The playpause intent and pause
     * image are still set on the hidden button.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void loading(Context context) {
        // 定义自定义notification跳转页面
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
        // 暂停按钮操作跳转playService
        Intent i_play = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_play.setAction("playpause");
        PendingIntent p_play = PendingIntent.getService(context, 0,
                i_play, 0);
        // 下一个按钮操作跳转
        Intent i_next = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_next.setAction("next");
        PendingIntent p_next = PendingIntent.getService(context, 0,
                i_next, 0);
        // 关闭按钮操作跳转service
        Intent i_close = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_close.setAction("close");
        PendingIntent p_close = PendingIntent.getService(context, 0,
                i_close, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notofication);
        contentView.setTextViewText(R.id.nn_tv_title, getNowMusicName());
        contentView.setTextViewText(R.id.nn_tv_text, "来自 " + byWho + " 的歌单");

        contentView.setOnClickPendingIntent(R.id.nn_iv_play, p_play);
        contentView.setOnClickPendingIntent(R.id.nn_iv_next, p_next);
        contentView.setOnClickPendingIntent(R.id.nn_iv_close, p_close);
        // INVISIBLE rather than GONE keeps the button's space, so the other views in the layout do
        // not shift.
        contentView.setViewVisibility(R.id.nn_iv_play, View.INVISIBLE);
        contentView.setViewVisibility(R.id.nn_iv_next, View.VISIBLE);
        contentView.setImageViewResource(R.id.nn_iv_play,
                R.mipmap.ic_nn_pause);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher).setTicker("小音乐: 欢迎使用")
                .setContentIntent(p).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_MAX)
                .setContent(contentView);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, builder.build());
    }

    /**
     * Restores the same idle content as show, but through notify, so it accepts any Context and
     * leaves the service's foreground status unchanged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void stop(Context context) {
        // 定义自定义notification跳转页面
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
        // 关闭按钮操作跳转service
        Intent i_close = new Intent(context.getApplicationContext(),
                PlayerService.class);
        i_close.setAction("close");
        PendingIntent p_close = PendingIntent.getService(context, 0,
                i_close, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notofication);
        contentView.setViewVisibility(R.id.nn_iv_play, View.INVISIBLE);
        contentView.setViewVisibility(R.id.nn_iv_next, View.INVISIBLE);
        contentView.setTextViewText(R.id.nn_tv_title, "小音乐");
        contentView.setTextViewText(R.id.nn_tv_text, "快去淘淘好听的歌吧");

        contentView.setOnClickPendingIntent(R.id.nn_iv_close, p_close);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher).setTicker("小音乐: 欢迎使用")
                .setContentIntent(p).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_MAX)
                .setContent(contentView);


        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, builder.build());
    }

    /**
     * Returns a placeholder for index -1 or an index past the end. With three songs, index 3 gives
     * the placeholder and index 2 gives data.get(2).name.
     */
    public static String getNowMusicName() {
        if (PlayerService.musicIndex == -1 ||
                PlayerService.musicIndex >= PlayerService.data.size())
            return "未知";

        // The static list and index are read directly, so the name reflects whatever PlayerService
        // holds at the moment of the call.
        return PlayerService.data.get(PlayerService.musicIndex).name;
    }
}
