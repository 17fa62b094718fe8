/*
 * Adapts a video ad object to the AdNetworkWorker lifecycle. initWorker builds one adVideo: a d_2
 * in reward mode or a g_2 otherwise, each registered with a NendAdListener. preload, isPrepared,
 * play and destroy then all act on that one object. NendAdListener records adType on load and
 * forwards load, show, play-failure and close events to the base class notify methods. rewardAd is
 * called from three places: onRewarded; onClosed for PLAYABLE ads in reward mode; and the
 * playing-state listener's onCompleted for NORMAL ads in reward mode. That listener is attached by
 * play only when onLoaded has already set adType to NORMAL.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Bundle

import n9.r_2
import n9.s_2
import n9.u_2
import n9.v_2
import n9.x_2
import n9.y_2

import net.nend.android.d_2
import net.nend.android.g_2

open class AdNetworkWorker_Nend(override val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Null before initWorker, after destroy, or when appContext was null or a key was blank. While
     * null, isPrepared is false and play and preload do nothing.
     */
    private var adVideo: u_2? = null
    private var playingStateListener: x_2? = null
    /**
     * Written only by onLoaded. If getType throws, it keeps its earlier value, so play may attach
     * no playing-state listener and onClosed may grant no reward.
     */
    private var adType: y_2? = null

    /**
     * Creates the listener once and hands back the same instance on every later play.
     */
    private val playingStateListenerInstance: x_2?
        get() {
            if (playingStateListener == null) {
                playingStateListener = object : x_2 {
                    override fun onStarted(nendAdVideo: u_2) {
                        LogUtil.detail(
                            "adfurikun",
                            "$tag: NendAdVideoPlayingStateListener onStarted"
                        )
                    }

                    override fun onStopped(nendAdVideo: u_2) {
                        LogUtil.detail(
                            "adfurikun",
                            "$tag: NendAdVideoPlayingStateListener onStopped"
                        )
                    }

                    override fun onCompleted(nendAdVideo: u_2) {
                        LogUtil.detail(
                            "adfurikun",
                            "$tag: NendAdVideoPlayingStateListener onCompleted"
                        )

                        // Completing a NORMAL video in reward mode grants the reward here. A
                        // PLAYABLE video is rewarded in onClosed instead.
                        if (isRewardMode) {
                            rewardAd()
                        }
                    }
                }
            }
            return playingStateListener
        }

    override val adNetworkName: String
        get() = "Nend"

    override val isProvideTestMode: Boolean
        get() = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$tag: init")
        val context: Context? = AdfurikunSdk.appContext
        if (context != null) {
            val apiKey = adNetworkParams?.getString("api_key")
            val spotID = adNetworkParams?.getString("adspot_id")
            // Both keys are required. A missing or blank value reports init failure and leaves
            // adVideo null.
            if (apiKey.isNullOrBlank() || spotID.isNullOrBlank()) {
                val apiErrorMsg = "$tag: init is failed. api_key or spot_id is empty"
                LogUtil.debug("adfurikun", apiErrorMsg)
                notifyInitFail(apiErrorMsg)
                return
            }

            // adspot_id must be a decimal integer string; Integer.parseInt throws on anything
            // else, before adVideo is assigned.
            if (isRewardMode) {
                adVideo = d_2(context, Integer.parseInt(spotID), apiKey)
                (adVideo as d_2).I(NendAdListener())
            } else {
                adVideo = g_2(context, Integer.parseInt(spotID), apiKey)
                (adVideo as g_2).C(NendAdListener())
            }
            adVideo?.setMediationName("adfurikun")
        }
    }

    override fun isCheckParams(adNetworkParams: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(
            adNetworkParams,
            AdfurikunAdNetwork.AdNetwork.NEND
        )
    }

    override val isPrepared: Boolean
        get() {
            // Ready only when a video exists, d() returns true and no play is in progress. A
            // worker that is mid-playback therefore reports not prepared.
            val status = adVideo != null && adVideo!!.d() && !mIsPlaying
            LogUtil.debug("adfurikun", "$tag: try isPrepared: $status")
            return status
        }

    override fun play() {
        super.play()

        val activity: Activity? = AdfurikunSdk.currentActivity
        // ENABLE maps to J(false) and DISABLE to J(true). Only d_2 objects (reward mode) receive
        // this, and any other sound status leaves it unchanged.
        if (activity != null && adVideo != null) {
            //If Sound Status is set prior setting.
            if (AdfurikunMovieOptions.getSoundStatus() === AdfurikunSdk.Sound.ENABLE) {
                (adVideo as? d_2)?.J(false)
            } else if (AdfurikunMovieOptions.getSoundStatus() === AdfurikunSdk.Sound.DISABLE) {
                (adVideo as? d_2)?.J(true)
            }

            if (y_2.NORMAL == adType) {
                // Track the playing state only for NORMAL type videos.
                adVideo!!.a()
                    .b(playingStateListenerInstance)
            }
            // Set before b(activity) is called, so isPrepared already reports false while the ad
            // is showing.
            mIsPlaying = true
            adVideo!!.b(activity)
        }
    }

    override fun preload() {
        // A load already in progress makes preload return without calling the SDK.
        if (mIsLoading) {
            LogUtil.detail(
                "adfurikun",
                "$tag : preload() already loading. skip"
            )
            return
        }
        if (adVideo != null) {
            // Load only when no ad is loaded yet.
            if (!adVideo!!.d()) {
                // super.preload() runs only when a load request is actually sent.
                super.preload()
                adVideo!!.loadAd()
            }
        }
    }

    override fun destroy() {
        super.destroy()
        // c() is called once and the reference cleared, so a second destroy skips it.
        if (adVideo != null) {
            adVideo!!.c()
            adVideo = null
        }
    }

    // Nend Ad LoaderListener
    private inner class NendAdListener : v_2, s_2 {
        override fun onFailedToLoad(nendAdVideo: u_2, errorCode: Int) {
            LogUtil.detail("adfurikun", "$tag: NendAdVideoListener onFailedToLoad")
            // The same SDK error code goes both to the load-failure report and to the play-click
            // listener reset.
            sendLoadFail(adNetworkKey, errorCode, null, true)
            resetPlayClickListener(AdNetworkError(adNetworkKey, errorCode))
        }

        override fun onLoaded(nendAdVideo: u_2) {
            LogUtil.detail("adfurikun", "$tag: NendAdVideoListener onLoaded")
            try {
                // A getType failure is swallowed so that notifyPrepareSuccess still runs.
                adType = nendAdVideo.getType()
            } catch (e: Exception) {
            }

            notifyPrepareSuccess()
        }

        override fun onShown(nendAdVideo: u_2) {
            LogUtil.detail("adfurikun", "$tag: NendAdVideoListener onShown")
            notifyAdStart()
        }

        override fun onFailedToPlay(nendAdVideo: u_2) {
            LogUtil.detail("adfurikun", "$tag: NendAdVideoListener onFailedToPlay")
            notifyFailedPlaying()
            // Lists are reset both here and in onClosed, which are the two ends of a play attempt.
            resetLists()
        }

        override fun onInformationClicked(nendAdVideo: u_2) {
            LogUtil.detail("adfurikun", "$tag: NendAdVideoListener InformationClicked")
        }

        override fun onClosed(nendAdVideo: u_2) {
            LogUtil.detail("adfurikun", "$tag: NendAdVideoListener onClosed")
            // The reward is granted before notifyAdClose, so it is reported ahead of the close.
            if (isRewardMode) {
                if (y_2.PLAYABLE == adType) {
                    rewardAd()
                }
            }
            notifyAdClose()
            resetLists()
        }

        override fun onAdClicked(nendAdVideo: u_2) {
            LogUtil.detail("adfurikun", "$tag: NendAdVideoListener onAdClicked")
        }

        override fun onRewarded(nendAdVideo: u_2, nendAdRewardItem: r_2) {
            LogUtil.detail("adfurikun", "$tag: NendAdRewardedListener onRewarded")
            // Grants the reward whenever the SDK calls this, with no check of isRewardMode or
            // adType.
            rewardAd()
        }
    }

    companion object
}
