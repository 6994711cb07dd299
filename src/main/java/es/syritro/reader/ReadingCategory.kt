package es.syritro.reader

/**
 * Categorías de lectura, cada una con su etiqueta.
 */
enum class ReadingCategory(val label: String) {
    MANGA("Manga"),
    COMIC("Cómics"),
    BOOK("Libros"),
    IMAGES("Imágenes"),
    NOVEL("Novelas ligeras"),
    /**
     * Separate entry from COMIC; its label adds the ComicVine suffix.
     */
    COMIC_VINE("Cómics · ComicVine"),
    OTHER("Otras lecturas");
}
