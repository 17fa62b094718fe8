/*
 * Adapts the AdColony interstitial SDK to the AdNetworkWorker lifecycle. initWorker reads app_id
 * and zone_id from the options and configures AdColony. preload drops any held interstitial and
 * requests a new one for the zone. The shared listener stores a filled interstitial and turns SDK
 * callbacks into prepare, load-fail, start, finish and close notifications. isPrepared and play
 * then work on the stored interstitial, with mIsPlaying marking playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone

/**
 * AdColony広告用ワーカー
 *
 */
internal class AdNetworkWorker_AdColony(
	override val adNetworkKey: String
): AdNetworkWorker() {

	override val adNetworkName get() = "AdColony"

	// AdColony SDK
	private var zoneId: String? = null
	/**
	 * Set only by onRequestFilled for the configured zone, and cleared by releaseAd before each
	 * new request and on destroy.
	 */
	private var interstitial: AdColonyInterstitial? = null
	private var adListener: AdColonyInterstitialListener? = null
	/**
	 * Builds the listener on the first call and returns that same instance afterwards. Its
	 * callbacks read zoneId at call time, so the listener never needs rebuilding when initWorker
	 * changes the zone.
	 */
	fun getAdListener(): AdColonyInterstitialListener {
		if (adListener == null) {
			adListener = object : AdColonyInterstitialListener() {
				override fun onClicked(adColonyAd: AdColonyInterstitial?) {
					LogUtil.detail("adfurikun", "${logPrefix()}: adListener.onClicked")

				}

				override fun onClosed(adColonyAd: AdColonyInterstitial?) {
					// Success is reported only when r() returns exactly true; a null ad takes the
					// failure branch. Either way the close notification and onPlayingEnded follow.
					if (adColonyAd?.r() == true) {
						LogUtil.detail("adfurikun", "${logPrefix()}: adListener.onClosed Success")
						notifyFinishPlaying()
					} else {
						LogUtil.detail("adfurikun", "${logPrefix()}: adListener.onClosed Failed")
						notifyFailedPlaying()
					}
					notifyAdClose()
					onPlayingEnded()
				}

				override fun onExpiring(interstitial: AdColonyInterstitial?) {
					LogUtil.detail("adfurikun", "${logPrefix()}: adListener.onExpiring")
				}

				override fun onOpened(interstitial: AdColonyInterstitial?) {
					LogUtil.detail("adfurikun", "${logPrefix()}: adListener.onOpened")
					// The flag is set before notifying, so a repeated onOpened does not notify
					// start twice while the flag stays set.
					if (!isNotified()) {
						setNotified(true)
						notifyStartPlaying()
					}
				}

				override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
					zoneId?.let { zoneId ->
						if (!zoneId.isBlank() && this@AdNetworkWorker_AdColony.zoneId == adColonyInterstitial.B()) {
							LogUtil.detail("adfurikun", "${logPrefix()}: adListener.onRequestFilled")
							interstitial = adColonyInterstitial
							notifyPrepareSuccess()
						}
					}
				}

				override fun onRequestNotFilled(zone: AdColonyZone?) {
					zoneId?.let { zoneId ->
						if (!zoneId.isBlank() && this@AdNetworkWorker_AdColony.zoneId == zone?.l()) {
							LogUtil.detail("adfurikun", "${logPrefix()}: adListener.onRequestNotFilled")
							sendLoadFail(adNetworkKey, isError = true)
							notifyLoadFail(AdNetworkError(adNetworkKey))
						}
					}
				}
			}
		}
		return adListener as AdColonyInterstitialListener
	}

	override fun initWorker() {
		// 毎回行う
		LogUtil.debug("adfurikun", "${logPrefix()}: init")

		// initの処理
		AdfurikunSdk.currentActivity?.let { activity ->
			var appId: String? = null
			// zone_id is read only when app_id is present. A blank zone_id fails init, but the SDK
			// version is still recorded.
			getOptions()?.apply {
				getString("app_id")?.let { id ->
					appId = id
					zoneId = getOptions()?.getString("zone_id")
					if (!zoneId.isNullOrBlank()) {
						val options = com.adcolony.sdk.AdColonyAppOptions()
						AdNetworkSetting.setAdColony(options, mIsTestMode)
						AdColony.configure(activity, options, id)
					} else {
						val errorMsg = "${logPrefix()}: init is failed. zone_id & all_zones is empty"
						LogUtil.debug_e("adfurikun", errorMsg)
						notifyInitFail(errorMsg)
					}

					mSdkVersion = AdColony.getSDKVersion()
					LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
				}
			}

			// Also reached when there are no options at all. When currentActivity is null, nothing
			// runs and no failure is notified.
			if (appId == null) {
				val errorMsg = "${logPrefix()}: init is failed. app_id is empty"
				LogUtil.debug_e("adfurikun", errorMsg)
				notifyInitFail(errorMsg)
			}
		}
	}

	override fun preload() {
		if (mIsLoading) {
			LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
		} else {
			// Releasing first keeps a stale interstitial from being reported as prepared while the
			// new request is pending.
			releaseAd()
			val zoneid = zoneId
			if (!zoneid.isNullOrBlank()) {
				// The base preload runs only when a request is actually sent.
				super.preload()
				AdColony.requestInterstitial(zoneid, getAdListener())
			} else {
				LogUtil.debug("adfurikun", "${logPrefix()}: preload - zone_id is null. can not init")
			}
		}
	}

	override fun isPrepared(): Boolean {
		// Requires a stored interstitial, E() returning false, and no playback in progress.
		val result = (interstitial != null && interstitial?.E() == false && !mIsPlaying)
		LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $result")
		return result
	}

	override fun play() {
		super.play()
		// Set before R(), so isPrepared returns false during playback.
		mIsPlaying = true
		interstitial?.R()
	}

	override fun isProvideTestMode(): Boolean {
		return false
	}

	override fun isCheckParams(extraData: Bundle?): Boolean {
		return AdNetworkSetting.isCheckParams(extraData, AdfurikunAdNetwork.AdNetwork.ADCOLONY)
	}

	override fun destroy() {
		super.destroy()
		releaseAd()
	}

	private fun releaseAd() {
		interstitial?.u()
		interstitial = null
	}
}
