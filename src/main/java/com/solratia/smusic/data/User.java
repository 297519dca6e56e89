/*
 * Keeps the logged-in user's id, auth token and name in the private SharedPreferences file
 * smusic_user. save writes all three together, and each getter reads one with a default.
 */
package com.solratia.smusic.data;

import android.content.Context;
import android.content.SharedPreferences;

public class User {
    //静态保存数据
    public static int getId(Context activity) {
        // A null context or an unsaved id both give 0.
        if (activity != null) {
            SharedPreferences sp = activity.getSharedPreferences("smusic_user", Context.MODE_PRIVATE);
            return sp.getInt("id", 0);
        }
        return 0;
    }

    public static String getAuth(Context activity) {
        if (activity == null) {
            return "";
        }
        SharedPreferences sp = activity.getSharedPreferences("smusic_user", Context.MODE_PRIVATE);
        return sp.getString("auth", "");
    }

    public static String getName(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences("smusic_user", Context.MODE_PRIVATE);
        return sp.getString("name", "");
    }

    /**
     * Unlike the getters, this has no null check, so a null context throws NullPointerException.
     * commit writes synchronously.
     */
    public static void save(Context context, int id, String auth, String name) {
        SharedPreferences sp = context.getSharedPreferences("smusic_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("id", id);
        e.putString("name", name);
        e.putString("auth", auth);
        e.commit();
    }
}
