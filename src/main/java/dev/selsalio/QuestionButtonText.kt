/*
 * Label for a question button showing the one-based number, two spaces and the question text, cut
 * with an ellipsis after two lines.
 */
package dev.selsalio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

internal class QuestionButtonText(
    private val index: Int,
    private val question: JSONObject,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // For index 0 the label starts with "1". A missing "text" key gives an empty string, so
        // only the number shows.
        Text("${index + 1}  ${question.optString("text")}", modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
    }
}
