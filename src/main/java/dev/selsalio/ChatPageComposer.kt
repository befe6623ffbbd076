/*
 * Builds the lower part of the chat page: the conversation controls, the queue preview and the
 * message composer with its attachment slots. Each call of invoke reads the constructor inputs and
 * turns them into remembered callbacks and a canSend flag for MessageComposer. Typing writes the
 * draft state and pushes the text to the bridge client. Stop and send go through client.mutate
 * with the current view state.
 */
package dev.selsalio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@OptIn(ExperimentalFoundationApi::class)
internal class ChatPageComposer(
    private val state: ViewState,
    private val client: BridgeClient,
    private val allowed: Boolean,
    private val questions: List<JSONObject>,
    private val questionsOpen: MutableState<Boolean>,
    private val renameChat: () -> Unit,
    private val queuePreview: @Composable () -> Unit,
    private val draftInput: MutableState<TextFieldValue>,
    private val active: Boolean,
    private val queued: List<JSONObject>,
    private val attachments: List<JSONObject>,
    private val draft: String,
    private val receiveContent: ReceiveContentListener,
    private val inputFocus: FocusRequester,
    private val attachmentMenu: MutableState<Boolean>,
    private val attachmentPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
) {
    /**
     * Stores the full field value locally, selection included, but sends only its text to the
     * client.
     */
    private fun onDraftChanged(client: BridgeClient, draftInput: MutableState<TextFieldValue>, value: TextFieldValue) {
        draftInput.value = value; client.draft(value.text)
    }
    private fun stopChat(client: BridgeClient, state: ViewState) {
        client.mutate(state, "chat.stop")
    }
    /**
     * The mutation name comes from messageSendMethod, chosen by whether the chat is running and
     * whether anything is queued; the draft text is the payload.
     */
    private fun sendMessage(client: BridgeClient, state: ViewState, active: Boolean, queued: List<JSONObject>, draft: String) {
        client.mutate(state, messageSendMethod(active, queued.isNotEmpty()), draft)
    }
    @Composable
    operator fun invoke() {
      Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
      val hasQuestions = questions.isNotEmpty()
      val onOpenQuestions = remember(questionsOpen) { { questionsOpen.value = true } }
      ConversationControls(state, client, allowed, hasQuestions, onOpenQuestions, renameChat)
      queuePreview()
      val draftValue = draftInput.value
      // Both the draft state and the client are captured, so either changing instance must rebuild
      // the callback.
      val onValueChange = remember(draftInput, client) { { value: TextFieldValue -> onDraftChanged(client, draftInput, value) } }
      val activeOrQueued = active || queued.isNotEmpty()
      // Example: allowed, no upload, not a goal draft, an idle chat with an empty queue and draft
      // "hi" gives true. A goal draft with any attachment gives false, and so does an active chat
      // whose snapshot lacks queueAvailable.
      val canSend = run {
        if (allowed && !state.uploadBusy && (!state.goalDraft || attachments.isEmpty())) {
          // A busy or queued chat only accepts input when the desktop reports a usable queue
          val queueBlocked = (active || queued.isNotEmpty()) && (state.snapshot?.optBoolean("queueAvailable") != true)
          // Since && binds before ||, a goal draft may only be sent when the chat is idle with
          // nothing queued; some non-blank text or an attachment is also needed.
          if (!queueBlocked && (!active && queued.isEmpty() || !state.goalDraft) && (draft.isNotBlank() || attachments.isNotEmpty())) {
            return@run true
          }
        }
        false
      }
      val onStop = remember(client, state) { { stopChat(client, state) } }
      // Keyed on the draft and the queue as well, so the callback is rebuilt and sends the current
      // text rather than an older capture.
      val onSend = remember(client, state, active, queued, draft) { { sendMessage(client, state, active, queued, draft) } }
      val inputModifier = Modifier.contentReceiver(receiveContent).focusRequester(inputFocus)
      MessageComposer(draftValue, onValueChange, active, activeOrQueued, allowed, canSend, onStop, onSend, inputModifier, null, { ChatPageAttachments(state, attachments, client) }, { AttachmentControl(allowed, state, attachments, attachmentMenu, attachmentPicker, context, client)() })
      }
    }
}
