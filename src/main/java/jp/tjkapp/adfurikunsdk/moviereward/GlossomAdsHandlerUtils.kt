package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

object GlossomAdsHandlerUtils {
    /**
     * Replaces an earlier posting of the same runnable; a null handler does nothing.
     */
    @JvmStatic
    fun postDelayed(handler: Handler?, r: Runnable, delayMs: Long) {
        handler ?: return
        handler.removeCallbacks(r)
        handler.postDelayed(r, delayMs)
    }
}
