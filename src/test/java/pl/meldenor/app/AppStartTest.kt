/*
 * End-to-end Robolectric tests through the Phone helper and frames painted by GameScreens. They
 * check the advice text read back from the running session, the settings written by the switches
 * and the taps reported as x,y strings. Each test builds its own Phone, and close runs after it.
 */
package pl.meldenor.app

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val settings = RuntimeEnvironment.getApplication().getSharedPreferences("advisor_settings", Context.MODE_PRIVATE)
    private val home = GameScreens.home(battle = 3, upgradeReminder = true)
    private lateinit var phone: Phone

    @After
    fun close() = phone.close()

    @Test
    fun switchesWriteTheSettingsTheCoordinatorObeysFromTheNextFrame() {
        phone = Phone(accessibility = false)
        phone.session()
        phone.frame(home)
        assertEquals("Rozpocznij bitwę.", phone.advice())
        listOf("auto_battle", "auto_menu", "auto_evolution", "reward_advice").forEach {
            phone.click(it)
            assertTrue(it, settings.getBoolean(it, false))
        }
        phone.frame(home)
        assertEquals("Sprawdź ulepszenia przed bitwą. | Włącz usługę ułatwień dostępu dla Auto.", phone.advice())
    }

    @Test
    fun sessionAdvisesInItsNotificationStopsAndRestartResumesPausedAuto() {
        phone = Phone()
        phone.click("auto_menu")
        phone.session()
        assertTrue(AdvisorService.running)
        assertEquals("Rozpoznaję ekran gry…", phone.advice())
        // Two home frames whose taps end cancelled lead the third frame to paused advice.
        repeat(2) {
            phone.frame(home)
            phone.touch(cancel = true)
        }
        phone.frame(home)
        assertEquals("Sprawdź ulepszenia przed bitwą. | Auto wstrzymane. Uruchom sesję ponownie.", phone.advice())
        // Stopping and starting the session clears the pause, since onStartCommand resets the
        // coordinator.
        phone.session()
        assertFalse(AdvisorService.running)
        phone.session()
        phone.frame(home)
        assertEquals("Sprawdź ulepszenia przed bitwą.", phone.advice())
        phone.touch()
        phone.frame(home)
        // With the upgrade reminder drawn, the tap lands at 324,2205, not at 540,1630, where the
        // start button tap lands in the next test.
        assertEquals(listOf("324,2205"), phone.touch())
        repeat(2) {
            phone.frame(GameScreens.upgrades(0, null, "", emptyMap(), emptyMap()))
            phone.touch()
        }
        phone.frame(home)
        assertEquals("Rozpocznij bitwę.", phone.advice()) // upgrades are opened once a cycle
    }

    @Test
    fun tapsGoThroughTheTouchServiceAfterTwoFramesAndSkippedOnesAreWithdrawnQuietly() {
        phone = Phone()
        phone.click("auto_menu")
        phone.session()
        val start = GameScreens.home(battle = 3)
        phone.frame(start)
        assertEquals(emptyList<String>(), phone.touch())
        phone.frame(start)
        // Switching auto_menu off after the second frame leaves no touch reported; it is switched
        // back on before the next frame.
        phone.click("auto_menu")
        assertEquals(emptyList<String>(), phone.touch())
        phone.click("auto_menu")
        phone.frame(start)
        assertEquals("Rozpocznij bitwę.", phone.advice())
        phone.touch()
        phone.frame(start)
        assertEquals(listOf("540,1630"), phone.touch())
        phone.frame(start)
        assertEquals("Sprawdzam wynik ruchu…", phone.advice())
        phone.touch()
        // An enemy front at .8 of the width, no ally front and 5 food on one ready 10-cost caveman
        // card.
        val battle = GameScreens.battle(listOf(GameScreens.Card(UnitCatalog.CAVEMAN, cost = 10)), 0.8f, false, 5, 3)
        repeat(2) {
            phone.frame(battle)
            phone.touch()
        }
        assertEquals("Oszczędzaj żywność, aż wróg się zbliży.", phone.advice())
    }
}
