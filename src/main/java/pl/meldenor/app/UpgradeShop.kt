/*
 * Holds one shop reading; coins and production may be null, and the tap points, offers, stats and
 * profiles default to empty or null.
 */
package pl.meldenor.app

data class UpgradeShop(
    val coins: Long?,
    val production: Double?,
    val unitInfo: Map<Int, TapPoint> = emptyMap(),
    val offers: List<ShopOffer> = emptyList(),
    val battleTab: TapPoint? = null,
    val playerStats: Map<Int, CombatStats> = emptyMap(),
    val evolutionTab: TapPoint? = null,
    val unitProfiles: Map<Int, UnitProfile> = emptyMap()
)
