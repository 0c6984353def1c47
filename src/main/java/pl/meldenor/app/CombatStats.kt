package pl.meldenor.app

/** Obrażenia i punkty życia jednostki. */
data class CombatStats(val damage: Double, val health: Double)
