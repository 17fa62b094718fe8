package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * An interstitial ad of an appId. With autoLoad it loads at once.
 */
class AdfurikunInter(appId: String?, activity: Activity?, autoLoad: Boolean) {

    private var listener: AdfurikunInterListener? = null
    private var preparedWorker: AdNetworkWorker? = null

    init {
        // Before the mediator, which reads the SDK's context.
        AdfurikunSdk.init(activity)
    }

    private val mediator = object : WaterfallMediator(appId, WaterfallMediator.AD_TYPE_INTER) {
        override fun setUpWorker(detail: AdInfoDetail): AdNetworkWorkerCommon? {
            val worker = AdNetworkWorker.createWorker(detail.adNetworkKey) ?: return null
            if (!worker.isCheckParams(detail.convertParamToBundle())) return null
            worker.init(detail, this, AD_TYPE_INTER)
            return worker
        }

        override fun onPrepared(worker: AdNetworkWorkerCommon) {
            preparedWorker = worker as AdNetworkWorker
            listener?.onPrepareSuccess(true)
        }

        override fun onPrepareFailed(error: AdfurikunMovieError) {
            listener?.onPrepareFailure(error)
        }
    }

    init {
        // Posted, so a failure found at once still reaches the listener set after construction.
        if (autoLoad) AdfurikunSdk.getMainThreadHandler()?.post { mediator.load() }
    }

    fun setAdfurikunInterListener(listener: AdfurikunInterListener?) {
        this.listener = listener
    }

    /**
     * Stops loading and releases the ad; no event follows.
     */
    fun onDestroy() {
        listener = null
        mediator.destroy()
        preparedWorker?.destroy()
        preparedWorker = null
    }
}
