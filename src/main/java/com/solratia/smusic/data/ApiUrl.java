/*
 * Builds the HTTP request addresses for the music server. Each constant is a template with <?>
 * placeholders, and makeUri fills them in order with emoji-converted, URL-encoded arguments. The
 * base addresses come from system properties with built-in defaults. Every other constant is
 * derived from them when the class initialises.
 */
package com.solratia.smusic.data;

import com.solratia.smusic.tool.Emoji;

import java.net.URLEncoder;

public class ApiUrl {
    // 服务器地址与取歌曲地址的服务，可用系统属性 smusic.server / smusic.anti 改写
    public static String PICBASE = System.getProperty("smusic.server", "http://203.0.113.10/smusic/public/");
    /**
     * Ends with rid= and has no <?> placeholder, so makeUri cannot fill it; the song id has to be
     * appended by concatenation.
     */
    public static String ANTI = System.getProperty("smusic.anti", "http://antiserver.kuwo.cn/") + "anti.s?type=convert_url&rid=";
    public static String CHECKUSER = PICBASE + "index.php/login/check?id=<?>&auth=<?>";
    public static String UPLOADHEADPIC = PICBASE + "index.php/upload/upload";

    //评论
    public static String GETCOMMENTS = PICBASE + "index.php/api/getplaylistcomment?pid=<?>";
    public static String GETCOMMENTSDESC = PICBASE + "index.php/api/getplaylistcomment?desc=1&pid=<?>";
    public static String ADDCOMMENT = PICBASE + "index.php/api/commentplaylist?pid=<?>&uid=<?>&auth=<?>&text=<?>&to_uid=<?>";
    public static String REMOVECOMMENT = PICBASE + "index.php/api/removecomment?id=<?>&uid=<?>&auth=<?>";

    //收藏
    public static String ADDCOLLECT = PICBASE + "index.php/api/addcollect?pid=<?>&uid=<?>&auth=<?>";
    public static String REMOVECOLLECT = PICBASE + "index.php/api/removecollect?pid=<?>&uid=<?>&auth=<?>";
    public static String GETUSERCOLLECT = PICBASE + "index.php/api/getusercollect?id=<?>&offset=<?>&size=<?>&page=<?>";
    public static String GETCOLLECTED = PICBASE + "index.php/api/getisusercollect?pid=<?>&uid=<?>";//判断歌单是否被收藏

    //关注
    public static String GETFOLLOWPLAYLIST = PICBASE + "index.php/api/getfollowplaylist?id=<?>&auth=<?>&offset=<?>&size=<?>&page=<?>";
    public static String GETFOLLOWED = PICBASE + "index.php/api/isfollow?fid=<?>&uid=<?>";
    public static String ADDFOLLOW = PICBASE + "index.php/api/addfollow?fid=<?>&uid=<?>&auth=<?>";
    public static String REMOVEFOLLOW = PICBASE + "index.php/api/removefollow?fid=<?>&uid=<?>&auth=<?>";

    public static String GETFANS = PICBASE + "index.php/api/getfans?id=<?>&offset=<?>&size=<?>&page=<?>";
    public static String GETUSERINFO = PICBASE + "index.php/api/getuserinfo?id=<?>";


    //首页
    public static String GETFINDLIST = PICBASE + "index.php/api/getfindlist?offset=<?>&size=<?>&page=<?>";
    public static String GETNEWLIST = PICBASE + "index.php/api/getnewlist?offset=<?>&size=<?>&page=<?>";

    //增删改查歌单
    public static String GETPLAYLISTINFO = PICBASE + "index.php/api/getplaylistinfo?id=";
    public static String GETPLAYLISTINFONOTADD = PICBASE + "index.php/api/getplaylistinfo?notadd=1&id=";
    public static String GETPLAYLIST = PICBASE + "index.php/api/getplaylist?id=";
    public static String GETUSERPLAYLIST = PICBASE + "index.php/api/getuserplaylist?id=<?>&offset=<?>&size=<?>&page=<?>";
    public static String UPDATEPLAYLIST = PICBASE + "index.php/api/updataplaylist?pid=<?>&uid=<?>&auth=<?>&title=<?>&info=<?>&musics=<?>";
    public static String ADDPLAYLIST = PICBASE + "index.php/api/addplaylist?uid=<?>&auth=<?>&title=<?>&info=<?>&musics=<?>";
    public static String ADDMUSICTOPLAYLIST = PICBASE + "index.php/api/addtoplaylist?uid=<?>&auth=<?>&pid=<?>&musics=<?>";
    public static String REMOVEPLAYLIST = PICBASE + "index.php/api/removeplaylist?uid=<?>&auth=<?>&pid=<?>";

    //搜索
    public static String SEARCH = PICBASE + "index.php/api/search?q=<?>";

    //赞我，评论我，收藏我
    public static String GETABOUTME = PICBASE + "index.php/api/getaboutme?id=<?>&offset=<?>&size=<?>&page=<?>";
    public static String REMOVEABOUTME = PICBASE + "index.php/api/removeaboutme?id=<?>&uid=<?>&auth=<?>";

    //登陆相关
    public static String LOGIN = PICBASE + "index.php/login/login?name=<?>&pwd=<?>";//登陆
    public static String REGIST = PICBASE + "index.php/login/regist?name=<?>&pwd=<?>";//注册
    public static String CHANGEPWD = PICBASE + "index.php/login/changepwd?id=<?>&pwd=<?>&npwd=<?>";

    // 依次用编码后的参数替换 <?> 占位符，多余的占位符置空
    public static String makeUri(String baseUrl,Object... pras){
        for (int i =0;i<pras.length ;i++){
            // A null argument throws NullPointerException here.
            String s = pras[i].toString();
            s = Emoji.emojiToIndex(s);
            try {
                // Spaces become + and reserved characters become %XX. If encoding threw, the
                // exception is only printed and s is used unencoded.
                s = URLEncoder.encode(s,"utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
               // Takes the leftmost remaining <?>, so arguments must follow the placeholder order
               // in the template. Surplus arguments find no placeholder and are dropped.
               baseUrl = baseUrl.replaceFirst("<\\?>",s);
        }
        // Example: makeUri(ADDCOMMENT, 3, 7, "k", "hi") fills pid, uid, auth and text, then blanks
        // the fifth placeholder, ending in "&to_uid=".
        baseUrl = baseUrl.replaceAll("<\\?>","");
        return baseUrl;
    }
}
