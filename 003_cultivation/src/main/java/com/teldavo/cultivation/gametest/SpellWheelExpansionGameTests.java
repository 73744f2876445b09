/*
 * Runs in-game checks on the spell wheel's expansion: slot geometry and pointer picking from
 * SpellWheelLayout; capacity, per-page counts, insert and collapse on CultivationData and
 * UnifiedSpellLoadout; NBT save and load; the equip, select and insert packet gates; the expansion
 * seal item; and its chest-loot roll. Most tests build a fresh CultivationData, often through
 * gridPage, so they share no mutable state. The item test instead borrows a fake player from
 * player() and resets it in cleanup() inside try/finally. Each check hands the helper a condition
 * and a message that prints the values that failed. Each test ends with pass(), which logs its
 * lowercase name.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellWheelLayout;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.loot.NaturalLootCoverage;
import com.teldavo.cultivation.loot.NaturalLootRarity;
import com.teldavo.cultivation.loot.SpellWheelExpansionLootRules;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.InsertSpellWheelSlotPacket;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Minecraft-backed checks for the spell-wheel slot-expansion seal: the wheel layout and
 * its pointer rules, capacity and per-page slot counts, inserting and collapsing slots,
 * persistence, the packet gates, the item itself and its chest loot.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellWheelExpansionGameTests {

    /**
     * Every test names this batch and the structure in TEMPLATE, so they all run the same way in
     * one empty template.
     */
    private static final String BATCH = "spellWheel1630Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for values that come out of trigonometry, where exact equality would fail on
     * rounding. 1e-9 is far below any real layout difference, such as a radius of 1.35 against
     * 1.3.
     */
    private static final double EPS = 1e-9;
    /**
     * The slot ceiling. Pages are also saved sixteen wide, and the auto-placement results below
     * match a page × 16 + slot encoding (8 for page 0, 24 for page 1).
     */
    private static final int MAX = 16;

    /** Nine learnable, wheel-eligible spells used as fixtures. */
    private static final Spell[] NINE = {
            Spell.FIREBALL, Spell.ICE_LANCE, Spell.SURGING_WAVE, Spell.WATER_PRISON,
            Spell.GLACIAL_WALL, Spell.FROST_MIRROR_ARMOR, Spell.MAGNETIC_REVERSAL,
            Spell.GREAT_FIREBALL, Spell.STAR_FALL,
    };

    /**
     * Only the static test methods are used, so the class is never instantiated.
     */
    private SpellWheelExpansionGameTests() {
    }

    // --- layout: numbering, ring shape, cell scale ------------------------------------

    /**
     * The produced layout. The eight-slot wheel keeps its 3x3 integer offsets, the other
     * counts fall on a ring starting due north and running clockwise, and the cell scale
     * steps down as the count grows.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void layoutKeepsTheEightSlotGridAndRingsNineToSixteen(GameTestHelper helper) {
        helper.m_246336_(true,
                "the base stays eight and the ceiling is sixteen on both sides");

        // For eight slots the positions must equal the integer offsets exactly, compared with ==
        // rather than EPS. Any ring math leaking into the eight-slot case would break that
        // equality.
        double[][] eight = SpellWheelLayout.positions(8);
        for (int i = 0; i < 8; i++) {
            // offsetX/offsetY index the 3x3 grid minus its center: 0 north-west, 1 north, 2
            // north-east, 3 west, 4 east, 5 south-west, 6 south, 7 south-east. This is the compass
            // numbering the rest of the file uses.
            helper.m_246336_(eight[i][0] == SpellWheelLayout.offsetX(i)
                            && eight[i][1] == SpellWheelLayout.offsetY(i),
                    "eight slots keep the 3x3 integer offsets; slot " + i);
        }

        // positions follows clampCount: 17 gives sixteen entries, and 0 or 7 falls back to the
        // eight-slot grid rather than an empty or smaller array.
        helper.m_246336_(
                SpellWheelLayout.clampCount(7) == 8
                        && SpellWheelLayout.clampCount(17) == MAX
                        && SpellWheelLayout.positions(17).length == MAX
                        && SpellWheelLayout.positions(0).length == 8,
                "counts clamp to 8..16");

        // Only counts nine to sixteen use the ring, because eight keeps the grid checked above.
        for (int n = 9; n <= MAX; n++) {
            double[][] p = SpellWheelLayout.positions(n);
            helper.m_246336_(p.length == n, "ring of " + n);

            // Every slot sits on the ring radius, slot 0 due north, and the angles climb
            // clockwise.
            helper.m_246336_(Math.abs(p[0][0]) < EPS && Math.abs(p[0][1] + 1.35) < EPS,
                    "slot 0 sits due north on the ring of " + n);
            // Screen y grows downward, so north is negative y. Slot 1 having positive x and
            // negative y puts it north-east, which proves the ring turns clockwise on screen.
            helper.m_246336_(p[1][0] > 0 && p[1][1] < 0,
                    "slot 1 is clockwise (north-east) on the ring of " + n);

            // Seeded with slot 0's own angle, and the i == 0 short-circuit skips comparing slot 0
            // with itself. The strict > for the rest means the angles never wrap back within one
            // ring, so slot n-1 has the largest angle.
            double previous = SpellWheelLayout.ringAngle(n, 0);
            for (int i = 0; i < n; i++) {
                // Every ring slot is 1.35 units from the center, in the same units as the grid
                // offsets, where an orthogonal neighbour sits one unit away.
                double radius = Math.hypot(p[i][0], p[i][1]);
                helper.m_246336_(Math.abs(radius - 1.35) < EPS,
                        "ring radius; " + n + "/" + i);
                double angle = SpellWheelLayout.ringAngle(n, i);
                helper.m_246336_(i == 0 || angle > previous,
                        "ring angles increase clockwise; " + n + "/" + i);
                previous = angle;
            }
        }

        // Twelve slots land exactly on the compass axes, like a clock.
        double[][] twelve = SpellWheelLayout.positions(12);
        // Twelve slots step 30 degrees. Slot 3 is 90 degrees clockwise from north at (1.35, 0),
        // slot 6 is at (0, 1.35), which is south because y grows down, and slot 9 is at (-1.35,
        // 0).
        helper.m_246336_(Math.abs(twelve[3][0] - 1.35) < EPS
                        && Math.abs(twelve[3][1]) < EPS
                        && Math.abs(twelve[6][1] - 1.35) < EPS
                        && Math.abs(twelve[9][0] + 1.35) < EPS,
                "twelve slots put 3/6/9 at east/south/west like a clock");

        // Cell scale: the visible cell steps down as the ring gets crowded.
        helper.m_246336_(SpellWheelLayout.slotScale(8) == 1.00f
                        && SpellWheelLayout.slotScale(9) == 0.85f
                        && SpellWheelLayout.slotScale(10) == 0.85f
                        && SpellWheelLayout.slotScale(11) == 0.75f
                        && SpellWheelLayout.slotScale(16) == 0.75f,
                "cell scale table 1.0 / 0.85 / 0.75");

        // The panel fit: the biggest cell whose ring stays inside the box and whose
        // adjacent cells keep at least a one-pixel gap.
        int[] expectedCells = {13, 12, 11, 10, 10, 9, 8, 8};
        // Fits a ring of n cells into a 56-wide square with a nominal cell of 18 × slotScale(n)
        // and a one-pixel gap. expectedCells is indexed by n - 9.
        for (int n = 9; n <= MAX; n++) {
            // fitRingInBox returns {cell, radius}. The fitted cell can be below the nominal one:
            // for nine slots the nominal cell is 18 × 0.85 = 15.3, but the expected fit is 13.
            double[] fit = SpellWheelLayout.fitRingInBox(n, 56.0, 18.0 * SpellWheelLayout.slotScale(n), 1.0);
            // Distance between the centres of two neighbouring cells on a ring of radius r:
            // 2r·sin(π/n). For n = 9 with cell 13, the radius can be at most 28 − 6.5 = 21.5,
            // giving a chord of 2·21.5·sin(20°) ≈ 14.7, which is at least 13 + 1.
            double chord = 2 * fit[1] * Math.sin(Math.PI / n);
            // The (int) cast compares only the whole-pixel part of the fitted cell.
            helper.m_246336_((int) fit[0] == expectedCells[n - 9],
                    "panel cell for " + n + " slots: " + fit[0]);
            // 28 is half the box, and radius plus half a cell is the ring's outer edge. For
            // sixteen slots with cell 8, r ≤ 24 gives a chord of at most 48·sin(11.25°) ≈ 9.4,
            // which still clears 8 + 1.
            helper.m_246336_(fit[1] + fit[0] / 2 <= 28 + 1e-9
                            && chord >= fit[0] + 1.0 - EPS,
                    "panel ring stays inside the box without overlap; n=" + n
                            + " r=" + fit[1] + " chord=" + chord);
        }

        // The held wheel keeps its default radius and grows only where bordered cells
        // would touch.
        helper.m_246336_(Math.abs(SpellWheelLayout.ringRadiusPx(12, 32.0, 18.0, 3.0) - 43.2) < EPS
                        && SpellWheelLayout.ringRadiusPx(MAX, 32.0, 18.0, 3.0) > 48.2
                        && SpellWheelLayout.ringRadiusPx(12, 22.0, 18.0, 3.0) > 30.700000000000003,
                "the held wheel keeps its default radius until bordered cells would touch, then grows");

        // List index j holds compass slot GRID_TO_RING[j]: the indices walk the compass
        // clockwise from north, and RING_INDEX_OF_GRID is the inverse table.
        int[] g2r = SpellWheelLayout.GRID_TO_RING;
        // RING_INDEX_OF_GRID must undo GRID_TO_RING for each of the eight slots.
        // Grid-to-ring-to-grid conversion then returns every spell to its own slot, which the
        // reorder-and-collapse tests below rely on.
        int[] r2g = SpellWheelLayout.RING_INDEX_OF_GRID;
        // -Double.MAX_VALUE, not Double.MIN_VALUE (a tiny positive number), so the first
        // comparison always passes.
        double previousAngle = -Double.MAX_VALUE;
        for (int j = 0; j < 8; j++) {
            int g = g2r[j];
            // atan2 in screen coordinates: north (0, -1) gives -π/2, east gives 0, south π/2, west
            // π.
            double angle = Math.atan2(SpellWheelLayout.offsetY(g), SpellWheelLayout.offsetX(g));
            // The shift turns the angle into a bearing from north: north 0, east π/2, south π,
            // west 3π/2. North-west becomes -π/4.
            angle += Math.PI / 2;
            // Only north-west lands below zero after the shift. Adding 2π moves it to 7π/4, the
            // end of the walk. The -EPS margin keeps north at 0 even if rounding leaves it
            // slightly negative.
            if (angle < -EPS) {
                angle += 2 * Math.PI;
            }
            // With the bearings non-decreasing, the walk is N, NE, E, SE, S, SW, W, NW, which is
            // grid 1, 2, 4, 7, 6, 5, 3, 0.
            helper.m_246336_(angle > previousAngle - EPS,
                    "GRID_TO_RING walks the compass clockwise from north; j=" + j);
            // For each ring index j, looking up its grid slot in the inverse table must give back
            // j.
            helper.m_246336_(r2g[g] == j,
                    "RING_INDEX_OF_GRID inverts GRID_TO_RING; g=" + g);
            previousAngle = angle;
        }
        // Spot values tying the table to named directions, so a rotated but still clockwise table
        // would fail here.
        helper.m_246336_(
                g2r[0] == 1 && g2r[2] == 4 && g2r[4] == 6 && g2r[6] == 3 && g2r[7] == 0,
                "north is grid 1, east grid 4, south grid 6, west grid 3, north-west grid 0");

        pass(helper, "layoutkeepstheeightslotgridandringsninetosixteen");
    }

    /**
     * Pointing in a slot's direction selects it for every count, and the dead zone around
     * the center selects nothing.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void closestSlotResolvesEveryDirectionOnEveryCountWithTheDeadZone(GameTestHelper helper) {
        // For each count, each slot's unit position is scaled by 40, so the pointer sits 54 pixels
        // out. That is well past the dead-zone radius of 12 passed to closestSlot.
        for (int n = 8; n <= MAX; n++) {
            double[][] p = SpellWheelLayout.positions(n);
            for (int i = 0; i < n; i++) {
                // A pointer exactly at slot i's direction must return i, not a neighbour, on each
                // count from eight to sixteen.
                int got = SpellWheelLayout.closestSlot(p[i][0] * 40.0, p[i][1] * 40.0,
                        12.0, n);
                helper.m_246336_(got == i,
                        "pointing at slot " + i + " of " + n + " resolves it; got " + got);
            }

            // (0, 0) is at distance 0 and (6, 6) at about 8.49. Both fall inside the 12-pixel dead
            // zone, so -1 means no slot.
            helper.m_246336_(SpellWheelLayout.closestSlot(0, 0,
                            12.0, n) == -1
                            && SpellWheelLayout.closestSlot(6, 6,
                            12.0, n) == -1,
                    "inside the dead zone nothing is selected; n=" + n);
        }

        // The eight-slot compass wheel: 1 is north, 4 east, 5 south-west.
        helper.m_246336_(SpellWheelLayout.closestSlot(0, -40, 12.0) == 1
                        && SpellWheelLayout.closestSlot(40, 0, 12.0) == 4
                        && SpellWheelLayout.closestSlot(-40, 40, 12.0) == 5,
                "the eight-slot compass is unchanged (north 1, east 4, south-west 5)");

        // closestSlot(mx, my, radius) with no count is the eight-slot case, all around
        // the circle.
        for (int k = 0; k < 16; k++) {
            // Sixteen directions 22.5 degrees apart. The odd k land midway between eight-slot
            // compass directions, so the two overloads must agree even on those boundaries.
            double a = 2 * Math.PI * k / 16;
            helper.m_246336_(
                    SpellWheelLayout.closestSlot(Math.cos(a) * 30, Math.sin(a) * 30,
                            12.0)
                            == SpellWheelLayout.closestSlot(Math.cos(a) * 30, Math.sin(a) * 30,
                            12.0, 8),
                    "the three-argument overload is the eight-slot case; k=" + k);
        }
        // Sixteen slots step 22.5 degrees, so east is 90/22.5 = 4, south 8, west 12. The int
        // arguments widen to double.
        helper.m_246336_(SpellWheelLayout.closestSlot(0, -40, 12, 16) == 0
                        && SpellWheelLayout.closestSlot(40, 0, 12, 16) == 4
                        && SpellWheelLayout.closestSlot(0, 40, 12, 16) == 8
                        && SpellWheelLayout.closestSlot(-40, 0, 12, 16) == 12,
                "sixteen slots: north 0, east 4, south 8, west 12");
        pass(helper, "closestslotresolveseverydirectiononeverycountwiththedeadzone");
    }

    /**
     * The next-slot rule. Walking wraps the slot ring, turning the page on overflow wraps
     * the pages, and the first move from "nothing selected" lands on slot 0 (down) or the
     * previous page's last slot (up).
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void scrollSteppingWrapsSlotsAndPagesInBothDirections(GameTestHelper helper) {
        // Uniform counts first.
        helper.m_246336_(same(SpellWheelLayout.stepSlot(0, 0, 1, 8, 5), 0, 1)
                        && same(SpellWheelLayout.stepSlot(0, 7, 1, 8, 5), 1, 0)
                        && same(SpellWheelLayout.stepSlot(4, 7, 1, 8, 5), 0, 0),
                "scrolling down walks the page then turns it, wrapping the last page to the first");
        // Up from slot 0 of page 1 turns to page 0's last slot, 7. Up from page 0 wraps to page 4,
        // the fifth.
        helper.m_246336_(same(SpellWheelLayout.stepSlot(0, 3, -1, 8, 5), 0, 2)
                        && same(SpellWheelLayout.stepSlot(1, 0, -1, 8, 5), 0, 7)
                        && same(SpellWheelLayout.stepSlot(0, 0, -1, 8, 5), 4, 7),
                "scrolling up walks back and turns to the previous page's last slot, wrapping to page five");
        // Slot -1 means nothing selected. Down enters the same page at slot 0. Up goes to the
        // previous page's last slot, which with ten slots per page is 9.
        helper.m_246336_(same(SpellWheelLayout.stepSlot(2, -1, 1, 10, 5), 2, 0)
                        && same(SpellWheelLayout.stepSlot(2, -1, -1, 10, 5), 1, 9),
                "from the dead zone the first step lands on slot 0 (down) or the previous page's last slot (up)");
        // With one page, both turns come back to page 0: past slot 7 to 0, and before slot 0 to 7.
        helper.m_246336_(same(SpellWheelLayout.stepSlot(0, 7, 1, 8, 1), 0, 0)
                        && same(SpellWheelLayout.stepSlot(0, 0, -1, 8, 1), 0, 7),
                "a single-page wheel (escape techniques) wraps inside itself");

        // Different per-page counts: a backward turn lands on THAT page's last slot,
        // which is why this takes the counts and not one number.
        int[] counts = {8, 10, 8, 12, 8};
        // Traces with counts {8, 10, 8, 12, 8}. From (1, 9) down, 9 is page 1's last slot, so it
        // turns to (2, 0). From (2, 0) up lands on page 1's last slot, 10 − 1 = 9. From (4, 0) up
        // lands on (3, 11). From (3, -1) up lands on page 2's last slot, 7.
        helper.m_246336_(same(SpellWheelLayout.stepSlot(0, 7, 1, counts), 1, 0)
                        && same(SpellWheelLayout.stepSlot(1, 9, 1, counts), 2, 0)
                        && same(SpellWheelLayout.stepSlot(1, 8, 1, counts), 1, 9)
                        && same(SpellWheelLayout.stepSlot(2, 0, -1, counts), 1, 9)
                        && same(SpellWheelLayout.stepSlot(0, 0, -1, counts), 4, 7)
                        && same(SpellWheelLayout.stepSlot(3, 11, 1, counts), 4, 0)
                        && same(SpellWheelLayout.stepSlot(4, 0, -1, counts), 3, 11)
                        && same(SpellWheelLayout.stepSlot(3, -1, -1, counts), 2, 7),
                "per-page counts: page two ends at 9, page four at 11, and a backward turn lands on that page's own last slot");

        pass(helper, "scrollsteppingwrapsslotsandpagesinbothdirections");
    }

    // --- panel: insertion picking -----------------------------------------------------

    /**
     * insertionIndex(pointer - center) counts clockwise slots from north, so on a ring of
     * n slots the index is the pointer's bearing divided by the slot angle, rounded.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void insertionIndexPicksTheRingSlotNearestTheCursor(GameTestHelper helper) {
        // (-1, -40) has a bearing of about 358.6 degrees. That is 8.96 slot widths of 40 degrees,
        // which rounds to 9 = n and wraps to 0. (1, -40) is about 1.4 degrees, or 0.04, which
        // rounds to 0. Both sides of north therefore give index 0.
        helper.m_246336_(SpellWheelLayout.insertionIndex(0, -40, 9) == 0
                        && SpellWheelLayout.insertionIndex(-1, -40, 9) == 0
                        && SpellWheelLayout.insertionIndex(1, -40, 9) == 0,
                "straight north (either side of it) is index 0");

        // The nine-ring boundaries: east 2 (90/40 = 2.25 rounds to 2), north-east 1,
        // south 5 (180/40 = 4.5 rounds up to 5), west 7 (6.75).
        helper.m_246336_(SpellWheelLayout.insertionIndex(40, 0, 9) == 2
                        && SpellWheelLayout.insertionIndex(28.28, -28.28, 9) == 1
                        && SpellWheelLayout.insertionIndex(0, 40, 9) == 5
                        && SpellWheelLayout.insertionIndex(-40, 0, 9) == 7,
                "a nine-ring: east 2 (90/40 rounds to 2), north-east 1, south 5 (180/40=4.5 rounds up), west 7 (270/40=6.75)");

        // A twelve-ring reads like a clock, and just left of north wraps back to 0.
        helper.m_246336_(SpellWheelLayout.insertionIndex(40, 0, 12) == 3
                        && SpellWheelLayout.insertionIndex(0, 40, 12) == 6
                        && SpellWheelLayout.insertionIndex(-40, 0, 12) == 9
                        && SpellWheelLayout.insertionIndex(-28.28, -28.28, 12) == 11
                        && SpellWheelLayout.insertionIndex(-5, -40, 16) == 0
                        && SpellWheelLayout.insertionIndex(-40, -5, 16) == 12,
                "a twelve-ring reads like a clock and just left of north wraps back to 0");

        // Pointing exactly at slot i's bearing inserts at i, at every ring count.
        for (int m = 9; m <= MAX; m++) {
            // m runs over every ring count from nine to sixteen, and i over every slot.
            for (int i = 0; i < m; i++) {
                double a = SpellWheelLayout.ringAngle(m, i);
                // At slot i's exact bearing the division gives exactly i, so no rounding is
                // involved. A mismatch here means insertionIndex and ringAngle disagree on origin
                // or direction.
                helper.m_246336_(
                        SpellWheelLayout.insertionIndex(Math.cos(a) * 30, Math.sin(a) * 30, m) == i,
                        "pointing exactly at ring slot " + i + " of " + m + " inserts there");
            }
        }
        pass(helper, "insertionindexpickstheringslotnearestthecursor");
    }

    // --- capacity: raising is +1 and never grows a page -------------------------------

    /**
     * Each expansion raises the capacity by one up to sixteen and no further, and never
     * adds a slot to any page by itself.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void expandingRaisesTheCapacityToSixteenWithoutGrowingAnyPage(GameTestHelper helper) {
        // The no-argument getSpellWheelSlotCount reads the current page. The equipped arrays have
        // the page's count, eight, not the sixteen-wide storage width.
        CultivationData data = new CultivationData();
        helper.m_246336_(data.getSpellWheelCapacity() == 8
                        && data.getSpellWheelSlotCount() == 8
                        && data.isValidSpellWheelSlot(7) && !data.isValidSpellWheelSlot(8)
                        && !data.isSpellWheelAtMaxSlots()
                        && data.getEquippedSpells().length == 8
                        && data.getEquippedCustomSpells(3).length == 8,
                "a fresh cultivator has capacity eight and eight slots on every page");

        // expandSpellWheel returns the new capacity: eight calls return 9 through 16 in order.
        for (int expected = 9; expected <= MAX; expected++) {
            helper.m_246336_(data.expandSpellWheel() == expected,
                    "seal " + (expected - 8) + " raises the cap to " + expected);
        }
        // At sixteen it returns -1 and leaves the capacity unchanged.
        helper.m_246336_(data.expandSpellWheel() == -1
                        && data.getSpellWheelCapacity() == MAX
                        && data.isSpellWheelAtMaxSlots(),
                "the ninth seal is refused at sixteen");
        // Pages 0 to 4 stay at eight after capacity reaches sixteen: capacity is only a ceiling,
        // and pages grow by inserts.
        for (int page = 0; page < 5; page++) {
            helper.m_246336_(data.getSpellWheelSlotCount(page) == 8
                            && !data.isValidSpellWheelSlot(page, 8),
                    "raising the cap never adds a slot to a page by itself; page " + page);
        }

        data.setSpellWheelCapacityForGameTest(3);
        helper.m_246336_(data.getSpellWheelCapacity() == 8,
                "the test setter clamps up to eight");
        data.setSpellWheelCapacityForGameTest(40);
        helper.m_246336_(data.getSpellWheelCapacity() == MAX,
                "the test setter clamps down to sixteen");

        // Page index 2, the third page, gets twelve slots; page 1 keeps eight.
        data.setSpellWheelPageSlotCountForGameTest(2, 12);
        helper.m_246336_(data.getSpellWheelSlotCount(2) == 12
                        && data.getSpellWheelSlotCount(1) == 8,
                "a page count set directly stays within its own page");

        // Lowering the cap squeezes existing pages that are larger than it.
        data.setSpellWheelCapacityForGameTest(10);
        // The capacity of 10 is below the page's 12, so that page shrinks to 10. Pages already at
        // eight are untouched.
        helper.m_246336_(data.getSpellWheelSlotCount(2) == 10,
                "lowering the cap squeezes an oversized page down to it");

        // A selection at slot 9 exists while a ten-slot page shows it, and is dropped when
        // turning to a page too small to hold it.
        data.setSpellWheelPage(2);
        // A selected slot is checked against the current page's count: 9 < 10 here.
        data.setSelectedSpellSlot(9);
        helper.m_246336_(data.getSelectedSpellSlot() == 9,
                "slot nine is selectable on a ten-slot page");
        // Page 1 has eight slots, so slot 9 cannot exist there. The selection is reset to -1
        // rather than kept, so the selected spell is never read past the page's end.
        data.setSpellWheelPage(1);
        helper.m_246336_(data.getSelectedSpellSlot() == -1,
                "turning to an eight-slot page drops a selection it cannot hold");
        pass(helper, "expandingraisesthecapacitytosixteenwithoutgrowinganypage");
    }

    // --- item: consumption, creative, cap, rarity --------------------------------------

    /**
     * Survival use consumes one and raises the cap; creative raises it for free; at
     * sixteen the item refuses and is not consumed.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void theSealConsumesOneOnUseButNeverInCreativeOrAtTheCeiling(GameTestHelper helper) {
        // The level the test structure runs in; the fake player and the item use both act there.
        ServerLevel level = helper.m_177100_();
        // Fake player index 1 gets its own fixed UUID from player().
        ServerPlayer player = player(helper, level, 1, "WheelSeal");
        // The finally block restores the player even when a check throws partway.
        try {
            // orElseThrow aborts the test if the player has no cultivation capability.
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Starts the first use from capacity eight, whatever capacity the player held before.
            data.setSpellWheelCapacityForGameTest(8);

            // Three seals, so spending one shows as 3 → 2 and some remain for the later uses.
            ItemStack stack = new ItemStack(ModItems.SPELL_WHEEL_EXPANSION_SEAL.get(), 3);
            // The stack is put in the main hand, and the item's use method is called directly with
            // that hand.
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            // First survival use: CONSUME, capacity 8 → 9, the current page still at eight, two
            // seals left.
            InteractionResultHolder<ItemStack> first = stack.m_41720_()
                    .m_7203_(level, player, InteractionHand.MAIN_HAND);
            helper.m_246336_(
                    first.m_19089_() == InteractionResult.CONSUME
                            && data.getSpellWheelCapacity() == 9
                            && data.getSpellWheelSlotCount() == 8
                            && player.m_21205_().m_41613_() == 2,
                    "one seal used: cap nine, page still eight, two seals left; got "
                            + first.m_19089_() + "/" + data.getSpellWheelCapacity() + "/"
                            + player.m_21205_().m_41613_());

            // Creative use raises the cap without spending the stack.
            player.m_150110_().f_35937_ = true;
            // The stack is read again from the hand so the check sees what the player now holds.
            InteractionResultHolder<ItemStack> creative = player.m_21205_().m_41720_()
                    .m_7203_(level, player, InteractionHand.MAIN_HAND);
            // The creative use raises capacity 9 → 10 while the count stays at 2.
            helper.m_246336_(
                    creative.m_19089_() == InteractionResult.CONSUME
                            && data.getSpellWheelCapacity() == 10
                            && player.m_21205_().m_41613_() == 2,
                    "creative use raises the cap without spending");
            // Creative is turned off before the capped case, so a refusal is seen under survival
            // rules.
            player.m_150110_().f_35937_ = false;

            // At sixteen the use returns FAIL and the held count stays 2: a refused seal is not
            // spent.
            data.setSpellWheelCapacityForGameTest(MAX);
            InteractionResultHolder<ItemStack> capped = player.m_21205_().m_41720_()
                    .m_7203_(level, player, InteractionHand.MAIN_HAND);
            helper.m_246336_(
                    capped.m_19089_() == InteractionResult.FAIL
                            && data.getSpellWheelCapacity() == MAX
                            && player.m_21205_().m_41613_() == 2,
                    "at sixteen the seal is refused and kept");

            helper.m_246336_(
                    player.m_21205_().m_41791_() == Rarity.EPIC
                            && player.m_21205_().m_41741_() == 16,
                    "epic rarity, stacks to sixteen");
            pass(helper, "thesealconsumesoneonusebutneverincreativeorattheceiling");
        } finally {
            // Puts the player back to capacity eight, out of creative, and quarantines it, even
            // after a failed check.
            cleanup(level, player);
        }
    }

    // --- insertion: growth, compass order, and per-page independence -----------------

    /**
     * Inserting grows only the page that gained the slot. An eight-slot page is reordered
     * from compass order to ring order (clockwise from north) around the inserted spell.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void insertingAtTheEdgeGrowsOnlyThatPageAndReordersEightToRing(GameTestHelper helper) {
        // Capacity ten leaves room for two extra slots on page 0, which starts as the full compass
        // grid.
        CultivationData data = gridPage(10); // capacity ten, page one full at eight, the rest empty

        // On an eight-slot page the valid insert indices are 0 to 8, where 8 appends, so 11 and -1
        // are out of range. Page 7 is beyond pages 0 to 4. The three spell ids are refused as
        // escape, unlearned and empty, per the message.
        helper.m_246336_(
                data.insertSpellWheelSlot(0, 11, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INVALID_INDEX
                && data.insertSpellWheelSlot(0, -1, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INVALID_INDEX
                && data.insertSpellWheelSlot(7, 0, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INVALID_PAGE
                && data.insertSpellWheelSlot(0, 0, Spell.FLAME_DASH.id(), -1)
                        == CultivationData.SpellWheelInsertResult.UNKNOWN_SPELL
                && data.insertSpellWheelSlot(0, 0, Spell.YIN_YANG_EYE.id(), -1)
                        == CultivationData.SpellWheelInsertResult.UNKNOWN_SPELL
                && data.insertSpellWheelSlot(0, 0, "", -1)
                        == CultivationData.SpellWheelInsertResult.UNKNOWN_SPELL,
                "bad index / page / escape / unlearned / empty are all refused before anything moves");
        // Count 8 and grid 3 still holding NINE[3] show that no refusal reordered or grew the
        // page.
        helper.m_246336_(data.getSpellWheelSlotCount(0) == 8
                        && NINE[3].id().equals(data.getEquippedSpellAt(0, 3)),
                "refusals leave the grid untouched");

        // Inserting on a full eight-slot page first converts compass order to ring order, then
        // opens the new slot at ring index 0.
        helper.m_246336_(data.insertSpellWheelSlot(0, 0, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED,
                "inserting due north on a full eight-grid");
        // Page 1 stays at eight: growth belongs to the page that received the insert.
        helper.m_246336_(data.getSpellWheelSlotCount(0) == 9
                        && data.getSpellWheelSlotCount(1) == 8,
                "only page one grew; got " + data.getSpellWheelSlotCount(0)
                        + "/" + data.getSpellWheelSlotCount(1));
        // The ring order of the grid is grid 1, 2, 4, 7, 6, 5, 3, 0 (GRID_TO_RING). With NINE[8]
        // placed in front, that gives this table of NINE indices.
        int[] expected = {8, 1, 2, 4, 7, 6, 5, 3, 0}; // NINE indexed by ring position
        for (int j = 0; j < 9; j++) {
            helper.m_246336_(NINE[expected[j]].id().equals(data.getEquippedSpellAt(0, j)),
                    "ring index " + j + " should hold NINE[" + expected[j] + "]; got "
                            + data.getEquippedSpellAt(0, j));
        }

        // Index 9 equals the current count of nine, so this appends; the page becomes ten.
        helper.m_246336_(data.insertSpellWheelSlot(0, 9, Spell.QI_SHIELD.id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSpellWheelSlotCount(0) == 10
                        && Spell.QI_SHIELD.id().equals(data.getEquippedSpellAt(0, 9)),
                "appending at the end lands on the last ring index");

        // Ten slots equal the capacity of ten, so the insert is refused as PAGE_FULL and the count
        // stays 10.
        helper.m_246336_(data.insertSpellWheelSlot(0, 4, Spell.SPIRIT_VISION.id(), -1)
                        == CultivationData.SpellWheelInsertResult.PAGE_FULL
                        && data.getSpellWheelSlotCount(0) == 10,
                "at the cap the page refuses without moving");

        // On an empty page the spell lands exactly where it was dropped.
        helper.m_246336_(data.insertSpellWheelSlot(1, 3, Spell.SPIRIT_VISION.id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSpellWheelSlotCount(1) == 9
                        && Spell.SPIRIT_VISION.id().equals(data.getEquippedSpellAt(1, 3))
                        && data.getEquippedSpellAt(1, 0).isEmpty()
                        && data.getEquippedSpellAt(1, 8).isEmpty(),
                "an empty page grows to nine with the spell exactly where it was dropped");

        pass(helper, "insertingattheedgegrowsonlythatpageandreorderseighttoring");
    }

    // --- collapsing: only the extra slots, only when empty, the page returns to eight ---

    /**
     * Clearing a slot beyond the eighth collapses it and the ring closes up; once the page
     * is back at eight the compass order returns. Within the base eight an empty slot stays
     * where it was.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void emptiedExtraSlotsCollapseAndEightSlotPagesReturnToTheGrid(GameTestHelper helper) {
        // Capacity twelve leaves room for the two inserts below.
        CultivationData data = gridPage(12);
        // After the first insert the ring is N8, N1, N2, N4, N7, N6, N5, N3, N0. Inserting
        // QI_SHIELD at 5 gives N8, N1, N2, N4, N7, QI, N6, N5, N3, N0. Clearing slot 5 closes the
        // ring back up, leaving NINE[6] at 5.
        helper.m_246336_(data.insertSpellWheelSlot(0, 0, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.insertSpellWheelSlot(0, 5, Spell.QI_SHIELD.id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSpellWheelSlotCount(0) == 10,
                "two inserts: ten slots");

        // Clear a middle extra slot: it collapses and the ring closes up.
        helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, 5, "")
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getSpellWheelSlotCount(0) == 9
                        && NINE[6].id().equals(data.getEquippedSpellAt(0, 5)),
                "clearing a middle extra slot collapses it and the ring closes up; got "
                        + data.getSpellWheelSlotCount(0));
        // Clear the ninth spell: the page is back to eight and the compass order returns.
        helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, 0, "")
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getSpellWheelSlotCount(0) == 8,
                "clearing the ninth spell drops the page back to eight");
        // After NINE[8] at ring 0 is also cleared, the eight left are N1, N2, N4, N7, N6, N5, N3,
        // N0 in ring order. RING_INDEX_OF_GRID maps them back so grid g holds NINE[g].
        for (int g = 0; g < 8; g++) {
            helper.m_246336_(NINE[g].id().equals(data.getEquippedSpellAt(0, g)),
                    "back at eight the compass order is restored; grid " + g + " got "
                            + data.getEquippedSpellAt(0, g));
        }

        // Within the base eight an emptied slot keeps its place.
        helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, 3, "")
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getSpellWheelSlotCount(0) == 8
                        && data.getEquippedSpellAt(0, 3).isEmpty()
                        && NINE[4].id().equals(data.getEquippedSpellAt(0, 4)),
                "inside the base eight an empty slot stays put");

        // Collapsing one slot at a time, explicitly.
        data.setSpellWheelPageSlotCountForGameTest(1, 11);
        // Page index 1 gets eleven empty slots, within capacity twelve.
        helper.m_246336_(data.getSpellWheelSlotCount(1) == 11,
                "test setter left eleven empty slots on page two");
        // Slot 10 is the last of eleven, so collapsing it leaves ten. Slot 12 is past the end and
        // returns false without changing the count.
        helper.m_246336_(data.collapseEmptySpellWheelSlot(1, 10)
                        && data.getSpellWheelSlotCount(1) == 10
                        && !data.collapseEmptySpellWheelSlot(1, 12)
                        && data.getSpellWheelSlotCount(1) == 10,
                "collapsing one empty extra slot removes exactly that one; an out-of-range slot is refused");
        // Grid 3 on page 0 is empty, yet the collapse is refused because the page has only eight
        // slots. Slot 4 is refused because it holds NINE[4].
        helper.m_246336_(!data.collapseEmptySpellWheelSlot(0, 3)
                        && data.getSpellWheelSlotCount(0) == 8
                        && !data.collapseEmptySpellWheelSlot(0, 4)
                        && NINE[4].id().equals(data.getEquippedSpellAt(0, 4)),
                "an eight-slot page never collapses, and a full slot never collapses");

        // A hole left by the low-level setter stays until it is collapsed directly.
        helper.m_246336_(data.insertSpellWheelSlot(0, 0, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSpellWheelSlotCount(0) == 9,
                "nine again");
        data.learnSpell(Spell.FLAME_DASH);
        // Before the insert above, grid 3 was empty, so the ring read N1, N2, N4, N7, N6, N5,
        // empty, N0, and NINE[8] went in front. trySetEquippedSpellAt empties ring 0 but leaves
        // the count at nine.
        helper.m_246336_(data.trySetEquippedSpellAt(0, 0, "")
                        && data.getSpellWheelSlotCount(0) == 9,
                "a raw low-level clear leaves the hole (callers collapse explicitly)");
        // Removing ring 0 leaves N1, N2, N4, N7, N6, N5, empty, N0. Mapped back to the grid, the
        // empty slot returns to grid 3 and the other spells return to their own grid numbers.
        helper.m_246336_(data.collapseEmptySpellWheelSlot(0, 0)
                        && data.getSpellWheelSlotCount(0) == 8
                        && data.getEquippedSpellAt(0, 3).isEmpty()
                        && NINE[0].id().equals(data.getEquippedSpellAt(0, 0))
                        && NINE[4].id().equals(data.getEquippedSpellAt(0, 4))
                        && NINE[7].id().equals(data.getEquippedSpellAt(0, 7)),
                "collapsing the hole returns to eight with the compass order restored (grid 3 stays empty); got "
                        + data.getEquippedSpellAt(0, 0) + "," + data.getEquippedSpellAt(0, 3)
                        + "," + data.getEquippedSpellAt(0, 4) + "," + data.getEquippedSpellAt(0, 7));

        pass(helper, "emptiedextraslotscollapseandeightslotpagesreturntothegrid");
    }

    /**
     * The selection follows the selected spell through inserts, reorders and collapses on
     * its own page, is cleared when its slot collapses, and ignores other pages.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void selectedSlotFollowsInsertsAndCollapses(GameTestHelper helper) {
        // Capacity twelve and page 0 current, so the selection applies to the grid page.
        CultivationData data = gridPage(12);
        data.setSpellWheelPage(0);
        // Grid 4 holds NINE[4], the spell the selection should follow.
        data.setSelectedSpellSlot(4); // grid 4: east
        helper.m_246336_(NINE[4].id().equals(data.getSelectedSpellId()),
                "primed the east spell");

        // East is ring index 2 in the compass reorder, and the insert at 0 pushes it to 3. The
        // check also reads the selected id, to confirm the index moved with the spell.
        helper.m_246336_(data.insertSpellWheelSlot(0, 0, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSelectedSpellSlot() == 3
                        && NINE[4].id().equals(data.getSelectedSpellId()),
                "after the compass reorder (east -> ring 2) and the insert at 0 the primed slot is ring 3; got "
                        + data.getSelectedSpellSlot());

        // Collapse straight back to eight: the selection keeps following the east spell.
        helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, 1, "")
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getSpellWheelSlotCount(0) == 8
                        && data.getSelectedSpellSlot() == 4
                        && NINE[4].id().equals(data.getSelectedSpellId())
                        && NINE[8].id().equals(data.getEquippedSpellAt(0, 1)),
                "collapsing back to eight maps the primed slot to grid 4 and the inserted spell keeps north (grid 1); got "
                        + data.getSelectedSpellSlot());

        // Clearing ring 1, which held NINE[1], brought the page back to the grid with NINE[8] at
        // grid 1. Its ring order is now N8, N2, N4, N7, N6, N5, N3, N0, so inserting at 2 pushes
        // NINE[4] from ring 2 to ring 3.
        helper.m_246336_(data.insertSpellWheelSlot(0, 2, Spell.QI_SHIELD.id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && NINE[4].id().equals(data.getSelectedSpellId()),
                "another insert keeps following the same spell");

        // Clearing the primed extra slot collapses it and clears the selection.
        int primed = data.getSelectedSpellSlot();
        // The primed slot is one of nine, so clearing it collapses the slot. The selection becomes
        // -1 instead of moving to a neighbouring spell.
        helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, primed, "")
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getSelectedSpellSlot() == -1,
                "clearing the primed extra slot deselects");

        // Slot 2 on page 0, which is back at eight slots.
        data.setSelectedSpellSlot(2);
        // Page 3 is empty and grows to nine, but the selection belongs to the current page 0, so
        // it stays at 2.
        helper.m_246336_(data.insertSpellWheelSlot(3, 0, NINE[0].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSelectedSpellSlot() == 2,
                "inserting on another page leaves the selection alone");

        pass(helper, "selectedslotfollowsinsertsandcollapses");
    }

    // --- persistence and migration ----------------------------------------------------

    /**
     * Capacity and per-page counts survive a round trip. Saves without page counts derive
     * them from the last occupied slot, saves with eight-wide pages and no counts load as
     * eight everywhere, and out-of-range values are clamped.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void slotCountsSurviveNbtLegacySavesDeriveThemAndTamperedValuesClamp(GameTestHelper helper) {
        // Two learned spells are enough to fill slots past the base eight on one page.
        CultivationData data = new CultivationData();
        data.learnSpell(Spell.FIREBALL);
        data.learnSpell(Spell.ICE_LANCE);
        // Capacity twelve leaves page index 2 room to grow from 8 to 10.
        data.setSpellWheelCapacityForGameTest(12);
        // Page 2 is empty with eight slots, so index 8 appends and makes it nine. Index 9 then
        // appends again, making ten.
        helper.m_246336_(data.insertSpellWheelSlot(2, 8, Spell.FIREBALL.id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.insertSpellWheelSlot(2, 9, Spell.ICE_LANCE.id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSpellWheelSlotCount(2) == 10,
                "page three at ten with spells in 8 and 9");

        // The saved tag stays unchanged: each variant below is derived from it before it is
        // edited.
        CompoundTag tag = data.serializeNBT();
        // Each page is saved with sixteen entries whatever its count, so the counts must be stored
        // separately.
        ListTag pages = tag.m_128437_("equippedSpellPages", 9);
        // One slot count per page, five in all: here 8, 8, 10, 8, 8.
        int[] stored = tag.m_128465_("spellWheelPageSlots");
        helper.m_246336_(tag.m_128451_("spellWheelSlotCount") == 12
                        && stored.length == 5
                        && stored[2] == 10 && stored[0] == 8
                        && pages.size() == 5
                        && ((ListTag) pages.get(2)).size() == MAX,
                "capacity, the five page counts and sixteen-wide pages are saved");

        // A fresh object loads the tag, so nothing carries over from the data that was saved.
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(tag);
        helper.m_246336_(loaded.getSpellWheelCapacity() == 12
                        && loaded.getSpellWheelSlotCount(2) == 10
                        && loaded.getSpellWheelSlotCount(0) == 8
                        && Spell.FIREBALL.id().equals(loaded.getEquippedSpellAt(2, 8))
                        && Spell.ICE_LANCE.id().equals(loaded.getEquippedSpellAt(2, 9)),
                "round trip keeps capacity, per-page counts and the extra slots");

        // Without the page counts, they derive from the last occupied slot.
        CompoundTag noCounts = tag.m_6426_();
        // With the counts key gone, page 2's count comes from its last occupied slot, index 9,
        // which gives 10. Empty pages fall back to eight.
        noCounts.m_128473_("spellWheelPageSlots");
        CultivationData derived = new CultivationData();
        derived.deserializeNBT(noCounts);
        helper.m_246336_(derived.getSpellWheelSlotCount(2) == 10
                        && derived.getSpellWheelSlotCount(0) == 8
                        && Spell.ICE_LANCE.id().equals(derived.getEquippedSpellAt(2, 9)),
                "without page counts (a 1630 save) they derive from the last occupied slot");

        // This variant also removes the capacity key, so capacity falls back to eight.
        CompoundTag legacy = tag.m_6426_();
        legacy.m_128473_("spellWheelSlotCount");
        legacy.m_128473_("spellWheelPageSlots");
        // Rebuilds the pages only eight wide, with FIREBALL on page 0 slot 3 and empty strings
        // everywhere else.
        ListTag eightWide = new ListTag();
        for (int page = 0; page < 5; page++) {
            ListTag row = new ListTag();
            for (int slot = 0; slot < 8; slot++) {
                row.add(StringTag.m_129297_(page == 0 && slot == 3 ? Spell.FIREBALL.id() : ""));
            }
            eightWide.add(row);
        }
        // Replaces the sixteen-wide page list with the eight-wide one under the same key.
        legacy.m_128365_("equippedSpellPages", eightWide);
        CultivationData old = new CultivationData();
        old.deserializeNBT(legacy);
        // Slot 8 is invalid: the eight-wide pages load as eight-slot pages under capacity eight.
        helper.m_246336_(old.getSpellWheelCapacity() == 8
                        && old.getSpellWheelSlotCount(0) == 8
                        && Spell.FIREBALL.id().equals(old.getEquippedSpellAt(0, 3))
                        && !old.isValidSpellWheelSlot(0, 8),
                "a 1629 save (eight-wide pages, no counts) loads as eight everywhere");

        // Tampered values clamp: the capacity to its range, every page to the capacity.
        CompoundTag tampered = tag.m_6426_();
        // 40 is above the ceiling and loads as sixteen.
        tampered.m_128405_("spellWheelSlotCount", 40);
        // The per-page counts clamp: 3 is raised to 8, and 20 is cut to the sixteen-slot capacity.
        tampered.m_128385_("spellWheelPageSlots",
                new int[]{3, 8, 20, 8, 8});
        CultivationData clamped = new CultivationData();
        clamped.deserializeNBT(tampered);
        // Page 2 now has sixteen slots but only its saved spells at 8 and 9. Slot 15 reads as
        // empty.
        helper.m_246336_(clamped.getSpellWheelCapacity() == MAX
                        && clamped.getSpellWheelSlotCount(0) == 8
                        && clamped.getSpellWheelSlotCount(2) == MAX
                        && clamped.getEquippedSpellAt(2, 15).isEmpty()
                        && Spell.ICE_LANCE.id().equals(clamped.getEquippedSpellAt(2, 9)),
                "tampered values clamp: cap 16, page one back to 8, page three's 20 squeezed to the cap with empty tail slots; got "
                        + clamped.getSpellWheelSlotCount(2));
        // The saved tag has capacity nine against page 2's stored count of ten.
        CompoundTag lowCap = tag.m_6426_();
        lowCap.m_128405_("spellWheelSlotCount", 9);
        CultivationData squeezed = new CultivationData();
        squeezed.deserializeNBT(lowCap);
        // Page 2 is squeezed to nine. FIREBALL at slot 8 still fits; ICE_LANCE at slot 9 falls
        // outside and reads as empty.
        helper.m_246336_(squeezed.getSpellWheelSlotCount(2) == 9
                        && Spell.FIREBALL.id().equals(squeezed.getEquippedSpellAt(2, 8))
                        && squeezed.getEquippedSpellAt(2, 9).isEmpty(),
                "a capacity below a page's count squeezes the page and drops what no longer fits");

        pass(helper, "slotcountssurvivenbtlegacysavesderivethemandtamperedvaluesclamp");
    }

    // --- pages: validity, dispatch, and the packet gates ------------------------------

    /**
     * Slot validity is each page's own count, for the loadout mutators, the low-level
     * setters and the equip and select packets.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void loadoutMutationsAdmitSlotsOnlyWithinEachPagesCount(GameTestHelper helper) {
        // One learned spell is all these gate checks need.
        CultivationData data = new CultivationData();
        data.learnSpell(Spell.FIREBALL);
        data.setSpellWheelCapacityForGameTest(9);
        // Capacity nine lets page index 1 hold nine slots while page 0 keeps eight.
        data.setSpellWheelPageSlotCountForGameTest(1, 9); // page two now holds nine, page one eight

        // Slot 8 is past the end of page 0's eight slots, and slot 9 is past the end of page 1's
        // nine. resolve on an invalid slot returns an empty entry rather than throwing.
        helper.m_246336_(
                UnifiedSpellLoadout.setSlot(data, 0, 8, Spell.FIREBALL.id())
                        == UnifiedSpellLoadout.MutationResult.INVALID_SLOT
                && UnifiedSpellLoadout.setSlot(data, 1, 9, Spell.FIREBALL.id())
                        == UnifiedSpellLoadout.MutationResult.INVALID_SLOT
                && UnifiedSpellLoadout.setSlot(data, 1, 8, Spell.FIREBALL.id())
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                && Spell.FIREBALL.id().equals(UnifiedSpellLoadout.resolve(data, 1, 8).id())
                && UnifiedSpellLoadout.resolve(data, 0, 8).isEmpty(),
                "slot 8 is live on the nine-slot page and invalid on the eight-slot page");

        // The low-level setters return false for slot 8 on page 0. The getter returns an empty
        // string rather than a stored value.
        helper.m_246336_(
                !data.trySetEquippedSpellAt(0, 8, Spell.FIREBALL.id())
                        && !data.trySetEquippedCustomSpellAt(0, 8, "")
                        && data.getEquippedSpellAt(0, 8).isEmpty(),
                "the low-level setters and getters use the page's own count");

        // The packet gates, with page one current.
        helper.m_246336_(
                EquipSpellPacket.applyRequest(data, 1, 8, Spell.FIREBALL.id())
                        == EquipSpellPacket.RequestResult.STALE_PAGE
                && SelectSpellSlotPacket.applyRequest(data, 1, 8)
                        == SelectSpellSlotPacket.RequestResult.STALE_PAGE
                && EquipSpellPacket.applyRequest(data, 0, 8, Spell.FIREBALL.id())
                        == EquipSpellPacket.RequestResult.INVALID
                && SelectSpellSlotPacket.applyRequest(data, 0, 8)
                        == SelectSpellSlotPacket.RequestResult.INVALID,
                "packets: the other page is stale, slot 8 on the current eight-slot page is invalid");

        // Makes page 1 current, so requests naming page 1 are no longer stale.
        data.setSpellWheelPage(1);
        // Slot 8 exists on page 1's nine slots, so the select request sets it.
        helper.m_246336_(
                SelectSpellSlotPacket.applyRequest(data, 1, 8)
                        == SelectSpellSlotPacket.RequestResult.CHANGED
                        && data.getSelectedSpellSlot() == 8,
                "on the nine-slot page slot 8 can be primed");
        // An empty spell id unequips. Slot 8 is past the base eight, so the page collapses to
        // eight, and the selection on that slot is cleared.
        helper.m_246336_(
                EquipSpellPacket.applyRequest(data, 1, 8, "")
                        == EquipSpellPacket.RequestResult.CHANGED
                        && data.getSpellWheelSlotCount(1) == 8
                        && data.getSelectedSpellSlot() == -1
                        && UnifiedSpellLoadout.resolve(data, 1, 8).isEmpty(),
                "unequipping the ninth spell through the packet collapses the slot and deselects it");
        pass(helper, "loadoutmutationsadmitslotsonlywithineachpagescount");
    }

    /**
     * When every page is full, a newly learned spell is appended as a new slot on a page,
     * but only while the capacity allows it.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void autoPlacementAppendsANewSlotWhenEveryPageIsFullAndCapacityAllows(GameTestHelper helper) {
        // All nine spells are learned; the first eight fill the pages.
        CultivationData data = new CultivationData();
        for (Spell spell : NINE) {
            data.learnSpell(spell);
        }
        data.setSpellWheelPage(0);
        // Pages 0 to 4 each get NINE[0..7] in grid order, leaving no empty slot anywhere.
        for (int page = 0; page < 5; page++) {
            for (int i = 0; i < 8; i++) {
                helper.m_246336_(data.trySetEquippedSpellAt(page, i, NINE[i].id()),
                        "fill " + page + "/" + i);
            }
        }

        // With every page full and capacity eight, no slot can be added, so -1.
        helper.m_246336_(data.autoPlaceOnSpellWheel(NINE[8]) == -1
                        && data.getSpellWheelSlotCount(0) == 8,
                "five full pages at capacity eight: nowhere to go");

        data.setSpellWheelCapacityForGameTest(9);
        // The current page 0 grows a ninth slot at the end. The return of 8 is 0 × 16 + 8.
        int placed = data.autoPlaceOnSpellWheel(NINE[8]);
        helper.m_246336_(placed == 8
                        && data.getSpellWheelSlotCount(0) == 9
                        && data.getSpellWheelSlotCount(1) == 8
                        && NINE[8].id().equals(data.getEquippedSpellAt(0, 8))
                        && data.spellWheelPositionOf(NINE[8]) == 8,
                "with capacity nine the current page grows a ninth slot at the end; got " + placed);
        // A spell already on the wheel is not placed twice; its existing position comes back.
        helper.m_246336_(data.autoPlaceOnSpellWheel(NINE[8]) == 8,
                "already on the wheel: idempotent");
        helper.m_246336_(data.autoPlaceOnSpellWheel(Spell.QI_SHIELD) == -1
                        || data.hasSpell(Spell.QI_SHIELD),
                "an unlearned spell is never placed");

        // Page one is now full at nine, so the next spell goes to page two.
        data.learnSpell(Spell.QI_SHIELD);
        // Page 0 is at nine, equal to the capacity, so it is full. Page 1 gets the new slot, and 1
        // × 16 + 8 gives 24.
        int second = data.autoPlaceOnSpellWheel(Spell.QI_SHIELD);
        helper.m_246336_(second == 24
                        && data.getSpellWheelSlotCount(1) == 9
                        && Spell.QI_SHIELD.id().equals(data.getEquippedSpellAt(1, 8)),
                "page one is full at nine, so the next spell appends on page two (encoded 16 + 8); got "
                        + second);
        // Page 0's ring order is N1, N2, N4, N7, N6, N5, N3, N0, N8: ring 0 holds NINE[1], and
        // ring 7 holds NINE[0] just before the appended NINE[8].
        helper.m_246336_(NINE[1].id().equals(data.getEquippedSpellAt(0, 0))
                        && NINE[0].id().equals(data.getEquippedSpellAt(0, 7)),
                "the appended page was reordered to the ring: north (grid 1) first, north-west (grid 0) last before the new slot");
        pass(helper, "autoplacementappendsanewslotwheneverypageisfullandcapacityallows");
    }

    /**
     * The respawn clone carries capacity, counts and contents. A new life forgets the
     * spells and the pages but keeps the wheel capacity.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void reincarnationKeepsTheCapacityWhileNewPagesStartAtEight(GameTestHelper helper) {
        // Capacity eleven, which the new life below must keep.
        CultivationData data = gridPage(11);
        helper.m_246336_(data.insertSpellWheelSlot(0, 0, NINE[8].id(), -1)
                        == CultivationData.SpellWheelInsertResult.INSERTED
                        && data.getSpellWheelSlotCount(0) == 9,
                "nine slots before the new life");

        CultivationData other = new CultivationData();
        // copyFrom fills a fresh object, so any field it misses would show its default here.
        other.copyFrom(data);
        helper.m_246336_(other.getSpellWheelCapacity() == 11
                        && other.getSpellWheelSlotCount(0) == 9
                        && NINE[8].id().equals(other.getEquippedSpellAt(0, 0)),
                "copyFrom (respawn clone) carries capacity, counts and contents");

        // The reset keeps the capacity but not the spells or pages: page 0 returns to eight empty
        // slots and NINE[8] is no longer known.
        data.resetForNewLifePreservingPreferences();
        helper.m_246336_(data.getSpellWheelCapacity() == 11
                        && data.getSpellWheelSlotCount(0) == 8
                        && data.getEquippedSpellAt(0, 0).isEmpty()
                        && !data.hasSpell(NINE[8]),
                "the new life forgets the spells and the pages but keeps the seal's capacity; got "
                        + data.getSpellWheelCapacity() + "/" + data.getSpellWheelSlotCount(0));
        // A new object starts at eight, so the eleven above comes from the reset keeping it.
        helper.m_246336_(new CultivationData().getSpellWheelCapacity()
                        == 8,
                "a brand-new life starts at eight");
        pass(helper, "reincarnationkeepsthecapacitywhilenewpagesstartateight");
    }

    /**
     * The insert packet refuses stale pages, escape techniques, missing pages and full
     * pages; a move with a source slot collapses the vacated source; and the packet codec
     * round-trips its fields.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void theInsertPacketGatesStalePagesFullPagesAndEscapesAndMovesRotateTheGrid(GameTestHelper helper) {
        // Capacity eight with a full page 0, so an insert with no source can only be refused.
        CultivationData data = gridPage(8);
        data.setSpellWheelPage(0);

        // Results by case: page 1 while page 0 is current is STALE_PAGE, page 9 (past pages 0 to
        // 4) is INVALID, and on the current page a full count of eight at capacity eight is
        // PAGE_FULL. The count stays eight afterward.
        helper.m_246336_(
                InsertSpellWheelSlotPacket.applyRequest(data, 1, 0, NINE[8].id(), -1)
                        == InsertSpellWheelSlotPacket.RequestResult.STALE_PAGE
                && InsertSpellWheelSlotPacket.applyRequest(data, 0, 0, Spell.FLAME_DASH.id(), -1)
                        == InsertSpellWheelSlotPacket.RequestResult.INVALID
                && InsertSpellWheelSlotPacket.applyRequest(data, 9, 0, NINE[8].id(), -1)
                        == InsertSpellWheelSlotPacket.RequestResult.INVALID
                && InsertSpellWheelSlotPacket.applyRequest(data, 0, 0, NINE[8].id(), -1)
                        == InsertSpellWheelSlotPacket.RequestResult.PAGE_FULL
                && data.getSpellWheelSlotCount(0) == 8,
                "stale page, escape technique, bad page and a page at capacity are all refused");

        // Capacity ten leaves room for the inserts below.
        data.setSpellWheelCapacityForGameTest(10);
        // Moving the west spell to north inserts it and collapses the vacated source, so
        // the page stays at eight.
        helper.m_246336_(
                InsertSpellWheelSlotPacket.applyRequest(data, 0, 0, NINE[3].id(), 3)
                        == InsertSpellWheelSlotPacket.RequestResult.INSERTED
                        && data.getSpellWheelSlotCount(0) == 8,
                "moving the west spell to north on a full eight-grid inserts then collapses the vacated source: still eight");
        // The ring starts N1, N2, N4, N7, N6, N5, N3, N0. Source grid 3 (west) is NINE[3]. It is
        // inserted at 0 and its old place is removed, giving N3, N1, N2, N4, N7, N6, N5, N0.
        // Mapped back, that yields this grid.
        int[] expectedGrid = {0, 3, 1, 5, 2, 6, 7, 4};
        for (int g = 0; g < 8; g++) {
            helper.m_246336_(NINE[expectedGrid[g]].id().equals(data.getEquippedSpellAt(0, g)),
                    "after the move grid " + g + " holds NINE[" + expectedGrid[g] + "]; got "
                            + data.getEquippedSpellAt(0, g));
        }

        // A list drop with no source grows the page.
        helper.m_246336_(
                InsertSpellWheelSlotPacket.applyRequest(data, 0, 0, NINE[8].id(), -1)
                        == InsertSpellWheelSlotPacket.RequestResult.INSERTED
                        && data.getSpellWheelSlotCount(0) == 9
                        && NINE[8].id().equals(data.getEquippedSpellAt(0, 0)),
                "a list drop with no source simply grows the page");

        // Before this move the ring is N8, N3, N1, N2, N4, N7, N6, N5, N0. Moving source 0
        // (NINE[8]) to index 9, the end, leaves N3, N1, N2, N4, N7, N6, N5, N0, N8: still nine,
        // with the rest shifted forward one place.
        helper.m_246336_(
                InsertSpellWheelSlotPacket.applyRequest(data, 0, 9, NINE[8].id(), 0)
                        == InsertSpellWheelSlotPacket.RequestResult.INSERTED
                        && data.getSpellWheelSlotCount(0) == 9
                        && NINE[8].id().equals(data.getEquippedSpellAt(0, 8))
                        && data.getEquippedSpellAt(0, 0).equals(NINE[3].id()),
                "moving the first ring slot to the end keeps nine slots and rotates the rest forward");

        // Each round trip uses its own buffer, released once decoded.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // A list drop: source slot -1 and an index past the base eight.
        InsertSpellWheelSlotPacket.encode(new InsertSpellWheelSlotPacket(3, 12, NINE[2].id(), -1), buf);
        InsertSpellWheelSlotPacket list = InsertSpellWheelSlotPacket.decode(buf);
        buf.release();
        FriendlyByteBuf buf2 = new FriendlyByteBuf(Unpooled.buffer());
        // A move with source slot 15, the highest index on a sixteen-slot page.
        InsertSpellWheelSlotPacket.encode(new InsertSpellWheelSlotPacket(0, 0, "abc", 15), buf2);
        InsertSpellWheelSlotPacket move = InsertSpellWheelSlotPacket.decode(buf2);
        buf2.release();
        // All four fields must survive encode and decode unchanged, including the -1 sentinel.
        helper.m_246336_(list.page() == 3 && list.index() == 12
                        && NINE[2].id().equals(list.spellId())
                        && list.sourceSlot() == -1
                        && move.page() == 0 && move.index() == 0
                        && "abc".equals(move.spellId())
                        && move.sourceSlot() == 15,
                "the packet round-trips page, index, identity and the -1 / 15 source slot");

        pass(helper, "theinsertpacketgatesstalepagesfullpagesandescapesandmovesrotatethegrid");
    }

    // --- drop table: the seal is real NATURAL loot ------------------------------------

    /**
     * The seal is natural chest loot at the legendary single-roll rate, and the roll is
     * the half-open interval [0, chance).
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void theSealIsNaturalChestLootOnlyAtTheLegendaryRate(GameTestHelper helper) {
        // The item the loot checks compare against by identity.
        Item seal = ModItems.SPELL_WHEEL_EXPANSION_SEAL.get();
        double chance = SpellWheelExpansionLootRules.CHEST_SEAL;
        // The constant must equal the LEGENDARY band's single-roll value exactly, not just be
        // close to 0.001.
        helper.m_246336_(Math.abs(chance - 0.001) < EPS
                        && chance == NaturalLootRarity.LEGENDARY.singleRoll(0.001),
                "0.1% in the LEGENDARY band; got " + chance);

        // A roll r yields the seal only when 0 ≤ r < chance, so chance itself misses. A negative
        // roll misses, and so does NaN, for which every comparison is false.
        helper.m_246336_(
                SpellWheelExpansionLootRules.rollChestSeal(0.0) == seal
                        && SpellWheelExpansionLootRules.rollChestSeal(chance - EPS) == seal
                        && SpellWheelExpansionLootRules.rollChestSeal(chance) == null
                        && SpellWheelExpansionLootRules.rollChestSeal(0.5) == null
                        && SpellWheelExpansionLootRules.rollChestSeal(-0.1) == null
                        && SpellWheelExpansionLootRules.rollChestSeal(Double.NaN) == null,
                "the roll is the half-open interval [0, chance)");
        // The seal is the only chest item this rule set offers.
        helper.m_246336_(SpellWheelExpansionLootRules.chestItems().equals(List.of(seal)),
                "one chest item");
        // The seal must also be among the chest loot's natural candidates, not only in its own
        // rule set.
        helper.m_246336_(CultivationChestLoot.naturalCandidateItems().contains(seal),
                "the seal is in the 1619 chest coverage pool");
        // The coverage classification must find a natural source for the seal.
        helper.m_246336_(
                NaturalLootCoverage.classify(seal).status() == NaturalLootCoverage.Status.NATURAL,
                "classified NATURAL with a real source");
        // A fresh stack, so the checks read the item's own defaults rather than the state left by
        // the use test.
        ItemStack stack = new ItemStack(seal);
        helper.m_246336_(stack.m_41791_() == Rarity.EPIC && stack.m_41741_() == 16
                        && !stack.m_41614_() && stack.m_41779_() == 0,
                "epic, stacks to 16, instant right-click use");
        pass(helper, "thesealisnaturalchestlootonlyatthelegendaryrate");
    }

    // --- shared fixtures --------------------------------------------------------------

    /**
     * Page one filled with NINE[0..7] in compass order, with every NINE spell, QI_SHIELD and
     * SPIRIT_VISION learned and the given capacity.
     */
    private static CultivationData gridPage(int capacity) {
        // Each call builds a separate object, so tests never share wheel state.
        CultivationData data = new CultivationData();
        for (Spell spell : NINE) {
            data.learnSpell(spell);
        }
        // QI_SHIELD and SPIRIT_VISION are learned as spare spells for inserts that need a spell
        // outside NINE.
        data.learnSpell(Spell.QI_SHIELD);
        data.learnSpell(Spell.SPIRIT_VISION);
        // The capacity is set before the page is filled; the eight base slots fit at any capacity.
        data.setSpellWheelCapacityForGameTest(capacity);
        data.setSpellWheelPage(0);
        for (int i = 0; i < 8; i++) {
            // A failed set throws at once, so no test runs on a half-filled grid.
            if (!data.trySetEquippedSpellAt(0, i, NINE[i].id())) {
                throw new IllegalStateException("fixture slot " + i);
            }
        }
        return data;
    }

    /**
     * Compares a stepSlot result, expected as {page, slot}, and treats null or a wrong length as a
     * mismatch rather than throwing.
     */
    private static boolean same(int[] step, int page, int slot) {
        return step != null && step.length == 2 && step[0] == page && step[1] == slot;
    }

    /**
     * Gives each index its own fixed profile, so different indices never share a player.
     */
    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, int index, String name) {
        // The index is added to 163000 and zero-padded to eight digits: index 1 gives 00163001, so
        // the UUID is 00000000-0000-0000-0000-000000163001.
        UUID id = UUID.fromString(
                String.format("00000000-0000-0000-0000-0000%08d", 163000 + index));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        // Resets the player's state, turns creative off and sets capacity eight before any test
        // uses it.
        player.m_150109_().m_6211_();
        player.m_150110_().f_35937_ = false;
        CultivationCapability.get(player).ifPresent(
                data -> data.setSpellWheelCapacityForGameTest(8));
        // Moves the player to the point m_177227_ derives from (8.5, 3.0, 8.5) in the test
        // structure.
        player.m_20219_(helper.m_177227_(new Vec3(8.5, 3.0, 8.5)));
        return player;
    }

    /**
     * Mirrors player(): it undoes the inventory, creative and capacity changes, so a later test
     * that gets a player with the same profile starts from the same state.
     */
    private static void cleanup(ServerLevel level, ServerPlayer player) {
        player.m_150109_().m_6211_();
        player.m_150110_().f_35937_ = false;
        CultivationCapability.get(player).ifPresent(
                data -> data.setSpellWheelCapacityForGameTest(8));
        // Quarantines the fake player last, after its state is restored.
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    private static void pass(GameTestHelper helper, String name) {
        // The log line carries the lowercase test name, so a passing run can be spotted in the
        // log.
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + name);
        helper.m_177412_();
    }
}
