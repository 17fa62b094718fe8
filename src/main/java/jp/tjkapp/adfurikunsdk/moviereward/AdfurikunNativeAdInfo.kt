package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded in-layout ad handed to the app: the worker that loaded it, its network key and the
 * network's id of the placement.
 */
open class AdfurikunNativeAdInfo(
    internal val worker: BannerWorker?,
    val adNetworkKey: String,
    val id: String?
)
