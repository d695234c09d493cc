/*
 * Forwards each animations-enabled flag from a flow to the activity's conversation motion policy.
 */
package com.belmeza.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class AnimationsEnabledCollector(
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.applyConversationMotionPolicy(value)
    }
}
