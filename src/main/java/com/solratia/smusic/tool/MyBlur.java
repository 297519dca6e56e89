/*
 * Loads an image by URL with Volley and hands the decoded bitmap to FastBlur.blurToView, which
 * draws a blurred version onto a view. Both URL overloads add an ImageRequest to MainActivity.rQ
 * and, on success, call the Bitmap overload. Failures are ignored, so the view is left untouched.
 */
package com.solratia.smusic.tool;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.solratia.smusic.Activity.MainActivity;

public class MyBlur {

    /**
     * Volley scales the decoded bitmap down to fit within 150 by 150 and uses ARGB_4444.
     */
    public static void blurToView(final View view, String imgUrl) {

        MainActivity.rQ.add(new ImageRequest(imgUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // The defaults here are light 0.7 and Rect(0, 0, 0, 70), that is, a bottom value
                // of 70.
                blurToView(view, bitmap, 0.7f, new Rect(0, 0, 0, 70));
            }
        }, 150, 150, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }));

    }

    public static void blurToView(final View view, String imgUrl, final float light, final Rect padding) {

        MainActivity.rQ.add(new ImageRequest(imgUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                blurToView(view, bitmap, light,padding);
            }
        }, 150, 150, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }));

    }

    public static void blurToView(View view, Bitmap bitmap, float light, Rect padding) {
        // Passes the fixed values 15, true, 100 and 100 along with the caller's light and padding.
        FastBlur.blurToView(view, bitmap, 15, true, light, 100, 100, padding);
    }

}
