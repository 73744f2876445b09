/*
 * Runs one game test in which two fake players open drawing menus on the same talisman table and
 * edit its shared draft. Each edit carries the draft its sender last saw, and the table accepts it
 * only when that draft matches its current one, so an edit built on an older draft is refused. The
 * test walks appends and positional removals through that check. It then passes to a helper that
 * sends a seal from a stale view and compares table stock, brush wear, Qi and inventory before and
 * after.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanDraftSyncGameTests {

    /**
     * Structure template named in the test annotation; the table the test uses is placed by the
     * test itself, near the first player.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Tick budget named in the test annotation; every step below runs in the same tick, with
     * nothing scheduled for later.
     */
    private static final int TIMEOUT_TICKS = 40;

    private TalismanDraftSyncGameTests() {}

    /**
     * Two players open the same table and edit against the same draft. Stale appends,
     * stale positional removals and a stale seal must all be rejected without changing
     * the table draft, materials, brush durability, Qi or the player's inventory.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void simultaneousDraftConflictsRejectStaleRemovalAndSealWithoutMutation(
            GameTestHelper helper
    ) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer first = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-000000001455", "TalismanDraftA"
        );
        ServerPlayer second = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-000000001456", "TalismanDraftB"
        );
        BlockPos pos = TalismanTableGameTestSupport.placeNearbyTable(
                helper, first, new BlockPos(10, 3, 13)
        );
        // Places the second player at a horizontal distance from the same table the first player
        // stands beside.
        TalismanTableGameTestSupport.setHorizontalDistance(second, pos, -1.0D);

        TalismanTableBlockEntity table = TalismanTableGameTestSupport.tableEntityAt(level, pos);
        // Resets the table to an empty ACTIVE draft, so every expected draft below can be written
        // out glyph by glyph from a known start.
        table.setDraft(TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()));
        // Each menu is opened with its own number, and that same number is sent with every action
        // through it: 705 belongs to the first player and 706 to the second.
        TalismanDrawingMenu firstMenu = TalismanTableGameTestSupport.menuAt(first, pos, 705L);
        TalismanDrawingMenu secondMenu = TalismanTableGameTestSupport.menuAt(second, pos, 706L);
        // Binds each player to its own menu, so the two menus act as separate viewers of one
        // table.
        first.f_36096_ = firstMenu;
        second.f_36096_ = secondMenu;

        // Both players' first edits are built against this snapshot, as if two clients saw the
        // same state before either edit arrived.
        TalismanDraft opening = table.getDraft();
        boolean fireballApplied = firstMenu.applyDraftAction(
                first,
                TalismanDraftActions.appendGlyph(TalismanGlyphCatalog.FIREBALL),
                705L,
                opening
        );
        // This uses the same snapshot as the first edit, but the table already holds FIREBALL, so
        // this append is stale and must return false rather than stack onto the newer draft.
        boolean staleDamageRejected = !secondMenu.applyDraftAction(
                second,
                TalismanDraftActions.appendGlyph(TalismanGlyphCatalog.DAMAGE_X2),
                706L,
                opening
        );
        TalismanDraft afterFirst = TalismanDraft.of(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL)
        );
        // Trace: the empty draft gains FIREBALL, DAMAGE_X2 is refused against the old snapshot,
        // and the draft stays [FIREBALL]. The retry passes the live draft and is accepted, giving
        // [FIREBALL, DAMAGE_X2]. The retry sits last in the && chain, so it runs only if the
        // earlier checks held.
        helper.m_246336_(
                fireballApplied
                        && staleDamageRejected
                        && table.getDraft().equals(afterFirst)
                        && secondMenu.applyDraftAction(
                                second,
                                TalismanDraftActions.appendGlyph(TalismanGlyphCatalog.DAMAGE_X2),
                                706L,
                                table.getDraft()
                        ),
                "A stale edit must reject, then succeed only against the latest draft"
        );

        TalismanDraft merged = TalismanDraft.of(TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.DAMAGE_X2
        ));
        // The first player's expected draft matches the table, so removing index 0 deletes
        // FIREBALL and leaves [DAMAGE_X2].
        helper.m_246336_(
                firstMenu.applyDraftAction(
                        first, TalismanDraftActions.removeGlyph(0), 705L, merged
                ),
                "The first viewer must remove the glyph it actually selected"
        );
        TalismanDraft afterRemoval = TalismanDraft.of(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.DAMAGE_X2)
        );
        // The second player still expects [FIREBALL, DAMAGE_X2] and targets DAMAGE_X2 at index 1.
        // On the live one-glyph draft that index no longer names the chosen glyph, so the action
        // must be refused because its expected draft is out of date.
        boolean staleRemovalRejected = !secondMenu.applyDraftAction(
                second, TalismanDraftActions.removeGlyph(1), 706L, merged
        );
        // m_38946_ runs on both menus before their authoritative draft and revision are read, so
        // the check below compares each menu's values with the table's after that call.
        firstMenu.m_38946_();
        secondMenu.m_38946_();
        helper.m_246336_(
                staleRemovalRejected
                        && table.getDraft().equals(afterRemoval)
                        && firstMenu.authoritativeDraft().equals(afterRemoval)
                        && secondMenu.authoritativeDraft().equals(afterRemoval)
                        && firstMenu.authoritativeDraftRevision() == table.getDraftRevision()
                        && secondMenu.authoritativeDraftRevision() == table.getDraftRevision(),
                "A stale positional removal must never delete a different glyph"
        );

        // The seal is sent through the second player's menu with a glyph list that differs from
        // the table draft left here, while materials are loaded through the first player's menu.
        assertStaleSealConservesEverything(
                helper, second, firstMenu, secondMenu, table, afterRemoval
        );
        helper.m_177412_();
    }

    /**
     * Loads one paper, one cinnabar and a low brush, gives the player 100 Qi and records Qi and
     * the inscribed talisman count. It then sends a seal whose glyph list [EXPLOSION] does not
     * match the table draft.
     */
    private static void assertStaleSealConservesEverything(
            GameTestHelper helper,
            ServerPlayer player,
            TalismanDrawingMenu materialMenu,
            TalismanDrawingMenu staleMenu,
            TalismanTableBlockEntity table,
            TalismanDraft expected
    ) {
        TalismanTableGameTestSupport.setMaterials(
                materialMenu, 1, 1, ModItems.TALISMAN_BRUSH_LOW.get()
        );
        TalismanTableGameTestSupport.setQi(player, 100L);
        long qiBefore = CultivationCapability.get(player).orElseThrow().getCurrentQi();
        int talismansBefore = TalismanTableGameTestSupport.countInventoryItems(
                player, stack -> stack.m_150930_(ModItems.INSCRIBED_TALISMAN.get())
        );

        boolean sealed = staleMenu.tryComplete(
                player,
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION),
                0,
                706L
        );
        // The seal must return false. Paper and cinnabar must stay at the 1 and 1 loaded above,
        // and the brush's m_41773_ must still read 0. Qi and the talisman count must equal the
        // values read before the call.
        helper.m_246336_(
                !sealed
                        && table.getDraft().equals(expected)
                        && table.paperCount() == 1L
                        && table.cinnabarCount() == 1L
                        && table.getBrushStack().m_41773_() == 0
                        && CultivationCapability.get(player).orElseThrow().getCurrentQi()
                                == qiBefore
                        && TalismanTableGameTestSupport.countInventoryItems(
                                player, stack -> stack.m_150930_(ModItems.INSCRIBED_TALISMAN.get())
                        ) == talismansBefore,
                "A stale seal must consume no material, brush durability, Qi, or output slot"
        );
    }
}
