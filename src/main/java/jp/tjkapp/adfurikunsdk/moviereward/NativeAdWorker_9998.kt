/*
 * Loads and plays an in-house native ad. initWorker turns bundle options into content URLs and
 * settings, and creates a download manager. preload resets the index and calls prepareNextAd,
 * which walks the URLs one at a time. A URL already cached moves straight to the next one;
 * otherwise a download starts, and the shared listener advances the index and calls prepareNextAd
 * again. Once the list is used up, the worker counts the prepared files to decide between building
 * the native ad and reporting failure. Every cache hit, download success and download failure is
 * sent as an "image_reward_download" event. When playbackFrequency is set, a daily count of plays
 * per ad id can block loading.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class NativeAdWorker_9998: NativeAdWorker() {
    val contentUrls = ArrayList<String>()
    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position in contentUrls of the next URL to check. It advances after every finished download,
     * even a failed one, so one bad URL never stalls the rest.
     */
    private var downloadIndex = 0

    private var inHouseAd: AdfurikunInHouseNativeAd? = null

    var endCardImageUrl = ""
    var contentsId = ""

    /**
     * When 1, every configured URL is fetched and one prepared file is enough. When 0, only the
     * first URL and the end card are fetched, and exactly two prepared files are needed.
     */
    var isImageContents = 1
    var lpUrl = ""
    var privacyPolicyUrl = ""
    /**
     * initWorker sets this to -1 when the option is missing or not a number, even though the field
     * starts at 0.
     */
    var skipSec = 0
    var closeSec = DEFAULT_CLOSE_SEC // 自動クローズ秒数
    var isInHouseContents = 0
    var playedEventInterval = 0
    var playbackFrequency = 0

    override val adNetworkKey: String
        get() = "9998"

    override val adNetworkName: String
        get() = "Own Company Ads"

    override val isProvideTestMode: Boolean
        get() = true

    /**
     * Steps through the URLs recursively. With three URLs where the first two are cached, it nests
     * down to index 2, starts that download and returns; the listener later moves the index to 3
     * and calls back in, which takes the else branch.
     */
    @Synchronized
    private fun prepareNextAd() {
        if (contentUrls.size > downloadIndex) {
            val downloadManager = this.downloadManager
            if (downloadManager != null) {
                val contentsUrl = contentUrls[downloadIndex]
                if (downloadManager.setupValidAdCache(contentsUrl)) {
                    // 広告準備完了 次の広告準備
                    sendImageRewardDownloadCache(contentsUrl)
                    downloadIndex++
                    prepareNextAd()
                } else {
                    downloadManager.startDownload(contentUrls[downloadIndex])
                }
            }
        } else {
            // Resetting here makes the next pass start from the first URL.
            downloadIndex = 0
            // For example, with isImageContents 0, a video plus an end card gives size 2; if the
            // end card download failed, the size is 1 and the load fails.
            if ((isImageContents == 0 && preparedAdList().size == 2) ||
                (isImageContents == 1 && preparedAdList().isNotEmpty())) {
                val adNetworkKey = adNetworkKey
                val mUserAdId = mUserAdId
                val adInfo = AdfurikunNativeAdInfo(this, adNetworkKey, mUserAdId)

                adInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                AdfurikunSdk.getAppContext()?.let {
                    // The static worker reference is set before the ad is constructed, so the new
                    // ad can reach this worker.
                    AdfurikunInHouseNativeAd.sAdNetworkWorker = this
                    inHouseAd = AdfurikunInHouseNativeAd(it,
                        getMediator()?.mViewHolder?.width ?: 0,
                        getMediator()?.mViewHolder?.height ?: 0)
                    notifyLoadSuccess(adInfo)

                    // Returning skips the failure notice below. That notice is still reached when
                    // there is no app context.
                    return
                }
            }

            notifyLoadFail(AdNetworkError(adNetworkKey))
        }
    }

    /**
     * Creates one listener on first use and reuses it; destroy clears it, so the next init builds
     * a new one.
     */
    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener {
        if (downloadListener == null) {
            downloadListener = object: AdfurikunAdDownloadManager.Listener {
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    // Cached is checked before success, so a cached response is reported only as
                    // "Cached".
                    if (response.isCached) {
                        sendImageRewardDownloadCache(response.contentsUrl)
                    } else if (response.isSuccess) {
                        sendImageRewardDownloadSuccess(response)
                    } else {
                        sendImageRewardDownloadFailed(response)
                    }

                    // The index is advanced after the event is sent, so the event reports the
                    // index of the URL that just finished.
                    downloadIndex++
                    // 次の広告準備
                    prepareNextAd()
                }
            }
        }

        return downloadListener!!
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$className: init")

        try {
            // A missing or non-numeric value gives null, which falls back to 1.
            isImageContents = getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (ignored: Exception) { }

        // URLs are read from a list keyed by the region code; in mode 0 only the first entry is
        // kept.
        getOptions()?.getStringArrayList(Util.countryCodeFromRegion)?.let {
            if (it.isNotEmpty()) {
                if (isImageContents == 0) {
                    contentUrls.add(it[0])
                } else {
                    contentUrls.addAll(it)
                }
            }
        }

        // The end card option key ends with the same region code used for the content list.
        endCardImageUrl = getOptions()?.getString("endcard_image_url_${Util.countryCodeFromRegion}") ?: ""

        contentsId = getOptions()?.getString(KEY_CONTENTS_ID) ?: ""

        try {
            skipSec = getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (ignored: Exception) { }

        try {
            isInHouseContents = getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (ignored: Exception) { }

        lpUrl = getOptions()?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = getOptions()?.getString(KEY_PRIVACY_POLICY_URL) ?: ""

        try {
            // For example, "0", "-3" and "abc" all end up as DEFAULT_CLOSE_SEC, which is 5.
            closeSec = getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (ignored: Exception) { }

        try {
            playedEventInterval = getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (ignored: Exception) { }

        try {
            playbackFrequency = getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (ignored: Exception) { }

        // 自動で作成したEndCardを利用する場合は2枚をContentsUrlsに入れる
        if (isImageContents == 0 && !endCardImageUrl.isBlank()) {
            // Added after the content URL, so the end card sits at index 1.
            contentUrls.add(endCardImageUrl)
        }

        // When no URL was found, no manager is created, and preload never reaches prepareNextAd.
        if (contentUrls.isNotEmpty()) {
            downloadManager = AdfurikunAdDownloadManager(isInHouseContents == 1).apply {
                val config = getMediator()?.mGetInfo?.adInfo?.adInfoConfig
                init(getDownloadListener(),
                    config?.inhouseAdEnoughFreeSpace,
                    config?.inhouseAdMaxCacheCount)
            }
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        // The parameters are valid only when the region-keyed URL list has at least one entry.
        return (bundle?.getStringArrayList(Util.countryCodeFromRegion)?.size ?: 0) > 0
    }

    /**
     * The worker counts as prepared only after prepareNextAd has built the in-house ad.
     */
    override val isPrepared: Boolean
        get() = inHouseAd != null

    fun preparedAdList(): ArrayList<File> {
        // Returns a new empty list when there is no download manager.
        return downloadManager?.prepareAdList ?: ArrayList()
    }

    override fun getNativeAdView(): View? {
        return inHouseAd?.mainView
    }

    override fun changeAdSize(width: Int, height: Int) {
        inHouseAd?.let {
            it.changeAdSize(width, height)
            it.mainView?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    override fun notifyMovieStart() {
        inHouseAd?.movieStart()
        // This count is what checkFrequency compares against playbackFrequency.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)

        super.notifyMovieStart()
    }

    override fun play() {
        super.play()

        inHouseAd?.setupMediaPlayer()

        createViewableChecker()
    }

    override fun resume() {
        inHouseAd?.resume()

        super.resume()
    }

    override fun pause() {
        inHouseAd?.pause()

        super.pause()
    }

    /**
     * Clears the URLs, the index, the manager, the listener and the ad, so initWorker must run
     * again before the next load.
     */
    override fun destroy() {
        super.destroy()

        contentUrls.clear()
        downloadIndex = 0

        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null

        inHouseAd = null
    }

    override fun preload() {
        // A second preload during loading is ignored and sends no callback.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "$className : preload() already loading. skip")
            return
        }

        // When the daily limit is reached, the load fails at once without any download.
        if (!checkFrequency()) {
            notifyLoadFail(AdNetworkError(adNetworkKey))
            LogUtil.detail("adfurikun", "$className : preload() frequency limit")
            return
        }

        // Runs only when initWorker created a manager.
        downloadManager?.apply {
            downloadIndex = 0
            preparedAdList().clear()
            prepareNextAd()
        }
    }

    override fun setup(width: Int, height: Int) {
        // Resizing is skipped until the ad has been built.
        if (isPrepared) {
            inHouseAd?.let {
                it.changeAdSize(width, height)
                it.mainView?.layoutParams = FrameLayout.LayoutParams(width, height)
            }
        }
    }

    fun finishPlaying() {
        notifyMovieFinish(true)
    }

    fun onClick() {
        notifyClick()
    }

    fun failedPlaying(errCode: Int = 0, errorMessage: String = "") {
        notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), errCode, errorMessage)
    }

    /**
     * A playbackFrequency of 0 means no limit.
     */
    fun checkFrequency(): Boolean {
        if (playbackFrequency == 0) {
            return true
        }

        // 表示制限回数
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toString()
        // For example, with playbackFrequency 3, a stored date equal to today and a count of 3,
        // this returns false. When the stored date is a different day, the date is removed and the
        // check passes.
        if (today == FileUtil.inHouseAdLastImpDate) {
            val impCount = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.detail("adfurikun","$className : check frequency count $impCount, max: $playbackFrequency")
            if (impCount >= playbackFrequency) {
                return false
            }
        } else {
            FileUtil.removeInHouseAdLastImpDate()
        }

        return true
    }

    /**
     * The event is dropped when there is no mediator.
     */
    private fun sendImageRewardEvent(info: JSONArray) {
        getMediator()?.let {
            AdfurikunEventTracker.sendInfo(it, "image_reward_download", info)
        }
    }

    /**
     * Same fields as a success, plus the failure reason and the number of bytes downloaded before
     * the failure.
     */
    private fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val info = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", "NG"))
            put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
            put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
            put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
            put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
            put(JSONObject().put("key", "fail_reason").put("value", response.errorMessage))
            put(JSONObject().put("key", "downloaded_contents_size").put("value", response.downloadedContentsSize.toString()))
            put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
        }
        sendImageRewardEvent(info)
    }

    private fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val info = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", "OK"))
            put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
            put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
            put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
            put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
            put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
        }
        sendImageRewardEvent(info)
    }

    /**
     * Called both when prepareNextAd finds an existing cache and when the listener gets a cached
     * response.
     */
    fun sendImageRewardDownloadCache(url: String) {
        val info = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", "Cached"))
            put(JSONObject().put("key", "contents_url").put("value", url))
        }
        sendImageRewardEvent(info)
    }

    companion object {
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"
        /**
         * Used as the initial close time and whenever the option is missing, not a number, or not
         * positive.
         */
        const val DEFAULT_CLOSE_SEC = 5
    }
}
