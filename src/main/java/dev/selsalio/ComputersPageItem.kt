/*
 * Renders one row of a computer list as a Compose card with the computer's name, origin and, for
 * the current computer, its connection status and a marker. Buttons on the card pass the chosen
 * computer to the caller's select callback, or call BridgeClient to log that computer out or drop
 * the Agent link. The shared ViewState only shapes the status text, the connect label and the
 * disconnect button when current is true.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ComputersPageItem(
    computer: Computer,
    current: Boolean,
    state: ViewState,
    select: (Computer) -> Unit,
    client: BridgeClient,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = computer.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            if (current) {
                Text(
                    text = tr("当前电脑"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Text(
            text = computer.origin,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (current) {
            // Checks run in order, so desktopConnected wins. If both desktopConnected and
            // connected are true, the desktop message shows, not the Agent one.
            val stateText = when {
                state.desktopConnected -> tr("官方桌面已连接")
                state.connected -> tr("Agent 已连接")
                else -> tr("已断开")
            }
            Text(
                text = stateText,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Always enabled, so a click calls select even for the computer that is already
            // current, for example to reconnect.
            FilledTonalButton(
                enabled = true,
                onClick = { select(computer) },
            ) {
                ConnectButtonLabel(current = current, state = state)
            }
            TextButton(
                enabled = !client.hasPending(computer) && !client.loginBusy,
                onClick = { client.logout(computer) },
                content = { Text(tr("退出登录")) },
            )
            // The Agent disconnect button appears only on the current card and only while
            // connected is true.
            if (current && state.connected) {
                TextButton(
                    enabled = true,
                    onClick = client::disconnect,
                    content = { Text(tr("断开 Agent")) },
                )
            }
        }
    }
}

@Composable
private fun ConnectButtonLabel(current: Boolean, state: ViewState) {
    // A non-current card always reads "connect" whatever the state. For the current card,
    // connected is checked before reconnecting, so connected wins when both are true.
    Text(
        when {
            !current -> tr("连接")
            state.connected -> tr("已连接")
            state.reconnecting -> tr("正在重新连接…")
            else -> tr("重新连接")
        }
    )
}
