/*
 * Holds fixed unit profiles of the Stone Age and picks a single profile from a candidate list,
 * optionally narrowed to one age first.
 */
package pl.meldenor.app

/** Katalog znanych profili jednostek. */
object UnitCatalog {
    const val VERSION = 1
    const val STONE_AGE = "Stone Age"
    val CAVEMAN = UnitProfile(
        "stone-age.caveman", "Caveman", STONE_AGE,
        AttackRange.MELEE, HitPattern.UNKNOWN,
        "WA-17 unit-one.png; WA-21 02-caveman.mp4",
    )
    val THROWER = UnitProfile(
        "stone-age.thrower", "Thrower", STONE_AGE,
        AttackRange.RANGED, HitPattern.UNKNOWN,
        "WA-17 unit-two.png; WA-21 01-thrower.mp4",
    )
    /** Zasięg i wzorzec trafienia nieustalone. */
    val DINO = UnitProfile(
        "stone-age.dino", "Dino", STONE_AGE,
        AttackRange.UNKNOWN, HitPattern.UNKNOWN,
        "WA-21 initial.png",
    )

    /** Jedyny kandydat (z danej ery, gdy została podana); inaczej null. */
    internal fun resolve(
        candidates: List<UnitProfile>,
        age: String? = null,
    ): UnitProfile? {
        // A null age keeps every candidate; given CAVEMAN and THROWER with age "Stone Age", both
        // pass the filter.
        val scoped = age?.let { wanted -> candidates.filter { it.age == wanted } } ?: candidates
        // Null on an empty or multi-entry list, so the two-profile example above yields null.
        return scoped.singleOrNull()
    }
}
