package pl.meldenor.app

/** Punkt dotknięcia jako ułamki szerokości i wysokości klatki. */
data class TapPoint(val x: Float, val y: Float)
