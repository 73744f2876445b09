/*
 * Drives one table menu through a fixed series of shift-seal requests, then through packet round
 * trips for its DataSlots. createFixture builds a fake player, a nearby table, a menu with a nonce
 * and a one-glyph explosion draft. Every later step shares that fixture, and each request passes
 * the revision that the step before it left, so the steps only hold in the order
 * verifyQiGateAndShiftSeal runs them. Each limit step resets inventory, materials and Qi so that a
 * single factor caps the batch: Qi, paper, output space or brush durability. The wire steps write
 * values into vanilla container-data packets, read them back and hand the result to the menu.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shift sealing is one atomic authority decision over current Qi, materials,
 * brush durability, and existing output capacity. These GameTests assert the
 * limits on each side: insufficient Qi changes nothing, and successful limits
 * spend the exact cost.
 */
final class TalismanBatchSealGameTests {
    /**
     * Qi for one explosion talisman, 12 * 2 = 24; every expected Qi value below is a multiple of
     * it plus a remainder.
     */
    private static final long SINGLE_EXPLOSION_QI = 12 * 2;
    /**
     * 64 * 24 = 1536, enough Qi for a full 64-talisman batch with nothing left over.
     */
    private static final long FULL_BATCH_QI = 64L * SINGLE_EXPLOSION_QI;
    /**
     * 1536 - 2 * 24 = 1488, the Qi left after exactly two crafts out of a full-batch budget; three
     * different limits are expected to end here.
     */
    private static final long TWO_CRAFT_QI_REMAINDER = FULL_BATCH_QI - SINGLE_EXPLOSION_QI * 2L;

    private TalismanBatchSealGameTests() {
    }

    /**
     * The order is load-bearing: the revision goes 0 (the failed request leaves it unchanged),
     * then 1 through 5 after each success, and every step passes the revision it expects the menu
     * to hold.
     */
    static void verifyQiGateAndShiftSeal(GameTestHelper helper) {
        BatchFixture fixture = createFixture(helper);
        assertInsufficientQiIsAtomic(fixture);
        assertAffordableQiLimit(fixture);
        assertFullBatchLimit(fixture);
        assertPaperLimit(fixture);
        assertOutputCapacityLimit(fixture);
        assertBrushDurabilityLimit(fixture);
        assertQiDataSlotWireRoundTrip(helper, fixture.menu());
        assertRevisionDataSlotWireRoundTrip(helper, fixture.menu());
        helper.m_177412_();
    }

    private static BatchFixture createFixture(GameTestHelper helper) {
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(
                helper.m_177100_(), "00000000-0000-0000-0000-000000001442", "TalismanBatch");
        BlockPos tablePos = TalismanTableGameTestSupport.placeNearbyTable(
                helper, player, new BlockPos(13, 3, 7));
        // The same nonce goes into the menu and into every request, so every request in these
        // tests matches the menu it targets.
        long nonce = 601L;
        TalismanDrawingMenu menu = TalismanTableGameTestSupport.menuAt(player, tablePos, nonce);
        player.f_36096_ = menu;
        // Ten paper and ten cinnabar give room for ten crafts, so in the first two steps Qi, not
        // materials, sets the limit.
        TalismanTableGameTestSupport.setMaterials(menu, 10, 10, ModItems.TALISMAN_BRUSH_LOW.get());
        TalismanPlan plan = TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION));
        menu.tableEntity().setDraft(TalismanDraft.of(plan.useMode(), plan.glyphs()));
        return new BatchFixture(helper, player, menu, plan, nonce);
    }

    private static void assertInsufficientQiIsAtomic(BatchFixture fixture) {
        // 23 Qi is one short of a single craft, so not even one talisman is affordable.
        TalismanTableGameTestSupport.setQi(fixture.player(), SINGLE_EXPLOSION_QI - 1);
        boolean completed = fixture.request(0);
        TalismanDrawingMenu menu = fixture.menu();
        // Atomic means nothing moved: the counts stay at 10, the brush damage value stays 0, the
        // revision stays 0 and no talisman reaches the inventory.
        fixture.helper().m_246336_(!completed
                        && menu.paperCount() == 10
                        && menu.cinnabarCount() == 10
                        && menu.brushStack().m_41773_() == 0
                        && menu.revision() == 0
                        && TalismanTableGameTestSupport.countInventoryItem(
                                fixture.player(), ModItems.INSCRIBED_TALISMAN.get()) == 0,
                "Being one Qi short must leave materials, durability, output and revision untouched");
    }

    private static void assertAffordableQiLimit(BatchFixture fixture) {
        // 5 * 24 + 20 = 140 Qi; 140 / 24 gives 5 crafts with 20 left, so the batch stops at five
        // even though materials allow ten.
        TalismanTableGameTestSupport.setQi(fixture.player(), SINGLE_EXPLOSION_QI * 5 + 20L);
        boolean completed = fixture.request(0);
        TalismanDrawingMenu menu = fixture.menu();
        // The five talismans are expected to stack together in inventory slot 0.
        ItemStack output = fixture.player().m_150109_().m_8020_(0);
        fixture.helper().m_246336_(completed
                        && menu.paperCount() == 5
                        && menu.cinnabarCount() == 5
                        && menu.brushStack().m_41773_() == 5
                        && menu.revision() == 1
                        && menu.currentQi() == 20L
                        && output.m_150930_(ModItems.INSCRIBED_TALISMAN.get())
                        && output.m_41613_() == 5,
                "Shift sealing must stop at five affordable talismans and stack the exact plan");
        // Reads the plan back out of the stack's tag and compares it with the requested one, so a
        // stacked batch keeps the plan it was made from.
        fixture.helper().m_246336_(TalismanPlanCodec.read(output.m_41783_()).plan()
                        .orElseThrow().equals(fixture.plan()),
                "Every talisman in the batch stack must retain the requested canonical plan");
    }

    private static void assertFullBatchLimit(BatchFixture fixture) {
        // The inventory is cleared first, which removes the five talismans from the previous step
        // before the new count is taken.
        resetInventoryAndMaterials(fixture, 64, 64, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // Revision 1 is the value the successful five-talisman step left.
        boolean completed = fixture.request(1);
        TalismanDrawingMenu menu = fixture.menu();
        // With 64 of each material, an immortal brush and 1536 Qi, every resource runs out at
        // once: paper and cinnabar reach 0, the brush value reaches 64 and Qi reaches 0.
        fixture.helper().m_246336_(completed
                        && menu.paperCount() == 0
                        && menu.cinnabarCount() == 0
                        && menu.brushStack().m_41773_() == 64
                        && menu.revision() == 2
                        && authoritativeQi(fixture.player()) == 0L
                        && TalismanTableGameTestSupport.countInventoryItem(
                                fixture.player(), ModItems.INSCRIBED_TALISMAN.get()) == 64,
                "Shift sealing must reach exactly the hard cap of 64 when every authority permits it");
    }

    private static void assertPaperLimit(BatchFixture fixture) {
        // Two paper against 64 cinnabar and full Qi makes paper the only limit: two crafts, 62
        // cinnabar left and 1488 Qi.
        resetInventoryAndMaterials(fixture, 2, 64, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        boolean completed = fixture.request(2);
        TalismanDrawingMenu menu = fixture.menu();
        fixture.helper().m_246336_(completed
                        && menu.paperCount() == 0
                        && menu.cinnabarCount() == 62
                        && menu.brushStack().m_41773_() == 2
                        && menu.revision() == 3
                        && authoritativeQi(fixture.player()) == TWO_CRAFT_QI_REMAINDER
                        && TalismanTableGameTestSupport.countInventoryItem(
                                fixture.player(), ModItems.INSCRIBED_TALISMAN.get()) == 2,
                "A maximum request must preserve completed talismans and stop at the paper limit");
    }

    private static void assertOutputCapacityLimit(BatchFixture fixture) {
        // Not built with resetInventoryAndMaterials, because that helper clears the inventory,
        // which would undo the filled slots set up next.
        fixture.player().m_150109_().m_6211_();
        // Filling the main inventory leaves slot 0 as the only place output can go.
        TalismanTableGameTestSupport.fillMainInventory(fixture.player());
        ItemStack capacityStack = InscribedTalismanItem.create(fixture.plan());
        // 62 of 64 leaves room for exactly two more talismans, so the request stops at two while
        // paper, cinnabar and Qi allow more.
        capacityStack.m_41764_(62);
        fixture.player().m_150109_().m_6836_(0, capacityStack);
        TalismanTableGameTestSupport.setMaterials(
                fixture.menu(), 10, 10, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        setHighBatchQi(fixture.player(), FULL_BATCH_QI);
        boolean completed = fixture.request(3);
        TalismanDrawingMenu menu = fixture.menu();
        // Two crafts from ten: paper and cinnabar at 8, the brush value at 2 and Qi at 1536 - 48 =
        // 1488.
        fixture.helper().m_246336_(completed
                        && fixture.player().m_150109_().m_8020_(0).m_41613_() == 64
                        && menu.paperCount() == 8
                        && menu.cinnabarCount() == 8
                        && menu.brushStack().m_41773_() == 2
                        && menu.revision() == 4
                        && authoritativeQi(fixture.player()) == TWO_CRAFT_QI_REMAINDER,
                "A maximum request must stop after filling the only matching output stack");
    }

    private static void assertBrushDurabilityLimit(BatchFixture fixture) {
        fixture.player().m_150109_().m_6211_();
        TalismanTableGameTestSupport.setMaterials(
                fixture.menu(), 10, 10, ModItems.TALISMAN_BRUSH_LOW.get());
        ItemStack brush = fixture.menu().brushStack();
        // Sets the brush value two below the figure read from the brush, so two crafts are left in
        // it.
        brush.m_41721_(brush.m_41776_() - 2);
        setHighBatchQi(fixture.player(), FULL_BATCH_QI);
        boolean completed = fixture.request(4);
        TalismanDrawingMenu menu = fixture.menu();
        // After two crafts the brush stack is expected to be empty, while 8 paper, 8 cinnabar and
        // 1488 Qi show nothing beyond two crafts was spent.
        fixture.helper().m_246336_(completed
                        && menu.paperCount() == 8
                        && menu.cinnabarCount() == 8
                        && menu.brushStack().m_41619_()
                        && menu.revision() == 5
                        && authoritativeQi(fixture.player()) == TWO_CRAFT_QI_REMAINDER
                        && TalismanTableGameTestSupport.countInventoryItem(
                                fixture.player(), ModItems.INSCRIBED_TALISMAN.get()) == 2,
                "A brush with two durability remaining must produce exactly two talismans");
    }

    private static void resetInventoryAndMaterials(
            BatchFixture fixture, int paper, int cinnabar, Item brush) {
        fixture.player().m_150109_().m_6211_();
        TalismanTableGameTestSupport.setMaterials(fixture.menu(), paper, cinnabar, brush);
        setHighBatchQi(fixture.player(), FULL_BATCH_QI);
    }

    /**
     * Raises the player's Qi capacity, then sets Qi, and throws if the maximum is below the target
     * or current Qi does not match it; without this check a clamped Qi value would make the later
     * exact-cost checks meaningless.
     */
    private static void setHighBatchQi(ServerPlayer player, long qi) {
        CultivationData cultivation = CultivationCapability.get(player).orElseThrow();
        cultivation.setBonusCategoryEnabled(CultivationBonusCategory.MAX_QI, true);
        cultivation.setSpiritRoot(SpiritRoot.HEAVENLY_HIDDEN);
        cultivation.setAttrQiSea(0);
        TalismanTableGameTestSupport.setQi(player, qi);
        if (cultivation.getMaxQi() < qi || cultivation.getCurrentQi() != qi) {
            throw new IllegalStateException("GameTest Qi fixture cannot represent " + qi);
        }
    }

    /**
     * Reads Qi from the player's cultivation capability instead of the menu, so the checks see the
     * value that was actually spent.
     */
    private static long authoritativeQi(ServerPlayer player) {
        return CultivationCapability.get(player).orElseThrow().getCurrentQi();
    }

    /**
     * Sends each 16-bit word of a long through vanilla's signed-short DataSlot
     * packet and checks that the menu reassembles the original value.
     */
    private static void assertQiDataSlotWireRoundTrip(
            GameTestHelper helper, TalismanDrawingMenu menu) {
        // 0x8000 and 0xFFFF have the sign bit of a short set, 0x10000 carries into the second
        // word, and 0x0001_0000_FFFF_8000 puts 0x8000, 0xFFFF, 0x0000 and 0x0001 into ids 1 to 4.
        long[] boundaryValues = {
                Short.MIN_VALUE & 0xFFFFL,
                0xFFFFL,
                0x1_0000L,
                0x0001_0000_FFFF_8000L
        };
        for (long boundaryValue : boundaryValues) {
            // Current Qi uses data ids 1 to 4, least significant word first.
            syncLongThroughVanillaPackets(menu, 1, boundaryValue);
            helper.m_246336_(menu.currentQi() == boundaryValue,
                    "Current Qi DataSlots must survive vanilla signed-short packets at " + boundaryValue);
        }
        // Words 0xDEF0, 0x9ABC, 0x5678 and 0x1234 go to ids 5 to 8; the two low words arrive as
        // negative shorts and must still reassemble.
        long highMaximum = 0x1234_5678_9ABC_DEF0L;
        syncLongThroughVanillaPackets(menu, 5, highMaximum);
        helper.m_246336_(menu.maxQi() == highMaximum,
                "Maximum Qi DataSlots must preserve every 16-bit word of a positive long");
    }

    /**
     * Splits the long into four unsigned 16-bit words, word i taken from bits 16i to 16i+15, and
     * sends each to id firstDataId + i.
     */
    private static void syncLongThroughVanillaPackets(
            TalismanDrawingMenu menu, int firstDataId, long value) {
        for (int word = 0; word < 4; word++) {
            int encodedWord = (int) ((value >>> (word * 16)) & 0xFFFF);
            syncWordThroughVanillaPacket(menu, firstDataId + word, encodedWord);
        }
    }

    /** Two DataSlots carry one revision: the low word in slot 0 and the high word in slot 9. */
    private static void assertRevisionDataSlotWireRoundTrip(
            GameTestHelper helper, TalismanDrawingMenu menu) {
        // For 0x1234_8000 the low word 0x8000 goes to id 0 and 0x1234 to id 9; 0x10000 sends 0 and
        // 1.
        int[] boundaryValues = {Short.MAX_VALUE + 1, 0xFFFF, 0x1_0000, 0x1234_8000};
        for (int boundaryValue : boundaryValues) {
            syncWordThroughVanillaPacket(menu, 0, boundaryValue & 0xFFFF);
            syncWordThroughVanillaPacket(menu, 9, boundaryValue >>> 16);
            helper.m_246336_(menu.revision() == boundaryValue,
                    "Revision DataSlots must preserve both signed-short words at " + boundaryValue);
        }
    }

    /**
     * Encodes one container-data packet into a Netty buffer and decodes a new packet from it, so
     * the value goes through the packet's own wire format before the id and value read from the
     * decoded packet are applied to the menu.
     */
    private static void syncWordThroughVanillaPacket(
            TalismanDrawingMenu menu, int dataId, int value) {
        // Window id 77 only travels inside the packet; the decoded id and value go straight to
        // this menu.
        var outbound = new ClientboundContainerSetDataPacket(77, dataId, value);
        var wire = new FriendlyByteBuf(Unpooled.buffer());
        try {
            outbound.m_5779_(wire);
            var inbound = new ClientboundContainerSetDataPacket(wire);
            menu.m_7511_(inbound.m_131975_(), inbound.m_131976_());
        } finally {
            // The buffer is released in finally so it is freed even when the menu throws on the
            // decoded value.
            wire.release();
        }
    }

    /**
     * Holds one setup shared by every step; the menu and its table state change from request to
     * request, so the record is not a fresh setup per check.
     */
    private record BatchFixture(
            GameTestHelper helper, ServerPlayer player, TalismanDrawingMenu menu,
            TalismanPlan plan, long nonce) {
        /**
         * Sends the fixture's plan mode, glyphs and nonce with the caller's expected revision and
         * the same final true flag each time, and returns whether the menu completed the request.
         */
        private boolean request(int expectedRevision) {
            return menu.tryComplete(
                    player, plan.useMode(), plan.glyphs(), expectedRevision, nonce, true);
        }
    }
}
