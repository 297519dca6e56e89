/*
 * Posts an avatar bitmap as PNG to the upload address in a multipart form with id and auth fields,
 * then reads the whole reply as UTF-8 text. The call blocks on network I/O. Any failure, including
 * an error status that makes getInputStream throw, is logged and gives null.
 */
package com.solratia.smusic.tool;

import android.graphics.Bitmap;
import android.util.Log;

import com.solratia.smusic.data.ApiUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HeadPicUpLoad {
    /**
     * 以 multipart/form-data 上传 PNG 头像，返回服务器的回复，失败返回 null
     */
    public static String upload(Bitmap bitmap, int id, String auth) {
        // The boundary includes the current time, which makes it unlikely to appear inside the PNG
        // bytes.
        String boundary = "----smusic" + System.currentTimeMillis();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

            HttpURLConnection conn = (HttpURLConnection) new URL(ApiUrl.UPLOADHEADPIC).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n" + id + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"auth\"\r\n\r\n" + auth + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"head.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n";
            out.write(head.getBytes("utf-8"));
            png.writeTo(out);
            // The closing boundary needs its leading CRLF to end the file part and its two
            // trailing dashes to end the form.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("utf-8"));
            out.close();

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return body.toString("utf-8");
        } catch (Exception e) {
            Log.e("zl", "upload err " + e);
            return null;
        }
    }
}
