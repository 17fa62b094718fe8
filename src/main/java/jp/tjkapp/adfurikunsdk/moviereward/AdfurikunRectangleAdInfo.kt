package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded rectangle.
 */
class AdfurikunRectangleAdInfo(worker: BannerWorker?, adNetworkKey: String, id: String?) :
    AdfurikunNativeAdInfo(worker, adNetworkKey, id)
