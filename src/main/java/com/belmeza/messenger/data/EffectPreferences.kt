/*
 * Effect settings; AppPreferences clamps the threshold to 0..100 on read and write.
 */
package com.belmeza.messenger.data

data class EffectPreferences(
    val batteryThreshold: Int = 20,
    val ignoreBatteryRestrictions: Boolean = false
)
