package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Random

interface WeightSelector<T> {
    fun add(key: String, weight: Int, userdata: T)

    fun nextEntity(): Entity<T>?

    class Entity<T>(val key: String, val weight: Int, private val userdata: T) {
        fun getUserdata(): T = userdata
    }
}

/**
 * Draws without replacement, each entry with a chance in proportion to its weight; an entry of
 * weight 0 or less is never drawn, and nextEntity gives null when nothing is left to draw.
 */
class RandomWeightSelector<T> : WeightSelector<T> {
    private val entities = ArrayList<WeightSelector.Entity<T>>()
    private val random = Random()

    override fun add(key: String, weight: Int, userdata: T) {
        entities.add(WeightSelector.Entity(key, weight, userdata))
    }

    override fun nextEntity(): WeightSelector.Entity<T>? {
        val total = entities.sumOf { if (it.weight > 0) it.weight.toLong() else 0L }
        if (total <= 0) return null
        var point = (random.nextDouble() * total).toLong()
        for (entity in entities) {
            if (entity.weight <= 0) continue
            if (point < entity.weight) {
                entities.remove(entity)
                return entity
            }
            point -= entity.weight
        }
        return null
    }
}
