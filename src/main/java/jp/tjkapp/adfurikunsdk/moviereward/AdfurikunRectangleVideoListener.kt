/*
 * Receives a rectangle's play events with its appId; none arrive after remove().
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Play events of an AdfurikunRectangle.
 */
interface AdfurikunRectangleVideoListener {
    fun onRectangleViewPlayStart(appId: String?)
    /**
     * isFinish carries the mediator's isCompleted flag.
     */
    fun onRectangleViewPlayFinish(appId: String?, isFinish: Boolean)
    fun onRectangleViewPlayFail(appId: String?, error: AdfurikunMovieError?)
    fun onRectangleViewClicked(appId: String?)
}
