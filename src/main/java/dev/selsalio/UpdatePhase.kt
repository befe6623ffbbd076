package dev.selsalio

/**
 * States UpdateManager moves through while checking, downloading and installing updates.
 */
enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, ERROR }
