/*
 * Passes window focus changes to the player's setActive, so losing focus deactivates the player
 * and gaining it reactivates it.
 */
package ads.controller;

import android.view.ViewTreeObserver;

public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener
{
    public final BaseAdView player;

    public WindowFocusListener(BaseAdView player)
    {
        this.player = player;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        player.setActive(hasFocus);
    }
}
