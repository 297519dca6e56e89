/*
 * Locates downloaded songs on external storage and checks or deletes one by song id. Each file is
 * named <storage dir>/smsic/<id>.mp3.
 */
package com.solratia.smusic.data;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Data {
    public static int ListSize = 30;// 一次加载30条

    static public String getCardDir2() {
        String sd_default = Environment.getExternalStorageDirectory().getAbsolutePath();
        // If the primary path ends in 0, the same path ending in 1 is tried. For example,
        // /storage/emulated/0 becomes /storage/emulated/1, and the primary path is kept if that is
        // not a directory.
        if (sd_default.endsWith("0")) {
            sd_default = sd_default.substring(0, sd_default.length() - 1) + "1";
            File file = new File(sd_default);
            if (!file.isDirectory()) {
                //sd卡不存在
                sd_default = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return sd_default;
    }

    public static String getFileDir(Context context) {
        return getCardDir2() + "/smsic";
    }

    public static String getMusicPath(Context context, String musicId) {
        // A null context yields an empty path instead of throwing.
        if (context == null) {
            return "";
        }
        return getFileDir(context) + "/" + musicId + ".mp3";
    }

    public static boolean haveMusicFile(Context context, String musicId) {
        return new File(getMusicPath(context, musicId)).isFile();
    }

    public static void removeMusicFile(Activity context, String musicId) {
        // The result of delete is ignored, so a missing or undeletable file fails silently.
        try {
            new File(getMusicPath(context, musicId)).delete();
        } catch (Exception e) {

        }
    }


}
