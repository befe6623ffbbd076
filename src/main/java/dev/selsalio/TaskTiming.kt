package dev.selsalio

import android.os.SystemClock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

// ── Task timing ─

/** Per-turn timing from the timestamps on a `turn` JSON object. */
internal fun turnTiming(turn: JSONObject): TurnTiming {
    // Reads a finite, non-negative millisecond value no larger than 8.64E15.
    fun millis(key: String): Long? {
        val number = turn.opt(key) as? Number ?: return null
        // The comparison is false for NaN and true only for finite values, so NaN and both
        // infinities return null.
        val value = number.toDouble().takeIf { abs(it) <= Double.MAX_VALUE } ?: return null
        if (value < 0 || value > 8.64E15) return null
        return value.toLong()
    }

    val started = millis("turnStartedAtMs")
    val completed = millis("turnCompletedAtMs")
    // A reported duration wins. A derived one needs both stamps in order: started 1000, completed
    // 4500 gives 3500.
    var duration = millis("durationMs") ?: millis("turnDurationMs")
    if (duration == null && started != null && completed != null && completed >= started) {
        duration = completed - started
    }
    return TurnTiming(turn.optString("status"), started, duration)
}

internal fun durationText(ms: Long, english: Boolean): String {
    val seconds = ms / 1000
    val pieces = mutableListOf<String>()
    if (seconds >= 3600) { val unit = if (english) "h" else " 小时"; pieces.add("${seconds / 3600}$unit") }
    // Minutes are taken within the hour, and 0 still shows once an hour has passed: 3605 s gives
    // "1h 0m 5s".
    if (seconds >= 60) { val unit = if (english) "m" else " 分"; pieces.add("${seconds / 60 % 60}$unit") }
    val unit = if (english) "s" else " 秒"; pieces.add("${seconds % 60}$unit")
    return pieces.joinToString(" ")
}

/** Live elapsed-clock text for an in-progress turn; null when there is nothing to count. */
internal fun runningClock(timing: TurnTiming?, now: Long, live: Boolean): String? {
    timing ?: return null
    val started = timing.started ?: return null
    // A start stamp later than now yields null rather than a negative clock.
    if (!live || timing.status != "inProgress" || now < started) return null
    val seconds = (now - started) / 1000
    // Locale.ROOT keeps ASCII digits. For example, 3725 s gives "1:02:05" and 65 s gives "1:05".
    return if (seconds >= 3600) String.format(
        Locale.ROOT,
        "%d:%02d:%02d",
        seconds / 3600,
        (seconds / 60) % 60,
        seconds % 60,
    ) else String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}

/** Pure: which message carries a turn's duration footer (last Codex message, else last non-user). */
internal fun timingFooterIndices(messages: List<Message>): Set<Int> {
    val byTurn = mutableMapOf<String?, MutableList<Int>>()
    // Messages whose turn is null are grouped together under the null key.
    for (i in messages.indices) byTurn.getOrPut(messages[i].turn) { mutableListOf() }.add(i)
    val idx = mutableListOf<Int>()
    for (turnIndices in byTurn.values) {
        // A turn made only of "You" messages gets no footer.
        val hit = turnIndices.lastOrNull { messages[it].role == "Codex" }
            ?: turnIndices.lastOrNull { messages[it].role != "You" }
        if (hit != null) idx.add(hit)
    }
    return idx.toSet()
}

/** Output tokens per second over the elapsed time; null when either value is missing or not positive. */
internal fun turnOutputRate(output: JSONObject?): Double? {
    output ?: return null
    val tokens = (output.opt("outputTokens") as? Number)?.toLong() ?: return null
    val elapsed = (output.opt("elapsedMs") as? Number)?.toLong() ?: return null
    if (tokens <= 0 || elapsed <= 0) return null
    // For example, 500 tokens over 2000 ms gives 250.0 tokens per second.
    return tokens * 1000.0 / elapsed
}

/** True when there is no event, on a non-terminal error, or when the event data is marked unavailable. */
internal fun turnOutputRetryable(event: JSONObject?): Boolean =
    event == null ||
        event.optString("type") == "error" && event.optString("error") != "invalid thread or turn id" ||
        event.optJSONObject("data")?.optBoolean("available", true) == false

/** Duration and average output rate footer for a finished turn. */
@Composable
internal fun CompletedTurnTime(
    timing: TurnTiming?,
    rate: Double? = null, // average output tokens per second; null hides it
) {
    val t = timing ?: return
    // Only terminal statuses get a footer.
    if (t.status !in listOf("completed", "failed", "interrupted")) return
    val labels = listOfNotNull(
        t.duration?.let { tr("用时 {0}", durationText(it, AppLanguage.code == "en")) },
        rate?.let { tr("平均 {0} token/s", String.format(Locale.getDefault(), "%.1f", it)) },
    )
    if (labels.isNotEmpty()) Text(
        labels.joinToString(" · "),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.semantics {
            // The note about how the average is measured is added only when a rate is shown.
            if (rate != null) {
                contentDescription =
                    labels.joinToString(" · ") + ". " + tr("平均速度按首 token 至本轮结束计算，含工具等待。")
            }
        },
    )
}

/** Live elapsed clock for the running turn, ticking once per second. */
@Composable
internal fun RunningTurnTime(timing: TurnTiming?, observedAt: Long?, live: Boolean) {
    // This pairs a wall-clock start with the monotonic clock, so each tick advances by monotonic
    // time and ignores changes to the device clock.
    val origin = remember(timing?.started, observedAt) {
        (observedAt ?: System.currentTimeMillis()) to SystemClock.elapsedRealtime()
    }
    var now by remember(origin) { mutableLongStateOf(origin.first) }
    LaunchedEffect(origin, live) {
        if (!live || timing?.status != "inProgress") return@LaunchedEffect
        while (true) {
            // The effect is cancelled at the delay when it leaves composition or its keys change.
            now = origin.first + (SystemClock.elapsedRealtime() - origin.second)
            delay(1_000)
        }
    }
    if (!live) return
    val clock = runningClock(timing, now, live)
    val label = clock?.let { tr("执行中 · {0}", it) }
        ?: tr("执行中 · 等待官方计时")
    Text(
        label,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.semantics {
            contentDescription = tr("本轮执行用时")
        },
    )
}
