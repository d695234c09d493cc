/*
 * Turns whole calendar days in a zone into a half-open epoch-millisecond span, from the start of
 * firstDay up to the start of the day after lastDay.
 */
package com.belmeza.messenger.data

import java.time.LocalDate
import java.time.ZoneId

data class LocalSearchDateRange(val firstDay: LocalDate, val lastDay: LocalDate, val zone: ZoneId) {
    init {
        require(!lastDay.isBefore(firstDay))
        require(startInclusiveMs < endExclusiveMs)
    }

    val startInclusiveMs: Long
        get() = firstDay.atStartOfDay(zone).toInstant().toEpochMilli()
    /**
     * Example: when firstDay equals lastDay, the span runs from that day's first instant to the
     * next day's first instant.
     */
    val endExclusiveMs: Long
        get() = lastDay.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
}
