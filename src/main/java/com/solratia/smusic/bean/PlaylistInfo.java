/*
 * Mutable holder for one playlist's details, counters, owner and collected flag. copy() produces a
 * separate instance that can be changed without touching the original's fields.
 */
package com.solratia.smusic.bean;

import android.graphics.Bitmap;
import android.net.Uri;

public class PlaylistInfo {
    public Uri headpic;
    public Bitmap bitmap;//用户头像
    public int id;
    public String time;
    public String uname;
    public String title;
    public String info;
    public int likecount;
    public int commentcount;
    public int readcount;

    public int uid;
    public boolean collected = false;//是否被收藏

    /**
     * Assigns every field into a new instance; headpic and bitmap are references, so both copies
     * share the same Uri and Bitmap objects.
     */
    public PlaylistInfo copy(){
        PlaylistInfo p = new PlaylistInfo();
        p.title = title;
        p.info = info;
        p.time = time;
        p.uname = uname;
        p.headpic = headpic;
        p.likecount = likecount;
        p.commentcount = commentcount;
        p.readcount = readcount;
        p.id = id ;
        p.uid = uid;
        p.bitmap = bitmap;
        p.collected = collected;
        return p;
    }
}
