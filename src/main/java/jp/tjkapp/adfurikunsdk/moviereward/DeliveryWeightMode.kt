package jp.tjkapp.adfurikunsdk.moviereward

/**
 * WATERFALL: details in order of weight; HYBRID: fixed-order details first, then weighted draw;
 * RANDOM: weighted draw.
 */
enum class DeliveryWeightMode {
    WATERFALL,
    HYBRID,
    RANDOM
}
