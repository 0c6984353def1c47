/*
 * Orders battle units left to right by their center's x coordinate, ascending.
 */
package pl.meldenor.app

import java.util.Comparator

class BattleUnitCenterXComparator : Comparator<BattleUnit> {
    override fun compare(a: BattleUnit, b: BattleUnit): Int =
        compareValues(a.center.x, b.center.x)
}
