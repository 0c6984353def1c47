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
    private val app = RuntimeEnvironment.getApplication()
    private val adv = AdvisorCoordinator(app) { true }
    private var svc: GameTouchService? = null
    private val p = TapPoint(.5f, .5f)
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun on(vararg keys: String) {
        val e = app.getSharedPreferences("advisor_settings", 0).edit()
        keys.forEach { e.putBoolean(it, true) }
        e.commit()
        svc = Robolectric.setupService(GameTouchService::class.java).also {
            GameTouchService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(it)
        }
    }

    @After fun disconnect() { svc?.onDestroy() }

    private fun f(o: Observation, gap: Long = 200): String {
        looper.idleFor(Duration.ofMillis(gap))
        return adv.update(o, SystemClock.elapsedRealtime())
    }

    private fun sent(): Int { looper.idle(); return shadowOf(svc).gesturesDispatched.size }

    private fun done() { sent(); shadowOf(svc).gesturesDispatched.last().run { callback().onCompleted(description()) } }

    /** Advises [o] twice (the tap), completes the gesture and shows [after] twice. */
    private fun tap(o: Observation, after: Observation): String { f(o); f(o); done(); f(after); return f(after) }

    private fun ob(s: Scene) = Observation(s, 1080, 2340)

    private fun offer(k: UpgradeKind, price: Long, slot: Int? = null) = ShopOffer(k, price, p, slot)

    private fun shop(coins: Long, vararg offers: ShopOffer, units: Set<Int> = setOf(1)) =
        ob(UPGRADES).copy(upgradeShop = UpgradeShop(coins, 1.0, units.associateWith { p }, offers.toList()))

    /** Shop showing CAVEMAN, THROWER, DINO in slots 1.. with the given stats. */
    private fun roster(vararg s: CombatStats) = ob(UPGRADES).copy(
        upgradeShop = UpgradeShop(
            0, 1.0, s.indices.associate { it + 1 to p },
            playerStats = s.indices.associate { it + 1 to s[it] },
            unitProfiles = s.indices.associate { it + 1 to listOf(CAVEMAN, THROWER, DINO)[it] }
        )
    )

    private fun evo(
        rule: EvolutionRule, coins: Long? = null, cost: Long? = null, battle: Int? = 3,
        won: Boolean = false, age: String = "Stone Age", next: String = "Farm Age"
    ) = ob(EVOLUTION).copy(evolution = EvolutionScreen(age, next, rule, coins, cost, battle, p, p, won))

    private fun unit(x: Float, pr: UnitProfile, ready: Boolean = true, cost: Int = 10) =
        BattleUnit(TapPoint(x, .9f), ready, cost, pr)

    private fun battle(vararg u: BattleUnit, front: Float? = .5f, line: Boolean = true, food: Int = 20) =
        ob(BATTLE).copy(battleUnits = u.toList(), enemyFront = front, hasFrontline = line, foodMarker = food)

    private fun stats(d: Double, h: Double) = CombatStats(d, h)

    /** Battle [n] seen stable, its result, then home showing [next]. */
    private fun fight(n: Int, next: Int) {
        repeat(2) { f(ob(BATTLE).copy(battleNumber = n)) }
        repeat(2) { f(ob(RESULT)) }
        repeat(2) { f(ob(HOME).copy(battleNumber = next)) }
    }

    @Test fun purchasePrefersUnlockThenFoodThenCheapestUpgradeAndKeepsUnlockReserve() {
        val food = offer(FOOD_PRODUCTION, 30)
        val up = offer(UNIT_UPGRADE, 20, 1)
        val lock = offer(UNIT_UNLOCK, 500, 2)
        mapOf(
            shop(200, offer(UNIT_UNLOCK, 180, 3), offer(UNIT_UNLOCK, 150, 2), food, up)
                to "Odblokuj jednostkę 2 za 150 mon.",
            shop(399, lock, up, food) to "Ulepsz produkcję żywności za 30 mon.",
            shop(400, lock, up, food) to "Sprawdź statystyki jednostek lub wróć do bitwy.",
            // Untrusted: unlock of a shown slot, upgrade of a hidden one, food with a slot, twin rows.
            shop(
                100, offer(UNIT_UPGRADE, 60, 1), offer(UNIT_UPGRADE, 40, 2), offer(UNIT_UNLOCK, 10, 1),
                offer(UNIT_UPGRADE, 5, 3), offer(FOOD_PRODUCTION, 8, 2), food, offer(FOOD_PRODUCTION, 25),
                units = setOf(1, 2)
            ) to "Ulepsz jednostkę 2 za 40 mon.",
        ).forEach { (o, msg) -> assertEquals(msg, f(o)) }
    }

    @Test fun purchaseIsConfirmedByItsEffectOnTwoFramesAfterTheTap() {
        on("auto_menu")
        val buy = shop(200, offer(UNIT_UNLOCK, 150, 2))
        val bought = shop(50, offer(FOOD_PRODUCTION, 10), units = setOf(1, 2))
        val wrongPrice = shop(60, units = setOf(1, 2))
        val noUnit = shop(50, offer(UNIT_UNLOCK, 150, 2))
        f(buy); f(buy)
        listOf(bought, bought).forEach { assertEquals(WAIT, f(it)) } // before the gesture completed
        done()
        listOf(wrongPrice, wrongPrice, noUnit, noUnit, bought).forEach { assertEquals(WAIT, f(it)) }
        // Confirmed; one purchase per cycle, so the food offer is not bought.
        assertEquals("Sprawdź statystyki jednostki 1.", f(bought))
    }

    @Test fun tapNeedsTheSameActionOnTwoQuickFrames() {
        on("auto_menu")
        val home = ob(HOME).copy(startButton = p)
        val moved = ob(HOME).copy(startButton = TapPoint(.55f, .5f))
        f(home); f(home, 700); f(moved)
        assertEquals(0, sent())
        f(moved)
        assertEquals(1, sent())
    }

    @Test fun spawnIsConfirmedByFoodSpentOrTheUnitLeaving() {
        on("auto_battle")
        val spent = battle(unit(.2f, CAVEMAN), food = 10)
        f(battle(unit(.2f, CAVEMAN))); f(battle(unit(.2f, CAVEMAN))); done()
        assertEquals(WAIT, f(battle(unit(.2f, CAVEMAN))))
        assertEquals(WAIT, f(spent))
        assertEquals(SEND, f(spent))
        f(spent); done()
        val left = battle(unit(.2f, CAVEMAN, ready = false), food = 10)
        assertEquals(WAIT, f(left))
        assertEquals("Poczekaj na żywność.", f(left))
    }

    @Test fun unconfirmedTapPausesAutoAfterItsTimeoutUntilReset() {
        on("auto_battle", "auto_menu")
        val b = battle(unit(.2f, CAVEMAN))
        f(b); f(b)
        assertEquals(WAIT, f(b, 2399))
        assertEquals(SEND + PAUSED, f(b, 1))
        val home = ob(HOME).copy(startButton = p)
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

    @Test fun evolutionTriggersOnScreenVictoryOrEnoughCoins() {
        mapOf(
            evo(VICTORY_ONLY, won = true) to FARM,
            evo(COINS_OR_VICTORY, 500, 500) to FARM,
            evo(COINS_OR_VICTORY, 499, 500) to "Ewolucja kosztuje 500 mon. lub wymaga zwycięstwa.",
            evo(VICTORY_ONLY) to NEEDS_WIN,
        ).forEach { (o, msg) -> assertEquals(msg, f(o)) }
    }

    @Test fun recordedAndCachedVictoryNeedTheNextBattleNumberAfterAResult() {
        val victoryOnly = evo(VICTORY_ONLY)
        val unreadable = evo(EvolutionRule.UNKNOWN, battle = null)
        f(victoryOnly)
        assertEquals(NEEDS_WIN, f(victoryOnly)) // age verified, offer cached
        fight(3, 5)
        assertEquals(NEEDS_WIN, f(victoryOnly))
        assertEquals("Warunki ewolucji są nieczytelne.", f(unreadable))
        fight(3, 4)
        assertEquals(FARM, f(unreadable))
        assertEquals(FARM, f(victoryOnly))
    }

    @Test fun evolutionReserveKeepsCoinsWithin80PercentUntilTheyChange() {
        on("auto_menu", "auto_evolution")
        val food = offer(FOOD_PRODUCTION, 50)
        for (coins in 399L..400L) {
            adv.reset()
            val back = tap(evo(COINS_OR_VICTORY, coins, 500), shop(coins, food, units = emptySet()))
            assertEquals(if (coins < 400) FOOD50 else "Zachowaj monety na ewolucję.\nWróć do bitwy.", back)
        }
        assertEquals(FOOD50, f(shop(410, food, units = emptySet())))
    }

    @Test fun evolveIsConfirmedByTheNextAgeOnTwoFrames() {
        on("auto_menu", "auto_evolution")
        val e = evo(COINS_OR_VICTORY, 500, 500)
        val farm = evo(VICTORY_ONLY, age = "Farm Age", next = "Castle Age")
        f(e); f(e); done()
        assertEquals(WAIT, f(e))
        assertEquals(WAIT, f(farm))
        assertEquals("Epoka Farm Age. Wróć do ulepszeń.", f(farm))
    }

    @Test fun battleHoldsOrWaitsWithoutAReadyUnitOrNearEnemy() {
        val c = unit(.2f, CAVEMAN)
        mapOf(
            battle(c.copy(ready = false)) to "Poczekaj na żywność.",
            battle(c, front = null) to "Wstrzymaj rekrutację do nadejścia fali.",
            battle(c, front = .61f, line = false) to "Oszczędzaj żywność, aż wróg się zbliży.",
            battle(c, front = .6f, line = false) to SEND,
        ).forEach { (o, msg) -> assertEquals(msg, f(o)) }
    }

    @Test fun battlePicksBestScoringUnitFromRosterThenMatchups() {
        val shop = roster(stats(10.0, 100.0), stats(10.0, 100.0))
        f(shop); f(shop)
        val b = battle(unit(.2f, THROWER), unit(.4f, CAVEMAN))
        assertEquals("Wyślij jednostkę 1.", f(b)) // ranged favoured against a frontline
        assertEquals("Wyślij jednostkę 2.", f(b.copy(hasFrontline = false))) // melee otherwise
        on("auto_menu")
        for ((pr, enemy) in listOf(CAVEMAN to stats(10.0, 30.0), THROWER to stats(50.0, 100.0))) {
            val window = ob(UNIT_STATS).copy(unitStats = UnitStatsWindow(stats(10.0, 100.0), enemy, p, pr, CAVEMAN))
            tap(shop, window); f(window); f(window)
        }
        assertEquals("Wyślij jednostkę 2.", f(b)) // turns: caveman 10/3, thrower 2/10
    }

    @Test fun battleWaitsForFoodForAClearlyBetterUnitUpTo8Seconds() {
        val shop = roster(stats(10.0, 100.0), stats(10.0, 100.0), stats(40.0, 400.0))
        f(shop); f(shop)
        val b = battle(unit(.2f, CAVEMAN), unit(.4f, THROWER), unit(.6f, DINO, false, 50), front = .7f)
        val gather = "Zbieraj żywność na jednostkę 3."
        val send2 = "Wyślij jednostkę 2."
        f(b)
        assertEquals(gather, f(b))
        assertEquals(send2, f(b.copy(enemyFront = .69f)))
        assertEquals(send2, f(b.copy(foodMarker = 50)))
        repeat(37) { assertEquals(gather, f(b)) }
        assertEquals(send2, f(b))
    }

    @Test fun rewardAdviceComparesTheAdWithTheSampledCoinRate() {
        on("reward_advice")
        val result = { m: Double -> ob(RESULT).copy(reward = 100, rewardMultiplier = m) }
        repeat(2) { run ->
            repeat(16) { f(ob(BATTLE)) }
            f(result(3.0))
            val msg = f(result(3.0))
            if (run == 0) assertEquals("Odbierz zwykłą nagrodę.\nZbieram dane do porównania reklamy.", msg)
        }
        // 200 coins over 6.4 s; the ad adds (m - 1) * 100 coins.
        assertEquals("Kolejna bitwa da monety szybciej.", f(result(2.5)))
        assertEquals("Reklama się opłaca do 5 s łącznie.\nDecyzja należy do gracza.", f(result(2.5625)))
    }
}
