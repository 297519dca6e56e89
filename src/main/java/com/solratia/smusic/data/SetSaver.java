/*
 * Saves and reads a few app settings in the private SharedPreferences file smusic_set, keyed by
 * each SetType constant's name. set and get must agree on the stored type for each key, because
 * the getter reads with a typed accessor.
 */
package com.solratia.smusic.data;

import android.content.Context;
import android.content.SharedPreferences;

//设置存储器
// 缓存数据时也可以使用
public class SetSaver {
    public static void set(Context context, SetType key, Object value) {
        SharedPreferences settings = context.getSharedPreferences("smusic_set",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // value must match the key: Boolean for First, PlayNext and PlayNextLoop, Integer for
        // PlayTpye, String for Data. A mismatch throws ClassCastException, and a null Boolean or
        // Integer throws NullPointerException on unboxing.
        switch (key) {
            case First:
            case PlayNext:
            case PlayNextLoop:
                //保存第一次
                editor.putBoolean(key.name(), (Boolean) value);
                break;
            case PlayTpye:
                editor.putInt(key.name(), (Integer) value);
                break;
            case Data:
                editor.putString(key.name(), (String) value);
                break;
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    public static Object get(Context context, SetType key) {
        SharedPreferences settings = context.getSharedPreferences("smusic_set",
                Context.MODE_PRIVATE);
        // Defaults when nothing is stored: First and PlayNext are true, PlayNextLoop is false and
        // PlayTpye is 0.
        switch (key) {
            case First:
            case PlayNext:
                return settings.getBoolean(key.name(), true);
            case PlayNextLoop:
                return settings.getBoolean(key.name(), false);
            case PlayTpye:
                return settings.getInt(key.name(), 0);
            case Data:
                return settings.getString(key.name(), "");
        }
        // Reached only by a SetType constant with no case above.
        return null;
    }

    /**
     * Constant names are the stored keys, so renaming one orphans any value already saved under
     * the old name.
     */
    public enum SetType {
        First,// 第一次
        PlayNext, // 是否播放任务列表的下一首
        PlayNextLoop, // 列表循环

        PlayTpye,// 播放类型

        Data,// 一点数据
    }
}
