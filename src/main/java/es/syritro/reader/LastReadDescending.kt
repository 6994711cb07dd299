package es.syritro.reader

class LastReadDescending : java.util.Comparator<SavedChapter> {
    /**
     * Arguments are swapped so the latest lastReadAt sorts first.
     */
    override fun compare(a: SavedChapter, b: SavedChapter): Int = compareValues(b.lastReadAt, a.lastReadAt)
}
