/*
 * Checks ChatGrouping: when two messages join one visual group, how a message's group position and
 * spacing follow from its neighbours, and the bubble corner radii for each position and side.
 * Messages are built by a helper that varies one field at a time from a text message by sender
 * "a". Corner checks also cover clamping of a configured radius.
 */
package com.belmeza.messenger.ui.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatGroupingTest {
    /**
     * Builds a message with id "m" plus its timestamp; only the overridden field differs from the
     * default.
     */
    private fun message(
        at: Long,
        sender: String = "a",
        own: Boolean = false,
        kind: MessageKind = MessageKind.TEXT,
        deleted: Boolean = false,
        boundaryBefore: Boolean = false,
    ) = MessagePresentation("m$at", sender, own, at, kind, "x", false, deleted, DeliveryState.NONE, boundaryBefore = boundaryBefore)

    @Test
    fun groupsOrdinaryMessagesOfOneSenderWithinFiveMinutes() {
        val first = message(0)
        // A gap of exactly GROUP_WINDOW_MS still groups; the window is inclusive.
        assertTrue(ChatGrouping.sameGroup(first, message(ChatGrouping.GROUP_WINDOW_MS)))
        // Voice and text messages can share a group.
        assertTrue(ChatGrouping.sameGroup(first, message(1, kind = MessageKind.VOICE)))
        // One millisecond past the window starts a new group.
        assertFalse(ChatGrouping.sameGroup(first, message(ChatGrouping.GROUP_WINDOW_MS + 1)))
        // A message stamped earlier than its predecessor does not join it.
        assertFalse(ChatGrouping.sameGroup(message(10), message(9)))
        assertFalse(ChatGrouping.sameGroup(first, message(1, sender = "b")))
        assertFalse(ChatGrouping.sameGroup(first, message(1, own = true)))
        assertFalse(ChatGrouping.sameGroup(first, message(1, kind = MessageKind.CALL)))
        assertFalse(ChatGrouping.sameGroup(first, message(1, deleted = true)))
        assertFalse(ChatGrouping.sameGroup(first, message(1, boundaryBefore = true)))
        // With no previous message there is nothing to group with.
        assertFalse(ChatGrouping.sameGroup(null, first))
    }

    @Test
    fun positionAndSpacingFollowTheNeighbours() {
        val (a, b, c) = listOf(message(0), message(1), message(2))
        val other = message(3, sender = "b")
        // SINGLE when neither neighbour groups with the message.
        assertEquals(GroupPosition.SINGLE, ChatGrouping.position(null, a, other))
        assertEquals(GroupPosition.FIRST, ChatGrouping.position(null, a, b))
        // MIDDLE when both neighbours group with it.
        assertEquals(GroupPosition.MIDDLE, ChatGrouping.position(a, b, c))
        // LAST when only the previous message groups; other has another sender.
        assertEquals(GroupPosition.LAST, ChatGrouping.position(b, c, other))
        assertEquals(ChatGrouping.SAME_GROUP_SPACING_DP, ChatGrouping.spacingBefore(a, b))
        assertEquals(ChatGrouping.GROUP_BOUNDARY_SPACING_DP, ChatGrouping.spacingBefore(c, other))
        // The first message gets boundary spacing, as after a group break.
        assertEquals(ChatGrouping.GROUP_BOUNDARY_SPACING_DP, ChatGrouping.spacingBefore(null, a))
    }

    @Test
    fun cornersJoinGroupedEdgesAndClampTheRadius() {
        // Own bubbles shape the end side, incoming ones the start side; the tail is the last bottom.
        assertEquals(BubbleCorners(18f, 18f, 5f, 18f), ChatGrouping.corners(GroupPosition.SINGLE, own = true))
        // Unlike SINGLE, a FIRST bubble's tail corner takes the grouped 6 instead of 5, since the
        // tail belongs to the last bubble.
        assertEquals(BubbleCorners(18f, 18f, 6f, 18f), ChatGrouping.corners(GroupPosition.FIRST, own = true))
        assertEquals(BubbleCorners(6f, 18f, 18f, 6f), ChatGrouping.corners(GroupPosition.MIDDLE, own = false))
        assertEquals(BubbleCorners(6f, 18f, 18f, 5f), ChatGrouping.corners(GroupPosition.LAST, own = false))
        // A configured 40 is clamped down to 28; the tail corner stays 5.
        assertEquals(BubbleCorners(28f, 28f, 5f, 28f), ChatGrouping.corners(GroupPosition.SINGLE, own = true, configuredRadiusDp = 40f))
        // A configured 2 is raised to 6, while the tail corner stays 5.
        assertEquals(BubbleCorners(6f, 6f, 5f, 6f), ChatGrouping.corners(GroupPosition.SINGLE, own = true, configuredRadiusDp = 2f))
    }
}
