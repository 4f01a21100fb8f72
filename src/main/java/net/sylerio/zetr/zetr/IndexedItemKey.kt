/*
 * Gives a list row's key by passing its index and item to the key function.
 */
package net.sylerio.zetr.zetr

internal class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
