package es.syritro.reader

// Default per-item lambda for lazy list items: yields no value for any item.
object PersonalHubNullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets null.
     */
    override fun invoke(it: Any?): Any? = null
}
