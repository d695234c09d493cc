/*
 * Routes every animationsEnabled emission through AnimationsEnabledCollector, suspending while
 * collection runs.
 */
package com.belmeza.messenger

internal suspend fun MainActivity.watchAnimationsEnabled() {
    effectPolicy.animationsEnabled.collect(
        AnimationsEnabledCollector(this)
    )
}
