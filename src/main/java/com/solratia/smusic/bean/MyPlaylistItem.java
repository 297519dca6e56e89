/*
 * Plain public-field holder for one playlist row, with a selection flag and a free-form tag.
 */
package com.solratia.smusic.bean;

public class MyPlaylistItem {
    public int id;
    public String title;
    public String info;
    public String time;
    public boolean selected; //是否选中，会改变样式
    public Object tag;//放任何东西
}
