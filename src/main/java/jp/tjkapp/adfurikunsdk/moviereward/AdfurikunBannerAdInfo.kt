package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded banner.
 */
class AdfurikunBannerAdInfo(worker: BannerWorker?, adNetworkKey: String, id: String?) :
    AdfurikunNativeAdInfo(worker, adNetworkKey, id)
