package tyrantgit.explosionfield;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the ExplosionField library (tyrantgit.explosionfield), which no registry serves.
 * Written for smusic from its callers: attach2Window lays a full-window overlay on the activity,
 * explode shrinks and fades the view out and throws its snapshot apart as particles on the overlay.
 */
public class ExplosionField extends View {
    private static final int GRID = 12;
    private static final long DURATION = 1000;
    private final List<Explosion> explosions = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    private ExplosionField(Context context) {
        super(context);
    }

    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        ExplosionField field = new ExplosionField(activity);
        root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    public void explode(final View view) {
        int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
        Bitmap snapshot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(snapshot));
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        int[] here = new int[2];
        getLocationOnScreen(here);
        r.offset(-here[0], -here[1]);

        // one particle per grid cell: x, y, speed x, speed y, radius; its colour from the snapshot
        final Explosion e = new Explosion();
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                int px = (int) ((i + 0.5f) * w / GRID), py = (int) ((j + 0.5f) * h / GRID);
                e.particles[i * GRID + j] = new float[]{r.left + px, r.top + py,
                        (random.nextFloat() - 0.5f) * w * 1.5f, (random.nextFloat() - 0.8f) * h * 3, 2 + random.nextFloat() * 4};
                e.colors[i * GRID + j] = snapshot.getPixel(Math.min(px, w - 1), Math.min(py, h - 1));
            }
        }
        e.animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        e.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        e.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                explosions.remove(e);
                invalidate();
            }
        });
        explosions.add(e);
        e.animator.start();
        view.animate().setDuration(150).scaleX(0f).scaleY(0f).alpha(0f).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion e : explosions) {
            float t = (Float) e.animator.getAnimatedValue();
            for (int i = 0; i < e.particles.length; i++) {
                float[] p = e.particles[i];
                paint.setColor(e.colors[i]);
                paint.setAlpha((int) (Color.alpha(e.colors[i]) * (1 - t)));
                canvas.drawCircle(p[0] + p[2] * t, p[1] + p[3] * t + 600 * t * t, p[4] * (1 - t / 2), paint);
            }
        }
    }

    private static class Explosion {
        final float[][] particles = new float[GRID * GRID][];
        final int[] colors = new int[GRID * GRID];
        ValueAnimator animator;
    }
}
