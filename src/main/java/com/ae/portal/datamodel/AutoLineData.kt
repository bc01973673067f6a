package com.ae.portal.datamodel

/**
 * One dispatch line: its URL, the milliseconds its check took (-1 when unmeasured or failed) and its
 * number as text.
 */
data class AutoLineData(
    val url: String,
    val speed: Long,
    val displayName: String
)
