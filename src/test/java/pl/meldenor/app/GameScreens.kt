/*
 * Paints synthetic 1080×2340 ScreenFrames for tests. A private Canvas fills an IntArray with a
 * background and paints axis-aligned rectangles, and each screen builder lays out bars, buttons,
 * coins, portraits and text at fixed pixel positions before wrapping the array in a ScreenFrame.
 * Characters come from 9-column, 13-row hex grids stretched to a height by a per-glyph width
 * ratio, and words from 36-column grids stretched into a given box. width repeats text's advance,
 * so callers can centre numbers before drawing them.
 */
package pl.meldenor.app

/** Draws 1080×2340 game screens in the project's bitmap font where Vision looks, so each reads back exactly. */
object GameScreens {
    /** A unit card: [cost] and [ready] for the battle bar, [damage] and [health] texts for the shop. */
    data class Card(val profile: UnitProfile?, val cost: Int = 0, val ready: Boolean = true, val damage: String = "", val health: String = "")

    /** A priced offer on a blue button with a white price, else on a grey one with a red price. */
    data class Offer(val price: Long, val affordable: Boolean = true)

    private const val W = 1080
    private const val H = 2340
    private const val PANEL = 0x42495C
    private const val BLUE = 0x00A3FF
    private const val SELECTED = 0x707D9F
    private const val FOOD = 0xFF4757
    private const val SKIN = 0xF9B589
    private const val STONE = 0xD8D8D8
    private const val ALLY = 0xC76D35
    private const val ENEMY = 0x872222
    private const val RED = 0xF9585F
    private const val PAGE = 0xE6E6E6
    private const val DIMMED = 0x6E7B98
    private const val WHITE = 0xFFFFFF
    private const val BLACK = 0x000000

    /**
     * Each entry pairs a width-to-height ratio with 13 rows of hex, each read as 9 bits, most
     * significant bit leftmost; characters missing here make getValue throw in text and width.
     */
    private val glyphs = mapOf(
        '0' to (0.840 to "0FE 1FF 183 183 183 183 183 183 183 183 183 1FF 0FE"),
        '1' to (0.490 to "038 078 0F8 1D8 018 018 018 018 018 018 018 1FF 1FF"),
        '2' to (0.694 to "0FE 1FF 183 003 003 007 01E 078 0E0 1C0 180 1FF 1FF"),
        '3' to (0.720 to "1FE 1FF 003 003 003 07E 07E 003 003 003 003 1FF 1FE"),
        '4' to (0.939 to "00E 01E 03E 076 0E6 1C6 186 1FF 1FF 006 006 006 006"),
        '5' to (0.714 to "1FF 1FF 180 180 180 1FE 1FF 003 003 003 183 1FF 0FE"),
        '6' to (0.765 to "0FE 1FF 183 180 180 1FE 1FF 183 183 183 183 1FF 0FE"),
        '7' to (0.720 to "1FF 1FF 003 006 006 00C 00C 018 018 030 030 060 060"),
        '8' to (0.742 to "0FE 1FF 183 183 183 0FE 0FE 183 183 183 183 1FF 0FE"),
        '9' to (0.784 to "0FE 1FF 183 183 183 183 1FF 0FF 003 003 183 1FF 0FE"),
        'x' to (0.931 to "183 1C7 0C6 0EE 06C 07C 038 07C 06C 0EE 0C6 1C7 183"),
        'K' to (0.700 to "187 18E 19C 1B8 1F0 1E0 1C0 1E0 1F0 1B8 19C 18E 187"),
    )

    /** Variants for black shop digits. */
    private val shopGlyphs = mapOf(
        '5' to "1FF 1FF 180 180 180 1FF 1FF 003 003 003 003 1FF 1FE",
        '6' to "0FF 1FF 180 180 180 1FF 1FF 183 183 183 183 1FF 0FE",
    )

    /**
     * Each word is 10 hex rows of 36 bits, drawn through label into whatever box the caller gives.
     */
    private val labels = mapOf(
        "BATTLE" to "F0C7DF20F F0C7DF20F C92104208 C92104208 F1E10420E F1E10420E C92104208 C92104208 F121043CF F121043CF",
        "EVOLUTION" to "EAE8AEEE9 EAE8AEEE9 8AA8A44AD 8AA8A44AD CAA8A44AB CAA8A44AB 8AA8A44A9 8AA8A44A9 E4EEE4EE9 E4EEE4EE9",
        "EVOLVE" to "F927D824F F927D824F C126D8248 C126D8248 F126D824E F126D824E C126D8248 C126D8248 F8C7DF18F F8C7DF18F",
        "WIN OR" to "C37D883CE C37D883CE C311C8249 C311C8249 DB11B824E DB11B824E E71188249 E71188249 C37D883C9 C37D883C9",
        "WIN" to "E018FF383 E018FF383 E018383E3 E018383E3 E3183839F E3183839F FCF838383 FCF838383 E018FF383 E018FF383",
        "UPGRADES" to "D7BB88CF7 D7BB88CF7 D5A356AC4 D5A356AC4 D7AB9EAE7 D7AB9EAE7 D42B56AC1 D42B56AC1 F43B56CF7 F43B56CF7",
        "STONE AGE" to "F774BC277 F774BC277 C256B0544 C256B0544 F255B8756 F255B8756 1254B0554 1254B0554 F274BC577 F274BC577",
        "FARM AGE" to "F233104F7 F233104F7 C5ABB0AC4 C5ABB0AC4 E7B350ED6 E7B350ED6 C5AB10AD4 C5AB10AD4 C5AB10AF7 C5AB10AF7",
        "IRON AGE" to "F73D30CF7 F73D30CF7 24ADB1284 24ADB1284 272D71EB6 272D71EB6 24AD312B4 24AD312B4 F4BD312F7 F4BD312F7",
    )

    /** A frame of no known screen. */
    fun blank(): ScreenFrame = Canvas(0x808080).frame()

    /** Home: start button, "BATTLE n" (none when null), optional upgrade reminder on the upgrades tab. */
    fun home(battle: Int?, upgradeReminder: Boolean = false): ScreenFrame = Canvas(0x3C7A4E).run {
        // Home uses a 200 px top bar; the battle label is drawn only when a number is given.
        topBar(200, battle)
        rect(360, 1565, 735, 1710, BLUE)
        rect(450, 1605, 640, 1660, WHITE)
        // Home highlights 430..640 on the bottom bar, while tabs() on the upgrades and evolution
        // screens highlights 220..430.
        nav(430)
        // The reminder patches sit at x 280..370, inside the 220..430 span that the upgrades
        // screens highlight.
        if (upgradeReminder) {
            rect(280, 2140, 370, 2200, 0xAAF530)
            rect(290, 2210, 350, 2260, FOOD)
        }
        frame()
    }

    /** Battle: up to 3 unit [units] (Caveman or Thrower), enemy at [enemyFront] (share of width), ally front, food, "BATTLE n". */
    fun battle(units: List<Card>, enemyFront: Float?, ally: Boolean, food: Int, battle: Int?): ScreenFrame =
        Canvas(0x7EC8E3).run {
            topBar(300, battle)
            rect(60, 222, 250, 250, WHITE)
            rect(100, 1090, 980, 1260, 0xC29862)
            // A 40 px marker centred on the share of width: .8 gives 864, so 844..884; null draws
            // no marker.
            enemyFront?.let { val x = (it * W).toInt(); rect(x - 20, 1120, x + 20, 1240, ENEMY) }
            if (ally) rect(200, 1120, 240, 1240, ALLY)
            rect(0, 1940, W, H, PANEL)
            rect(80, 2180, 150, 2250, FOOD)
            text("$food", 165, 2195, 45, WHITE)
            rect(275, 1950, 285, 2330, BLACK)
            // Card i starts at 330 + 230i, so three cards cover 330..840 within 8 px black
            // borders.
            units.forEachIndexed { index, card ->
                val left = 330 + 230 * index
                val x = left + 90
                rect(left - 8, 1955, left + 188, 2295, BLACK)
                // A ready card is blue with white cost; one not ready is panel-coloured with red
                // cost and a dimmed portrait.
                rect(left, 1955, left + 180, 2295, if (card.ready) BLUE else PANEL)
                // y 1273 plus portrait's offsets of 750..819 puts the dots at 2023..2092, inside
                // the 1955..2295 card.
                portrait(x, 1273, card.profile, !card.ready)
                rect(x - 70, 2222, x - 25, 2270, FOOD)
                text("${card.cost}", x - 10, 2236, 40, if (card.ready) WHITE else 0xFF0000)
            }
            frame()
        }

    /** Upgrades: coins, food offer with production text, unit cards and unlock offers by slot 1..3, tabs. */
    fun upgrades(
        coins: Long,
        food: Offer?,
        production: String,
        cards: Map<Int, Card>,
        unlocks: Map<Int, Offer>,
        links: Boolean = true,
    ): ScreenFrame = Canvas(PAGE).run {
        topBar(200, null)
        // amount draws 40 px digits for this 45 px coin.
        amount("$coins", 50, 115, 45, WHITE)
        rect(450, 120, 650, 155, WHITE)
        tabs(evolution = false, links)
        food?.let {
            rect(80, 1385, 150, 1450, FOOD)
            text(production, 550, 1399, 26, BLACK)
            offer(877, 1403, it)
        }
        cards.forEach { (slot, card) ->
            val x = 230 + 310 * (slot - 1)
            rect(x - 100, 640, x + 100, 905, BLUE)
            rect(x + 44, 684, x + 76, 714, BLACK)
            rect(x + 56, 692, x + 62, 710, BLUE)
            // y 0 puts the portrait dots at 750..819, inside the card's 640..905 rectangle.
            portrait(x, 0, card.profile, false)
            rect(x - 58, 1030, x - 24, 1064, 0xA4A4A4)
            rect(x - 62, 1085, x - 17, 1118, FOOD)
            // Black 22 px digits, so the shopGlyphs variants of 5 and 6 apply here.
            text(card.damage, x - 10, 1032, 22, BLACK)
            text(card.health, x - 5, 1086, 22, BLACK)
        }
        // Unlock offers share the card centres, at y 1001.
        unlocks.forEach { (slot, price) -> offer(230 + 310 * (slot - 1), 1001, price) }
        frame()
    }

    /** Unit stats window: (damage, health) texts of both sides, their portraits (Caveman or Thrower), close button. */
    fun unitStats(
        player: Pair<String, String>,
        enemy: Pair<String, String>,
        playerProfile: UnitProfile?,
        enemyProfile: UnitProfile?,
    ): ScreenFrame = Canvas(DIMMED).run {
        rect(90, 770, 990, 1900, PANEL)
        rect(480, 840, 600, 880, WHITE)
        rect(515, 1275, 565, 1305, WHITE)
        // The player's texts start at x 270, the enemy's at 756; damage is on row 1446, health on
        // 1504.
        listOf(270 to player, 756 to enemy).forEach { (x, stats) ->
            text(stats.first, x, 1446, 28, WHITE)
            text(stats.second, x, 1504, 28, WHITE)
        }
        // Profiles other than CAVEMAN and THROWER, null included, draw no dots.
        when (playerProfile) {
            UnitCatalog.CAVEMAN -> dots(300, 1230, SKIN, 351, 1303, STONE, 349, 1324, 0xABABAB)
            UnitCatalog.THROWER -> dots(300, 1230, SKIN, 290, 1315, STONE, 343, 1315, ALLY)
        }
        when (enemyProfile) {
            UnitCatalog.CAVEMAN -> dots(771, 1225, SKIN, 747, 1300, STONE, 746, 1320, 0xABABAB)
            UnitCatalog.THROWER -> dots(771, 1225, SKIN, 801, 1319, STONE, 747, 1300, ENEMY, 746, 1320, ENEMY)
        }
        rect(480, 1765, 600, 1846, RED)
        rect(510, 1846, 570, 1862, BLACK)
        for (top in listOf(1774, 1803)) {
            rect(524, top, 537, top + 14, WHITE)
            rect(544, top, 558, top + 14, WHITE)
        }
        rect(537, 1770, 544, 1820, BLACK)
        frame()
    }

    /**
     * Evolution: ages ("Stone Age", "Farm Age"; any other name draws an unnamed shape), coins and cost texts
     * (cost null: blank price), "WIN OR n" or "WIN n" by [rule], evolve button live (blue) or locked (grey, red cost).
     */
    fun evolution(
        currentAge: String,
        nextAge: String,
        coins: String,
        cost: String?,
        battle: Int,
        rule: EvolutionRule,
        live: Boolean,
        links: Boolean = true,
    ): ScreenFrame = Canvas(PAGE).run {
        topBar(200, null)
        amount(coins, 50, 115, 45, WHITE)
        label("EVOLUTION", 416, 115, 257, 43, WHITE)
        // Ages sit at x 248 and 841, each word centred on y 995 in its own box size.
        listOf(248 to currentAge, 841 to nextAge).forEach { (x, age) ->
            val (word, width, height) = when (age) {
                UnitCatalog.STONE_AGE -> Triple("STONE AGE", 273, 48)
                "Farm Age" -> Triple("FARM AGE", 251, 47)
                else -> Triple("IRON AGE", 290, 44)
            }
            label(word, x - width / 2, 995 - height / 2, width, height, BLACK)
        }
        rect(355, 1430, 725, 1578, BLACK)
        // Ten px of black border stay on each side of the button; live picks blue, otherwise the
        // panel colour.
        rect(365, 1430, 715, 1578, if (live) BLUE else PANEL)
        label("EVOLVE", 451, 1450, 178, 40, WHITE)
        // Centred on 540 with a 44 px coin, a 14 px gap and 40 px digits: "500" is 29 + 34 + 34 +
        // 10 = 107 px wide, so the total is 165 and left is 540 - 82 = 458.
        cost?.let { amount(it, 540 - (44 + 14 + width(it, 40)) / 2, 1521, 44, if (live) WHITE else RED) }
        when (rule) {
            // labeled centres the label, a 15 px gap and the battle number on 540; UNKNOWN draws
            // neither label.
            EvolutionRule.COINS_OR_VICTORY -> labeled("WIN OR", 225, 28, battle, 1630, 0x404040)
            EvolutionRule.VICTORY_ONLY -> labeled("WIN", 175, 28, battle, 1630, 0x404040)
            EvolutionRule.UNKNOWN -> Unit
        }
        tabs(evolution = true, links)
        frame()
    }

    /** Result window: reward with a coin, "x[multiplier]" on the blue panel, collect button. */
    fun result(reward: Long, multiplier: String): ScreenFrame = Canvas(DIMMED).run {
        rect(230, 880, 850, 1700, PANEL)
        rect(320, 1085, 370, 1135, 0xFFBF44)
        // The multiplier is drawn as given, so a value like "2.5" uses the '.' square.
        text("$reward", 390, 1085, 50, WHITE)
        rect(280, 1240, 800, 1390, BLUE)
        text("x$multiplier", 420, 1292, 40, WHITE)
        rect(510, 1538, 570, 1553, BLACK)
        rect(485, 1580, 600, 1655, RED)
        rect(520, 1588, 565, 1630, WHITE)
        frame()
    }

    /**
     * Same advance as text(): '.' takes height/5, other characters round(height × ratio), plus 5
     * px between characters; "12" at 40 px is 20 + 28 + 5 = 53.
     */
    private fun width(text: String, height: Int): Int =
        text.sumOf { if (it == '.') height / 5 else Math.round(height * glyphs.getValue(it).first).toInt() } +
            5 * (text.length - 1)

    private class Canvas(background: Int) {
        // Row-major, W ints per row, all set to the background.
        private val pixels = IntArray(W * H) { background }

        // The frame wraps this same array, so painting after frame() would also change that frame.
        fun frame() = ScreenFrame(W, H, pixels)

        fun rect(left: Int, top: Int, right: Int, bottom: Int, color: Int) {
            // Half-open on right and bottom; each row is one fill from y*W+left to y*W+right, so
            // callers keep 0 ≤ left ≤ right ≤ W and rows within 0..H.
            for (y in top until bottom) pixels.fill(color, y * W + left, y * W + right)
        }

        /** 12 px squares at (x, y, color) triples. */
        fun dots(vararg points: Int) {
            // Steps through (x, y, color) triples; each dot is centred on its point.
            for (i in points.indices step 3) {
                rect(points[i] - 6, points[i + 1] - 6, points[i] + 6, points[i + 1] + 6, points[i + 2])
            }
        }

        /** Scales a bit grid into the box with Vision's own cell partition. */
        fun bits(hex: String, columns: Int, left: Int, top: Int, width: Int, height: Int, color: Int) {
            // Each space-separated hex group is one row, parsed as a Long so 36-bit label rows
            // fit.
            val rows = hex.split(' ').map { it.toLong(16) }
            rows.forEachIndexed { row, bits ->
                for (column in 0 until columns) {
                    // Bit columns-1-column is tested, so the most significant of the columns bits
                    // fills the leftmost cell.
                    if ((bits shr (columns - 1 - column)) and 1L == 1L) {
                        // Edges are width*column/columns in integer arithmetic, so neighbouring
                        // cells meet without gaps or overlap; width 20 over 9 columns gives edges
                        // 0, 2, 4, 6, 8, 11, 13, 15, 17, 20.
                        rect(
                            left + width * column / columns, top + height * row / rows.size,
                            left + width * (column + 1) / columns, top + height * (row + 1) / rows.size, color,
                        )
                    }
                }
            }
        }

        fun label(word: String, left: Int, top: Int, width: Int, height: Int, color: Int) =
            bits(labels.getValue(word), 36, left, top, width, height, color)

        /** Draws digits, '.', 'x' and 'K' 5 px apart. */
        fun text(text: String, left: Int, top: Int, height: Int, color: Int) {
            var x = left
            for (char in text) {
                if (char == '.') {
                    // The period is a filled square of height/5 sitting on the baseline, followed
                    // by the usual 5 px gap.
                    val size = height / 5
                    rect(x, top + height - size, x + size, top + height, color)
                    x += size + 5
                    continue
                }
                val (ratio, hex) = glyphs.getValue(char)
                val width = Math.round(height * ratio).toInt()
                // Black text uses a shopGlyphs row set when one exists for the character; any
                // other colour keeps the main glyph.
                bits(shopGlyphs[char]?.takeIf { color == BLACK } ?: hex, 9, x, top, width, height, color)
                x += width + 5
            }
        }

        /** A coin of [size] with its black crown, then [text] 14 px right. */
        fun amount(text: String, left: Int, top: Int, size: Int, color: Int) {
            rect(left, top, left + size, top + size, 0xFFBF44)
            val x = left + size / 2
            val y = top + size / 2
            // The black bar spans 9/20 of size across and 3/10 down; for 45 px that is 10 and 6 px
            // on each side of the centre.
            rect(x - size * 9 / 40, y - size * 3 / 20, x + size * 9 / 40, y + size * 3 / 20, BLACK)
            // Coins of 40 px or more get 40 px digits, smaller ones 26 px, centred vertically on
            // the coin: size 28 gives a 1 px offset.
            val height = if (size >= 40) 40 else 26
            text(text, left + size + 14, top + (size - height) / 2, height, color)
        }

        /** A label then its number 15 px right, centred on x = 540. */
        fun labeled(word: String, labelWidth: Int, height: Int, number: Int, top: Int, color: Int) {
            // Centres label, gap and number on 540; "BATTLE 3" at 40 px has a 29 px '3', so (162 +
            // 15 + 29) / 2 = 103 and left is 437.
            val left = 540 - (labelWidth + 15 + width("$number", height)) / 2
            label(word, left, top, labelWidth, height, color)
            text("$number", left + labelWidth + 15, top, height, color)
        }

        fun topBar(height: Int, battle: Int?) {
            rect(0, 0, W, height, PANEL)
            // Only home and battle pass a number; the upgrades and evolution screens pass null and
            // draw no label.
            if (battle != null) labeled("BATTLE", 162, 40, battle, 118, WHITE)
        }

        /** Bottom bar with the tab at [selected] highlighted and the battle tab's sword. */
        fun nav(selected: Int) {
            rect(0, 2130, W, H, PANEL)
            rect(selected, 2130, selected + 210, H, SELECTED)
            rect(500, 2150, 560, 2200, 0xECECDB)
            rect(500, 2210, 560, 2250, 0xBE7E69)
        }

        /** Upgrades and evolution tabs, [links] labelling the unselected one, and the bottom bar. */
        fun tabs(evolution: Boolean, links: Boolean) {
            // The open tab takes the SELECTED colour and the other PANEL; links labels only the
            // other tab, and the bottom bar is always highlighted at 220.
            rect(250, 1880, 530, 2000, if (evolution) PANEL else SELECTED)
            rect(545, 1880, 800, 2000, if (evolution) SELECTED else PANEL)
            if (links && evolution) label("UPGRADES", 347, 1928, 129, 25, WHITE)
            if (links && !evolution) label("EVOLUTION", 606, 1929, 128, 22, WHITE)
            nav(220)
        }

        fun offer(x: Int, y: Int, offer: Offer) {
            // A 250 px black box with a 220 px button inside leaves a 15 px black edge on each
            // side.
            rect(x - 125, y - 27, x + 125, y + 30, BLACK)
            rect(x - 110, y - 27, x + 110, y + 30, if (offer.affordable) BLUE else PANEL)
            val price = "${offer.price}"
            // Centred on x using a 28 px coin plus a 14 px gap (42) and 26 px digits, the size
            // amount picks below 40.
            amount(price, x - (42 + width(price, 26)) / 2, y - 14, 28, if (offer.affordable) WHITE else RED)
        }

        /** Caveman or Thrower card portrait, [y] below the shop card's. */
        fun portrait(x: Int, y: Int, profile: UnitProfile?, dimmed: Boolean) {
            // Dimmed cards swap skin, stone and third colours for darker ones; null or other
            // profiles draw nothing.
            val skin = if (dimmed) 0x856B67 else SKIN
            val stone = if (dimmed) 0x767982 else STONE
            when (profile) {
                UnitCatalog.CAVEMAN ->
                    dots(x - 32, y + 750, skin, x + 44, y + 801, stone, x + 43, y + 818, if (dimmed) 0x636771 else 0xABABAB)
                UnitCatalog.THROWER ->
                    dots(x - 12, y + 750, skin, x - 23, y + 813, stone, x + 25, y + 819, if (dimmed) 0x6F5255 else ALLY)
            }
        }
    }
}
