package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The app-open ad an event is about.
 */
class AppOpenAdData(val mediaId: String?, adNetworkKey: String, val originalAdNetworkName: String) {
    val adnetworkKey: String = adNetworkKey
}
