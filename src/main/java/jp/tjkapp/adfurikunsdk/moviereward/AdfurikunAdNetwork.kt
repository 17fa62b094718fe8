/*
 * Lists ad networks as constants of the enum AdNetwork, nested in an otherwise empty class
 * AdfurikunAdNetwork.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunAdNetwork {
    enum class AdNetwork {
        ADMOB,
        ADCOLONY,
        UNITY_ADS,
        APPLOVIN,
        FIVE,
        MAIO,
        VUNGLE,
        IRONSOURCE,
        PANGLE,
        FYBER,
        ZUCKS,
        AMOAD,
        FAN,
        NEND,
        MINTEGRAL
    }
}
