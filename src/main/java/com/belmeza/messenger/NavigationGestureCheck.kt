/*
 * Answers a no-argument query with the activity's canStartNavigationGesture result.
 */
package com.belmeza.messenger

internal class NavigationGestureCheck(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.canStartNavigationGesture()
}
