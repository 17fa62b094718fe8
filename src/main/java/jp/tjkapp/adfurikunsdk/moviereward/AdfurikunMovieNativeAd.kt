/*
 * Wraps a native video ad for one Activity. The constructor builds a view holder, a base ad loader
 * and a player view from the same holder. load() asks the base ad to load, and its result comes
 * back through a private wrapper listener that stores the ad info and forwards it to the caller's
 * listener; play() then gives that info to the player and starts it. For display, the player sits
 * in a FrameLayout tagged with this instance inside a RelativeLayout root shared over the
 * activity's content, and the sizing and positioning methods find that layout by its tag and edit
 * its layout params. Most view work is posted with runOnUiThread, and remove() tears everything
 * down and drops every reference.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

/**
 * NativeAd Load Manager
 */
@Suppress("DEPRECATION")
@Deprecated("Use the new AdfurikunNativeAd class", ReplaceWith("AdfurikunNativeAd"))
class AdfurikunMovieNativeAd
@Deprecated("", ReplaceWith("AdfurikunNativeAd(activity, mAppId, width, height)")) @JvmOverloads constructor(activity: Activity?, private val mAppId: String?, width: Int = 320, height: Int = 180, val tag: String = "0"): AdfurikunLifeCycleObserver() {
    companion object {
        private val logTag = AdfurikunMovieNativeAd::class.java.simpleName

        /**
         * One root per activity is shared by all instances, found on the decor view by its string
         * tag and added once as a full-window content view. A null activity reaches activity!! and
         * throws NullPointerException, so callers pass mHolderActivity only from inside
         * runOnUiThread blocks, where it is non-null.
         */
        @Synchronized
        private fun getOrCreateRootLayout(activity: Activity?): RelativeLayout {
            var root: RelativeLayout? = activity?.window?.decorView?.findViewWithTag("AdfurikunMoiveNativeAdViewRoot")

            if (root == null) {
                root = RelativeLayout(activity!!)
                root.tag = "AdfurikunMoiveNativeAdViewRoot"
                activity?.addContentView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }

            return root
        }
    }

    private var baseAd: AdfurikunMovieNativeAdBase? = null
    // Cached wrapper built by getLocalLoadListener; it is what the base ad actually calls.
    private var localLoadListener: AdfurikunMovieNativeAdLoadListener? = null
    private var userLoadListener: AdfurikunMovieNativeAdLoadListener? = null
    private var videoListener: AdfurikunMovieNativeAdVideoListener? = null

    private var moviePlayerView: AdfurikunMovieNativeAdMoviePlayerView? = null
    // Set when a load finishes with non-null info and cleared by applyAdInfo, so it holds an ad
    // that has loaded but not yet been played.
    private var adInfo: AdfurikunMovieNativeAdInfo? = null
    // Created by the first overlayOnActivity call and cleared by remove; changeAdSize only resizes
    // it when it exists.
    private var adLayout: FrameLayout? = null
    private var viewHolder: AdfurikunViewHolder? = null

    // The tag is this instance, so lookups find only this instance's view, even when another
    // instance has the same app id.
    private fun getViewTag(): Any {
        return this
    }

    // Returns (0, 0) when the activity, window or decor view is missing, and also before the decor
    // view has been laid out.
    @Deprecated("")
    private fun getDecorSize(activity: Activity?): Point {
        val p = Point(0, 0)
        activity?.window?.decorView?.let {
            p.x = it.width
            p.y = it.height
        }
        return p
    }

    // The same viewHolder instance is passed to both the base ad and the player, and changeAdSize
    // later writes the new size into it.
    init {
        if (activity != null) {
            AdfurikunEventTracker.setInitTime(mAppId)
            AdfurikunSdk.init(activity)
            mInfo = logTag
            mHolderActivity = activity

            viewHolder = Util.createViewHolder(activity, width, height)
            baseAd = AdfurikunMovieNativeAdBase(mAppId, viewHolder)
            moviePlayerView = AdfurikunMovieNativeAdMoviePlayerView(activity, mAppId, viewHolder)

        } else {
            LogUtil.debug_e("adfurikun", "AdfurikunMovieNativeAd: activity is null can not init!")
        }
    }

    // The wrapper is built once and reused, so repeated listener setup registers the same object.
    // It reads userLoadListener at callback time, so replacing the user listener takes effect
    // without registering again. A finish with null info is only logged, and the caller gets no
    // callback.
    private fun getLocalLoadListener(): AdfurikunMovieNativeAdLoadListener {
        return localLoadListener ?: object : AdfurikunMovieNativeAdLoadListener {
            override fun onNativeAdLoadFinish(adInfo: AdfurikunMovieNativeAdInfo?, id: String?) {
                if (adInfo != null) {
                    this@AdfurikunMovieNativeAd.adInfo = adInfo
                    userLoadListener?.onNativeAdLoadFinish(adInfo, id)
                } else {
                    Log.d("adfurikun", "onNativeAdLoadFinish adInfo is null")
                }
            }

            override fun onNativeAdLoadError(error: AdfurikunMovieError?, id: String?) {
                userLoadListener?.onNativeAdLoadError(error, id)
            }
        }.also {
            localLoadListener = it
        }
    }

    /**
     * Get NativeAdView
     */
    @Synchronized
    fun getNativeAdView(): View? {
        return moviePlayerView
    }

    @Deprecated("")
    private fun applyAdInfo() {
        adInfo?.let { info ->
            moviePlayerView?.apply {
                prepare(info)
                setAdfurikunNativeAdVideoListener(videoListener)
            }
        }
        adInfo = null
    }


    /**
     * Set AdLoad Listener
     */
    @Deprecated("")
    fun setAdfurikunNativeAdLoadListener(listener: AdfurikunMovieNativeAdLoadListener?) {
        userLoadListener = listener
        baseAd?.setAdfurikunNativeAdLoadListener(getLocalLoadListener())
    }

    /**
     * Set Video Listener
     */
    @Deprecated("")
    fun setAdfurikunNativeAdVideoListener(listener: AdfurikunMovieNativeAdVideoListener?) {
        videoListener = listener
    }

    /**
     * (Optionally used) Set Tracking Id
     */
    @Deprecated("")
    fun setTrackingId(trackingId: MutableMap<String, String>?) {
        baseAd?.mMediator?.setTrackingIdInfo(trackingId)
    }

    /**
     * (Optionally used) Set Centering Flag
     */
    @Deprecated("")
    fun setIsAutoCenterAlign(autoCenterAlign: Boolean) {
        moviePlayerView?.setAutoCenterAlign(autoCenterAlign)
    }

    /**
     * (Optionally used) add custom event extras
     */
    @Deprecated("")
    @Synchronized
    fun addCustomEventExtras(extras: Bundle?) {
        baseAd?.addCustomEventExtras(extras)
    }

    /**
     * (Optionally used) Change the size of the ad
     */
    @Deprecated("")
    @Synchronized
    fun changeAdSize(width: Int, height: Int) {
        // Updates the holder, the overlay layout's params and the player in that order. The
        // overlay layout's params are changed only when they are RelativeLayout params, which
        // overlayOnActivity sets.
        mHolderActivity?.runOnUiThread {
            viewHolder?.let {
                it.setWidth(width)
                it.setHeight(height)
            }

            adLayout?.let {
                (it.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    this.width = width
                    this.height = height
                    it.layoutParams = this
                }
            }

            moviePlayerView?.run {
                changeAdSize(width, height)
            }
        }
    }

    /**
     * Move the player to a specified absolute location.
     */
    @Deprecated("")
    @Synchronized
    fun move(x: Int, y: Int) {
        // Margins are measured from the top-left of the shared root. Nothing happens until
        // overlayOnActivity has added this instance's layout.
        mHolderActivity?.runOnUiThread {
            val rootLayout = getOrCreateRootLayout(mHolderActivity)
            val videoLayout = rootLayout.findViewWithTag<FrameLayout>(getViewTag())
            if (videoLayout != null) {
                val params = videoLayout.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = x
                params.topMargin = y
                videoLayout.layoutParams = params
            }
        }
    }

    // gravity 1 centers, 2 aligns to the end, anything else gives no offset
    @Deprecated("")
    private fun calculateOffset(gravity: Int, current: Float, target: Float): Float {
        var offset = 0f

        when (gravity) {
            1 -> {
                offset = (current - target) / 2
            }
            2 -> {
                offset = (current - target)
            }
        }

        return offset
    }

    @Deprecated("")
    @Synchronized
    fun fitWidth(verticalGravity: Int) {
        // The decor height is read now, on the calling thread, and is 0 before the first layout.
        fitWidth(verticalGravity, (getDecorSize(mHolderActivity).y).toFloat())
    }

    @Deprecated("")
    @Synchronized
    fun fitWidth(gravity: Int, decorHeight: Float) {
        // Keeps the aspect ratio while filling the decor width. Example: 320x180 in a 1080x1920
        // decor gives a ratio of 0.5625, a height of 607 and, with gravity 1, a top margin of
        // (1920 - 607) / 2 = 656.5, truncated to 656. changeAdSize and move each post their own
        // runnable, so they run after this block.
        mHolderActivity?.runOnUiThread {
            val rootLayout = getOrCreateRootLayout(mHolderActivity)
            val videoLayout = rootLayout.findViewWithTag<FrameLayout>(getViewTag())
            if (videoLayout != null) {
                val params = videoLayout.layoutParams as RelativeLayout.LayoutParams
                val curRatio: Double = params.height.toDouble() / params.width.toDouble()
                val decorSize = getDecorSize(mHolderActivity)
                val targetHeight = (decorSize.x * curRatio).toInt()
                val targetMarginTop = calculateOffset(gravity, decorHeight, targetHeight.toFloat()).toInt()

                changeAdSize(decorSize.x, targetHeight)
                move(0, targetMarginTop)
            }
        }
    }

    /**
     * Set the size and position of the player.
     */
    @Deprecated("")
    @Synchronized
    fun setGravity(horizontalGravity: Int, verticalGravity: Int) {
        // Uses the decor size at call time, which is (0, 0) before layout.
        val decorSize = getDecorSize(mHolderActivity)
        setGravity(horizontalGravity, verticalGravity, decorSize.x.toFloat(), decorSize.y.toFloat())
    }

    @Deprecated("")
    @Synchronized
    fun setGravity(horizontalGravity: Int, verticalGravity: Int, decorWidth: Float, decorHeight: Float) {
        // targetWidth and targetHeight work out to the current size apart from truncation, so in
        // effect only the margins change. Example: a 320-wide ad in a 1080-wide decor with
        // horizontal gravity 2 gets a left margin of 760.
        mHolderActivity?.runOnUiThread {
            val rootLayout = getOrCreateRootLayout(mHolderActivity)
            val videoLayout = rootLayout.findViewWithTag<FrameLayout>(getViewTag())
            if (videoLayout != null) {
                val params = videoLayout.layoutParams as RelativeLayout.LayoutParams
                val curWidth = params.width.toDouble()
                val curHeight = params.height.toDouble()
                val targetWidth = (decorWidth * (curWidth / decorWidth)).toInt()
                val targetHeight = (decorHeight * (curHeight / decorHeight)).toInt()
                val targetMarginLeft = calculateOffset(horizontalGravity, decorWidth, targetWidth.toFloat()).toInt()
                val targetMarginTop = calculateOffset(verticalGravity, decorHeight, targetHeight.toFloat()).toInt()

                changeAdSize(targetWidth, targetHeight)
                move(targetMarginLeft, targetMarginTop)
            }
        }
    }

    /**
     * Overlay the player on the activity with the holder's size; "move" places it elsewhere.
     */
    @Deprecated("")
    @Synchronized
    fun overlayOnActivity() {
        overlayOnActivity(0, 0)
    }

    /**
     * Overlay the player on the activity at the given position with the holder's size.
     */
    @Deprecated("")
    @Synchronized
    fun overlayOnActivity(x: Int, y: Int) {
        // The params start as WRAP_CONTENT and take the holder's size when a holder exists. The
        // first call wraps the player in a new FrameLayout tagged with this instance; later calls
        // only reapply the params to that layout.
        mHolderActivity?.runOnUiThread {
            moviePlayerView?.let {
                val params =  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = x
                    topMargin = y
                    viewHolder?.let {
                        width = viewHolder!!.getWidth()
                        height = viewHolder!!.getHeight()
                    }
                }
                adLayout?.let {
                    it.layoutParams = params
                } ?: run {
                    val layout = FrameLayout(mHolderActivity!!)
                    layout.addView(it)
                    layout.tag = getViewTag()
                    layout.layoutParams = params
                    adLayout = layout
                }

                val root = getOrCreateRootLayout(mHolderActivity)
                // Adding is skipped when this instance's view is already under the root.
                if (root.findViewWithTag<View>(getViewTag()) == null) {
                    adLayout?.let { root.addView(it) }
                }
            }

        }
    }

    /**
     * Calls "destroy()" on the player.
     */
    @Deprecated("")
    @Synchronized
    fun releaseNativeAdView() {
        // Unlike remove(), this keeps the layout, listeners and player reference in place.
        moviePlayerView?.destroy()
    }


    // resume() calls this directly. Both the base ad and the player are resumed on the UI thread.
    override fun onResume() {
        mHolderActivity?.runOnUiThread {
            baseAd?.resume()
            moviePlayerView?.resume()
        }
    }

    /**
     * Resume the ad and the player.
     */
    @Deprecated("")
    @Synchronized
    fun resume() {
        onResume()
    }

    override fun onPause() {
        mHolderActivity?.runOnUiThread {
            baseAd?.pause()
            moviePlayerView?.pause()
        }
    }

    /**
     * Pause the ad and the player.
     */
    @Deprecated("")
    @Synchronized
    fun pause() {
        onPause()
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    /**
     * Remove the player from the screen and release the ad.
     */
    @Deprecated("")
    @Synchronized
    fun remove() {
        // The player is destroyed before its layout is detached, and the base ad is removed before
        // its reference is dropped. Afterwards the shared root stays on screen, and calls that go
        // through the cleared fields do nothing.
        mHolderActivity?.runOnUiThread {
            moviePlayerView?.destroy()
            moviePlayerView = null

            adLayout?.let {
                val parent: ViewGroup? = it.parent as? ViewGroup
                parent?.removeView(it)
            }
            adLayout = null

            baseAd?.remove()
            localLoadListener = null
            userLoadListener = null
            videoListener = null
            adInfo = null
            viewHolder = null
            baseAd = null
        }
    }

    /**
     * Is ad loading complete?
     */
    @Synchronized
    fun isPrepared(): Boolean {
        // True from a successful load finish until the next play, because applyAdInfo clears the
        // info.
        return adInfo != null
    }

    @Synchronized
    fun getAdInfo(): AdfurikunMovieNativeAdInfo? {
        return adInfo
    }

    /**
     * Start loading the ad.
     */
    @Deprecated("")
    @Synchronized
    fun load() {
        // A missing listener is only logged; loading still starts.
        if (userLoadListener == null) {
            LogUtil.debug_severe("AdfurikunMovieNativeAdLoadListener is null. Please call to setAdfurikunNativeAdLoadListener.")
        }

        mHolderActivity?.runOnUiThread {
            baseAd?.load()
        }
    }

    /**
     * Start player.
     */
    @Deprecated("")
    @Synchronized
    fun play() {
        play(null)
    }

    /**
     * Start player.
     */
    @Deprecated("")
    @Synchronized
    fun play(tracking: MutableMap<String, String>?) {
        if (videoListener == null) {
            LogUtil.debug_severe("AdfurikunMovieNativeAdVideoListener is null. Please call to setAdfurikunNativeAdVideoListener.")
        }

        // The stored info is applied before the player starts, and any exception from either step
        // is caught and dropped.
        mHolderActivity?.runOnUiThread {
            moviePlayerView?.run {
                try {
                    applyAdInfo()
                    play(tracking)
                } catch (e: Exception) {
                }
            }
        }
    }

    @Deprecated("")
    internal fun prepareWorkerOnly(worker: NativeAdWorker?) {
        videoListener?.let {
            worker?.setAdfurikunNativeAdVideoListener(it)
        }
    }
}
