/*
 * A contract with a single call, request, that returns a Boolean whose meaning each implementation
 * sets.
 */
package es.syritro.reader

interface RefreshRequest {
    fun request(): Boolean
}
