/*
 * Serializable id and name record whose type defaults to null, so decoding accepts input without
 * it.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

@Serializable
data class Library(
    val id: Int,
    val name: String,
    val type: Int? = null
)
