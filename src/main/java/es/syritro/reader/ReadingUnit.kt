package es.syritro.reader

/**
 * Unidad de lectura: una lista de capitulos con su titulo y portada.
 */
data class ReadingUnit(
    val key: String,
    val title: String,
    val chapters: List<Chapter>,
    val cover: CoverRef,
) {
    /**
     * Summed as Long, so a total above Int.MAX_VALUE does not overflow.
     */
    val pages: Long get() = chapters.sumOf { it.pages.toLong() }

    /**
     * An empty unit is never ready. Every chapter needs ready local state of the same edition.
     */
    fun ready(state: LocalState): Boolean =
        chapters.isNotEmpty() && chapters.all { c ->
            state.chapters[c.id]?.run { ready && chapter.sameEdition(c) } == true
        }

    /** Si el proximo capitulo por orden ([next]) se puede leer ya. */
    fun readable(state: LocalState): Boolean =
        next(state)?.let { id -> chapters.find { it.id == id } }?.let { state.playable(it) } == true

    /** Primer capitulo (en orden) sin leer; si la unidad ya esta leida, el primero. */
    fun next(state: LocalState): Int? =
        chapters.firstOrNull { !state.isRead(it) }?.id
            ?: chapters.firstOrNull()?.id
}
