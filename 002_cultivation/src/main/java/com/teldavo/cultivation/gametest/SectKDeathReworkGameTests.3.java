package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class SectKDeathReworkGameTests {
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

    private static final class TestRealPlayer extends ServerPlayer {
        private TestRealPlayer(ServerLevel level, GameProfile profile) {
            super(level.m_7654_(), level, profile);
        }

        @Override
        public boolean m_5833_() {
            return false;
        }

        @Override
        public boolean m_7500_() {
            return false;
        }
    }

    /**
     * Lowest-priority toss listener for one player: records how each toss
     * arrived (system return, authentication state, prior cancellation) and
     * then cancels it.
     */
    private static final class CancelSystemReturnAfterOfflineAuth {
        private final UUID playerId;
        private int cancelCount;
        private boolean systemReturnObserved;
        private boolean authAlreadyClearedObserved;
        private boolean canceledBeforeListener;

        private CancelSystemReturnAfterOfflineAuth(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * LOWEST together with receiveCanceled makes this listener run last and still see tosses
         * that were cancelled earlier, so it can record whether any earlier listener cancelled
         * them.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            // Tosses by any other player are ignored, so the counters only describe the player
            // under test.
            if (!playerId.equals(event.getPlayer().m_20148_())) {
                return;
            }
            cancelCount++;
            systemReturnObserved |= PlayerItemReturn.isSystemReturnToss(event.getPlayer());
            authAlreadyClearedObserved |= event.getPlayer() instanceof ServerPlayer player
                && !OfflineAuthHandler.isAuthenticated(player);
            canceledBeforeListener |= event.isCanceled();
            // The toss is always cancelled here, so the cursor stack can only survive through the
            // pending-return store.
            event.setCanceled(true);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void k2_decay_keeps_bone_side_and_turns_skull_away_for_four_yaws(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var owner = player(helper, level, "00000000-0000-0000-0000-00000060c01d", "SectKOrientation", 6, 3, 6);
        float[] yaws = new float[] {0.0F, 90.0F, 180.0F, 270.0F};
        BlockPos[] heads = new BlockPos[] {
            helper.m_177449_(new BlockPos(3, 3, 3)),
            helper.m_177449_(new BlockPos(10, 3, 3)),
            helper.m_177449_(new BlockPos(3, 3, 10)),
            helper.m_177449_(new BlockPos(10, 3, 10))
        };
        var corpses = new ArrayList<CorpseEntity>();
        try {
            for (int index = 0; index < yaws.length; index++) {
                float yaw = yaws[index];
                BlockPos head = heads[index];
                Direction bodyDirection = Direction.m_122364_(yaw);
                BlockPos expectedBone = head.m_121945_(bodyDirection.m_122424_());
                // Every horizontal neighbour and the block beneath it are reset to fixed states.
                // This keeps leftover blocks from counting as bone in the adjacency check, which
                // must find exactly one.
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos neighbor = head.m_121945_(direction);
                    level.m_7731_(neighbor, Blocks.f_50016_.m_49966_(), 3);
                    level.m_7731_(neighbor.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                }
                prepareBoneSite(level, head, expectedBone);
                var corpse = ModEntities.CORPSE.get().m_20615_(level);
                if (corpse == null) {
                    helper.m_177284_("All four corpse-orientation fixtures must be creatable");
                    return;
                }
                corpse.setupCorpse(owner);
                corpse.m_7678_(Vec3.m_82512_(head).f_82479_, head.m_123342_(), Vec3.m_82512_(head).f_82481_, yaw, 0.0F);
                // Creation is backdated by 24000 ticks, so the single tick in the second loop
                // finds the corpse already due to decay.
                corpse.setCreatedGameTimeForTest(level.m_46467_() - 24_000L);
                level.m_7967_(corpse);
                corpses.add(corpse);
            }

            // All four corpses are spawned before any of them is ticked, and each one is ticked
            // once by itself.
            for (int index = 0; index < corpses.size(); index++) {
                CorpseEntity corpse = corpses.get(index);
                float yaw = yaws[index];
                BlockPos head = heads[index];
                Direction bodyDirection = Direction.m_122364_(yaw);
                BlockPos expectedBone = head.m_121945_(bodyDirection.m_122424_());
                corpse.m_8119_();

                BlockState skull = level.m_8055_(head);
                BlockState bone = level.m_8055_(expectedBone);
                // Converts the body angle into one of 16 skull rotation segments. With an angle of
                // 90 the segment is floor(4.0 + 0.5) = 4 and the away rotation is 12; at 270 it is
                // 12, and 12 + 8 = 20 wraps to 4 through the mask.
                int oldBodyRotation = Mth.m_14107_((bodyDirection.m_122435_() * 16.0F) / 360.0F + 0.5)
                    & 0x0F;
                // Adding 8 of 16 segments is a half turn, so the skull must face directly away
                // from the old body direction.
                int expectedAwayRotation = (oldBodyRotation + 8) & 0x0F;
                int adjacentBoneCount = 0;
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    if (level.m_8055_(head.m_121945_(direction)).m_60713_(ModBlocks.BONE_BLOCK.get())) {
                        adjacentBoneCount++;
                    }
                }
                helper.m_246336_(corpse.m_213877_()
                        && skull.m_60713_(Blocks.f_50310_)
                        && skull.m_61143_(SkullBlock.f_56314_) == expectedAwayRotation,
                    "Each cardinal skull must rotate by exactly old body segment + 8");
                helper.m_246336_(bone.m_60713_(ModBlocks.BONE_BLOCK.get())
                        && bone.m_61143_(HorizontalDirectionalBlock.f_54117_) == bodyDirection
                        && adjacentBoneCount == 1,
                    "Skull correction must not move or duplicate the yaw-derived bone block");
            }
            helper.m_177412_();
        } finally {
            // Runs even after a failed assertion, so corpses that are still live do not leak into
            // later tests in the batch.
            for (CorpseEntity corpse : corpses) {
                if (!corpse.m_213877_()) {
                    corpse.m_146870_();
                }
            }
            cleanup(level, List.of(owner));
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sectKCorpseMenuLifecycleBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void k2_decay_closes_live_menu_and_settles_same_tick_deposit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var owner = player(helper, level, "00000000-0000-0000-0000-00000060c00e", "SectKDecayMenu", 6, 3, 6);
        var corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            helper.m_177284_("The decay-menu corpse fixture must be creatable");
            return;
        }
        var head = helper.m_177449_(new BlockPos(6, 3, 6));
        var bone = head.m_121945_(Direction.NORTH);
        prepareBoneSite(level, head, bone);
        corpse.m_7678_(Vec3.m_82512_(head).f_82479_, head.m_123342_(), Vec3.m_82512_(head).f_82481_, 0.0F, 0.0F);
        corpse.setupCorpse(owner);
        corpse.moveItemIntoLoot(new ItemStack(Items.f_42415_, 6));
        level.m_7967_(corpse);
        try {
            long now = level.m_46467_();
            long ageWhenDisturbed = 20_000L;
            corpse.setCreatedGameTimeForTest(now - ageWhenDisturbed);
            // Slot 9 is the first main-inventory slot. The quick-move below is expected to take
            // exactly these 4 items into the corpse loot.
            owner.m_150109_().m_6836_(9, new ItemStack(Items.f_42616_, 4));
            InteractionResult opened = corpse.m_6096_(owner, InteractionHand.MAIN_HAND);
            helper.m_246336_(opened.m_19077_() && owner.f_36096_ instanceof ChestMenu,
                "The player must hold a real corpse ChestMenu across the decay boundary");
            // Only opening the menu must neither latch the disturbed flag nor change the age.
            helper.m_246336_(!corpse.hasLootBeenDisturbed()
                    && corpse.effectiveDecayAgeTicks() == ageWhenDisturbed,
                "A late inspection by itself must neither latch nor alter chronological age");
            AbstractContainerMenu staleMenu = owner.f_36096_;
            var moved = staleMenu.m_7648_(owner, 54);
            helper.m_246336_(moved.m_150930_(Items.f_42616_) && moved.m_41613_() == 4
                    && countInventoryItem(owner, Items.f_42616_) == 0
                    && corpse.lootItemCount() == 10
                    && corpse.hasLootBeenDisturbed()
                    && corpse.effectiveDecayAgeTicks() == ageWhenDisturbed,
                "A late QUICK_MOVE deposit must commit and latch without instant age inflation");
            // The 2 carried items are left in flight on the menu. The final checks expect them
            // back in the player's inventory after the decay closes the menu.
            staleMenu.m_142503_(new ItemStack(Items.f_42417_, 2));
            // A tick on the same tick as the touch must not decay the corpse, even though its age
            // is already past 20000.
            corpse.m_8119_();
            helper.m_246336_(corpse.m_6084_() && owner.f_36096_ == staleMenu,
                "A late touch must never decay the corpse or close its menu in the same tick");

            long oneTickBeforeAcceleratedRemainder = 999L;
            // Both timestamps move back by the same amount, so the age at the moment of
            // disturbance stays exactly 20000 and only the time since the touch changes.
            corpse.setLootDisturbedGameTimeForTest(now - oneTickBeforeAcceleratedRemainder);
            corpse.setCreatedGameTimeForTest(now - oneTickBeforeAcceleratedRemainder - ageWhenDisturbed);
            corpse.m_8119_();
            // Worked numbers: 999 ticks after the touch at four times the rate gives 20000 + 999 ×
            // 4 = 23996, one step short of the 24000 the corpse reaches after exactly 1000 ticks.
            helper.m_246336_(corpse.m_6084_()
                    && corpse.effectiveDecayAgeTicks() == 23_996L,
                "A corpse touched at age 20000 must survive 999 of its remaining 1000 ticks");

            // At 1000 ticks, 20000 + 1000 × 4 reaches 24000, so this single tick must decay the
            // corpse, close the stale menu and move the loot into the remains.
            long exactAcceleratedRemainder = 1_000L;
            corpse.setLootDisturbedGameTimeForTest(now - exactAcceleratedRemainder);
            corpse.setCreatedGameTimeForTest(now - exactAcceleratedRemainder - ageWhenDisturbed);
            corpse.m_8119_();
            helper.m_246336_(corpse.m_213877_() && owner.f_36096_ == owner.f_36095_
                    && !staleMenu.m_6875_(owner),
                "The exact remaining/4 boundary must settle and close the opener safely");
            helper.m_246336_(level.m_7702_(bone) instanceof BoneRemainsBlockEntity remains
                    && countContainer(remains, Items.f_42415_) == 6
                    && countContainer(remains, Items.f_42616_) == 4
                    && remains.totalItemCount() == 10,
                "Every committed menu deposit must enter the remains snapshot exactly once");
            helper.m_246336_(countInventoryItem(owner, Items.f_42417_) == 2
                    && staleMenu.m_142621_().m_41619_(),
                "The in-flight carried stack must return to durable player ownership before close");
            helper.m_177412_();
        } finally {
            if (!corpse.m_213877_()) {
                corpse.m_146870_();
            }
            cleanup(level, List.of(owner));
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sectKRealChunkUnloadBatch", m_177047_ = 2L, m_177042_ = 2_000)
    public static void k2_real_chunk_unload_settles_full_inventory_cancelled_toss_exactly_once(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var owner = player(helper, level, "00000000-0000-0000-0000-00000060c00f", "SectKUnloadMenu", 0, 3, 0);
        int fixtureY = helper.m_177449_(new BlockPos(0, 3, 0)).m_123342_();
        // A far-away position whose chunk can really be unloaded.
        var pos = new BlockPos(-999_992, fixtureY, -999_992);
        owner.m_7678_(Vec3.m_82512_(pos).f_82479_, pos.m_123342_(),
            Vec3.m_82512_(pos).f_82481_, 0.0F, 0.0F);
        var unloadChunk = new ChunkPos(pos);
        new RealUnloadFixtureState(helper, level, owner, pos, unloadChunk).start();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sectKCorpseMenuLifecycleBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void k2_offline_auth_logout_cursor_survives_real_disconnect_and_relogin(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Saved before the flag is forced on, because the config is shared with every other test.
        boolean originalOfflineAuth = ModCommonConfig.OFFLINE_AUTH_ENABLED.get();
        var playerId = UUID.fromString("00000000-0000-0000-0000-00000060c010");
        String playerName = "SectKOfflineLogout";
        TestRealPlayer first = null;
        TestRealPlayer restored = null;
        CorpseEntity corpse = null;
        CancelSystemReturnAfterOfflineAuth cancel = null;
        // Enabled before the first connect, so the login itself goes through the offline-auth
        // gate.
        ModCommonConfig.OFFLINE_AUTH_ENABLED.set(true);
        try {
            first = connectRealPlayer(helper, level, playerId, playerName, 10, 3, 10);
            // Inventory, carried stack and pending returns start empty, so every later count comes
            // only from this test.
            first.m_150109_().m_6211_();
            first.f_36096_.m_142503_(ItemStack.f_41583_);
            PlayerItemReturn.clearPendingForGameTest(first);
            helper.m_246336_(!OfflineAuthHandler.isAuthenticated(first),
                "A production login must enter the enabled offline-auth gate");
            helper.m_246336_(first.m_36176_(new ItemStack(Items.f_42416_), false) == null
                    && countWorldItem(level, first.m_20183_(), Items.f_42416_) == 0,
                "An ordinary unauthenticated player toss must remain blocked");
            OfflineAuthHandler.markAuthenticated(first);
            // Any open menu is closed first, so the corpse interaction opens a fresh ChestMenu.
            if (first.f_36096_ != first.f_36095_) {
                first.m_6915_();
            }
            corpse = ModEntities.CORPSE.get().m_20615_(level);
            if (corpse == null) {
                helper.m_177284_("The offline-auth logout corpse fixture must be creatable");
                return;
            }
            corpse.m_7678_(first.m_20185_(), first.m_20186_(), first.m_20189_(), 0.0F, 0.0F);
            corpse.setupCorpse(first);
            corpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 5));
            helper.m_246336_(level.m_7967_(corpse),
                "The offline-auth logout corpse must enter the real level");
            corpse.m_6096_(first, InteractionHand.MAIN_HAND);
            helper.m_246336_(first.f_36096_ instanceof ChestMenu,
                "The disconnect fixture must open a real corpse ChestMenu");
            var staleMenu = first.f_36096_;
            // Picking up container slot 0 must move the corpse's 5 items onto the cursor and leave
            // the loot empty.
            staleMenu.m_150399_(0, 0, ClickType.PICKUP, first);
            helper.m_246336_(staleMenu.m_142621_().m_150930_(Items.f_42616_)
                    && staleMenu.m_142621_().m_41613_() == 5
                    && corpse.lootItemCount() == 0,
                "A production pickup must move the exact corpse stack onto the cursor");
            // With every insertable slot full, the cursor stack cannot go back into the inventory
            // on disconnect and has to take the toss path that the listener then cancels.
            fillVanillaInsertableInventory(first);

            cancel = new CancelSystemReturnAfterOfflineAuth(playerId);
            // The listener is registered only around the disconnect. Unregistering it in finally
            // keeps a thrown disconnect from leaving it on the global event bus.
            MinecraftForge.EVENT_BUS.register(cancel);
            try {
                disconnectRealPlayer(first, "sect-k offline-auth logout test");
            } finally {
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }

            helper.m_246336_(!level.m_7654_().m_6846_().m_11314_().contains(first)
                    && first.m_213877_()
                    && staleMenu.m_142621_().m_41619_(),
                "The real disconnect chain must remove the player only after settling the cursor");
            // Exactly one toss must be seen, it must be marked as a system return, it must arrive
            // after logout has cleared authentication, and no earlier listener may have cancelled
            // it.
            helper.m_246336_(cancel.cancelCount == 1
                    && cancel.systemReturnObserved
                    && cancel.authAlreadyClearedObserved
                    && !cancel.canceledBeforeListener,
                "OfflineAuth must ignore the marked system toss after logout cleared authentication");
            helper.m_246336_(countWorldItem(level, corpse.m_20183_(), Items.f_42616_) == 0
                    && corpse.lootItemCount() == 0
                    && PlayerItemReturn.pendingItemCountForGameTest(first,
                        stack -> stack.m_150930_(Items.f_42616_)) == 5,
                "A later Toss guard cancellation must persist all cursor items before PlayerList.save");

            restored = connectRealPlayer(helper, level, playerId, playerName, 10, 3, 10);
            helper.m_246336_(!OfflineAuthHandler.isAuthenticated(restored)
                    && PlayerItemReturn.pendingItemCountForGameTest(restored,
                        stack -> stack.m_150930_(Items.f_42616_)) == 5
                    && countInventoryItem(restored, Items.f_42616_) == 0,
                "The same UUID must reload the durable pending row while awaiting login");
            OfflineAuthHandler.markAuthenticated(restored);
            // The restored player reloads the full inventory, so slot 0 is emptied to give the 5
            // pending items room when the retry runs.
            restored.m_150109_().m_6836_(0, ItemStack.f_41583_);
            // A return value of 1 means one pending row was settled. Zero pending items and zero
            // world items afterwards rule out a second copy.
            helper.m_246336_(PlayerItemReturn.retryPending(restored) == 1
                    && countInventoryItem(restored, Items.f_42616_) == 5
                    && PlayerItemReturn.pendingItemCountForGameTest(restored,
                        stack -> stack.m_150930_(Items.f_42616_)) == 0
                    && countWorldItem(level, restored.m_20183_(), Items.f_42616_) == 0
                    && corpse.lootItemCount() == 0,
                "Re-login retry must restore the cursor stack exactly once with no duplicate authority");
            helper.m_177412_();
        } finally {
            if (cancel != null) {
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }
            if (restored != null) {
                disconnectAndClearRealPlayer(restored);
            }
            // Whichever player is still online is disconnected. If the first player already left
            // and no restore happened, the same UUID is connected once more so its saved state can
            // be cleared.
            if (first != null && level.m_7654_().m_6846_().m_11314_().contains(first)) {
                disconnectAndClearRealPlayer(first);
            } else if (first != null && restored == null) {
                try {
                    var cleanupPlayer = connectRealPlayer(helper, level, playerId, playerName, 10, 3, 10);
                    disconnectAndClearRealPlayer(cleanupPlayer);
                } catch (RuntimeException cleanupFailure) {
                    TeldavoCultivationMod.LOGGER.error("[{}] Failed to clean the SECT-K offline logout GameTest player",
                        "teldavo_cultivation",
                        cleanupFailure);
                }
            }
            if (corpse != null && !corpse.m_213877_()) {
                corpse.m_146870_();
            }
            // Restored last, so the shared config flag is back to its saved value even when an
            // assertion or cleanup step throws.
            ModCommonConfig.OFFLINE_AUTH_ENABLED.set(originalOfflineAuth);
        }
    }

}
