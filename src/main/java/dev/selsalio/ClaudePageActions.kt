/*
 * The functions hold no state of their own; each one reads or writes a Compose state that the
 * caller owns, or passes one user action through to a BridgeClient call. Edits and sends both read
 * the same TextFieldValue state, so a saved draft and a later send see the same text.
 */
package dev.selsalio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import org.json.JSONObject

// Small helper functions that read and write the page's panel, menu and input state, and that forward
// user actions to the bridge client.
private fun panelValue(panelState: MutableState<String>): String = panelState.value
private fun setPanel(panelState: MutableState<String>, value: String) { panelState.value = value }
private fun moreValue(moreState: MutableState<Boolean>): Boolean = moreState.value
private fun setMore(moreState: MutableState<Boolean>, value: Boolean) { moreState.value = value }
private fun addOpenValue(addOpenState: MutableState<Boolean>): Boolean = addOpenState.value
fun setAddOpen(addOpenState: MutableState<Boolean>, value: Boolean) { addOpenState.value = value }
private fun inputValue(inputState: MutableState<TextFieldValue>): TextFieldValue = inputState.value
private fun setInputValue(inputState: MutableState<TextFieldValue>, value: TextFieldValue) { inputState.value = value }
/**
 * Sends the opposite of the view's current flag, so a paused queue gets a request to resume, and a
 * running queue gets a request to pause.
 */
private fun pauseToggle(client: BridgeClient, view: ClaudeView, state: ViewState) = client.setClaudeQueuePaused(state, !view.paused)
/**
 * optString does not throw when the item has no "id" key.
 */
private fun cancelQueued(client: BridgeClient, item: JSONObject, state: ViewState) = client.cancelClaudeQueued(state, item.optString("id"))
/**
 * Updates the field state before saving, so the visible text follows every edit. Only the plain
 * text is persisted, so selection and composition stay local.
 */
private fun saveDraft(client: BridgeClient, device: Computer, thread: String, inputState: MutableState<TextFieldValue>, value: TextFieldValue) {
  setInputValue(inputState, value)
  client.saveClaudeDraft(device, thread, value.text)
}

private fun sendInput(view: ClaudeView, client: BridgeClient, state: ViewState, inputState: MutableState<TextFieldValue>) {
  // In release-queue mode the text is queued to go after a release. Otherwise it is sent right
  // away with the view. The input state is not cleared here.
  if (view.releaseQueueMode) client.enqueueClaudeAfterRelease(state, inputValue(inputState).text) else client.sendClaude(state, view, inputValue(inputState).text)
}
