/*
 * Plain public-field holder of an id, a name and an avatar string.
 */
package com.solratia.smusic.bean;

public class FanslistItem {
    public int id;
    public String name;
    public String headpic;
}
