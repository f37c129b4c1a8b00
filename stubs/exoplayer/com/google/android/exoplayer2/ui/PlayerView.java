// Stand-in for ExoPlayer 2.9's PlayerView (no registry here serves ExoPlayer): the view the layout puts under the page.
// A player is a renderer: the stand-in shows nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the player that ExoPlayer's view renders.
     */
    public void setPlayer(Player player) {
    }
}
