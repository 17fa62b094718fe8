package jp.tjkapp.adfurikunsdk.moviereward

/**
 * What every mediator (one per appId and ad type) shares with the SDK core: its appId and the
 * GetInfo that holds its settings.
 */
open class BaseMediatorCommon {
    var appId: String? = null
    var mGetInfo: GetInfo? = null

    val adInfo: AdInfo?
        get() = mGetInfo?.adInfo
}
