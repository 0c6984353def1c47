package pl.meldenor.app

/** Warunek ewolucji: monety lub zwycięstwo, tylko zwycięstwo, albo nieczytelny. */
enum class EvolutionRule { COINS_OR_VICTORY, VICTORY_ONLY, UNKNOWN }
