package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * SDK-wide state: the application context, the main-thread handler, the activity on top, the
 * platform a plugin reports, and the base URL of the settings server.
 */
object AdfurikunSdk {
    private const val VERSION = "3.20.0"
    private const val META_SETTINGS_URL = "adfurikun_settings_url"

    private var mAppContext: Context? = null
    private var mMainThreadHandler: Handler? = null
    private var mCurrentActivity: WeakReference<Activity>? = null
    private var mSettingsUrl: String? = null
    private var trackerInitialized = false

    var connectivityManager: ConnectivityManager? = null
        private set
    var platform: String? = null
        private set
    var platformVersion: String? = null
        private set

    @JvmStatic
    fun getAppContext(): Context? = mAppContext

    val appContext: Context?
        @JvmName("appContextValue") get() = mAppContext

    @JvmStatic
    fun getMainThreadHandler(): Handler? = mMainThreadHandler

    val mainThreadHandler: Handler?
        @JvmName("mainThreadHandlerValue") get() = mMainThreadHandler

    /**
     * Runs block on the main thread: at once when called there, else posted after what is queued.
     */
    internal fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mMainThreadHandler?.post(block)
    }

    @JvmStatic
    fun getCurrentActivity(): Activity? = mCurrentActivity?.get()

    var currentActivity: Activity?
        @JvmName("currentActivityValue") get() = getCurrentActivity()
        set(value) {
            mCurrentActivity = value?.let { WeakReference(it) }
        }

    /**
     * The activity that shows the next ad; the same value as currentActivity.
     */
    var activity: Activity?
        get() = getCurrentActivity()
        set(value) {
            currentActivity = value
        }

    /**
     * Base URL of the settings server: GetInfo reads "<settingsUrl>/<appId>.json". Unless set, it
     * is the manifest meta-data "adfurikun_settings_url".
     */
    @JvmStatic
    var settingsUrl: String?
        get() = mSettingsUrl ?: mAppContext?.let { Util.getBundle(it)?.getString(META_SETTINGS_URL) }
        set(value) {
            mSettingsUrl = value
        }

    /**
     * Keeps the application context (a new one replaces the old), follows the activity on top and
     * starts the event tracker once.
     */
    @JvmStatic
    fun init(context: Context?) {
        context ?: return
        val app = context.applicationContext ?: context
        if (mMainThreadHandler == null) {
            mMainThreadHandler = Handler(Looper.getMainLooper())
        }
        if (context is Activity) {
            currentActivity = context
        }
        if (app !== mAppContext) {
            mAppContext = app
            connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            (app as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }
        if (!trackerInitialized) {
            trackerInitialized = true
            GlossomAdsEventTracker.initialize()
        }
    }

    @JvmStatic
    fun getVersion(): String = VERSION

    /**
     * Every network runs in test mode when the manifest meta-data "adfurikun_test" is true.
     */
    @JvmStatic
    fun isAdNetworkTestMode(): Boolean = mAppContext?.let { AdrurikunBuildConfig.isDebugMode(it) } ?: false

    @JvmStatic
    fun setPlatformInfo(platform: String?, version: String?) {
        this.platform = platform
        this.platformVersion = version
    }

    /**
     * Forgets the settings kept for appId, so its next load asks the server again.
     */
    @JvmStatic
    fun removeAppId(appId: String?) {
        appId ?: return
        GetInfo.removeCache(appId)
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            currentActivity = activity
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (getCurrentActivity() === activity) {
                currentActivity = null
            }
        }
    }
}
