/*
 * Adapts a per-item content-type function into one looked up by index.
 */
package es.syritro.reader

class ContentTypeLambda<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
