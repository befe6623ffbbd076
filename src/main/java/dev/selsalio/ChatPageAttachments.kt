/*
 * Draws the attachment area above the composer: an optional panel for the current upload taken
 * from state.upload, then one row per already-uploaded attachment object. The upload's phase
 * string decides the status text, whether a progress bar or the cancellation note shows, and the
 * argument passed to client.cancelUpload. Attachment rows read "image", "name", "size" and "id"
 * with JSONObject's opt defaults, and their remove buttons call client.removeAttachment.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Both sections are conditional, so a null upload and an empty list leave only the empty,
 * height-capped column.
 */
@Composable
internal fun ChatPageAttachments(
    state: ViewState,
    attachments: List<JSONObject>,
    client: BridgeClient,
    modifier: Modifier = Modifier,
) {
    // The height cap keeps a long attachment list from pushing the rest of the page down; anything
    // taller scrolls inside this column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 132.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // The upload panel exists only while state.upload is non-null and always sits above the
        // uploaded files.
        state.upload?.let { upload ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The weighted inner column takes all width left after the button, so a long file
                // name is cut to one ellipsized line instead of pushing the button out of the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            upload.name,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Any phase other than the three named ones falls back to the same text as
                        // "uploading".
                        Text(
                            tr(
                                when (upload.phase) {
                                    "uploading" -> "正在上传…"
                                    "failed" -> "上传失败 · 不会自动重试"
                                    "cancelled" -> "上传已取消 · 不会自动重试"
                                    else -> "正在上传…"
                                },
                            ),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The argument is false only while the phase is exactly "uploading"; failed,
                    // cancelled and any unrecognized phase all pass true.
                    TextButton(onClick = { client.cancelUpload(upload.phase != "uploading") }) { CancelLabel(upload) }
                }
                // The bar has no progress value, so it is indeterminate. It appears only for the
                // exact phase "uploading", so an unrecognized phase shows the uploading text
                // without a bar.
                if (upload.phase == "uploading") LinearProgressIndicator(Modifier.fillMaxWidth())
                // The note appears only for "cancelled", not for "failed".
                if (upload.phase == "cancelled") {
                    Text(
                        tr("取消不会删除可能已到达电脑的文件。"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The error string also goes through tr, so it is looked up like the fixed labels.
                upload.error?.let {
                    // The error line is independent of the phase, so it can show even while the
                    // phase is "uploading".
                    Text(
                        tr(it),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
        // Rows follow the list's order and are not keyed, so Compose matches them by position.
        attachments.forEach { file ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Missing keys fall back to defaults: no "image" gives the second glyph, no "name"
                // an empty name, and no "size" passes 0 to fileSize. The text may wrap to two
                // lines before it is ellipsized.
                Text(
                    "${if (file.optBoolean("image")) "▧" else "↥"} ${file.optString("name")} · ${fileSize(file.optLong("size"))} · ${tr("已上传")}",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Removal is disabled whenever state.pending is non-null. A missing "id" sends an
                // empty id.
                TextButton(
                    enabled = state.pending == null,
                    onClick = { client.removeAttachment(file.optString("id")) },
                ) { RemoveAttachmentLabel() }
            }
        }
    }
}
