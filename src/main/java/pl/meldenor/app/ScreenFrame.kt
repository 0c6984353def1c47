/*
 * Holds a frame's pixels as a row-major IntArray and answers rgb lookups with the alpha byte
 * masked off. of builds that array by copying an RGBA_8888 Image plane.
 */
package pl.meldenor.app

import android.media.Image

/** Klatka ekranu jako tablica pikseli 0xAARRGGBB, wiersz po wierszu. */
class ScreenFrame(
    override val width: Int,
    override val height: Int,
    private val pixels: IntArray,
) : FramePixels {
    override fun rgb(x: Int, y: Int): Int = pixels[y * width + x] and 0xFFFFFF

    companion object {
        /** Kopiuje płaszczyznę RGBA_8888 obrazu z uwzględnieniem kroku wiersza i piksela. */
        fun of(image: Image): ScreenFrame {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val pixels = IntArray(image.width * image.height)
            for (y in 0 until image.height) {
                for (x in 0 until image.width) {
                    // rowStride can exceed width times pixelStride because of row padding, so
                    // offsets use both strides; bytes R, G and B at at, at+1 and at+2 become
                    // 0xRRGGBB, and the alpha byte is dropped.
                    val at = y * plane.rowStride + x * plane.pixelStride
                    pixels[y * image.width + x] = ((buffer.get(at).toInt() and 0xFF) shl 16) or
                        ((buffer.get(at + 1).toInt() and 0xFF) shl 8) or
                        (buffer.get(at + 2).toInt() and 0xFF)
                }
            }
            return ScreenFrame(image.width, image.height, pixels)
        }
    }
}
