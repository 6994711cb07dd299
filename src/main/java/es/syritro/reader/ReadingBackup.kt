/*
 * Serializable backup pairing an account key and creation time with local reading state.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

/**
 * Omitted schema defaults to 1; omitted createdAt takes the construction time.
 */
@Serializable
data class ReadingBackup(
    val schema: Int = 1,
    val accountKey: String,
    val createdAt: Long = System.currentTimeMillis(),
    val state: LocalState
)
