/*
 * Names four gesture owners: Waiting, Transform, Dismiss and Pager.
 */
package com.belmeza.messenger.ui.media

internal enum class MediaGestureOwner { Waiting, Transform, Dismiss, Pager }
