package stubdevice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Stand-in for the device's BitmapFactory, which decodes into Options.inBitmap as Fresco's
 * ArtDecoder demands; Robolectric's legacy shadow ignores inBitmap (test class path only).
 */
@Implements(BitmapFactory.class)
public class ShadowInBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        if (decoded == null || opts == null || opts.inBitmap == null) return decoded;
        int w = decoded.getWidth(), h = decoded.getHeight();
        int[] pixels = new int[w * h];
        decoded.getPixels(pixels, 0, w, 0, 0, w, h);
        opts.inBitmap.reconfigure(w, h, decoded.getConfig());
        opts.inBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return opts.inBitmap;
    }
}
