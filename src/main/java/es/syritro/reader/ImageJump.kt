/*
 * Page jump value; equality includes revision, so bumping it makes repeated jumps to one page
 * unequal.
 */
package es.syritro.reader

data class ImageJump(
    val page: Int,
    val revision: Int = 0,
)
