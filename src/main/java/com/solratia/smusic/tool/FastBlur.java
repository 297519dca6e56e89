/*
 * Scales a bitmap to width by height, blurs it with a box average along rows and then along
 * columns, scales each color channel by light, and sets the result as the view's inset background.
 * blur writes its output transposed, so the second call, with width and height swapped, walks the
 * original columns and leaves the array in its original layout. With radius 1, the pixel at x 0
 * averages x 0 and x 1, so n is 2.
 */
package com.solratia.smusic.tool;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

public class FastBlur {
    /**
     * 把图片缩放到 width x height，模糊并按 light 调暗后，作为 view 的背景，四边留出 padding
     */
    public static void blurToView(View view, Bitmap bitmap, int radius, boolean canReuseInBitmap, float light,
                                  int width, int height, Rect padding) {
        Bitmap b = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // setPixels writes into b, so a writable ARGB_8888 copy is made when reuse is not allowed,
        // when the scaled result is the caller's own bitmap, or when b is immutable or in another
        // format.
        if (!canReuseInBitmap || b == bitmap || !b.isMutable() || b.getConfig() != Bitmap.Config.ARGB_8888)
            b = b.copy(Bitmap.Config.ARGB_8888, true);
        int[] pix = new int[width * height];
        b.getPixels(pix, 0, width, 0, 0, width, height);
        // 横向、纵向各做一次均值模糊
        pix = blur(pix, width, height, radius);
        pix = blur(pix, height, width, radius);
        for (int i = 0; i < pix.length; i++) {
            int c = pix[i];
            // Alpha is kept as it is; with light 0.5, a red of 200 becomes 100.
            pix[i] = (c & 0xff000000) | ((int) (((c >> 16) & 0xff) * light) << 16)
                    | ((int) (((c >> 8) & 0xff) * light) << 8) | (int) ((c & 0xff) * light);
        }
        b.setPixels(pix, 0, width, 0, 0, width, height);
        view.setBackgroundDrawable(new InsetDrawable(new BitmapDrawable(view.getResources(), b),
                padding.left, padding.top, padding.right, padding.bottom));
    }

    // 每行取 [x-r, x+r] 的均值，结果转置写出，两次调用即完成二维模糊
    private static int[] blur(int[] in, int w, int h, int r) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, red = 0, g = 0, bl = 0, n = 0;
                for (int k = Math.max(0, x - r); k <= Math.min(w - 1, x + r); k++, n++) {
                    int c = in[y * w + k];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    bl += c & 0xff;
                }
                out[x * h + y] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | bl / n;
            }
        }
        return out;
    }
}
