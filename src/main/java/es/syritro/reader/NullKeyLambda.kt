/*
 * A single shared function that ignores its argument and always returns null.
 */
package es.syritro.reader

object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
