package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Privacy options the app sets before loading ads; null means not set.
 */
object AdfurikunMovieOptions {
    @JvmStatic
    var isChildDirected: Boolean? = null

    @JvmStatic
    var isGoogleFamiliesPolicy: Boolean? = null

    @JvmStatic
    var hasUserConsent: Boolean? = null
}
