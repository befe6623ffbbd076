package dev.selsalio

/**
 * Defaults are remember = true and expires = Long.MAX_VALUE, the largest timestamp.
 */
data class Computer(
    val id: String,
    val name: String,
    val origin: String,
    val token: String,
    val remember: Boolean = true,
    val expires: Long = Long.MAX_VALUE
) {
    // The authentication token is redacted from the string form.
    override fun toString() = "Computer(id=$id, origin=$origin, token=<redacted>)"
}
