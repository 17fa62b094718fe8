package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The interstitial an event is about.
 */
class InterData(val adnetworkKey: String)
