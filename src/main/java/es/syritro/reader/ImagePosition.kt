/*
 * Serializable value pairing a page number and a float fraction with a Chapter.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

@Serializable
data class ImagePosition(val page: Int, val fraction: Float, val edition: Chapter)
