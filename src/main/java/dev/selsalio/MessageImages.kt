package dev.selsalio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The message's images, each read through load and decoded off the main thread. */
@Composable
fun MessageImages(message: Message, load: suspend (Message, MessageImage) -> ByteArray) {
    message.images.forEach { image ->
        // null while reading, then the bitmap, or a failure marker when reading or decoding failed.
        val result by produceState<Result<Bitmap>?>(null, message.id, image) {
            value = try {
                val bytes = load(message, image)
                withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                    ?.let { Result.success(it) } ?: Result.failure(IllegalStateException("Image unreadable"))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Result.failure(error)
            }
        }
        val bitmap = result?.getOrNull()
        when {
            bitmap != null -> Image(
                bitmap.asImageBitmap(),
                contentDescription = image.name.ifBlank { tr("图片") },
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                contentScale = ContentScale.Fit,
            )
            result == null -> Text(tr("正在读取图片…"), style = MaterialTheme.typography.bodySmall)
            else -> Text(tr("图片无法读取：{0}", image.name), style = MaterialTheme.typography.bodySmall)
        }
    }
}
