/*
 * Renders one card per file attached to a message, each with a download button that saves the
 * file's bytes to a location the user picks. A click stores a pending save request in shared state
 * and opens the system create-document picker. The picker's result callback takes that request,
 * loads the bytes in a coroutine and writes them to the chosen destination. Busy and status state
 * is kept per message id, and a separate helper buffers a stream under a 20 MiB cap.
 */
package dev.selsalio

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies the whole stream into memory and throws IllegalArgumentException once more than 20 MiB
 * has been read.
 */
internal fun returnedFileBytes(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(32 * 1024)
    // Reads at most one byte past the limit so that oversized input is detected.
    while (output.size().toLong() <= 20L * 1024 * 1024) {
        // Each read is capped to the room left before the limit plus one, e.g. at 20 MiB minus 10
        // bytes only 11 bytes are requested, so the buffer never grows far beyond 20 MiB + 1.
        val read = input.read(buffer, 0, minOf(buffer.size, 20 * 1024 * 1024 + 1 - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    // An input of exactly 20 MiB passes, because the last loop pass hits end of stream and breaks.
    require(output.size() <= 20L * 1024 * 1024) { "File exceeds download limit" }
    return output.toByteArray()
}

@Composable
fun MessageFiles(message: Message, load: suspend (Message, MessageFile) -> ByteArray) {
    val resources = LocalContext.current.contentResolver
    val saveScope = rememberCoroutineScope()
    // Keyed on message.id so a pending request, busy flag and status do not carry over to another
    // message.
    val activeSave = remember(message.id) { mutableStateOf<FileSaveRequest?>(null) }
    val saving = remember(message.id) { mutableStateOf(false) }
    val saveStatus = remember(message.id) { mutableStateOf("") }
    val createDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { destination ->
        val request = activeSave.value
        // Cleared before the null checks so a cancelled picker still re-enables the buttons.
        activeSave.value = null
        if (destination == null || request == null) return@rememberLauncherForActivityResult
        saveScope.launch {
            saving.value = true
            saveStatus.value = "正在保存…"
            try {
                val bytes = request.load()
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates an existing document, so a shorter file does not leave
                    // old trailing bytes.
                    resources.openOutputStream(destination, "wt")?.use { it.write(bytes) }
                        ?: error("Save destination unavailable")
                }
                saveStatus.value = "文件已保存"
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                saveStatus.value = "保存失败，请检查电脑连接、原文件和保存位置。"
            } finally {
                saving.value = false
            }
        }
    }
    message.files.forEach { file ->
        Surface(
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(file.name, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        file.kind.uppercase(Locale.ROOT),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                TextButton(
                    enabled = !saving.value && activeSave.value == null,
                    onClick = remember(activeSave, file, load, message, createDocument) {
                        {
                            // Set before launching the picker because the result callback depends
                            // on it to know which file to save.
                            activeSave.value = FileSaveRequest(file) { load(message, file) }
                            createDocument.launch(file.name)
                        }
                    }
                ) { Text("下载") }
            }
        }
    }
    // The status starts empty, so nothing is shown until the first save begins.
    if (saveStatus.value.isNotEmpty()) {
        Text(tr(saveStatus.value), style = MaterialTheme.typography.bodySmall)
    }
}
