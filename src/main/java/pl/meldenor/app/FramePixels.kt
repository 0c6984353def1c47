package pl.meldenor.app

/** Piksele klatki ekranu; rgb zwraca kolor jako 0xRRGGBB. */
interface FramePixels {
    val width: Int
    val height: Int
    fun rgb(x: Int, y: Int): Int
}
