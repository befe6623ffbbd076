package dev.selsalio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Column content for the chat page's bottom area: conversation controls, queue preview and the
 * message composer. All inputs are captured at construction, so a fresh instance is needed for new
 * values.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class ChatPageComposer(
    private val state: ViewState,
    private val client: BridgeClient,
    private val allowed: Boolean,
    private val questions: List<JSONObject>,
    private val questionsOpenDelegate: MutableState<Boolean>,
    private val renameChat: () -> Unit,
    private val queuePreview: (Composer, Int) -> Unit,
    private val draftInputDelegate: MutableState<TextFieldValue>,
    private val active: Boolean,
    private val queued: List<JSONObject>,
    private val attachments: List<JSONObject>,
    private val draft: String,
    private val receiveContent: ReceiveContentListener,
    private val inputFocus: FocusRequester,
    private val attachmentMenuDelegate: MutableState<Boolean>,
    private val attachmentPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
) : Function2<Composer, Int, Unit> {
    private fun onDraftChanged(client: BridgeClient, draftInputDelegate: MutableState<TextFieldValue>, it: TextFieldValue) {
        // The local field value is updated first so the field shows the edit at once. Only the
        // plain text is sent through the client, and selection stays local.
        draftInputDelegate.value = it; client.draft(it.text)
    }
    private fun stopChat(client: BridgeClient, state: ViewState) {
        client.mutate(state, "chat.stop")
    }
    private fun sendMessage(client: BridgeClient, state: ViewState, active: Boolean, queued: List<JSONObject>, draft: String) {
        // The send method depends on whether the chat is active and whether anything is already
        // queued.
        client.mutate(state, messageSendMethod(active, queued.isNotEmpty()), draft)
    }
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
      sourceInformation(composer, "C395@30435L4603:ChatPage.kt#e0zq8")
      // Nothing the content depends on changed and skipping is allowed, so the previous output is
      // kept.
      if ((changed and 0x3) == 0x2 && composer.skipping) {
        composer.skipToGroupEnd()
        return
      }
      if (isTraceInProgress()) {
        traceEventStart(-1200483778, changed, -1, "dev.selsalio.ChatPage.<anonymous> (ChatPage.kt:395)")
      }
      val columnModifier = Modifier.fillMaxWidth()
      val verticalArrangement = Arrangement.spacedBy(3.dp)
      // Column layout, expanded inline
      sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
      val horizontalAlignment = Alignment.Start
      val measurePolicy = columnMeasurePolicy(verticalArrangement, horizontalAlignment, composer, 0x6)
      sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
      val compositeKeyHash = composer.compositeKeyHash
      val localMap = composer.currentCompositionLocalMap
      val materializedModifier = composer.materializeModifier(columnModifier)
      sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
      // Fails fast unless the composer's applier is an Applier before any node is created.
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // A new layout node is created only on first insertion. Later passes reuse the existing
      // node.
      if (composer.inserting) {
        composer.createNode(ComposeUiNode.Constructor)
      } else {
        composer.useNode()
      }
      val updater = Updater<ComposeUiNode>(composer)
      updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      // The key hash is stored in a slot and pushed to the node only on insertion or when it
      // differs. This avoids a redundant node update on every recomposition.
      if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
        composer.updateRememberedValue(compositeKeyHash)
        composer.apply(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
      }
      updater.set(materializedModifier, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
      sourceInformationMarkerStart(composer, -696648709, "C397@30644L24,396@30528L166,398@30707L14,399@30761L37,401@31157L34,401@31197L74,403@31395L2153,424@33550L1478,399@30734L4294:ChatPage.kt#e0zq8")
      val hasQuestions = questions.isNotEmpty()
      composer.startReplaceGroup(5004770)
      sourceInformation(composer, "CC(remember):ChatPage.kt#9igjgp")
      // The callback is rebuilt only when the state holder instance changes, so
      // ConversationControls gets a stable lambda.
      val questionsOpenChanged = composer.changed(questionsOpenDelegate)
      var openQuestions = composer.rememberedValue()
      if (questionsOpenChanged || openQuestions === Composer.Empty) {
        openQuestions = { questionsOpenDelegate.value = true }
        composer.updateRememberedValue(openQuestions)
      }
      val onOpenQuestions = openQuestions as () -> Unit
      composer.endReplaceGroup()
      ConversationControls(state, client, allowed, hasQuestions, onOpenQuestions, renameChat, composer, 0)
      queuePreview.invoke(composer, 0x6)
      val draftValue = draftInputDelegate.value
      composer.startReplaceGroup(-1633490746)
      sourceInformation(composer, "CC(remember):ChatPage.kt#9igjgp")
      // Both the delegate and the client are captured, so either changing instance must rebuild
      // the callback.
      val draftKeysChanged = composer.changed(draftInputDelegate) or composer.changedInstance(client)
      var valueChange = composer.rememberedValue()
      if (draftKeysChanged || valueChange === Composer.Empty) {
        valueChange = { value: TextFieldValue -> onDraftChanged(client, draftInputDelegate, value) }
        composer.updateRememberedValue(valueChange)
      }
      val onValueChange = valueChange as (TextFieldValue) -> Unit
      composer.endReplaceGroup()
      val activeOrQueued = active || queued.isNotEmpty()
      // Example: allowed, not uploading, active=true, and the snapshot lacks queueAvailable, so
      // sending is blocked. With an idle chat and a draft of only spaces and no attachments, the
      // result is also false.
      val canSend = run {
        if (allowed && !state.uploadBusy && (!state.goalDraft || attachments.isEmpty())) {
          // A busy or queued chat only accepts input when the desktop reports a usable queue
          val queueBlocked = (active || queued.isNotEmpty()) && (state.snapshot?.optBoolean("queueAvailable") != true)
          // `&&` binds tighter than `||`. A goal draft may be sent only when the chat is idle with
          // an empty queue, and content means non-blank text or at least one attachment.
          if (!queueBlocked && (!active && queued.isEmpty() || !state.goalDraft) && (draft.isNotBlank() || attachments.isNotEmpty())) {
            return@run true
          }
        }
        false
      }
      composer.startReplaceGroup(-1633490746)
      sourceInformation(composer, "CC(remember):ChatPage.kt#9igjgp")
      val stopKeysChanged = composer.changedInstance(client) or composer.changedInstance(state)
      var stop = composer.rememberedValue()
      if (stopKeysChanged || stop === Composer.Empty) {
        stop = {
          stopChat(client, state)
          Unit
        }
        composer.updateRememberedValue(stop)
      }
      val onStop = stop as () -> Unit
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1224400529)
      sourceInformation(composer, "CC(remember):ChatPage.kt#9igjgp")
      // The lambda captures active, queued and draft by value. Leaving any of them out of the keys
      // would send a stale draft or pick the wrong method.
      val sendKeysChanged = composer.changedInstance(client) or composer.changedInstance(state) or composer.changed(active) or composer.changedInstance(queued) or composer.changed(draft)
      var send = composer.rememberedValue()
      if (sendKeysChanged || send === Composer.Empty) {
        send = {
          sendMessage(client, state, active, queued, draft)
          Unit
        }
        composer.updateRememberedValue(send)
      }
      val onSend = send as () -> Unit
      composer.endReplaceGroup()
      val inputModifier = Modifier.contentReceiver(receiveContent).focusRequester(inputFocus)
      // These are remembered under fixed keys, so the same lambda identity survives recompositions
      // while the captured values are refreshed.
      val attachmentsContent = rememberComposableLambda(-1863306343, true, ChatPageComposerLambda5(state, attachments, client), composer, 0x36) as Function2<Composer, Int, Unit>
      val attachmentMenuContent = rememberComposableLambda(-1619769480, true, ChatPageComposerLambda6(allowed, state, attachments, attachmentMenuDelegate, attachmentPicker, context, client), composer, 0x36) as Function2<Composer, Int, Unit>
      MessageComposer(draftValue, onValueChange, active, activeOrQueued, allowed, canSend, onStop, onSend, inputModifier, null, attachmentsContent, attachmentMenuContent, composer, 0, 0x36, 0x200)
      // These ends must mirror the starts in reverse. Two markers close before endNode and three
      // after, matching the Layout, ReusableComposeNode and Column starts.
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
