/*
 * Renders an attach button that opens a two-entry dropdown: one entry launches the system document
 * picker for any file type, and the other uploads a URI taken from the clipboard. The menu's open
 * state lives in a MutableState owned by the caller. The button sets it to true, and each menu
 * action or dismissal sets it back to false. The button and both entries share one enablement
 * flag, which is recomputed on every recomposition.
 */
package dev.selsalio

import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class AttachmentControl(
    private val allowed: Boolean,
    private val viewState: ViewState,
    private val attachments: List<JSONObject>,
    private val attachmentMenu: MutableState<Boolean>,
    private val attachmentPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val client: BridgeClient,
) {
    @Composable
    operator fun invoke() {
        // Attaching is blocked while an upload is running, while a goal draft is open, or once
        // eight attachments exist. For example, with 8 items in the list, the button and both
        // entries are disabled even when allowed is true.
        val canAttach = allowed && !viewState.uploadBusy && !viewState.goalDraft && attachments.size < 8
        // The menu is anchored to the box that holds the attach button.
        Box(contentAlignment = Alignment.TopStart) {
            FilledTonalIconButton(
                onClick = { attachmentMenu.value = true },
                modifier = Modifier.size(40.dp),
                enabled = canAttach,
            ) { AttachIcon() }
            DropdownMenu(
                expanded = attachmentMenu.value,
                onDismissRequest = { attachmentMenu.value = false },
            ) {
                DropdownMenuItem(
                    text = { AttachFileLabel(viewState) },
                    onClick = {
                        attachmentMenu.value = false
                        attachmentPicker.launch(arrayOf("*/*"))
                    },
                    enabled = canAttach,
                )
                DropdownMenuItem(
                    text = { PasteImageLabel() },
                    onClick = {
                        attachmentMenu.value = false
                        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // First clipboard item that carries a content:// URI, if any.
                        val uri = manager.primaryClip?.let { clip ->
                            (0 until clip.itemCount)
                                .mapNotNull { clip.getItemAt(it).uri }
                                .firstOrNull { it.scheme == ContentResolver.SCHEME_CONTENT }
                        }
                        if (uri != null) client.upload(uri) else client.reportError("剪贴板没有可读取的图片，请使用图片 / 文件选择器。")
                    },
                    enabled = canAttach,
                )
            }
        }
    }
}
