/*
 * Runs a background music player that takes commands from intents and from a private event bus,
 * and reports progress on the default event bus. The shared static fields (the song list, playlist
 * info, current id, index and state text) are read by other code; update events carry no payload,
 * so listeners read these fields. A song id is resolved to a local file or to a URL fetched
 * through Volley, then playUrl prepares the player asynchronously. onPrepared starts playback and
 * a progress timer, and onCompletion hands off to playNext. The list and index are saved as JSON
 * before each song and restored in onCreate.
 */
package com.solratia.smusic.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.bean.MEven;
import com.solratia.smusic.bean.PlaylistInfo;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.Data;
import com.solratia.smusic.data.SetSaver;
import com.solratia.smusic.util.JsonUtil;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Created in onCreate and set to null by stop(), so each user checks for null or runs only
     * while the service is alive.
     */
    private MediaPlayer mediaPlayer; // 媒体播放器对象

    /**
     * Private bus used only for incoming CONTROLL_PLAYER commands; all outgoing updates go to
     * EventBus.getDefault() instead.
     */
    public static EventBus eventBus = EventBus.builder().build();

    /**
     * Posts playback progress while a song plays; it is cancelled and replaced or nulled whenever
     * playback pauses, stops or changes song.
     */
    Timer timer = new Timer();

    String TAG = "zl";

    /**
     * Index the current list started from, used by playNext to stop auto-advance after one full
     * pass.
     */
    int firstMusicIndex = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "PlayerService onBind ");
        // Returning null means the service cannot be bound and is driven only by start intents and
        // bus events.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "PlayerService onCreate ");

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setLooping(false); // 不循环
        } catch (Exception e) {
            Log.e("zl", "PlayerService err : " + e);
        }

        // Registers only after the player exists, so early commands find a non-null mediaPlayer
        // unless its creation threw.
        eventBus.register(this);

        PlayNotificationManager.show(this);

        // Restores the saved list, index and playlist so a later playList command can resume them.
        readData();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handlerAction(intent.getAction());
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void handlerAction(String action) {
        if (action != null) {
            // After stop() the player is released, so only close still does something.
            if (action.equals("playpause") && mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else if (action.equals("next") && mediaPlayer != null) {
                playNext(true);
            } else if (action.equals("close")) {
                // Ends the whole app process, not just the service, so no onDestroy cleanup is
                // guaranteed to run.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "PlayerService onDestroy ");

        // stop() comes after stopForeground and before unregistering, so the player is released
        // while commands can still arrive.
        stopForeground(true);
        stop();
        eventBus.unregister(this);
    }


    public static List<SongListItem> data = new ArrayList<SongListItem>();
    public static PlaylistInfo playlistInfo = null;
    public static String musicId = "";
    /**
     * -1 means no song is selected; stop() resets it to this value.
     */
    public static int musicIndex = -1;
    /**
     * Human-readable status text, read by listeners after an UPDATE_LOAD_STATE event.
     */
    public static String playState = "";

    public void onEventMainThread(MEven e) {
        if (e.type == MEven.Type.CONTROLL_PLAYER && mediaPlayer != null) {
            String text = (String) e.object;

            // Commands arrive as "action" or "action:argument"; the argument is all after the first colon.
            String action = text.split(":")[0];
            if (action.equals("play")) {
                play();
            } else if (action.equals("next")) {
                playNext(true);
            } else if (action.equals("pause")) {
                pause();
            } else if (action.equals("stop")) {
                stop();
            } else if (action.equals("playByMusicId")) {
                // Single-song and URL commands drop the current list, so playNext later finds it
                // empty and does nothing.
                data.clear();
                String songId = text.split(":")[1];
                playByMusicId(songId);
            } else if (action.equals("playUrl")) {
                data.clear();
                String url = text.substring(text.indexOf(':') + 1);
                playUrl(url);
            } else if (action.equals("playList")) {
                // Callers set musicIndex (and data) before posting playList; the starting index is
                // remembered for the end-of-list check in playNext.
                firstMusicIndex = musicIndex;
                playByMusicId(data.get(musicIndex).id);
            } else if (action.equals("seekto")) {
                String bfb = text.split(":")[1];
                // The argument is a fraction of the song length, not milliseconds.
                float fb = Float.parseFloat(bfb);
                seekTo(fb);
            }
        }
    }

    private void seekTo(float bfb) {
        // Clamps to 0..1 before scaling; for example a 200000 ms song and 0.25 seeks to 50000 ms,
        // while 1.7 becomes 1 and seeks to the end.
        if (bfb < 0)
            bfb = 0;
        else if (bfb > 1f)
            bfb = 1f;
        try {
            mediaPlayer.seekTo((int) (mediaPlayer.getDuration() * bfb));
        } catch (Exception e) {
            Log.e(TAG, "seekTo Err " + e);
        }
    }

    Notification.Builder builder;
    RemoteViews contentView;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void play() {
        playState = "正在播放";
        MEven e = new MEven();
        e.type = MEven.Type.UPDATE_LOAD_STATE;
        EventBus.getDefault().post(e);

        // Any previous progress timer is cancelled before a new one is made, since a cancelled
        // Timer cannot be scheduled again.
        mediaPlayer.start();
        if (timer != null)
            timer.cancel();
        timer = null;

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MEven even = new MEven();
                even.type = MEven.Type.UPDATE_PLAY_TIME;
                // Runs on the Timer thread every 300 ms after a 100 ms delay, posting position
                // divided by duration as a 0..1 progress value.
                even.object = (float) mediaPlayer.getCurrentPosition()
                        / mediaPlayer.getDuration();
                EventBus.getDefault().post(even);
            }
        }, 100, 300);

        PlayNotificationManager.play(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void pause() {
        // Only acts when playing, so a second pause neither posts a state change nor touches the
        // notification.
        if (mediaPlayer.isPlaying()) {
            playState = "暂停";
            MEven e = new MEven();
            e.type = MEven.Type.UPDATE_LOAD_STATE;
            EventBus.getDefault().post(e);
            mediaPlayer.pause();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            
            // The notification shows paused only when a playlist with songs is loaded.
            if (playlistInfo != null && data.size() != 0)
                PlayNotificationManager.pause(this);

        }
    }

    private void stop() {
        musicIndex = -1;
        musicId = "";
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mediaPlayer != null) {
            // Pause, stop and release are done in order, and the field is nulled so later commands
            // are skipped by their null checks.
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 保存数据
    public void saveData() {
        // The JSON is built by hand, with text values quoted by JSONObject.quote. The parse check
        // below keeps malformed text from overwriting the stored data.
        StringBuffer sb = new StringBuffer();
        // The saved layout is {"data":[...],"info":{...},"pid":n,"musicIndex":i}; info and pid are
        // written only when playlistInfo is set.
        sb.append("{");
        sb.append("\"data\":");
        sb.append("[");
        // 歌曲列表
        for (SongListItem songListItem : data) {
            sb.append("{");
            sb.append("\"id\":" + JSONObject.quote(songListItem.id) + ",");
            sb.append("\"name\":" + JSONObject.quote(songListItem.name) + ",");
            sb.append("\"songer\":" + JSONObject.quote(songListItem.songer) + ",");
            sb.append("\"mp3url\":" + JSONObject.quote(songListItem.mp3url));
            sb.append("},");
        }
        // Removes the comma after the last song object; with an empty list there is none to
        // remove.
        if (data.size() > 0)
            sb.deleteCharAt(sb.length() - 1);
        sb.append("]");

        // 歌单信息
        if (playlistInfo != null) {
            sb.append(",");
            sb.append("\"info\":{");
            sb.append("\"uid\":\"" + playlistInfo.uid + "\",");
            sb.append("\"name\":" + JSONObject.quote(playlistInfo.uname) + ",");
            sb.append("\"time\":" + JSONObject.quote(playlistInfo.time) + ",");
            // Keeps only the part after the last "public/", so "x/public/a.jpg" is stored as
            // "a.jpg"; a value without it is kept whole, and null becomes "null".
            String[] ss = String.valueOf(playlistInfo.headpic).split("public/");
            sb.append("\"headpic\":" + JSONObject.quote(ss[ss.length - 1]) + ",");
            sb.append("\"commentcount\":\"" + playlistInfo.commentcount
                    + "\",");
            sb.append("\"readcount\":\"" + playlistInfo.readcount + "\",");
            sb.append("\"likecount\":\"" + playlistInfo.likecount + "\",");
            sb.append("\"info\":" + JSONObject.quote(playlistInfo.info) + ",");
            sb.append("\"title\":" + JSONObject.quote(playlistInfo.title));
            sb.append("}");
            sb.append(",");
            // pid is written unquoted, so readData can read it back with getInt.
            sb.append("\"pid\":" + playlistInfo.id);
        }
        sb.append(",");
        sb.append("\"musicIndex\":" + musicIndex);
        sb.append("}");

        // 检测数据合法
        try {
            // Parsing the text first means SetSaver is written only with valid JSON; on failure
            // the old stored data stays.
            new JSONObject(sb.toString());
            SetSaver.set(this, SetSaver.SetType.Data, sb.toString());
        } catch (Exception e) {
            Log.e(TAG, "saveData err" + sb);
        }
    }

    // 读取数据
    public void readData() {
        data.clear();
        // 读文件
        String d = (String) SetSaver.get(this, SetSaver.SetType.Data);

        if (d != "") {
            try {
                JSONObject jsonObject = new JSONObject(d);

                // musicIndex and the song list are set before info is read, so if "info" or "pid"
                // is absent the JSONException is caught with these already restored and
                // playlistInfo left as it was.
                musicIndex = jsonObject.getInt("musicIndex");
                // 歌曲数据
                JSONArray arr = jsonObject.getJSONArray("data");
                List<SongListItem> songListItems = JsonUtil.toSongList(arr);
                data.addAll(songListItems);
                // 歌单信息
                JSONObject jo = jsonObject.getJSONObject("info");
                PlayerService.playlistInfo = JsonUtil.toPlaylistInfo(jo);

                PlayerService.playlistInfo.id = jsonObject.getInt("pid");
            } catch (JSONException e) {
                Log.e(TAG, "readData err" + e);
                e.printStackTrace();
            }
        }
    }

    // 根据歌曲id播放
    private void playByMusicId(final String mp3id) {
        // Stops progress events for the old song before the player is reset.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Saves before the lookup, so the stored musicIndex is the one being played.
        saveData();
        mediaPlayer.reset();
        musicId = mp3id;
        PlayNotificationManager.loading(this);

        String url = ApiUrl.ANTI
                + mp3id + "&format=mp3&response=url";
        playState = "正在获取地址";

        MEven e = new MEven();
        e.type = MEven.Type.UPDATE_LOAD_STATE;
        EventBus.getDefault().post(e);

        // A downloaded file is played directly and no network request is made.
        if (Data.haveMusicFile(getBaseContext(), mp3id)) {
            playUrl(Data.getMusicPath(getBaseContext(), mp3id));
            Log.e(TAG, "playByMusicId 本地");
        } else {

            StringRequest request = new StringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The response body itself is treated as the stream URL.
                            playUrl(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("zl", "onErrorResponse " + volleyError);

                    playState = "获取地址失败";

                    MEven e = new MEven();
                    e.type = MEven.Type.UPDATE_LOAD_STATE;
                    EventBus.getDefault().post(e);
                }
            });
            request.setTag("music_url");
            // Cancelling earlier lookups by tag means only the latest song id's URL can reach
            // playUrl.
            MainActivity.rQ.cancelAll("music_url");
            MainActivity.rQ.add(request);

        }
    }

    String needPlayUrl = "";


    // 根据地址播放
    private void playUrl(String url) {
        // Remembers the last URL given to the player, whether or not preparing it succeeds.
        needPlayUrl = url;
        try {
            playState = "正在加载";

            MEven e = new MEven();
            e.type = MEven.Type.UPDATE_LOAD_STATE;
            EventBus.getDefault().post(e);

            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // Returns at once; onPrepared starts playback when the stream is ready.
            mediaPlayer.prepareAsync(); // 进行缓冲
        } catch (Exception e) {
            e.printStackTrace();
            playState = "获取地址失败";
            MEven even = new MEven();
            even.type = MEven.Type.UPDATE_LOAD_STATE;
            EventBus.getDefault().post(even);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stored so onCompletion can tell a real end of this song from a repeated callback.
        preparedDuration = mediaPlayer.getDuration();
        play();
    }

    int preparedDuration = 0;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // After the first handled completion preparedDuration becomes -1, so a repeat callback
        // before the next onPrepared no longer matches and does not skip a second song.
        if (mediaPlayer.getCurrentPosition() >= 0
                && preparedDuration == mediaPlayer.getDuration()) {
            // 避免onCompletion激发两次
            playState = "";
            MEven e = new MEven();
            e.type = MEven.Type.UPDATE_LOAD_STATE;
            EventBus.getDefault().post(e);
            PlayNotificationManager.stop(this);
            playNext(false);

        }
        Log.i(TAG, "onCompletion " + preparedDuration);
        preparedDuration = -1;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer also call onCompletion, which then goes through the
        // duration check above.
        return false;
    }


    /**
     * qiang is true for a user request and always advances. The value false advances only when the
     * PlayNext setting is on. The work runs on the main thread after a 100 ms pause.
     */
    private void playNext(final boolean qiang) {
        // The PlayNext setting is read as a Boolean, so the stored value has to be one.
        if (qiang || (Boolean) SetSaver.get(getApplicationContext(), SetSaver.SetType.PlayNext)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stop() may have released the player meanwhile.
                    if (mediaPlayer == null)
                        return;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    mediaPlayer.reset();
                    if (data.size() == 0) {
                        return;
                    }
                    // Advances and wraps to the start; with 3 songs, index 2 becomes 3 and then 0.
                    musicIndex++;

                    if (musicIndex >= data.size())
                        musicIndex = 0;

                    // Without a user request or the loop setting, auto-advance stops on returning
                    // to the start song: starting at 1 of 3, it plays 2 and 0, then index 1
                    // matches firstMusicIndex and nothing plays.
                    if (qiang
                            || (Boolean) SetSaver.get(getApplicationContext(), SetSaver.SetType.PlayNextLoop)
                            || musicIndex != firstMusicIndex) {
                        playByMusicId(data.get(musicIndex).id);
                    }
                }
            }, 100);
        }
    }
}
