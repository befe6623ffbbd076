/*
 * Draws one collapsible project header row in a list of chat sessions and records requests to
 * expand or collapse it. The invoke method works out a display name, then lays out a folder icon,
 * the name, the number of rows and a chevron inside a clickable surface. A click calls
 * toggleProject, which rewrites the shared projectToggles state. The expanded flag is a fixed
 * constructor value, so this item changes only that shared list, not its own expansion.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.u702165405.selsalio.R

import org.json.JSONObject

internal class ChatPageSessionsProjectItem(
    private val state: ViewState,
    private val rows: List<JSONObject>,
    private val expanded: Boolean,
    private val project: String,
    private val projectToggles: MutableState<ArrayList<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The name comes from the first entry in state.projects whose "id" matches. Only when no
        // entry matches does it fall back to the first row's projectName, and then to a fixed
        // label. For example, with no match and a first row whose projectName is blank, the fixed
        // label is shown. With no rows at all, the fixed label is shown too.
        val name = state.projects
                .firstOrNull { it.optString("id") == project }
                ?.optString("name")
                ?: rows.firstOrNull()?.optString("projectName")?.ifBlank { tr("无项目") } ?: tr("无项目")
        // The label names the action a click would take, not the current state, and it serves as
        // the chevron's content description.
        val toggleLabel = if (expanded) {
            tr("收起项目")
        } else {
            tr("展开项目")
        }

        // The whole transparent surface is the click target, so tapping anywhere on the row
        // toggles the project.
        Surface(
                onClick = { toggleProject(expanded, project, projectToggles) },
                shape = MaterialTheme.shapes.medium,
                color = Color.Transparent
        ) {
            Row(
                    Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Icon(
                        painterResource(R.drawable.ic_folder),
                        null,
                        Modifier.size(16.dp)
                )
                // Weight 1 makes the name take the remaining width, which pushes the count and
                // chevron to the end and lets long names shrink to an ellipsis.
                Text(
                        name,
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall
                )
                // Shows how many rows belong to this project.
                Text(
                        rows.size.toString(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                )
                // The chevron turns 90 degrees while expanded and stays at 0 while collapsed.
                Icon(
                        painterResource(R.drawable.ic_chevron_right),
                        toggleLabel,
                        Modifier.size(16.dp).rotate(if (expanded) 90f else 0f)
                )
            }
        }
    }

    private fun toggleProject(
            expanded: Boolean,
            project: String,
            projectToggles: MutableState<ArrayList<String>>
    ) {
        // Each toggle entry is a "+" or "-" marker followed by the project id; any earlier entry for this project is replaced.
        val prefix = if (expanded) "-" else "+"
        // Suppose toggles is ["+p1", "-p2"] and p1 is expanded. Dropping the first character
        // matches "+p1", which is removed, and then "-p1" is appended, giving ["-p2", "-p1"]. The
        // newest entry for a project always ends up last.
        val toggles = projectToggles.value
                .filterNot { it.drop(1) == project }
                .plus(prefix + project)
        // A new ArrayList is assigned instead of changing the old one in place, so the write to
        // the state object is observed and readers recompose.
        projectToggles.value = ArrayList(toggles)
    }
}
