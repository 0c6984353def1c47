/*
 * Turns a stream of per-frame game observations into a status message and, when the user's
 * settings allow it, a single confirmed tap sent through GameTouchService. Each update call first
 * tracks frame continuity, scene stability, battle progress, the current age, the unit roster and
 * inspected stats, then asks advise for a scene-specific Decision. A tap already sent is held in
 * pending until later frames confirm its effect, it fails or it times out. A new tap is sent only
 * when the same action is advised on two quick, stable frames in a row. Shop-cycle flags, roster,
 * matchups and reward-rate samples persist across calls until reset clears them.
 */
package pl.meldenor.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

/** Coordinates observations into current recommendations and safe optional taps. */
class AdvisorCoordinator(
    context: Context,
    private val captureAllowsGestures: () -> Boolean
) {
    /**
     * Settings are read on every check, so turning a mode on or off takes effect on the next
     * frame.
     */
    private val preferences = context.getSharedPreferences("advisor_settings", Context.MODE_PRIVATE)
    /**
     * Modes whose tap failed or timed out; they stay paused until reset, or until the mode is
     * switched off in the settings.
     */
    private val pausedModes = mutableSetOf<Mode>()
    /**
     * The tap sent most recently, awaiting confirmation; while it is unresolved, update returns
     * before acting on new advice.
     */
    private var pending: Pending? = null
    /**
     * Holds at most MAX_RATE_SAMPLES battle reward and duration pairs, oldest first, for the
     * reward-rate estimate.
     */
    private val runs = ArrayDeque<Run>()
    private var battleStartedAt: Long? = null
    private var lastBattleFrameAt: Long? = null
    /**
     * Timestamp and frame size of the previous update, used to decide whether the current frame
     * continues the same stream.
     */
    private var frameAt: Long? = null
    private var frameSize: Pair<Int, Int>? = null
    /**
     * The action advised on the previous frame; a tap needs the same action on two consecutive
     * qualifying frames.
     */
    private var candidate: Action? = null
    private var lastScene: Scene = Scene.UNKNOWN
    /**
     * Consecutive quick frames showing the same scene, capped at STABLE_FRAMES; any slow or
     * changed frame resets it to 1.
     */
    private var sceneFrames = 0
    /**
     * Last scene that stayed put for STABLE_FRAMES, never UNKNOWN; a change of it triggers the
     * resets in trackScene.
     */
    private var stableScene: Scene = Scene.UNKNOWN
    /**
     * Flags for one shop cycle; resetShopCycle clears them when a battle becomes the stable scene.
     */
    private var shopVisited = false
    private var shopFinished = false
    private var purchaseCompleted = false
    private var evolutionChecked = false
    /**
     * Coins and cost seen on the evolution screen; while the shop still shows exactly these coins,
     * purchases are held back.
     */
    private var evolutionReserve: EvolutionBudget? = null
    private var evolvedThisCycle = false
    private var foodWait: FoodWait? = null
    /**
     * Profile id to readable player stats (or null), accepted only after two identical consecutive
     * shop readings.
     */
    private var roster: Map<String, CombatStats?>? = null
    private val inspectedSlots = mutableSetOf<Int>()
    private var inspection: Inspection? = null
    /**
     * Enemy matchups read from the stats window, keyed by the player's profile id.
     */
    private val matchups = mutableMapOf<String, Matchup>()
    /**
     * The previous frame's readings, kept so a value counts only once two consecutive frames
     * agree.
     */
    private var previousStats: UnitStatsWindow? = null
    private var previousRoster: Map<String, CombatStats?>? = null
    private var previousBattleNumber: Int? = null
    private var previousAge: String? = null
    private var knownAge: String? = null
    private var previousEvolutionOffer: EvolutionOffer? = null
    private var knownEvolutionOffer: EvolutionOffer? = null
    /**
     * Battle tracked in the known age; set to reachedResult on the result screen and turned into
     * lastWonBattle when the home screen shows the next number.
     */
    private var battleProgress: BattleProgress? = null
    /**
     * Highest battle number inferred as won in the current known age; cleared when a new age is
     * confirmed.
     */
    private var lastWonBattle: Int? = null

    /** Most recently verified age. */
    internal val currentAge: String? get() = knownAge

    /**
     * Handles one frame: returns the message to show and may start at most one tap. nowMs is
     * compared with SystemClock.elapsedRealtime values from tap completions, so it has to come
     * from that same clock.
     */
    fun update(observation: Observation, nowMs: Long): String {
        val frameGeometry = observation.width to observation.height
        val previousFrameAt = frameAt
        // A frame is quick when it has the same size as the previous one and arrives 1 to 650 ms
        // later. With the previous frame at 1000 and this one at 1500, the gap is 500, so it is
        // quick; a gap of 0 or 700 is not.
        val quickFrame = frameSize == frameGeometry &&
            previousFrameAt != null &&
            nowMs - previousFrameAt in 1..MAX_FRAME_GAP_MS
        frameAt = nowMs
        frameSize = frameGeometry
        val sameScene = lastScene == observation.scene
        // With STABLE_FRAMES at 2, the second quick frame of the same scene makes the scene
        // stable, and further frames keep the count at 2.
        sceneFrames = if (quickFrame && sameScene) {
            (sceneFrames + 1).coerceAtMost(STABLE_FRAMES)
        } else {
            1
        }
        lastScene = observation.scene
        trackBattleProgress(
            observation = observation,
            consecutiveScene = quickFrame && sameScene,
            nowMs = nowMs
        )
        // Modes switched off in the settings are no longer kept as paused.
        pausedModes.removeAll { !isEnabled(it) }
        // Run timing and scene transitions are driven only by stable scenes, so a single misread
        // frame cannot end a battle or a shop cycle.
        if (sceneFrames >= STABLE_FRAMES) {
            sampleRun(observation, nowMs)
            trackScene(observation.scene)
        }
        // Only quick-frame continuity is required here, not the same scene, because shop is null
        // on every other scene and that clears previousRoster anyway.
        observeRoster(
            shop = observation.upgradeShop.takeIf { observation.scene == Scene.UPGRADES },
            consecutiveScene = quickFrame
        )
        observeStats(observation, quickFrame)

        // Advice is computed before the pending tap is checked, so stillMatches can tell whether
        // that tap is still what this frame would advise.
        var result = advise(observation, nowMs)
        val unfinished = pending
        if (unfinished != null) {
            val stillMatches = quickFrame &&
                result.action?.matches(unfinished.action) == true &&
                unfinished.width == observation.width &&
                unfinished.height == observation.height &&
                isEnabled(unfinished.action)
            // Invalidation succeeds only while the dispatch is still QUEUED; once the gesture has
            // reserved it, the pending entry is kept and waits for its completion.
            val abandonedQueuedGesture = !stillMatches && unfinished.invalidateQueuedDispatch()
            val completion = unfinished.completion
            val dispatchResult = completion?.result
            // A queued tap that no longer matches, or a skipped gesture, is dropped without
            // pausing its mode.
            if (abandonedQueuedGesture || dispatchResult == GameTouchService.TapResult.SKIPPED) {
                pending = null
            } else if (
                dispatchResult == GameTouchService.TapResult.FAILED ||
                nowMs >= unfinished.expiresAt
            ) {
                // A failed or expired tap also pauses its mode, so automation stops until the
                // session is restarted.
                unfinished.invalidateQueuedDispatch()
                pending = null
                if (isEnabled(unfinished.action.mode)) {
                    pausedModes += unfinished.action.mode
                }
            } else {
                // Confirmation counts only frames after a reported completion, with the frame size
                // unchanged. completion is non-null here because dispatchResult is COMPLETED.
                val afterGesture = dispatchResult == GameTouchService.TapResult.COMPLETED &&
                    quickFrame &&
                    unfinished.width == observation.width &&
                    unfinished.height == observation.height &&
                    nowMs > completion.at
                // Once confirmed, the action's effect on the shop cycle is recorded and advice is
                // recomputed on this same frame, so the next action can start its two-frame
                // confirmation at once.
                if (unfinished.confirmed(observation, afterGesture)) {
                    pending = null
                    recordMenuAction(unfinished.action, nowMs)
                    result = advise(observation, nowMs)
                } else {
                    // While a tap is unresolved, no new candidate is recorded and no new tap is
                    // sent.
                    return "Sprawdzam wynik ruchu…"
                }
            }
        }

        // With nothing to do, the candidate is cleared, so the next action has to be confirmed
        // from scratch.
        val current = result.action ?: run {
            candidate = null
            return if (observation.scene in SHOP_SCENES && Mode.MENU in pausedModes) {
                "${result.message}\nAuto wstrzymane. Uruchom sesję ponownie."
            } else {
                result.message
            }
        }
        // The candidate is stored before the settings checks, so an action advised while its mode
        // is off still counts toward confirmation on the next frame.
        val previousCandidate = candidate
        candidate = current

        if (!isEnabled(current)) {
            return result.message
        }
        if (current.mode in pausedModes) {
            return "${result.message}\nAuto wstrzymane. Uruchom sesję ponownie."
        }
        if (!GameTouchService.isConnected) {
            return "${result.message}\nWłącz usługę ułatwień dostępu dla Auto."
        }
        // Requires a quick frame, a stable scene and a previous candidate that matches within the
        // tap tolerance.
        val confirmed = quickFrame &&
            sceneFrames >= STABLE_FRAMES &&
            previousCandidate != null &&
            previousCandidate.matches(current)
        if (!confirmed) {
            return result.message
        }

        // Battle spawns expire after 2400 ms and menu actions after 5000 ms; an expired pending
        // tap pauses its mode.
        val dispatching = Pending(
            action = current,
            width = observation.width,
            height = observation.height,
            startingFood = observation.foodMarker,
            expiresAt = nowMs + if (current.kind == Kind.SPAWN) {
                BATTLE_TIMEOUT_MS
            } else {
                MENU_TIMEOUT_MS
            }
        )
        pending = dispatching
        candidate = null
        // At dispatch time the entitled check re-reads capture permission and settings and
        // reserves the dispatch, so a pending entry already invalidated by update can no longer
        // claim the gesture.
        GameTouchService.tap(
            current.point,
            dispatching.width,
            dispatching.height,
            nowMs,
            entitled = { captureAllowsGestures() && isEnabled(current) && dispatching.reserveDispatch() },
            onDispatchComplete = { dispatching.completion = Completion(it, SystemClock.elapsedRealtime()) }
        ).also { requested ->
            if (!requested) {
                // A request that is refused is marked FAILED, so the next update pauses the mode
                // instead of waiting for the timeout.
                dispatching.completion = Completion(
                    GameTouchService.TapResult.FAILED,
                    SystemClock.elapsedRealtime()
                )
            }
        }
        return result.message
    }

    /**
     * Ends the session: an unsent queued tap is invalidated first, then all per-session tracking
     * is cleared; the stored settings are left as they are.
     */
    fun reset() {
        pending?.invalidateQueuedDispatch()
        pending = null
        pausedModes.clear()
        runs.clear()
        battleStartedAt = null
        lastBattleFrameAt = null
        frameAt = null
        frameSize = null
        candidate = null
        lastScene = Scene.UNKNOWN
        sceneFrames = 0
        stableScene = Scene.UNKNOWN
        resetShopCycle()
        clearRoster()
        previousBattleNumber = null
        previousAge = null
        knownAge = null
        previousEvolutionOffer = null
        knownEvolutionOffer = null
        battleProgress = null
        lastWonBattle = null
    }

    /**
     * A missing key reads as false, so every mode is off until it is enabled in the settings.
     */
    private fun isEnabled(mode: Mode) = preferences.getBoolean(mode.setting, false)

    /**
     * Evolution-related actions additionally need the auto_evolution setting.
     */
    private fun isEnabled(action: Action): Boolean {
        return isEnabled(action.mode) && (!action.kind.needsEvolution || isAutoEvolutionEnabled())
    }

    private fun isAutoEvolutionEnabled() =
        preferences.getBoolean("auto_evolution", false)

    /**
     * Picks the Decision for the observed scene. Not free of side effects: battle advice can start
     * a food wait, and update may call this twice on one frame.
     */
    private fun advise(observation: Observation, nowMs: Long): Decision = when (observation.scene) {
        Scene.UNKNOWN -> Decision("Rozpoznaję ekran gry…")
        Scene.HOME -> {
            // The shop is opened once per cycle before battle, and only with menu automation on;
            // after that the start button is advised.
            if (!shopVisited && observation.upgradesTab != null && isEnabled(Mode.MENU)) {
                Decision(
                    "Sprawdź ulepszenia przed bitwą.",
                    Action(Kind.OPEN_UPGRADES, observation.upgradesTab)
                )
            } else {
                Decision(
                    "Rozpocznij bitwę.",
                    observation.startButton?.let { Action(Kind.START, it) }
                )
            }
        }

        Scene.BATTLE -> adviseBattle(observation, nowMs)
        Scene.UPGRADES -> adviseShop(observation)
        Scene.UNIT_STATS -> adviseStats(observation.unitStats, nowMs)
        Scene.EVOLUTION -> adviseEvolution(observation.evolution)
        Scene.RESULT -> adviseReward(observation)
    }

    /**
     * Priorities in the shop: check the evolution screen once, then buy one upgrade, then inspect
     * each unit slot's stats, then return to battle.
     */
    private fun adviseShop(observation: Observation): Decision {
        // Without a readable shop snapshot there is only advice text and no action.
        val snapshot = observation.upgradeShop
            ?: return if (observation.foodUpgradeAvailable) {
                Decision("Rozważ szybszą produkcję żywności.")
            } else {
                Decision("Zbieraj monety na kolejne ulepszenie.")
            }

        val menuAuto = isEnabled(Mode.MENU)
        val autoEvolution = menuAuto && isAutoEvolutionEnabled()
        // The evolution tab is opened at most once per cycle, and only before any purchase or
        // stats inspection in that cycle.
        snapshot.evolutionTab?.let { evolutionTab ->
            if (
                autoEvolution &&
                !evolutionChecked &&
                !shopFinished &&
                !purchaseCompleted &&
                inspectedSlots.isEmpty()
            ) {
                return Decision(
                    message = "Sprawdź warunki ewolucji.",
                    action = Action(Kind.OPEN_EVOLUTION, evolutionTab)
                )
            }
        }
        // Coins are kept for evolution only while the shop still shows exactly the coin count
        // recorded when leaving the evolution screen.
        val preserveForEvolution = autoEvolution &&
            evolutionReserve?.let { snapshot.coins == it.coins } == true

        // Without menu automation a purchase is still suggested as text; with it, at most one
        // purchase is made per cycle.
        val purchase = if (menuAuto && (purchaseCompleted || shopFinished || preserveForEvolution)) {
            null
        } else {
            choosePurchase(snapshot)
        }

        purchase?.let { (point, proposed) ->
            val name = when (proposed.kind) {
                UpgradeKind.FOOD_PRODUCTION -> "Ulepsz produkcję żywności"
                UpgradeKind.UNIT_UNLOCK -> "Odblokuj jednostkę ${proposed.slot}"
                UpgradeKind.UNIT_UPGRADE -> "Ulepsz jednostkę ${proposed.slot}"
            }
            return Decision(
                message = "$name za ${proposed.cost} mon.",
                action = Action(
                    kind = Kind.BUY,
                    point = point,
                    slot = proposed.slot,
                    purchase = proposed
                )
            )
        }

        if (menuAuto && !shopFinished) {
            val shortage = if (preserveForEvolution) "Zachowaj monety na ewolucję.\n" else ""
            // Unit slots 1 to 3 are inspected in the comparator's order, each once per cycle.
            val inspectSlot = snapshot.unitInfo.entries
                .sortedWith(ShopEntryKeyComparator())
                .firstOrNull { (slot, _) -> slot in UNIT_SLOTS && slot !in inspectedSlots }
            if (inspectSlot != null) {
                val profile = snapshot.unitProfiles[inspectSlot.key]?.inCurrentAge()
                // The profile id is passed on only when no other slot shows the same profile, so
                // the later stats reading can be tied to one unit.
                val profileId = profile?.id?.takeIf { id ->
                    snapshot.unitProfiles.values.count { it.id == id } == 1
                }
                return Decision(
                    "${shortage}Sprawdź statystyki jednostki ${inspectSlot.key}.",
                    Action(
                        kind = Kind.OPEN_STATS,
                        point = inspectSlot.value,
                        slot = inspectSlot.key,
                        profileId = profileId
                    )
                )
            }

            // After every slot has been inspected, the advice is to go back to battle; the action
            // is null when no battle tab was found.
            return Decision(
                message = "${shortage}Wróć do bitwy.",
                action = snapshot.battleTab?.let { Action(Kind.RETURN_HOME, it) }
            )
        }

        // Reached when menu automation is off or the shop cycle is already finished.
        return Decision("Sprawdź statystyki jednostek lub wróć do bitwy.")
    }

    /**
     * Decides whether to evolve, using a victory the screen shows, a victory recorded by
     * trackBattleProgress, a cached offer or enough coins, and otherwise returns to the shop
     * carrying a coin reserve.
     */
    private fun adviseEvolution(snapshot: EvolutionScreen?): Decision {
        if (snapshot == null) {
            return Decision("Odczytuję warunki ewolucji…")
        }
        val menuAuto = isEnabled(Mode.MENU)
        val autoEvolution = menuAuto && isAutoEvolutionEnabled()
        val current = snapshot.currentAge.normalizedAge()
        val transition = snapshot.ageTransition()
        // Negative coins, non-positive costs and non-positive battle numbers are treated as
        // unreadable.
        val coins = snapshot.coins?.takeIf { it >= 0 }
        val price = snapshot.cost?.takeIf { it > 0 }
        val battleRequirement = snapshot.requiredBattle?.takeIf { it > 0 }
        // A coin budget exists only under the coins-or-victory rule, with coins, price and battle
        // requirement all readable.
        val budget = if (
            transition != null &&
            snapshot.rule == EvolutionRule.COINS_OR_VICTORY &&
            coins != null &&
            price != null &&
            battleRequirement != null
        ) {
            EvolutionBudget(transition, coins, price)
        } else {
            null
        }
        // A cached offer stands in while the screen's rule cannot be read.
        val earlierOffer = knownEvolutionOffer
            ?.takeIf { cached ->
                snapshot.rule == EvolutionRule.UNKNOWN &&
                    transition?.matches(cached.transition) == true &&
                    (snapshot.requiredBattle == null || snapshot.requiredBattle == cached.requiredBattle)
            }
        // The cached offer's battle requirement takes precedence over the one read from the
        // screen.
        val requiredBattle = earlierOffer?.requiredBattle ?: battleRequirement
        // With requiredBattle 5 and lastWonBattle 6 in the known age, the victory counts as
        // recorded; with lastWonBattle 4 it does not.
        val recordedVictory = current.matchesEvolutionAge(knownAge) &&
            requiredBattle != null &&
            lastWonBattle?.let { it >= requiredBattle } == true
        // Triggers are tried in order: the on-screen victory, a recorded victory, then enough
        // coins.
        val attempt = when {
            transition == null -> null
            // Without a recognizable rule, one cache-confirmed victory is the only valid jump.
            snapshot.rule == EvolutionRule.UNKNOWN -> {
                earlierOffer?.takeIf { recordedVictory }?.let {
                    EvolutionAttempt(
                        transition = transition,
                        rule = it.rule,
                        trigger = EvolutionTrigger.CACHED_VICTORY,
                        battle = it.requiredBattle
                    )
                }
            }
            snapshot.victoryUnlocked -> {
                EvolutionAttempt(
                    transition = transition,
                    rule = snapshot.rule,
                    trigger = EvolutionTrigger.SCREEN_VICTORY,
                    battle = battleRequirement
                )
            }
            recordedVictory -> {
                EvolutionAttempt(
                    transition = transition,
                    rule = snapshot.rule,
                    trigger = EvolutionTrigger.RECORDED_VICTORY,
                    battle = battleRequirement
                )
            }
            budget != null && budget.coins >= budget.cost -> {
                EvolutionAttempt(
                    transition = transition,
                    rule = snapshot.rule,
                    trigger = EvolutionTrigger.COINS,
                    battle = battleRequirement,
                    budget = budget
                )
            }
            else -> null
        }
        // Evolution is advised at most once per cycle, and only when an evolve button was found.
        if (!evolvedThisCycle && attempt != null && snapshot.evolveButton != null) {
            // Ages prefixed "shape:" are not shown by name in the message.
            val nextAge = attempt.transition.next.takeUnless { it.startsWith("shape:") }
            return Decision(
                message = if (nextAge == null) {
                    "Przejdź do następnej epoki."
                } else {
                    "Przejdź do epoki $nextAge."
                },
                action = Action(Kind.EVOLVE, snapshot.evolveButton, evolution = attempt)
            )
        }

        // Keeps the budget as a reserve when coins reach cost minus a fifth of the cost in integer
        // division: for cost 1000, 800 coins or more keep it, so the shop will not spend them.
        val reserve = budget?.takeIf {
            !evolvedThisCycle &&
                attempt == null &&
                it.coins >= it.cost - it.cost / 5
        }
        return Decision(
            message = when {
                evolvedThisCycle -> current
                    ?.takeUnless { it.startsWith("shape:") }
                    ?.let { "Epoka $it. Wróć do ulepszeń." }
                    ?: "Nowa epoka. Wróć do ulepszeń."
                transition == null || snapshot.rule == EvolutionRule.UNKNOWN ->
                    "Warunki ewolucji są nieczytelne."
                snapshot.rule == EvolutionRule.VICTORY_ONLY ->
                    "Ewolucja wymaga zwycięstwa w bitwie."
                budget != null -> "Ewolucja kosztuje ${budget.cost} mon. lub wymaga zwycięstwa."
                else -> "Sprawdź koszt lub warunek zwycięstwa na ekranie ewolucji."
            },
            action = snapshot.upgradesTab?.takeIf { autoEvolution }?.let {
                Action(Kind.RETURN_UPGRADES, it, evolutionBudget = reserve)
            }
        )
    }

    /**
     * Chooses one upgrade to buy and records the coins, price and old values that Purchase.effect
     * later uses to verify the purchase.
     */
    private fun choosePurchase(shop: UpgradeShop): Pair<TapPoint, Purchase>? {
        val coins = shop.coins?.takeIf { it >= 0 } ?: return null
        // An offer is trusted only when its slot fits its kind: no slot for food, an unlock for a
        // slot 1 to 3 not yet shown as a unit, an upgrade for a slot already shown.
        val trustedOffers = shop.offers.filter { offer ->
            when (offer.kind) {
                UpgradeKind.FOOD_PRODUCTION -> offer.slot == null
                UpgradeKind.UNIT_UNLOCK -> offer.slot in UNIT_SLOTS &&
                    offer.slot !in shop.unitInfo &&
                    offer.slot !in shop.playerStats
                UpgradeKind.UNIT_UPGRADE -> offer.slot in UNIT_SLOTS &&
                    (offer.slot in shop.unitInfo || offer.slot in shop.playerStats)
            }
        }
        // Buyable offers need a buy button, a price from 1 up to the coins held, and no other
        // offer of the same kind and slot.
        val purchasable = trustedOffers.filter { offer ->
            offer.buyButton != null &&
                offer.price in 1..coins &&
                shop.offers.count { it.kind == offer.kind && it.slot == offer.slot } == 1
        }
        val nextUnlockCost = trustedOffers
            .filter { it.kind == UpgradeKind.UNIT_UNLOCK }
            .mapNotNull { it.price?.takeIf { price -> price > 0 } }
            .minOrNull()
        // Saves coins when they are within a fifth of the cheapest unlock. With 450 coins and an
        // unlock at 500, 450 >= 400, so nothing is bought; with 350 coins food production is
        // bought.
        val shouldReserve = nextUnlockCost?.let { coins >= it - it / 5 } == true
        // Order: cheapest affordable unlock; otherwise nothing while saving; otherwise food
        // production; otherwise the cheapest unit upgrade.
        val selected = purchasable.filter { it.kind == UpgradeKind.UNIT_UNLOCK }
            .minByOrNull { requireNotNull(it.price) }
            ?: if (shouldReserve) {
                null
            } else {
                purchasable.firstOrNull { it.kind == UpgradeKind.FOOD_PRODUCTION }
                    ?: purchasable.filter { it.kind == UpgradeKind.UNIT_UPGRADE }
                        .minByOrNull { requireNotNull(it.price) }
            }
            ?: return null
        val slot = selected.slot
        // Old stats and production are captured only when readable and relevant to the chosen
        // kind, for comparison after the purchase.
        val oldStats = slot?.let(shop.playerStats::get)
            ?.takeIf { selected.kind == UpgradeKind.UNIT_UPGRADE && it.isReadable() }
        val oldProduction = shop.production.takeIf {
            selected.kind == UpgradeKind.FOOD_PRODUCTION && it.isPositive()
        }
        // buyButton and price are non-null here because the purchasable filter required them.
        return requireNotNull(selected.buyButton) to Purchase(
            selected.kind,
            selected.slot,
            coins,
            requireNotNull(selected.price),
            oldProduction,
            oldStats
        )
    }

    /**
     * Shows both units' stats once they are readable. Closing is offered only during an inspection
     * that has been read or has passed its timeout.
     */
    private fun adviseStats(snapshot: UnitStatsWindow?, nowMs: Long): Decision {
        val activeInspection = inspection
        val closeAction = snapshot?.closeButton
            ?.takeIf { activeInspection != null && (activeInspection.read || nowMs >= activeInspection.expiresAt) }
            ?.let { Action(Kind.CLOSE_STATS, it, slot = activeInspection?.slot) }
        val player = snapshot?.player
        val enemy = snapshot?.enemy
        return when {
            player != null && enemy != null && player.isReadable() && enemy.isReadable() -> {
                Decision(
                    message = "Gracz  ${player.damage} obraż. · ${player.health} PŻ\n" +
                        "Wróg   ${enemy.damage} obraż. · ${enemy.health} PŻ",
                    action = closeAction
                )
            }

            else -> Decision("Odczytuję statystyki jednostki…", closeAction)
        }
    }

    /**
     * Called only for stable scenes. Visiting flags are set on every call; the resets below run
     * only when the stable scene changes.
     */
    private fun trackScene(scene: Scene) {
        if (scene == Scene.UPGRADES && isEnabled(Mode.MENU)) {
            shopVisited = true
        }
        if (scene == Scene.EVOLUTION && isEnabled(Mode.MENU) && isAutoEvolutionEnabled()) {
            evolutionChecked = true
        }
        if (scene == Scene.UNKNOWN || scene == stableScene) return

        stableScene = scene
        when (scene) {
            Scene.HOME, Scene.UPGRADES, Scene.EVOLUTION -> {
                inspection = null
                previousStats = null
            }

            // A battle becoming stable starts a new shop cycle.
            Scene.BATTLE -> resetShopCycle()
            // The result screen clears the roster so the next shop visit reads units and matchups
            // afresh.
            Scene.RESULT -> clearRoster()
            else -> Unit
        }
    }

    /**
     * Runs on every frame. It confirms the current age from two agreeing evolution frames, caches
     * an offer seen on two consecutive frames, and infers won battles from the battle, result,
     * home sequence.
     */
    private fun trackBattleProgress(
        observation: Observation,
        consecutiveScene: Boolean,
        nowMs: Long
    ) {
        val evolution = observation.evolution.takeIf { observation.scene == Scene.EVOLUTION }
        val age = evolution?.currentAge.normalizedAge()
        val battleNumber = observation.battleNumber?.takeIf { it > 0 }
        val stableAge = age
            ?.takeIf { consecutiveScene && previousAge.matchesEvolutionAge(age) }
        val stableBattle = battleNumber
            ?.takeIf { consecutiveScene && previousBattleNumber == battleNumber }
        previousAge = age
        previousBattleNumber = battleNumber
        // Any readable age that differs from the known one drops the roster at once, even before
        // the new age is confirmed.
        if (age != null && knownAge?.let { !age.matchesEvolutionAge(it) } == true) {
            clearRoster()
        }
        // A newly confirmed age resets all age-scoped state: the cached offer, won battle,
        // progress, inspected slots and roster.
        if (stableAge != null && !stableAge.matchesEvolutionAge(knownAge)) {
            knownAge = stableAge
            knownEvolutionOffer = null
            lastWonBattle = null
            battleProgress = null
            inspectedSlots.clear()
            clearRoster()
        }

        val offer = evolution?.recognizedOffer()
        // An offer is cached only when two consecutive frames show the same offer and its current
        // age matches the known age.
        if (consecutiveScene && offer != null) {
            previousEvolutionOffer
                ?.takeIf { it.matches(offer) && knownAge.matchesEvolutionAge(offer.transition.current) }
                ?.let { knownEvolutionOffer = offer }
        }
        previousEvolutionOffer = offer

        // Progress lapses when it was last seen 3500 ms ago or more, or at the same or a later
        // timestamp.
        battleProgress = battleProgress
            ?.takeIf { nowMs - it.lastSeenAt in 1..MAX_RESULT_GAP_MS }
        battleProgress = when {
            !consecutiveScene -> battleProgress
            observation.scene == Scene.UNKNOWN -> battleProgress
            // On the home screen, before the battle number is stable, only progress that reached a
            // result is kept, waiting for the number.
            observation.scene == Scene.HOME && stableBattle == null -> {
                battleProgress?.takeIf { it.reachedResult }
            }
            // If battle 4 reached its result and home then shows battle 5, battle 4 is recorded as
            // won; if home shows 4 again, nothing is recorded. Either way the progress ends here.
            observation.scene == Scene.HOME -> {
                battleProgress
                    ?.takeIf {
                        it.reachedResult &&
                            knownAge.matchesEvolutionAge(it.age) &&
                            stableBattle == it.number + 1
                    }
                    ?.let { lastWonBattle = maxOf(lastWonBattle ?: 0, it.number) }
                null
            }
            // Each stable battle frame in a known age starts fresh progress with the current time;
            // otherwise unfinished progress is kept while the number is unreadable or unchanged.
            observation.scene == Scene.BATTLE -> {
                knownAge?.let { trustedAge ->
                    stableBattle?.let { current ->
                        BattleProgress(trustedAge, current, nowMs)
                    }
                } ?: battleProgress?.takeIf { active ->
                    !active.reachedResult &&
                        (battleNumber == null || battleNumber == active.number)
                }
            }
            // A result counts only if the stable scene was still the battle, or if it was already
            // counted; it refreshes lastSeenAt.
            observation.scene == Scene.RESULT -> {
                battleProgress
                    ?.takeIf { stableScene == Scene.BATTLE || it.reachedResult }
                    ?.copy(lastSeenAt = nowMs, reachedResult = true)
            }
            else -> null
        }
    }

    /**
     * Drops everything derived from the unit roster: roster, matchups, inspection, stats readings
     * and the food wait.
     */
    private fun clearRoster() {
        roster = null
        previousRoster = null
        matchups.clear()
        inspection = null
        previousStats = null
        foodWait = null
    }

    /**
     * Starts a new shop cycle, so the shop, evolution check and stats inspections are done again.
     */
    private fun resetShopCycle() {
        shopVisited = false
        shopFinished = false
        purchaseCompleted = false
        evolutionChecked = false
        evolutionReserve = null
        evolvedThisCycle = false
        inspectedSlots.clear()
        inspection = null
        previousStats = null
        foodWait = null
    }

    /**
     * Applies a confirmed menu action to the cycle state; battle spawns change nothing here.
     */
    private fun recordMenuAction(action: Action, nowMs: Long) {
        when (action.kind) {
            Kind.OPEN_STATS -> {
                val slot = requireNotNull(action.slot)
                inspectedSlots += slot
                // An older matchup for the inspected profile is dropped so only the fresh reading
                // is used.
                action.profileId?.let(matchups::remove)
                inspection = Inspection(slot, action.profileId, nowMs + STATS_TIMEOUT_MS)
            }

            Kind.CLOSE_STATS -> {
                inspection = null
                previousStats = null
            }

            // After a purchase, matchups and inspections are cleared so the changed units are read
            // again.
            Kind.BUY -> {
                purchaseCompleted = true
                matchups.clear()
                inspectedSlots.clear()
            }
            Kind.OPEN_EVOLUTION -> evolutionChecked = true
            Kind.RETURN_UPGRADES -> evolutionReserve = action.evolutionBudget
            // Evolving clears the roster and lets the new age's shop be used for purchases and
            // inspections again.
            Kind.EVOLVE -> {
                evolutionChecked = true
                evolvedThisCycle = true
                evolutionReserve = null
                shopFinished = false
                purchaseCompleted = false
                inspectedSlots.clear()
                clearRoster()
            }
            // Returning to battle ends the shop cycle until the next stable battle resets it.
            Kind.RETURN_HOME -> {
                shopVisited = true
                shopFinished = true
            }
            else -> Unit
        }
    }

    /**
     * Builds profile id to readable stats from slots 1 to 3 that show a unit in the current age;
     * ids shown in more than one slot are dropped. A changed reading discards the roster and its
     * matchups, and a roster is accepted only when two consecutive frames give the same reading.
     */
    private fun observeRoster(shop: UpgradeShop?, consecutiveScene: Boolean) {
        if (shop == null) {
            previousRoster = null
            return
        }
        val observed = shop.unitProfiles
            .filterKeys { it in UNIT_SLOTS && it in shop.unitInfo }
            .mapValues { (_, profile) -> profile.inCurrentAge() }
            .entries
            .filter { it.value != null }
            .groupBy({ it.value!!.id }, { it.key })
            .mapNotNull { (profileId, slots) ->
                slots.singleOrNull()?.let { slot ->
                    val stats = shop.playerStats[slot]?.takeIf { it.isReadable() }
                    profileId to stats
                }
            }
            .toMap()
        if (roster != null && roster != observed) {
            matchups.clear()
            roster = null
        }
        if (consecutiveScene && previousRoster == observed) {
            roster = observed
        }
        previousRoster = observed
    }

    /**
     * With no known age every profile passes.
     */
    private fun UnitProfile.inCurrentAge(): UnitProfile? = takeIf {
        knownAge == null || it.age == knownAge
    }

    /**
     * During an inspection, two consecutive identical readable stats windows mark it read. A
     * matchup is stored only when the window's player profile is the inspected one, belongs to the
     * roster and the enemy profile is known.
     */
    private fun observeStats(observation: Observation, consecutiveScene: Boolean) {
        val active = inspection
        val samples = observation.unitStats
            ?.takeIf { observation.scene == Scene.UNIT_STATS }
            ?.takeIf {
                val player = it.player
                val enemy = it.enemy
                active != null && player != null && enemy != null && player.isReadable() && enemy.isReadable()
            }
        if (active != null && consecutiveScene && samples != null && samples == previousStats) {
            active.read = true
            val player = samples.playerProfile?.inCurrentAge()?.id
            val enemy = samples.enemyProfile
            if (
                player != null &&
                player == active.profileId &&
                roster?.containsKey(player) == true &&
                enemy != null
            ) {
                matchups[player] = Matchup(requireNotNull(samples.player), requireNotNull(samples.enemy), enemy)
            }
        }
        previousStats = samples
    }

    /**
     * Chooses which ready unit to spawn, sorted left to right by center x, or holds back when
     * nothing is ready, no enemy front is seen, or there is no frontline and the front is beyond
     * APPROACH_POINT.
     */
    private fun adviseBattle(observation: Observation, nowMs: Long): Decision {
        val units = observation.battleUnits.sortedWith(BattleUnitCenterXComparator())
        val readyUnits = units.filter(BattleUnit::ready)
        if (readyUnits.isEmpty()) {
            return Decision("Poczekaj na żywność.")
        }
        val enemyFront = observation.enemyFront
            ?: return Decision("Wstrzymaj rekrutację do nadejścia fali.")
        if (!observation.hasFrontline && enemyFront > APPROACH_POINT) {
            return Decision("Oszczędzaj żywność, aż wróg się zbliży.")
        }

        val scores = scoreUnits(units, units, observation.hasFrontline)
        // Without scores for every unit, only the ready units are scored, and waiting for food is
        // never considered.
        val readyScores = scores ?: scoreUnits(units, readyUnits, observation.hasFrontline)
        // maxByOrNull keeps the first of equal scores, so ties go to the rightmost unit with a
        // frontline and the leftmost without; with no scores at all, that end's unit is chosen.
        val choice = (if (observation.hasFrontline) readyUnits.asReversed() else readyUnits)
            .maxByOrNull { readyScores?.get(it) ?: 0.0 }
            ?: return Decision("Poczekaj na żywność.")
        val waiting = scores?.let {
            waitingTarget(
                units = units,
                scores = it,
                ready = choice,
                observation = observation,
                enemyFront = enemyFront,
                nowMs = nowMs
            )
        }
        if (waiting != null) {
            return Decision("Zbieraj żywność na jednostkę $waiting.")
        }
        // The slot shown to the player is the 1-based position in left-to-right order.
        val slot = units.indexOf(choice) + 1
        return Decision(
            if (units.size == 1) {
                "Wyślij gotową jednostkę."
            } else {
                "Wyślij jednostkę $slot."
            },
            Action(Kind.SPAWN, choice.center, slot, profileId = choice.profile?.inCurrentAge()?.id)
        )
    }

    /**
     * Returns the slot of a higher-scored unit that is not ready yet, to save food for it, or null
     * to spawn now. The wait lasts 8000 ms for a known cost and 2000 ms for an unknown one.
     */
    private fun waitingTarget(
        units: List<BattleUnit>,
        scores: Map<BattleUnit, Double>,
        ready: BattleUnit,
        observation: Observation,
        enemyFront: Float,
        nowMs: Long
    ): Int? {
        val target = units.maxByOrNull(scores::getValue) ?: return null
        // A ready best unit ends any wait in progress.
        if (target.ready) {
            foodWait = null
            return null
        }
        // Wait only while the enemy is still far and the reserve scores clearly higher.
        if (
            sceneFrames < STABLE_FRAMES ||
            !observation.hasFrontline ||
            enemyFront < SAFE_RESERVE_POINT ||
            scores.getValue(target) < scores.getValue(ready) * MIN_RESERVE_ADVANTAGE
        ) {
            return null
        }
        val food = observation.foodMarker?.takeIf { it >= 0 } ?: return null
        val profileId = target.profile?.id ?: return null
        val waitLimit = target.foodCost?.also {
            // Already affordable, so there is nothing to wait for.
            if (it <= food) return null
        }?.let { MAX_FOOD_WAIT_MS } ?: run {
            // With an unknown cost, wait briefly only when every unit has a recorded matchup.
            if (units.any { it.profile?.id !in matchups }) return null
            UNKNOWN_COST_WAIT_MS
        }
        val targetSlot = units.indexOf(target) + 1
        // The wait timer starts with the first frame for a target profile and keeps running while
        // the target stays the same; once it runs out this returns null until the target changes.
        val wait = foodWait?.takeIf { it.profileId == profileId }
            ?: FoodWait(profileId, nowMs).also { foodWait = it }
        return targetSlot.takeIf { nowMs - wait.startedAt < waitLimit }
    }

    /**
     * Scores units for spawning, or returns null when the roster is missing, units are not
     * strictly ordered by x, or a choice's profile is unknown, absent from the roster or shown on
     * more than one unit. Any non-finite score also gives null.
     */
    private fun scoreUnits(
        units: List<BattleUnit>,
        choices: List<BattleUnit>,
        hasFrontline: Boolean
    ): Map<BattleUnit, Double>? {
        val modelledRoster = roster ?: return null
        if (units.zipWithNext().any { (left, right) -> left.center.x >= right.center.x }) return null
        val profiles = choices.map { unit ->
            unit.profile?.inCurrentAge()?.takeIf { modelledRoster.containsKey(it.id) } ?: return null
        }
        if (profiles.any { profile ->
                units.count { it.profile?.id == profile.id } != 1
            }
        ) return null
        // The duel ratio is used only when every choice has a matchup, so all scores in one row
        // come from the same formula.
        val fullyMatchedRow = profiles.all { it.id in matchups }
        return choices.zip(profiles).associate { (unit, profile) ->
            val own = matchups[profile.id]?.player ?: modelledRoster[profile.id] ?: return null
            val matchup = if (fullyMatchedRow) matchups[profile.id] else null
            // Role, area and counter multipliers against an observed front.
            val roleBias = when {
                hasFrontline && profile.range == AttackRange.RANGED -> 1.25
                !hasFrontline && profile.range == AttackRange.MELEE -> 1.2
                else -> 1.0
            }
            val areaBias = if (hasFrontline && profile.hitPattern == HitPattern.AREA) 1.12 else 1.0
            val counterBias = when {
                hasFrontline &&
                    profile.range == AttackRange.RANGED &&
                    matchup?.enemyProfile?.range == AttackRange.MELEE -> 1.1
                hasFrontline &&
                    profile.range == AttackRange.MELEE &&
                    matchup?.enemyProfile?.hitPattern == HitPattern.AREA -> 0.9
                else -> 1.0
            }
            unit to run {
                val base = if (matchup != null) {
                    // With own health 100 against enemy damage 30, the unit survives 4 turns; with
                    // enemy health 90 against own damage 40, it wins in 3 turns, so base is 4/3 ≈
                    // 1.33.
                    val turnsSurvived = ceil(own.health / matchup.enemy.damage)
                    val turnsToWin = ceil(matchup.enemy.health / own.damage)
                    turnsSurvived / turnsToWin
                } else {
                    // Without complete matchups, favor balanced readable strength.
                    sqrt(own.damage) * sqrt(own.health)
                }
                base * roleBias * areaBias * counterBias
            }
        }.takeIf { values ->
            values.values.all { it.isFinite() }
        }
    }

    /**
     * Compares the reward multiplier offered by an ad with the coin rate of recent battles; with
     * reward advice off the basic reward is collected.
     */
    private fun adviseReward(observation: Observation): Decision {
        val collect = observation.basicRewardButton?.let { Action(Kind.COLLECT, it) }
        if (!preferences.getBoolean("reward_advice", false)) {
            return Decision("Odbierz zwykłą nagrodę.", collect)
        }

        val reward = observation.reward
        val multiplier = observation.rewardMultiplier
        if (
            runs.size < MIN_RATE_SAMPLES ||
            reward == null ||
            multiplier == null ||
            multiplier <= 1.0
        ) {
            return Decision(
                message = "Odbierz zwykłą nagrodę.\nZbieram dane do porównania reklamy.",
                action = collect
            )
        }

        val coins = runs.sumOf { it.reward }
        val milliseconds = runs.sumOf { it.durationMs }
        // Durations are at least 3000 ms each and at least two runs are required, so the divisor
        // is positive.
        val perSecond = coins * 1_000.0 / milliseconds
        if (perSecond <= 0.0 || !multiplier.isFinite()) {
            return Decision("Odbierz zwykłą nagrodę.", collect)
        }
        // The extra coins from the multiplier, expressed as seconds of battling. With reward 100
        // and multiplier 3, the extra is 200 coins; at 600 coins per 120000 ms, or 5 per second,
        // that is 40 s.
        val waitSeconds = ((multiplier - 1.0) * reward / perSecond).toInt()
        return if (waitSeconds < MIN_AD_SECONDS) {
            Decision("Kolejna bitwa da monety szybciej.", collect)
        } else {
            // A worthwhile ad yields no action, so the choice is left to the player.
            Decision(
                "Reklama się opłaca do ${waitSeconds.coerceAtMost(999)} s łącznie.\n" +
                    "Decyzja należy do gracza."
            )
        }
    }

    /**
     * Called only for stable scenes: times each battle from its first stable frame and records
     * reward and duration on the result screen.
     */
    private fun sampleRun(observation: Observation, nowMs: Long) {
        when (observation.scene) {
            Scene.UNKNOWN -> Unit
            Scene.HOME, Scene.UPGRADES, Scene.UNIT_STATS, Scene.EVOLUTION -> {
                battleStartedAt = null
                lastBattleFrameAt = null
            }

            Scene.BATTLE -> {
                // A battle gap over 3500 ms restarts the timing as a new battle.
                if (battleStartedAt == null || lastBattleFrameAt?.let { nowMs - it > MAX_RESULT_GAP_MS } == true) {
                    battleStartedAt = nowMs
                }
                lastBattleFrameAt = nowMs
            }
            Scene.RESULT -> {
                val started = battleStartedAt
                val lastSeen = lastBattleFrameAt
                val reward = observation.reward
                // Until a reward is readable, the start time is kept, so a later result frame can
                // still record the run.
                if (
                    started != null &&
                    lastSeen != null &&
                    reward != null
                ) {
                    val duration = nowMs - started
                    // A run counts only when it lasted at least 3000 ms, the battle was seen at
                    // most 3500 ms before and the reward is non-negative; the start is cleared
                    // either way, so each battle is recorded at most once.
                    if (
                        duration >= MIN_RUN_MS &&
                        nowMs - lastSeen <= MAX_RESULT_GAP_MS &&
                        reward >= 0
                    ) {
                        if (runs.size == MAX_RATE_SAMPLES) runs.removeFirst()
                        runs.addLast(Run(reward, duration))
                    }
                    battleStartedAt = null
                }
            }
        }
    }

    /**
     * A sent tap and its confirmation state. The dispatch moves from QUEUED to RESERVED when the
     * gesture claims it, or to INVALIDATED when update abandons it; both use compare-and-set, so
     * only one transition succeeds.
     */
    private class Pending(
        val action: Action,
        val width: Int,
        val height: Int,
        val startingFood: Int?,
        val expiresAt: Long
    ) {
        private val dispatch = AtomicReference(Dispatch.QUEUED)
        @Volatile
        var completion: Completion? = null
        private var confirmingFrames = 0
        private var previousConfirmedAge: String? = null
        private var previousEffect: PurchaseEffect? = null

        fun invalidateQueuedDispatch(): Boolean {
            return dispatch.compareAndSet(Dispatch.QUEUED, Dispatch.INVALIDATED)
        }

        fun reserveDispatch(): Boolean {
            return dispatch.compareAndSet(Dispatch.QUEUED, Dispatch.RESERVED)
        }

        /**
         * Counts consecutive frames that show the tap's effect and returns true at STABLE_FRAMES.
         * Purchases need the same verified effect twice, evolution the expected next age twice,
         * and other kinds the expected scene twice.
         */
        fun confirmed(observation: Observation, afterGesture: Boolean): Boolean {
            // The lambda ends in an assignment and so returns Unit, which means the elvis branches
            // run only for actions without a purchase.
            action.purchase?.let { proposed ->
                val effect = observation.takeIf {
                    afterGesture && it.scene == Scene.UPGRADES
                }?.upgradeShop?.let(proposed::effect)
                confirmingFrames = when {
                    effect == null -> 0
                    effect == previousEffect -> confirmingFrames + 1
                    else -> 1
                }
                previousEffect = effect
            } ?: if (action.kind == Kind.EVOLVE) {
                val expected = requireNotNull(action.evolution).transition.next
                val age = observation.evolution?.currentAge.normalizedAge()
                    ?.takeIf { afterGesture && observation.scene == Scene.EVOLUTION }
                    ?.takeIf { it.matchesEvolutionAge(expected) }
                confirmingFrames = when {
                    age == null -> 0
                    age.matchesEvolutionAge(previousConfirmedAge) -> confirmingFrames + 1
                    else -> 1
                }
                previousConfirmedAge = age
            } else {
                confirmingFrames = if (afterGesture && confirms(observation)) {
                    confirmingFrames + 1
                } else {
                    0
                }
            }
            return confirmingFrames >= STABLE_FRAMES
        }

        /**
         * Kinds checked in confirmed itself never confirm here.
         */
        private fun confirms(observation: Observation): Boolean = when (action.kind) {
            Kind.START -> observation.scene == Scene.BATTLE
            Kind.COLLECT -> observation.scene in setOf(Scene.HOME, Scene.UPGRADES)
            Kind.OPEN_UPGRADES -> observation.scene == Scene.UPGRADES && observation.upgradeShop != null
            Kind.OPEN_EVOLUTION -> observation.scene == Scene.EVOLUTION && observation.evolution != null
            Kind.RETURN_HOME -> observation.scene == Scene.HOME
            Kind.RETURN_UPGRADES ->
                observation.scene == Scene.UPGRADES && observation.upgradeShop != null
            Kind.OPEN_STATS -> observation.scene == Scene.UNIT_STATS &&
                observation.unitStats?.closeButton != null
            Kind.CLOSE_STATS -> {
                observation.scene == Scene.UPGRADES && observation.upgradeShop != null
            }
            Kind.BUY, Kind.EVOLVE -> false
            // A spawn is shown either by food dropping below its level at tap time, or by a unit
            // near the tap point with the same profile turning not ready.
            Kind.SPAWN -> {
                observation.scene == Scene.BATTLE &&
                    (
                        startingFood?.let { observation.foodMarker?.let { food -> food < it } } == true ||
                            observation.battleUnits.any { unit ->
                                !unit.ready &&
                                    action.near(unit.center) &&
                                    unit.profile?.id == action.profileId
                            }
                        )
            }
        }
    }

    private data class Decision(val message: String, val action: Action? = null)

    /**
     * Equality through matches ignores small shifts of the tap point, so detection jitter does not
     * break the two-frame confirmation.
     */
    private data class Action(
        val kind: Kind,
        val point: TapPoint,
        val slot: Int? = null,
        val purchase: Purchase? = null,
        val evolution: EvolutionAttempt? = null,
        val evolutionBudget: EvolutionBudget? = null,
        val profileId: String? = null
    ) {
        val mode: Mode get() = kind.mode

        fun matches(other: Action): Boolean {
            return kind == other.kind &&
                slot == other.slot &&
                profileId == other.profileId &&
                purchase == other.purchase &&
                evolution == other.evolution &&
                evolutionBudget == other.evolutionBudget &&
                near(other.point)
        }

        /**
         * Both coordinates must be within 0.018 of each other.
         */
        fun near(other: TapPoint): Boolean {
            return abs(point.x - other.x) <= 0.018f &&
                abs(point.y - other.y) <= 0.018f
        }
    }

    private data class FoodWait(val profileId: String, val startedAt: Long)

    /**
     * read is set by observeStats once two identical readable stats frames have been seen.
     */
    private class Inspection(
        val slot: Int,
        val profileId: String?,
        val expiresAt: Long
    ) {
        var read: Boolean = false
    }

    private data class Matchup(
        val player: CombatStats,
        val enemy: CombatStats,
        val enemyProfile: UnitProfile
    )

    private data class Completion(val result: GameTouchService.TapResult, val at: Long)

    private enum class Dispatch { QUEUED, RESERVED, INVALIDATED }

    /**
     * Each kind maps to the setting that must enable it; needsEvolution adds the auto_evolution
     * requirement.
     */
    private enum class Kind(val mode: Mode, val needsEvolution: Boolean = false) {
        START(Mode.MENU),
        COLLECT(Mode.MENU),
        OPEN_UPGRADES(Mode.MENU),
        BUY(Mode.MENU),
        OPEN_STATS(Mode.MENU),
        CLOSE_STATS(Mode.MENU),
        RETURN_HOME(Mode.MENU),
        SPAWN(Mode.BATTLE),
        OPEN_EVOLUTION(Mode.MENU, needsEvolution = true),
        RETURN_UPGRADES(Mode.MENU, needsEvolution = true),
        EVOLVE(Mode.MENU, needsEvolution = true)
    }

    private enum class Mode(val setting: String) {
        BATTLE("auto_battle"),
        MENU("auto_menu")
    }

    private data class BattleProgress(
        val age: String,
        val number: Int,
        val lastSeenAt: Long,
        val reachedResult: Boolean = false
    )

    /**
     * Part of the Action comparison, so the same trigger and values must be advised on both
     * confirming frames.
     */
    private data class EvolutionAttempt(
        val transition: AgeTransition,
        val rule: EvolutionRule,
        val trigger: EvolutionTrigger,
        val battle: Int? = null,
        val budget: EvolutionBudget? = null
    )

    /**
     * Carried by RETURN_UPGRADES and stored as evolutionReserve; adviseShop compares its coins
     * with the shop's coin count.
     */
    private data class EvolutionBudget(
        val transition: AgeTransition,
        val coins: Long,
        val cost: Long
    )

    private enum class EvolutionTrigger {
        SCREEN_VICTORY,
        RECORDED_VICTORY,
        CACHED_VICTORY,
        COINS
    }

    /**
     * Two offers match when their rule and required battle are equal and both ages match through
     * matchesEvolutionAge.
     */
    private data class EvolutionOffer(
        val transition: AgeTransition,
        val rule: EvolutionRule,
        val requiredBattle: Int
    ) {
        fun matches(other: EvolutionOffer): Boolean {
            return rule == other.rule &&
                requiredBattle == other.requiredBattle &&
                transition.matches(other.transition)
        }
    }

    private data class AgeTransition(val current: String, val next: String) {
        fun matches(other: AgeTransition): Boolean {
            return current.matchesEvolutionAge(other.current) &&
                next.matchesEvolutionAge(other.next)
        }
    }

    /**
     * What was bought, with the coins and old values at purchase time, so effect can check the
     * shop afterwards.
     */
    private data class Purchase(
        val kind: UpgradeKind,
        val slot: Int?,
        val coins: Long,
        val cost: Long,
        val production: Double?,
        val stats: CombatStats?
    ) {
        /**
         * Returns the observed effect, or null when the shop does not yet show this purchase.
         * Coins must have fallen: from 500 at cost 120, 380 remaining gives spent 120. Food may
         * also be off by exactly 1.
         */
        fun effect(shop: UpgradeShop): PurchaseEffect? {
            val remaining = shop.coins?.takeIf { it >= 0 && it < coins } ?: return null
            val spent = coins - remaining
            if (spent != cost && (kind != UpgradeKind.FOOD_PRODUCTION || abs(spent - cost) != 1L)) return null
            val matchingOffers = shop.offers.filter { it.kind == kind && it.slot == slot }
            // Two or more rows of the same kind and slot make the reading ambiguous.
            if (matchingOffers.size > 1) return null
            val nextCost = matchingOffers.singleOrNull()?.price
            val priceAdvanced = nextCost != null && nextCost > cost

            return when (kind) {
                UpgradeKind.UNIT_UNLOCK -> {
                    // A correct monetary delta can coincide with another menu change, so require
                    // the unit to appear and its unlock row to be gone.
                    PurchaseEffect(spent).takeIf {
                        slot in shop.unitInfo && matchingOffers.isEmpty()
                    }
                }
                UpgradeKind.FOOD_PRODUCTION -> {
                    val newRate = shop.production.takeIf { it.isPositive() }
                    val rateAdvanced = production != null &&
                        newRate != null &&
                        newRate > production
                    val rateDropped = production != null &&
                        newRate != null &&
                        newRate < production
                    // An exact spend needs a higher rate or a higher next price with no rate drop;
                    // a spend off by one needs both a higher rate and a higher price.
                    val productionEffect = if (spent == cost) {
                        (rateAdvanced || priceAdvanced) && !rateDropped
                    } else {
                        rateAdvanced && priceAdvanced
                    }
                    PurchaseEffect(spent, newRate, nextCost).takeIf { productionEffect }
                }
                UpgradeKind.UNIT_UPGRADE -> {
                    val newStats = slot?.let(shop.playerStats::get)?.takeIf { it.isReadable() }
                    // Stats advance when neither value falls and at least one rises; a higher next
                    // price also counts unless a stat dropped.
                    val statsAdvanced = newStats != null &&
                        stats != null &&
                        newStats.damage >= stats.damage &&
                        newStats.health >= stats.health &&
                        (newStats.damage > stats.damage || newStats.health > stats.health)
                    val statsDropped = newStats != null &&
                        stats != null &&
                        (newStats.damage < stats.damage || newStats.health < stats.health)
                    PurchaseEffect(spent, stats = newStats, nextPrice = nextCost).takeIf {
                        (statsAdvanced || priceAdvanced) && !statsDropped
                    }
                }
            }
        }
    }

    /**
     * Compared between frames, so the same values must be seen twice before a purchase is
     * confirmed.
     */
    private data class PurchaseEffect(
        val spent: Long,
        val production: Double? = null,
        val nextPrice: Long? = null,
        val stats: CombatStats? = null
    )

    private data class Run(val reward: Long, val durationMs: Long)

    private companion object {
        val UNIT_SLOTS = 1..3
        val SHOP_SCENES = setOf(Scene.UPGRADES, Scene.UNIT_STATS, Scene.EVOLUTION)
        /**
         * Frames needed for a stable scene, a matched candidate and a confirmed tap effect.
         */
        const val STABLE_FRAMES = 2
        /**
         * Frames further apart than this are not treated as consecutive.
         */
        const val MAX_FRAME_GAP_MS = 650L
        const val BATTLE_TIMEOUT_MS = 2_400L
        const val MENU_TIMEOUT_MS = 5_000L
        const val MIN_RATE_SAMPLES = 2
        const val MAX_RATE_SAMPLES = 5
        const val MIN_RUN_MS = 3_000L
        /**
         * Largest gap allowed between battle frames and the result, and the lifetime of
         * unrefreshed battle progress.
         */
        const val MAX_RESULT_GAP_MS = 3_500L
        const val MIN_AD_SECONDS = 5
        const val APPROACH_POINT = 0.60f
        const val SAFE_RESERVE_POINT = 0.70f
        /**
         * A waiting target must score at least 20 percent above the ready choice.
         */
        const val MIN_RESERVE_ADVANTAGE = 1.20
        const val UNKNOWN_COST_WAIT_MS = 2_000L
        const val MAX_FOOD_WAIT_MS = 8_000L
        const val STATS_TIMEOUT_MS = 1_500L

        fun CombatStats.isReadable(): Boolean {
            return damage.isPositive() && health.isPositive()
        }

        /**
         * Null, NaN, infinite, zero and negative values are all rejected.
         */
        fun Double?.isPositive() = this != null && isFinite() && this > 0.0

        /**
         * Trims the age text and keeps it only if matchesEvolutionAge accepts it against itself.
         */
        fun String?.normalizedAge(): String? {
            return this?.trim()?.takeIf { it.matchesEvolutionAge(it) }
        }

        /**
         * A transition needs two readable ages that differ both under matchesEvolutionAge and
         * ignoring case.
         */
        fun EvolutionScreen.ageTransition(): AgeTransition? {
            val current = currentAge.normalizedAge() ?: return null
            val next = nextAge.normalizedAge() ?: return null
            return if (!current.matchesEvolutionAge(next) && !current.equals(next, ignoreCase = true)) {
                AgeTransition(current, next)
            } else {
                null
            }
        }

        /**
         * An offer needs a known rule, a positive required battle and a valid transition.
         */
        fun EvolutionScreen.recognizedOffer(): EvolutionOffer? {
            if (rule == EvolutionRule.UNKNOWN) return null
            val battle = requiredBattle?.takeIf { it > 0 } ?: return null
            return EvolutionOffer(ageTransition() ?: return null, rule, battle)
        }
    }
}
