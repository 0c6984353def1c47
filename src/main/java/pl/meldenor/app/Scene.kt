package pl.meldenor.app

/** Rozpoznana scena gry. */
enum class Scene {
    /**
     * Observation.scene is non-null, so unrecognized screens need UNKNOWN.
     */
    UNKNOWN, HOME, BATTLE, UPGRADES, RESULT, UNIT_STATS, EVOLUTION,
}
