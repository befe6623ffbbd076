/*
 * Builds the settings screen and the paired-computers list out of Compose sections that take their
 * data from a ViewState and an UpdateState and report user actions back through callbacks.
 * SettingsPage stacks collapsible SettingsSection cards in a LazyColumn: connection, account
 * usage, background and notifications, language, appearance, media cache and online updates.
 * AccountUsage fetches usage windows from BridgeClient inside a LaunchedEffect and refetches
 * whenever the computer, the connection, the support flag or a local refresh counter changes.
 * UpdateSection only renders UpdateState and forwards check, download, cancel and install to
 * UpdateManager and the install callback. ComputersPage lists saved computers and hands the chosen
 * one to select.
 */
package dev.selsalio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.github.u702165405.selsalio.R
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun SettingsPage(
    state: ViewState,
    client: BridgeClient,
    update: UpdateState,
    updates: UpdateManager,
    manageComputers: () -> Unit,
    notificationAllowed: Boolean,
    enableNotifications: () -> Unit,
    enableBackground: () -> Unit,
    stopBackground: () -> Unit,
    notificationSettings: () -> Unit,
    install: () -> Unit,
    clearMediaCache: () -> Unit
) {
    // Each block below is its own lazy item, so sections scrolled off screen leave composition;
    // SettingsSection keeps their expanded flag with rememberSaveable so it survives that.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { SettingsGroupLabel(tr("电脑")) }
        item {
            // Opens by default only while no computer is selected, so a new user sees the way to
            // pick or log in first.
            SettingsSection(tr("连接与会话"), initiallyExpanded = state.current == null) {
                CompactRow(
                    icon = Icons.Default.Computer,
                    title = state.current?.let { it.name + " · " + if (state.connected) tr("已连接") else tr("未连接") }
                        ?: tr("选择或登录电脑"),
                    detail = if (state.computers.isEmpty()) tr("尚未配对") else tr("已配对 {0} 台", state.computers.size.toString()),
                    action = manageComputers
                )
            }
        }
        item {
            SettingsSection(tr("Codex 账号"), initiallyExpanded = true) { AccountUsage(state, client) }
        }
        // The Claude section is left out entirely, not just disabled, when the current state
        // reports that Claude tools are unsupported.
        if (state.claude.toolsSupported) item {
            SettingsSection(tr("Claude 账号"), initiallyExpanded = true) { AccountUsage(state, client, claude = true) }
        }
        item { SettingsGroupLabel(tr("应用")) }
        item {
            // Opens only when a computer is selected and either notifications are allowed or the
            // all flag of that computer's notificationOverrides is false; with no current computer
            // it starts collapsed.
            SettingsSection(tr("通知与后台"), initiallyExpanded = state.current?.id?.let { computerId ->
                notificationAllowed || !notificationOverrides(computerId).all
            } ?: false) {
                BackgroundRuntimeRow(
                    enabled = state.connected,
                    running = state.backgroundRunning,
                    diagnostic = state.backgroundDiagnostic,
                    enable = enableBackground,
                    disable = stopBackground
                )
                // A zero-thickness transparent divider, so it adds only the column's 12 dp spacing
                // between the two rows and draws no line.
                HorizontalDivider(thickness = 0.dp, color = Color.Transparent)
                NotificationChoiceSection(
                    allowed = notificationAllowed,
                    state = state,
                    allow = enableNotifications,
                    stopBackground = stopBackground,
                    enableBackground = enableBackground,
                    settings = notificationSettings
                )
            }
        }
        item { LanguageSection() }
        item { AppearanceSection() }
        item { SettingsGroupLabel(tr("更新")) }
        item { MediaCacheSection(clearMediaCache) }
        item { UpdateSection(update, updates, install) }
        item { SettingsGroupLabel(tr("关于")) }
    }
}

/**
 * Shows the usage windows of the Codex account, or of the Claude account when claude is true.
 */
@Composable
fun AccountUsage(state: ViewState, client: BridgeClient, claude: Boolean = false) {
    val supported = if (claude) state.claude.toolsSupported else state.accountUsageSupported
    val name = if (claude) "Claude" else "Codex"
    // refresh is keyed only by the computer id, so switching computers starts the counter again at
    // zero.
    var refresh by remember(state.current?.id) { mutableIntStateOf(0) }
    // loading and windows are keyed by computer, connection and support, so any of these changes
    // drops the old windows instead of showing one computer's usage under another.
    var loading by remember(state.current?.id, state.connected, supported) { mutableStateOf(false) }
    val windows = remember(state.current?.id, state.connected, supported) { mutableStateOf(emptyList<JSONObject>()) }
    // Including refresh in the keys is what makes the refresh button work: bumping the counter
    // cancels and restarts this effect, which fetches again.
    LaunchedEffect(state.current?.id, state.connected, supported, refresh) {
        if (state.connected && supported) {
            loading = true
            windows.value = objects(client.accountUsage(claude))
            loading = false
        }
    }
    // While loading with earlier windows still present, none of these messages shows and the old
    // windows stay on screen until the new list replaces them.
    if (!state.connected) Text(tr("连接电脑后查看账户用量"))
    else if (!supported) Text(tr("请更新电脑网关以查看账户用量"))
    else if (loading && windows.value.isEmpty()) Text(tr("正在读取 {0} 用量…", name))
    else if (windows.value.isEmpty()) Text(tr("暂时无法读取 {0} 用量", name))
    for (window in windows.value) {
        // optLong yields 0 when the field is absent; 0 % 1_440 is 0, so such a window is titled as
        // a 0-day window.
        val minutes = window.optLong("windowDurationMins")
        // Without a label, name the window after its length in days, hours or minutes.
        val title = window.optString("label").ifBlank {
            when {
                // Checks the largest unit first: 10080 minutes gives 7 days, 300 gives 5 hours, 90
                // stays 90 minutes.
                minutes % 1_440 == 0L -> tr("{0} 天窗口", (minutes / 1_440).toString())
                minutes % 60 == 0L -> tr("{0} 小时窗口", (minutes / 60).toString())
                else -> tr("{0} 分钟窗口", minutes.toString())
            }
        }
        // optDouble returns NaN for a missing usedPercent, so remaining is NaN and the isFinite
        // check drops that window's lines entirely.
        val remaining = 100.0 - window.optDouble("usedPercent")
        if (remaining.isFinite()) {
            // The percent formatter expects a fraction: usedPercent 37.5 gives remaining 62.5,
            // formatted from 0.625 as 62.5% in the default locale's style.
            val percent = NumberFormat.getPercentInstance().apply { maximumFractionDigits = 1 }.format(remaining / 100.0)
            Text(tr("{0} · 剩余 {1}", title, percent), style = MaterialTheme.typography.titleSmall)
            val resetsAt = window.optLong("resetsAt")
            if (resetsAt > 0L) {
                Text(
                    tr("{0} 重置", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(resetsAt * 1000))),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    if (state.connected && supported) {
        // Disabled while a fetch runs, so repeated taps cannot keep restarting the effect.
        TextButton({ refresh += 1 }, enabled = !loading) {
            Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(tr("刷新用量"))
        }
    }
}

@Composable
private fun SettingsGroupLabel(title: String) {
    Text(
        title,
        Modifier.padding(start = 3.dp, top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Offers a button that clears the media cache through the clear callback and reports the result
 * underneath.
 */
@Composable
private fun MediaCacheSection(clear: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    SettingsSection(tr("图片与文档缓存"), initiallyExpanded = false) {
        Text(tr("重复查看时复用本地文件，只确认授权和文件版本；原文件变化后重新下载。最多保留 64 MiB、24 项，7 天后过期。"))
        OutlinedButton({
            // busy is set before the coroutine starts so the button disables at once;
            // runMediaCacheClear gets setters for both message and busy and is left to clear busy
            // again.
            busy = true
            scope.launch { runMediaCacheClear(clear, { message = it }, { busy = it }) }
        }, enabled = !busy) { Text(if (busy) tr("正在清理…") else tr("清理图片与文档缓存")) }
        // Until a clear reports a message, the default note about what clearing keeps is shown
        // instead.
        Text(tr(message.ifEmpty { "清理不会删除聊天、草稿或已保存到下载目录的文件。" }), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Collapsible card: tapping the header row toggles expanded, and content is composed only while
 * expanded.
 */
@Composable
private fun SettingsSection(
    title: String,
    initiallyExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // Keyed by title, so the saved flag follows the section's title; initiallyExpanded matters
    // only when no saved value exists yet.
    var expanded by rememberSaveable(title) { mutableStateOf(initiallyExpanded) }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable(role = Role.Button) { expanded = !expanded }
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                Icon(
                    painterResource(R.drawable.ic_chevron_right),
                    null,
                    Modifier.size(18.dp).rotate(if (expanded) 270f else 90f),
                    MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (expanded) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Column(
                    Modifier.fillMaxWidth().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) { content() }
            }
        }
    }
}

/**
 * Lets the user pick the system, light or dark appearance; each option reports a save failure
 * through the shared error flag.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppearanceSection() {
    val context = LocalContext.current
    var error by remember { mutableStateOf(false) }
    SettingsSection(tr("外观"), initiallyExpanded = true) {
        Text(tr("选择阅读配色，只改变本机界面，不影响电脑连接。"), style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppearanceOption(context, AppearanceMode.SYSTEM, { error = it }, "跟随系统", optionIcon("appearance:system"))
            AppearanceOption(context, AppearanceMode.LIGHT, { error = it }, "浅色", optionIcon("appearance:light"))
            AppearanceOption(context, AppearanceMode.DARK, { error = it }, "深色", optionIcon("appearance:dark"))
        }
        // Shown on every render, not only after a choice is made.
        Text(tr("外观已保存，下次打开仍然生效。"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        if (error) Text(tr("无法保存外观，请稍后重试"), color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Shows the installed build, the check state and any offered manifest, with the buttons that fit
 * the current UpdatePhase.
 */
@Composable
private fun UpdateSection(state: UpdateState, updates: UpdateManager, install: () -> Unit) {
    val link = LocalUriHandler.current
    SettingsSection(tr("在线更新"), initiallyExpanded = true) {
        Text("0.0.14-remote-ai / build 35", style = MaterialTheme.typography.titleLarge)
        Text(tr("无需登录电脑也能更新。启动或返回前台时检查，自动检查至少间隔 6 小时；点击下载前不会获取 APK。"), style = MaterialTheme.typography.bodyMedium)
        TextButton({
            // If no app can open the page, the failure goes to UpdateManager.installError so it
            // shows up through the update message below.
            runCatching { link.openUri("https://203.0.113.10/selsalio/assets/android/") }
                .onFailure { updates.installError("无法打开 APK 下载页。") }
        }) { Text("203.0.113.10/selsalio/assets/android/") }
        // lastChecked is treated as epoch milliseconds; 0 means no check has happened yet and
        // hides the line.
        if (state.lastChecked > 0L) {
            Text(
                tr("上次检查：{0}", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, AppLanguage.locale).format(Date(state.lastChecked))),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Only these three phases get a status line here; the other phases show themselves through
        // the manifest block or the message.
        when (state.phase) {
            UpdatePhase.CURRENT -> Text(tr("当前已是最新版本"), color = MaterialTheme.colorScheme.primary)
            UpdatePhase.CHECKING -> {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(tr("正在检查更新…"))
            }
            UpdatePhase.IDLE -> Text(tr("等待检查"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> Unit
        }
        // The offered update is hidden during a check so a stale manifest is not shown while a new
        // one may replace it.
        state.manifest?.takeIf { state.phase != UpdatePhase.CHECKING }?.let { manifest ->
            HorizontalDivider()
            Text("${manifest.version} · build ${manifest.versionCode}", style = MaterialTheme.typography.titleMedium)
            Text(
                "${fileSize(manifest.size)} · ${if (state.phase == UpdatePhase.READY) tr("下载已校验，等待系统安装") else tr("可用更新")}"
            )
            if (manifest.notes.isNotBlank()) Text(manifest.notes) else Text(tr("发布者未提供更新说明。"), style = MaterialTheme.typography.bodySmall)
            if (state.phase == UpdatePhase.DOWNLOADING) {
                // A lambda lets the indicator read progress without recomposing this block for
                // each value: 5 MiB downloaded of a 20 MiB manifest gives 0.25, clamped to 0..1.
                val progress = { (state.downloaded.toFloat() / manifest.size).coerceIn(0f, 1f) }
                LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
                // Once the byte count reaches the manifest size, the text switches to the
                // verification message while the phase is still DOWNLOADING.
                Text(if (state.downloaded >= manifest.size) tr("下载完成，正在校验应用身份…") else "${fileSize(state.downloaded)} / ${fileSize(manifest.size)}")
                OutlinedButton(updates::cancel) { Text(tr("取消下载")) }
            } else if (state.phase == UpdatePhase.READY) {
                Button(install, modifier = Modifier.fillMaxWidth()) { Text(tr("安装更新")) }
                Text(tr("如未授权，系统将先询问是否允许安装。你可随时取消；不会静默安装或影响现有聊天。"), style = MaterialTheme.typography.bodySmall)
            } else {
                // Any other phase with a manifest offers a download, and the label comes from
                // updateButtonLabel for that phase.
                Button(updates::download, modifier = Modifier.fillMaxWidth()) { Text(state.phase.updateButtonLabel()) }
            }
        }
        // The message is hidden in CURRENT, since that phase already shows its own line, and it is
        // drawn in the error colour only in ERROR.
        state.message?.takeUnless { state.phase == UpdatePhase.CURRENT }?.let {
            Text(
                tr(it),
                color = if (state.phase == UpdatePhase.ERROR) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Re-checking is not offered during a download and is disabled while a check is already
        // running.
        if (state.phase != UpdatePhase.DOWNLOADING) {
            OutlinedButton(updates::check, modifier = Modifier.fillMaxWidth(), enabled = state.phase != UpdatePhase.CHECKING) { Text(tr("重新检查")) }
        }
        Text(
            tr("仅接受固定 HTTPS 站点的 APK，核验大小、SHA-256、包名、版本及当前安装证书。缓存 24 小时后过期；取消或失败会清理下载。"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Lets the user pick the system language, Simplified Chinese or English; an option can hand back
 * an error text, which is shown through tr.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LanguageSection() {
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    SettingsSection(tr("应用语言"), initiallyExpanded = false) {
        Text(tr("切换后立即生效，只改变界面语言，不翻译会话内容。"), style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LanguageOption(context, AppLanguage.SYSTEM, { error = it }, "跟随系统", icon = optionIcon("language:system"))
            LanguageOption(context, AppLanguage.SIMPLIFIED_CHINESE, { error = it }, "简体中文", icon = optionIcon("language:zh-Hans"))
            LanguageOption(context, AppLanguage.ENGLISH, { error = it }, "English", icon = optionIcon("language:en"))
        }
        Text(tr("语言已保存，下次打开仍使用此语言。"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Lists saved computers with the current one marked, plus a button to register another.
 */
@Composable
fun ComputersPage(
    state: ViewState,
    client: BridgeClient,
    login: () -> Unit,
    select: (Computer) -> Unit
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { SectionTitle("已配对电脑", "已保存的掌管电脑") }
        // Items are keyed by computer id, so ids must be unique within state.computers, because
        // LazyColumn rejects duplicate keys.
        for (computer in state.computers) item(key = computer.id) {
            // Active is decided by id, so a computer counts as current even if the Computer object
            // in the list is a different instance.
            val active = computer.id == state.current?.id
            // Tapping anywhere on the card selects the computer; ComputersPageItem also receives
            // select and the client for its own controls.
            Card(Modifier.fillMaxWidth().clickable { select(computer) }) {
                ComputersPageItem(computer, active, state, select, client)
            }
        }
        item {
            OutlinedButton(
                onClick = login,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.QrCodeScanner, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("登记新电脑")
            }
        }
        item {
            Text(
                text = "二维码每张只可配对一台电脑；每台电脑都使用独立会话。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
