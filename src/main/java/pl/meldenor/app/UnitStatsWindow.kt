package pl.meldenor.app

/** Combat stats and profiles shown in a unit's stats window, with its close button. */
data class UnitStatsWindow(
    val player: CombatStats?,
    val enemy: CombatStats?,
    val closeButton: TapPoint?,
    val playerProfile: UnitProfile? = null,
    val enemyProfile: UnitProfile? = null
)
