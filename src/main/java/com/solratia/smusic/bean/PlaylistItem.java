/*
 * Plain public-field holder for one playlist summary: id, texts, creator details and three
 * counters.
 */
package com.solratia.smusic.bean;

public class PlaylistItem {
    public int id;//歌单id
    public String title;//歌单标题
    public String name;//歌单创建者姓名
    public String time;//歌单创建时间
    public String info;//歌单描述
    public int collectcount;//歌单被收藏的次数
    public int commentcount;//歌单评论数
    public int readcount;//歌单阅读数
    public String headpic;//歌单创建者的头像
}
