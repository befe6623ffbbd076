/*
 * Immutable value holding a used amount, its limit and a whole-number percent.
 */
package dev.selsalio

data class ContextUsage(val used: Long, val limit: Long, val percent: Int)
