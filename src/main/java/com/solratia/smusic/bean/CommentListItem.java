/*
 * Plain public-field holder for one comment, with its author's id, name and avatar URL.
 */
package com.solratia.smusic.bean;

public class CommentListItem {
    public int id;
    public int uid;//用户id
    public String name;//用户姓名
    public String headPic;//头像url
    public String text;//评论内容
    public String time;//时间
}
