/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM: the layout
 * VLC draws its video surface into, here a plain FrameLayout holding one SurfaceView.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        this(context, null);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new SurfaceView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
