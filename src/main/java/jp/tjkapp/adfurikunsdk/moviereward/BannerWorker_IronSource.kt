/*
 * Adapts IronSource's demand-only banner API to the banner worker base class. initWorker starts
 * the SDK in demand-only mode with the app key and keeps the instance id. preload destroys any
 * banner for that id, creates a layout sized by isRectangle, attaches a listener and asks the SDK
 * to load into it. The listener drops callbacks for other instance ids, reports load results and
 * clicks, and sets isLoaded on success. isPrepared and play need both a live layout and isLoaded,
 * and destroy clears the flag, the listener and the banner.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.lang.ref.WeakReference

@Suppress("unused")
internal open class BannerWorker_IronSource(
    private val adNetworkKey: String
    ): BannerWorker() {

    /**
     * Held weakly, so once the layout is garbage-collected get() returns null. isPrepared then
     * reports false, play fails and getNativeAdView returns null.
     */
    private var bannerLayoutRef: WeakReference<ISDemandOnlyBannerLayout> = WeakReference(null)

    /**
     * Set in initWorker from the options and may be null. Listener callbacks compare against it,
     * and the SDK load and destroy calls use it.
     */
    private var instanceId: String? = null
    /**
     * True only after a matching onBannerAdLoaded; cleared at the start of every preload and in
     * destroy.
     */
    private var isLoaded: Boolean = false

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        // Init needs a current activity and passes its application context to the SDK. With no
        // activity it returns without calling onInitFailed.
        val context = AdfurikunSdk.currentActivity ?: return
        val appKey = getOptions()?.getString("app_key")
        // Only a null app_key fails, so a blank key still goes to the SDK. instance_id is read
        // without any check.
        if (appKey != null) {
            instanceId = getOptions()?.getString("instance_id")
            // Banner is listed alongside the rewarded video and interstitial ad units in the
            // demand-only init.
            IronSource.initISDemandOnly(
                context.applicationContext,
                appKey,
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.BANNER
            )
            AdNetworkSetting.setIronSource()
            setMSdkVersion(IronSourceUtils.getSDKVersion())
            LogUtil.debug("adfurikun", "${logPrefix()}: init success")
        } else {
            LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. app_key is empty")
            onInitFailed("${logPrefix()}: init is failed. app_key is empty")
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting
            .isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isPrepared(): Boolean {
        return (bannerLayoutRef.get() != null && isLoaded).also {
            LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $it")
        }
    }

    override fun play() {
        // Both conditions must hold. For example, a loaded banner whose layout has since been
        // collected still fails with PLAYER_ITEM_PLAY_FAILURE.
        if (bannerLayoutRef.get() != null && isLoaded) {
            if (isPlaying()) {
                return
            }
            setPlaying(true)
            createViewableChecker()
        } else {
            val error = AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE
            notifyMovieFailed(AdfurikunMovieError(error))
        }
    }

    override fun destroy() {
        super.destroy()
        isLoaded = false
        // The listener removal and SDK destroy happen only while the layout is still referenced.
        // Once it has been collected, only the flag and the reference are reset.
        bannerLayoutRef.get()?.let {
            it.removeBannerListener()
            IronSource.destroyISDemandOnlyBanner(instanceId)
        }
        bannerLayoutRef = WeakReference(null)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun preload() {
        // A preload is skipped while one is already loading, so a second layout does not replace
        // the one being loaded.
        if (getMIsLoading()) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }
        // With no current activity the method returns before super.preload and before the loading
        // flag is set.
        val activity = AdfurikunSdk.currentActivity ?: return
        super.preload()
        setMIsLoading(true)

        // Any earlier banner for this instance id is destroyed before this worker's layout is
        // replaced.
        IronSource.destroyISDemandOnlyBanner(instanceId)
        bannerLayoutRef = WeakReference(null)
        isLoaded = false
        val bannerLayout =
            IronSource.createBannerForDemandOnly(
                activity,
                if (isRectangle()) ISBannerSize.RECTANGLE else ISBannerSize.BANNER
            )
        bannerLayout.setBannerDemandOnlyListener(object: ISDemandOnlyBannerListener {
            override fun onBannerAdClicked(instanceId: String?) {
                // Events for another instance id, or any event when this worker has no instance
                // id, are ignored. The same guard opens every callback below.
                if (this@BannerWorker_IronSource.instanceId.isNullOrBlank() ||
                    instanceId != this@BannerWorker_IronSource.instanceId
                ) {
                    return
                }
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdClicked instanceId: $instanceId")
                notifyClick()
            }

            override fun onBannerAdLeftApplication(instanceId: String?) {
                if (this@BannerWorker_IronSource.instanceId.isNullOrBlank() ||
                    instanceId != this@BannerWorker_IronSource.instanceId
                ) {
                    return
                }
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: $instanceId")
            }

            override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                if (this@BannerWorker_IronSource.instanceId.isNullOrBlank() ||
                    instanceId != this@BannerWorker_IronSource.instanceId
                ) {
                    return
                }
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                // A null error is reported with code 0 and an empty message, both to sendLoadFail
                // and to notifyLoadFail.
                sendLoadFail(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "")
                notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
            }

            override fun onBannerAdLoaded(instanceId: String?) {
                if (this@BannerWorker_IronSource.instanceId.isNullOrBlank() ||
                    instanceId != this@BannerWorker_IronSource.instanceId
                ) {
                    return
                }
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: $instanceId")
                // isRectangle chooses rectangle info when true, matching the size picked for the
                // layout in preload.
                val info =
                    if (isRectangle()) AdfurikunRectangleAdInfo(
                        this@BannerWorker_IronSource,
                        getAdNetworkKey(),
                        this@BannerWorker_IronSource.instanceId
                    )
                    else AdfurikunBannerAdInfo(
                        this@BannerWorker_IronSource,
                        getAdNetworkKey(),
                        this@BannerWorker_IronSource.instanceId
                    )
                notifyLoadSuccess(info)
                // The flag is set only after notifyLoadSuccess returns, so an isPrepared check
                // made synchronously inside that notification still sees false.
                isLoaded = true;
            }

            override fun onBannerAdShown(instanceId: String?) {
                if (this@BannerWorker_IronSource.instanceId.isNullOrBlank() ||
                    instanceId != this@BannerWorker_IronSource.instanceId
                ) {
                    return
                }
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdShown instanceId: $instanceId")
            }
        })
        // The reference is stored only after the listener is attached. The local bannerLayout
        // keeps the layout alive, so the get() below passes this same layout to the load call.
        bannerLayoutRef = WeakReference(bannerLayout)
        IronSource.loadISDemandOnlyBanner(activity, bannerLayoutRef.get(), instanceId)
    }

    override fun getNativeAdView(): View? {
        return bannerLayoutRef.get()
    }
}
