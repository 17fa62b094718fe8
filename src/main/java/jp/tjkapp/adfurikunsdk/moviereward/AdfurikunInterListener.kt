package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Events of an AdfurikunInter.
 */
interface AdfurikunInterListener {
    fun onPrepareSuccess(isSuccess: Boolean)
    fun onPrepareFailure(error: AdfurikunMovieError?)
}
