/*
 * Builds the chat page for the open thread. With no thread it shows only a button that opens the
 * drawer. Otherwise it remembers all page state under a key, starts effects that render the
 * snapshot, follow the newest content, mark replies as read and scroll to chosen questions, and
 * passes that state to ChatPageBody. The process sheet, the question sheet and the queue dialog
 * are drawn over the page. followLatestState, userScrollingState and historyEdgeArmed are shared
 * between these effects, HistoryScrollConnection and the jump button, so each one is written from
 * several places. Small label composables and scrollToLatestContent, used after a send, follow.
 */
package dev.selsalio

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import org.json.JSONObject

/**
 * The Codex chat page: creates the page's state, runs its jobs and joins the ChatPage* parts.
 * Every piece of page state belongs to one computer and thread.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
  state: ViewState,
  client: BridgeClient,
  onRename: () -> Unit,
  openNotices: () -> Unit = {},
  openDrawer: () -> Unit = {},
  modifier: Modifier = Modifier,
) {
  // Reading the thread into a local lets the null check below smart-cast it for the rest of the
  // function.
  val thread = state.thread
  // Without an open chat only the way to the session list is shown.
  if (thread == null) {
    Box(modifier, contentAlignment = Alignment.Center) { Button(openDrawer) { Text(tr("选择会话")) } }
    // Returning here means none of the remembered page state is created while no thread is open.
    return
  }
  // A change to either key value discards every remember below and restarts every LaunchedEffect,
  // so scroll, draft and sheet state start fresh for each chat.
  key(state.current?.id, thread) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is true only in RESUMED. A started but paused screen counts as not resumed for the read
    // job and ChatPageBody.
    val resumed = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED)
    // HistoryScrollConnection is remembered only per listState and client. Through this holder it
    // still reads the latest ViewState rather than the one it was created with.
    val currentState = rememberUpdatedState(state)
    val listState = rememberLazyListState()
    // chatPageRenderJob writes this holder. messages and the footer data below are read from its
    // current value on each recomposition.
    val renderedState = remember { mutableStateOf(RenderedConversation()) }
    val rendered = renderedState.value
    val messages = rendered.messages
    val showCommandsState = remember { mutableStateOf(false) }
    val detailTurnState = remember { mutableStateOf<String?>(null) }
    val userScrollingState = remember { mutableStateOf(false) }
    // Following starts on, so a newly opened chat begins at its newest content.
    val followLatestState = remember { mutableStateOf(true) }
    val historyEdgeArmed = remember { mutableStateOf(true) }
    val questionsOpen = remember { mutableStateOf(false) }
    val questionPending = remember { mutableStateOf<JSONObject?>(null) }
    val questionPosition = remember { mutableFloatStateOf(0f) }
    val questionScrubbing = remember { mutableStateOf(false) }
    val queueInspection = remember { mutableStateOf<String?>(null) }
    val attachmentMenu = remember { mutableStateOf(false) }
    val inputFocus = remember { FocusRequester() }
    // The draft is read from the client once per key and is afterwards refreshed only by the
    // draftRevision effect.
    val draftInput = remember { mutableStateOf(TextFieldValue(client.draft())) }
    // The stored draft is reloaded when draftRevision changes, e.g. after a send; an unchanged text
    // keeps the cursor and selection.
    LaunchedEffect(state.draftRevision) {
      val saved = client.draft()
      if (draftInput.value.text != saved) draftInput.value = TextFieldValue(saved)
    }
    // A cancelled picker returns null and uploads nothing.
    val attachmentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) client.upload(uri)
    }
    // Pasted or dropped images are uploaded; any other content stays with the text field.
    val receiveContent = remember(client) {
      // For image content, each item with a uri is uploaded and consumed, and items without a uri
      // are left in the content. The listener is rebuilt only when client changes.
      ReceiveContentListener { content ->
        if (!content.hasMediaType(MediaType.Image)) content
        else content.consume { item -> item.uri?.also { client.upload(it) } != null }
      }
    }
    val snapshot = state.snapshot
    val queued = snapshot?.optJSONArray("queue").objects()
    val attachments = client.attachmentDraft()
    val activeTurn = activeTurnId(snapshot)
    // Any type other than exactly "active", or a missing snapshot, gives false.
    val active = snapshot?.optJSONObject("threadRuntimeStatus")?.optString("type") == "active"
    // Writing needs both connections, a chat that is not archived and no pending operation on it.
    val allowed = state.connected && state.desktopConnected && !state.threadArchived && state.pendingFor(thread) == null
    // A loaded history page with newer turns after it is not the latest content.
    val atLatest = state.historyPage?.optBoolean("hasMore") != true
    // This is the last message not from "You"; e.g. roles [You, Assistant, You] give index 1. With
    // no such message it is -1, and getOrNull turns that into a null reply.
    val replyIndex = messages.indexOfLast { it.role != "You" }
    val reply = messages.getOrNull(replyIndex)
    // The user's messages over the thread's history index (or the open chat) feed the question list.
    val questions = remember(state.historyIndex, snapshot) {
      // The item id is the message id without its turn prefix; e.g. id "t1:i3" in turn "t1" gives
      // "i3". The list is rebuilt only when historyIndex or snapshot changes.
      renderConversationData(state.historyIndex, snapshot).messages.filter { it.role == "You" }.map {
        JSONObject().put("turn", it.turn).put("item", it.id.removePrefix(it.turn + ":")).put("text", it.text)
      }
    }

    // The render job restarts whenever the snapshot or the loaded history page changes.
    LaunchedEffect(snapshot, state.historyPage) { chatPageRenderJob(renderedState, state) }
    // A finished history request re-arms loading at the list edges.
    LaunchedEffect(state.historyLoading) { if (!state.historyLoading) historyEdgeArmed.value = true }
    // The LazyColumn in ChatPageBody installs this connection as its nested scroll handler.
    val historyScroll = remember(listState, client) {
      HistoryScrollConnection(listState, client, currentState, historyEdgeArmed, userScrollingState, followLatestState)
    }
    LaunchedEffect(listState) { chatPageFollowJob(listState, userScrollingState, followLatestState) }
    // This stays true while the user drags the list with a finger, and the stream follow job
    // receives it.
    val dragged = listState.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(messages, atLatest) { chatPageStreamFollowJob(messages, atLatest, listState, followLatestState, dragged) }
    // A confirmed send returns to the newest messages.
    LaunchedEffect(state.sendScrollRevision) {
      // The initial revision of 0 causes no scroll. Each later revision scrolls once, and follow
      // is turned on before the scroll.
      if (state.sendScrollRevision > 0) {
        followLatestState.value = true
        scrollToLatestContent(listState)
      }
    }
    // List item i + 1 holds message i, after the fixed "history-controls" item.
    val latestReplyVisible = remember(replyIndex, reply?.id) {
      // derivedStateOf recomputes from the layout reads, and remember rebuilds it when the reply
      // changes. bottom is null while the reply's row is off screen, and its key matches
      // ChatPageBody's "message:" keys.
      derivedStateOf {
        val info = listState.layoutInfo
        val bottom = info.visibleItemsInfo.firstOrNull { it.key == "message:${reply?.id}" }?.let { it.offset + it.size }
        replyBottomReached(replyIndex, listState.firstVisibleItemIndex, bottom, info.viewportEndOffset)
      }
    }
    // The key is the State object rather than its value, so the read job restarts when a new reply
    // creates a new derived state.
    LaunchedEffect(resumed, snapshot, state.historyPage, latestReplyVisible) { chatPageReadJob(resumed, renderedState, state, latestReplyVisible, client) }
    val hasMessages = messages.isNotEmpty()
    val showingHistory = state.historyPage != null
    val showLatestState = remember(hasMessages, showingHistory) {
      derivedStateOf { showLatestContent(hasMessages, showingHistory, listState.canScrollForward) }
    }
    val questionList = rememberLazyListState()
    // Subtracting 1 turns the list index into a message index past the fixed first item, so the
    // top of the list gives -1. The last argument before atLatest says whether the list can scroll
    // no further.
    val activeQuestion = remember(questions, messages, atLatest) {
      derivedStateOf { activeQuestionIndex(questions, messages, listState.firstVisibleItemIndex - 1, !listState.canScrollForward, atLatest) }
    }
    // The scroll job runs only while the question sheet is open. It restarts each time the active
    // question index changes.
    LaunchedEffect(questionsOpen.value, activeQuestion.value) {
      if (questionsOpen.value) chatPageScrollJob(questionList, activeQuestion, questionScrubbing, questionPending, questionPosition)
    }
    // Once the chosen question's message is loaded, the chat scrolls to it and the request is done.
    LaunchedEffect(questionPending.value, messages) {
      val question = questionPending.value ?: return@LaunchedEffect
      // A result of -1 means the message is not loaded yet. The effect re-runs when messages
      // change, so the request waits until then.
      val index = questionMessageIndex(question, messages)
      if (index >= 0) {
        followLatestState.value = false
        // Follow is turned off first so the page no longer counts as following the newest content.
        // index + 1 skips the "history-controls" item.
        listState.scrollToItem(index + 1)
        questionPending.value = null
      }
    }

    WorkspacePreviewHost(state, client, "codex", thread) {
    BoxWithConstraints(modifier.padding(horizontal = 12.dp)) {
      // ChatPageBody is built fresh on each recomposition and invoked with the BoxWithConstraints
      // scope, which supplies the height for its notice cap.
      ChatPageBody(
        { ChatPageHeader(state, client)() },
        state,
        resumed,
        {
          // The composer gets both the draft state and its current text.
          ChatPageComposer(
            state, client, allowed, questions, questionsOpen, onRename,
            { ChatPageQueuePreview(queued, active, state, client, allowed, queueInspection).Content() },
            draftInput, active, queued, attachments, draftInput.value.text, receiveContent, inputFocus,
            attachmentMenu, attachmentPicker, context,
          )()
        },
        historyScroll,
        listState,
        messages,
        client,
        rendered.footerIndices,
        rendered.timings,
        atLatest,
        reply,
        renderedState,
        activeTurn,
        showCommandsState,
        detailTurnState,
        snapshot?.optJSONArray("requests").objects().isNotEmpty(),
        userScrollingState,
        followLatestState,
        scope,
        showLatestState,
        { ChatPageNoticesContent(state, client, allowed, active).Content() },
      )(this)
    }
    }

    // The process sheet shows the chosen turn's commands or reasoning.
    detailTurnState.value?.let { turn ->
      val processItems = (if (showCommandsState.value) rendered.commands else rendered.reasoningByTurn)[turn].orEmpty()
      // Dismissing clears detailTurnState, which removes this sheet on the next recomposition.
      ModalBottomSheet(onDismissRequest = { detailTurnState.value = null }) {
        ChatPageSheetContent(processItems, client, state, showCommandsState)(this)
      }
    }
    // The slider is skipped for a single question, whose range would be 0f..0f.
    if (questionsOpen.value) {
      ModalBottomSheet(onDismissRequest = { questionsOpen.value = false }) {
        // Dragging the rail moves through the questions; letting go opens the one under it.
        if (questions.size > 1) Slider(
          value = questionPosition.floatValue,
          onValueChange = {
            questionScrubbing.value = true
            questionPosition.floatValue = it
          },
          onValueChangeFinished = {
            questionScrubbing.value = false
            val index = questionPosition.floatValue.toInt()
            questionAtPosition(questions, questionPosition.floatValue)?.let {
              // The index is the position truncated toward zero; e.g. 2.7 gives 2.
              ChatPageQuestionClick(index, it, client, questionPosition, questionPending, questionsOpen)()
            }
          },
          modifier = Modifier.padding(horizontal = 14.dp),
          valueRange = 0f..questions.lastIndex.toFloat(),
        )
        // The list is capped at 520dp and uses questionList, the state that chatPageScrollJob
        // moves.
        LazyColumn(Modifier.heightIn(max = 520.dp), state = questionList) {
          itemsIndexed(questions) { index, question ->
            TextButton(
              ChatPageQuestionClick(index, question, client, questionPosition, questionPending, questionsOpen),
              Modifier.fillMaxWidth().semantics { QuestionSemantics(question, index, activeQuestion)(this) },
            ) { QuestionButtonText(index, question)(this) }
          }
        }
      }
    }
    // The entry can be null when the id is no longer in the queue. Null or blank text shows the
    // attachment label.
    queueInspection.value?.let { id ->
      val entry = queued.firstOrNull { it.optString("id") == id }
      AlertDialog(
        onDismissRequest = { queueInspection.value = null },
        confirmButton = { chatPageCancelButton(client, state, id, queueInspection) },
        dismissButton = { TextButton({ queueInspection.value = null }) { Text(tr("关闭")) } },
        title = { Text(tr("核对")) },
        text = { Text(entry?.optString("text").orEmpty().ifBlank { tr("附件") }) },
      )
    }
  }
}

/**
 * This composable shows a row of question, rename and archive buttons. The question button needs
 * at least one question, and archiving needs a connection and no pending operation on the thread.
 * With a null thread the archive tap does nothing.
 */
@Composable
internal fun ConversationControls(
  state: ViewState,
  client: BridgeClient,
  allowed: Boolean,
  hasQuestions: Boolean,
  openQuestions: () -> Unit,
  renameChat: () -> Unit,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    TextButton(openQuestions, enabled = hasQuestions) { CardText(tr("提问")) }
    TextButton(renameChat) { CardText(tr("重命名会话")) }
    // Archiving toggles; an archived chat stays readable and can be unarchived here.
    TextButton({ state.thread?.let { client.archiveChat(it, !state.threadArchived) } }, enabled = state.connected && state.pendingFor(state.thread) == null) {
      CardText(tr(if (state.threadArchived) "取消归档" else "归档会话"))
    }
  }
}

@Composable
internal fun CardText(text: String) = Text(text, style = MaterialTheme.typography.labelLarge)

/**
 * This is a RowScope lambda, so it can be passed directly as a button's content.
 */
internal val chatPageCancelLabel: @Composable RowScope.() -> Unit = { Text(tr("移除排队消息")) }

@Composable
internal fun RemoveAttachmentLabel() = Text(tr("移除"))

@Composable
internal fun AttachIcon() = Icon(Icons.Filled.Add, contentDescription = tr("添加附件"))

@Composable
internal fun AttachFileLabel(state: ViewState) = Text(tr("选择文件"))

@Composable
internal fun PasteImageLabel() = Text(tr("粘贴剪贴板"))

/**
 * The label reads "取消" only while the phase is exactly "uploading". Every other phase shows "关闭",
 * matching the cancelUpload argument in ChatPageAttachments.
 */
@Composable
internal fun CancelLabel(upload: AttachmentTransfer) = Text(tr(if (upload.phase == "uploading") "取消" else "关闭"))

/** Scrolls to the last item and, when it is taller than the viewport, on to its end. */
internal suspend fun scrollToLatestContent(list: LazyListState) {
  // An empty list gives index 0 through coerceAtLeast.
  list.scrollToItem((list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
  // After the jump, the last visible item is the one just scrolled to. If no item is laid out, the
  // function stops here.
  val last = list.layoutInfo.visibleItemsInfo.lastOrNull() ?: return
  // The extra distance is the item's bottom minus the viewport end; e.g. offset 100, size 900 and
  // viewport end 800 scroll 200 more. A fully visible item gives 0, so the list never scrolls
  // back.
  list.scrollBy((last.offset + last.size - list.layoutInfo.viewportEndOffset).coerceAtLeast(0).toFloat())
}
