/*
 * Drives the spell table through a real block use and network packets, then checks the forged
 * CustomSpellBookItem, the player's Qi and the spent materials. The host player's slots,
 * CultivationData, position and the block at TABLE are copied first and written back in finally,
 * because TestHost.get() shares one player and level across tests. Inside the try, the data is
 * reset and given an identity, a realm, all rune insights and 1,000 Qi. Two materials are then
 * placed, and using the placed table opens a TalismanDrawingMenu in spell context. Two
 * UpdateTalismanDraftPacket messages build the draft, and a CompleteTalismanPacket names it and
 * forges it. The expected Qi charge comes from the compiled plan through SpellBalanceTable.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.network.CompleteTalismanPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.UpdateTalismanDraftPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellBalanceTable;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Forging a custom spell book at the spell table: a book and a high spirit stone plus ten times the plan's Qi. */
class SpellForgeServiceTest {
    /**
     * Fixed block position; the block state already there is saved and put back after the test.
     */
    private static final BlockPos TABLE = new BlockPos(4160, 70, 150);

    @Test
    void theSpellTableForgesANamedBookFromTheDraftWithoutTeachingIt() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        Inventory inventory = player.m_150109_();
        // Copies each slot, so later changes to the live stacks can't alter the snapshot.
        List<ItemStack> savedInventory = new ArrayList<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            savedInventory.add(inventory.m_8020_(slot).m_41777_());
        }
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        // A serialized copy of the whole capability, written back with deserializeNBT in finally.
        CompoundTag savedData = data.serializeNBT();
        Vec3 savedPos = player.m_20182_();
        BlockState savedBlock = host.level.m_8055_(TABLE);
        try {
            inventory.m_6211_();
            // Copying from a new CultivationData clears earlier progress before the chosen fields
            // are set. Without it, Qi or spells left by other tests would skew the Qi and
            // spell-count checks.
            data.copyFrom(new CultivationData());
            data.setIdentityId("farmer");
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.unlockAllRuneInsights();
            data.setCurrentQi(1_000L);
            // Slot 0 gets the Items.f_42517_ stack and slot 1 a HIGH_SPIRIT_STONE, one of each.
            // The final loop expects neither kind to remain anywhere.
            inventory.m_6836_(0, new ItemStack(Items.f_42517_));
            inventory.m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()));
            host.level.m_7731_(TABLE, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
            // Stands the player one block east of the table, at the table's height.
            player.m_6034_(TABLE.m_123341_() + 1.5D, TABLE.m_123342_(), TABLE.m_123343_() + 0.5D);
            // Using the table's block state with a hit on its top face opens the menu. The cast
            // below depends on the table having opened a TalismanDrawingMenu.
            host.level.m_8055_(TABLE).m_60664_(host.level, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(TABLE), Direction.UP, TABLE, false));
            TalismanDrawingMenu menu = (TalismanDrawingMenu) player.f_36096_;
            assertTrue(menu.isSpellContext());

            TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION));
            // Both packets carry the menu's container id and session nonce. The first selects
            // ACTIVE mode on an empty draft; the second appends EXPLOSION to an ACTIVE draft with
            // no glyphs.
            ModNetwork.CHANNEL.sendToServer(new UpdateTalismanDraftPacket(menu.f_38840_, menu.sessionNonce(),
                    TalismanDraftActions.selectMode(TalismanUseMode.ACTIVE), TalismanDraft.empty()));
            ModNetwork.CHANNEL.sendToServer(new UpdateTalismanDraftPacket(menu.f_38840_, menu.sessionNonce(),
                    TalismanDraftActions.appendGlyph(TalismanGlyphCatalog.EXPLOSION), TalismanDraft.of(TalismanUseMode.ACTIVE, List.of())));
            // The expected charge is the compiled plan's qiCost passed through
            // customSpellCreationQiCost. For example, if that came to 200, the later check would
            // expect 800 Qi left.
            long cost = SpellBalanceTable.customSpellCreationQiCost(TalismanCompiler.compile(plan).compiledPlan().orElseThrow().qiCost());
            // Sent with the menu's current revision; the name "Ember Art" must come back in the
            // book's definition.
            ModNetwork.CHANNEL.sendToServer(new CompleteTalismanPacket(menu.f_38840_, menu.revision(), menu.sessionNonce(),
                    plan.useMode(), plan.glyphs(), false, "Ember Art"));

            // Starts empty and keeps the last matching slot, so orElseThrow on readDefinition
            // fails the test if no book was forged.
            ItemStack book = ItemStack.f_41583_;
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                if (inventory.m_8020_(slot).m_150930_(ModItems.CUSTOM_SPELL_BOOK.get())) {
                    book = inventory.m_8020_(slot);
                }
            }
            CustomSpellDefinition definition = CustomSpellBookItem.readDefinition(book).orElseThrow();
            assertEquals("Ember Art", definition.name());
            assertEquals(plan, definition.plan());
            // The book records the forging player's UUID as its creator.
            assertEquals(player.m_20148_(), definition.creatorId());
            assertEquals(1_000L - cost, data.getCurrentQi());
            assertEquals(0, data.getCustomSpellCount(), "forging does not teach the spell");
            // Checks every slot, so leftover material anywhere in the inventory fails the test.
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                assertTrue(!inventory.m_8020_(slot).m_150930_(Items.f_42517_)
                        && !inventory.m_8020_(slot).m_150930_(ModItems.HIGH_SPIRIT_STONE.get()), "both materials are spent");
            }
        } finally {
            // Restores in order: the open menu, the block, every saved slot (one entry per slot),
            // the capability data, then the position.
            player.f_36096_ = player.f_36095_;
            host.level.m_7731_(TABLE, savedBlock, 3);
            for (int slot = 0; slot < savedInventory.size(); slot++) {
                inventory.m_6836_(slot, savedInventory.get(slot));
            }
            data.deserializeNBT(savedData);
            player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
        }
    }
}
