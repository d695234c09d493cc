/*
 * Wraps an IntOffset animation spec so the animation runs as the delegate defines while enabled()
 * returns true, and jumps to its end once enabled() has returned false. Duration, value and
 * velocity queries each go through shouldSnap first. The snapped flag lives in each vectorized
 * object, so a policy change affects only that object's animation.
 */
package com.belmeza.messenger.ui.navigation

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec
import androidx.compose.ui.unit.IntOffset

internal class PolicyAwareSlideSpec(
    private val delegate: FiniteAnimationSpec<IntOffset>,
    private val enabled: () -> Boolean,
) : FiniteAnimationSpec<IntOffset> {
    override fun <V : AnimationVector> vectorize(
        converter: TwoWayConverter<IntOffset, V>,
    ): VectorizedFiniteAnimationSpec<V> {
        val vector = delegate.vectorize(converter)
        // The zero offset as a vector, reported as velocity once snapped.
        val zeroVelocity = converter.convertToVector(IntOffset.Zero)
        return object : VectorizedFiniteAnimationSpec<V> {
            // Latches: once set, it stays true even if enabled() becomes true again.
            private var snapped = false
            private fun shouldSnap(): Boolean {
                if (!enabled()) snapped = true
                return snapped
            }
            // Zero duration makes the animation finish on its first frame.
            override fun getDurationNanos(
                initialValue: V,
                targetValue: V,
                initialVelocity: V,
            ): Long = if (shouldSnap()) 0L else vector.getDurationNanos(initialValue, targetValue, initialVelocity)
            // Once snapped, the value is always the target, whatever the play time.
            override fun getValueFromNanos(
                playTimeNanos: Long,
                initialValue: V,
                targetValue: V,
                initialVelocity: V,
            ): V = if (shouldSnap()) targetValue else vector.getValueFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity)
            override fun getVelocityFromNanos(
                playTimeNanos: Long,
                initialValue: V,
                targetValue: V,
                initialVelocity: V,
            ): V = if (shouldSnap()) zeroVelocity else vector.getVelocityFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity)
        }
    }
}
