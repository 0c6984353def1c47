/*
 * Orders map entries by ascending integer key, ignoring their values entirely.
 */
package pl.meldenor.app

import java.util.Comparator

class ShopEntryKeyComparator : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int =
        compareValues(a.key, b.key)
}
