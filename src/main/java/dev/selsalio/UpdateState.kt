/*
 * Immutable snapshot of update progress, the fetched manifest and the last check time.
 */
package dev.selsalio

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val manifest: UpdateManifest? = null,
    val downloaded: Long = 0L,
    val message: String? = null,
    val lastChecked: Long = 0L,
)
