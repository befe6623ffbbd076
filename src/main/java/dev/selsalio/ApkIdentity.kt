package dev.selsalio

/** Package name, version and signing certificates of one package. */
data class ApkIdentity(
    val packageName: String,
    val version: String,
    val versionCode: Long,
    val certificates: Set<String>,
)
