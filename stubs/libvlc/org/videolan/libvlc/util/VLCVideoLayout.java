/*
 * Stand-in for VLC's Android library (org.videolan.libvlc.util): the frame that the player's video
 * surface would be put in. Nothing is drawn into it.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
