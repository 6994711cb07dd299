/*
 * Pairs a chapter, which may be null, with a flag saying whether it is available.
 */
package es.syritro.reader

internal data class ReadingSuccessor(
    val chapter: Chapter?,
    val available: Boolean,
)
