package pl.meldenor.app

import kotlin.math.abs

/** "shape:..." values match if their mean absolute cell distance is at most 0.25; other values must be equal. */
fun matchesEvolutionAge(observed: String?, expected: String?): Boolean {
    // Null or blank on either side never matches, even when both are.
    if (observed.isNullOrBlank() || expected.isNullOrBlank()) return false
    if (!observed.startsWith("shape:") || !expected.startsWith("shape:")) return observed == expected
    val observedShape = observed.removePrefix("shape:")
    val expectedShape = expected.removePrefix("shape:")
    if (observedShape.length != 360 || expectedShape.length != 360) return false
    if (observedShape.any { it !in '0'..'3' } || expectedShape.any { it !in '0'..'3' }) return false
    var distance = 0
    observedShape.indices.forEach { index ->
        distance += abs(observedShape[index] - expectedShape[index])
    }
    // 90 summed over 360 cells is a mean distance of 0.25 per cell.
    return distance <= 90
}

/** The form callers use: `observed.matchesEvolutionAge(expected)`. */
@JvmName("matchesEvolutionAgeOf")
fun String?.matchesEvolutionAge(expected: String?): Boolean = matchesEvolutionAge(this, expected)
