package pl.meldenor.app

/** Wzorzec trafienia jednostki. */
enum class HitPattern { UNKNOWN, AREA }
