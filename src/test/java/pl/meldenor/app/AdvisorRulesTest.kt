/*
 * Robolectric tests that drive a real AdvisorCoordinator directly with hand-built Observation
 * values and check the Polish advice text it returns. advise first moves the main looper's clock
 * by a gap, 200 ms by default, so elapsedRealtime advances between frames, and then calls update
 * with that time. enable stores settings, sets up a GameTouchService and passes it to
 * Phone.connect; gestures and complete then read and finish the taps its shadow recorded. Builders
 * make screens of each scene at 1080×2340 with shop offers, rosters, evolution screens and battle
 * units.
 */
package pl.meldenor.app

import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.meldenor.app.EvolutionRule.*
import pl.meldenor.app.Scene.*
import pl.meldenor.app.UnitCatalog.CAVEMAN
import pl.meldenor.app.UnitCatalog.DINO
import pl.meldenor.app.UnitCatalog.THROWER
import pl.meldenor.app.UpgradeKind.*

private const val WAIT = "Sprawdzam wynik ruchu…"
private const val PAUSED = "\nAuto wstrzymane. Uruchom sesję ponownie."
private const val SEND = "Wyślij gotową jednostkę."
private const val EVOLVE_TO_FARM = "Przejdź do epoki Farm Age."
private const val NEEDS_WIN = "Ewolucja wymaga zwycięstwa w bitwie."
private const val FOOD_FOR_50 = "Ulepsz produkcję żywności za 50 mon."

@RunWith(RobolectricTestRunner::class)
class AdvisorRulesTest {
    val app = RuntimeEnvironment.getApplication()
    val coordinator = AdvisorCoordinator(app) { true }
    var touchService: GameTouchService? = null
    val point = TapPoint(.5f, .5f)
    val looper get() = shadowOf(Looper.getMainLooper())

    fun enable(vararg keys: String) {
        app.getSharedPreferences("advisor_settings", 0).edit().apply { keys.forEach { putBoolean(it, true) } }.commit()
        touchService = Robolectric.setupService(GameTouchService::class.java)
        Phone.connect(touchService!!)
    }

    /**
     * Destroying the service clears GameTouchService.instance, so a later test cannot tap through
     * a stale service.
     */
    @After fun disconnect() { touchService?.onDestroy() }

    fun advise(observation: Observation, gapMs: Long = 200): String {
        // idleFor advances the paused main looper's clock, which also advances
        // SystemClock.elapsedRealtime, and runs any tasks that fall due, such as posted taps.
        looper.idleFor(Duration.ofMillis(gapMs))
        return coordinator.update(observation, SystemClock.elapsedRealtime())
    }

    /**
     * idle first runs pending main-looper tasks, so taps posted by GameTouchService.tap reach
     * perform and dispatchGesture before the dispatched list is read.
     */
    fun gestures() = looper.idle().let { shadowOf(touchService).gesturesDispatched }
    fun sentTaps() = gestures().size
    /**
     * Finishes only the newest gesture by invoking its callback, as the system would once the tap
     * is done.
     */
    fun complete() = gestures().last().run { callback().onCompleted(description()) }

    /**
     * Two identical frames let the coordinator send a tap, complete finishes it, then two frames
     * of the after screen follow and the second one's advice is returned.
     */
    fun tap(observation: Observation, after: Observation): String { advise(observation); advise(observation); complete(); advise(after); return advise(after) }

    fun screen(scene: Scene) = Observation(scene, 1080, 2340)
    fun home(x: Float = .5f) = screen(HOME).copy(startButton = TapPoint(x, .5f))
    fun unlock(slot: Int, price: Long) = ShopOffer(UNIT_UNLOCK, price, point, slot)
    fun upgrade(slot: Int, price: Long) = ShopOffer(UNIT_UPGRADE, price, point, slot)
    fun food(price: Long, slot: Int? = null) = ShopOffer(FOOD_PRODUCTION, price, point, slot)
    fun shop(coins: Long, vararg offers: ShopOffer, units: Set<Int> = setOf(1)) =
        screen(UPGRADES).copy(upgradeShop = UpgradeShop(coins, 1.0, units.associateWith { point }, offers.toList()))

    /** CAVEMAN, THROWER, DINO in slots 1.. with these stats. */
    fun roster(vararg unitStats: CombatStats) = (1..unitStats.size).run {
        // The receiver is the range 1..n, so associateWith keys everything by slot; slot i takes
        // its stats from index i-1 and its profile from CAVEMAN, THROWER, DINO by position, so at
        // most three stats may be given.
        screen(UPGRADES).copy(upgradeShop = UpgradeShop(0, 1.0, associateWith { point }, playerStats = associateWith { unitStats[it - 1] },
            unitProfiles = associateWith { listOf(CAVEMAN, THROWER, DINO)[it - 1] }))
    }

    fun evolution(
        rule: EvolutionRule, coins: Long? = null, cost: Long? = null, battle: Int? = 3,
        won: Boolean = false, age: String = "Stone Age", next: String = "Farm Age"
    ) = screen(EVOLUTION).copy(evolution = EvolutionScreen(age, next, rule, coins, cost, battle, point, point, won))

    fun unit(x: Float, profile: UnitProfile, ready: Boolean = true, cost: Int = 10) =
        BattleUnit(TapPoint(x, .9f), ready, cost, profile)

    fun battle(vararg units: BattleUnit, front: Float? = .5f, frontline: Boolean = true, food: Int = 20) =
        screen(BATTLE).copy(battleUnits = units.toList(), enemyFront = front, hasFrontline = frontline, foodMarker = food)

    fun stats(damage: Int, health: Int) = CombatStats(damage.toDouble(), health.toDouble())

    /**
     * One played battle: two BATTLE frames with number, results RESULT frames, then two HOME
     * frames showing next.
     */
    fun fight(number: Int, next: Int, results: Int = 2) {
        repeat(2) { advise(screen(BATTLE).copy(battleNumber = number)) }
        repeat(results) { advise(screen(RESULT)) }
        repeat(2) { advise(screen(HOME).copy(battleNumber = next)) }
    }

    /**
     * 399 coins beside a 500 unlock still buys food at 30, while 400 buys nothing. In the last
     * row, once the listed rows are set aside, upgrades of slots 1 and 2 remain and the expected
     * answer is the cheaper one, at 40.
     */
    @Test fun purchaseOrderAndUnlockReserve() {
        val rest = arrayOf(unlock(2, 500), upgrade(1, 20), food(30))
        mapOf(
            shop(200, unlock(3, 180), unlock(2, 150), food(30), upgrade(1, 20)) to "Odblokuj jednostkę 2 za 150 mon.",
            shop(399, *rest) to "Ulepsz produkcję żywności za 30 mon.",
            shop(400, *rest) to "Sprawdź statystyki jednostek lub wróć do bitwy.",
            // Untrusted: unlock of a shown slot, upgrade of a hidden one, food with a slot, twin rows.
            shop(100, upgrade(1, 60), upgrade(2, 40), unlock(1, 10), upgrade(3, 5), food(8, 2), food(30), food(25), units = setOf(1, 2))
                to "Ulepsz jednostkę 2 za 40 mon.",
        ).forEach { (observation, message) -> assertEquals(message, advise(observation)) }
    }

    @Test fun purchaseConfirmedByEffectOnTwoFramesAfterTap() {
        enable("auto_menu")
        val bought = shop(50, food(10), units = setOf(1, 2))
        advise(shop(200, unlock(2, 150))); advise(shop(200, unlock(2, 150)))
        assertEquals(WAIT, advise(bought))
        looper.idleFor(Duration.ofMillis(100)); complete()
        val completedAt = SystemClock.elapsedRealtime() // frames upgrade to the completion time do not count
        assertEquals(WAIT, coordinator.update(bought, completedAt - 50)); assertEquals(WAIT, coordinator.update(bought, completedAt))
        val wrongPrice = shop(60, units = setOf(1, 2))
        val noUnit = shop(50, unlock(2, 150))
        // The purchase shows as coins falling from 200 to 50 together with unit 2 appearing. Two
        // frames of coins 60 and two still offering the unlock do not confirm, the next matching
        // frame alone is not enough, and the following one confirms.
        listOf(wrongPrice, wrongPrice, noUnit, noUnit, bought).forEach { assertEquals(WAIT, advise(it)) }
        // Confirmed; one buy per cycle, so no food.
        assertEquals("Sprawdź statystyki jednostki 1.", advise(bought))
    }

    /**
     * The 700 ms gap breaks the pair, and home() then home(.55f) differ in button position, so
     * only the fourth frame, matching the third 200 ms later, sends a tap.
     */
    @Test fun tapNeedsSameActionOnTwoQuickFrames() {
        enable("auto_menu")
        advise(home()); advise(home(), 700); advise(home(.55f))
        assertEquals(0, sentTaps())
        advise(home(.55f))
        assertEquals(1, sentTaps())
    }

    /**
     * The first spawn is confirmed by food falling from 20 to 10 on two frames; the second by the
     * card turning not ready while food stays at 10.
     */
    @Test fun spawnConfirmedByFoodSpentOrUnitLeaving() {
        enable("auto_battle")
        val battleFrame = battle(unit(.2f, CAVEMAN))
        val spent = battleFrame.copy(foodMarker = 10)
        advise(battleFrame); advise(battleFrame); complete()
        assertEquals(WAIT, advise(battleFrame))
        assertEquals(WAIT, advise(spent))
        assertEquals(SEND, advise(spent))
        advise(spent); complete()
        val left = battle(unit(.2f, CAVEMAN, ready = false), food = 10)
        assertEquals(WAIT, advise(left))
        assertEquals("Poczekaj na żywność.", advise(left))
    }

    /**
     * The battle tap still waits at 2399 ms after it was sent and pauses at 2400; the home tap
     * pauses at 5000. After that, repeated home frames send no tap and sentTaps stays at 2, until
     * reset lets the next pair send the third.
     */
    @Test fun unconfirmedTapPausesAfterTimeoutUntilReset() {
        enable("auto_battle", "auto_menu")
        val battleFrame = battle(unit(.2f, CAVEMAN))
        advise(battleFrame); advise(battleFrame)
        assertEquals(WAIT, advise(battleFrame, 2399))
        assertEquals(SEND + PAUSED, advise(battleFrame, 1))
        val home = home()
        advise(home); advise(home)
        assertEquals(WAIT, advise(home, 4999))
        assertEquals("Rozpocznij bitwę.$PAUSED", advise(home, 1))
        advise(home); advise(home)
        assertEquals(2, sentTaps())
        coordinator.reset()
        advise(home)
        assertEquals("Rozpocznij bitwę.", advise(home))
        assertEquals(3, sentTaps())
    }

    /**
     * Coins equal to the cost suffice (500 of 500) and one short does not; VICTORY_ONLY needs the
     * screen's won flag.
     */
    @Test fun evolutionByScreenVictoryOrCoins() {
        mapOf(
            evolution(VICTORY_ONLY, won = true) to EVOLVE_TO_FARM,
            evolution(COINS_OR_VICTORY, 500, 500) to EVOLVE_TO_FARM,
            evolution(COINS_OR_VICTORY, 499, 500) to "Ewolucja kosztuje 500 mon. lub wymaga zwycięstwa.",
            evolution(VICTORY_ONLY) to NEEDS_WIN,
        ).forEach { (observation, message) -> assertEquals(message, advise(observation)) }
    }

    /**
     * Battle 3 counts as won only when result frames follow it and home then shows battle 4:
     * fight(3, 5) jumps to 5 and fight(3, 4, 0) has no result, so neither unlocks. Once recorded,
     * the victory also covers a screen whose rule is unreadable.
     */
    @Test fun recordedAndCachedVictoryNeedResultThenNextBattle() {
        val victoryOnly = evolution(VICTORY_ONLY)
        val unreadable = evolution(EvolutionRule.UNKNOWN, battle = null)
        advise(victoryOnly)
        assertEquals(NEEDS_WIN, advise(victoryOnly)) // age verified, offer cached
        fight(3, 5)
        assertEquals(NEEDS_WIN, advise(victoryOnly))
        fight(3, 4, results = 0)
        assertEquals(NEEDS_WIN, advise(victoryOnly))
        assertEquals("Warunki ewolucji są nieczytelne.", advise(unreadable))
        fight(3, 4)
        assertEquals(EVOLVE_TO_FARM, advise(unreadable))
        assertEquals(EVOLVE_TO_FARM, advise(victoryOnly))
    }

    @Test fun evolutionReserveKeepsCoinsUntilTheyChange() {
        enable("auto_menu", "auto_evolution")
        for (coins in 399L..400L) {
            coordinator.reset()
            // Two evolution frames send the tap and the shop answers it; at 399 coins food for 50
            // is still bought, at 400 coins are held back, and 410 coins in the last check buys
            // food again.
            val back = tap(evolution(COINS_OR_VICTORY, coins, 500), shop(coins, food(50), units = emptySet()))
            assertEquals(if (coins < 400) FOOD_FOR_50 else "Zachowaj monety na ewolucję.\nWróć do bitwy.", back)
        }
        assertEquals(FOOD_FOR_50, advise(shop(410, food(50), units = emptySet())))
    }

    /**
     * The old screen keeps waiting; only Farm Age read as the current age on two frames confirms
     * the evolve tap.
     */
    @Test fun evolveConfirmedByNextAgeOnTwoFrames() {
        enable("auto_menu", "auto_evolution")
        val stoneScreen = evolution(COINS_OR_VICTORY, 500, 500)
        val farm = evolution(VICTORY_ONLY, age = "Farm Age", next = "Castle Age")
        advise(stoneScreen); advise(stoneScreen); complete()
        repeat(2) { assertEquals(WAIT, advise(stoneScreen)) }
        assertEquals(WAIT, advise(farm))
        assertEquals("Epoka Farm Age. Wróć do ulepszeń.", advise(farm))
    }

    @Test fun statsWindowClosedAfterReadingOrAfter1500Ms() {
        enable("auto_menu")
        val shop = shop(0, units = setOf(1, 2))
        val readable = screen(UNIT_STATS).copy(unitStats = UnitStatsWindow(stats(5, 50), stats(5, 50), point))
        val unreadable = screen(UNIT_STATS).copy(unitStats = UnitStatsWindow(null, null, point))
        // The shop pair sends the first tap into unit 1's stats; the window read on two frames
        // gets the second, closing tap. The unreadable window sees no close tap over nine frames
        // at 200 ms, and only two frames later does the fourth tap go out.
        tap(shop, readable)
        repeat(3) { advise(readable) } // read on two frames, closed well before 1.5 s
        assertEquals(2, sentTaps())
        complete()
        repeat(3) { advise(shop) } // back in the shop, unit 2 opened
        complete()
        repeat(9) { advise(unreadable) }
        assertEquals(3, sentTaps())
        repeat(2) { advise(unreadable) } // 1.5 s after opening
        assertEquals(4, sentTaps())
    }

    /**
     * Without an ally frontline, an enemy front at .61 of the width still saves food while .6
     * sends, so the threshold lies between them; no front at all holds recruiting.
     */
    @Test fun battleHoldsWithoutReadyUnitOrNearEnemy() {
        val caveman = unit(.2f, CAVEMAN)
        mapOf(
            battle(caveman.copy(ready = false)) to "Poczekaj na żywność.",
            battle(caveman, front = null) to "Wstrzymaj rekrutację do nadejścia fali.",
            battle(caveman, front = .61f, frontline = false) to "Oszczędzaj żywność, aż wróg się zbliży.",
            battle(caveman, front = .6f, frontline = false) to SEND,
        ).forEach { (observation, message) -> assertEquals(message, advise(observation)) }
    }

    @Test fun battlePicksBestScoreFromRosterThenMatchups() {
        val shop = roster(stats(10, 100), stats(10, 100))
        advise(shop); advise(shop)
        val battleFrame = battle(unit(.2f, THROWER), unit(.4f, CAVEMAN))
        assertEquals("Wyślij jednostkę 1.", advise(battleFrame)) // ranged favoured against a frontline
        assertEquals("Wyślij jednostkę 2.", advise(battleFrame.copy(hasFrontline = false))) // melee otherwise
        enable("auto_menu")
        // Each pass opens a stats window showing the player's 10/100 unit against the listed enemy
        // stats, with the looped profile and CAVEMAN, and reads it on two frames.
        for ((profile, enemy) in listOf(CAVEMAN to stats(10, 30), THROWER to stats(50, 30))) {
            val window = screen(UNIT_STATS).copy(unitStats = UnitStatsWindow(stats(10, 100), enemy, point, profile, CAVEMAN))
            tap(shop, window); advise(window); advise(window)
        }
        assertEquals("Wyślij jednostkę 2.", advise(battleFrame)) // turns: caveman 10/3, thrower 2/3
    }

    /**
     * Time starts at the first battle frame. Frames with other advice in between do not restart
     * the wait: the 36th repeat lands at 8000 ms and still gathers, and the next, at 8200 ms,
     * sends unit 2.
     */
    @Test fun battleWaitsForFoodForClearlyBetterUnitUpTo8s() {
        val shop = roster(stats(12, 100), stats(10, 100), stats(40, 400))
        advise(shop); advise(shop)
        val battleFrame = battle(unit(.2f, CAVEMAN), unit(.4f, THROWER), unit(.6f, DINO, false, 50), front = .7f)
        val gather = "Zbieraj żywność na jednostkę 3."
        val send2 = "Wyślij jednostkę 2."
        advise(battleFrame)
        assertEquals(gather, advise(battleFrame))
        assertEquals(send2, advise(battleFrame.copy(enemyFront = .69f)))
        assertEquals(send2, advise(battleFrame.copy(foodMarker = 50)))
        // THROWER scores under 1.2 times CAVEMAN: no wait.
        assertEquals("Wyślij jednostkę 1.", advise(battle(unit(.2f, CAVEMAN), unit(.4f, THROWER, false, 50), front = .7f)))
        repeat(36) { assertEquals(gather, advise(battleFrame)) }
        assertEquals(send2, advise(battleFrame))
    }

    @Test fun rewardAdComparedWithSampledCoinRate() {
        enable("reward_advice")
        val result = { multiplier: Double -> screen(RESULT).copy(reward = 100, rewardMultiplier = multiplier) }
        val sample = { repeat(16) { advise(screen(BATTLE)) }; advise(result(3.0)); advise(result(3.0)) }
        assertEquals("Odbierz zwykłą nagrodę.\nZbieram dane do porównania reklamy.", sample())
        sample()
        // 200 coins over 6.4 unitStats; the ad adds (multiplier - 1) * 100 coins.
        assertEquals("Kolejna bitwa da monety szybciej.", advise(result(2.5)))
        assertEquals("Reklama się opłaca do 5 s łącznie.\nDecyzja należy do gracza.", advise(result(2.5625)))
    }
}
