package pl.meldenor.app

/** Przycisk jednostki na pasku bitwy: środek, gotowość, koszt żywności i profil. */
data class BattleUnit(
    val center: TapPoint,
    val ready: Boolean,
    val foodCost: Int?,
    val profile: UnitProfile?,
)
