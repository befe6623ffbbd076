/*
 * Describes one update release, and json() produces the text UpdateManager saves beside a
 * downloaded APK, storing packageName under "package".
 */
package dev.selsalio

import org.json.JSONObject

data class UpdateManifest(
    val version: String, val versionCode: Int, val packageName: String,
    val apk: String, val size: Long, val sha256: String, val notes: String = ""
) {
    fun json(): String = JSONObject()
        .put("version", version).put("versionCode", versionCode).put("package", packageName)
        .put("apk", apk).put("size", size).put("sha256", sha256).put("notes", notes).toString()
}
