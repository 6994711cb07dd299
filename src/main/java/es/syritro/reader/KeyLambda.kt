/*
 * Turns a per-item key function into one taking an index into items.
 */
package es.syritro.reader

class KeyLambda<T>(val key: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
