/*
 * Sends tracking events to URLs one at a time on a dedicated handler thread, keeping pending
 * requests in file-based queues. Public sendEvent calls either fire a request at once or store a
 * JSON record (sendType, url, body under "pramString", uniqueId, compression, retry_interval) in
 * the main queue; sendNextEvent then takes the queue head as mCurrentEvent and sendCurrentEvent
 * sends it. The shared loader listener either drops the event on success, moves it to a retry
 * queue when it carries a positive retry_interval, or backs off using a retry count persisted in
 * preferences. mTrackerStat (IDLE, RUNNING, PAUSE) keeps to one request in flight, and
 * onPause/onResume cancel and restore pending work. initialize must run first, since the queues
 * and the placeholder map stay null until then.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All state lives in this single object, so every caller shares one set of queues, one current
 * event and one send state.
 */
object GlossomAdsEventTracker {
    /**
     * sendEvent always stores POST; GET is used only through mDefaultSendType for records that
     * carry no sendType.
     */
    const val SEND_TYPE_GET: String = "GET"
    const val SEND_TYPE_POST: String = "POST"

    /**
     * Notified when queued and immediate sends start, finish or retry; null means nobody is told.
     */
    private var mEventListener: GlossomAdsEventListener? = null

    /**
     * Created lazily by the loaderFinishListener getter and then shared by every queued send.
     */
    private var mLoaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null

    /**
     * Main queue; its head becomes mCurrentEvent and stays in the queue until removeCurrentEvent.
     * deleteOversizedFiles checks a cache file named event.q by size.
     */
    private var mEventQueue: GlossomAdsFileBasedQueue? = null

    /**
     * Holds failed events with a positive retry_interval, each stamped with next_retry_time;
     * retryTask moves them back to the main queue when due.
     */
    private var mRetryEventQueue: GlossomAdsFileBasedQueue? = null

    /**
     * Bodies added through addDiscardedEvent, later parsed and forwarded by flushDiscardedEvents.
     */
    private var mDiscardedEventQueue: GlossomAdsFileBasedQueue? = null

    /**
     * Null until initialize; sendNextEvent treats null like IDLE because it only checks for
     * RUNNING and PAUSE.
     */
    private var mTrackerStat: TrackerStat? = null
    /**
     * Time the current event was last sent; sendNextEvent uses it with isSameEvent to hold back a
     * repeat of the same event for 3000 ms. clear resets it to 0.
     */
    private var mLastSendTime: Long = 0

    private var mHandler: Handler? = null
    /**
     * The event being sent or retried; every accessor such as eventUrl, uniqueId and retryInterval
     * reads from it, so it must stay set until the loader finishes.
     */
    private var mCurrentEvent: JSONObject? = null
    /**
     * Head of the retry queue that retryTask keeps while waiting for its next_retry_time.
     */
    private var mCurrentRetryEvent: JSONObject? = null

    /**
     * Placeholder-to-value map; null until initialize, so addReplaceParam and setReplaceParam do
     * nothing before then.
     */
    private var mReplaceParams: HashMap<String, String>? = null

    private var mDefaultSendType = SEND_TYPE_GET
    private var mMaxRetryCount = 5
    /**
     * Base of the quadratic backoff in postRetry: the wait is count × count × this many seconds.
     */
    private var mRetrySleepTime = 30 /* sec */
    /**
     * Read by deleteOversizedFiles as units of 1024 KB; the default 1 allows files up to 1024 KB.
     */
    private var mMaxFileSize = 1F
    /**
     * trimQueue removes one entry whenever a queue grows past this size.
     */
    private var mMaxQueuingEventCount = 500

    /**
     * Process start time used for the runtime statistic.
     */
    private val mStartTime = System.currentTimeMillis()
    /**
     * Set just before a queued request; the finish listener derives mLastLatency in seconds from
     * it.
     */
    private var mLastRequestTime: Long = 0L
    /**
     * These counters and last-event fields feed addStatistics; the id, type and error fields are
     * reset each time they are reported.
     */
    private var mIncrementCount = 0
    private var mFailedEventCount = 0
    private var mLastLatency = 0F
    private var mLastEventId = ""
    private var mLastEventType = ""
    private var mLastFailedEventId = ""
    private var mLastFailedEventType = ""
    private var mLastErrorReason = ""

    /**
     * Callbacks reporting start, finish and retry of sends; uniqueId is passed back as the caller
     * supplied it.
     */
    interface GlossomAdsEventListener {
        fun onStartEvent(url: String?, uniqueId: String?)
        fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?)
        fun onRetryEvent(url: String?, retryCount: Int, code: Int, isTimeout: Boolean, uniqueId: String?)
    }

    /**
     * Held as single instances so onPause can cancel them with removeCallbacks.
     */
    private val sendEventRunnable = Runnable { sendNextEvent() }
    private val retryEventRunnable = Runnable { retryEvent() }
    /**
     * Works through the retry queue one entry at a time: it holds the head, and once
     * next_retry_time has passed it copies it into the main queue, posts a send, reports the
     * resend, removes it and reposts itself for the next entry. Only the head's time is checked,
     * so a later entry that is due sooner waits behind it. An exception ends the pass until
     * rescheduleRetry posts it again.
     */
    private val retryTask = object : Runnable {
        override fun run() {
            try {
                val retryEventQueue = mRetryEventQueue
                if (retryEventQueue == null || retryEventQueue.isEmpty()) {
                    return
                }
                if (mCurrentRetryEvent == null) {
                    mCurrentRetryEvent = retryEventQueue.peek()
                }
                val event = mCurrentRetryEvent ?: return

                val now = System.currentTimeMillis()
                // A missing next_retry_time defaults to now, making the entry due at once; a
                // non-numeric value throws into the catch.
                val next = event.optString("next_retry_time", now.toString()).toLong()
                if (now >= next) {
                    val eventQueue = mEventQueue
                    if (eventQueue != null) {
                        eventQueue.add(event)
                        trimQueue(eventQueue)
                        eventHandler?.post(getSendEventRunnable())
                    }
                    // The size is taken before removal, so with three waiting entries the reported
                    // resend count is 3.
                    reportResendCount(event, retryEventQueue.size)
                    retryEventQueue.remove(event)
                    mCurrentRetryEvent = null
                    // Reposting continues with the next entry; an empty queue ends the loop at the
                    // top check.
                    eventHandler?.post(this)
                } else {
                    var delay = next - now
                    if (delay <= 0) {
                        delay = 0
                    }
                    eventHandler?.postDelayed(this, delay)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The listener reads eventId, uniqueId and retryInterval when the response arrives, not when
     * the request started, so mCurrentEvent must still be the sent event at that point.
     */
    private val loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener
        get() {
            if (mLoaderFinishListener == null) {
                mLoaderFinishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
                    override fun finishLoad(response: GlossomAdsResponse?) {
                        val url = response?.requestUrl ?: ""
                        val responseCode = response?.responseCode ?: 0
                        val isTimeout = response?.isTimeout ?: false
                        val isSuccess = response?.isSuccess ?: false
                        // A blank url means the response was null or had no request URL; latency
                        // and counters are then left unchanged.
                        if (!url.isBlank()) {
                            mLastLatency = (System.currentTimeMillis() - mLastRequestTime) / 1000.0F
                        }
                        // A response counts as success only when it is marked successful and did
                        // not time out.
                        if (!isTimeout && isSuccess) {
                            if (!url.isBlank()) {
                                mIncrementCount++
                                mLastEventId = eventId
                                mLastEventType = url
                            }
                            val listener = mEventListener
                            if (listener != null) {
                                val decodedUrl = GlossomAdsUtils.decode(url)
                                if (!decodedUrl.isBlank()) {
                                    listener.onFinishEvent(decodedUrl, true, uniqueId)
                                } else {
                                    LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                                }
                            }
                            LogUtil.detail("adfurikun", "send event url = " + GlossomAdsUtils.decode(url))
                            // finishCurrentEvent removes the event, resets the persisted retry
                            // state and posts the next send.
                            finishCurrentEvent()
                        } else {
                            val errorMessage = response?.errorMessage ?: ""
                            LogUtil.detail("adfurikun", "failed to send event url = " + GlossomAdsUtils.decode(url) + ", reason = " + errorMessage)
                            if (!url.isBlank()) {
                                mLastErrorReason = errorMessage
                                mLastFailedEventId = eventId
                                mLastFailedEventType = url
                                // retryInterval is -1 when the record lacks the key and 0 by
                                // sendEvent default. Only a positive value, such as 60000, moves
                                // the event to the retry queue with next_retry_time at now + 60000
                                // ms, leaving the persisted retry count untouched.
                                val retryInterval = retryInterval
                                if (retryInterval > 0) {
                                    // scheduleRetry captures mCurrentEvent before
                                    // finishCurrentEvent clears it; the copy is written to the
                                    // retry queue later on the handler thread.
                                    scheduleRetry(errorMessage, retryInterval)
                                    finishCurrentEvent()
                                    return
                                }
                                // Stored so retryEvent can pass the last response code and timeout
                                // flag to onRetryEvent.
                                GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "response_code", responseCode)
                                GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "is_timeout", isTimeout)
                                retryOrFinish()
                            } else {
                                val listener = mEventListener
                                if (listener != null) {
                                    val decodedUrl = GlossomAdsUtils.decode(url)
                                    if (!decodedUrl.isBlank()) {
                                        listener.onFinishEvent(decodedUrl, false, uniqueId)
                                    } else {
                                        LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                                    }
                                }
                                finishCurrentEvent()
                            }
                        }
                    }
                }
            }
            return mLoaderFinishListener!!
        }

    /**
     * Any value other than GET or POST is ignored and the current default is kept.
     */
    fun initialize(defaultSendType: String) {
        if (!defaultSendType.isBlank() && (defaultSendType == SEND_TYPE_GET || defaultSendType == SEND_TYPE_POST)) {
            mDefaultSendType = defaultSendType
        }
        initialize()
    }

    /**
     * With isImmediately defaulting to false, this overload always queues the event.
     */
    fun sendEvent(url: String?, obj: JSONObject?) {
        sendEvent(url, obj?.toString())
    }

    fun sendEvent(url: String?, obj: JSONObject?, isImmediately: Boolean, uniqueId: String? = null, compression: Int = 0, retryInterval: Long = 0) {
        sendEvent(url, obj?.toString(), isImmediately, uniqueId, compression, retryInterval)
    }

    /**
     * Placeholders are filled in at call time, so time and device values reflect when sendEvent
     * ran rather than when the request goes out. The immediate path skips the queue, statistics
     * and retries; a blank param is left out of the queued record.
     */
    fun sendEvent(url: String?, param: String?, isImmediately: Boolean = false, uniqueId: String? = null, compression: Int = 0, retryInterval: Long = 0) {
        if (url.isNullOrBlank()) {
            return
        }
        val replacedUrl = applyDeviceParams(url)
        if (isImmediately) {
            sendRequest(SEND_TYPE_POST, replacedUrl, param, compression, uniqueId)
        } else {
            enqueueSendEvent(SEND_TYPE_POST, replacedUrl, "pramString", param, uniqueId, compression, retryInterval)
        }
    }

    /**
     * Queues are created only once, but each call replaces mReplaceParams with an empty map and
     * resets the state to IDLE. A persisted retry count above 0 means an event was mid-retry, so
     * the queue head is restored as current. Nothing is sent until the next enqueue or onResume.
     */
    fun initialize() {
        // The file cleanup runs later on the handler thread, not on the caller's thread.
        scheduleFileCleanup()

        mTrackerStat = TrackerStat.IDLE
        mReplaceParams = HashMap()

        if (mEventQueue == null) {
            mEventQueue = GlossomAdsFileBasedQueue.getInstance("event", AdfurikunSdk.appContext, eventHandler)
        }
        if (mRetryEventQueue == null) {
            mRetryEventQueue = GlossomAdsFileBasedQueue.getInstance("retry_event", AdfurikunSdk.appContext, eventHandler)
        }
        if (mDiscardedEventQueue == null) {
            mDiscardedEventQueue = GlossomAdsFileBasedQueue.getInstance("discarded_event", AdfurikunSdk.appContext, eventHandler)
        }
        if (isRetryEnabled) {
            mCurrentEvent = loadCurrentEvent()
        }
    }

    /**
     * An existing current event is kept; otherwise the head is peeked but not removed.
     */
    @Synchronized
    private fun loadCurrentEvent(): JSONObject? {
        var event = mCurrentEvent
        if (event == null) {
            val eventQueue = mEventQueue
            if (eventQueue != null && eventQueue.size > 0) {
                event = eventQueue.peek()
            }
        }
        return event
    }

    /**
     * Kept in preferences so the count survives a restart; 0 when never written.
     */
    private val retryCount: Int
        get() = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)

    private fun getRetryRunnable(): Runnable = retryEventRunnable

    private fun getSendEventRunnable(): Runnable = sendEventRunnable

    private val isRetryEnabled: Boolean
        get() = retryCount > 0

    /**
     * Sending is held back while paused or when there is no network connection.
     */
    private val isSendBlocked: Boolean
        get() = mTrackerStat == TrackerStat.PAUSE || !GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)

    /**
     * While paused the state stays PAUSE and no next send is posted; onResume starts sending
     * again.
     */
    internal fun finishCurrentEvent() {
        removeCurrentEvent()
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "response_code", -1)
        GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "is_timeout", false)
        if (mTrackerStat == TrackerStat.PAUSE) {
            return
        }
        mTrackerStat = TrackerStat.IDLE
        eventHandler?.post(getSendEventRunnable())
    }

    /**
     * Clearing mCurrentEvent lets loadCurrentEvent pick the new queue head next time.
     */
    private fun removeCurrentEvent() {
        val current = mCurrentEvent
        if (current != null) {
            mEventQueue?.remove(current)
        }
        mCurrentEvent = null
    }

    /**
     * Example with the 30-second default: count 0 waits 0 s, count 2 waits 2 × 2 × 30 = 120 s.
     */
    private fun postRetry(count: Int) {
        val sleep = count * count * mRetrySleepTime * 1000
        LogUtil.detail("adfurikun", "wait before retry event(" + sleep / 1000 + " sec)")
        GlossomAdsHandlerUtils.postDelayed(eventHandler, getRetryRunnable(), sleep.toLong())
    }

    internal fun retryOrFinish() {
        // When offline, this returns without touching the counter. A RUNNING state goes back to
        // IDLE, so the next event or onResume sends the current event again.
        if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
            if (mTrackerStat == TrackerStat.RUNNING) mTrackerStat = TrackerStat.IDLE
            return
        }

        // RUNNING blocks sendNextEvent from starting another event while this one waits for its
        // retry.
        mTrackerStat = TrackerStat.RUNNING

        // The count is read before the increment. With a maximum of 5, counts 0 to 4 post retries
        // after 0, 30, 120, 270 and 480 s; the sixth failure sees 5 and drops the event.
        val count = retryCount
        incrementRetryCount()
        // The failure counter rises only when the stored count equals the maximum exactly, so if
        // the maximum is lowered below the stored count, the event is dropped without being
        // counted.
        if (count == mMaxRetryCount) {
            if (!eventUrl.isNullOrBlank()) {
                mFailedEventCount++
            }
        }

        if (count < mMaxRetryCount) {
            if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) return
            postRetry(count)
        } else {
            val listener = mEventListener
            if (listener != null) {
                val decodedUrl = GlossomAdsUtils.decode(eventUrl)
                if (!decodedUrl.isBlank()) {
                    listener.onFinishEvent(decodedUrl, false, uniqueId)
                } else {
                    LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                }
            }
            finishCurrentEvent()
        }
    }

    /**
     * Runs from postRetry. The persisted count is already incremented, so the first retry reports
     * 1, then the current event is sent again unchanged.
     */
    private fun retryEvent() {
        if (isSendBlocked) {
            // Offline, the state goes back to IDLE, so the next event or onResume sends it again.
            if (mTrackerStat == TrackerStat.RUNNING) mTrackerStat = TrackerStat.IDLE
            return
        }

        val retry = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)
        val responseCode = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "response_code", -1)
        val isTimeout = GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "is_timeout", false)

        val listener = mEventListener
        if (listener != null) {
            val decodedUrl = GlossomAdsUtils.decode(eventUrl)
            if (!decodedUrl.isBlank()) {
                listener.onRetryEvent(decodedUrl, retry, responseCode, isTimeout, uniqueId)
            } else {
                LogUtil.detail("adfurikun", "retry event failed. decoded url is null")
            }
        }
        LogUtil.detail("adfurikun", "retry event request (url = " + GlossomAdsUtils.decode(eventUrl) + ", count = " + retry + ")")
        sendCurrentEvent()
    }

    /**
     * Posted after every enqueue and finish. It returns while RUNNING so only one request is in
     * flight; an empty queue resets the state through clear.
     */
    private fun sendNextEvent() {
        if (TrackerStat.RUNNING == mTrackerStat || isSendBlocked) return

        val beforeEvent = mCurrentEvent
        mCurrentEvent = loadCurrentEvent()
        if (mCurrentEvent != null) {
            // loadCurrentEvent keeps a non-null current event, so a still-set event compares with
            // itself. For example, if it is resent 1000 ms after its last send, the send waits
            // another 3 s.
            if (isSameEvent(beforeEvent) && System.currentTimeMillis() < mLastSendTime + 3000) {
                GlossomAdsHandlerUtils.postDelayed(eventHandler, getSendEventRunnable(), 3000L)
                mTrackerStat = TrackerStat.IDLE
                return
            }
            mTrackerStat = TrackerStat.RUNNING
            sendCurrentEvent()
        } else {
            clear()
        }
    }

    /**
     * Removing pending copies first keeps a single retryTask scheduled before it is started again
     * for a non-empty queue.
     */
    private fun rescheduleRetry() {
        val handler = eventHandler
        val retryEventQueue = mRetryEventQueue
        if (handler == null) return
        handler.removeCallbacks(retryTask)
        if (retryEventQueue == null || retryEventQueue.isEmpty()) return
        handler.post(retryTask)
    }

    /**
     * Plain substring replacement with encoded values; HashMap iteration order is unspecified, so
     * keys that overlap can give different results.
     */
    private fun applyReplaceParams(url: String?, replaceParams: HashMap<String, String>?): String {
        if (url.isNullOrBlank()) return ""
        var replacedUrl: String = url
        if (replaceParams != null) {
            val iterator = replaceParams.entries.iterator()
            while (iterator.hasNext()) {
                val param = iterator.next()
                replacedUrl = replacedUrl.replace(param.key, GlossomAdsUtils.encode(param.value))
            }
        }
        return replacedUrl
    }

    /**
     * Read, add one, write back, all in preferences.
     */
    private fun incrementRetryCount() {
        val nextRetry = retryCount + 1
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "eventRetry", nextRetry)
    }

    /**
     * Only when the "resend_event" level is enabled does this post a copy of the event carrying
     * its resend count.
     */
    private fun reportResendCount(retryEvent: JSONObject, count: Int) {
        if (!AdfurikunEventTracker.isSendEventLevel("resend_event")) return
        eventHandler?.post(Runnable { sendRetryEvent(retryEvent, count) })
    }

    /**
     * Copies the routing fields and, for POST only, the body, then adds failure data: failed_time
     * in seconds and next_retry_time in ms. Failing at 1,000,000 ms with interval 60000 gives
     * failed_time 1000 and next_retry_time 1,060,000.
     */
    private fun enqueueRetryEvent(event: JSONObject?, retryInterval: Long, errorReason: String?) {
        try {
            event ?: return
            val retryEventQueue = mRetryEventQueue ?: return
            val map = HashMap<String, String>()
            val sendType = event.optString("sendType")
            map["sendType"] = sendType
            map["url"] = event.optString("url")
            val eventUniqueId = event.optString("uniqueId")
            if (!eventUniqueId.isNullOrBlank()) {
                map["uniqueId"] = eventUniqueId
            }
            val param = event.optString("pramString")
            if (sendType == SEND_TYPE_POST && !param.isNullOrBlank()) {
                map["pramString"] = param
            }
            map["bodyCompression"] = event.optString("bodyCompression", "0")
            map["retry_interval"] = retryInterval.toString()
            map["last_error_reason"] = errorReason ?: ""
            map["failed_time"] = (System.currentTimeMillis() / 1000).toString()
            map["next_retry_time"] = (System.currentTimeMillis() + retryInterval).toString()
            retryEventQueue.add(JSONObject(map))
            trimQueue(retryEventQueue)
            rescheduleRetry()
        } catch (e: Exception) {
        }
    }

    /**
     * The raw body is stored under "pramString", where flushDiscardedEvents reads it.
     */
    private fun enqueueDiscardedEvent(param: String) {
        try {
            val queue = mDiscardedEventQueue ?: return
            val map = HashMap<String, String>()
            map["pramString"] = param
            queue.add(JSONObject(map))
            trimQueue(queue)
        } catch (e: Exception) {
        }
    }

    /**
     * The event is captured now because the caller clears mCurrentEvent right afterwards.
     */
    internal fun scheduleRetry(errorReason: String?, retryInterval: Long) {
        val event = mCurrentEvent
        eventHandler?.post(Runnable { enqueueRetryEvent(event, retryInterval, errorReason) })
    }

    /**
     * Fire-and-forget path: nothing is queued, retried or given statistics. Success is reported
     * only when the response succeeded and did not time out.
     */
    private fun sendRequest(type: String, url: String?, param: String?, compression: Int, uniqueId: String?) {
        mEventListener?.onStartEvent(url, uniqueId)
        // Its own listener reports only this send and leaves the queued event alone.
        val finishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
            override fun finishLoad(response: GlossomAdsResponse?) {
                mEventListener?.onFinishEvent(GlossomAdsUtils.decode(url), response?.isSuccess == true && !response.isTimeout, uniqueId)
            }
        }
        val loader = if (type == SEND_TYPE_GET) {
            GlossomAdsDataLoader(finishListener, url, GlossomAdsLoader.HttpMethod.GET, 15000, 15000, compression)
        } else {
            GlossomAdsDataLoader(finishListener, url, GlossomAdsLoader.HttpMethod.POST, param, 15000, 15000, compression)
        }
        // When load returns false the request did not start, and the failure is reported with the
        // raw rather than decoded URL.
        if (!loader.load()) {
            mEventListener?.onFinishEvent(url, false, uniqueId)
        }
    }

    /**
     * Posting keeps all queue writes on the handler thread.
     */
    private fun enqueueSendEvent(type: String, url: String?, extraKey: String?, extraValue: String?, uniqueId: String?, compression: Int, retryInterval: Long) {
        eventHandler?.post(Runnable { enqueueSendRequest(type, url, uniqueId, extraKey, extraValue, compression, retryInterval) })
    }

    /**
     * Drains the queue with poll and forwards each body's application_log array with its id and
     * sdk_time_ms. A body that fails to parse ends the loop in the catch; that entry is already
     * taken out and later ones stay queued.
     */
    private fun flushDiscardedEvents(getInfo: GetInfo) {
        try {
            val discardedEventQueue = mDiscardedEventQueue
            if (discardedEventQueue == null || discardedEventQueue.size <= 0) return
            AdfurikunEventSender.mLatestGetInfo = getInfo
            var event = discardedEventQueue.poll()
            while (event != null) {
                // A missing "pramString" yields an empty string, and parsing it throws.
                val obj = JSONObject(event.optString("pramString", ""))
                val param = obj.toString()
                if (!param.isBlank()) {
                    val id = obj.optString("id", "")
                    val timestamp = obj.optLong("sdk_time_ms", System.currentTimeMillis())
                    val eventArray = obj.optJSONArray("application_log")
                    if (eventArray != null) {
                        AdfurikunEventSender.sendEvent(eventArray, id, timestamp)
                    }
                }
                event = discardedEventQueue.poll()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Called after each add, so removing a single entry via remove keeps the size at the limit:
     * with 500 allowed, adding the 501st drops one.
     */
    private fun trimQueue(queue: GlossomAdsFileBasedQueue) {
        try {
            if (queue.size > mMaxQueuingEventCount) {
                queue.remove()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Starts the thread on first use; every posted runnable then runs in order on that one thread.
     */
    val eventHandler: Handler?
        get() {
            if (mHandler == null) {
                val handlerThread = HandlerThread("glossomAdsLibraryEvent")
                handlerThread.start()
                mHandler = Handler(handlerThread.looper)
            }
            return mHandler
        }

    /**
     * The next sendNextEvent keeps this event instead of taking the queue head.
     */
    fun setCurrentEvent(current: JSONObject?) {
        mCurrentEvent = current
    }

    /**
     * A GET or untyped event matches on URL alone; a POST event must also have the same body.
     */
    private fun isSameEvent(before: JSONObject?): Boolean {
        if (before == null || mCurrentEvent == null) return false
        val sendType = eventSendType
        val sameUrl = before.optString("url", "") == eventUrl
        if (sendType.isNullOrBlank() || sendType == SEND_TYPE_GET) {
            return sameUrl
        }
        return sameUrl && before.optString("pramString", "") == eventParams
    }

    /**
     * Caller-supplied placeholders are applied first, then the fixed ones with URL-encoded device
     * values. Without an app context, the context-based placeholders stay in the text.
     */
    private fun applyDeviceParams(url: String?): String {
        var result = applyReplaceParams(url, mReplaceParams)
        result = result.replace("__SDK_TIME__", GlossomAdsUtils.encode((System.currentTimeMillis() / 1000L).toString()))
        result = result.replace("__USER_AGENT__", GlossomAdsUtils.encode(GlossomAdsDevice.getUserAgent(AdfurikunSdk.appContext, false, true)))
        result = result.replace("__OS_VERSION__", GlossomAdsUtils.encode(GlossomAdsDevice.getOsVersion()))
        result = result.replace("__OS__", GlossomAdsUtils.encode(GlossomAdsDevice.getOsName()))
        result = result.replace("__MODEL__", GlossomAdsUtils.encode(GlossomAdsDevice.getModelName()))
        // Always filled with the fixed value "1".
        result = result.replace("__HARDWARE_VERSION__", GlossomAdsUtils.encode("1"))
        result = result.replace("__MAKER__", GlossomAdsUtils.encode(GlossomAdsDevice.getMakerName()))

        val context = AdfurikunSdk.appContext
        if (context != null) {
            result = result.replace("__LANGUAGE__", GlossomAdsUtils.encode(GlossomAdsDevice.getLocalLanguage(context)))
            result = result.replace("__DEVICE_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getDeviceType(context).toString()))
            result = result.replace("__COUNTRY__", GlossomAdsUtils.encode(GlossomAdsDevice.getCountryName(context)))
            result = result.replace("__CONNECTION_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getConnectionType(context).toString()))
            result = result.replace("__CARRIER_NAME__", GlossomAdsUtils.encode(GlossomAdsDevice.getCarrierName(context)))
            result = result.replace("__APP_VERSION__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppVersionName(context)))
            result = result.replace("__APP_BUNDLE__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppName(context)))
            result = result.replace("__IFA__", GlossomAdsUtils.encode(GlossomAdsDevice.getPreferencesAdvertisingId(context)))
        }
        return result
    }

    /**
     * The size check runs on the handler thread.
     */
    private fun scheduleFileCleanup() {
        eventHandler?.post(Runnable { deleteOversizedFiles() })
    }

    /**
     * Copies the given retry event's body with a fresh sdk_time and an info event holding the
     * resend count, then queues the copy. An empty or non-JSON body throws at the parse below, and
     * nothing is queued.
     */
    private fun sendRetryEvent(retryEvent: JSONObject, resendCount: Int) {
        try {
            val eventQueue = mEventQueue ?: return
            val map = HashMap<String, String>()
            val sendType = retryEvent.optString("sendType")
            map["sendType"] = sendType
            map["url"] = retryEvent.optString("url")
            val uniqueId = retryEvent.optString("uniqueId")
            if (!uniqueId.isNullOrBlank()) {
                map["uniqueId"] = uniqueId
            }
            // An empty or non-JSON body throws here, and the catch stops the whole copy.
            val param = JSONObject(retryEvent.optString("pramString", ""))
            // Only POST bodies get the new time and info event; for GET the parsed body is dropped
            // and no body is stored.
            if (sendType == SEND_TYPE_POST) {
                val paramStr = param.toString()
                if (!paramStr.isBlank()) {
                    val now = System.currentTimeMillis()
                    param.put("sdk_time", now / 1000)
                    param.put("sdk_time_ms", now)
                    val event = JSONObject()
                    event.put("type", "info")
                    val ext = JSONObject()
                    ext.put("information_type", "resend_event")
                    val information = JSONArray()
                    information.put(JSONObject().put("key", "resend_event_count").put("value", resendCount.toString()))
                    ext.put("information", information)
                    event.put("ext", ext)
                    param.put("event", event)
                    map["pramString"] = param.toString()
                }
            }
            val currentEvent = mCurrentEvent
            // Compression and retry_interval come from mCurrentEvent, not from the retry event;
            // with no current event they are 0 and -1.
            val retryInterval = currentEvent?.optString("retry_interval", "-1")?.toLong() ?: -1L
            map["bodyCompression"] = bodyCompression.toString()
            map["retry_interval"] = retryInterval.toString()
            eventQueue.add(JSONObject(map))
            trimQueue(eventQueue)
            // Already on the handler thread, so the send is started directly instead of being
            // posted.
            sendNextEvent()
        } catch (e: Exception) {
        }
    }

    /**
     * The extra value is stored only for POST and only when both key and value are non-blank.
     */
    private fun enqueueSendRequest(type: String, url: String?, uniqueId: String?, extraKey: String?, extraValue: String?, compression: Int, retryInterval: Long) {
        try {
            val eventQueue = mEventQueue
            if (eventQueue != null) {
                val map = HashMap<String, String>()
                map["sendType"] = type
                map["url"] = url ?: ""
                if (!uniqueId.isNullOrBlank()) {
                    map["uniqueId"] = uniqueId
                }
                if (type == SEND_TYPE_POST && !extraKey.isNullOrBlank() && !extraValue.isNullOrBlank()) {
                    map[extraKey] = extraValue
                }
                map["bodyCompression"] = compression.toString()
                map["retry_interval"] = retryInterval.toString()
                eventQueue.add(JSONObject(map))
                trimQueue(eventQueue)
            }
        } catch (e: Exception) {
        }
        // Outside the try, so sending is attempted even if storing the record failed.
        sendNextEvent()
    }

    /**
     * SDK event に付加情報を追加する
     * @param param String SDK event情報
     * @return String 付加情報を追加したSDK eventの情報
     */
    private fun addStatistics(param: String?): String? {
        // A positive failed_time marks a record that came through the retry queue; its status then
        // reports resend_interval in seconds, so failing at 1000 s and sending at 1060 s gives 60.
        // A body without an "event" object, or one that is not JSON, is returned unchanged.
        try {
            if (!param.isNullOrBlank()) {
                val obj = JSONObject(param)
                obj.put("event_send_time", System.currentTimeMillis() / 1000L)
                val event = obj.optJSONObject("event")
                if (event != null) {
                    val status = JSONObject()
                    val failedTime = failedTime
                    if (failedTime > 0) {
                        status.put("failed_time", failedTime)
                        status.put("resend_interval", System.currentTimeMillis() / 1000L - failedTime)
                        status.put("last_error_reason", lastErrorReason)
                    } else {
                        // The stored count is incremented before each retry is posted, so the
                        // second retry reports 2.
                        status.put("retry_count", retryCount)
                        status.put("last_error_reason", mLastErrorReason)
                    }
                    event.put("status", status)

                    val statistics = JSONObject()
                    statistics.put("runtime", ((System.currentTimeMillis() - mStartTime) / 1000.0F).toInt())
                    statistics.put("increment_count", mIncrementCount)
                    statistics.put("failed_event_count", mFailedEventCount)
                    statistics.put("last_failed_event_id", mLastFailedEventId)
                    statistics.put("last_failed_event_type", mLastFailedEventType)
                    statistics.put("last_latency", mLastLatency)
                    statistics.put("last_event_id", mLastEventId)
                    statistics.put("last_event_type", mLastEventType)
                    statistics.put("queuing_event_count", mEventQueue?.size ?: 0)
                    statistics.put("resend_event_count", mRetryEventQueue?.size ?: 0)
                    event.put("statistics", statistics)

                    // Reset so each failure or success is reported in only one outgoing event.
                    mLastFailedEventId = ""
                    mLastFailedEventType = ""
                    mLastEventId = ""
                    mLastEventType = ""
                    mLastErrorReason = ""
                    return obj.toString()
                }
            }
        } catch (e: JSONException) {
        }
        return param
    }

    /**
     * Reads the limit, then deletes any of the three queue files above it; with limit 1, a 1500 KB
     * file is deleted with every event in it.
     */
    private fun deleteOversizedFiles() {
        try {
            mMaxFileSize = FileUtil.getEventMaxFileSize()
            val context = AdfurikunSdk.appContext
            if (context == null) return
            val allowedKb = mMaxFileSize * 1024.0
            val eventFile = File(context.applicationContext.cacheDir.absolutePath, "event.q")
            if (eventFile.exists() && eventFile.length() / 1024.0 > allowedKb) {
                eventFile.delete()
            }
            val retryFile = File(context.applicationContext.cacheDir.absolutePath, "retry_event.q")
            if (retryFile.exists() && retryFile.length() / 1024.0 > allowedKb) {
                retryFile.delete()
            }
            val discardedFile = File(context.applicationContext.cacheDir.absolutePath, "discarded_event.q")
            if (discardedFile.exists() && discardedFile.length() / 1024.0 > allowedKb) {
                discardedFile.delete()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Sends the current event with statistics added to its body. A blank URL is reported as failed
     * and dropped; a missing type falls back to mDefaultSendType. With no app context nothing is
     * sent and no further send is posted from here.
     */
    private fun sendCurrentEvent() {
        if (!eventUrl.isNullOrBlank()) {
            mLastSendTime = System.currentTimeMillis()
        }
        val url = eventUrl
        val param = addStatistics(eventParams)
        val compression = bodyCompression
        mEventListener?.onStartEvent(url, uniqueId)
        if (url.isNullOrBlank()) {
            mEventListener?.onFinishEvent("", false, uniqueId)
            finishCurrentEvent()
            return
        }
        var sendType: String? = eventSendType
        if (sendType.isNullOrBlank()) {
            sendType = mDefaultSendType
        }
        val context = AdfurikunSdk.appContext
        if (context != null) {
            if (!eventUrl.isNullOrBlank()) {
                mLastRequestTime = System.currentTimeMillis()
            }
            val loader = if (sendType == SEND_TYPE_GET) {
                GlossomAdsDataLoader(loaderFinishListener, url, GlossomAdsLoader.HttpMethod.GET, 15000, 15000, compression)
            } else {
                GlossomAdsDataLoader(loaderFinishListener, url, GlossomAdsLoader.HttpMethod.POST, param, 15000, 15000, compression)
            }
            // A loader that fails to start does not count as a retry: the state returns to IDLE
            // and a send is posted after 1 s. Because mLastSendTime was just set, sendNextEvent
            // sees the same event and waits 3 s more.
            if (!loader.load()) {
                val listener = mEventListener
                if (listener != null) {
                    val decodedUrl = GlossomAdsUtils.decode(url)
                    if (!decodedUrl.isBlank()) {
                        listener.onFinishEvent(decodedUrl, false, uniqueId)
                    } else {
                        LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                    }
                }
                loader.cancel()
                mTrackerStat = TrackerStat.IDLE
                GlossomAdsHandlerUtils.postDelayed(eventHandler, getSendEventRunnable(), 1000L)
            }
        }
    }

    /**
     * 未送信イベントを破棄イベントのキューに追加する
     * @param eventInfo イベント内容（prams文字列）
     */
    fun addDiscardedEvent(eventInfo: String) {
        // Posted so the queue is written only on the handler thread.
        eventHandler?.post(Runnable { enqueueDiscardedEvent(eventInfo) })
    }

    /**
     * 送信URLに置換パラメータを追加
     * @param key 置換キーワード
     * @param value 置換データ
     *
     */
    fun addReplaceParam(key: String, value: String) {
        // Does nothing before initialize, because the map is still null.
        mReplaceParams?.put(key, value)
    }

    /**
     * 送信状態をリセットする
     */
    fun clear() {
        // Leaves the queues and the current event untouched.
        mLastSendTime = 0
        mTrackerStat = TrackerStat.IDLE
    }


    /**
     * すべての送信イベントをクリア
     *
     */
    fun clearEventData() {
        // The current event stays set and keeps being used by the accessors.
        try {
            mEventQueue?.clear()
            mRetryEventQueue?.clear()
            mDiscardedEventQueue?.clear()
        } catch (e: Exception) {
        }
    }

    /**
     * 0 when there is no current event, the value is blank or it is not a number.
     */
    val bodyCompression: Int
        get() {
            return try {
                val current = mCurrentEvent
                val value = current?.optString("bodyCompression", "0") ?: "0"
                if (!value.isBlank()) value.toInt() else 0
            } catch (e: Exception) {
                0
            }
        }

    /**
     * Reads "id" from inside the stored body JSON; "" when there is no body or it is not JSON.
     */
    val eventId: String
        get() {
            try {
                val current = mCurrentEvent
                val param = current?.optString("pramString", "") ?: ""
                if (!param.isBlank()) {
                    return JSONObject(param).optString("id", "")
                }
            } catch (e: JSONException) {
            }
            return ""
        }

    /**
     * These accessors return null with no current event and "" when the key is missing.
     */
    val eventParams: String?
        get() = mCurrentEvent?.optString("pramString", "")

    val eventSendType: String?
        get() = mCurrentEvent?.optString("sendType", "")

    val eventUrl: String?
        get() = mCurrentEvent?.optString("url", "")

    /**
     * Seconds since the epoch; -1 when absent or not an integer.
     */
    val failedTime: Int
        get() {
            return try {
                val current = mCurrentEvent
                val value = current?.optString("failed_time", "-1") ?: "-1"
                if (!value.isBlank()) value.toInt() else -1
            } catch (e: Exception) {
                -1
            }
        }

    val lastErrorReason: String
        get() {
            return try {
                val current = mCurrentEvent
                current?.optString("last_error_reason", "") ?: ""
            } catch (e: Exception) {
                ""
            }
        }

    /**
     * Milliseconds; -1 when absent or unparsable, 0 for events queued with the default.
     */
    val retryInterval: Long
        get() {
            return try {
                val current = mCurrentEvent
                val value = current?.optString("retry_interval", "-1") ?: "-1"
                if (!value.isBlank()) value.toLong() else -1
            } catch (e: Exception) {
                -1
            }
        }

    val uniqueId: String?
        get() = mCurrentEvent?.optString("uniqueId", "")

    /**
     * イベント送信をポーズする
     */
    fun onPause() {
        // A request already in flight still completes, and its listener then finds PAUSE and posts
        // nothing.
        val handler = eventHandler
        if (handler != null) {
            handler.removeCallbacks(sendEventRunnable)
            handler.removeCallbacks(retryEventRunnable)
            handler.removeCallbacks(retryTask)
        }
        mTrackerStat = TrackerStat.PAUSE
    }

    /**
     * イベント送信をリジュームする
     */
    fun onResume() {
        if (isRetryEnabled) {
            // The stored count already counts the retry that onPause cancelled, so that retry is
            // posted again with its own wait instead of being counted once more.
            mTrackerStat = TrackerStat.RUNNING
            postRetry(retryCount - 1)
        } else {
            mTrackerStat = TrackerStat.IDLE
            eventHandler?.post(sendEventRunnable)
        }
        // Restarts processing of the retry queue, which onPause stopped.
        rescheduleRetry()
    }

    /**
     * 送信URLに置換パラメータを削除
     * @param key 置換キーワード
     */
    fun removeReplaceParam(key: String?) {
        // Does nothing before initialize.
        mReplaceParams?.remove(key)
    }

    /**
     * 未送信のイベントをまとめて送信する
     */
    @Synchronized
    fun sendDiscardedEvent(getInfo: GetInfo) {
        // The lock covers only the post; the draining runs later on the handler thread.
        eventHandler?.post(Runnable { flushDiscardedEvents(getInfo) })
    }

    /**
     * イベントリスナーを設定
     * @param listener イベントリスナー
     */
    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        mEventListener = listener
    }

    /**
     * リトライ回数をセット
     * @param retryCount リトライ回数
     */
    fun setMaxRetryCount(retryCount: Int) {
        // Used at the next comparison in retryOrFinish.
        mMaxRetryCount = retryCount
    }

    fun setMaxQueuingEventCount(count: Int) {
        // Used at the next trimQueue call.
        mMaxQueuingEventCount = count
    }

    /**
     * 送信URLに置換パラメータを追加
     * @param replaceParams パラメータマップ
     */
    fun setReplaceParam(replaceParams: HashMap<String, String>?) {
        // A null map is ignored; before initialize the stored map is null and nothing changes.
        if (replaceParams != null) {
            mReplaceParams?.clear()
            mReplaceParams?.putAll(replaceParams)
        }
    }

    /**
     * リトライ時の待機時間をセットする
     * @param sec 待機時間（秒）
     */
    fun setRetrySleepTime(sec: Int) {
        // Seconds; postRetry turns it into milliseconds.
        mRetrySleepTime = sec
    }

    /**
     * IDLE is ready to send, RUNNING means an event is in flight or waiting for a retry, and PAUSE
     * blocks sending until onResume.
     */
    private enum class TrackerStat {
        IDLE,
        RUNNING,
        PAUSE
    }
}
