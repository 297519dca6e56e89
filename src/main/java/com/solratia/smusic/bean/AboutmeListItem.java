/*
 * Plain public-field holder for one activity entry about the user, linked to a playlist by pid.
 */
package com.solratia.smusic.bean;

public class AboutmeListItem {
    public String title;//标题
    public String headpic;//头像
    public String text;//内容
    public String time;//日期
    public int type;//类别
    public int id;//id
    public int pid;//针对某个项目的，也就是songlistId
    public int uid;
}
