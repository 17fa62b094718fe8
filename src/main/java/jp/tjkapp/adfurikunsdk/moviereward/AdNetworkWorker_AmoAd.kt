/*
 * Adapts the AMoAd interstitial video SDK to the AdNetworkWorker lifecycle. initWorker reads sid
 * and tag and creates one video object with its listener. That object is then reused for every
 * load and is not recreated per request. preload posts the load to the main thread, the listener
 * maps SDK callbacks to worker notifications, and play and destroy act on the same object through
 * the app context.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.j_2

/**
 * AmoAd広告用ワーカー
 */
internal open class AdNetworkWorker_AmoAd(
	override val adNetworkKey: String
): AdNetworkWorker() {

	override fun getAdNetworkName() = "AmoAd"

	// AmoAd SDK
	private var sid: String? = null
	private var interstitial: AMoAdInterstitialVideo? = null

	override fun initWorker() {
		// 毎回行う
		LogUtil.debug("adfurikun", "${logPrefix()}: init")

		// initの処理
		AdfurikunSdk.getAppContext()?.let { context ->
			var tag = getOptions()?.getString("tag")
			// The literal string "null" is treated as no tag.
			if (tag == "null") tag = null
			sid = getOptions()?.getString("sid")
			// A blank sid fails init and creates no interstitial, so preload later does nothing
			// and isPrepared stays false.
			if (!sid.isNullOrBlank()) {
				AdNetworkSetting.setAmoAd(mIsTestMode)
				createInterstitial(context, sid, tag)
				// A fixed string, not queried from the SDK.
				mSdkVersion = "5.2.22"
				LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
			} else {
				val errorMsg = "${logPrefix()}: init is failed. sid is empty"
				LogUtil.debug("adfurikun", errorMsg)
				notifyInitFail(errorMsg)
			}
		}

	}

	override fun preload() {
		if (mIsLoading) {
			LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
		} else {
			// The load runs on the main thread. If the handler is null, nothing is posted. The
			// load is skipped when l() already returns true, the same check isPrepared uses.
			AdfurikunSdk.getMainThreadHandler()?.post(Runnable {
				AdfurikunSdk.getAppContext()?.let { context ->
					interstitial?.let { ad ->
						if (!ad.l()) {
							super.preload()
							ad.m(context)
						}
					}
				}
			})
		}
	}

	override fun isPrepared(): Boolean {
		// Readiness requires l() to return true and no playback in progress.
		val result = (interstitial != null && interstitial?.l() == true && !mIsPlaying)
		LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $result")
		return result
	}

	override fun play() {
		super.play()
		AdfurikunSdk.getAppContext()?.let { context ->
			mIsPlaying = true
			interstitial?.q(context)
		}
	}

	override fun isProvideTestMode(): Boolean {
		return false
	}

	override fun isCheckParams(extraData: Bundle?): Boolean {
		return AdNetworkSetting.isCheckParams(extraData, AdfurikunAdNetwork.AdNetwork.AMOAD)
	}

	override fun destroy() {
		super.destroy()
		// Without an app context, the interstitial is neither released nor cleared.
		AdfurikunSdk.getAppContext()?.let { context ->
			interstitial?.j(context)
			interstitial = null
		}
	}

	private fun createInterstitial(context: Context, sid: String?, tag: String?) {
		interstitial = AMoAdInterstitialVideo.p(context, sid, tag)?.apply {
			n(!isRestricted())
			o(object: AMoAdInterstitialVideo.Listener{
				override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
					LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onClick")
				}

				override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
					LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onComplete")
					// Finish is notified only once; the flag is set after notifying.
					if (!isNotified()) {
						// 広告表示の終了
						notifyFinishPlaying()
						// 広告再生完了処理の実行
						setNotified(true)
					}
				}

				override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
					LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onDismissed")
					// 広告閉じた時の処理
					notifyAdClose()
					// Dismissal always closes and ends playback, whether or not onComplete ran.
					onPlayingEnded()
				}

				override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
					LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onFailed")
					// Failure is reported only during playback; load failures arrive through
					// onLoad.
					if (mIsPlaying) {
						notifyFailedPlaying()
						onPlayingEnded()
					}
				}

				override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, result: j_2) {
					LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdInterstitialVideo.Listener().onLoad : ${result.name}")
					// Failure and Empty are both reported as load failures, with the result name
					// in the message. Other j_2 values are ignored.
					when(result) {
						j_2.Success -> {
							notifyPrepareSuccess()
						}
						j_2.Failure -> {
							sendLoadFail(adNetworkKey, message = "onLoad : ${result.name}", isError = true)
							notifyLoadFail(AdNetworkError(adNetworkKey, message = "onLoad : ${result.name}"))
						}
						j_2.Empty -> {
							sendLoadFail(adNetworkKey, message = "onLoad : ${result.name}", isError = true)
							notifyLoadFail(AdNetworkError(adNetworkKey, message = "onLoad : ${result.name}"))
						}
						else -> {
							// なにもしない
						}
					}
				}

				override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
					LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onShown")
					// Start is notified on every onShown, without the isNotified guard used in
					// onComplete.
					notifyStartPlaying()
				}

				override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
					LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onStart")
				}
			})
		}
	}
}
