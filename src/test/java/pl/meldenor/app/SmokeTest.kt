package pl.meldenor.app

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun unknown() {
        val context = RuntimeEnvironment.getApplication()
        val coordinator = AdvisorCoordinator(context) { true }
        assertEquals("Rozpoznaję ekran gry…", coordinator.update(Observation(Scene.UNKNOWN, 1080, 2340), 1000))
        assertNotNull(context.getDrawable(R.drawable.ic_advisor))
        assertNotNull(context.resources.getXml(R.xml.game_touch_service))
    }
}
