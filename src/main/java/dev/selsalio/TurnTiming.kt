package dev.selsalio

/**
 * One turn's status, start time and duration; either time may be null.
 */
data class TurnTiming(val status: String, val started: Long?, val duration: Long?)
