/*
 * Pairs a preview string with a flag marking whether it was truncated.
 */
package dev.selsalio

data class ContentPreview(val text: String, val truncated: Boolean)
