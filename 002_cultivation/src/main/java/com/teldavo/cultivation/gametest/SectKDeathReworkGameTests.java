package com.teldavo.cultivation.gametest;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.CorpseDeathHandler;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/*
 * Game tests covering death handling for cultivators and mortals: soul state,
 * the Difu transfer queue, title packets, and corpse behaviour.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

    /** Fake player that is never invulnerable, may always be harmed and teleports in place. */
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

    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "sectKDeathReworkBatch";
    private static final String MASS_TRANSFER_BATCH = "sectKMassTransferBatch";
    private static final String DEADLINE_BATCH = "sectKDeadlineBatch";
    private static final String CORPSE_MENU_LIFECYCLE_BATCH = "sectKCorpseMenuLifecycleBatch";
    private static final String REAL_CHUNK_UNLOAD_BATCH = "sectKRealChunkUnloadBatch";
    private static final String QUEUE_BACKLOG_BATCH = "sectKQueueBacklogBatch";
    private static final String DIFU_REAPER_DEATH_BATCH = "difuReaperDeathV1262Batch";
    private static final String DIFU_REAPER_COMBAT_BATCH = "difuReaperCombatV1262Batch";
    private static final String DIFU_REAPER_PERFORMANCE_BATCH = "difuReaperPerformanceV1262Batch";
    private static final int REAL_UNLOAD_RESERVED_COORDINATE = -999992;
    private static final int REAL_UNLOAD_OPERATIONAL_DEADLINE_TICKS = 1100;

    private SectKDeathReworkGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k1_cultivator_direct_queue_mortal_vanilla(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer mortal = player(helper, level, "00000000-0000-0000-0000-00000060c001", "SectKMortal",
                2, 5, 2);
        TestFakePlayer cultivator = player(helper, level, "00000000-0000-0000-0000-00000060c002",
                "SectKCultivator", 6, 5, 2);
        // Clearing the whole queue first keeps entries left by earlier tests in this batch from
        // making the queued and not-queued checks below pass or fail for the wrong reason.
        DifuDeathTransferQueue.clearForTest();
        try {
            CultivationData mortalData = capability(helper, mortal);
            LivingDeathEvent mortalDeath = new LivingDeathEvent(mortal,
                    mortal.m_269291_().m_269264_());
            // The handler is called directly instead of killing the player, so cancellation, soul
            // state and queue membership can all be checked in the same tick.
            SoulStateHandler.onLivingDeath(mortalDeath);
            helper.m_246336_(!mortalDeath.isCanceled() && !mortalData.isSoulState(),
                    "A player without an equipped technique must keep the vanilla death flow");
            helper.m_246336_(!DifuDeathTransferQueue.isPlayerQueuedForTest(mortal.m_20148_()),
                    "A non-cultivator must never enter the Difu death queue");
            // The mortal death is not cancelled, yet a corpse is still expected, so corpse
            // creation runs on both the vanilla and soul-state paths.
            helper.m_246336_(corpseFor(level, mortal.m_20148_()) != null,
                    "The universal corpse is the only addition to a mortal vanilla death");

            CultivationData cultivatorData = capability(helper, cultivator);
            cultivatorData.learnTechnique(Technique.BASIC_BODY.id());
            cultivatorData.setEquippedTechniqueId(Technique.BASIC_BODY.id());
            LivingDeathEvent cultivatorDeath = new LivingDeathEvent(cultivator,
                    cultivator.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(cultivatorDeath);
            helper.m_246336_(cultivatorDeath.isCanceled() && cultivatorData.isSoulState(),
                    "An equipped technique must route death into soul state instead of vanilla respawn");
            helper.m_246336_(DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_()),
                    "A cultivator death must immediately enqueue the bounded direct Difu transfer");
            helper.m_246336_(corpseFor(level, cultivator.m_20148_()) != null,
                    "A cultivator death must also leave the universal corpse");
            helper.m_177412_();
        } finally {
            cleanup(level, List.of(mortal, cultivator));
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k1_death_to_difu_title_is_immediate_ordered_and_one_shot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer mortal = player(helper, level, "00000000-0000-0000-0000-00000060c025",
                "SectKTitleMortal", 2, 5, 4);
        TestFakePlayer cultivator = player(helper, level, "00000000-0000-0000-0000-00000060c026",
                "SectKTitleCultivator", 6, 5, 4);
        TestFakePlayer suppressed = player(helper, level, "00000000-0000-0000-0000-00000060c027",
                "SectKTitleSuppressed", 10, 5, 4);
        // The recorders must be installed before any death fires, or the title packets sent during
        // the handler call are lost.
        RecordingTitleNetHandler mortalPackets = recordTitlePackets(mortal);
        RecordingTitleNetHandler cultivatorPackets = recordTitlePackets(cultivator);
        RecordingTitleNetHandler suppressedPackets = recordTitlePackets(suppressed);
        // Only these three players are removed from the queue. Each one starts unqueued, which
        // gives queuePresentAtFirstTitle a known baseline.
        DifuDeathTransferQueue.cancelPlayer(mortal.m_20148_());
        DifuDeathTransferQueue.cancelPlayer(cultivator.m_20148_());
        DifuDeathTransferQueue.cancelPlayer(suppressed.m_20148_());
        try {
            LivingDeathEvent mortalDeath = new LivingDeathEvent(mortal,
                    mortal.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(mortalDeath);
            helper.m_246336_(!mortalDeath.isCanceled() && mortalPackets.titlePackets().isEmpty(),
                    "A mortal vanilla death must not display the cultivator Difu transition title");

            CultivationData cultivatorData = capability(helper, cultivator);
            cultivatorData.learnTechnique(Technique.BASIC_BODY.id());
            cultivatorData.setEquippedTechniqueId(Technique.BASIC_BODY.id());
            LivingDeathEvent cultivatorDeath = new LivingDeathEvent(cultivator,
                    cultivator.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(cultivatorDeath);
            List<Packet<?>> packets = cultivatorPackets.titlePackets();
            helper.m_246336_(cultivatorDeath.isCanceled() && cultivatorData.isSoulState(),
                    "The title fixture must follow the real equipped-technique death path");
            // Order is part of the contract. The timing packet comes first so the title and
            // subtitle that follow use those timings.
            helper.m_246336_(packets.size() == 3
                            && packets.get(0) instanceof ClientboundSetTitlesAnimationPacket
                            && packets.get(1) instanceof ClientboundSetTitleTextPacket
                            && packets.get(2) instanceof ClientboundSetSubtitleTextPacket,
                    "The client must receive exactly Animation -> Title -> Subtitle once");

            ClientboundSetTitlesAnimationPacket timing =
                    (ClientboundSetTitlesAnimationPacket) packets.get(0);
            // These three timings add up to 2 + 30 + 8 = 40 ticks, the duration named in the
            // failure message.
            helper.m_246336_(timing.m_179415_() == 2 && timing.m_179416_() == 30
                            && timing.m_179417_() == 8,
                    "The death transition must remain a non-blocking 40-tick visual only");
            Component title = ((ClientboundSetTitleTextPacket) packets.get(1)).m_179399_();
            Component subtitle = ((ClientboundSetSubtitleTextPacket) packets.get(2)).m_179385_();
            helper.m_246336_(title.m_214077_() instanceof TranslatableContents titleText
                            && "screen.teldavo_cultivation.death.title".equals(titleText.m_237508_())
                            && title.m_7383_().m_131154_()
                            && title.m_7383_().m_131135_() != null
                            && title.m_7383_().m_131135_().m_131265_()
                            == ChatFormatting.DARK_RED.m_126665_().intValue(),
                    "The large title must use the translated bold dark-red death heading");
            helper.m_246336_(subtitle.m_214077_() instanceof TranslatableContents subtitleText
                            && "screen.teldavo_cultivation.death.difu_subtitle".equals(subtitleText.m_237508_())
                            && subtitle.m_7383_().m_131135_() != null
                            && subtitle.m_7383_().m_131135_().m_131265_()
                            == ChatFormatting.GRAY.m_126665_().intValue(),
                    "The smaller subtitle must use the translated gray Difu transfer notice");
            // If the recorder saw no queue entry at the first title but the player is queued now,
            // the title was sent before the enqueue happened in the same handler call.
            helper.m_246336_(!cultivatorPackets.queuePresentAtFirstTitle()
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_()),
                    "The title must be dispatched immediately before the bounded transfer is queued");

            // The pending count is taken before the repeat death so a duplicate queue job shows up
            // as an increase.
            int queueCountBeforeRepeat = DifuDeathTransferQueue.pendingPlayerCountForTest();
            LivingDeathEvent repeatedSoulDeath = new LivingDeathEvent(cultivator,
                    cultivator.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(repeatedSoulDeath);
            // After the first death the equipped technique is gone. A second death must still be
            // cancelled while staying idempotent: no new title packets and no extra queue entry.
            helper.m_246336_(!cultivatorData.hasEquippedTechnique() && repeatedSoulDeath.isCanceled()
                            && cultivatorPackets.titlePackets().size() == 3
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_())
                            && DifuDeathTransferQueue.pendingPlayerCountForTest() == queueCountBeforeRepeat,
                    "A normalized soul without a human technique must remain protected, "
                            + "without replaying the transition or duplicating its queue job");

            // With both flags false no title may be sent, because callers on this path show their
            // own presentation.
            SoulStateHandler.enterSoulState(suppressed, false, false);
            helper.m_246336_(suppressedPackets.titlePackets().isEmpty(),
                    "Callers with showDeathSequence=false must retain their own dedicated presentation");
            helper.m_177412_();
        } finally {
            // Cleanup is done inline for each player. The cultivator's queue entry is cancelled,
            // the inventory and cursor are emptied, the player is removed only if still present,
            // and any corpse for that player's UUID is discarded.
            for (ServerPlayer player : List.of(mortal, cultivator, suppressed)) {
                DifuDeathTransferQueue.cancelPlayer(player.m_20148_());
                player.m_150109_().m_6211_();
                player.f_36096_.m_142503_(ItemStack.f_41583_);
                if (level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
                discardCorpseFor(level, player.m_20148_());
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_keep_inventory_dual_state_and_other_player_loot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // keepInventory is a level-wide rule, so its value is saved here and put back in finally.
        // Otherwise later tests would run with whatever value this test left.
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeep = keepRule.m_46223_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c003", "SectKOwner",
                2, 4, 6);
        TestFakePlayer other = player(helper, level, "00000000-0000-0000-0000-00000060c004", "SectKOther",
                4, 4, 6);
        try {
            keepRule.m_46246_(false, level.m_7654_());
            owner.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 4));
            owner.f_36096_.m_142503_(new ItemStack(Items.f_42616_, 2));
            CorpseEntity stored = CorpseDeathHandler.spawnForPlayerDeath(owner);
            // Four items in slot 0 plus two on the cursor give 4 + 2 = 6. Both sources must end up
            // in the corpse.
            helper.m_246336_(stored != null && stored.lootItemCount() == 6,
                    "keepInventory=false must conserve every inventory and cursor item in the corpse");
            // The source must be empty after the move. Otherwise the vanilla drop would duplicate
            // the items already in the corpse.
            helper.m_246336_(countInventory(owner) == 0 && owner.f_36096_.m_142621_().m_41619_(),
                    "Moved corpse loot must be cleared at source so vanilla cannot duplicate-drop it");
            helper.m_246336_(stored.canPlayerOpenLoot(other),
                    "A living non-owner player must be permitted to open a corpse");
            int taken = 0;
            ItemStack stack;
            // Loot is taken until takeLootStack returns an empty stack, and the stack sizes are
            // summed to check that all 6 items come out.
            while (!(stack = stored.takeLootStack()).m_41619_()) {
                taken += stack.m_41613_();
            }
            helper.m_246336_(taken == 6 && !stored.hasLoot() && stored.m_6084_(),
                    "Another player may take all loot, but the now-empty corpse must remain alive");

            // With keepInventory on, the corpse still spawns but holds nothing, and the 5 items
            // stay with the player.
            keepRule.m_46246_(true, level.m_7654_());
            other.m_150109_().m_6836_(0, new ItemStack(Items.f_42417_, 5));
            CorpseEntity empty = CorpseDeathHandler.spawnForPlayerDeath(other);
            helper.m_246336_(empty != null && empty.lootItemCount() == 0,
                    "keepInventory=true must create an intentionally empty corpse");
            helper.m_246336_(countInventory(other) == 5,
                    "keepInventory=true must leave the player's inventory untouched");
            helper.m_177412_();
        } finally {
            keepRule.m_46246_(originalKeep, level.m_7654_());
            cleanup(level, List.of(owner, other));
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_exact_position_gravity_void_and_protection(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeep = keepRule.m_46223_();
        TestFakePlayer falling = player(helper, level, "00000000-0000-0000-0000-00000060c005", "SectKFalling",
                3, 9, 3);
        TestFakePlayer voided = player(helper, level, "00000000-0000-0000-0000-00000060c006", "SectKVoid",
                7, 4, 3);
        try {
            keepRule.m_46246_(true, level.m_7654_());
            // The fractional offsets would be lost if the spawn position were snapped to a block.
            // A squared distance below 1.0E-12 means the positions agree within 1.0E-6.
            Vec3 exact = new Vec3(falling.m_20185_() + 0.173, falling.m_20186_() + 0.417,
                    falling.m_20189_() + 0.739);
            falling.m_7678_(exact.f_82479_, exact.f_82480_, exact.f_82481_, 37.0F, 11.0F);
            CorpseEntity corpse = CorpseDeathHandler.spawnForPlayerDeath(falling);
            helper.m_246336_(corpse != null && corpse.m_20182_().m_82557_(exact) < 1.0E-12,
                    "A corpse must preserve the exact fractional death coordinates before gravity");
            helper.m_246336_(ModEntities.CORPSE.get().m_20683_()
                            && ModEntities.CORPSE.get().m_20682_() <= 2,
                    "Corpse tracking must publish velocity deltas at least every two server ticks");
            // A non-zero, non-axis-aligned motion makes the NBT round trip prove every component
            // is kept.
            Vec3 persistedMotion = new Vec3(0.125, -0.275, -0.0625);
            corpse.m_20256_(persistedMotion);
            CompoundTag motionSnapshot = corpse.m_20240_(new CompoundTag());
            CorpseEntity motionReload = ModEntities.CORPSE.get().m_20615_(level);
            // 9 is the NBT list tag type
            helper.m_246336_(motionReload != null && motionSnapshot.m_128425_("Motion", 9),
                    "The corpse motion round-trip fixture must be creatable and serialize Motion");
            motionReload.m_20258_(motionSnapshot);
            helper.m_246336_(motionReload.m_20182_().m_82557_(corpse.m_20182_()) < 1.0E-12
                            && motionReload.m_20184_().m_82557_(persistedMotion) < 1.0E-12,
                    "Entity NBT reload must preserve airborne corpse position and Motion exactly");
            // Descent starts from rest, so each of the first six ticks must move further down than
            // the one before, by more than 1.0E-7.
            corpse.m_20256_(Vec3.f_82478_);
            double previousDownwardStep = 0.0D;
            for (int tick = 0; tick < 6; tick++) {
                double beforeY = corpse.m_20186_();
                corpse.m_8119_();
                double downwardStep = beforeY - corpse.m_20186_();
                helper.m_246336_(downwardStep > previousDownwardStep + 1.0E-7D,
                        "Airborne corpse descent must accelerate continuously instead of packet-snapping");
                previousDownwardStep = downwardStep;
            }
            double previousY = corpse.m_20186_();
            // The settling loop is capped at 120 ticks so a corpse that never lands fails the
            // assertion below instead of looping forever. It stops early once the corpse reports
            // ground contact.
            for (int tick = 0; tick < 120 && !corpse.m_20096_(); tick++) {
                corpse.m_8119_();
                // The 1.0E-7 tolerance absorbs floating-point noise. Any real upward movement
                // while settling fails.
                helper.m_246336_(corpse.m_20186_() <= previousY + 1.0E-7D,
                        "A falling corpse must never jitter upward while settling onto terrain");
                previousY = corpse.m_20186_();
            }
            helper.m_246336_(corpse.m_20096_() && corpse.m_6084_(),
                    "An airborne corpse must finish on solid terrain without freezing or falling through it");
            // Even 1000 damage from the generic source must be refused and leave the corpse alive.
            helper.m_246336_(corpse.m_20147_()
                            && !corpse.m_6469_(falling.m_269291_().m_269264_(), 1000.0F) && corpse.m_6084_(),
                    "Corpse entities must be unbreakable by normal damage");
            // Five units of fire plus one tick must not damage the corpse, and the fire value must
            // drop to zero or below.
            corpse.m_20254_(5);
            corpse.m_8119_();
            helper.m_246336_(corpse.m_20094_() <= 0 && corpse.m_6084_(),
                    "Fire must neither burn nor remove a corpse");

            // keepInventory is turned off so the void case also proves items are lost rather than
            // kept with the player.
            keepRule.m_46246_(false, level.m_7654_());
            voided.m_150109_().m_6836_(0, new ItemStack(Items.f_42418_));
            // The player is placed 0.01 below the value returned by m_141937_. The assertion
            // treats that position as a void death, where no corpse may spawn.
            voided.m_7678_(voided.m_20185_(), level.m_141937_() - 0.01D, voided.m_20189_(),
                    0.0F, 0.0F);
            CorpseEntity none = CorpseDeathHandler.spawnForPlayerDeath(voided);
            helper.m_246336_(none == null && countInventory(voided) == 0,
                    "A void death must not create a corpse and must retain item-loss semantics");
            helper.m_177412_();
        } finally {
            // The rule is restored in finally so a failed assertion above cannot leak
            // keepInventory=false into later tests.
            keepRule.m_46246_(originalKeep, level.m_7654_());
            cleanup(level, List.of(falling, voided));
        }
    }

}
