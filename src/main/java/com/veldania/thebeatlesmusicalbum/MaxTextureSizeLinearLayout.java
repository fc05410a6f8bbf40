/*
 * Layout that, on its first draw, records the canvas's maximum bitmap width and height into the
 * static MaxTextureSize fields when the canvas is hardware-accelerated. It then turns its own
 * drawing off.
 */
package com.veldania.thebeatlesmusicalbum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{

    @SuppressWarnings("unused")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Needed so onDraw runs at all, since a ViewGroup skips it by default.
        setWillNotDraw(false);
    }

    @SuppressWarnings("unused")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (canvas.isHardwareAccelerated())
            {
                MaxTextureSize.width = canvas.getMaximumBitmapWidth();
                MaxTextureSize.height = canvas.getMaximumBitmapHeight();
            }
        }

        // Stops later onDraw calls, so the probe runs only on the first draw, even when the canvas
        // was not hardware-accelerated and nothing was recorded.
        setWillNotDraw(true);
    }
}
