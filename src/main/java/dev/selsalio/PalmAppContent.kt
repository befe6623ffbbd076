/*
 * Lays out the main content area: a column with a fading notices chip on top and, below it, one
 * page chosen by the string held in pageState. The chat, Claude and settings pages sit inside
 * SaveableStateHolder providers, so each key keeps its own saved UI state and gets it back when
 * that key is shown again. Nothing here holds state of its own. Navigation writes pageState, login
 * requests write loginOpenState, and the drawer is opened through the passed coroutine scope.
 */
package dev.selsalio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.github.u702165405.selsalio.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun PalmAppContent(
    inner: PaddingValues,
    state: ViewState,
    noticesState: MutableState<Boolean>,
    client: BridgeClient,
    savedScreens: SaveableStateHolder,
    pageState: MutableState<String>,
    loginOpenState: MutableState<Boolean>,
    scope: CoroutineScope,
    drawer: DrawerState,
    renameChat: () -> Unit,
    update: UpdateState,
    updates: UpdateManager,
    notificationAllowed: Boolean,
    enableNotifications: () -> Unit,
    enableBackground: () -> Unit,
    stopBackground: () -> Unit,
    notificationSettings: () -> Unit,
    install: () -> Unit,
) {
    // The inner insets are applied as padding and then consumed, so that child layouts which read
    // window insets do not pad the same space a second time.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(inner)
            .consumeWindowInsets(inner)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The chip shows on any error, or when a computer is selected but not connected. For
        // example, with current set, connected false and error null, the chip is visible and shows
        // the disconnected text.
        AnimatedVisibility(
            visible = state.error != null || (state.current != null && !state.connected),
            enter = fadeIn(),
            exit = fadeOut(),
        ) { PalmAppNotices(noticesState, state) }

        // weight(1f) gives the page all the height left after the notices chip and the 6dp
        // spacing.
        Box(modifier = Modifier.weight(1f)) {
            // Any value other than the three named pages falls through to the settings page.
            when (pageState.value) {
                "computers" ->
                    ComputersPage(
                        state = state,
                        client = client,
                        login = remember { { loginOpenState.value = true } },
                        select = remember(state, client, pageState) {
                            { computer ->
                                if (state.current?.id != computer.id || !state.connected) {
                                    // The code connects only when the user picks a different
                                    // computer or the current one is disconnected. Picking the
                                    // computer that is already connected just navigates.
                                    client.connect(computer)
                                }
                                // Every selection switches to the sessions page, whether or not a
                                // connection was started.
                                pageState.value = "sessions"
                            }
                        },
                    )

                "claude" -> savedScreens.SaveableStateProvider(
                    key = "claude:${state.current?.id}",
                ) {
                    // The key holds the current computer's id, so each computer keeps separate
                    // Claude page state. With no computer selected, the key becomes "claude:null".
                    ClaudePage(state = state, client = client, openDrawer = { scope.launch { drawer.open() } })
                }

                "sessions" -> when {
                    state.current == null -> WelcomePage(
                        login = remember { { loginOpenState.value = true } },
                        busy = client.loginBusy,
                    )

                    state.thread == null -> Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painterResource(R.drawable.app_icon),
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            tr("继续电脑上的会话"),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(14.dp))
                        // drawer.open() suspends, so it is launched in the passed scope. The
                        // lambda is remembered per scope and drawer, so it is not rebuilt on every
                        // recomposition.
                        Button(remember(scope, drawer) { { scope.launch { drawer.open() } } }) {
                            ButtonLabel()
                        }
                    }

                    else -> savedScreens.SaveableStateProvider(
                        key = "chat:${state.current.id}:${state.thread}",
                    ) {
                        // This branch is reached only when both current and thread are non-null.
                        // The key "chat:<id>:<thread>" gives each thread on each computer its own
                        // saved state.
                        ChatScreen(state = state, client = client, onRename = renameChat)
                    }
                }

                else -> savedScreens.SaveableStateProvider(key = "settings") {
                    // Settings shares one fixed saved-state key. Its manageComputers callback
                    // navigates by switching pageState to the computers page.
                    SettingsPage(
                        state = state,
                        client = client,
                        update = update,
                        updates = updates,
                        manageComputers = { pageState.value = "computers" },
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

// The notices chip opens the notices dialog.
@Composable
private fun PalmAppNotices(noticesState: MutableState<Boolean>, state: ViewState) {
    // The chip only raises the flag. Showing the notices dialog is left to whoever reads
    // noticesState.
    TextButton(onClick = { noticesState.value = true }) {
        // When both apply, the error text takes precedence over the disconnected text.
        Text(if (state.error != null) tr("连接或操作提示") else tr("连接已断开"), color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Supplies the text label for the button that opens the session drawer.
 */
@Composable
private fun ButtonLabel() = Text(tr("选择会话"))
