package pl.meldenor.app

/**
 * Profil jednostki: identyfikator, nazwa, era, zasięg ataku, wzorzec trafienia i źródło danych.
 */
data class UnitProfile(
    val id: String,
    val name: String,
    val age: String,
    val range: AttackRange,
    val hitPattern: HitPattern,
    val source: String,
)
