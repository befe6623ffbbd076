@file:JvmName("MediaCacheKt")

package dev.selsalio

import java.security.MessageDigest

/**
 * Yields a quoted 73-character tag, quotes included, which fits the 100-byte revision line.
 */
internal fun mediaRevision(bytes: ByteArray) =
    "\"sha256-" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
