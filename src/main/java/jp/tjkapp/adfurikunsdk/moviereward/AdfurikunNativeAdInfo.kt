package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded in-layout ad handed to the app (built by the worker that loaded it): its network key
 * and the network's id of the placement.
 */
open class AdfurikunNativeAdInfo(
    worker: BannerWorker?,
    val adNetworkKey: String,
    val id: String?
)
