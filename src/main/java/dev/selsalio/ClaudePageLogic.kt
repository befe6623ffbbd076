/*
 * Pure helpers that decide whether a Claude action still applies and that derive session lists and
 * model ids for the page. The same-selection checks compare the current ViewState with the source
 * state an action came from; they require both states to be connected with the same computer and
 * thread, so an action is refused once the context has switched. directory builds filtered session
 * and project lists from a ClaudeView, and navigation, which calls it by default, copies them into
 * a base ViewState.
 */
package dev.selsalio

import org.json.JSONObject

/**
 * Matches ids shaped claude-family-major-minor for the listed families, such as claude-sonnet-4-5;
 * matches needs the whole string, so any extra suffix fails.
 */
private val nativeModelId = Regex("claude-(fable|opus|sonnet|haiku)-\\d+-\\d+")

/**
 * A blank subscription never counts as the same selection, even when both states have it blank.
 */
internal fun ViewState.sameClaudeSelection(source: ViewState): Boolean =
    connected && source.connected && current != null && current == source.current &&
        claude.thread != null && claude.thread == source.claude.thread &&
        claude.subscription.isNotBlank() && claude.subscription == source.claude.subscription

@JvmName("sameClaudeSelectionOf")
internal fun sameClaudeSelection(state: ViewState, source: ViewState): Boolean = state.sameClaudeSelection(source)

// The request must still be the only one with its key in this state.
internal fun ViewState.canRespondClaudeTool(
    source: ViewState,
    request: ClaudeToolRequest,
    allow: Boolean
): Boolean = connected && source.connected && current != null && current == source.current &&
    claude.thread != null && claude.thread == source.claude.thread &&
    claude.executable && source.claude.executable && claude.toolPermissions &&
    claude.subscription.isNotBlank() && claude.subscription == source.claude.subscription &&
    pendingFor(claude.thread) == null && (!allow || request.canAllow) &&
    source.claude.requests.contains(request) &&
    claude.requests.singleOrNull { it.key == request.key } == request

/**
 * Collects message ids of peer-sourced turns, dropping blank ones; duplicates collapse in the set.
 */
internal fun peerHistoryIds(turns: List<JSONObject>): Set<String> =
    turns.filter { it.optString("source") == "peer" }.map { it.optString("messageId") }
        .filter(String::isNotBlank).toSet()

/**
 * Returns the message id only when the status is inbox and the id is not blank; otherwise null,
 * including for a null result.
 */
internal fun peerInboxId(result: JSONObject?): String? =
    result?.takeIf { it.optString("status") == "inbox" }?.optString("messageId")?.takeIf(String::isNotBlank)

internal fun isNativeClaudeModel(value: String): Boolean = nativeModelId.matches(value)

/**
 * For each entry the resolved model is tried before value, and entries where neither is native are
 * dropped; distinct keeps first order, so two entries resolving to the same id yield one.
 */
internal fun nativeClaudeModels(entries: List<JSONObject>): List<String> =
    entries.mapNotNull { model ->
        listOf(model.optString("resolvedModel"), model.optString("value")).firstOrNull(::isNativeClaudeModel)
    }.distinct()

/**
 * Unlike sameClaudeSelection, this compares desktop targets instead of subscriptions and requires
 * both states to be natively writable.
 */
internal fun ViewState.sameNativeClaudeTarget(source: ViewState): Boolean =
    connected && source.connected && current != null && current == source.current &&
        claude.thread == source.claude.thread && claude.nativeWritable() &&
        source.claude.nativeWritable() && claude.desktopTarget == source.claude.desktopTarget

internal fun ClaudeView.directory(): ClaudeDirectory {
    // Projects are indexed by id in a mutable map so that projects referenced only by sessions can
    // be added during the pass.
    val projectMap = projects.associateBy { it.optString("id") }.toMutableMap()
    val records = sessions.map {
        val record = jsonCopy(it)
        val project = record.optString("project").ifBlank { "none" }
        // Milliseconds to seconds.
        val updated = record.optLong("updated") / 1000
        record.put("projectId", project).put("updated", updated)
            .put("archived", record.optJSONObject("preferences")?.optBoolean("archived") == true)
        // Sessions may point at projects missing from the project list.
        if (project != "none" && project !in projectMap) {
            // A stub project takes its name from projectName, falling back to the id, and its
            // updated value from the first session seen for it.
            projectMap[project] = JSONObject()
                .put("id", project)
                .put("name", record.optString("projectName", project))
                .put("updated", updated)
        }
        record
    }
    // Keeps sessions whose archived flag matches the view's, whose projectId matches unless the
    // view's project is blank, and whose title, projectName or cwd contains search
    // case-insensitively.
    val filtered = records.filter {
        it.optBoolean("archived") == archived &&
            (project.isBlank() || it.optString("projectId") == project) &&
            listOf("title", "projectName", "cwd").any { key -> it.optString(key).contains(search, true) }
    }
    // The project list holds every known project, not only those with matching sessions.
    return ClaudeDirectory(filtered, projectMap.values.toList())
}

/**
 * Copies title, the catalogue error wrapped as an error object (or null), the directory lists, the
 * filters and the thread into a copy of base; passing a directory that is already built avoids
 * building it again.
 */
internal fun ClaudeView.navigation(base: ViewState, directory: ClaudeDirectory = directory()): ViewState {
    return base.copy(
        threadTitle = title,
        sessionSync = catalogueError?.let { JSONObject().put("error", it) },
        sessions = directory.sessions, projects = directory.projects,
        archived = archived, project = project, sessionSearch = search,
        thread = thread
    )
}
