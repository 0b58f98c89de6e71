package com.pelbenex.traincontroller

/**
 * Lights keyed by name; insertion order is kept, so iteration follows the order lights were added.
 */
class TrainLightGroup : LinkedHashMap<String, TrainLight>() {
    override operator fun get(key: String) = super.get(key)
    override fun containsKey(key: String) = super.containsKey(key)
    override fun containsValue(value: TrainLight): Boolean { return super.containsValue(value) }

    /**
     * attempts to remove a light from the group
     * @param item the light name
     * @return the removed item, if it exists in the group
     */
    override fun remove(item: String): TrainLight? {
        return super.remove(item)
    }
}
