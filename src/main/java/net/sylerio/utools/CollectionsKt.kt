package net.sylerio.utools

/**
 * Iterate over the collection applying the predicate and return the result immediately on first non-null returned value
 * (completing immediately on non-null condition!) , return null if the whole collection has no matches.
 */
inline fun <T, R> Collection<T>.firstNonNull(predicate: (T) -> R?): R? {
    for (element in this) {
        val r = predicate(element)
        // Stops at the first non-null result, so later elements are never passed to the predicate.
        if (r != null) return r
    }
    return null
}
