package pl.meldenor.app

/** To, co obrazuje aktualny ekran gry. */
data class Observation(
    val scene: Scene,
    val width: Int,
    val height: Int,
    val battleUnits: List<BattleUnit> = emptyList(),
    val enemyFront: Float? = null,
    val hasFrontline: Boolean = false,
    /** Poziom markera "Food"; null gdy niewidoczny. */
    val foodMarker: Int? = null,
    /** Nagroda z ekranu wyników; null gdy niewidoczna. */
    val reward: Long? = null,
    val rewardMultiplier: Double? = null,
    /** Czy dostępne jest ulepszenie Food. */
    val foodUpgradeAvailable: Boolean = false,
    /** Przycisk startu na ekranie startowym. */
    val startButton: TapPoint? = null,
    /** Przycisk podstawowej nagrody na ekranie wyników. */
    val basicRewardButton: TapPoint? = null,
    /** Odczytany sklep ulepszeń. */
    val upgradeShop: UpgradeShop? = null,
    val upgradesTab: TapPoint? = null,
    /** Okno statystyk jednostki. */
    val unitStats: UnitStatsWindow? = null,
    /** Ekran ewolucji. */
    val evolution: EvolutionScreen? = null,
    /** Numer walki, gdy został odczytany. */
    val battleNumber: Int? = null,
)
