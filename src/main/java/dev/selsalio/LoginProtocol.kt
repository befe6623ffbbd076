/*
 * Checks a typed computer address and a login reply, turns them into Computer records, and
 * serializes the remembered ones. loginOrigin cuts the input down to scheme and authority.
 * loginComputer checks the token, id and expiry against the chosen lifetime. savedComputers writes
 * only entries with remember set as a JSON array.
 */
package dev.selsalio

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

internal fun loginOrigin(input: String): String {
    val uri = URI(input.trim())
    // A port of -1 means no port was given; 0 is rejected explicitly.
    require(uri.rawFragment == null && uri.rawQuery == null && uri.rawUserInfo == null && uri.port in -1..65535 && uri.port != 0) { "请输入可信的 HTTPS 电脑地址，不要包含账号、查询参数或片段。" }
    // A failed require throws IllegalArgumentException with this message.
    require(uri.path.isNullOrEmpty() || uri.path in listOf("/", "/selsalio", "/selsalio/")) { "请输入电脑的 HTTPS 地址，不要包含其他路径。" }
    // Rebuilt from scheme and authority only, so an accepted "/selsalio" path is dropped.
    return normalizeOrigin(URI(uri.scheme, uri.rawAuthority, null, null, null).toString())
}

internal fun loginHTTPError(code: Int) = when (code) {
    401 -> "账号或密码错误，或电脑尚未设置登录账号。"
    403 -> "电脑拒绝登录，请检查 HTTPS 地址和 IP 白名单。"
    404 -> "请先更新电脑上的 SelsaLio 网关以使用账号登录。"
    429 -> "登录尝试过多，请稍后再试。"
    else -> "登录暂不可用，请稍后重试。"
}

internal fun loginComputer(body: String, origin: String, name: String, remember: Boolean, now: Long = System.currentTimeMillis() / 1000): Computer {
    // Caps the body at 16384 characters before parsing.
    require(body.length <= 16384)
    val json = JSONObject(body)
    val device = json.getJSONObject("device")
    val token = json.getString("token")
    val id = device.getString("id")
    val expires = device.getLong("expires")
    require(Regex("[0-9a-f]{64}").matches(token) && Regex("[0-9a-f]{32}").matches(id))
    val lifetime = if (remember) 30L * 24 * 3600 else 24L * 3600
    // With remember set, expires must lie in (now, now + 2592060]; the extra 60 seconds allow
    // clock skew.
    require(expires > now && expires <= now + lifetime + 60)
    // A blank name falls back to the origin's host.
    return Computer(id, name.ifBlank { URI(origin).host }, normalizeOrigin(origin), token, remember, expires)
}

internal fun savedComputers(computers: List<Computer>): String {
    // "remember" is written as true because the filter keeps only remembered computers.
    return JSONArray(computers.filter { it.remember }.map { JSONObject().put("id", it.id).put("name", it.name).put("origin", it.origin).put("token", it.token).put("remember", true).put("expires", it.expires) }).toString()
}
