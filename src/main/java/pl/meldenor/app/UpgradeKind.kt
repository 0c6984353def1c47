/*
 * Three kinds of upgrade, with no other data attached to them.
 */
package pl.meldenor.app

enum class UpgradeKind {
    FOOD_PRODUCTION,
    UNIT_UNLOCK,
    UNIT_UPGRADE
}
