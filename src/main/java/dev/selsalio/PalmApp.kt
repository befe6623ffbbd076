/*
 * Builds the app's root screen: one page picked by a saved string key, placed inside a modal
 * drawer and a scaffold with a top bar, with dialogs and sheets drawn on top. Everything is read
 * from ViewState, and every action goes back through BridgeClient. On the "claude" page, the shown
 * view is built from state.claude, so the drawer, top bar and title logic work the same way for
 * both engines. Launched effects keep the client, the drawer and the page in step with page
 * changes, update offers, notification taps and settings requests.
 */
package dev.selsalio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.github.u702165405.selsalio.R
import kotlinx.coroutines.launch

/**
 * The page key is one of "sessions", "claude", "computers", "devices" or "settings". Only the
 * first two count as chat pages, which enable drawer gestures and title editing.
 */
@Composable
internal fun PalmApp(
  state: ViewState,
  client: BridgeClient,
  update: UpdateState,
  updates: UpdateManager,
  notificationAllowed: Boolean,
  enableNotifications: () -> Unit,
  enableBackground: () -> Unit,
  stopBackground: () -> Unit,
  notificationSettings: () -> Unit,
  install: () -> Unit,
  showUpdates: Boolean,
  consumeUpdates: () -> Unit,
) {
  // Plain remember, not rememberSaveable, so this sheet and the other remember-only dialog flags
  // below close again after activity recreation.
  var showQuickComputers by remember { mutableStateOf(false) }
  // Kept as a State object, not only as a delegate, because the top bar receives pageState and can
  // write the page itself.
  val pageState = rememberSaveable { mutableStateOf("sessions") }
  var page by pageState
  val enginesOpen = remember { mutableStateOf(false) }
  val savedScreens = rememberSaveableStateHolder()
  val drawer = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  val isClaudePage = page == "claude"
  val isChatPage = page == "sessions" || isClaudePage
  // The page that back leads to from "settings". The drawer and top bar set it through
  // setReturnPage and returnPageState.
  val returnPageState = rememberSaveable { mutableStateOf("sessions") }
  var returnPage by returnPageState
  // Claude is shown through the same navigation state as Codex.
  val view = if (isClaudePage) {
    val claudeView = state.claude
    // The directory is recomputed only when one of these five fields changes, not on every
    // recomposition.
    val candidates = remember(claudeView.sessions, claudeView.projects, claudeView.search, claudeView.project, claudeView.archived) {
      claudeView.directory()
    }
    claudeView.navigation(state, candidates)
  } else {
    state
  }
  // Null when there is no thread or when no session's "id" string equals the thread id.
  val selectedSession = remember(view.sessions, view.thread) {
    view.sessions.firstOrNull { it.optString("id") == view.thread }
  }
  // Takes the view's thread title first, then the matching session's title, then an empty string.
  val bridgeTitle = view.threadTitle.ifBlank { selectedSession?.optString("title").orEmpty() }
  val canEditThreadTitle = isChatPage && view.thread != null && (
    if (isClaudePage) state.claude.settingsSupported && state.claude.desktopTarget.isBlank()
    else !state.threadArchived
  )
  // Unlike canEditThreadTitle, this also requires a connection and no pending operation on the
  // thread. The rename action can therefore stay visible but disabled.
  val titleEditEnabled = canEditThreadTitle && state.connected && state.pendingFor(view.thread) == null
  // Rename state belongs to one computer, engine and thread.
  var renaming by rememberSaveable(state.current?.id, isClaudePage, view.thread) { mutableStateOf(false) }
  var renameDraft by rememberSaveable(state.current?.id, isClaudePage, view.thread) { mutableStateOf("") }
  // Does nothing while editing is disabled. Otherwise it seeds the draft with the current title
  // before opening the dialog.
  val renameChat: () -> Unit = {
    if (titleEditEnabled) {
      renameDraft = bridgeTitle
      renaming = true
    }
  }
  var creatingChat by rememberSaveable { mutableStateOf(false) }
  // Sets the flag first, so DrawerContent already sees creatingChat when the drawer opens.
  val openCreationSheet: () -> Unit = {
    creatingChat = true
    scope.launch { drawer.open() }
  }
  var showLogin by remember { mutableStateOf(false) }
  var showNotices by remember { mutableStateOf(false) }
  var showUpdateDialog by remember { mutableStateOf(false) }
  // Saved across recreation, so each versionCode is offered only once. With 0 saved and an
  // available manifest at code 42, the dialog opens and 42 is stored. A later 42 is skipped, while
  // 43 opens the dialog again.
  var offeredUpdateVersion by rememberSaveable { mutableIntStateOf(0) }

  LaunchedEffect(update.phase, update.manifest?.versionCode) {
    // A missing manifest gives 0, which can never be greater than the stored value.
    val code = update.manifest?.versionCode ?: 0
    if (update.phase == UpdatePhase.AVAILABLE && code > offeredUpdateVersion) {
      offeredUpdateVersion = code
      showUpdateDialog = true
    }
  }

  // Runs every time the value changes. Zero or negative values are ignored, so only a positive new
  // value sends the user to "sessions" and closes the notices dialog.
  LaunchedEffect(state.notificationNavigation) {
    if (state.notificationNavigation > 0L) {
      page = "sessions"
      showNotices = false
    }
  }
  // consumeUpdates is called only after the page is set, which acknowledges the request to the
  // caller.
  LaunchedEffect(showUpdates) {
    if (showUpdates) {
      page = "settings"
      consumeUpdates()
    }
  }
  // Also runs on first composition, so the client always knows whether the "claude" page is
  // visible.
  LaunchedEffect(page) {
    client.showClaude(page == "claude")
  }

  LaunchedEffect(page, view.thread) {
    // With a computer but no thread on the "claude" page, the drawer opens so a session can be
    // picked. Once any thread is selected, an open drawer closes.
    if (isClaudePage && view.thread == null && state.current != null) drawer.open()
    else if (view.thread != null && drawer.isOpen) drawer.close()
  }
  LaunchedEffect(isClaudePage, drawer.isOpen) {
    // Refreshes the client each time the drawer opens while on the "claude" page.
    if (isClaudePage && drawer.isOpen) client.refreshClaude()
  }

  // Only "settings" uses the stored return page. Every other page asks appBackDestination.
  fun backPage(): String = if (page == "settings") returnPage else appBackDestination(page)

  // On "sessions" with no thread and the drawer closed, back is not handled here and goes to the
  // system.
  BackHandler(enabled = drawer.isOpen || page != "sessions" || state.thread != null) {
    // Order matters: close the drawer first, then leave a claude thread, then step back a page,
    // and only on "sessions" leave the chat.
    when {
      drawer.isOpen -> scope.launch { drawer.close() }
      page == "claude" && state.claude.thread != null -> client.leaveClaude()
      page != "sessions" -> page = backPage()
      else -> client.leaveChat()
    }
  }

  // The sheet width is 89% of the screen, capped at 374dp.
  ModalNavigationDrawer(
    drawerContent = {
      ModalDrawerSheet(
        modifier = Modifier.widthIn(max = 374.dp).fillMaxWidth(0.89f),
        drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
      ) {
        DrawerContent(
          state = state,
          view = view,
          page = page,
          isClaudePage = isClaudePage,
          returnPage = returnPage,
          scope = scope,
          drawer = drawer,
          setPage = { page = it },
          setReturnPage = { returnPage = it },
          creatingChat = creatingChat,
          setCreatingChat = { creatingChat = it },
          openLogin = { showLogin = true },
          openQuickComputers = { showQuickComputers = true },
          client = client,
          savedScreens = savedScreens,
          update = update,
        )
      }
    },
    drawerState = drawer,
    gesturesEnabled = isChatPage,
  ) {
    // imePadding shrinks the content for the keyboard. PalmAppBarContent returns a composable that
    // is invoked at once.
    Scaffold(
      modifier = Modifier.imePadding(),
      containerColor = MaterialTheme.colorScheme.background,
      topBar = {
        PalmAppBarContent(
          chatPage = isChatPage,
          scope = scope,
          drawer = drawer,
          page = pageState,
          returnPage = returnPageState,
          state = state,
          sessionTitle = bridgeTitle,
          selected = selectedSession,
          inClaude = isClaudePage,
          showRename = canEditThreadTitle,
          canRename = titleEditEnabled,
          renameChat = renameChat,
          showNewChat = openCreationSheet,
          enginesOpen = enginesOpen,
        )()
      },
    ) { inner ->
      Box(Modifier.fillMaxSize().padding(inner)) {
        // Each page key keeps its own saved UI state, so switching pages and coming back restores
        // it. "sessions" and "claude" are kept separately.
        savedScreens.SaveableStateProvider(page) {
          when (page) {
            "sessions", "claude" -> if (state.current == null) {
              // Shown on both chat pages until a computer is chosen. The button is disabled while
              // the login dialog is open.
              WelcomePage(login = { showLogin = true }, busy = showLogin)
            } else if (isClaudePage) {
              // The lambda lets ClaudePage open the drawer.
              ClaudePage(state, client) { scope.launch { drawer.open() } }
            } else {
              ChatScreen(
                state = state,
                client = client,
                onRename = renameChat,
                openNotices = { showNotices = true },
                openDrawer = { scope.launch { drawer.open() } },
                modifier = Modifier.fillMaxSize(),
              )
            }

            "computers" -> ComputersPage(
              state = state,
              client = client,
              select = client::connect,
              login = { page = "devices" },
            )

            "devices" -> PairScreen(
              state = state,
              client = client,
              modifier = Modifier.fillMaxSize(),
            )

            "settings" -> SettingsPage(
              state = state,
              client = client,
              update = update,
              updates = updates,
              manageComputers = { page = "computers" },
              notificationAllowed = notificationAllowed,
              enableNotifications = enableNotifications,
              enableBackground = enableBackground,
              stopBackground = stopBackground,
              notificationSettings = notificationSettings,
              install = install,
              clearMediaCache = client::clearMediaCache,
            )
          }
        }
      }
    }
  }

  // Requires canEditThreadTitle as well, so the dialog hides when editing stops being allowed,
  // though renaming itself is not reset.
  if (renaming && canEditThreadTitle) {
    // Save needs a valid title whose trimmed text differs from the current one. The dialog closes
    // only when the rename call returns true, so a failed save keeps the draft open.
    AlertDialog(
      onDismissRequest = { renaming = false },
      title = { Text(tr("重命名对话")) },
      text = { SessionTitleField(renameDraft, { renameDraft = it }) },
      confirmButton = {
        TextButton(
          enabled = titleEditEnabled && validSessionTitle(renameDraft) && renameDraft.trim() != bridgeTitle,
          onClick = { if (if (isClaudePage) client.renameClaude(renameDraft) else client.renameChat(renameDraft)) renaming = false },
        ) { Text(tr("保存")) }
      },
      dismissButton = { TextButton(onClick = { renaming = false }) { Text(tr("取消")) } },
    )
  }

  if (showQuickComputers) {
    ComputerSwitchSheet(
      state,
      { showQuickComputers = false },
      { computer ->
        showQuickComputers = false
        // Reconnects only when a different computer is picked or the current one is disconnected.
        // Picking the connected computer just closes the sheet.
        if (computer.id != state.current?.id || !state.connected) client.connect(computer)
      },
      {
        // The sheet's last action closes it and opens the full computers page.
        showQuickComputers = false
        page = "computers"
      },
    )
  }

  if (showNotices) {
    AlertDialog(
      confirmButton = { TextButton(onClick = { showNotices = false }) { Text(tr("关闭")) } },
      onDismissRequest = { showNotices = false },
      title = { Text(tr("通知")) },
      text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
          // Each card appears only while its condition holds. Ignoring the error clears it in the
          // client, which removes the card.
          state.error?.let {
            NoticeCard(tr("连接或操作提示"), tr(it), true) {
              TextButton(onClick = { client.clearError() }) { Text(tr("忽略")) }
            }
          }
          // Shown when a computer is chosen but not connected. Reconnect closes the dialog and
          // connects to that same computer.
          if (state.current != null && !state.connected) {
            NoticeCard(
              tr("连接已断开"),
              tr("连接恢复前不能发送；结果未知的操作不会自动重放。"),
            ) {
              TextButton(onClick = {
                showNotices = false
                state.current?.let(client::connect)
              }) { Text(tr("重新连接")) }
            }
          }
        }
      },
    )
  }

  // Needs a manifest as well as the flag. Confirming closes the dialog, switches to "settings" and
  // starts the download.
  if (showUpdateDialog && update.manifest != null) {
    AlertDialog(
      confirmButton = {
        TextButton(onClick = {
          showUpdateDialog = false
          page = "settings"
          updates.download()
        }) { Text(tr("下载并安装")) }
      },
      dismissButton = { TextButton(onClick = { showUpdateDialog = false }) { Text(tr("稍后")) } },
      onDismissRequest = { showUpdateDialog = false },
      title = { Text(tr("发现新版本")) },
      text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
          // Shows the version, build code and download size formatted by fileSize.
          Text("${update.manifest.version} · build ${update.manifest.versionCode} · ${fileSize(update.manifest.size)}")
          Text(update.manifest.notes.ifBlank { tr("发布者未提供更新说明。") })
          Text(
            tr("来自 {0}。点击后使用网络流量下载，校验后仍需系统安装确认。", "https://203.0.113.1/selsalio/assets/android"),
            style = MaterialTheme.typography.bodySmall,
          )
        }
      },
    )
  }

  // The login dialog starts with the current computer's origin, or empty when none is chosen.
  // Closing it clears showLogin.
  if (showLogin) {
    LoginDialog(client, state.current?.origin.orEmpty()) { showLogin = false }
  }
}

/**
 * Shows a centered, scrollable welcome column so it still fits on short screens. Its single button
 * starts login and is disabled, with a changed label, while busy.
 */
@Composable
internal fun WelcomePage(login: () -> Unit, busy: Boolean) {
  Column(
    Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(22.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The icon is decorative, so it has no content description.
    Image(painterResource(R.drawable.app_icon), null, Modifier.size(58.dp))
    Text("remote-ai", style = MaterialTheme.typography.headlineLarge)
    Text(tr("连接电脑上的官方 Codex，继续同一个会话。"), style = MaterialTheme.typography.bodyMedium)
    Button(
      enabled = !busy,
      onClick = login,
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp),
    ) {
      Text(if (busy) tr("正在登录…") else tr("账号登录"))
    }
  }
}
