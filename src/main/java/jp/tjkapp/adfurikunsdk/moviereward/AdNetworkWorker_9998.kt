/*
 * Configures and runs the SDK's own-company ad network, whose creatives are downloaded files
 * rather than a third-party SDK. initWorker reads the server options into fields and builds the
 * list of URLs to fetch. preload checks a daily playback cap, then downloads those URLs one at a
 * time; each finished download calls back into downloadNextContent for the next index. After the
 * last URL it reports success or failure by counting prepared files. play hands this worker to
 * AdfurikunRewardAd through a static field, and that activity calls back the playback and KPI
 * methods lower down.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class AdNetworkWorker_9998 : AdNetworkWorker() {

    companion object {
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        const val KEY_AD_CLOSE_BEFORE_TRANSITION = "ad_close_before_transition"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"

        const val DEFAULT_CLOSE_SEC = 5
    }

    override val adNetworkKey: String
        get() {
            return "9998"
        }

    override val adNetworkName: String
        get() = "Own Company Ads"

    /**
     * URLs to fetch in order. downloadIndex points into this list during a preload.
     */
    val contentUrls = ArrayList<String>()
    /**
     * Built from the option key "endcard_image_url_" plus the region code, so each country can
     * have its own end card.
     */
    var endCardImageUrl = ""

    var contentsId: String = ""

    /**
     * Set to -1 when skip_sec is absent or not numeric. isSkipEnable treats any value of 0 or
     * below as no skip.
     */
    var skipSec: Int = 0

    var isInHouseContents: Int = 0
    var isImageContents: Int = 1

    var lpUrl: String = ""
    var privacyPolicyUrl: String = ""

    /**
     * Kept above zero: initWorker replaces a missing or non-positive value with DEFAULT_CLOSE_SEC.
     */
    var closeSec: Int = 5
    var playedEventInterval = 0

    enum class ClickValidTiming {
        FINISH, ALWAYS
    }
    /**
     * FINISH is used for every option value except exactly 1.
     */
    var clickValidTiming: ClickValidTiming = ClickValidTiming.FINISH

    var adCloseBeforeTransition: Int = 0

    /**
     * Daily impression cap read by checkFrequency. A value of 0 means no cap.
     */
    var playbackFrequency: Int = 0

    // ダウンロード
    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position in contentUrls of the download in progress. It returns to 0 after the list is
     * finished, on a new preload and on destroy.
     */
    private var downloadIndex = 0

    /**
     * Returns false only when the stored last-impression date is today and this ad id's stored
     * count has reached playbackFrequency. For example, with a cap of 2, a count of 1 passes and a
     * count of 2 fails. On any other day the stored date is removed and the check passes.
     */
    fun checkFrequency(): Boolean {
        var result = true
        if (playbackFrequency == 0) {
            return true
        }

        // Today's date in yyyyMMdd form, the same form as the stored date it is compared with.
        val curDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toString()
        if (curDate == FileUtil.getInHouseAdLastImpDate()) {
            val impCount = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.detail("adfurikun", "${logPrefix()} : check frequency count $impCount, max: $playbackFrequency")
            if (impCount >= playbackFrequency) {
                result = false
            }
        } else {
            FileUtil.removeInHouseAdLastImpDate()
        }

        return result
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        try {
            // Defaults to 1 (image contents) when the option is missing or not a number. Read this
            // first because it decides how many content URLs are taken below.
            isImageContents = getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {
        }

        // Content URLs are grouped by the device's region code, so a region with no entry gets no
        // URLs and no download manager.
        val contentsUrlList = getOptions()?.getStringArrayList(Util.getCountryCodeFromRegion())
        if (contentsUrlList != null && contentsUrlList.isNotEmpty()) {
            // 先頭のURLのみ追加
            if (isImageContents == 0) {
                // In non-image mode only the first URL is taken. The end card is appended later,
                // which gives at most two downloads.
                contentUrls.add(contentsUrlList[0])
            }
            else {
                // それ以外の場合は、URL全てを追加
                contentUrls.addAll(contentsUrlList)
            }
        }

        endCardImageUrl = getOptions()?.getString("endcard_image_url_${Util.getCountryCodeFromRegion()}") ?: ""
        contentsId = getOptions()?.getString(KEY_CONTENTS_ID) ?: ""

        try {
            // skip_sec の値が存在しない場合、-1をセットする
            skipSec = getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {
        }

        try {
            isInHouseContents = getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        lpUrl = getOptions()?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = getOptions()?.getString(KEY_PRIVACY_POLICY_URL) ?: ""

        try {
            // A missing, unparsable, zero or negative value all end up as DEFAULT_CLOSE_SEC. For
            // example, "0" or "abc" both become 5.
            closeSec = getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        }
        catch (e: Exception) { }

        // 再生イベントを送信する間隔を指定する
        // 本パラメータが指定されない場合は 0
        try {
            playedEventInterval = getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        }
        catch (e: Exception) { }

        // 広告のクリック有効タイミング（広告クリックが有効になるタイミング）
        // 0：「広告の最後まで再生された場合」のみクリックが有効
        // 1：常にクリック可能
        // 本パラメータが指定されない場合は 0
        try {
            // Only the exact value 1 enables clicking at any time. "2" or a missing value keeps
            // clicks limited to after the end.
            clickValidTiming = if (getOptions()?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull() == 1) {
                ClickValidTiming.ALWAYS
            }
            else {
                ClickValidTiming.FINISH
            }
        }
        catch (e: Exception) { }

        // 遷移後閉じOK設定を指定する
        // 0：遷移が遷移直後に閉じない(指定なしのデフォルト動作)
        // 1：遷移が遷移直後に閉じる
        try {
            // Normalised to 0 or 1, so any value other than 1 counts as 0.
            adCloseBeforeTransition = if (getOptions()?.getString(KEY_AD_CLOSE_BEFORE_TRANSITION)?.toIntOrNull() == 1) {
                1
            }
            else {
                0
            }
        }
        catch (e: Exception) { }

        // 自社広告配信頻度指定フラグ (0 - 制限なし, 1 - 1日1回, 2 - 1日2回, ...)
        try {
            // Counts above zero are enforced by checkFrequency on each preload.
            playbackFrequency = getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        }
        catch (e: Exception) { }


        // エンドカード URLをダウンロード対象リストに追加
        if (isImageContents == 0 && !endCardImageUrl.isBlank()) {
            // The end card follows the video in the list, so a full non-image preload produces two
            // prepared files.
            contentUrls.add(endCardImageUrl)
        }

        // ダウンロード対象ありの場合 ダウンローダー作成
        if (contentUrls.isNotEmpty()) {
            // サーバ側設定値（adInfoConfig）をAdfurikunAdDownloadManagerに渡す
            val downloadManager = AdfurikunAdDownloadManager(isInHouseContents == 1)
            val adInfoConfig = mediator?.mGetInfo?.adInfo?.adInfoConfig
            // Cache limits from the server config are passed through as given. They may be null
            // when the mediator or its ad info is absent.
            downloadManager.init(getDownloadListener(), adInfoConfig?.inhouseAdEnoughFreeSpace, adInfoConfig?.inhouseAdMaxCacheCount)
            this.downloadManager = downloadManager
        }
    }

    override fun destroy() {
        super.destroy()

        // With the URLs and the manager both gone, a later preload does nothing until initWorker
        // runs again.
        contentUrls.clear()
        downloadIndex = 0
        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        var result = false

        val urls = bundle?.getStringArrayList(Util.getCountryCodeFromRegion())
        // Valid only when the bundle holds at least one URL under the current region code. A null
        // bundle or a missing list counts as size 0.
        result = (urls?.size ?: 0 > 0)

        return result
    }

    override fun play() {
        super.play()
        AdfurikunSdk.currentActivity?.let { activity ->
            mIsPlaying = true
            // The worker goes through a static field because the Intent carries no reference to
            // it. Nothing is started when there is no current activity.
            AdfurikunRewardAd.sAdNetworkWorker = this
            val intent = Intent(activity, AdfurikunRewardAd::class.java)
            activity.startActivity(intent)
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        // The frequency check runs before super.preload(), so a refused preload reports the error
        // through notifyLoadFail() and no download is started.
        if (!checkFrequency()) {
            // The failure is reported before super.preload(), so no loading state is entered for a
            // capped ad.
            notifyLoadFail(AdNetworkError(adNetworkKey))
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() frequency limit")
            return
        }

        // Without a download manager (no URLs for this region), preload returns and reports
        // neither success nor failure.
        downloadManager?.let {
            super.preload()
            downloadIndex = 0
            // The prepared list is cleared so that the final count in downloadNextContent reflects
            // only this preload.
            preparedAdList().clear()
            downloadNextContent()
        }
    }

    private fun getDownloadListener() : AdfurikunAdDownloadManager.Listener? {
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                // Each response is reported to KPI before downloadIndex is advanced, so the
                // "index" sent is the position of the URL that just finished. Advancing and
                // recursing here chains the downloads one after another.
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    if (response.isCached) {
                        // キャッシュの場合の KPI へ計測値を渡す
                        sendImageRewardDownloadCache(response.contentsUrl)
                    } else if (response.isSuccess) {
                        // ダウンロード成功の場合の KPI へ計測値を渡す
                        sendImageRewardDownloadSuccess(response)
                    } else {
                        // ダウンロード失敗の場合の KPI へ計測値を渡す
                        sendImageRewardDownloadFailed(response)
                    }

                    // 次のコンテンツダウンロードへ
                    downloadIndex++
                    downloadNextContent()
                }
            }
        }
        return downloadListener
    }

    /**
     * Runs from preload and from download callbacks. The recursive calls re-enter the same
     * monitor, which Java allows.
     */
    @Synchronized
    private fun downloadNextContent() {
        if (contentUrls.size > downloadIndex) {
            val manager = downloadManager ?: return
            val url = contentUrls[downloadIndex]
            // A URL with a valid cache is counted as cached and skipped without a network request.
            // Consecutive cached URLs recurse once each.
            if (manager.setupValidAdCache(url)) {
                // コンテントキャッシュが存在する場合の KPI へ計測値を渡す
                sendImageRewardDownloadCache(url)
                downloadIndex++
                downloadNextContent()
                return
            }

            manager.startDownload(contentUrls[downloadIndex])
        } else {
            // 全てのダウンロード対象を処理した
            downloadIndex = 0

            // 必要なキャッシュが揃っていない場合はエラーを返す
            if ((isImageContents == 0 && preparedAdList().size == 2) ||
                (isImageContents == 1 && preparedAdList().isNotEmpty())) {
                // 自社広告配信
                notifyPrepareSuccess()
            } else {
                // Non-image mode needs exactly two prepared files (video and end card). Image mode
                // needs at least one. For example, a non-image preload with only the video cached
                // ends here.
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
        }
    }

    /**
     * Returns a new empty list when there is no manager, so callers can always take its size.
     */
    fun preparedAdList(): ArrayList<File> {
        return downloadManager?.prepareAdList ?: arrayListOf()
    }

    /**
     * Uses the same file-count rule as the end of downloadNextContent, and reports false while a
     * load is still running.
     */
    override fun isPrepared(): Boolean {
        val result = !mIsLoading && ((isImageContents == 0 && preparedAdList().size == 2) ||
                (isImageContents == 1 && preparedAdList().isNotEmpty()))
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $result")
        // 自社広告配信
        return result
    }

    /**
     * Skips sending when no mediator is set.
     */
    private fun sendImageRewardInfo(params: JSONArray?) {
        val currentMediator = mediator
        if (currentMediator != null) {
            AdfurikunEventTracker.sendInfo(currentMediator, "image_reward_download", params)
        }
    }

    //  動画やエンドカードのダウンロードに失敗した場合の KPI へ計測値を渡す
    fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        // Each metric is a key/value object. Numbers are sent as strings.
        val params = JSONArray()
        params.put(JSONObject().put("key", "result").put("value", "NG"))
        params.put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
        params.put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
        params.put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
        params.put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
        params.put(JSONObject().put("key", "fail_reason").put("value", response.errorMessage))
        params.put(JSONObject().put("key", "downloaded_contents_size").put("value", response.downloadedContentsSize.toString()))
        // Read before the listener advances downloadIndex.
        params.put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))

        sendImageRewardInfo(params)
    }

    //  動画やエンドカードのダウンロードに成功した場合の KPI へ計測値を渡す
    fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val params = JSONArray()
        params.put(JSONObject().put("key", "result").put("value", "OK"))
        params.put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
        params.put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
        params.put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
        params.put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
        // Unlike the failure event, this one carries no fail_reason or downloaded size.
        params.put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))

        sendImageRewardInfo(params)
    }

    // 動画がキャッシュされていた場合の KPI へ計測値を渡す
    fun sendImageRewardDownloadCache(url: String) {
        val params = JSONArray()
        params.put(JSONObject().put("key", "result").put("value", "Cached"))
        params.put(JSONObject().put("key", "contents_url").put("value", url))

        sendImageRewardInfo(params)
    }

    // 自社広告専用
    // play's KPI
    fun startPlaying() {
        // The count goes up before playback is notified, so the next preload's checkFrequency
        // already includes this impression.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        notifyStartPlaying()
    }

    fun finishPlaying() {
        notifyFinishPlaying()
    }

    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyFailedPlaying(errorCode, errorMessage)
    }

    fun onClick() {
        notifyClick()
    }

    fun sendApplicationStateEvent(isForegroun: Boolean) {
        val params = JSONArray()
        params.put(JSONObject().put("key", "result").put("value", if (isForegroun) "foreground" else "background"))
        // Marks the app moving between foreground and background while the ad is shown.
        AdfurikunEventTracker.sendInfo(mediator, "application_state", params)
    }

    fun sendPlayedIntervalEvent(elapse: Int) {
        val params = JSONArray()
        params.put(JSONObject().put("key", "time").put("value", elapse.toString()))
        AdfurikunEventTracker.sendInfo(mediator, "played_interval", params)
    }

    fun sendDisplayedCloseButtonEvent() {
        val params = JSONArray()
        params.put(JSONObject().put("key", "result").put("value", "displayed_close_button"))
        AdfurikunEventTracker.sendInfo(mediator, "image_reward_ui", params)
    }

    fun adClose() {
        // The close is notified before playback is marked as ended.
        notifyAdClose()
        onPlayingEnded()
    }

    fun isSkipEnable(): Boolean {
        // A skip needs a positive skipSec, so the -1 default for a missing option disables it.
        return skipSec > 0 && D()
    }
}
