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
private const val FARM = "Przejdź do epoki Farm Age."
private const val NEEDS_WIN = "Ewolucja wymaga zwycięstwa w bitwie."
private const val FOOD50 = "Ulepsz produkcję żywności za 50 mon."

@RunWith(RobolectricTestRunner::class)
class AdvisorRulesTest {
    val app = RuntimeEnvironment.getApplication()
    val adv = AdvisorCoordinator(app) { true }
    var svc: GameTouchService? = null
    val p = TapPoint(.5f, .5f)
    val looper get() = shadowOf(Looper.getMainLooper())

    fun on(vararg keys: String) {
        app.getSharedPreferences("advisor_settings", 0).edit().apply { keys.forEach { putBoolean(it, true) } }.commit()
        svc = Robolectric.setupService(GameTouchService::class.java)
        GameTouchService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
    }

    @After fun disconnect() { svc?.onDestroy() }

    fun f(o: Observation, gap: Long = 200): String {
        looper.idleFor(Duration.ofMillis(gap))
        return adv.update(o, SystemClock.elapsedRealtime())
    }

    fun gestures() = looper.idle().let { shadowOf(svc).gesturesDispatched }
    fun sent() = gestures().size
    fun done() = gestures().last().run { callback().onCompleted(description()) }

    fun tap(o: Observation, after: Observation): String { f(o); f(o); done(); f(after); return f(after) }

    fun ob(s: Scene) = Observation(s, 1080, 2340)
    fun home(x: Float = .5f) = ob(HOME).copy(startButton = TapPoint(x, .5f))
    fun lock(slot: Int, price: Long) = ShopOffer(UNIT_UNLOCK, price, p, slot)
    fun up(slot: Int, price: Long) = ShopOffer(UNIT_UPGRADE, price, p, slot)
    fun food(price: Long, slot: Int? = null) = ShopOffer(FOOD_PRODUCTION, price, p, slot)
    fun shop(coins: Long, vararg offers: ShopOffer, units: Set<Int> = setOf(1)) =
        ob(UPGRADES).copy(upgradeShop = UpgradeShop(coins, 1.0, units.associateWith { p }, offers.toList()))

    /** CAVEMAN, THROWER, DINO in slots 1.. with these stats. */
    fun roster(vararg s: CombatStats) = (1..s.size).run {
        ob(UPGRADES).copy(upgradeShop = UpgradeShop(0, 1.0, associateWith { p }, playerStats = associateWith { s[it - 1] },
            unitProfiles = associateWith { listOf(CAVEMAN, THROWER, DINO)[it - 1] }))
    }

    fun evo(
        rule: EvolutionRule, coins: Long? = null, cost: Long? = null, battle: Int? = 3,
        won: Boolean = false, age: String = "Stone Age", next: String = "Farm Age"
    ) = ob(EVOLUTION).copy(evolution = EvolutionScreen(age, next, rule, coins, cost, battle, p, p, won))

    fun unit(x: Float, pr: UnitProfile, ready: Boolean = true, cost: Int = 10) =
        BattleUnit(TapPoint(x, .9f), ready, cost, pr)

    fun battle(vararg u: BattleUnit, front: Float? = .5f, line: Boolean = true, food: Int = 20) =
        ob(BATTLE).copy(battleUnits = u.toList(), enemyFront = front, hasFrontline = line, foodMarker = food)

    fun cs(d: Int, h: Int) = CombatStats(d.toDouble(), h.toDouble())

    fun fight(n: Int, next: Int, results: Int = 2) {
        repeat(2) { f(ob(BATTLE).copy(battleNumber = n)) }
        repeat(results) { f(ob(RESULT)) }
        repeat(2) { f(ob(HOME).copy(battleNumber = next)) }
    }

    @Test fun purchaseOrderAndUnlockReserve() {
        val rest = arrayOf(lock(2, 500), up(1, 20), food(30))
        mapOf(
            shop(200, lock(3, 180), lock(2, 150), food(30), up(1, 20)) to "Odblokuj jednostkę 2 za 150 mon.",
            shop(399, *rest) to "Ulepsz produkcję żywności za 30 mon.",
            shop(400, *rest) to "Sprawdź statystyki jednostek lub wróć do bitwy.",
            // Untrusted: unlock of a shown slot, upgrade of a hidden one, food with a slot, twin rows.
            shop(100, up(1, 60), up(2, 40), lock(1, 10), up(3, 5), food(8, 2), food(30), food(25), units = setOf(1, 2))
                to "Ulepsz jednostkę 2 za 40 mon.",
        ).forEach { (o, msg) -> assertEquals(msg, f(o)) }
    }

    @Test fun purchaseConfirmedByEffectOnTwoFramesAfterTap() {
        on("auto_menu")
        val bought = shop(50, food(10), units = setOf(1, 2))
        f(shop(200, lock(2, 150))); f(shop(200, lock(2, 150)))
        assertEquals(WAIT, f(bought))
        looper.idleFor(Duration.ofMillis(100)); done()
        val t = SystemClock.elapsedRealtime() // frames up to the completion time do not count
        assertEquals(WAIT, adv.update(bought, t - 50)); assertEquals(WAIT, adv.update(bought, t))
        val wrongPrice = shop(60, units = setOf(1, 2))
        val noUnit = shop(50, lock(2, 150))
        listOf(wrongPrice, wrongPrice, noUnit, noUnit, bought).forEach { assertEquals(WAIT, f(it)) }
        // Confirmed; one buy per cycle, so no food.
        assertEquals("Sprawdź statystyki jednostki 1.", f(bought))
    }

    @Test fun tapNeedsSameActionOnTwoQuickFrames() {
        on("auto_menu")
        f(home()); f(home(), 700); f(home(.55f))
        assertEquals(0, sent())
        f(home(.55f))
        assertEquals(1, sent())
    }

    @Test fun spawnConfirmedByFoodSpentOrUnitLeaving() {
        on("auto_battle")
        val b = battle(unit(.2f, CAVEMAN))
        val spent = b.copy(foodMarker = 10)
        f(b); f(b); done()
        assertEquals(WAIT, f(b))
        assertEquals(WAIT, f(spent))
        assertEquals(SEND, f(spent))
        f(spent); done()
        val left = battle(unit(.2f, CAVEMAN, ready = false), food = 10)
        assertEquals(WAIT, f(left))
        assertEquals("Poczekaj na żywność.", f(left))
    }

    @Test fun unconfirmedTapPausesAfterTimeoutUntilReset() {
        on("auto_battle", "auto_menu")
        val b = battle(unit(.2f, CAVEMAN))
        f(b); f(b)
        assertEquals(WAIT, f(b, 2399))
        assertEquals(SEND + PAUSED, f(b, 1))
        val home = home()
        f(home); f(home)
        assertEquals(WAIT, f(home, 4999))
        assertEquals("Rozpocznij bitwę.$PAUSED", f(home, 1))
        f(home); f(home)
        assertEquals(2, sent())
        adv.reset()
        f(home)
        assertEquals("Rozpocznij bitwę.", f(home))
        assertEquals(3, sent())
    }

    @Test fun evolutionByScreenVictoryOrCoins() {
        mapOf(
            evo(VICTORY_ONLY, won = true) to FARM,
            evo(COINS_OR_VICTORY, 500, 500) to FARM,
            evo(COINS_OR_VICTORY, 499, 500) to "Ewolucja kosztuje 500 mon. lub wymaga zwycięstwa.",
            evo(VICTORY_ONLY) to NEEDS_WIN,
        ).forEach { (o, msg) -> assertEquals(msg, f(o)) }
    }

    @Test fun recordedAndCachedVictoryNeedResultThenNextBattle() {
        val victoryOnly = evo(VICTORY_ONLY)
        val unreadable = evo(EvolutionRule.UNKNOWN, battle = null)
        f(victoryOnly)
        assertEquals(NEEDS_WIN, f(victoryOnly)) // age verified, offer cached
        fight(3, 5)
        assertEquals(NEEDS_WIN, f(victoryOnly))
        fight(3, 4, results = 0)
        assertEquals(NEEDS_WIN, f(victoryOnly))
        assertEquals("Warunki ewolucji są nieczytelne.", f(unreadable))
        fight(3, 4)
        assertEquals(FARM, f(unreadable))
        assertEquals(FARM, f(victoryOnly))
    }

    @Test fun evolutionReserveKeepsCoinsUntilTheyChange() {
        on("auto_menu", "auto_evolution")
        for (coins in 399L..400L) {
            adv.reset()
            val back = tap(evo(COINS_OR_VICTORY, coins, 500), shop(coins, food(50), units = emptySet()))
            assertEquals(if (coins < 400) FOOD50 else "Zachowaj monety na ewolucję.\nWróć do bitwy.", back)
        }
        assertEquals(FOOD50, f(shop(410, food(50), units = emptySet())))
    }

    @Test fun evolveConfirmedByNextAgeOnTwoFrames() {
        on("auto_menu", "auto_evolution")
        val e = evo(COINS_OR_VICTORY, 500, 500)
        val farm = evo(VICTORY_ONLY, age = "Farm Age", next = "Castle Age")
        f(e); f(e); done()
        repeat(2) { assertEquals(WAIT, f(e)) }
        assertEquals(WAIT, f(farm))
        assertEquals("Epoka Farm Age. Wróć do ulepszeń.", f(farm))
    }

    @Test fun battleHoldsWithoutReadyUnitOrNearEnemy() {
        val c = unit(.2f, CAVEMAN)
        mapOf(
            battle(c.copy(ready = false)) to "Poczekaj na żywność.",
            battle(c, front = null) to "Wstrzymaj rekrutację do nadejścia fali.",
            battle(c, front = .61f, line = false) to "Oszczędzaj żywność, aż wróg się zbliży.",
            battle(c, front = .6f, line = false) to SEND,
        ).forEach { (o, msg) -> assertEquals(msg, f(o)) }
    }

    @Test fun battlePicksBestScoreFromRosterThenMatchups() {
        val shop = roster(cs(10, 100), cs(10, 100))
        f(shop); f(shop)
        val b = battle(unit(.2f, THROWER), unit(.4f, CAVEMAN))
        assertEquals("Wyślij jednostkę 1.", f(b)) // ranged favoured against a frontline
        assertEquals("Wyślij jednostkę 2.", f(b.copy(hasFrontline = false))) // melee otherwise
        on("auto_menu")
        for ((pr, enemy) in listOf(CAVEMAN to cs(10, 30), THROWER to cs(50, 30))) {
            val window = ob(UNIT_STATS).copy(unitStats = UnitStatsWindow(cs(10, 100), enemy, p, pr, CAVEMAN))
            tap(shop, window); f(window); f(window)
        }
        assertEquals("Wyślij jednostkę 2.", f(b)) // turns: caveman 10/3, thrower 2/3
    }

    @Test fun battleWaitsForFoodForClearlyBetterUnitUpTo8s() {
        val shop = roster(cs(12, 100), cs(10, 100), cs(40, 400))
        f(shop); f(shop)
        val b = battle(unit(.2f, CAVEMAN), unit(.4f, THROWER), unit(.6f, DINO, false, 50), front = .7f)
        val gather = "Zbieraj żywność na jednostkę 3."
        val send2 = "Wyślij jednostkę 2."
        f(b)
        assertEquals(gather, f(b))
        assertEquals(send2, f(b.copy(enemyFront = .69f)))
        assertEquals(send2, f(b.copy(foodMarker = 50)))
        // THROWER scores under 1.2 times CAVEMAN: no wait.
        assertEquals("Wyślij jednostkę 1.", f(battle(unit(.2f, CAVEMAN), unit(.4f, THROWER, false, 50), front = .7f)))
        repeat(36) { assertEquals(gather, f(b)) }
        assertEquals(send2, f(b))
    }

    @Test fun rewardAdComparedWithSampledCoinRate() {
        on("reward_advice")
        val result = { m: Double -> ob(RESULT).copy(reward = 100, rewardMultiplier = m) }
        val sample = { repeat(16) { f(ob(BATTLE)) }; f(result(3.0)); f(result(3.0)) }
        assertEquals("Odbierz zwykłą nagrodę.\nZbieram dane do porównania reklamy.", sample())
        sample()
        // 200 coins over 6.4 s; the ad adds (m - 1) * 100 coins.
        assertEquals("Kolejna bitwa da monety szybciej.", f(result(2.5)))
        assertEquals("Reklama się opłaca do 5 s łącznie.\nDecyzja należy do gracza.", f(result(2.5625)))
    }
}
