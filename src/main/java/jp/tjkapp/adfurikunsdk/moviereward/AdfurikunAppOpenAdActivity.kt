/*
 * Shows a Mintegral splash ad full-screen for the app-open worker held in the static sAdWorker,
 * which must be set before the activity starts. onCreate checks that the worker's splash handler
 * is ready, and otherwise reports a play failure and finishes. When it is ready, onCreate attaches
 * showListener and shows the ad into a bare FrameLayout. The listener forwards success, failure
 * and dismissal to the worker. Failure and dismissal end in closeAd, which detaches the listener,
 * clears sAdWorker and finishes, running its body only once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout

import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

class AdfurikunAppOpenAdActivity : Activity() {
    /**
     * Set by the first closeAd call so that repeated failure or dismiss callbacks don't detach or
     * finish twice.
     */
    private var destroyed = false
    private lateinit var container: FrameLayout

    private val showListener = object : MBSplashShowListener {
        override fun onAdTick(mBridgeIds: MBridgeIds?, millisUntilFinished: Long) {}
        override fun onShowSuccessed(mBridgeIds: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowSuccessed")
            sAdWorker?.notifyPlaySuccess()
        }
        // Reports the failure to the worker before closeAd clears sAdWorker, since after that the
        // safe calls would reach nothing.
        override fun onShowFailed(mBridgeIds: MBridgeIds?, message: String?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowFailed")
            sAdWorker?.notifyPlayFail(errorMessage = message)
            closeAd()
        }
        override fun onDismiss(mBridgeIds: MBridgeIds?, type: Int) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onDismiss")
            sAdWorker?.onAdClose()
            closeAd()
        }
        override fun onZoomOutPlayStart(mBridgeIds: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayStart")
        }
        override fun onZoomOutPlayFinish(mBridgeIds: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayFinish")
        }
        override fun onAdClicked(mBridgeIds: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onAdClicked")
        }
    }

    /**
     * The activity ends only through closeAd() or the early finish in onCreate, so the user cannot
     * leave while the ad shows.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 戻るキーの無効化
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 広告の準備ができていない場合は再生失敗として終了
        val handler = sAdWorker?.mbSplashHandler
        // With no worker the handler is null, so notifyPlayFail below is skipped by the safe call
        // and the activity simply finishes.
        if (handler == null || !handler.isReady) {
            sAdWorker?.notifyPlayFail()
            finish()
            return
        }

        container = FrameLayout(this)
        setContentView(container)

        sAdWorker?.mbSplashHandler?.setSplashShowListener(showListener)
        sAdWorker?.mbSplashHandler?.show(container)
    }

    fun closeAd() {
        if (!destroyed) {
            destroyed = true

            val handler = sAdWorker?.mbSplashHandler
            // Detaching the listener stops further splash callbacks from reaching this finishing
            // activity.
            handler?.setSplashShowListener(null)
            sAdWorker = null

            finish()
        }
    }

    companion object {
        /**
         * Must hold the worker before onCreate runs; onCreate and showListener read it, and
         * closeAd sets it back to null.
         */
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }
}
