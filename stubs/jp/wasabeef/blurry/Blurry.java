// Stand-in for Blurry (jp.wasabeef.blurry.Blurry); only the chain the app calls:
// with(Context).radius(int).sampling(int).async().from(Bitmap).into(ImageView).
// The bitmap is scaled down by the sampling factor and box-blurred with the radius, then set into the view.
package jp.wasabeef.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class Blurry {
    private static final Executor BLUR_THREAD = Executors.newSingleThreadExecutor();

    private Blurry() {
    }

    public static Composer with(Context context) {
        // The context is ignored in this stub, whereas Blurry's own Composer keeps the context it
        // is given.
        return new Composer();
    }

    public static final class Composer {
        private int radius = 25;
        private int sampling = 1;
        private boolean async;

        public Composer radius(int radius) {
            this.radius = radius;
            return this;
        }

        public Composer sampling(int sampling) {
            this.sampling = sampling;
            return this;
        }

        /** Blurs off the main thread, then sets the result on it. */
        public Composer async() {
            async = true;
            return this;
        }

        public BitmapComposer from(Bitmap bitmap) {
            return new BitmapComposer(bitmap, radius, sampling, async);
        }
    }

    public static final class BitmapComposer {
        private final Bitmap source;
        private final int radius;
        private final int sampling;
        private final boolean async;

        BitmapComposer(Bitmap source, int radius, int sampling, boolean async) {
            this.source = source;
            this.radius = radius;
            this.sampling = sampling;
            this.async = async;
        }

        public void into(final ImageView target) {
            if (source == null) throw new IllegalArgumentException("no bitmap to blur");
            if (!async) {
                target.setImageBitmap(blur(source, radius, sampling));
                return;
            }
            BLUR_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap blurred = blur(source, radius, sampling);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                target.setImageBitmap(blurred);
                            }
                        });
                    } catch (RuntimeException | OutOfMemoryError e) {
                        Log.e("Blurry", e.toString());
                    }
                }
            });
        }
    }

    static Bitmap blur(Bitmap source, int radius, int sampling) {
        int s = Math.max(1, sampling);
        int w = Math.max(1, source.getWidth() / s);
        int h = Math.max(1, source.getHeight() / s);
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.max(0, radius);
        // The stub applies a plain box blur, one pass over rows and one over columns. Blurry
        // instead blurs with RenderScript or a stack blur, so the pixels this stub produces differ
        // from Blurry's output for the same radius and sampling.
        boxBlur(pixels, w, h, r, 1, w);   // each row
        boxBlur(pixels, h, w, r, w, 1);   // each column
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each pixel with its neighbours up to r away along lines of length n (count lines, step
     * between pixels of a line, stride between lines); the window is clipped at the edges.
     */
    private static void boxBlur(int[] px, int n, int count, int r, int step, int stride) {
        long[][] sums = new long[4][n + 1];
        for (int line = 0; line < count; line++) {
            int base = line * stride;
            for (int i = 0; i < n; i++) {
                int p = px[base + i * step];
                for (int ch = 0; ch < 4; ch++) sums[ch][i + 1] = sums[ch][i] + ((p >>> (ch * 8)) & 0xff);
            }
            for (int i = 0; i < n; i++) {
                int lo = Math.max(0, i - r), hi = Math.min(n - 1, i + r);
                int value = 0;
                for (int ch = 0; ch < 4; ch++) {
                    value |= (int) ((sums[ch][hi + 1] - sums[ch][lo]) / (hi - lo + 1)) << (ch * 8);
                }
                px[base + i * step] = value;
            }
        }
    }
}
