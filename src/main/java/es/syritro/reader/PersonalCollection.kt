/*
 * Serializable named set of integer series ids, keyed by a string id and empty by default.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

@Serializable
data class PersonalCollection(
    val id: String,
    val name: String,
    val seriesIds: Set<Int> = emptySet(),
)
