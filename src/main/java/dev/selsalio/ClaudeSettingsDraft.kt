package dev.selsalio

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray

/**
 * Pending edits of the Claude session settings. revision is the settings baseline the first edit
 * was made against; once live settings move on, the draft conflicts and must be reloaded.
 */
internal data class SettingsDraft(
  val edits: Map<String, String> = emptyMap(),
  val revision: String? = null,
) {
  // An edit back to the live value drops the key; an empty draft forgets its revision.
  fun edit(key: String, value: String, live: Map<String, String>, revision: String): SettingsDraft {
    val next = if (live[key] == value) edits - key else edits + (key to value)
    return SettingsDraft(next, if (next.isEmpty()) null else this.revision ?: revision)
  }

  fun conflicts(baseline: String): Boolean = revision != null && revision != baseline
}

// One chip per effort level of the selected model, after a chip for the model's default ("").
@Composable
internal fun ClaudeEffortChoices(
  efforts: JSONArray?,
  effort: String,
  draft: MutableState<SettingsDraft>,
  actual: Map<String, String>,
  baseline: String,
  writeError: MutableState<String?>,
  editable: Boolean,
) {
  val levels = listOf("") + (0 until (efforts?.length() ?: 0)).map { efforts!!.optString(it) }.filter(String::isNotBlank)
  levels.forEach { level ->
    FilterChip(
      selected = effort == level,
      onClick = { editControlsDraft(actual, baseline, draft, writeError, "effort", level) },
      label = { Text(if (level.isBlank()) tr("默认") else level) },
      enabled = editable,
    )
  }
}
