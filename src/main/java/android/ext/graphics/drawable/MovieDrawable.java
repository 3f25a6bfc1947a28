/*
 * Reads a whole animated image stream into an android.graphics.Movie and plays it by stepping
 * movie time 33 ms per frame through the drawable's scheduler. m_time doubles as the running flag:
 * -1 means stopped. The overridden unscheduleSelf resets it, so every unschedule stops playback.
 * Frames render into a buffer bitmap that is scaled into the bounds.
 */
package android.ext.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MovieDrawable extends Drawable implements Animatable, Runnable {
    
    private Bitmap m_buffer;
    private Canvas m_canvas;
    private Movie m_movie;
    private boolean m_oneShot = false;
    private int m_time = -1;
    
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    
    
    public MovieDrawable (InputStream in, int size) throws IOException {
        
        // Stream size
        if (size < 0) {
            // available() only sizes the buffer; the loop reads to end of stream regardless.
            size = in.available();
        }
        
        // Byte array
        if (size < 1024) {
            size = 1024;
        }
        // Hands back the internal buffer without copying. It can be longer than the data, so count
        // bounds the decode.
        ByteArrayOutputStream out = new ByteArrayOutputStream(size) {
            public byte[] toByteArray () {
                return this.buf;
            }
        };
        
        // Read from stream
        byte[] buf = new byte[1024];
        int n, count = 0;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            count += n;
        }
        
        // Create movie
        m_movie = Movie.decodeByteArray(out.toByteArray(), 0, count);
        if (m_movie.width() == 0 || m_movie.height() == 0) {
            throw new IOException("Movie decode error");
        }
        
        // Show first frame
        this.setTime(0, true, false);
    }
    
    @Override
    public int getIntrinsicWidth () {
        return m_movie.width();
    }
    
    @Override
    public int getIntrinsicHeight () {
        return m_movie.height();
    }
    
    public int getDuration () {
        return m_movie.duration();
    }
    
    @Override
    public void setAlpha (int alpha) {}
    
    @Override
    public void setColorFilter(ColorFilter filter) {}
    
    @Override
    public int getOpacity () {
        return m_movie.isOpaque() ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
    
    @Override
    public boolean setVisible (boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (changed || restart) {
                // Becoming visible, or a restart, rewinds to 0 and animates; hiding stops
                // playback.
                this.setTime(0, true, true);
            }
        } else {
            unscheduleSelf(this);
        }
        return changed;
    }
    
    @Override
    public void start () {
        if (!isRunning()) {
            run();
        }
    }
    
    @Override
    public void stop () {
        if (isRunning()) {
            unscheduleSelf(this);
        }
    }
    
    public boolean isRunning () {
        return m_time > -1;
    }
    
    @Override
    public void run () {
        this.addTime(false);
    }
    
    private void addTime (boolean unschedule) {
        // Example: looping a 1000 ms movie from 990 gives 1023 % 1000 = 23. A one-shot movie
        // clamps at 1000 and stops scheduling there. A stopped movie restarts at 0.
        int time = m_time == -1 ? 0 : m_time + 33; // 30 fps
        int duration = getDuration();
        if (m_oneShot) {
            time = Math.min(time, duration);
        } else if (duration > 0) {
            time %= duration;
        } else {
            time = 0;
        }
        this.setTime(time, unschedule, !m_oneShot || time < duration);
    }
    
    private void setTime (int time, boolean unschedule, boolean animate) {
        m_time = time;
        m_movie.setTime(time);
        invalidateSelf();
        if (unschedule) {
            unscheduleSelf(this);
        }
        if (animate) {
            // The unschedule step above reset m_time to -1, so it is written again to mark the
            // movie running.
            m_time = time;
            scheduleSelf(this, SystemClock.uptimeMillis() + 33);
        }
    }
    
    @Override
    public void unscheduleSelf (Runnable what) {
        m_time = -1;
        super.unscheduleSelf(what);
    }

    @Override
    public void draw (Canvas canvas) {
        // Created on first draw; if memory runs out, the frame is skipped and the next draw
        // retries.
        if (m_buffer == null) {
            try {
                m_buffer = Bitmap.createBitmap(m_movie.width(), m_movie.height(), Bitmap.Config.RGB_565);
                m_canvas = new Canvas(m_buffer);
            } catch (OutOfMemoryError e) {
                return;
            }
        }
        m_movie.draw(m_canvas, 0, 0);
        canvas.drawBitmap(m_buffer, null, getBounds(), paint);
    }
}
