package net.sylerio.zetr.zetr

internal class IndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    // Items carry no content type; the lookup only touches the item.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here.
        items[index]
        return null
    }
}
