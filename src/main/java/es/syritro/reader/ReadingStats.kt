/*
 * Serializable reading stats: an enabled flag (default true) and a String-keyed map of ReadingDay
 * entries, empty by default.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

@Serializable
data class ReadingStats(
    val enabled: Boolean = true,
    val days: Map<String, ReadingDay> = emptyMap(),
)
