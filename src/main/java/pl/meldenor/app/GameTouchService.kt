/*
 * Accessibility service that performs the advisor's single 50 ms taps; the connected instance sits
 * in a volatile static so the companion's tap can reach it. tap turns the fractional point into
 * pixels from the given frame size, posts the work to the main looper and returns false only when
 * no instance is connected. perform then checks entitled and reports SKIPPED, COMPLETED or FAILED
 * through the callback.
 */
package pl.meldenor.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent

/** Usługa ułatwień dostępu, która wykonuje dotknięcia doradcy. */
class GameTouchService : AccessibilityService() {
    enum class TapResult { COMPLETED, FAILED, SKIPPED }

    override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared only if it still refers to this object, so an older instance unbinding late does
        // not erase a newer connected one.
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    private fun perform(
        x: Float,
        y: Float,
        entitled: () -> Boolean,
        onDispatchComplete: (TapResult) -> Unit
    ) {
        // entitled is evaluated on the main thread just before dispatch, so a permission withdrawn
        // after tap was called yields SKIPPED and no gesture.
        if (!entitled()) {
            onDispatchComplete(TapResult.SKIPPED)
            return
        }
        val stroke = GestureDescription.StrokeDescription(Path().apply { moveTo(x, y) }, 0, TAP_MS)
        val callback = object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) =
                onDispatchComplete(TapResult.COMPLETED)

            override fun onCancelled(gestureDescription: GestureDescription?) =
                onDispatchComplete(TapResult.FAILED)
        }
        // When dispatchGesture returns false the system never calls the gesture callback, so
        // FAILED is reported here instead.
        if (!dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), callback, null)) {
            onDispatchComplete(TapResult.FAILED)
        }
    }

    companion object {
        private const val TAP_MS = 50L

        @Volatile
        private var instance: GameTouchService? = null

        val isConnected: Boolean get() = instance != null

        /** Zwraca false bez połączonej usługi; inaczej dotknięcie trafia do głównego wątku. */
        fun tap(
            point: TapPoint,
            width: Int,
            height: Int,
            nowMs: Long,
            entitled: () -> Boolean,
            onDispatchComplete: (TapResult) -> Unit
        ): Boolean {
            val service = instance ?: return false
            Handler(Looper.getMainLooper()).post {
                service.perform(point.x * width, point.y * height, entitled, onDispatchComplete)
            }
            return true
        }
    }
}
