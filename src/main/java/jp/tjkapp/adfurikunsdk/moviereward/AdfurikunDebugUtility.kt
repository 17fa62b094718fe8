/*
 * Debug switches that apps or plugins call statically to force event sending or to attach ad
 * network information per app id. Each switch either sends a severe error right away or, when that
 * can't be done yet, sets a matching flag marking it unsent. forceStop resets every flag and the
 * stored information.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.HashMap

/**
 * デバッグ用ユーティリティクラス
 */
object AdfurikunDebugUtility {
    internal var isForceSendEvent = false
    internal var isForceSendEventSevere = false
    internal var isAdNetworkInformationSevere = false
    /**
     * App id to a map of network name to integer value; each call replaces the whole inner map for
     * that app.
     */
    internal val adNetworkInfoMap: HashMap<String, HashMap<String, Int>> = HashMap()

    @JvmStatic
    fun forceSendEvent() {
        isForceSendEvent = true

        // 直前のメディエーターに広告情報がある場合はシビアエラーを送信
        val adInfo = AdfurikunEventSender.mLatestMediator?.mGetInfo?.adInfo
        // Ad info on the latest mediator means a severe error can be sent now; otherwise only the
        // flag records the request.
        if (adInfo != null) {
            isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(
                    AdfurikunEventSender.mLatestMediator
                    , "force send event is on."
            )
        } else {
            isForceSendEventSevere = true
        }
    }

    @JvmStatic
    fun forceStop() {
        isForceSendEvent = false
        isForceSendEventSevere = false
        isAdNetworkInformationSevere = false
        adNetworkInfoMap.clear()
    }

    @JvmStatic
    @Suppress("unused")
    fun setAdNetworkInformation(
            appId: String
            , adNetworkInformation: HashMap<String, Int>
    ) {
        if (appId.isBlank() || adNetworkInformation.isEmpty()) {
            // アプリIDまたは広告ネットワーク情報が空の場合は処理しない
            return
        }
        adNetworkInfoMap[appId] = adNetworkInformation

        // シビアイベントのURLがある場合はシビアエラーを送信
        if (FileUtil.getSevereEventUrl(appId).isBlank()) {
            isAdNetworkInformationSevere = true
        } else {
            isAdNetworkInformationSevere = false
            AdfurikunEventTracker.sendSevereError(errorMessage = "adnetwork information is set.")
        }
    }

    @JvmStatic
    fun setAdNetworkInformationToPlugin(
        appId: String
        , adNetworkInformation: HashMap<String, String>
    ) {
        try {
            if (appId.isBlank() || adNetworkInformation.isEmpty()) {
                // アプリIDまたは広告ネットワーク情報が空の場合は処理しない
                return
            }
            val adNetworkInformationMap = HashMap<String, Int>()
            for ((adNetworkName, value) in adNetworkInformation) {
                // A value that isn't an integer makes parseInt throw, and the catch below drops
                // the whole call, so nothing is stored.
                adNetworkInformationMap[adNetworkName] = Integer.parseInt(value)
            }
            setAdNetworkInformation(appId, adNetworkInformationMap)
        } catch (eIgnore: Exception) {
        }
    }
}
