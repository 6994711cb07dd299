/*
 * Serializable pairing of a base and a local Progress, with revision starting at 1 and optional
 * conflict and error.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

@Serializable
data class Pending(
    val base: Progress,
    val local: Progress,
    val revision: Long = 1L,
    val conflict: Progress? = null,
    val error: String? = null,
    val restored: Boolean = false,
)
