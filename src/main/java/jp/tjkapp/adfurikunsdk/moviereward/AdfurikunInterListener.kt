package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Events of an AdfurikunInter.
 */
interface AdfurikunInterListener {
    fun onPrepareSuccess(isSuccess: Boolean)
    fun onPrepareFailure(error: AdfurikunMovieError?)
    fun onStartPlaying(data: InterData)
    fun onFinishedPlaying(data: InterData)
    fun onFailedPlaying(data: InterData, error: AdfurikunMovieError?)
    fun onAdClose(data: InterData)
    fun onClick(data: InterData)
}
