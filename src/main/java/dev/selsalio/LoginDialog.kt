/*
 * Shows a modal dialog that collects a bridge address, account, password and remember-me choice,
 * then passes them to client.login. The address is run through loginOrigin on every recomposition,
 * and that result drives both the address field's error text and whether the login button is
 * enabled. The error shown at the top comes from client.state. The local password is set to ""
 * before dismiss() on the success callback, on Cancel and on an outside dismiss.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Modal login form for a SelsaLio desktop bridge. Every input and both buttons are disabled while
 * client.loginBusy, so nothing can be edited or dismissed mid-request.
 */
@Composable
fun LoginDialog(
    client: BridgeClient,
    initialAddress: String,
    dismiss: () -> Unit,
) {
    val state by client.state.collectAsState()
    // Keyed on Unit, so it runs once each time the dialog enters composition. This keeps an error
    // left over from an earlier attempt from appearing when the dialog reopens.
    LaunchedEffect(Unit) { client.clearError() }

    // These values come from plain remember, so they survive recomposition but are lost when the
    // dialog leaves composition. Reopening starts again from initialAddress with an empty
    // password.
    var address by remember { mutableStateOf(initialAddress) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(false) }
    // loginOrigin throws for an address it rejects. runCatching turns that into a failure whose
    // message becomes the field's supporting text. Its value can also be null, which the click
    // handler checks separately.
    val origin = runCatching { loginOrigin(address) }
    // Whitespace-only account names keep the button disabled, because the account is trimmed
    // before sending. The password is neither trimmed nor checked for blanks, so any non-empty
    // value, even spaces, counts.
    val valid = origin.isSuccess && username.isNotBlank() && password.isNotEmpty()

    AlertDialog(
        onDismissRequest = {
            if (!client.loginBusy) {
                // Clearing the password before dismiss() means a stray recomposition cannot leave
                // it in state. This is skipped while a request is in flight, so the dialog cannot
                // close mid-login.
                password = ""
                dismiss()
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val loginOrigin = loginOrigin(address) ?: return@Button
                    val account = username.trim()
                    client.login(loginOrigin, account, password, rememberMe) {
                        // This runs only from login's completion callback. On failure the dialog
                        // stays open with the typed values kept.
                        password = ""
                        dismiss()
                    }
                },
                enabled = valid && !client.loginBusy,
            ) {
                // The spinner sits beside the label rather than replacing it, so the button keeps
                // its text while busy.
                if (client.loginBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(tr("登录"))
            }
        },
        dismissButton = {
            TextButton(onClick = {
                password = ""
                dismiss()
            }, enabled = !client.loginBusy) { Text(tr("取消")) }
        },
        title = { Text(tr("登录 SelsaLio")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // Copying state.error into a local val lets the null check smart-cast it for the
                // Text below.
                val error = state.error
                if (error != null) {
                    Text(
                        tr(error),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    tr("先在电脑 SelsaLio 的「设置 → 登录账号」创建账号密码。"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The label is a sample address format and is shown untranslated.
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    label = { Text("http://电脑 IP:17880") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    isError = address.isNotBlank() && origin.isFailure,
                    supportingText = origin.exceptionOrNull()?.takeIf { address.isNotBlank() }?.let { { Text(tr(it.message ?: "请输入可信的 HTTPS 电脑地址，不要包含账号、查询参数或片段。")) } },
                    enabled = !client.loginBusy,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text(tr("账号")) },
                    enabled = !client.loginBusy,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(tr("密码")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    enabled = !client.loginBusy,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Both the row and the checkbox write rememberMe. Clicking the box toggles it
                // through onCheckedChange, and clicking the label toggles it through toggleable.
                Row(
                    // The label toggles the box too.
                    modifier = Modifier.toggleable(rememberMe, enabled = !client.loginBusy, role = Role.Checkbox) { rememberMe = it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = rememberMe,
                        onCheckedChange = { rememberMe = it },
                        enabled = !client.loginBusy,
                    )
                    Text(
                        tr("记住登录 · 30 天内无需重新登录"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // This text sits under the remember-me row and describes how credentials are kept
                // with and without the box ticked.
                Text(
                    tr("只保存加密的登录凭据，不保存明文密码。不勾选时仅在本次 App 运行期间保留登录。"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
