package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The error part of an error event, e.g. ("play_error", 3, "no fill").
 */
class EventErrorInfo(val kind: String, val code: Int, val message: String?)
