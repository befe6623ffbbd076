/*
 * When invoked, appends child to the trail unless child equals the current path.
 */
package dev.selsalio

import androidx.compose.runtime.MutableState

private class TrailAppendAction(
    private val child: String,
    private val path: String,
    private val trail: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() { if (child != path) trail.value = trail.value + child }
}
