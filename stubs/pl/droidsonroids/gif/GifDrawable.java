/*
 * Stand-in for pl.droidsonroids.gif's android-gif-drawable. The real library decodes GIFs through
 * native code built for Android devices, which cannot load in this build, so this plain version
 * keeps the library's names for what the app calls: it shows the GIF's first frame and reports
 * each loop to its AnimationListeners after the GIF's own frame delays.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs from creation, like the library's drawable; a loop count of 0 loops without end.
 */
public class GifDrawable extends Drawable implements Animatable {

    private final Bitmap firstFrame;
    private final long loopMillis;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new ArrayList<>();
    private int loopCount = 0;
    private int loopsDone = 0;
    private boolean running = false;

    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            int loop = loopsDone++;
            if (loopCount != 0 && loopsDone >= loopCount)
                running = false;
            else
                handler.postDelayed(this, loopMillis);
            for (AnimationListener listener : new ArrayList<>(listeners))
                listener.onAnimationCompleted(loop);
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        byte[] bytes = readAll(res.openRawResource(id));
        if (bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F')
            throw new IOException("not a GIF");
        // BitmapFactory decodes the first frame of a GIF.
        firstFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        loopMillis = loopDuration(bytes);
        start();
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(loopEnd, loopMillis);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(loopEnd);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        if (firstFrame != null)
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return firstFrame != null ? firstFrame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return firstFrame != null ? firstFrame.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Sum of the frames' delays, read from the Graphic Control Extension before each image (in
     * 1/100 s). A delay under 20 ms counts as 100 ms, as browsers play it.
     */
    private static long loopDuration(byte[] b) {
        long total = 0;
        int delay = 0;
        int p = 13;
        if ((b[10] & 0x80) != 0)
            p += 3 << ((b[10] & 7) + 1);          // global colour table
        while (p < b.length) {
            int block = b[p++] & 0xFF;
            if (block == 0x21 && p < b.length) {    // extension
                int label = b[p++] & 0xFF;
                if (label == 0xF9 && p + 3 < b.length)
                    delay = (b[p + 2] & 0xFF) | (b[p + 3] & 0xFF) << 8;
                p = skipSubBlocks(b, p);
            } else if (block == 0x2C && p + 9 <= b.length) { // image
                int packed = b[p + 8] & 0xFF;
                p += 9;
                if ((packed & 0x80) != 0)
                    p += 3 << ((packed & 7) + 1);  // local colour table
                p = skipSubBlocks(b, p + 1);        // after the LZW code size
                total += (delay < 2 ? 10 : delay) * 10L;
                delay = 0;
            } else {
                break;                              // trailer
            }
        }
        return total > 0 ? total : 100;
    }

    private static int skipSubBlocks(byte[] b, int p) {
        while (p < b.length) {
            int size = b[p] & 0xFF;
            p += size + 1;
            if (size == 0)
                break;
        }
        return p;
    }
}
