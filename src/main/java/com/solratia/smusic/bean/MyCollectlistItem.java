/*
 * Plain public-field holder of an id, title, pid and info text.
 */
package com.solratia.smusic.bean;

//我收藏的歌单

public class MyCollectlistItem {
    public int id;
    public String title;
    public int pid;
    public String info;
}
