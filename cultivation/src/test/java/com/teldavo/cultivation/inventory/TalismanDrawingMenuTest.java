/*
 * Covers the talisman table menu from both sides. The first test follows the server path from
 * block use through deposit, draft edits and sealing. The second checks how the client decodes the
 * menu's opening payload. The first test copies the host player's slots, CultivationData, position
 * and the block at TABLE, and restores them in finally. It deposits paper and cinnabar through
 * TalismanTableMenuActions buttons, sets a brush, and sends two UpdateTalismanDraftPacket messages
 * and one CompleteTalismanPacket. It then resends the complete packet with the old revision and
 * expects it to be refused. The second test builds payloads with openingPayload and checks which
 * nonce and revision values TalismanDrawingMenu.fromNetwork rejects with DecoderException.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.network.CompleteTalismanPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.UpdateTalismanDraftPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Sealing a talisman at the talisman table: open the table, load materials, draw the design, seal. */
class TalismanDrawingMenuTest {
    /**
     * Fixed block position; whatever block state was there is saved and written back.
     */
    private static final BlockPos TABLE = new BlockPos(4010, 70, 20);

    /**
     * Sums the stack sizes of one item across every slot. It is package-private, so other tests in
     * this package can use it too.
     */
    static int count(Inventory inventory, Item item) {
        int total = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_150930_(item)) {
                total += inventory.m_8020_(slot).m_41613_();
            }
        }
        return total;
    }

    @Test
    void aDrawnDesignIsSealedOnceFromTheTablesMaterialsAndQi() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        Inventory inventory = player.m_150109_();
        List<ItemStack> savedInventory = new ArrayList<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            savedInventory.add(inventory.m_8020_(slot).m_41777_());
        }
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        CompoundTag savedData = data.serializeNBT();
        Vec3 savedPos = player.m_20182_();
        BlockState savedBlock = host.level.m_8055_(TABLE);
        try {
            inventory.m_6211_();
            // Only the realm and Qi are set here. 1,000 Qi is the baseline that the later "less
            // than" check compares against.
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.setCurrentQi(1_000L);
            host.level.m_7731_(TABLE, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
            player.m_6034_(TABLE.m_123341_() + 1.5D, TABLE.m_123342_(), TABLE.m_123343_() + 0.5D);
            BlockState table = host.level.m_8055_(TABLE);
            // Using the placed table opens the menu under test. tableEntity gives the block entity
            // that holds the draft the packets change.
            table.m_60664_(host.level, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(TABLE), Direction.UP, TABLE, false));
            assertTrue(player.f_36096_ instanceof TalismanDrawingMenu);
            TalismanDrawingMenu menu = (TalismanDrawingMenu) player.f_36096_;
            TalismanTableBlockEntity entity = menu.tableEntity();

            // Paper and cinnabar go in through the menu's quick-deposit buttons; the brush goes in its slot.
            inventory.m_6836_(0, new ItemStack(ModItems.TALISMAN_PAPER.get(), 2));
            inventory.m_6836_(1, new ItemStack(ModItems.CINNABAR.get(), 2));
            // Every menu slot from playerSlotStart on where m_6657_ holds is sent through the
            // button id from playerQuickDeposit, and each button must report success. With 2 paper
            // in slot 0 and 2 cinnabar in slot 1, both counts reach 2.
            for (int slot = menu.playerSlotStart(); slot < menu.f_38839_.size(); slot++) {
                if (menu.f_38839_.get(slot).m_6657_()) {
                    assertTrue(menu.m_6366_(player, TalismanTableMenuActions.playerQuickDeposit(slot, menu.playerSlotStart())));
                }
            }
            assertEquals(2L, menu.paperCount());
            assertEquals(2L, menu.cinnabarCount());
            // The brush slot accepts a writing brush and rejects cinnabar. The brush is then put
            // straight into the slot rather than deposited.
            assertTrue(menu.m_38853_(TalismanDrawingMenu.BRUSH_SLOT).m_5857_(new ItemStack(ModItems.WRITING_BRUSH.get())));
            assertFalse(menu.m_38853_(TalismanDrawingMenu.BRUSH_SLOT).m_5857_(new ItemStack(ModItems.CINNABAR.get())));
            menu.m_38853_(TalismanDrawingMenu.BRUSH_SLOT).m_269060_(new ItemStack(ModItems.WRITING_BRUSH.get()));

            int id = menu.f_38840_;
            // Every packet below carries this container id and session nonce. After the two
            // updates, the draft must equal ACTIVE with a single EXPLOSION glyph.
            long nonce = menu.sessionNonce();
            ModNetwork.CHANNEL.sendToServer(new UpdateTalismanDraftPacket(id, nonce,
                    TalismanDraftActions.selectMode(TalismanUseMode.ACTIVE), entity.getDraft()));
            ModNetwork.CHANNEL.sendToServer(new UpdateTalismanDraftPacket(id, nonce,
                    TalismanDraftActions.appendGlyph(TalismanGlyphCatalog.EXPLOSION), entity.getDraft()));
            List<ResourceLocation> glyphs = List.of(TalismanGlyphCatalog.EXPLOSION);
            assertEquals(TalismanDraft.of(TalismanUseMode.ACTIVE, glyphs), entity.getDraft());

            // The revision is read before sealing. A seal must produce one inscribed talisman, use
            // one paper and one cinnabar, leave the brush's m_41773_ value at 1, spend some Qi,
            // and raise the revision by exactly one.
            int revision = menu.revision();
            ModNetwork.CHANNEL.sendToServer(new CompleteTalismanPacket(id, revision, nonce, TalismanUseMode.ACTIVE, glyphs));
            assertEquals(1, count(inventory, ModItems.INSCRIBED_TALISMAN.get()));
            assertEquals(1L, menu.paperCount());
            assertEquals(1L, menu.cinnabarCount());
            assertEquals(1, menu.brushStack().m_41773_());
            assertTrue(data.getCurrentQi() < 1_000L);
            assertEquals(revision + 1, menu.revision());

            // A request made against the revision before the seal is turned away.
            ModNetwork.CHANNEL.sendToServer(new CompleteTalismanPacket(id, revision, nonce, TalismanUseMode.ACTIVE, glyphs));
            assertEquals(1, count(inventory, ModItems.INSCRIBED_TALISMAN.get()));
            assertEquals(1L, menu.paperCount());
        } finally {
            player.f_36096_ = player.f_36095_;
            // Falls back to the default state of Blocks.f_50016_ when savedBlock is null.
            host.level.m_7731_(TABLE, savedBlock == null ? Blocks.f_50016_.m_49966_() : savedBlock, 3);
            for (int slot = 0; slot < savedInventory.size(); slot++) {
                inventory.m_6836_(slot, savedInventory.get(slot));
            }
            data.deserializeNBT(savedData);
            player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
        }
    }

    /**
     * Writes the opening fields in this order: the TALISMAN drawing context, the table position,
     * the session nonce, the revision through m_130130_, and finally the draft through
     * TalismanDraftCodec.
     */
    private static net.minecraft.network.FriendlyByteBuf openingPayload(long nonce, int revision, TalismanDraft draft) {
        net.minecraft.network.FriendlyByteBuf payload = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext.TALISMAN.write(payload);
        payload.m_130064_(TABLE);
        payload.writeLong(nonce);
        payload.m_130130_(revision);
        com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec.write(payload, draft);
        return payload;
    }

    @Test
    void theClientRefusesAnOpeningPayloadWithoutASessionOrWithAnImpossibleRevision() {
        Inventory inventory = TestHost.get().player.m_150109_();
        TalismanDraft draft = TalismanDraft.of(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL));
        // Nonce 7 with revision Short.MAX_VALUE decodes and keeps that revision. Nonce 0 with
        // revision 0 is refused, and so is nonce 7 with 32,768, one past Short.MAX_VALUE, so
        // 32,767 is the highest revision accepted.
        assertEquals(Short.MAX_VALUE, TalismanDrawingMenu.fromNetwork(1, inventory, openingPayload(7L, Short.MAX_VALUE, draft)).authoritativeDraftRevision());
        org.junit.jupiter.api.Assertions.assertThrows(io.netty.handler.codec.DecoderException.class,
                () -> TalismanDrawingMenu.fromNetwork(1, inventory, openingPayload(0L, 0, draft)));
        org.junit.jupiter.api.Assertions.assertThrows(io.netty.handler.codec.DecoderException.class,
                () -> TalismanDrawingMenu.fromNetwork(1, inventory, openingPayload(7L, Short.MAX_VALUE + 1, draft)));
    }
}
