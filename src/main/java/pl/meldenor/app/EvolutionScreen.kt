package pl.meldenor.app

/** Odczytany ekran ewolucji. */
data class EvolutionScreen(
    val currentAge: String?,
    val nextAge: String?,
    val rule: EvolutionRule,
    val coins: Long?,
    val cost: Long?,
    /** Numer walki, której wygranie otwiera ewolucję. */
    val requiredBattle: Int?,
    val evolveButton: TapPoint?,
    val upgradesTab: TapPoint?,
    /** Przycisk ewolucji aktywny bez ceny, a warunkiem jest samo zwycięstwo. */
    val victoryUnlocked: Boolean = false,
)
