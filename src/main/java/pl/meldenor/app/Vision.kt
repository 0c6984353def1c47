/*
 * Turns a phone screenshot into an Observation by sampling pixels at coordinates fixed on a
 * 1080×2340 portrait layout, which Screen scales to the real frame size. analyze tries scene tests
 * in a fixed order and fills in only the fields of the first scene that matches; anything else
 * comes back as Scene.UNKNOWN with just the frame size. Numbers are read in three steps:
 * glyphBoxes splits an area into ink runs, rasterize turns each run into a 13×9 bit mask, and
 * glyphAt picks the nearest digit template. Fixed labels are found by comparing a 36×10
 * ink-coverage grid with a TextMark. Tap targets are returned as fractions of the reference size.
 */
package pl.meldenor.app

/**
 * Every coordinate in this object is given in this reference space. Screen.rgb scales it to the
 * frame, and point divides by it to give fractional tap positions.
 */
private const val REFERENCE_WIDTH = 1080
private const val REFERENCE_HEIGHT = 2340
/**
 * This is the default tolerance for Screen.matches, applied to each channel on its own: red, green
 * and blue must each differ from the target by at most 14.
 */
private const val COLOR_TOLERANCE = 14
/**
 * Colours are 0xRRGGBB integers with no alpha, and Screen.matches splits them into channels.
 */
private const val PANEL = 0x42495C
private const val BLUE = 0x00A3FF
private const val ENEMY = 0x872222
private const val ALLY = 0xC76D35
private const val ROAD = 0xC29862
private const val SELECTED = 0x707D9F
private const val FOOD_RED = 0xFF4757
private const val COIN = 0xFFBF44
private const val PORTRAIT_SKIN = 0xF9B589
private const val PORTRAIT_STONE = 0xD8D8D8
private const val PORTRAIT_STONE_SHADOW = 0xABABAB
private const val SWORD_EDGE = 0xECECDB
private const val CLOSE_RED = 0xF9585F
private const val UPGRADE_PAGE = 0xE6E6E6
private const val UPGRADE_ARROW = 0xAAF530
private const val DIMMED_PANEL = 0x6E7B98

/** Reads known warrior screens into typed observations. */
object Vision {
    /**
     * The order of the tests matters. Result and unit-stats screens show DIMMED_PANEL at the two
     * top samples, so they would fail the PANEL gate further down and must be tested before it.
     * currentAge is only passed through to unit-profile resolution, and each branch copies the
     * unknown observation so fields of other scenes stay at their defaults.
     */
    fun analyze(frame: FramePixels, currentAge: String? = null): Observation {
        val unknown = Observation(Scene.UNKNOWN, frame.width, frame.height)
        // Narrow frames are rejected before any sampling, and the returned observation still
        // records the frame's width and height.
        if (frame.width < 240) return unknown
        // The reference shape gives 2340/1080 ≈ 2.17, which is accepted. A 1080×1920 frame gives ≈
        // 1.78 and is returned as UNKNOWN, because the fixed coordinates would not land on the
        // same widgets.
        val ratio = frame.height.toFloat() / frame.width
        if (ratio !in 1.9f..2.45f) return unknown

        val screen = Screen(frame)
        if (screen.isResult()) {
            // The reward is read from white glyphs 38 to 61 px tall. Anything unreadable, or too
            // long for a Long, leaves reward null while the scene stays RESULT.
            val coins = readNumber(screen, Box(300, 1070, 830, 1150), 38..61)?.toLongOrNull()
            return unknown.copy(
                scene = Scene.RESULT,
                reward = coins,
                rewardMultiplier = readMultiplier(screen),
                basicRewardButton = point(540, 1608),
            )
        }
        if (screen.isUnitStats()) {
            return unknown.copy(
                scene = Scene.UNIT_STATS,
                unitStats = readUnitStats(screen, currentAge),
            )
        }
        // Battle, evolution, upgrades and home all need the normal panel colour at both top
        // samples. The dimmed scenes were handled above.
        if (!screen.matches(PANEL, 220, 60) || !screen.matches(PANEL, 830, 60)) return unknown
        if (screen.isBattle()) {
            // The lane counts as visible when at least three road samples match.
            val laneVisible = listOf(220, 380, 540, 700, 860).count { x ->
                screen.matches(ROAD, x, 1100)
            } >= 3
            // enemyFront is only measured when the road is visible. hasFrontline needs both a
            // visible road and an ally run found by frontOf, so without a lane it is false, not
            // unknown.
            return unknown.copy(
                scene = Scene.BATTLE,
                battleUnits = units(screen, currentAge),
                enemyFront = if (laneVisible) frontOf(screen, ENEMY) else null,
                hasFrontline = laneVisible && frontOf(screen, ALLY) != null,
                foodMarker = readNumber(screen, Box(158, 2180, 273, 2257), 38..62)?.toIntOrNull(),
                battleNumber = readBattleNumber(screen),
            )
        }
        if (screen.isEvolution()) {
            return unknown.copy(
                scene = Scene.EVOLUTION,
                evolution = readEvolution(screen),
            )
        }
        if (screen.isUpgrades()) {
            // The shop is read before the food-upgrade flag is worked out. The flag needs the blue
            // button at two points and at least four coin-coloured samples, taken every 4 px, next
            // to it.
            val shop = readShop(screen, currentAge)
            return unknown.copy(
                scene = Scene.UPGRADES,
                foodUpgradeAvailable = screen.matches(BLUE, 770, 1380) &&
                    screen.matches(BLUE, 980, 1403) &&
                    screen.countColor(Box(826, 1373, 891, 1423), COIN, 4) >= 4,
                upgradeShop = shop,
            )
        }
        // Home is the last scene tested, so a frame that passed the panel gate but no other
        // detector is still returned as UNKNOWN.
        if (!screen.isHome()) return unknown
        // The reminder needs the panel sample, at least 30 arrow-green samples and at least 7 red
        // samples. Only then is upgradesTab filled in; otherwise it stays null.
        val hasUpgradeReminder = screen.matches(PANEL, 235, 2160) &&
            screen.countColor(Box(266, 2135, 389, 2223), UPGRADE_ARROW, 5) >= 30 &&
            screen.countColor(Box(277, 2204, 369, 2278), FOOD_RED, 5) >= 7
        return unknown.copy(
            scene = Scene.HOME,
            startButton = point(540, 1630),
            upgradesTab = point(324, 2205).takeIf { hasUpgradeReminder },
            battleNumber = readBattleNumber(screen),
        )
    }

    /**
     * Point (277, 2300) must be black here but SELECTED in hasUpgradePage, so a frame cannot pass
     * both. The bottom-left sample may be either selected or plain panel.
     */
    private fun Screen.isBattle(): Boolean =
        matches(PANEL, 51, 289) && matches(PANEL, 262, 274) && countWhite(Box(48, 218, 267, 254), 7) >= 9 &&
            (matches(SELECTED, 58, 2265) || matches(PANEL, 58, 2265)) && matches(PANEL, 850, 2307) &&
            isBlack(277, 2300) &&
            countColor(Box(74, 2175, 154, 2252), FOOD_RED, 5) >= 14

    /**
     * These samples are shared by the upgrades and evolution pages, which are then told apart by
     * their own extra samples and header.
     */
    private fun Screen.hasUpgradePage(): Boolean =
        matches(UPGRADE_PAGE, 70, 530) &&
            matches(UPGRADE_PAGE, 900, 565) &&
            matches(UPGRADE_PAGE, 975, 2060) &&
            matches(SELECTED, 277, 2300)

    /**
     * Needs at least 8 white samples, taken every 7 px, in the title strip, on top of the shared
     * page samples.
     */
    private fun Screen.isUpgrades(): Boolean =
        hasUpgradePage() && matches(SELECTED, 380, 1989) &&
            matches(PANEL, 777, 1930) &&
            countWhite(Box(438, 111, 664, 161), 7) >= 8

    /**
     * analyze runs this before isUpgrades. The header must match evolutionHeader as a coverage
     * grid around the white glyphs found in the title area.
     */
    private fun Screen.isEvolution(): Boolean =
        hasUpgradePage() &&
            matches(PANEL, 300, 1948) &&
            matches(SELECTED, 600, 1887) &&
            matches(SELECTED, 782, 1980) &&
            matchesMark(Box(370, 100, 720, 173), Ink.WHITE, evolutionHeader)

    /**
     * The evolve button has two states. A blue background means it can be pressed and the price is
     * white; a panel background means it is locked and the price is red. Either way the label must
     * match evolveLabel first. A cost of zero becomes null. The condition line is read once with
     * winOrLabel, and again with winOnlyLabel only when the price area is completely blank.
     */
    private fun readEvolution(screen: Screen): EvolutionScreen {
        val buttonLabel = screen.matchesMark(Box(430, 1439, 650, 1504), Ink.WHITE, evolveLabel)
        val canEvolve = buttonLabel && screen.hasEvolveButton(BLUE)
        val lockedWithCoins = buttonLabel && screen.hasEvolveButton(PANEL)
        val costArea = Box(398, 1509, 683, 1577)
        val cost = when {
            canEvolve -> readEvolutionAmount(screen, costArea, Ink.WHITE, 540)
            lockedWithCoins -> readEvolutionAmount(screen, costArea, Ink.RED, 540)
            else -> null
        }?.takeIf { it > 0L }
        val condition = Box(362, 1618, 718, 1670)
        val coinsOrVictoryBattle = readLabeledNumber(
            screen,
            condition,
            Ink.GRAY,
            winOrLabel,
            19..31,
            540,
        )
        // A blank price area, with no coin and nothing but background, is what allows the
        // victory-only reading to be tried.
        val victoryOnlyBattle = if ((canEvolve || lockedWithCoins) &&
            screen.isBlankEvolutionPrice(costArea, canEvolve)
        ) {
            readLabeledNumber(screen, condition, Ink.GRAY, winOnlyLabel, 19..31, 540)
        } else {
            null
        }
        // COINS_OR_VICTORY needs both a price and a battle number after winOrLabel. Otherwise
        // VICTORY_ONLY needs the number after winOnlyLabel, and anything else is UNKNOWN.
        val evolutionCondition = if (cost != null && coinsOrVictoryBattle != null) {
            EvolutionRule.COINS_OR_VICTORY
        } else if (victoryOnlyBattle != null) {
            EvolutionRule.VICTORY_ONLY
        } else {
            EvolutionRule.UNKNOWN
        }
        val upgradesLink = screen.matches(PANEL, 518, 1958) &&
            screen.matchesMark(Box(322, 1910, 500, 1970), Ink.WHITE, upgradesLinkLabel)
        // requiredBattle prefers the coins-or-victory reading. victoryUnlocked is true only when
        // the button is blue and the rule is VICTORY_ONLY.
        return EvolutionScreen(
            currentAge = readAge(screen, Box(75, 951, 422, 1040)),
            nextAge = readAge(screen, Box(667, 951, 1016, 1040)),
            rule = evolutionCondition,
            coins = readEvolutionAmount(screen, Box(36, 103, 295, 170), Ink.WHITE),
            cost = cost,
            requiredBattle = coinsOrVictoryBattle ?: victoryOnlyBattle,
            evolveButton = if (canEvolve) point(540, 1500) else null,
            upgradesTab = point(412, 1940).takeIf { upgradesLink },
            victoryUnlocked = canEvolve && evolutionCondition == EvolutionRule.VICTORY_ONLY,
        )
    }

    /**
     * Four corner samples must have the given colour, and a black outline pixel must appear in a
     * short strip just outside each side at mid-height.
     */
    private fun Screen.hasEvolveButton(color: Int): Boolean =
        matches(color, 369, 1471) &&
            matches(color, 711, 1471) &&
            matches(color, 369, 1564) &&
            matches(color, 711, 1564) &&
            hasBlackInRow(351, 363, 1504) &&
            hasBlackInRow(716, 729, 1504)

    /**
     * With step 5, countColor takes ceil(width/5) × ceil(height/5) samples, which the right-hand
     * side computes. For the 285×68 cost area that is 57 × 14 = 798, and every one of them must be
     * background, with no gold sample at step 3.
     */
    private fun Screen.isBlankEvolutionPrice(area: Box, canEvolve: Boolean): Boolean {
        val background = if (canEvolve) BLUE else PANEL
        return countColor(area, background, 5) == ((area.width + 4) / 5) * ((area.height + 4) / 5) &&
            countColor(area, COIN, 3, tolerance = 43) == 0
    }

    /**
     * Reads an amount shown as a coin icon followed by digits. There must be exactly one gold
     * glyph, and it must pass hasCoinCrown. The digits must start 9 to 32 px to its right, be 1 to
     * 7 boxes, stay off the right edge and have gaps of at most 12 px. When centerX is given, the
     * span from coin to last digit must be centred within 8 px.
     */
    private fun readEvolutionAmount(
        screen: Screen,
        area: Box,
        ink: Ink,
        centerX: Int? = null,
    ): Long? {
        val coin = glyphBoxes(screen, area, Ink.GOLD).singleOrNull() ?: return null
        if (!screen.hasCoinCrown(coin)) return null
        val numberArea = area.copy(left = coin.right + 1)
        val boxes = glyphBoxes(screen, numberArea, ink)
        if (boxes.size !in 1..7 || boxes.first().left - coin.right !in 9..32 ||
            boxes.last().right >= area.right - 1
        ) return null
        if (centerX != null) {
            val valueCenter = (coin.left + boxes.last().right) / 2
            if (kotlin.math.abs(valueCenter - centerX) > 8) return null
        }
        if (boxes.zipWithNext().any { (left, right) -> right.left - left.right > 12 }) return null
        // With a thousands suffix, the rest is parsed as a decimal and scaled. For example "1.25"
        // has 2 fraction digits, so 125 × 10 = 1250, and "3" gives 3 × 1000 = 3000. More than 3
        // fraction digits is rejected.
        return if (screen.hasThousandsSuffix(boxes.last(), ink)) {
            val raw = parseDecimal(screen, boxes.dropLast(1), ink, 30, 47) ?: return null
            val fractionDigits = raw.substringAfter('.', "").length
            if (fractionDigits > 3) return null
            raw.replace(".", "").toLongOrNull()?.times(
                listOf(1_000L, 100L, 10L, 1L)[fractionDigits],
            )
        } else {
            parseDigits(screen, boxes, numberArea, 30, 47, ink)?.toLongOrNull()
        }
    }

    /**
     * The coin must be roughly square, 38 to 55 px on each side, with sides differing by at most
     * 8. The 27×23 box around its centre is sampled every 3 px, giving 9 × 8 = 72 samples, and at
     * least 22 of them must be dark (tolerance 55).
     */
    private fun Screen.hasCoinCrown(coin: Box): Boolean {
        if (coin.width !in 38..55 || coin.height !in 38..55 ||
            kotlin.math.abs(coin.width - coin.height) > 8
        ) return false
        val x = (coin.left + coin.right) / 2
        val y = (coin.top + coin.bottom) / 2
        return countColor(
            Box(x - 13, y - 12, x + 14, y + 11),
            0x000000,
            3,
            tolerance = 55,
        ) >= 22
    }

    /**
     * After the size gate, the glyph's 13×9 mask may differ from the suffix template in at most 20
     * of its 117 bits.
     */
    private fun Screen.hasThousandsSuffix(box: Box, ink: Ink): Boolean {
        if (box.height !in 34..44 || box.width !in 21..33) return false
        val mask = rasterize(this, box, ink)
        return mask.indices.sumOf { row ->
            Integer.bitCount(mask[row] xor thousandsSuffix[row])
        } <= 20
    }

    /**
     * The black glyphs must form a block 120 to 320 px wide and 35 to 54 px tall. It must sit more
     * than 3 px inside every edge of the area, and its centre must be within 14 px of the area's
     * centre, since the sums are compared against 28. A known mark returns an age name. Anything
     * else returns "shape:" followed by the 360 coverage levels (0–3) read with the looser
     * AGE_TEXT ink.
     */
    private fun readAge(screen: Screen, area: Box): String? {
        val boxes = glyphBoxes(screen, area, Ink.BLACK)
        if (boxes.size !in 4..20) return null
        val bounds = boxes.enclose()
        if (bounds.width !in 120..320 || bounds.height !in 35..54 ||
            bounds.left <= area.left + 3 || bounds.right >= area.right - 3 ||
            bounds.top <= area.top + 3 || bounds.bottom >= area.bottom - 3 ||
            kotlin.math.abs(bounds.left + bounds.right - area.left - area.right) > 28
        ) return null
        val levels = screen.labelInk(bounds, Ink.BLACK)
        return when {
            stoneAge.matches(bounds, levels) -> UnitCatalog.STONE_AGE
            farmAge.matches(bounds, levels) -> "Farm Age"
            else -> "shape:" + screen.labelInk(bounds, Ink.AGE_TEXT).joinToString("")
        }
    }

    /**
     * The "label then number" line is read at the top of the screen and must be centred on x = 540
     * within 8 px.
     */
    private fun readBattleNumber(screen: Screen): Int? =
        readLabeledNumber(screen, Box(325, 104, 750, 172), Ink.WHITE, battleLabel, 30..45, 540)

    /**
     * Like the result screen, this needs dimmed top samples. It adds four panel corners and at
     * least 28 and 15 white samples in two text areas.
     */
    private fun Screen.isUnitStats(): Boolean =
        matches(DIMMED_PANEL, 220, 60) && matches(DIMMED_PANEL, 830, 60) &&
            matches(PANEL, 105, 790) && matches(PANEL, 972, 790) &&
            matches(PANEL, 105, 1645) && matches(PANEL, 972, 1645) &&
            countWhite(Box(472, 836, 610, 884), 5) >= 28 &&
            countWhite(Box(511, 1271, 570, 1307), 4) >= 15

    /**
     * Three card columns, numbered 1 to 3 at x = 230, 540 and 850, are handled in turn. A column
     * with an info button is an owned unit and contributes an info tap, stats and a profile.
     * Otherwise, if the page colour shows at both probe points, the column is read as an unlock
     * offer. A food offer is considered only when at least 18 red samples show its icon.
     */
    private fun readShop(screen: Screen, currentAge: String?): UpgradeShop {
        val coins = readCoins(screen)
        val hasFoodOffer = screen.countColor(Box(76, 1380, 151, 1450), FOOD_RED, 5) >= 18
        val foodProduction = if (hasFoodOffer) {
            readStatNumber(screen, Box(540, 1395, 689, 1428), Ink.BLACK, 19..33)
        } else {
            null
        }
        val offers = mutableListOf<ShopOffer>()
        val info = mutableMapOf<Int, TapPoint>()
        val stats = mutableMapOf<Int, CombatStats>()
        val catalogProfiles = mutableMapOf<Int, UnitProfile>()
        if (hasFoodOffer) {
            shopOffer(screen, UpgradeKind.FOOD_PRODUCTION, 877, 1403, coins)?.let(offers::add)
        }
        listOf(230, 540, 850).forEachIndexed { index, xPosition ->
            val column = index + 1
            if (screen.hasUnitInfo(xPosition)) {
                // The tap lands inside the dark info-mark box that hasUnitInfo checks, from
                // centerX+42 to centerX+76 and y 682 to 714.
                info[column] = point(xPosition + 58, 698)
                readShopUnit(screen, xPosition)?.let { stats[column] = it }
                // Shop cards use the undimmed portrait colours at their own height, so yOffset is
                // 0.
                screen.cardProfile(xPosition, currentAge, 0, false)?.let {
                    catalogProfiles[column] = it
                }
            } else if (
                screen.matches(UPGRADE_PAGE, xPosition - 78, 705) &&
                screen.matches(UPGRADE_PAGE, xPosition + 78, 880)
            ) {
                // Unlock offers take their column number so the caller can tell which card the
                // price belongs to.
                shopOffer(screen, UpgradeKind.UNIT_UNLOCK, xPosition, 1001, coins, column)?.let(offers::add)
            }
        }
        return UpgradeShop(
            coins = coins,
            production = foodProduction,
            unitInfo = info,
            offers = offers,
            battleTab = point(540, 2205).takeIf { screen.hasBattleTab() },
            playerStats = stats,
            evolutionTab = point(667, 1940).takeIf { screen.hasEvolutionTab() },
            unitProfiles = catalogProfiles,
        )
    }

    /**
     * The coin balance is read from the top-left with a white 30–45 px font. There is no centring
     * check.
     */
    private fun readCoins(screen: Screen): Long? =
        readCoinPrice(screen, Box(36, 103, 295, 170), Ink.WHITE, 30..45)

    /**
     * The evolution link needs two panel samples and the evolutionLinkLabel mark. Only then does
     * readShop return the evolution tap point.
     */
    private fun Screen.hasEvolutionTab(): Boolean =
        matches(PANEL, 554, 1921) &&
            matches(PANEL, 777, 1964) &&
            matchesMark(Box(580, 1910, 760, 1970), Ink.WHITE, evolutionLinkLabel)

    /**
     * The battle tab is recognised by its icon: at least 21 sword-edge samples and 12 samples of a
     * second colour, taken every 5 px.
     */
    private fun Screen.hasBattleTab(): Boolean {
        val iconArea = Box(477, 2146, 607, 2268)
        return matches(PANEL, 480, 2180) &&
            countColor(iconArea, SWORD_EDGE, 5) >= 21 &&
            countColor(iconArea, 0xBE7E69, 5) >= 12
    }

    /**
     * Three blue card samples, then at least 20 near-black samples (tolerance 24) in the 34×32
     * info mark, taken every 4 px. At least 3 blue samples must also show inside the mark.
     */
    private fun Screen.hasUnitInfo(centerX: Int): Boolean =
        matches(BLUE, centerX - 70, 700) && matches(BLUE, centerX + 20, 700) &&
            matches(BLUE, centerX - 70, 880) &&
            countColor(Box(centerX + 42, 682, centerX + 76, 714), 0x000000, 4, tolerance = 24) >= 20 &&
            countColor(Box(centerX + 54, 691, centerX + 63, 711), BLUE, 3) >= 3

    /**
     * The offer's button colour decides both whether it can be bought and which ink the price is
     * read with. A blue background means white digits; a panel background means red digits. Any
     * other background means there is no offer. The tap point is kept only when the balance is
     * known and covers the price. For example, 120 coins against a blue 150 offer still gives an
     * offer, but with a null button.
     */
    private fun shopOffer(
        screen: Screen,
        kind: UpgradeKind,
        centerX: Int,
        centerY: Int,
        coins: Long?,
        unitColumn: Int? = null,
    ): ShopOffer? {
        val affordable = screen.offerBackground(BLUE, centerX, centerY)
        if (!affordable && !screen.offerBackground(PANEL, centerX, centerY)) return null
        // The price area is 217 px wide and 50 px tall around the button centre. The price reading
        // must be centred on centerX within 8 px.
        val priceArea = Box(centerX - 109, centerY - 25, centerX + 108, centerY + 25)
        val ink = if (affordable) Ink.WHITE else Ink.RED
        val price = readCoinPrice(screen, priceArea, ink, 20..33, centerX) ?: return null
        val button = point(centerX, centerY).takeIf { affordable && coins != null && coins >= price && price > 0 }
        return ShopOffer(kind, price, button, unitColumn)
    }

    /**
     * The four corners must match the colour, and a black outline pixel must appear within the 14
     * px strips just beyond each horizontal edge, on the centre row.
     */
    private fun Screen.offerBackground(color: Int, centerX: Int, centerY: Int): Boolean =
        matches(color, centerX - 105, centerY - 22) && matches(color, centerX + 105, centerY - 22) &&
            matches(color, centerX - 105, centerY + 25) && matches(color, centerX + 105, centerY + 25) &&
            hasBlackInRow(centerX - 127, centerX - 114, centerY) &&
            hasBlackInRow(centerX + 114, centerX + 127, centerY)

    /**
     * Like readEvolutionAmount, but with no crown test and no thousands suffix. The coin may be 20
     * to 55 px, the first digit must start 2 to 31 px after it, and all digit bottoms must lie
     * within 5 px of each other.
     */
    private fun readCoinPrice(
        screen: Screen,
        area: Box,
        ink: Ink,
        heightRange: IntRange,
        centerX: Int? = null,
    ): Long? {
        val coin = glyphBoxes(screen, area, Ink.GOLD).singleOrNull() ?: return null
        if (coin.width !in 20..55 || coin.height !in 20..55) return null
        val numberArea = area.copy(left = coin.right + 1)
        val boxes = glyphBoxes(screen, numberArea, ink)
        if (boxes.isEmpty() || boxes.first().left - coin.right !in 2..31 ||
            boxes.zipWithNext().any { (left, right) -> right.left - left.right > 12 } ||
            boxes.maxOf { it.bottom } - boxes.minOf { it.bottom } > 5
        ) return null
        if (centerX != null) {
            val numberCenter = (coin.left + boxes.last().right) / 2
            if (kotlin.math.abs(numberCenter - centerX) > 8) return null
        }
        return parseDigits(screen, boxes, numberArea, heightRange.first, heightRange.last, ink)?.toLongOrNull()
    }

    /**
     * Stats are read only when the grey sword icon (at least 6 samples) and the red heart icon (at
     * least 10) are present. Both numbers must parse, or the result is null.
     */
    private fun readShopUnit(screen: Screen, centerX: Int): CombatStats? {
        val swordArea = Box(centerX - 62, 1025, centerX - 20, 1068)
        val heartArea = Box(centerX - 66, 1080, centerX - 13, 1122)
        if (screen.countColor(swordArea, 0xA4A4A4, 4) < 6 ||
            screen.countColor(heartArea, FOOD_RED, 4) < 10
        ) return null
        val damage = readStatNumber(
            screen,
            Box(centerX - 18, 1023, centerX + 87, 1063),
            Ink.BLACK,
            16..26,
        )
        val health = readStatNumber(
            screen,
            Box(centerX - 13, 1075, centerX + 87, 1119),
            Ink.BLACK,
            16..26,
        )
        return if (damage != null && health != null) CombatStats(damage, health) else null
    }

    /**
     * Samples one portrait point relative to a card centre. yOffset moves the whole pattern, and
     * dimmed swaps in the greyed colour used on unavailable cards.
     */
    private fun Screen.cardMatches(
        dimmed: Boolean,
        centerX: Int,
        yOffset: Int,
        dx: Int,
        y: Int,
        color: Int,
        dimmedColor: Int,
    ): Boolean = matches(if (dimmed) dimmedColor else color, centerX + dx, y + yOffset)

    /**
     * Each unit has its own set of three or four portrait samples. More than one set can pass, so
     * the list may hold zero, one or several units, and it is passed with currentAge to
     * UnitCatalog.resolve. The same pattern serves shop cards with offset 0 and battle cards with
     * offset 1273.
     */
    private fun Screen.cardProfile(
        centerX: Int,
        currentAge: String?,
        yOffset: Int = 0,
        dimmed: Boolean = false,
    ): UnitProfile? {
        val caveman = cardMatches(dimmed, centerX, yOffset, -32, 750, PORTRAIT_SKIN, 0x856B67) &&
            cardMatches(dimmed, centerX, yOffset, 44, 801, PORTRAIT_STONE, 0x767982) &&
            cardMatches(dimmed, centerX, yOffset, 43, 818, PORTRAIT_STONE_SHADOW, 0x636771)
        val thrower = cardMatches(dimmed, centerX, yOffset, -12, 750, PORTRAIT_SKIN, 0x856B67) &&
            cardMatches(dimmed, centerX, yOffset, -23, 813, PORTRAIT_STONE, 0x767982) &&
            cardMatches(dimmed, centerX, yOffset, 25, 819, ALLY, 0x6F5255) &&
            cardMatches(dimmed, centerX, yOffset, 48, 807, BLUE, PANEL)
        val dino = cardMatches(dimmed, centerX, yOffset, -39, 787, ALLY, 0x6F5255) &&
            cardMatches(dimmed, centerX, yOffset, 48, 790, 0x5DD9B2, 0x487974) &&
            cardMatches(dimmed, centerX, yOffset, 48, 828, PORTRAIT_STONE, 0x767982)
        return UnitCatalog.resolve(
            listOfNotNull(
                UnitCatalog.CAVEMAN.takeIf { caveman },
                UnitCatalog.THROWER.takeIf { thrower },
                UnitCatalog.DINO.takeIf { dino },
            ),
            currentAge,
        )
    }

    /**
     * The close button needs red samples around the circle, a dark shadow under it, white in four
     * quadrants of the cross and black at two centre points. If any of these fail, closeButton is
     * null, but the stats are still returned.
     */
    private fun readUnitStats(screen: Screen, currentAge: String?): UnitStatsWindow {
        val close = screen.matches(CLOSE_RED, 485, 1774) &&
            screen.matches(CLOSE_RED, 595, 1774) &&
            screen.matches(CLOSE_RED, 540, 1840) &&
            screen.countColor(Box(515, 1846, 565, 1861), 0x000000, 3, tolerance = 45) >= 9 &&
            screen.countWhite(Box(525, 1775, 536, 1787), 3) >= 5 &&
            screen.countWhite(Box(545, 1775, 557, 1787), 3) >= 5 &&
            screen.countWhite(Box(525, 1804, 536, 1814), 3) >= 5 &&
            screen.countWhite(Box(545, 1804, 557, 1814), 3) >= 5 &&
            screen.isBlack(539, 1777) && screen.isBlack(539, 1811)
        // The player and enemy columns each read damage and health from 168 px wide boxes starting
        // at these x positions.
        val playerStats = readCombatColumn(screen, 260)
        val enemyStats = readCombatColumn(screen, 746)
        // Only the player's profile is resolved with the current age. The enemy's profile gets
        // null.
        return UnitStatsWindow(
            player = playerStats,
            enemy = enemyStats,
            closeButton = point(540, 1795).takeIf { close },
            playerProfile = screen.comparisonProfile(enemy = false, currentAge),
            enemyProfile = screen.comparisonProfile(enemy = true, null),
        )
    }

    /**
     * The skin sample acts as a gate. Without it the result is null before any other check. Only
     * caveman and thrower patterns exist for this window, and the enemy's pattern is placed
     * differently from the player's.
     */
    private fun Screen.comparisonProfile(enemy: Boolean, currentAge: String?): UnitProfile? {
        val caveman: Boolean
        val thrower: Boolean
        if (enemy) {
            if (!matches(PORTRAIT_SKIN, 771, 1225)) return null
            caveman = matches(PORTRAIT_STONE, 747, 1300) &&
                matches(PORTRAIT_STONE_SHADOW, 746, 1320)
            thrower = matches(PORTRAIT_STONE, 801, 1319) &&
                matches(ENEMY, 747, 1300) &&
                matches(ENEMY, 746, 1320)
        } else {
            if (!matches(PORTRAIT_SKIN, 300, 1230)) return null
            caveman = matches(PORTRAIT_STONE, 351, 1303) &&
                matches(PORTRAIT_STONE_SHADOW, 349, 1324)
            thrower = matches(PORTRAIT_STONE, 290, 1315) &&
                matches(ALLY, 343, 1315) &&
                matches(PANEL, 370, 1315)
        }
        return UnitCatalog.resolve(
            listOfNotNull(
                UnitCatalog.CAVEMAN.takeIf { caveman },
                UnitCatalog.THROWER.takeIf { thrower },
            ),
            currentAge,
        )
    }

    /**
     * Both rows must parse as decimals, or the whole column is null.
     */
    private fun readCombatColumn(screen: Screen, x: Int): CombatStats? {
        val damage = readStatNumber(screen, Box(x, 1433, x + 168, 1486), Ink.WHITE, 19..33)
        val health = readStatNumber(screen, Box(x, 1492, x + 168, 1544), Ink.WHITE, 19..33)
        return if (damage != null && health != null) CombatStats(damage, health) else null
    }

    /**
     * Two blue start-button samples, the selected bottom tab, a panel sample, and at least 10
     * white samples in the button text.
     */
    private fun Screen.isHome(): Boolean =
        matches(BLUE, 368, 1574) && matches(BLUE, 727, 1700) && matches(SELECTED, 500, 2250) &&
            matches(PANEL, 850, 2220) &&
            countWhite(Box(437, 1599, 650, 1668), 7) >= 10

    /**
     * The dimmed top samples and panel corners, a red close button with a dark shadow and white
     * cross, and at least 16 coin samples taken every 6 px in the reward row.
     */
    private fun Screen.isResult(): Boolean =
        matches(DIMMED_PANEL, 220, 60) &&
            matches(DIMMED_PANEL, 830, 60) &&
            matches(PANEL, 240, 899) &&
            matches(PANEL, 841, 1156) &&
            matches(CLOSE_RED, 495, 1601) &&
            matches(CLOSE_RED, 585, 1600) &&
            matches(CLOSE_RED, 541, 1644) &&
            countColor(Box(508, 1536, 572, 1555), 0x000000, 3, tolerance = 30) >= 4 &&
            countWhite(Box(517, 1584, 567, 1634), 5) >= 8 &&
            countColor(Box(309, 1070, 530, 1142), COIN, 6) >= 16

    /**
     * Scans the row y = 1975 every 3 px from 309 to 1077, following runs of BLUE or PANEL. -1
     * marks any other colour. When the colour changes, the run that just ended becomes a card only
     * if all of these hold: it is 104 to 215 px wide, black borders appear on both sides, red
     * food-price samples show, and the same colour appears at the card centre further down. For
     * example, a blue run from 330 to 522 is 192 px wide, with its centre at 426. A run still open
     * after x = 1077 is not reported.
     */
    private fun units(screen: Screen, currentAge: String?): List<BattleUnit> {
        val ranges = mutableListOf<Pair<Int, Int>>()
        var start = -1
        var activeColor = -1
        var x = 309
        while (x <= 1077) {
            val color = when {
                screen.matches(BLUE, x, 1975) -> BLUE
                screen.matches(PANEL, x, 1975) -> PANEL
                else -> -1
            }
            if (activeColor != color) {
                if (start >= 0) {
                    val end = x
                    val width = end - start
                    if (width in 104..215) {
                        val center = (start + end) / 2
                        val borders = screen.hasBlackInRow(start - 11, start - 1, 1975) &&
                            screen.hasBlackInRow(end - 1, end + 7, 1975)
                        val price = screen.countColor(Box(center - 73, 2205, center + 30, 2290), FOOD_RED, 5) >= 8
                        if (borders && price && screen.matches(activeColor, center, 2145)) {
                            ranges += Pair(center, activeColor)
                        }
                    }
                }
                start = if (color >= 0) x else -1
                activeColor = color
            }
            x += 3
        }
        // BLUE cards are ready. Other cards have their cost read in red, and their portrait is
        // checked with the dimmed colours 1273 px lower.
        return ranges.map { (center, color) ->
            val available = color == BLUE
            BattleUnit(
                center = point(center, 2055),
                ready = available,
                foodCost = readBattleCost(screen, center, available),
                profile = screen.cardProfile(center, currentAge, yOffset = 1273, dimmed = !available),
            )
        }
    }

    /**
     * The widest food-coloured glyph is taken as the icon and must be 29 to 69 px wide and 31 to
     * 69 px tall. The cost digits sit right of it, up to centerX + 90 capped at the reference
     * width. There must be 1 or 2 of them, the first 5 to 28 px after the icon, with at most 10 px
     * between the two. A parsed cost of zero becomes null.
     */
    private fun readBattleCost(screen: Screen, centerX: Int, available: Boolean): Int? {
        val iconArea = Box(centerX - 85, 2214, centerX + 29, 2290)
        val icon = glyphBoxes(screen, iconArea, Ink.FOOD)
            .maxByOrNull { it.width }
            ?: return null
        if (icon.width !in 29..69 || icon.height !in 31..69) return null
        val numberArea = Box(icon.right + 2, 2228, minOf(centerX + 90, REFERENCE_WIDTH), 2284)
        val ink = if (available) Ink.WHITE else Ink.BATTLE_RED
        val boxes = glyphBoxes(screen, numberArea, ink)
        if (boxes.size !in 1..2 || boxes.first().left - icon.right !in 5..28 ||
            boxes.size == 2 && boxes.last().left - boxes.first().right > 10
        ) return null
        return parseDigits(screen, boxes, numberArea, 30, 45, ink)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
    }

    /**
     * Scans x from 115 to 966 every 4 px. A column counts as present when at least 2 of its 36
     * samples (y 1108 to 1248, step 4) match the colour within 11. The first run at least 12 px
     * wide is reported by its midpoint as a width fraction. For example, a run from 400 to 420
     * gives 410 / 1080 ≈ 0.38.
     */
    private fun frontOf(screen: Screen, color: Int): Float? {
        var start = -1
        var x = 115
        while (x <= 966) {
            val present = (1108..1248 step 4).count { y ->
                screen.matches(color, x, y, tolerance = 11)
            } >= 2
            if (present && start < 0) start = x
            if (!present && start >= 0) {
                if (x - start >= 12) return ((start + x) / 2) / REFERENCE_WIDTH.toFloat()
                start = -1
            }
            x += 4
        }
        // A run still open when the scan ends is reported too, using the position where the scan
        // stopped.
        if (start >= 0 && x - start >= 12) return ((start + x) / 2) / REFERENCE_WIDTH.toFloat()
        return null
    }

    /**
     * Needs the blue panel at two points. Symbols are read with decimalAllowed so that 'x' and '.'
     * can match. Only the symbols after the last 'x' count. For example, x 2 . 5 gives "2.5", and
     * values outside 1 to 10 are dropped.
     */
    private fun readMultiplier(screen: Screen): Double? {
        if (!screen.matches(BLUE, 288, 1246) || !screen.matches(BLUE, 788, 1381)) return null
        val symbols = glyphBoxes(screen, Box(399, 1283, 783, 1341)).map {
            glyphAt(screen, it, 22, 46, decimalAllowed = true)
        }
        val symbolIndex = symbols.indexOfLast { it == 'x' }
        if (symbolIndex < 0 || symbolIndex == symbols.lastIndex) return null
        val digits = symbols.drop(symbolIndex + 1)
        if (digits.any { it == null || it == 'x' }) return null
        return digits.joinToString("").toDoubleOrNull()?.takeIf { it in 1.0..10.0 }
    }

    /**
     * Uses the default white ink for both box finding and glyph reading.
     */
    private fun readNumber(screen: Screen, area: Box, heightRange: IntRange): String? =
        parseDigits(screen, glyphBoxes(screen, area), area, heightRange.first, heightRange.last)

    /**
     * Returns a string so that callers pick the integer type they need. It fails if there are no
     * glyphs, if there are more than 7, if the last glyph touches the area's right edge (which
     * could mean a clipped digit), or if any glyph does not read as a digit.
     */
    private fun parseDigits(
        screen: Screen,
        glyphs: List<Box>,
        area: Box,
        minimumHeight: Int,
        maximumHeight: Int,
        ink: Ink = Ink.WHITE,
    ): String? {
        if (glyphs.isEmpty() || glyphs.size > 7 || glyphs.last().right >= area.right - 1) return null
        return buildString(glyphs.size) {
            glyphs.forEach { box ->
                val char = glyphAt(screen, box, minimumHeight, maximumHeight, ink = ink) ?: return null
                if (!char.isDigit()) return null
                append(char)
            }
        }
    }

    private fun readStatNumber(
        screen: Screen,
        area: Box,
        ink: Ink,
        heightRange: IntRange,
    ): Double? {
        val boxes = glyphBoxes(screen, area, ink)
        return parseDecimal(screen, boxes, ink, heightRange.first, heightRange.last)?.toDoubleOrNull()
    }

    /**
     * Boxes at least minimumHeight tall count as numerals, and their bottoms must agree within 5
     * px. A small box counts as the decimal point only if it sits between two glyphs, near that
     * baseline, with gaps of 0 to 11 px on each side. At most one point is allowed. For
     * minimumHeight 19, a point is 3 to 9 px tall and 3 to 11 px wide. Every other box goes to
     * glyphAt, which rejects short boxes.
     */
    private fun parseDecimal(
        screen: Screen,
        glyphs: List<Box>,
        ink: Ink,
        minimumHeight: Int,
        maximumHeight: Int,
    ): String? {
        if (glyphs.isEmpty() || glyphs.size > 7) return null
        val numerals = glyphs.filter { it.height >= minimumHeight }
        if (numerals.isEmpty() ||
            numerals.maxOf { it.bottom } - numerals.minOf { it.bottom } > 5
        ) return null
        val bottom = numerals.maxOf { it.bottom }
        return buildString(glyphs.size) {
            glyphs.forEachIndexed { index, box ->
                val isDecimalPoint = index in 1 until glyphs.lastIndex &&
                    '.' !in this &&
                    box.height in 3..(minimumHeight / 2) &&
                    box.width in 3..(minimumHeight / 2 + 2) &&
                    kotlin.math.abs(box.bottom - bottom) <= 4 &&
                    box.left - glyphs[index - 1].right in 0..11 &&
                    glyphs[index + 1].left - box.right in 0..11
                if (isDecimalPoint) {
                    append('.')
                } else {
                    val char = glyphAt(screen, box, minimumHeight, maximumHeight, ink = ink)
                        ?: return null
                    append(char)
                }
            }
        }
    }

    /**
     * Tries taking the last 1, 2 or 3 boxes as the number and the rest as the label, always
     * leaving at least one label box. Each split needs a 7–27 px gap, a label that matches the
     * mark exactly on its bounds, and digit gaps of at most 12 px. The first split that parses to
     * a positive value is returned. Centring is checked on the whole line.
     */
    private fun readLabeledNumber(
        screen: Screen,
        area: Box,
        ink: Ink,
        label: TextMark,
        heightRange: IntRange,
        centerX: Int? = null,
    ): Int? {
        val boxes = glyphBoxes(screen, area, ink)
        if (boxes.isEmpty()) return null
        if (centerX != null) {
            val numberCenter = (boxes.first().left + boxes.last().right) / 2
            if (kotlin.math.abs(numberCenter - centerX) > 8) return null
        }
        for (digitCount in 1..minOf(3, boxes.size - 1)) {
            val value = boxes.takeLast(digitCount)
            val title = boxes.dropLast(digitCount)
            if (value.first().left - title.last().right !in 7..27) continue
            if (!screen.matchesMark(title.enclose(), ink, label, exactSize = true)) continue
            if (value.zipWithNext().any { (left, right) -> right.left - left.right > 12 }) continue
            val parsed = parseDigits(screen, value, area, heightRange.first, heightRange.last, ink)
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Relies on boxes being in left-to-right order, as glyphBoxes returns them, and on the list
     * not being empty.
     */
    private fun List<Box>.enclose(): Box =
        Box(first().left, minOf { it.top }, last().right, maxOf { it.bottom })

    /**
     * With exactSize the given area is used as it stands. Otherwise the bounds of the glyphs found
     * inside it are used. The size check runs before the grid is built, so grids are only computed
     * for boxes of a plausible size.
     */
    private fun Screen.matchesMark(
        area: Box,
        ink: Ink,
        mark: TextMark,
        exactSize: Boolean = false,
    ): Boolean {
        val markBox = if (exactSize) {
            area
        } else {
            val glyphs = glyphBoxes(this, area, ink)
            if (glyphs.isEmpty()) return false
            glyphs.enclose()
        }
        if (!mark.hasSize(markBox)) return false
        return mark.matches(markBox, labelInk(markBox, ink))
    }

    /**
     * Splits the box into 36 columns by 10 rows. Each cell stores its ink fraction times 4, capped
     * at 3, so a 7×5 cell with 20 ink pixels gets 80 / 35 = 2. The layout is row-major, matching
     * how TextMark.matches packs its bits.
     */
    private fun Screen.labelInk(box: Box, ink: Ink): IntArray {
        val levels = IntArray(36 * 10)
        for (row in 0 until 10) {
            val top = box.top + box.height * row / 10
            val bottom = box.top + box.height * (row + 1) / 10
            for (column in 0 until 36) {
                val left = box.left + box.width * column / 36
                val right = box.left + box.width * (column + 1) / 36
                val area = Box(left, top, right, bottom)
                levels[row * 36 + column] = (countInk(area, ink) * 4 / (area.width * area.height)).coerceAtMost(3)
            }
        }
        return levels
    }

    /**
     * Scans column by column, and each column's top and bottom ink rows extend the current glyph.
     * The glyph ends at the first column without ink, and runs narrower than 3 px are dropped. The
     * extra pass at x == area.right never samples, so a run touching the right edge is still
     * closed. Glyphs that touch merge into one box.
     */
    private fun glyphBoxes(screen: Screen, area: Box, ink: Ink = Ink.WHITE): List<Box> {
        val boxes = mutableListOf<Box>()
        var start = -1
        var top = area.bottom
        var bottom = area.top
        for (x in area.left..area.right) {
            var columnTop = area.bottom
            var columnBottom = area.top
            if (x < area.right) {
                for (y in area.top until area.bottom) {
                    if (screen.hasInk(ink, x, y)) {
                        if (columnTop == area.bottom) columnTop = y
                        columnBottom = y + 1
                    }
                }
            }
            val hasPixels = columnTop != area.bottom
            if (hasPixels && start < 0) start = x
            if (hasPixels) {
                top = minOf(top, columnTop)
                bottom = maxOf(bottom, columnBottom)
            }
            if (!hasPixels && start >= 0) {
                if (x - start >= 3) boxes += Box(start, top, x, bottom)
                start = -1
                top = area.bottom
                bottom = area.top
            }
        }
        return boxes
    }

    /**
     * Size gates come first, then the 13×9 mask is scored against every template. The score is the
     * bit distance divided by 117, plus 0.42 times the width/height ratio difference. The best
     * match must score at most 0.2 and beat the runner-up by at least 0.045. For example, 12
     * differing bits and a ratio difference of 0.1 give 0.103 + 0.042 = 0.145, which is accepted
     * if the next score is at least 0.19.
     */
    private fun glyphAt(
        screen: Screen,
        box: Box,
        minimumHeight: Int,
        maximumHeight: Int,
        decimalAllowed: Boolean = false,
        ink: Ink = Ink.WHITE,
    ): Char? {
        val ratio = box.width.toFloat() / box.height
        val minimumWidth = if (minimumHeight >= 22) 12 else 9
        // This shortcut is tied to the multiplier row, which is why the bottom must be at least
        // 1329. A small, roughly square box there is read as a point.
        if (decimalAllowed && box.height in 4..12 && box.bottom >= 1329 && ratio in 0.65f..1.6f) {
            return '.'
        }
        if (box.height !in minimumHeight..maximumHeight || box.width < minimumWidth) return null
        val mask = rasterize(screen, box, ink)
        var best: Glyph? = null
        var bestScore = Float.MAX_VALUE
        var secondScore = Float.MAX_VALUE
        for (candidate in glyphs) {
            if (candidate.symbol == 'x' && !decimalAllowed) continue
            var pixelDistance = candidate.masks.minOf { template -> glyphDistance(mask, template) }
            // Black shop digits also try the extra 5 and 6 masks, and the closer of the two
            // distances is kept.
            if (ink == Ink.BLACK) {
                shopStatMasks[candidate.symbol]?.let { template ->
                    pixelDistance = minOf(pixelDistance, glyphDistance(mask, template))
                }
            }
            val score = pixelDistance / 117f + kotlin.math.abs(ratio - candidate.ratio) * 0.42f
            if (score < bestScore) {
                secondScore = bestScore
                bestScore = score
                best = candidate
            } else if (score < secondScore) {
                secondScore = score
            }
        }
        if (best == null || bestScore > 0.200f || secondScore - bestScore < 0.045f) return null
        return best.symbol
    }

    /**
     * Counts the differing bits across all rows of the two masks.
     */
    private fun glyphDistance(mask: IntArray, template: IntArray): Int =
        mask.indices.sumOf { row -> Integer.bitCount(mask[row] xor template[row]) }

    /**
     * Each of the 13 rows packs 9 column bits, with the leftmost cell in the highest bit, so a row
     * value is at most 0x1FF. A cell's bit is set when at least half of its pixels are ink.
     */
    private fun rasterize(screen: Screen, box: Box, ink: Ink): IntArray {
        val rows = IntArray(13)
        for (row in 0 until 13) {
            val top = box.top + box.height * row / 13
            val bottom = box.top + box.height * (row + 1) / 13
            var bits = 0
            for (column in 0 until 9) {
                val left = box.left + box.width * column / 9
                val right = box.left + box.width * (column + 1) / 9
                val area = Box(left, top, right, bottom)
                bits = (bits shl 1) or if (screen.countInk(area, ink) * 2 >= area.width * area.height) 1 else 0
            }
            rows[row] = bits
        }
        return rows
    }

    /**
     * For example, (540, 1630) becomes (0.5, ≈ 0.697).
     */
    private fun point(x: Int, y: Int) = TapPoint(x / REFERENCE_WIDTH.toFloat(), y / REFERENCE_HEIGHT.toFloat())

    /** Parses a pattern of hexadecimal rows into a glyph mask. */
    private fun glyphMask(bits: String): IntArray =
        bits.split(' ').map { it.toInt(16) }.toIntArray()

    /**
     * Each mark has a nominal width and height in reference pixels, plus one or more strings of
     * ten space-separated hex rows. These are compared bitwise with the 36-column coverage grid.
     */
    private val evolutionHeader = TextMark(257, 43, "EAE8AEEE9 EAE8AEEE9 8AA8A44AD 8AA8A44AD CAA8A44AB CAA8A44AB 8AA8A44A9 8AA8A44A9 E4EEE4EE9 E4EEE4EE9")
    private val stoneAge = TextMark(273, 48, "F774BC277 F774BC277 C256B0544 C256B0544 F255B8756 F255B8756 1254B0554 1254B0554 F274BC577 F274BC577")
    private val farmAge = TextMark(251, 47, "F233104F7 F233104F7 C5ABB0AC4 C5ABB0AC4 E7B350ED6 E7B350ED6 C5AB10AD4 C5AB10AD4 C5AB10AF7 C5AB10AF7")
    private val evolveLabel = TextMark(178, 40, "F927D824F F927D824F C126D8248 C126D8248 F126D824E F126D824E C126D8248 C126D8248 F8C7DF18F F8C7DF18F")
    private val winOrLabel = TextMark(225, 28, "C37D883CE C37D883CE C311C8249 C311C8249 DB11B824E DB11B824E E71188249 E71188249 C37D883C9 C37D883C9")
    private val winOnlyLabel = TextMark(175, 28, "E018FF383 E018FF383 E018383E3 E018383E3 E3183839F E3183839F FCF838383 FCF838383 E018FF383 E018FF383")
    private val upgradesLinkLabel = TextMark(129, 25, "D7BB88CF7 D7BB88CF7 D5A356AC4 D5A356AC4 D7AB9EAE7 D7AB9EAE7 D42B56AC1 D42B56AC1 F43B56CF7 F43B56CF7", "D3DEE11CF D3DEE11CF D2D0D2D2C D2D0D2D2C D3D2E3D2E D3D2E3D2E D212D2D2C D212D2D2C F21ED2DCF F21ED2DCF")
    private val evolutionLinkLabel = TextMark(128, 22, "EAE8AEEE9 EAE8AEEE9 8AA8A44AD 8AA8A44AD CAA8A44AB CAA8A44AB 8AA8A44A9 8AA8A44A9 E4EEE4EE9 E4EEE4EE9")
    private val battleLabel = TextMark(162, 40, "F0C7DF20F F0C7DF20F C92104208 C92104208 F1E10420E F1E10420E C92104208 C92104208 F121043CF F121043CF")
    /**
     * This is the 13-row mask that hasThousandsSuffix compares against, in the same format as the
     * digit templates.
     */
    private val thousandsSuffix = glyphMask("187 18E 19C 1B8 1F0 1E0 1C0 1E0 1F0 1B8 19C 18E 187")

    /** Extra masks for the small black digits of shop stats. */
    private val shopStatMasks = mapOf(
        '5' to glyphMask("1FF 1FF 180 180 180 1FF 1FF 003 003 003 003 1FF 1FE"),
        '6' to glyphMask("0FF 1FF 180 180 180 1FF 1FF 183 183 183 183 1FF 0FE"),
    )
    /**
     * Each template has a symbol, an expected width/height ratio and one or more 13-row masks.
     * glyphAt only considers 'x' when decimals are allowed.
     */
    private val glyphs = listOf(
        Glyph('0', 0.840f, "0FE 1FF 183 183 183 183 183 183 183 183 183 1FF 0FE"),
        Glyph('1', 0.490f, "038 078 0F8 1D8 018 018 018 018 018 018 018 1FF 1FF"),
        Glyph('2', 0.694f, "0FE 1FF 183 003 003 007 01E 078 0E0 1C0 180 1FF 1FF"),
        Glyph('3', 0.720f, "1FE 1FF 003 003 003 07E 07E 003 003 003 003 1FF 1FE"),
        Glyph('4', 0.939f, "00E 01E 03E 076 0E6 1C6 186 1FF 1FF 006 006 006 006", "01E 03E 076 0E6 1C6 186 186 1FF 1FF 006 006 006 006"),
        Glyph('5', 0.714f, "1FF 1FF 180 180 180 1FE 1FF 003 003 003 183 1FF 0FE"),
        Glyph('6', 0.765f, "0FE 1FF 183 180 180 1FE 1FF 183 183 183 183 1FF 0FE"),
        Glyph('7', 0.720f, "1FF 1FF 003 006 006 00C 00C 018 018 030 030 060 060"),
        Glyph('8', 0.742f, "0FE 1FF 183 183 183 0FE 0FE 183 183 183 183 1FF 0FE"),
        Glyph('9', 0.784f, "0FE 1FF 183 183 183 183 1FF 0FF 003 003 183 1FF 0FE"),
        Glyph('x', 0.931f, "183 1C7 0C6 0EE 06C 07C 038 07C 06C 0EE 0C6 1C7 183", "183 1C7 0EE 07C 07C 038 038 038 07C 07C 0EE 1C7 183"),
    )

    /**
     * Edges are half-open. count loops stop before right and bottom, and glyphBoxes stores the
     * first empty column as right, so width and height are exact pixel counts.
     */
    private data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width get() = right - left
        val height get() = bottom - top
    }

    /**
     * Several masks per symbol allow more than one drawn shape, and the closest one is used.
     */
    private class Glyph(val symbol: Char, val ratio: Float, vararg rows: String) {
        val masks = rows.map(::glyphMask)
    }

    /**
     * A box fits the mark when its width is within 9 px and its height within 5 px of the nominal
     * size. matches sets a bit for each cell with level 2 or more, giving 36 bits per row. It
     * accepts when any stored mask differs in at most 49 of the 360 bits.
     */
    private class TextMark(val width: Int, val height: Int, vararg rows: String) {
        private val masks = rows.map { row -> row.split(' ').map { part -> part.toLong(16) }.toLongArray() }

        fun hasSize(box: Box): Boolean =
            kotlin.math.abs(box.width - width) <= 9 && kotlin.math.abs(box.height - height) <= 5

        fun matches(box: Box, levels: IntArray): Boolean {
            if (!hasSize(box)) return false
            val rows = LongArray(10)
            levels.forEachIndexed { index, level ->
                val row = index / 36
                rows[row] = (rows[row] shl 1) or if (level >= 2) 1L else 0L
            }
            return masks.any { mask -> rows.indices.sumOf { java.lang.Long.bitCount(rows[it] xor mask[it]) } <= 49 }
        }
    }

    /**
     * Each value selects a colour test in Screen.hasInk.
     */
    private enum class Ink {
        WHITE, BLACK, AGE_TEXT, GRAY, RED, GOLD, FOOD, BATTLE_RED
    }

    /**
     * Wraps a frame so that the detectors can use reference coordinates. The scale factors are
     * fixed per frame.
     */
    private class Screen(private val frame: FramePixels) {
        private val scaleX = frame.width.toFloat() / REFERENCE_WIDTH
        private val scaleY = frame.height.toFloat() / REFERENCE_HEIGHT

        /**
         * Samples at the scaled pixel centre and clamps to the frame. For example, in a 720-wide
         * frame the scale is 2/3, so x = 540 maps to (540.5 × 2/3) → 360.
         */
        private fun rgb(x: Int, y: Int): Int = frame.rgb(
            ((x + 0.5f) * scaleX).toInt().coerceIn(0, frame.width - 1),
            ((y + 0.5f) * scaleY).toInt().coerceIn(0, frame.height - 1),
        )

        /**
         * All three channels must lie within the tolerance; there is no combined distance.
         */
        fun matches(color: Int, x: Int, y: Int, tolerance: Int = COLOR_TOLERANCE): Boolean {
            val actual = rgb(x, y)
            return kotlin.math.abs(((actual ushr 16) and 0xff) - ((color ushr 16) and 0xff)) <= tolerance &&
                kotlin.math.abs(((actual ushr 8) and 0xff) - ((color ushr 8) and 0xff)) <= tolerance &&
                kotlin.math.abs((actual and 0xff) - (color and 0xff)) <= tolerance
        }

        /**
         * All three channels must be at least 210.
         */
        fun isWhite(x: Int, y: Int): Boolean {
            val actual = rgb(x, y)
            return ((actual ushr 16) and 0xff) >= 210 && ((actual ushr 8) and 0xff) >= 210 && (actual and 0xff) >= 210
        }

        fun isBlack(x: Int, y: Int): Boolean = matches(0x000000, x, y, tolerance = 23)

        /**
         * The dark inks differ only in how far from pure black they may be. BLACK allows 85 per
         * channel, AGE_TEXT 120 and GRAY 160, so GRAY accepts any pixel with every channel at or
         * below 160.
         */
        fun hasInk(kind: Ink, x: Int, y: Int): Boolean = when (kind) {
            Ink.WHITE -> isWhite(x, y)
            Ink.BLACK -> matches(0x000000, x, y, tolerance = 85)
            Ink.AGE_TEXT -> matches(0x000000, x, y, tolerance = 120)
            Ink.GRAY -> matches(0x000000, x, y, tolerance = 160)
            Ink.RED -> matches(CLOSE_RED, x, y, tolerance = 34)
            Ink.GOLD -> matches(COIN, x, y, tolerance = 43)
            Ink.FOOD -> matches(FOOD_RED, x, y, tolerance = 26)
            Ink.BATTLE_RED -> matches(0xFF0000, x, y, tolerance = 43)
        }

        /**
         * Both ends are included, and the scan stops at the first black pixel.
         */
        fun hasBlackInRow(start: Int, end: Int, y: Int): Boolean =
            (start..end).any { isBlack(it, y) }

        /**
         * This is a hit count on a grid sampled every step pixels, not an area. Thresholds
         * elsewhere must be read against the number of samples.
         */
        fun countColor(box: Box, color: Int, step: Int, tolerance: Int = COLOR_TOLERANCE): Int =
            count(box, step) { x, y -> matches(color, x, y, tolerance) }

        fun countWhite(box: Box, step: Int): Int = count(box, step, ::isWhite)

        fun countInk(box: Box, kind: Ink): Int =
            count(box, 1) { x, y -> hasInk(kind, x, y) }

        /**
         * Samples x = left, left + step, and so on while x < right, and the same for y, so a box
         * with a step of s yields ceil(width/s) × ceil(height/s) samples.
         */
        private fun count(box: Box, step: Int, match: (Int, Int) -> Boolean): Int {
            var total = 0
            var y = box.top
            while (y < box.bottom) {
                var x = box.left
                while (x < box.right) {
                    if (match(x, y)) total++
                    x += step
                }
                y += step
            }
            return total
        }
    }
}
