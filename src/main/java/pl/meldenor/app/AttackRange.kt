package pl.meldenor.app

/** Zasięg ataku jednostki. */
enum class AttackRange { MELEE, RANGED, UNKNOWN }
