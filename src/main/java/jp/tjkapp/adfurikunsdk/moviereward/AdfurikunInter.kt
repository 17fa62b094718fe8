package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * An interstitial ad of an appId. With autoLoad it loads at once and again after each close.
 */
class AdfurikunInter(appId: String?, activity: Activity?, private val autoLoad: Boolean) {

    private var listener: AdfurikunInterListener? = null
    private var preparedWorker: AdNetworkWorker? = null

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

        override fun onStart(worker: AdNetworkWorkerCommon) {
            listener?.onStartPlaying(InterData(worker.adNetworkKey))
        }

        override fun onFinish(worker: AdNetworkWorkerCommon, isCompleted: Boolean) {
            listener?.onFinishedPlaying(InterData(worker.adNetworkKey))
        }

        override fun onFail(worker: AdNetworkWorkerCommon, error: AdfurikunMovieError) {
            listener?.onFailedPlaying(InterData(worker.adNetworkKey), error)
        }

        override fun onClose(worker: AdNetworkWorkerCommon) {
            listener?.onAdClose(InterData(worker.adNetworkKey))
            if (worker === preparedWorker) {
                preparedWorker = null
                worker.destroy()
                if (autoLoad) load()
            }
        }

        override fun onClick(worker: AdNetworkWorkerCommon) {
            listener?.onClick(InterData(worker.adNetworkKey))
        }
    }

    init {
        AdfurikunSdk.init(activity)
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
