/*
 * Static helpers for screen metrics, view placement and visibility, and color work on bitmaps and
 * web views. Pixel sizes come from the display metrics, and the dp helpers divide them by the
 * density from e and round. The color path is a chain: a(WebView) takes a scaled snapshot,
 * a(Bitmap, boolean) picks its most frequent sampled color using the value comparator a, and
 * b(WebView) joins the two. The view helpers reuse b(View) for screen bounds.
 */
package com.yandex.mobile.ads.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class j {
    // Orders map entries by their value.
    private static final Comparator<Map.Entry<Integer, Integer>> a =
            new Comparator<Map.Entry<Integer, Integer>>() {
                @Override
                public int compare(Map.Entry<Integer, Integer> entry, Map.Entry<Integer,
                        Integer> entry2) {
                    // Values are occurrence counts, positive and bounded by the sample count, so
                    // the difference keeps the right sign.
                    return entry.getValue() - entry2.getValue();
                }
            };

    // Converts dp to pixels.
    public static int a(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                .getResources().getDisplayMetrics()));
    }

    // Screen width in pixels.
    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // Screen height in pixels.
    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // Screen width in dp.
    public static int c(Context context) {
        // Adding 0.5 before the cast rounds to nearest, e.g. 1080 px at density 2.75 gives 392.7,
        // then 393.
        return (int) ((((float) a(context)) / e(context)) + 0.5f);
    }

    // Screen height in dp.
    public static int d(Context context) {
        return (int) ((((float) b(context)) / e(context)) + 0.5f);
    }

    // Display density.
    public static float e(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    // Smallest screen side in dp.
    public static int f(Context context) {
        int screenWidthDp = c(context);
        int screenHeightDp = d(context);
        return screenWidthDp < screenHeightDp ? screenWidthDp : screenHeightDp;
    }

    // Detaches the view from its parent and removes its children.
    public static void a(View view) {
        if (view != null) {
            // Any exception from either step is swallowed, so a partly detached view is left as it
            // is.
            try {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } catch (Exception e) {
            }
            try {
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).removeAllViews();
                }
            } catch (Exception e2) {
            }
        }
    }

    // Bounds of the view on screen.
    public static Rect b(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        return new Rect(left, top, view.getWidth() + left, view.getHeight() + top);
    }

    // Whether the view overlaps the screen.
    public static boolean a(Context context, View view) {
        if (view == null) {
            return false;
        }
        Rect viewRect = b(view);
        // The view counts as off-screen when it lies entirely above, below, left or right of the
        // screen, e.g. top 2000 on a 1920 px tall screen.
        boolean offVertically = viewRect.bottom <= 0 || viewRect.top >= b(context);
        boolean offHorizontally = viewRect.right <= 0 || viewRect.left >= a(context);
        return (offVertically || offHorizontally) ? false : true;
    }

    // Status bar height.
    public static int a(Context context, Window window) {
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // When the visible frame starts at the top (0), the status bar is taken as hidden and 0 is
        // returned; otherwise the system dimension is preferred, falling back to the frame offset
        // if the resource is missing.
        if (rect.top > 0 && identifier > 0) {
            return context.getResources().getDimensionPixelSize(identifier);
        }
        return rect.top;
    }

    public static void a(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // Most frequent color in a sampled grid of the bitmap; 0 when too many pixels are translucent.
    @SuppressLint({"UseSparseArrays"})
    public static Integer a(Bitmap bitmap, boolean checkTransparency) {
        if (bitmap == null) {
            return 0;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The grid step is a fiftieth of the shorter side, at least 2: a 1000x500 bitmap gives
            // step 10 and 500000/100 = 5000 samples, while a 60x40 bitmap gives step 2 and 600
            // samples.
            int step = Math.min(width, height);
            Map counts = new HashMap(2500);
            step = Math.max(2, step / 50);
            int sampleCount = (width * height) / (step * step);
            List transparentPixels = new ArrayList();
            int x = 0;
            while (x < width) {
                int y = 0;
                while (y < height) {
                    int pixel = bitmap.getPixel(x, y);
                    if (checkTransparency && Color.alpha(pixel) != 255) {
                        transparentPixels.add(Integer.valueOf(pixel));
                        // Sampling stops with 0 once translucent samples reach a tenth of the
                        // sample count, e.g. 500 of 5000.
                        if (((float) transparentPixels.size()) >= ((float) sampleCount) * 0.1f) {
                            return 0;
                        }
                    }
                    // Translucent pixels that do not end the scan are still counted as colors.
                    Integer count = (Integer) counts.get(Integer.valueOf(pixel));
                    counts.put(Integer.valueOf(pixel), Integer.valueOf(count == null ? 1 : count
                            .intValue() + 1));
                    y += step;
                }
                x += step;
            }
            List<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>();
            entries.addAll(counts.entrySet());
            // With no samples, as for a zero-sized bitmap, max throws, and the catch below turns
            // that into 0; among tied counts, the winner depends on the HashMap iteration order.
            return Collections.max(entries, a).getKey();
        } catch (Exception e) {
            return 0;
        }
    }

    // Scaled-down snapshot of the web view.
    public static Bitmap a(WebView webView) {
        if (webView != null) {
            try {
                webView.setDrawingCacheEnabled(true);
                // The scale is 1/density/5, so at density 2 a 1080 px wide view becomes 108 px;
                // any exception during the snapshot yields null.
                float f = 1.0f / e(webView.getContext()) / 5.0f;
                Bitmap bitmap = Bitmap.createScaledBitmap(webView.getDrawingCache(), Math.round(f * ((float) webView
                        .getWidth())), Math.round(f * ((float) webView.getHeight())), true);
                webView.setDrawingCacheEnabled(false);
                return bitmap;
            } catch (Exception e) {
            }
        }
        return null;
    }

    // Most frequent color of the web view.
    public static Integer b(WebView webView) {
        // Passing false counts translucent pixels too; a null snapshot gives 0.
        return a(a(webView), false);
    }

    // Whether the color is dark.
    public static boolean a(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Dark means HSV value under 0.5, so 0x7F7F7F (about 0.498) is dark but 0x808080 (about
        // 0.502) is not.
        return ((double) hsv[2]) < 0.5d;
    }

    // Applies a transparency given in percent to the color.
    public static int a(int color, float transparencyPercent) {
        // Alpha is 255*(100-percent)/100, truncated and clamped, so 25 gives 191, 100 or more
        // gives 0, and negative values cap at 255.
        return Color.argb(Math.max(0, Math.min(255, (int) ((255.0f * (100.0f - transparencyPercent)) / 100.0f))), Color.red
                (color), Color.green(color), Color.blue(color));
    }

    // Calls the listener on the next pre-draw only.
    public static void a(final View view, final ViewTreeObserver.OnPreDrawListener
            onPreDrawListener) {
        // The wrapper removes itself after the first call and always returns true, so drawing
        // proceeds whatever the given listener returns.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                onPreDrawListener.onPreDraw();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    // Visible part of the view in percent.
    public static int a(View view, Rect rect) {
        // getGlobalVisibleRect fills the caller's rect with the visible part; a hidden or fully
        // clipped view gives 0.
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return 0;
        }
        int width = rect.width();
        int height = rect.height();
        // An explicit positive layout size is preferred over the measured one, since MATCH_PARENT
        // and WRAP_CONTENT are negative; a 100x50 visible part of a 200x100 view gives
        // 5000*100/20000 = 25.
        return (height * width) * 100 / ((view.getLayoutParams().width > 0 ? view.getLayoutParams()
                .width : view.getWidth()) * (view.getLayoutParams().height > 0 ? view
                .getLayoutParams().height : view.getHeight()));
    }
}
