package pl.meldenor.app

/** Pojedyncza oferta shopu z ceną (null, gdy nie odczytana) i przyciskiem kupna. */
data class ShopOffer(
    val kind: UpgradeKind,
    val price: Long?,
    val buyButton: TapPoint?,
    val slot: Int? = null,
)
