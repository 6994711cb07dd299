package es.syritro.reader

class LastReadDescending<T> : java.util.Comparator<T> {
    /**
     * Arguments are swapped so the latest lastReadAt sorts first; a non-SavedChapter T throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as SavedChapter).lastReadAt, (a as SavedChapter).lastReadAt)
}
