/*
 * Turns a snapshot's questionRequests array into validated requests, lists those a provider still
 * shows unanswered, checks that two view states agree before answering, and builds the answer
 * payload from drafts. Parsing is strict: one malformed question or option drops its whole
 * request.
 */
package dev.selsalio

import org.json.JSONArray
import org.json.JSONObject

fun questionRequests(snapshot: JSONObject?): List<QuestionRequest> {
    val parsed = snapshot?.optJSONArray("questionRequests")?.objects()?.mapNotNull { item ->
        val id = item.opt("id") as? String ?: return@mapNotNull null
        // The turn may be a string or a whole number and is kept as text, so 7 becomes "7"; any
        // other type drops the request.
        val turn = item.opt("turn").takeIf { it is String || it is Long || it is Int }?.toString() ?: return@mapNotNull null
        val rawQuestions = item.optJSONArray("questions") ?: return@mapNotNull null
        val questions = rawQuestions.objects().mapNotNull { readChoiceQuestion(it) }
        // A size mismatch means some question failed to parse, so the whole request is dropped, as
        // it is for repeated question ids.
        if (id.isBlank() || turn.isBlank() || questions.isEmpty() || rawQuestions.length() != questions.size || questions.map { it.id }.distinct().size != questions.size) return@mapNotNull null
        QuestionRequest(id, turn, questions)
    }.orEmpty()
    // Requests whose id occurs more than once are dropped entirely.
    return parsed.filter { request -> parsed.count { it.id == request.id } == 1 }
}

private fun readChoiceQuestion(row: JSONObject): ChoiceQuestion? {
    val id = row.opt("id") as? String ?: return null
    val question = row.opt("question") as? String ?: return null
    // Only a JSON boolean true sets these flags; a string "true" or a missing key leaves them
    // false.
    val allowOther = row.opt("allowOther") == true
    val rawOptions = row.optJSONArray("options")
    val options = rawOptions?.objects()?.mapNotNull { option ->
        val label = option.opt("label") as? String ?: return@mapNotNull null
        if (label.isBlank()) null else QuestionOption(label, option.optString("description"))
    }.orEmpty()
    // Options may be absent only when free text is allowed; an unreadable or blank option, or a
    // repeated label, rejects the question.
    if (id.isBlank() || question.isBlank() || options.size != (rawOptions?.length() ?: 0) || options.map { it.label }.distinct().size != options.size || (options.isEmpty() && !allowOther)) return null
    return ChoiceQuestion(id, row.optString("header"), question, row.opt("multiSelect") == true, allowOther, options)
}

/**
 * Returns null unless every question has a usable answer; otherwise yields {"answers":
 * {questionId: {"answers": [...]}}}.
 */
fun QuestionRequest.decision(draft: Map<String, QuestionAnswer>): JSONObject? {
    val answers = JSONObject()
    questions.forEach { question ->
        val pick = draft[question.id] ?: return null
        if (pick.selected.any { selected -> question.options.none { it.label == selected } }) return null
        val typed = pick.other.trim()
        if (typed.isNotEmpty() && !question.allowOther) return null
        // Typed text joins the selections and duplicates collapse, so selected [A] with other " A
        // " gives [A].
        val picked = (pick.selected + listOf(typed).filter { it.isNotEmpty() }).distinct()
        // Single-select needs exactly one value, and each value is limited to 4,096 code points.
        if (picked.isEmpty() || (!question.multiSelect && picked.size != 1) || picked.any { it.codePointCount(0, it.length) > 4_096 }) return null
        answers.put(question.id, JSONObject().put("answers", JSONArray(picked)))
    }
    return JSONObject().put("answers", answers)
}

fun ViewState.questions(provider: QuestionProvider): List<QuestionRequest> {
    val visible = when (provider) {
        QuestionProvider.CODEX -> if (codexQuestions) questionRequests(snapshot) else emptyList()
        QuestionProvider.CLAUDE -> if (claude.supportsQuestions) claude.questions else emptyList()
    }
    val thread = if (provider == QuestionProvider.CODEX) thread else claude.thread
    // Answered requests match on provider method, thread, turn and id; a null thread counts as an
    // empty string.
    return visible.filter { AnsweredQuestion(provider.method, thread.orEmpty(), it.turn, it.id) !in answeredQuestions }
}

fun ViewState.canAnswer(source: ViewState, provider: QuestionProvider, request: QuestionRequest): Boolean {
    if (!(connected && source.connected)) return false
    if (current == null || current != source.current) return false
    when (provider) {
        QuestionProvider.CODEX -> {
            if (!composerSourceMatches(source, this) || cached || source.cached || !desktopConnected || !source.desktopConnected || threadArchived || source.threadArchived) return false
            if (chatStreamID.isBlank() || chatStreamID != source.chatStreamID || pendingFor(this, thread) != null) return false
        }
        QuestionProvider.CLAUDE -> {
            if (!sameClaudeSelection(this, source) || !(claude.synced && claude.ready && source.claude.synced && source.claude.ready) || pendingFor(this, claude.thread) != null) return false
            val runtime = claude.runtime
            // With a runtime present, its turn must equal the request's turn as text.
            if (runtime != null && runtime.turn.toString() != request.turn) return false
        }
    }
    // The request must still be unanswered in both states; one lookup serves when both are the
    // same instance.
    return questions(provider).contains(request) && (this === source || source.questions(provider).contains(request))
}
