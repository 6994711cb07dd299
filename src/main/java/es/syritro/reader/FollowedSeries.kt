/*
 * Serializable follow state for one series; every field except series has a default, so older
 * stored records missing fields still deserialize.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

@Serializable
data class FollowedSeries(
    val series: Series,
    val known: Set<Int> = emptySet(),
    val initialized: Boolean = false,
    val unread: List<Chapter> = emptyList(),
    val checkedAt: Long = 0,
    val error: String? = null,
)
