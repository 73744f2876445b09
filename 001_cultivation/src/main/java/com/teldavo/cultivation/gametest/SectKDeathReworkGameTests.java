/*
 * Game tests for the death rework. They cover corpses and their decay into remains, player and NPC
 * soul state, the bounded Difu transfer queue, item conservation across menus, logout and chunk
 * unload, Difu reaper combat, performance and migration, and one layout rule. Most tests follow
 * the same steps: build fake players, NPCs or corpses around the structure, call a handler
 * directly or tick once, check the outcome, then release players, corpses, queue rows and changed
 * game rules in a finally block so later tests in the batch start from known state. Tests that
 * need later ticks schedule a delayed callback that holds both the final checks and the cleanup.
 * The natural chunk-unload test hands control to a nested state object that registers itself on
 * the Forge bus, runs a step sequence, and pumps its own cleanup on level ticks until it can
 * report an outcome.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.BreakthroughLayoutRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatProfilerScope;
import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.NpcCombatThreatDetector;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.event.CorpseDeathHandler;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static test methods and helpers. The template prefix is switched off, so TEMPLATE is
 * looked up by its bare name and not prefixed with this class's name.
 */
@GameTestHolder(TeldavoCultivationMod.MODID) @PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {
    /**
     * Shared template and batch names. Tests that share a batch constant share that batch value.
     * The mass-transfer, deadline, menu-lifecycle, unload, backlog and reaper tests each use a
     * value of their own.
     */
    private static final String TEMPLATE = "sect_cleanup_empty", BATCH = "sectKDeathReworkBatch",
            MASS_TRANSFER_BATCH = "sectKMassTransferBatch", DEADLINE_BATCH = "sectKDeadlineBatch",
            CORPSE_MENU_LIFECYCLE_BATCH = "sectKCorpseMenuLifecycleBatch",
            REAL_CHUNK_UNLOAD_BATCH = "sectKRealChunkUnloadBatch",
            QUEUE_BACKLOG_BATCH = "sectKQueueBacklogBatch",
            DIFU_REAPER_DEATH_BATCH = "difuReaperDeathV1262Batch",
            DIFU_REAPER_COMBAT_BATCH = "difuReaperCombatV1262Batch",
            DIFU_REAPER_PERFORMANCE_BATCH = "difuReaperPerformanceV1262Batch";
    /** A far-away, negative-quadrant coordinate reserved for the natural-unload fixture. */
    private static final int REAL_UNLOAD_RESERVED_COORDINATE = -1_000_000 + 8;
    /** Ticks after which the unload fixture reports a stalled lifecycle. */
    private static final int REAL_UNLOAD_OPERATIONAL_DEADLINE_TICKS = 1100;
    /**
     * No instances; the test framework only calls the static methods.
     */
    private SectKDeathReworkGameTests() {}

    /**
     * Two fake players die through SoulStateHandler directly: one has no technique, the other has
     * BASIC_BODY learned and equipped. Only the equipped one may cancel the event, enter soul
     * state and gain a Difu queue row. Both must leave a corpse whose owner UUID matches their
     * own.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k1_cultivator_direct_queue_mortal_vanilla(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer mortal = player(helper, level, "00000000-0000-0000-0000-00000060c001", "SectKMortal", 2, 5, 2);
        TestFakePlayer cultivator = player(helper, level, "00000000-0000-0000-0000-00000060c002", "SectKCultivator", 6, 5, 2);
        // The queue is static and shared across tests, so it is emptied before the queued-player
        // checks read it.
        DifuDeathTransferQueue.clearForTest();
        try {
            CultivationData mortalData = capability(helper, mortal);
            // The event is built by hand and passed straight to the handler rather than posted, so
            // only SoulStateHandler's own reaction to the death is observed.
            LivingDeathEvent mortalDeath = new LivingDeathEvent(mortal, mortal.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(mortalDeath);
            helper.m_246336_(!mortalDeath.isCanceled() && !mortalData.isSoulState(),
                    "A player without an equipped technique must keep the vanilla death flow");
            helper.m_246336_(!DifuDeathTransferQueue.isPlayerQueuedForTest(mortal.m_20148_()),
                    "A non-cultivator must never enter the Difu death queue");
            helper.m_246336_(corpseFor(level, mortal.m_20148_()) != null,
                    "The universal corpse is the only addition to a mortal vanilla death");
            CultivationData cultivatorData = capability(helper, cultivator);
            // The technique is both learned and equipped before the death. The checks that follow
            // expect this equipped state to switch the death onto the soul path.
            cultivatorData.learnTechnique(Technique.BASIC_BODY.id());
            cultivatorData.setEquippedTechniqueId(Technique.BASIC_BODY.id());
            LivingDeathEvent cultivatorDeath = new LivingDeathEvent(cultivator, cultivator.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(cultivatorDeath);
            helper.m_246336_(cultivatorDeath.isCanceled() && cultivatorData.isSoulState(),
                    "An equipped technique must route death into soul state instead of vanilla respawn");
            helper.m_246336_(DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_()),
                    "A cultivator death must immediately enqueue the bounded direct Difu transfer");
            helper.m_246336_(corpseFor(level, cultivator.m_20148_()) != null,
                    "A cultivator death must also leave the universal corpse");
            helper.m_177412_();
        } finally { cleanup(level, List.of(mortal, cultivator)); }
    }

    /**
     * Three players check the death title. A mortal death sends no title packets. A cultivator
     * death sends animation, title and subtitle exactly once, in that order, before its queue row
     * exists. A second death of the now-soul player adds neither packets nor a row. Entering soul
     * state directly with both flags false sends nothing.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k1_death_to_difu_title_is_immediate_ordered_and_one_shot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer mortal = player(helper, level, "00000000-0000-0000-0000-00000060c025", "SectKTitleMortal", 2, 5, 4);
        TestFakePlayer cultivator = player(helper, level, "00000000-0000-0000-0000-00000060c026", "SectKTitleCultivator", 6, 5, 4);
        TestFakePlayer suppressed = player(helper, level, "00000000-0000-0000-0000-00000060c027", "SectKTitleSuppressed", 10, 5, 4);
        // Each recorder replaces its player's packet listener before any death, so every title
        // packet sent afterwards is captured in send order.
        RecordingTitleNetHandler mortalPackets = recordTitlePackets(mortal);
        RecordingTitleNetHandler cultivatorPackets = recordTitlePackets(cultivator);
        RecordingTitleNetHandler suppressedPackets = recordTitlePackets(suppressed);
        // Only these three UUIDs are cancelled, unlike clearForTest elsewhere, so rows belonging
        // to other tests are left in the queue.
        DifuDeathTransferQueue.cancelPlayer(mortal.m_20148_());
        DifuDeathTransferQueue.cancelPlayer(cultivator.m_20148_());
        DifuDeathTransferQueue.cancelPlayer(suppressed.m_20148_());
        try {
            LivingDeathEvent mortalDeath = new LivingDeathEvent(mortal, mortal.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(mortalDeath);
            helper.m_246336_(!mortalDeath.isCanceled() && mortalPackets.titlePackets().isEmpty(),
                    "A mortal vanilla death must not display the cultivator Difu transition title");
            CultivationData cultivatorData = capability(helper, cultivator);
            cultivatorData.learnTechnique(Technique.BASIC_BODY.id());
            cultivatorData.setEquippedTechniqueId(Technique.BASIC_BODY.id());
            LivingDeathEvent cultivatorDeath = new LivingDeathEvent(cultivator, cultivator.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(cultivatorDeath);
            // Read right after the handler returns. The list keeps only the three title packet
            // types, in the order the server sent them.
            List<Packet<?>> packets = cultivatorPackets.titlePackets();
            helper.m_246336_(cultivatorDeath.isCanceled() && cultivatorData.isSoulState(),
                    "The title fixture must follow the real equipped-technique death path");
            helper.m_246336_(packets.size() == 3
                            && packets.get(0) instanceof ClientboundSetTitlesAnimationPacket
                            && packets.get(1) instanceof ClientboundSetTitleTextPacket
                            && packets.get(2) instanceof ClientboundSetSubtitleTextPacket,
                    "The client must receive exactly Animation -> Title -> Subtitle once");
            // The three timing values must be 2, 30 and 8 in that order; 2 + 30 + 8 = 40, the tick
            // total named in the check message.
            ClientboundSetTitlesAnimationPacket timing =
                    (ClientboundSetTitlesAnimationPacket) packets.get(0);
            helper.m_246336_(timing.m_179415_() == 2
                            && timing.m_179416_() == 30
                            && timing.m_179417_() == 8,
                    "The death transition must remain a non-blocking 40-tick visual only");
            Component title = ((ClientboundSetTitleTextPacket) packets.get(1)).m_179399_();
            Component subtitle = ((ClientboundSetSubtitleTextPacket) packets.get(2)).m_179385_();
            // Pattern binding on the contents type makes a plain literal component fail the check
            // instead of throwing a cast error. The colour is compared as an integer against
            // DARK_RED's colour value.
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
            // The recorder samples queue membership when the first title packet arrives. False at
            // that moment, with the player queued now, means the title went out before the
            // enqueue.
            helper.m_246336_(!cultivatorPackets.queuePresentAtFirstTitle()
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_()),
                    "The title must be dispatched immediately before the bounded transfer is queued");
            // The pending count is captured so the repeated death can be shown to add no second
            // row for the same UUID.
            int queueCountBeforeRepeat = DifuDeathTransferQueue.pendingPlayerCountForTest();
            LivingDeathEvent repeatedSoulDeath = new LivingDeathEvent(
                    cultivator, cultivator.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(repeatedSoulDeath);
            // After the first death the player no longer has an equipped technique, so this covers
            // an existing soul dying again. The event must still be cancelled, the packet list
            // must stay at 3, and the pending player count must not change.
            helper.m_246336_(!cultivatorData.hasEquippedTechnique()
                            && repeatedSoulDeath.isCanceled()
                            && cultivatorPackets.titlePackets().size() == 3
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_())
                            && DifuDeathTransferQueue.pendingPlayerCountForTest()
                            == queueCountBeforeRepeat,
                    "A normalized soul without a human technique must remain protected, without replaying the transition or duplicating its queue job");
            // Direct soul-state entry with both boolean flags false. The recorder for this player
            // must stay empty, because the check treats this call as one where the caller shows
            // its own presentation.
            SoulStateHandler.enterSoulState(suppressed, false, false);
            helper.m_246336_(suppressedPackets.titlePackets().isEmpty(),
                    "Callers with showDeathSequence=false must retain their own dedicated presentation");
            helper.m_177412_();
        } finally {
            // Per-player cleanup instead of cleanup(): it cancels only these three queue rows and
            // discards only these owners' corpses, rather than clearing the whole queue and every
            // corpse in the level.
            for (ServerPlayer player : List.of(mortal, cultivator, suppressed)) {
                DifuDeathTransferQueue.cancelPlayer(player.m_20148_());
                player.m_150109_().m_6211_();
                player.f_36096_.m_142503_(ItemStack.f_41583_);
                if (level.m_6907_().contains(player)) level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                discardCorpseFor(level, player.m_20148_());
            }
        }
    }

    /**
     * Checks corpse loot under both settings of the rule the messages call keepInventory. With it
     * off, 4 inventory items and 2 cursor items (6 in total) move into the corpse and leave the
     * player empty. Another player may then drain the corpse while it stays alive. With it on, the
     * corpse comes out empty and the other player's 5 items stay in place.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_keep_inventory_dual_state_and_other_player_loot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        // The rule is server-wide, so its value is saved here and restored in finally whatever the
        // outcome.
        boolean originalKeep = keepRule.m_46223_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c003", "SectKOwner", 2, 4, 6);
        TestFakePlayer other = player(helper, level, "00000000-0000-0000-0000-00000060c004", "SectKOther", 4, 4, 6);
        try {
            keepRule.m_46246_(false, level.m_7654_());
            owner.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 4));
            owner.f_36096_.m_142503_(new ItemStack(Items.f_42616_, 2));
            CorpseEntity stored = CorpseDeathHandler.spawnForPlayerDeath(owner);
            helper.m_246336_(stored != null && stored.lootItemCount() == 6,
                    "keepInventory=false must conserve every inventory and cursor item in the corpse");
            helper.m_246336_(countInventory(owner) == 0 && owner.f_36096_.m_142621_().m_41619_(),
                    "Moved corpse loot must be cleared at source so vanilla cannot duplicate-drop it");
            helper.m_246336_(stored.canPlayerOpenLoot(other),
                    "A living non-owner player must be permitted to open a corpse");
            // Drains the corpse one stack at a time until an empty stack comes back, summing the
            // counts. The total must be 6, and the corpse must report no loot yet remain alive.
            int taken = 0; ItemStack stack;
            while (!(stack = stored.takeLootStack()).m_41619_()) taken += stack.m_41613_();
            helper.m_246336_(taken == 6 && !stored.hasLoot() && stored.m_6084_(),
                    "Another player may take all loot, but the now-empty corpse must remain alive");

            // The second corpse is spawned after the rule is flipped, so its emptiness shows the
            // rule is read when the corpse is created.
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

    /**
     * Checks four corpse behaviours: a corpse keeps the exact fractional death position; it moves
     * down on its first manual tick; it survives 1000 damage and a fire setting; and a death just
     * below the level's lower height bound spawns no corpse while the item still leaves the
     * inventory.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_exact_position_gravity_void_and_protection(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeep = keepRule.m_46223_();
        TestFakePlayer falling = player(helper, level, "00000000-0000-0000-0000-00000060c005", "SectKFalling", 3, 9, 3);
        TestFakePlayer voided = player(helper, level, "00000000-0000-0000-0000-00000060c006", "SectKVoid", 7, 4, 3);
        try {
            keepRule.m_46246_(true, level.m_7654_());
            // Offsets 0.173, 0.417 and 0.739 do not fall on block or half-block centres, so any
            // snapping of the spawn position would break the 1e-12 tolerance.
            Vec3 exact = new Vec3(falling.m_20185_() + 0.173, falling.m_20186_() + 0.417, falling.m_20189_() + 0.739);
            falling.m_7678_(exact.f_82479_, exact.f_82480_, exact.f_82481_, 37.0F, 11.0F);
            CorpseEntity corpse = CorpseDeathHandler.spawnForPlayerDeath(falling);
            helper.m_246336_(corpse != null && corpse.m_20182_().m_82557_(exact) < 1.0E-12,
                    "A corpse must preserve the exact fractional death coordinates before gravity");
            // One tick is run by hand, and the Y value afterwards must be below the Y before it.
            double beforeY = corpse.m_20186_(); corpse.m_8119_();
            helper.m_246336_(corpse.m_20186_() < beforeY,
                    "An airborne corpse must fall under sand-style server gravity");
            helper.m_246336_(corpse.m_20147_() && !corpse.m_6469_(falling.m_269291_().m_269264_(), 1_000.0F)
                            && corpse.m_6084_(), "Corpse entities must be unbreakable by normal damage");
            // Fire is set with the value 5 and the corpse is ticked once. The fire value must then
            // be at most zero and the corpse still alive.
            corpse.m_20254_(5); corpse.m_8119_();
            helper.m_246336_(corpse.m_20094_() <= 0 && corpse.m_6084_(),
                    "Fire must neither burn nor remove a corpse");

            keepRule.m_46246_(false, level.m_7654_());
            voided.m_150109_().m_6836_(0, new ItemStack(Items.f_42418_));
            // Places the player 0.01 below the level's lower height bound, the same bound the
            // whole-level search boxes use. No corpse may spawn and the single item must not
            // remain in the inventory.
            voided.m_7678_(voided.m_20185_(), level.m_141937_() - 0.01, voided.m_20189_(), 0.0F, 0.0F);
            CorpseEntity none = CorpseDeathHandler.spawnForPlayerDeath(voided);
            helper.m_246336_(none == null && countInventory(voided) == 0,
                    "A void death must not create a corpse and must retain item-loss semantics");
            helper.m_177412_();
        } finally {
            keepRule.m_46246_(originalKeep, level.m_7654_());
            cleanup(level, List.of(falling, voided));
        }
    }

    /**
     * Empties a corpse, then moves its creation time back so its age is first 23,999 ticks and
     * then 24,000. At 23,999 it must stay alive. At 24,000 it must be removed, the head block must
     * become the skull-type block, and one horizontal neighbour must hold an empty remains block
     * entity.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_empty_corpse_waits_full_day_then_becomes_bones(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c007", "SectKDecay", 8, 3, 8);
        // Created from the entity type rather than through a death, so the lifecycle is checked
        // without any death handler running.
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) { helper.m_177284_("The universal corpse entity must be creatable"); return; }
        BlockPos head = helper.m_177449_(new BlockPos(8, 3, 8));
        // The block below the head is made solid, and the head and its four horizontal neighbours
        // are made air. This matches the search below, which looks only at those four neighbours
        // for the remains.
        level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
        for (Direction direction : Direction.Plane.HORIZONTAL) level.m_7731_(head.m_121945_(direction), Blocks.f_50016_.m_49966_(), 3);
        corpse.m_7678_(head.m_123341_() + 0.5, head.m_123342_(), head.m_123343_() + 0.5, 0.0F, 0.0F);
        corpse.setupCorpse(owner); corpse.moveItemIntoLoot(new ItemStack(Items.f_42415_, 3));
        level.m_7967_(corpse);
        try {
            helper.m_246336_(corpse.takeLootStack().m_41613_() == 3 && !corpse.hasLoot(),
                    "The fixture must empty the corpse before checking the lifecycle contract");
            // Age is now minus (now - 24,000 + 1), which is 23,999 ticks, one tick short of a full
            // day.
            corpse.setCreatedGameTimeForTest(level.m_46467_() - 24_000L + 1L); corpse.m_8119_();
            helper.m_246336_(corpse.m_6084_(),
                    "An emptied corpse must not disappear one tick before a full game day");
            corpse.setCreatedGameTimeForTest(level.m_46467_() - 24_000L); corpse.m_8119_();
            BlockPos bonePosition = null;
            // The remains may appear on any horizontal side, so the first neighbour holding the
            // mod's bone block is taken.
            for (Direction direction : Direction.Plane.HORIZONTAL) { BlockPos candidate = head.m_121945_(direction);
                if (level.m_8055_(candidate).m_60713_(ModBlocks.BONE_BLOCK.get())) { bonePosition = candidate; break; } }
            helper.m_246336_(corpse.m_213877_() && level.m_8055_(head).m_60713_(Blocks.f_50310_)
                            && bonePosition != null
                            && level.m_7702_(bonePosition) instanceof BoneRemainsBlockEntity remains
                            && remains.totalItemCount() == 0,
                    "At exactly one game day an empty corpse must become a skull plus empty remains container");
            helper.m_177412_();
        } finally { if (!corpse.m_213877_()) corpse.m_146870_(); cleanup(level, List.of(owner)); }
    }

    /**
     * Decays a player corpse holding 5 + 7 items and an NPC corpse holding 4, both already a full
     * day old. The remains must then hold 12 and 4 items by type, keep them through a save and
     * load of the block entity tag, open a chest menu when used, and drop all 12 items when the
     * block is broken.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void k2_decay_transfers_player_and_npc_loot_and_break_drops_every_item(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c00d", "SectKRemains", 4, 3, 4);
        CorpseEntity playerCorpse = ModEntities.CORPSE.get().m_20615_(level);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        CorpseEntity npcCorpse = ModEntities.CORPSE.get().m_20615_(level);
        if (playerCorpse == null || npc == null || npcCorpse == null) {
            helper.m_177284_("The player/NPC remains conservation fixtures must be creatable"); return;
        }
        // Each remains cell is directly north of its head, and prepareBoneSite makes both cells
        // air over solid blocks. The later checks read only that fixed north cell.
        BlockPos playerHead = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos playerBone = playerHead.m_121945_(Direction.NORTH);
        BlockPos npcHead = helper.m_177449_(new BlockPos(11, 3, 11));
        BlockPos npcBone = npcHead.m_121945_(Direction.NORTH);
        prepareBoneSite(level, playerHead, playerBone);
        prepareBoneSite(level, npcHead, npcBone);

        playerCorpse.m_7678_(Vec3.m_82512_(playerHead).f_82479_, playerHead.m_123342_(),
                Vec3.m_82512_(playerHead).f_82481_, 0.0F, 0.0F);
        playerCorpse.setupCorpse(owner);
        playerCorpse.moveItemIntoLoot(new ItemStack(Items.f_42415_, 5));
        playerCorpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 7));
        // The creation time is set a day back before the corpse enters the level, so the first
        // manual tick below triggers decay.
        playerCorpse.setCreatedGameTimeForTest(level.m_46467_() - 24_000L);
        level.m_7967_(playerCorpse);

        npc.m_7678_(Vec3.m_82512_(npcHead).f_82479_, npcHead.m_123342_(),
                Vec3.m_82512_(npcHead).f_82481_, 0.0F, 0.0F);
        npc.makeEphemeralForGameTest();
        npcCorpse.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
        npcCorpse.setupNpcCorpse(npc);
        npcCorpse.moveItemIntoLoot(new ItemStack(Items.f_42417_, 4));
        npcCorpse.setCreatedGameTimeForTest(level.m_46467_() - 24_000L);
        level.m_7967_(npcCorpse);
        try {
            playerCorpse.m_8119_(); npcCorpse.m_8119_();
            helper.m_246336_(playerCorpse.m_213877_() && npcCorpse.m_213877_(),
                    "Player and NPC corpses must both complete one-day decay after transfer");
            helper.m_246336_(level.m_8055_(playerHead).m_60713_(Blocks.f_50310_)
                            && level.m_8055_(npcHead).m_60713_(Blocks.f_50310_),
                    "The existing skeleton-skull half of both remains must stay unchanged");
            helper.m_246336_(level.m_7702_(playerBone) instanceof BoneRemainsBlockEntity
                            && level.m_7702_(npcBone) instanceof BoneRemainsBlockEntity,
                    "Both player and NPC decay must create persistent remains containers");
            BoneRemainsBlockEntity playerRemains = (BoneRemainsBlockEntity) level.m_7702_(playerBone);
            BoneRemainsBlockEntity npcRemains = (BoneRemainsBlockEntity) level.m_7702_(npcBone);
            helper.m_246336_(playerRemains.totalItemCount() == 12
                            && countContainer(playerRemains, Items.f_42415_) == 5
                            && countContainer(playerRemains, Items.f_42616_) == 7
                            && npcRemains.totalItemCount() == 4
                            && countContainer(npcRemains, Items.f_42417_) == 4,
                    "Corpse-to-remains transfer must conserve every player and NPC item exactly");

            // Round-trips the player remains through its saved tag into a fresh block entity at
            // the same position. The copy must again count 12, split 5 and 7 by type.
            CompoundTag saved = playerRemains.m_187480_();
            BoneRemainsBlockEntity reloaded = new BoneRemainsBlockEntity(playerBone, level.m_8055_(playerBone));
            reloaded.m_142466_(saved);
            helper.m_246336_(reloaded.totalItemCount() == 12
                            && countContainer(reloaded, Items.f_42415_) == 5
                            && countContainer(reloaded, Items.f_42616_) == 7,
                    "The remains inventory must survive its chunk-NBT save/load representation");

            // Calls the bone block's use handler directly, with a hit at the block centre on its
            // top face and the owner as user, the way a right-click would arrive.
            InteractionResult opened = ((net.minecraft.world.level.block.Block) ModBlocks.BONE_BLOCK.get())
                    .m_6227_(level.m_8055_(playerBone), level, playerBone, owner, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.m_82512_(playerBone), Direction.UP, playerBone, false));
            // The open menu is closed again after this check so breaking the block is not affected
            // by a live container view.
            helper.m_246336_(opened.m_19077_() && owner.f_36096_ instanceof ChestMenu,
                    "Right-clicking remains must open the six-row container menu");
            // Close the remains menu before breaking the block.
            owner.m_6915_();

            // Item entities already within 3 blocks are removed first, so the count after the
            // break sees only what the break produced.
            AABB dropsArea = new AABB(playerBone).m_82400_(3.0);
            level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, dropsArea).forEach(Entity::m_146870_);
            helper.m_246336_(level.m_46961_(playerBone, false),
                    "The remains block must be removable for the break-drop conservation check");
            // Only live item entities are counted. They must hold 5 and 7 by type and 12 in total.
            List<net.minecraft.world.entity.item.ItemEntity> drops = level.m_6443_(
                    net.minecraft.world.entity.item.ItemEntity.class, dropsArea,
                    item -> item.m_6084_());
            helper.m_246336_(countDrops(drops, Items.f_42415_) == 5 && countDrops(drops, Items.f_42616_) == 7
                            && drops.stream()
                            .map(net.minecraft.world.entity.item.ItemEntity::m_32055_)
                            .mapToInt(ItemStack::m_41613_).sum() == 12,
                    "Breaking remains must scatter the entire stored inventory with zero loss");
            // The counted drops are discarded so they do not leak into later tests in the batch.
            drops.forEach(Entity::m_146870_);
            helper.m_177412_();
        } finally {
            if (!playerCorpse.m_213877_()) playerCorpse.m_146870_();
            if (!npcCorpse.m_213877_()) npcCorpse.m_146870_();
            if (!npc.m_213877_()) npc.m_146870_();
            cleanup(level, List.of(owner));
        }
    }

    /**
     * Opens a corpse holding 6 items, quick-moves 4 from the owner's inventory into it (10 in
     * total), and leaves 2 items on the open menu's cursor. It then decays the corpse in the same
     * tick. Decay must close that menu back to the owner's inventory menu, put all 10 committed
     * items into the remains, and return the 2 cursor items to the inventory.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = CORPSE_MENU_LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void k2_decay_closes_live_menu_and_settles_same_tick_deposit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c00e",
                "SectKDecayMenu", 6, 3, 6);
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) { helper.m_177284_("The decay-menu corpse fixture must be creatable"); return; }
        BlockPos head = helper.m_177449_(new BlockPos(6, 3, 6));
        BlockPos bone = head.m_121945_(Direction.NORTH);
        prepareBoneSite(level, head, bone);
        corpse.m_7678_(Vec3.m_82512_(head).f_82479_, head.m_123342_(), Vec3.m_82512_(head).f_82481_, 0.0F, 0.0F);
        corpse.setupCorpse(owner);
        corpse.moveItemIntoLoot(new ItemStack(Items.f_42415_, 6));
        level.m_7967_(corpse);
        try {
            // Inventory slot 9 is the first main-inventory slot. In a six-row chest menu the 54
            // container slots come first, so that slot appears as menu index 54, which the
            // quick-move below uses.
            owner.m_150109_().m_6836_(9, new ItemStack(Items.f_42616_, 4));
            InteractionResult opened = corpse.m_6096_(owner, InteractionHand.MAIN_HAND);
            helper.m_246336_(opened.m_19077_() && owner.f_36096_ instanceof ChestMenu,
                    "The player must hold a real corpse ChestMenu across the decay boundary");
            AbstractContainerMenu staleMenu = owner.f_36096_;
            // Quick-move returns a copy of the stack it moved. Loot must then total 6 + 4 = 10,
            // and the owner must hold none of that item.
            ItemStack moved = staleMenu.m_7648_(owner, 54);
            helper.m_246336_(moved.m_150930_(Items.f_42616_) && moved.m_41613_() == 4
                            && countInventoryItem(owner, Items.f_42616_) == 0 && corpse.lootItemCount() == 10,
                    "A same-tick QUICK_MOVE deposit must commit to the live corpse authority");
            // These 2 cursor items are not corpse loot. After decay they must be found in the
            // owner's inventory, and the stale menu's cursor must be empty.
            staleMenu.m_142503_(new ItemStack(Items.f_42417_, 2));

            // Decay runs in the same tick as the deposit, with the menu still open.
            corpse.setCreatedGameTimeForTest(level.m_46467_() - 24_000L); corpse.m_8119_();
            // The owner's current menu must be the inventory menu again, and the old menu must no
            // longer count as valid for the owner.
            helper.m_246336_(corpse.m_213877_() && owner.f_36096_ == owner.f_36095_
                            && !staleMenu.m_6875_(owner),
                    "Decay must settle and close the exact opener before discarding the corpse");
            helper.m_246336_(level.m_7702_(bone) instanceof BoneRemainsBlockEntity remains
                            && countContainer(remains, Items.f_42415_) == 6
                            && countContainer(remains, Items.f_42616_) == 4
                            && remains.totalItemCount() == 10,
                    "Every committed menu deposit must enter the remains snapshot exactly once");
            helper.m_246336_(countInventoryItem(owner, Items.f_42417_) == 2 && staleMenu.m_142621_().m_41619_(),
                    "The in-flight carried stack must return to durable player ownership before close");
            helper.m_177412_();
        } finally { if (!corpse.m_213877_()) corpse.m_146870_(); cleanup(level, List.of(owner)); }
    }

    /**
     * Puts the owner at the reserved far coordinate and hands the whole flow to
     * RealUnloadFixtureState. The method returns after start(). The fixture's step sequence and
     * its 1100-tick deadline decide success or failure later.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = REAL_CHUNK_UNLOAD_BATCH, m_177047_ = 2L,
            m_177042_ = 2000)
    public static void k2_real_chunk_unload_settles_full_inventory_cancelled_toss_exactly_once(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c00f",
                "SectKUnloadMenu", 0, 3, 0);
        // Only the Y value comes from the structure. X and Z are the reserved coordinate, so the
        // chunk lies in chunk -62,500 on both axes, far from the structure.
        int fixtureY = helper.m_177449_(new BlockPos(0, 3, 0)).m_123342_();
        BlockPos pos = new BlockPos(REAL_UNLOAD_RESERVED_COORDINATE, fixtureY,
                REAL_UNLOAD_RESERVED_COORDINATE);
        owner.m_7678_(Vec3.m_82512_(pos).f_82479_, pos.m_123342_(),
                Vec3.m_82512_(pos).f_82481_, 0.0F, 0.0F);
        // The one chunk whose forced ticket and entity section the fixture controls and checks.
        ChunkPos unloadChunk = new ChunkPos(pos);
        RealUnloadFixtureState state = new RealUnloadFixtureState(
                helper, level, owner, pos, unloadChunk);
        state.start();
    }

    /**
     * Exercises the real disconnect chain and relogin with the offline-auth gate enabled, while a
     * later Toss listener cancels the system-return stack for the same player.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = CORPSE_MENU_LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void k2_offline_auth_logout_cursor_survives_real_disconnect_and_relogin(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The config value is global. It is saved here and restored at the end of finally, after
        // every connection has been closed.
        boolean originalOfflineAuth = ModCommonConfig.OFFLINE_AUTH_ENABLED.get();
        UUID playerId = UUID.fromString("00000000-0000-0000-0000-00000060c010");
        String playerName = "SectKOfflineLogout";
        // Declared outside try so finally can tell which connections, corpse and listener actually
        // came into being.
        TestRealPlayer first = null; TestRealPlayer restored = null;
        CorpseEntity corpse = null; CancelSystemReturnAfterOfflineAuth cancel = null;
        ModCommonConfig.OFFLINE_AUTH_ENABLED.set(true);
        try {
            first = connectRealPlayer(helper, level, playerId, playerName, 10, 3, 10);
            // Clears inventory, cursor and any pending returns left under this UUID, so the
            // pending counts below start at zero.
            first.m_150109_().m_6211_(); first.f_36096_.m_142503_(ItemStack.f_41583_);
            PlayerItemReturn.clearPendingForGameTest(first);
            helper.m_246336_(!OfflineAuthHandler.isAuthenticated(first),
                    "A production login must enter the enabled offline-auth gate");
            // While unauthenticated, the toss call must return null and no item entity of that
            // type may appear within 16 blocks.
            helper.m_246336_(first.m_36176_(new ItemStack(Items.f_42416_), false) == null
                            && countWorldItem(level, first.m_20183_(), Items.f_42416_) == 0,
                    "An ordinary unauthenticated player toss must remain blocked");
            OfflineAuthHandler.markAuthenticated(first);
            // Closes any menu left open after login, so the corpse menu opened next becomes the
            // current menu.
            if (first.f_36096_ != first.f_36095_) first.m_6915_();

            corpse = ModEntities.CORPSE.get().m_20615_(level);
            if (corpse == null) { helper.m_177284_("The offline-auth logout corpse fixture must be creatable"); return; }
            corpse.m_7678_(first.m_20185_(), first.m_20186_(), first.m_20189_(), 0.0F, 0.0F);
            corpse.setupCorpse(first); corpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 5));
            helper.m_246336_(level.m_7967_(corpse),
                    "The offline-auth logout corpse must enter the real level");
            corpse.m_6096_(first, InteractionHand.MAIN_HAND);
            helper.m_246336_(first.f_36096_ instanceof ChestMenu,
                    "The disconnect fixture must open a real corpse ChestMenu");
            AbstractContainerMenu staleMenu = first.f_36096_;
            // A pickup click on menu slot 0 lifts the corpse's whole 5-item stack onto the cursor,
            // leaving the corpse with 0 loot.
            staleMenu.m_150399_(0, 0, ClickType.PICKUP, first);
            helper.m_246336_(staleMenu.m_142621_().m_150930_(Items.f_42616_)
                            && staleMenu.m_142621_().m_41613_() == 5
                            && corpse.lootItemCount() == 0,
                    "A production pickup must move the exact corpse stack onto the cursor");
            // All 36 inventory slots are filled, so the 5 cursor items cannot be inserted on
            // logout and must take the toss path instead.
            fillVanillaInsertableInventory(first);

            // The cancel listener is registered only around the disconnect and removed in a nested
            // finally, so it sees just the logout tosses. It is removed again in the outer finally
            // in case the nested removal never ran.
            cancel = new CancelSystemReturnAfterOfflineAuth(playerId);
            MinecraftForge.EVENT_BUS.register(cancel);
            try { disconnectRealPlayer(first, "sect-k offline-auth logout test"); }
            finally { MinecraftForge.EVENT_BUS.unregister(cancel); }
            // The player must be gone from the player list and removed, and the stale menu's
            // cursor must be empty, before the outcome is read.
            helper.m_246336_(!level.m_7654_().m_6846_().m_11314_().contains(first) && first.m_213877_()
                            && staleMenu.m_142621_().m_41619_(),
                    "The real disconnect chain must remove the player only after settling the cursor");
            helper.m_246336_(cancel.cancelCount == 1 && cancel.systemReturnObserved
                            && cancel.authAlreadyClearedObserved && !cancel.canceledBeforeListener,
                    "OfflineAuth must ignore the marked system toss after logout cleared authentication");
            // The 5 cursor items must be neither on the ground within 16 blocks nor back in the
            // corpse; all 5 must sit in the pending store for this player.
            helper.m_246336_(countWorldItem(level, corpse.m_20183_(), Items.f_42616_) == 0
                            && corpse.lootItemCount() == 0 && PlayerItemReturn.pendingItemCountForGameTest(
                            first, stack -> stack.m_150930_(Items.f_42616_)) == 5,
                    "A later Toss guard cancellation must persist all cursor items before PlayerList.save");

            // Reconnecting with the same UUID and name reloads the player. It is unauthenticated
            // again and must already carry the 5 pending items, none of them yet in its inventory.
            restored = connectRealPlayer(helper, level, playerId, playerName, 10, 3, 10);
            helper.m_246336_(!OfflineAuthHandler.isAuthenticated(restored)
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            restored, stack -> stack.m_150930_(Items.f_42616_)) == 5
                            && countInventoryItem(restored, Items.f_42616_) == 0,
                    "The same UUID must reload the durable pending row while awaiting login");
            OfflineAuthHandler.markAuthenticated(restored);
            // Slot 0 is emptied to make room. The retry must report one returned entry, put all 5
            // items in the inventory, clear the pending count, and drop nothing to the world.
            restored.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(restored) == 1
                            && countInventoryItem(restored, Items.f_42616_) == 5
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            restored, stack -> stack.m_150930_(Items.f_42616_)) == 0
                            && countWorldItem(level, restored.m_20183_(), Items.f_42616_) == 0
                            && corpse.lootItemCount() == 0,
                    "Re-login retry must restore the cursor stack exactly once with no duplicate authority");
            helper.m_177412_();
        } finally {
            // Order matters here. First the listener is removed, then the restored connection is
            // closed. Next, the first player is disconnected if still listed, or, if it left and
            // was never restored, a throwaway reconnect clears its pending row under the same
            // UUID.
            if (cancel != null) MinecraftForge.EVENT_BUS.unregister(cancel);
            if (restored != null) disconnectAndClearRealPlayer(restored);
            if (first != null && level.m_7654_().m_6846_().m_11314_().contains(first)) {
                disconnectAndClearRealPlayer(first);
            } else if (first != null && restored == null) {
                // Reconnect once to clear any pending row left under the same UUID. Cleanup failures
                // are only logged so they cannot mask the primary failure.
                try {
                    TestRealPlayer cleanupPlayer = connectRealPlayer(
                            helper, level, playerId, playerName, 10, 3, 10);
                    disconnectAndClearRealPlayer(cleanupPlayer);
                } catch (RuntimeException cleanupFailure) {
                    TeldavoCultivationMod.LOGGER.error("[{}] Failed to clean the SECT-K offline logout GameTest player",
                            TeldavoCultivationMod.MODID, cleanupFailure);
                }
            }
            if (corpse != null && !corpse.m_213877_()) corpse.m_146870_();
            ModCommonConfig.OFFLINE_AUTH_ENABLED.set(originalOfflineAuth);
        }
    }

    /**
     * An NPC dies through SoulReaperOrderHandler directly, at a fractional position and holding 2
     * items in its main hand. The event must be cancelled and the NPC must be in soul state. An
     * NPC corpse must sit at the exact position with at least 2 loot items, and an NPC queue row
     * must exist.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_npc_death_uses_same_precise_corpse_and_direct_soul_queue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) { helper.m_177284_("The NPC corpse fixture must be creatable"); return; }
        BlockPos base = helper.m_177449_(new BlockPos(5, 6, 8));
        Vec3 exact = new Vec3(base.m_123341_() + 0.21, base.m_123342_() + 0.37, base.m_123343_() + 0.83);
        npc.m_7678_(exact.f_82479_, exact.f_82480_, exact.f_82481_, 91.0F, 0.0F);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_, 2));
        npc.makeEphemeralForGameTest();
        // The queue is emptied before the NPC enters the level, so the queued check can only see
        // this NPC's row.
        DifuDeathTransferQueue.clearForTest(); level.m_7967_(npc);
        try {
            LivingDeathEvent death = new LivingDeathEvent(npc, npc.m_269291_().m_269264_());
            SoulReaperOrderHandler.onLivingDeath(death);
            CorpseEntity corpse = corpseFor(level, npc.m_20148_());
            helper.m_246336_(death.isCanceled() && npc.isNpcSoulState(),
                    "An NPC death must atomically become soul state without vanilla item scattering");
            helper.m_246336_(corpse != null && corpse.isNpcCorpse()
                            && corpse.m_20182_().m_82557_(exact) < 1.0E-12 && corpse.lootItemCount() >= 2,
                    "NPCs must use the same exact-position, loot-bearing universal corpse");
            helper.m_246336_(DifuDeathTransferQueue.isNpcQueuedForTest(npc.m_20148_()),
                    "An NPC soul must use the bounded direct Difu queue without a reaper escort");
            helper.m_177412_();
        } finally { DifuDeathTransferQueue.clearForTest();
            if (!npc.m_213877_()) npc.m_146870_(); discardCorpses(level); }
    }

    /**
     * Nine NPCs enter soul state in one go. The queue must hold 9 rows, and one manual queue tick
     * must leave exactly 1, so 9 - 1 = 8 entities moved in that tick.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = MASS_TRANSFER_BATCH, m_177047_ = 2L, m_177042_ = 180)
    public static void k3_mass_death_queue_transfers_at_most_eight_per_tick(GameTestHelper helper) {
        ServerLevel source = helper.m_177100_();
        ServerLevel difu = source.m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) { helper.m_177284_("The Difu dimension must be loaded for direct-transfer acceptance"); return; }
        List<UUID> ids = new ArrayList<>();
        DifuDeathTransferQueue.clearForTest();
        try {
            for (int i = 0; i < 9; i++) {
                WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(source);
                if (npc == null) { helper.m_177284_("Every mass-death NPC fixture must be creatable"); return; }
                BlockPos pos = helper.m_177449_(new BlockPos(2 + i, 4, 10));
                npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
                npc.makeEphemeralForGameTest();
                // No explicit enqueue call is made. The count check below relies on entering soul
                // state to create each row.
                npc.enterNpcSoulState();
                ids.add(npc.m_20148_());
                source.m_7967_(npc);
            }
            helper.m_246336_(DifuDeathTransferQueue.pendingNpcCountForTest() == 9,
                    "Every simultaneous death must have one UUID-idempotent queued job");
            // A fixed arrival point at (160, reported height + 8, 160) in Difu. Its chunk is
            // loaded before the tick and set as the shared NPC arrival.
            BlockPos arrival = new BlockPos(160, difu.m_5736_() + 8, 160);
            difu.m_46745_(arrival);
            DifuDeathTransferQueue.setSharedNpcArrivalForTest(arrival);
            // Exactly one tick is run by hand, so the pending count afterwards measures a single
            // tick's budget.
            DifuDeathTransferQueue.tickForTest(source.m_7654_());
            helper.m_246336_(DifuDeathTransferQueue.pendingNpcCountForTest() == 1,
                    "One queue tick must transfer no more than the fixed eight-entity budget");
            helper.m_177412_();
        } finally { DifuDeathTransferQueue.clearForTest(); discardByUuid(source, ids); discardByUuid(difu, ids); }
    }

    /**
     * A cultivator death must leave the player outside Difu but queued. Forty ticks later the
     * player must be in Difu with no queue row; at 20 ticks per second that is the two seconds
     * named in the message.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = DEADLINE_BATCH, m_177047_ = 2L, m_177042_ = 180)
    public static void k3_direct_player_death_reaches_difu_within_forty_queue_ticks(GameTestHelper helper) {
        ServerLevel source = helper.m_177100_();
        TestFakePlayer player = player(helper, source, "00000000-0000-0000-0000-00000060c008", "SectKDeadline", 11, 5, 3);
        CultivationData data = capability(helper, player);
        data.learnTechnique(Technique.BASIC_BODY.id()); data.setEquippedTechniqueId(Technique.BASIC_BODY.id());
        DifuDeathTransferQueue.clearForTest();
        LivingDeathEvent death = new LivingDeathEvent(player, player.m_269291_().m_269264_());
        SoulStateHandler.onLivingDeath(death);
        helper.m_246336_(death.isCanceled() && data.isSoulState() && player.m_9236_().m_46472_() != ModDimensions.DIFU
                        && DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                "The real equipped-technique death entry must immediately start the direct Difu SLA");
        // The callback runs 40 ticks later and holds both the final check and the cleanup, because
        // the method body has returned by then.
        helper.m_177306_(40L, () -> { try {
            helper.m_246336_(player.m_9236_().m_46472_() == ModDimensions.DIFU
                            && !DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                    "The direct death path must reach Naihe within two real server seconds and retire its job");
            helper.m_177412_();
        } finally { DifuDeathTransferQueue.clearForTest(); discardCorpseFor(source, player.m_20148_());
            // The player may have moved to Difu or still be in the source level, so both levels
            // are checked before removal.
            ServerLevel current = player.m_284548_();
            if (current.m_6907_().contains(player)) current.m_143261_(player, Entity.RemovalReason.DISCARDED);
            if (source != current && source.m_6907_().contains(player)) source.m_143261_(player, Entity.RemovalReason.DISCARDED);
        } });
    }

    /**
     * Queues 64 unresolved player rows and 16 unresolved NPC rows ahead of one live player and one
     * live NPC, then checks the per-tick inspection budget and that both live jobs retire within
     * forty ticks while the unresolved rows stay queued.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = QUEUE_BACKLOG_BATCH, m_177047_ = 2L, m_177042_ = 180)
    public static void k3_unready_backlog_has_bounded_cost_rotation_and_live_job_sla(GameTestHelper helper) {
        ServerLevel source = helper.m_177100_();
        ServerLevel difu = source.m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) { helper.m_177284_("The Difu dimension must be loaded for backlog acceptance"); return; }
        TestFakePlayer livePlayer = player(helper, source, "00000000-0000-0000-0000-00000060c010",
                "SectKBacklog", 7, 5, 3);
        WanderingCultivatorEntity liveNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(source);
        if (liveNpc == null) { helper.m_177284_("The mixed-backlog NPC fixture must be creatable"); return; }
        liveNpc.m_20035_(helper.m_177449_(new BlockPos(9, 5, 3)), 0.0F, 0.0F);
        liveNpc.makeEphemeralForGameTest(); liveNpc.enterNpcSoulState(); source.m_7967_(liveNpc);
        // Soul state is set directly, with no death, so nothing enqueues the player yet. The
        // explicit enqueuePlayer call below adds it behind the backlog.
        CultivationData data = capability(helper, livePlayer); data.setSoulState(true);

        DifuDeathTransferQueue.clearForTest();
        // One game time value is used as the enqueue time for every synthetic row.
        long now = source.m_7654_().m_129783_().m_46467_();
        for (int i = 0; i < 64; i++) {
            // Name-based UUIDs built from fixed strings give stable ids that no entity in this
            // test uses, so these rows stay unresolved throughout.
            UUID id = UUID.nameUUIDFromBytes(("sect-k-unready-player-" + i).getBytes());
            DifuDeathTransferQueue.enqueueUnresolvedPlayerForTest(id, source.m_46472_(), now);
        }
        for (int i = 0; i < 16; i++) {
            UUID id = UUID.nameUUIDFromBytes(("sect-k-unloaded-npc-" + i).getBytes());
            DifuDeathTransferQueue.enqueueUnresolvedNpcForTest(id, source.m_46472_(), now);
        }
        // Both calls must return true, placing the live rows after 64 player rows and 16 NPC rows.
        helper.m_246336_(DifuDeathTransferQueue.enqueuePlayer(livePlayer)
                        && DifuDeathTransferQueue.enqueueNpc(liveNpc),
                "Live jobs must enqueue behind both unresolved and unloaded backlog rows");

        // The player arrives at (192, reported height + 8, 192) and NPCs arrive 4 blocks further
        // along X. Only the player arrival's chunk is loaded here.
        BlockPos arrival = new BlockPos(192, difu.m_5736_() + 8, 192);
        BlockPos npcArrival = arrival.m_7918_(4, 0, 0);
        difu.m_46745_(arrival);
        // Remove stale soul NPCs at the arrival point so they cannot satisfy this check.
        difu.m_6443_(WanderingCultivatorEntity.class, new AABB(npcArrival).m_82400_(3.0),
                        WanderingCultivatorEntity::isNpcSoulState)
                .forEach(Entity::m_146870_);
        // Per-test arrival overrides for this player and for all NPCs.
        DifuDeathTransferQueue.setPlayerArrivalForTest(livePlayer.m_20148_(), arrival);
        DifuDeathTransferQueue.setSharedNpcArrivalForTest(npcArrival);
        helper.m_177306_(40L, () -> { try {
            // The queue records the largest number of jobs it inspected in any single tick, and
            // that maximum must not exceed 16.
            helper.m_246336_(DifuDeathTransferQueue.maxInspectedJobsObservedForTest() <= 16,
                    "Every queue tick must inspect at most the fixed sixteen-job budget");
            helper.m_246336_(livePlayer.m_9236_().m_46472_() == ModDimensions.DIFU,
                    "Round-robin fairness must deliver the live player tail job within forty ticks");
            helper.m_246336_(!DifuDeathTransferQueue.isNpcQueuedForTest(liveNpc.m_20148_()),
                    "Round-robin fairness must complete the live NPC tail job within forty ticks");
            // Exactly 64 player rows and 16 NPC rows must remain, so the only rows retired are the
            // two live ones.
            helper.m_246336_(!DifuDeathTransferQueue.isPlayerQueuedForTest(livePlayer.m_20148_())
                            && !DifuDeathTransferQueue.isNpcQueuedForTest(liveNpc.m_20148_())
                            && DifuDeathTransferQueue.pendingPlayerCountForTest() == 64
                            && DifuDeathTransferQueue.pendingNpcCountForTest() == 16,
                    "Only ready live jobs may retire; unresolved rows must remain idempotently queued");
            helper.m_177412_();
        } finally {
            // Clears the queue, then removes the live player and NPC from wherever they ended up,
            // including any Difu copy found by UUID and any soul NPC near the arrival point.
            DifuDeathTransferQueue.clearForTest();
            ServerLevel playerLevel = livePlayer.m_284548_();
            if (playerLevel.m_6907_().contains(livePlayer)) {
                playerLevel.m_143261_(livePlayer, Entity.RemovalReason.DISCARDED);
            }
            if (!liveNpc.m_213877_()) liveNpc.m_146870_();
            Entity difuNpc = difu.m_8791_(liveNpc.m_20148_());
            if (difuNpc != null && !difuNpc.m_213877_()) difuNpc.m_146870_();
            difu.m_6443_(WanderingCultivatorEntity.class, new AABB(npcArrival).m_82400_(3.0),
                            WanderingCultivatorEntity::isNpcSoulState)
                    .forEach(Entity::m_146870_);
        } });
    }

    /**
     * Spawns a legacy SoulReaperEntity and a cultivator NPC finalized with the forcedDifuReaper
     * tag, then replays both join events. The legacy entity must be removed. The reaper must keep
     * its flag, pass the grounded check, hold the soul hook and know the six role spells, with
     * zero reaper-specific per-tick handlers registered.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k3_standalone_reaper_retired_while_difu_reaper_npc_persists(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Legacy entities remain deserializable for old saves, but every load must discard them.
        SoulReaperEntity legacyEntity = ModEntities.SOUL_REAPER.get().m_20615_(level);
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (legacyEntity == null || reaper == null) {
            helper.m_177284_("Legacy reaper compatibility entities must remain loadable"); return;
        }
        BlockPos first = helper.m_177449_(new BlockPos(3, 4, 12));
        legacyEntity.m_6027_(first.m_123341_() + 0.5, first.m_123342_(), first.m_123343_() + 0.5);
        reaper.m_6027_(first.m_123341_() + 2.5, first.m_123342_(), first.m_123343_() + 0.5);
        // The spawn data tag carries forcedDifuReaper=true and goes into the spawn finalization
        // call. The later identity, kit and spell checks rely on that call.
        CompoundTag forced = new CompoundTag(); forced.m_128379_("forcedDifuReaper", true);
        reaper.m_6518_(level, level.m_6436_(reaper.m_20183_()), MobSpawnType.SPAWN_EGG, null, forced);
        level.m_7967_(legacyEntity); level.m_7967_(reaper);
        // The join events are built and delivered by hand after the entities are added, so
        // SoulReaperOrderHandler's own decision is what removes the legacy entity.
        SoulReaperOrderHandler.onEntityJoinLevel(new EntityJoinLevelEvent(legacyEntity, level));
        SoulReaperOrderHandler.onEntityJoinLevel(new EntityJoinLevelEvent(reaper, level));
        helper.m_246336_(legacyEntity.m_213877_(), "The retired standalone SoulReaperEntity must still be cleared on load");
        // The reaper must still be present and report itself as a Difu reaper after the same join
        // handling.
        helper.m_246336_(!reaper.m_213877_() && reaper.isDifuReaper(), "A Difu-resident reaper NPC must survive loading with its identity intact");
        // A forced finalizeSpawn must leave the reaper grounded before its first per-entity tick.
        helper.m_246336_(!reaper.m_20068_(),
                "A newly spawned Difu reaper must be grounded before its first server AI tick");
        helper.m_246336_(reaper.m_21205_().m_150930_(ModItems.SOUL_HOOK.get()), "A Difu reaper must hold the 勾魂索 so its identity and kit stay together");
        helper.m_246336_(reaper.getSpellIds().containsAll(List.of(
                Spell.SOUL_HOOK.id(), Spell.YIN_YANG_EYE.id(),
                Spell.GHOST_FLIGHT.id(), Spell.FIREBALL.id(),
                Spell.ICE_LANCE.id(), Spell.WIND_BLADE.id())),
                "A Difu reaper must know its tools, Ghost Flight, and three non-sword attacks");
        helper.m_246336_(SoulReaperOrderHandler.retiredPerTickHandlerCountForTest() == 0,
                "Restoring Difu reapers must still leave zero reaper-specific per-tick handlers");
        helper.m_177412_();
    }

    /**
     * A killed reaper's equipment must move exactly once into a Difu-reaper corpse and must never
     * follow the ordinary NPC soul route.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = DIFU_REAPER_DEATH_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void difu_reaper_death_leaves_only_one_loot_bearing_corpse(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Three roles: guarded must be saved from death by its physique, reaper is killed
        // normally, and recovery is killed while a corpse for it already exists.
        WanderingCultivatorEntity guarded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity recovery = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        CorpseEntity authoritativeCorpse = ModEntities.CORPSE.get().m_20615_(level);
        if (guarded == null || reaper == null || recovery == null || authoritativeCorpse == null) {
            helper.m_177284_("All Difu reaper death and crash-recovery fixtures must be creatable"); return;
        }
        BlockPos pos = helper.m_177449_(new BlockPos(5, 5, 5));
        BlockPos guardedPos = helper.m_177449_(new BlockPos(10, 5, 5));
        BlockPos recoveryPos = helper.m_177449_(new BlockPos(5, 5, 10));
        guarded.m_7678_(guardedPos.m_123341_() + 0.5, guardedPos.m_123342_(), guardedPos.m_123343_() + 0.5, 0.0F, 0.0F);
        guarded.makeEphemeralForGameTest(); guarded.setDifuReaper(true);
        // The Immortal Blood Body physique with 2,000 of 2,000 Qi is the setup the first check
        // expects to keep this NPC alive.
        guarded.setProfileForGameTest(Physique.IMMORTAL_BLOOD_BODY, null);
        guarded.reapplyZhenyuanForGameTest(); guarded.setCombatQiForGameTest(2_000L, 2_000L);
        guarded.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42616_));
        level.m_7967_(guarded);
        reaper.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        reaper.makeEphemeralForGameTest(); reaper.setDifuReaper(true);
        reaper.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_, 2));
        level.m_7967_(reaper);
        recovery.m_7678_(recoveryPos.m_123341_() + 0.5, recoveryPos.m_123342_(),
                recoveryPos.m_123343_() + 0.5, 0.0F, 0.0F);
        recovery.makeEphemeralForGameTest(); recovery.setDifuReaper(true);
        recovery.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42417_, 3));
        // Recovery carries 3 items in hand and 4 more in its second container, so both equipment
        // and that container must avoid dropping when it dies.
        recovery.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 4));
        level.m_7967_(recovery);
        // The recovery reaper already has a corpse, as after a crash; its restored snapshot has to be
        // cleared before vanilla death drops can duplicate loot.
        authoritativeCorpse.m_7678_(recovery.m_20185_(), recovery.m_20186_(), recovery.m_20189_(), 0.0F, 0.0F);
        authoritativeCorpse.setupNpcCorpse(recovery); level.m_7967_(authoritativeCorpse);

        // Twelve projectiles: for each of four kinds, one is owned by the reaper, one by recovery,
        // and one is created by the reaper and reflected to recovery. The reaper's death must
        // remove only the first of each kind; recovery's death must remove the other two.
        TeldavoFireballEntity reaperFireball = new TeldavoFireballEntity(level, reaper, 1.0, 0.0, 0.0, 0);
        TeldavoFireballEntity recoveryFireball = new TeldavoFireballEntity(level, recovery, -1.0, 0.0, 0.0, 0);
        TeldavoFireballEntity reflectedFireball = new TeldavoFireballEntity(level, reaper, 0.0, 0.0, 1.0, 0);
        // Ownership of this fireball moves to recovery, so the reaper's death must leave it in
        // place.
        reflectedFireball.m_5602_(recovery);
        GreatFireballEntity reaperGreatFireball = new GreatFireballEntity(level, reaper, 1.0, 0.0, 0.0, 100);
        GreatFireballEntity recoveryGreatFireball = new GreatFireballEntity(level, recovery, -1.0, 0.0, 0.0, 100);
        GreatFireballEntity reflectedGreatFireball = new GreatFireballEntity(level, reaper, 0.0, 0.0, 1.0, 100);
        reflectedGreatFireball.m_5602_(recovery);
        IceSwordProjectileEntity reaperIceSword = new IceSwordProjectileEntity(level, reaper);
        reaperIceSword.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
        reaperIceSword.launch(new Vec3(1.0, 0.0, 0.0));
        IceSwordProjectileEntity recoveryIceSword = new IceSwordProjectileEntity(level, recovery);
        recoveryIceSword.m_6034_(recovery.m_20185_(), recovery.m_20188_(), recovery.m_20189_());
        recoveryIceSword.launch(new Vec3(-1.0, 0.0, 0.0));
        IceSwordProjectileEntity reflectedIceSword = new IceSwordProjectileEntity(level, reaper);
        reflectedIceSword.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
        reflectedIceSword.applySpellReflection(recovery, new Vec3(0.0, 0.0, 1.0), 1.0F);
        PalmThunderOrbEntity reaperPalmThunder = new PalmThunderOrbEntity(level, reaper, 30.0F);
        reaperPalmThunder.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
        reaperPalmThunder.m_20334_(1.0, 0.0, 0.0);
        PalmThunderOrbEntity recoveryPalmThunder = new PalmThunderOrbEntity(level, recovery, 30.0F);
        recoveryPalmThunder.m_6034_(recovery.m_20185_(), recovery.m_20188_(), recovery.m_20189_());
        recoveryPalmThunder.m_20334_(-1.0, 0.0, 0.0);
        PalmThunderOrbEntity reflectedPalmThunder = new PalmThunderOrbEntity(level, reaper, 30.0F);
        reflectedPalmThunder.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
        reflectedPalmThunder.applySpellReflection(recovery, new Vec3(0.0, 0.0, 1.0), 1.0F);
        // All twelve must enter the level. The or-chain stops at the first refusal, so later ones
        // may never be added. Every projectile is discarded either way before the test fails, so
        // none outlives it.
        if (!level.m_7967_(reaperFireball) || !level.m_7967_(recoveryFireball)
                || !level.m_7967_(reflectedFireball) || !level.m_7967_(reaperGreatFireball)
                || !level.m_7967_(recoveryGreatFireball) || !level.m_7967_(reflectedGreatFireball)
                || !level.m_7967_(reaperIceSword) || !level.m_7967_(recoveryIceSword)
                || !level.m_7967_(reflectedIceSword) || !level.m_7967_(reaperPalmThunder)
                || !level.m_7967_(recoveryPalmThunder) || !level.m_7967_(reflectedPalmThunder)) {
            if (!reaperFireball.m_213877_()) reaperFireball.m_146870_();
            if (!recoveryFireball.m_213877_()) recoveryFireball.m_146870_();
            if (!reflectedFireball.m_213877_()) reflectedFireball.m_146870_();
            if (!reaperGreatFireball.m_213877_()) reaperGreatFireball.m_146870_();
            if (!recoveryGreatFireball.m_213877_()) recoveryGreatFireball.m_146870_();
            if (!reflectedGreatFireball.m_213877_()) reflectedGreatFireball.m_146870_();
            if (!reaperIceSword.m_213877_()) reaperIceSword.m_146870_();
            if (!recoveryIceSword.m_213877_()) recoveryIceSword.m_146870_();
            if (!reflectedIceSword.m_213877_()) reflectedIceSword.m_146870_();
            if (!reaperPalmThunder.m_213877_()) reaperPalmThunder.m_146870_();
            if (!recoveryPalmThunder.m_213877_()) recoveryPalmThunder.m_146870_();
            if (!reflectedPalmThunder.m_213877_()) reflectedPalmThunder.m_146870_();
            helper.m_177284_("All Difu-reaper projectile cleanup controls must enter the level"); return;
        }
        // Four fresh probes for the saved-lifetime checks, kept apart from the cleanup projectiles
        // above.
        TeldavoFireballEntity lifetimeProbe = ModEntities.TELDAVO_FIREBALL.get().m_20615_(level);
        TeldavoFireballEntity restoredLifetimeProbe =
                ModEntities.TELDAVO_FIREBALL.get().m_20615_(level);
        GreatFireballEntity greatLifetimeProbe = ModEntities.GREAT_FIREBALL.get().m_20615_(level);
        GreatFireballEntity restoredGreatLifetimeProbe =
                ModEntities.GREAT_FIREBALL.get().m_20615_(level);
        if (lifetimeProbe == null || restoredLifetimeProbe == null
                || greatLifetimeProbe == null || restoredGreatLifetimeProbe == null) {
            reaperFireball.m_146870_(); recoveryFireball.m_146870_(); reflectedFireball.m_146870_();
            reaperGreatFireball.m_146870_(); recoveryGreatFireball.m_146870_();
            reflectedGreatFireball.m_146870_(); reaperIceSword.m_146870_();
            recoveryIceSword.m_146870_(); reflectedIceSword.m_146870_();
            reaperPalmThunder.m_146870_(); recoveryPalmThunder.m_146870_();
            reflectedPalmThunder.m_146870_();
            if (lifetimeProbe != null && !lifetimeProbe.m_213877_()) lifetimeProbe.m_146870_();
            if (restoredLifetimeProbe != null && !restoredLifetimeProbe.m_213877_()) restoredLifetimeProbe.m_146870_();
            if (greatLifetimeProbe != null && !greatLifetimeProbe.m_213877_()) greatLifetimeProbe.m_146870_();
            if (restoredGreatLifetimeProbe != null && !restoredGreatLifetimeProbe.m_213877_()) restoredGreatLifetimeProbe.m_146870_();
            helper.m_177284_("The bounded projectile lifetime fixtures must be creatable"); return;
        }
        CompoundTag nearExpiry = new CompoundTag();
        int maxLifetime = TeldavoFireballEntity.maxLifetimeTicksForGameTest();
        // The tag sets TeldavoLifetimeTicks to max - 1. It is loaded into one probe, saved, and
        // loaded into a second probe, which must report max - 1 and be removed after a single
        // tick. Together these show the count is restored rather than restarted.
        nearExpiry.m_128405_("TeldavoLifetimeTicks", maxLifetime - 1);
        lifetimeProbe.m_7378_(nearExpiry); CompoundTag persistedLifetime = new CompoundTag();
        lifetimeProbe.m_7380_(persistedLifetime); restoredLifetimeProbe.m_7378_(persistedLifetime);
        helper.m_246336_(restoredLifetimeProbe.lifetimeTicksForGameTest() == maxLifetime - 1,
                "A nearly expired Fireball must retain its remaining lifetime across NBT reload");
        restoredLifetimeProbe.m_8119_();
        helper.m_246336_(restoredLifetimeProbe.m_213877_(),
                "A reloaded Fireball must expire at the original bounded lifetime, not restart it");
        CompoundTag nearGreatExpiry = new CompoundTag();
        int greatMaxLifetime = GreatFireballEntity.maxLifetimeTicksForGameTest();
        // 300 ticks is 15 seconds at 20 ticks per second. The same max - 1 round trip then applies
        // under the GreatFireballLifetimeTicks key.
        helper.m_246336_(greatMaxLifetime == 300,
                "Great Fireball's hard lifetime must remain exactly 300 ticks (15 seconds)");
        nearGreatExpiry.m_128405_("GreatFireballLifetimeTicks", greatMaxLifetime - 1);
        greatLifetimeProbe.m_7378_(nearGreatExpiry);
        CompoundTag persistedGreatLifetime = new CompoundTag();
        greatLifetimeProbe.m_7380_(persistedGreatLifetime);
        restoredGreatLifetimeProbe.m_7378_(persistedGreatLifetime);
        helper.m_246336_(restoredGreatLifetimeProbe.lifetimeTicksForGameTest() == greatMaxLifetime - 1,
                "A nearly expired Great Fireball must retain its lifetime across NBT reload");
        restoredGreatLifetimeProbe.m_8119_();
        helper.m_246336_(restoredGreatLifetimeProbe.m_213877_(),
                "A reloaded Great Fireball must expire at tick 300 instead of restarting");

        // On success, cleanup runs in the delayed callback further down. This catch covers only
        // failures thrown before that callback is scheduled: it discards every fixture and
        // rethrows the failure.
        try {
            // Health is set to 0 and death is raised with a generic damage source. Afterwards the
            // NPC must be alive with health above 0 and Qi spent to 0, still holding its item,
            // with no corpse and no transfer latch.
            guarded.m_21153_(0.0F); guarded.m_6667_(level.m_269111_().m_269264_());
            helper.m_246336_(guarded.m_6084_() && guarded.m_21223_() > 0.0F
                            && guarded.getCurrentQi() == 0L
                            && guarded.m_21205_().m_150930_(Items.f_42616_)
                            && corpseFor(level, guarded.m_20148_()) == null
                            && !guarded.deathLootTransferredToCorpseForGameTest(),
                    "The real event bus must let Immortal Blood Body save a reaper before corpse commit");
            // Guarded has served its purpose and is removed so it cannot take part in the kills
            // below.
            guarded.m_146870_();

            // Float.MAX_VALUE damage kills in one hit. The corpse and its loot count are captured
            // now for the repeat-commit check further down; -1 marks a missing corpse.
            boolean hurt = reaper.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
            CorpseEntity corpse = corpseFor(level, reaper.m_20148_());
            int corpseLootCount = corpse == null ? -1 : corpse.lootItemCount();
            helper.m_246336_(hurt && reaper.m_21224_() && !reaper.isNpcSoulState(),
                    "A killed Difu reaper must enter vanilla death without becoming a soul");
            helper.m_246336_(corpse != null && corpse.isNpcCorpse() && corpse.isNpcDifuReaperCorpse()
                            && corpseLootCount >= 2 && reaper.deathLootTransferredToCorpseForGameTest(),
                    "The reaper's equipment must move exactly once into its Difu-reaper corpse");
            // The dead reaper must not appear among loaded NPC souls, must have no queue row, and
            // must leave none of its hand item on the ground within 4 blocks.
            helper.m_246336_(WanderingCultivatorEntity.loadedNpcSouls().stream()
                            .noneMatch(soul -> soul.m_20148_().equals(reaper.m_20148_()))
                            && !DifuDeathTransferQueue.isNpcQueuedForTest(reaper.m_20148_())
                            && countWorldItemNear(level, pos, Items.f_42415_) == 0,
                    "A dead reaper must create neither a soul, a transfer job, nor loose duplicate loot");
            // The reaper's death must remove its four own projectiles. The four owned by recovery
            // and the four reflected to recovery must survive, and each reflected one must still
            // resolve to recovery as owner.
            helper.m_246336_(reaperFireball.m_213877_() && !recoveryFireball.m_213877_()
                            && !reflectedFireball.m_213877_()
                            && reflectedFireball.m_19749_() == recovery
                            && reaperGreatFireball.m_213877_()
                            && !recoveryGreatFireball.m_213877_()
                            && !reflectedGreatFireball.m_213877_()
                            && reflectedGreatFireball.m_19749_() == recovery
                            && reaperIceSword.m_213877_() && !recoveryIceSword.m_213877_()
                            && !reflectedIceSword.m_213877_()
                            && reflectedIceSword.getOwnerEntity(level) == recovery
                            && reaperPalmThunder.m_213877_() && !recoveryPalmThunder.m_213877_()
                            && !reflectedPalmThunder.m_213877_()
                            && reflectedPalmThunder.getOwnerEntity(level) == recovery,
                    "Shared projectile taxonomy cleanup must clear the dead reaper's vanilla and custom carriers while preserving recovery and reflected owners");
            // Recovery's death must clear both its hand and its second container, leave exactly
            // one corpse for it, keep the pre-existing corpse's loot at 0, and drop neither item
            // type within 4 blocks.
            boolean recoveredDeath = recovery.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
            helper.m_246336_(recoveredDeath && recovery.m_21224_()
                            && recovery.deathLootTransferredToCorpseForGameTest()
                            && recovery.m_21205_().m_41619_()
                            && recovery.m_35311_().m_7983_()
                            && corpseCountFor(level, recovery.m_20148_()) == 1
                            && authoritativeCorpse.lootItemCount() == 0
                            && countWorldItemNear(level, recoveryPos, Items.f_42417_) == 0
                            && countWorldItemNear(level, recoveryPos, Items.f_42416_) == 0,
                    "An existing authoritative corpse must clear a latch-less restored snapshot before vanilla equipment drops can duplicate it");
            helper.m_246336_(recoveryFireball.m_213877_() && reflectedFireball.m_213877_()
                            && recoveryGreatFireball.m_213877_()
                            && reflectedGreatFireball.m_213877_()
                            && recoveryIceSword.m_213877_() && reflectedIceSword.m_213877_()
                            && recoveryPalmThunder.m_213877_() && reflectedPalmThunder.m_213877_(),
                    "Each Difu reaper death must clear every direct and reflected carrier currently resolved to that owner, including non-Projectile custom entities");

            // Replays the death commit on the already-dead reaper. The corpse count must stay 1
            // and its loot must equal the count captured right after the kill.
            SoulReaperOrderHandler.onDifuReaperDeathCommitted(
                    new LivingDeathEvent(reaper, level.m_269111_().m_287172_()));
            helper.m_246336_(corpseCountFor(level, reaper.m_20148_()) == 1
                            && corpse.lootItemCount() == corpseLootCount,
                    "A repeated raw death event during the death animation must be corpse-idempotent");
            // Saves the dying reaper. The deathLootTransferredToCorpse key must be true in the
            // saved tag.
            CompoundTag committedTag = new CompoundTag(); reaper.m_20240_(committedTag);
            helper.m_246336_(committedTag.m_128471_("deathLootTransferredToCorpse"),
                    "The corpse transaction latch must persist across a death-animation save");
            WanderingCultivatorEntity restoredDeath = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            if (restoredDeath == null) {
                helper.m_177284_("The committed death reload fixture must be creatable"); return;
            }
            // Loads that tag into a fresh NPC with the same identity, then replays the commit. A
            // second corpse must not appear for the reaper's UUID.
            restoredDeath.m_20258_(committedTag);
            helper.m_246336_(restoredDeath.hasTransferredDeathLootToCorpse(),
                    "Reloading the dying reaper must retain its committed corpse latch");
            SoulReaperOrderHandler.onDifuReaperDeathCommitted(
                    new LivingDeathEvent(restoredDeath, level.m_269111_().m_287172_()));
            helper.m_246336_(corpseCountFor(level, reaper.m_20148_()) == 1,
                    "A persisted dying reaper must never create a second corpse after reload");
            restoredDeath.m_146870_();

            // Twenty-five ticks later both killed NPCs must be removed, each UUID must still have
            // exactly one corpse, and no reaper loot may lie nearby. The callback also owns the
            // cleanup on this path.
            helper.m_177306_(25L, () -> { try {
                helper.m_246336_(reaper.m_213877_() && recovery.m_213877_()
                                && corpseCountFor(level, reaper.m_20148_()) == 1
                                && corpseCountFor(level, recovery.m_20148_()) == 1
                                && countWorldItemNear(level, pos, Items.f_42415_) == 0,
                        "Vanilla death must remove both reapers while all loot remains corpse-owned");
                helper.m_177412_();
            } finally {
                if (!guarded.m_213877_()) guarded.m_146870_();
                if (!reaper.m_213877_()) reaper.m_146870_();
                if (!recovery.m_213877_()) recovery.m_146870_();
                if (!reaperFireball.m_213877_()) reaperFireball.m_146870_();
                if (!recoveryFireball.m_213877_()) recoveryFireball.m_146870_();
                if (!reflectedFireball.m_213877_()) reflectedFireball.m_146870_();
                if (!reaperGreatFireball.m_213877_()) reaperGreatFireball.m_146870_();
                if (!recoveryGreatFireball.m_213877_()) recoveryGreatFireball.m_146870_();
                if (!reflectedGreatFireball.m_213877_()) reflectedGreatFireball.m_146870_();
                if (!reaperIceSword.m_213877_()) reaperIceSword.m_146870_();
                if (!recoveryIceSword.m_213877_()) recoveryIceSword.m_146870_();
                if (!reflectedIceSword.m_213877_()) reflectedIceSword.m_146870_();
                if (!reaperPalmThunder.m_213877_()) reaperPalmThunder.m_146870_();
                if (!recoveryPalmThunder.m_213877_()) recoveryPalmThunder.m_146870_();
                if (!reflectedPalmThunder.m_213877_()) reflectedPalmThunder.m_146870_();
                if (!lifetimeProbe.m_213877_()) lifetimeProbe.m_146870_();
                if (!restoredLifetimeProbe.m_213877_()) restoredLifetimeProbe.m_146870_();
                if (!greatLifetimeProbe.m_213877_()) greatLifetimeProbe.m_146870_();
                if (!restoredGreatLifetimeProbe.m_213877_()) restoredGreatLifetimeProbe.m_146870_();
                discardCorpseFor(level, guarded.m_20148_());
                discardCorpseFor(level, reaper.m_20148_()); discardCorpseFor(level, recovery.m_20148_());
            } });
        } catch (RuntimeException | Error failure) {
            // Same discards as the delayed cleanup, including the four lifetime probes, for a
            // failure before the callback was scheduled.
            if (!guarded.m_213877_()) guarded.m_146870_();
            if (!reaper.m_213877_()) reaper.m_146870_();
            if (!recovery.m_213877_()) recovery.m_146870_();
            if (!reaperFireball.m_213877_()) reaperFireball.m_146870_();
            if (!recoveryFireball.m_213877_()) recoveryFireball.m_146870_();
            if (!reflectedFireball.m_213877_()) reflectedFireball.m_146870_();
            if (!reaperGreatFireball.m_213877_()) reaperGreatFireball.m_146870_();
            if (!recoveryGreatFireball.m_213877_()) recoveryGreatFireball.m_146870_();
            if (!reflectedGreatFireball.m_213877_()) reflectedGreatFireball.m_146870_();
            if (!reaperIceSword.m_213877_()) reaperIceSword.m_146870_();
            if (!recoveryIceSword.m_213877_()) recoveryIceSword.m_146870_();
            if (!reflectedIceSword.m_213877_()) reflectedIceSword.m_146870_();
            if (!reaperPalmThunder.m_213877_()) reaperPalmThunder.m_146870_();
            if (!recoveryPalmThunder.m_213877_()) recoveryPalmThunder.m_146870_();
            if (!reflectedPalmThunder.m_213877_()) reflectedPalmThunder.m_146870_();
            if (!lifetimeProbe.m_213877_()) lifetimeProbe.m_146870_();
            if (!restoredLifetimeProbe.m_213877_()) restoredLifetimeProbe.m_146870_();
            if (!greatLifetimeProbe.m_213877_()) greatLifetimeProbe.m_146870_();
            if (!restoredGreatLifetimeProbe.m_213877_()) restoredGreatLifetimeProbe.m_146870_();
            discardCorpseFor(level, guarded.m_20148_()); discardCorpseFor(level, reaper.m_20148_());
            discardCorpseFor(level, recovery.m_20148_()); throw failure;
        }
    }

    /**
     * Builds an old-style tag from a Difu reaper in NPC soul state and loads it into a fresh NPC
     * that is tracked as a soul. Adding that NPC to the level must be refused: it must end
     * removed, absent from the level and the soul tracking, and without a queue row.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = DIFU_REAPER_DEATH_BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void legacy_difu_reaper_soul_is_discarded_on_join(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity legacySeed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (legacySeed == null || restored == null) {
            helper.m_177284_("The legacy Difu reaper soul fixture must be creatable"); return;
        }
        legacySeed.makeEphemeralForGameTest(); legacySeed.setDifuReaper(true);
        legacySeed.enterNpcSoulState(); CompoundTag oldSoulTag = new CompoundTag();
        legacySeed.m_20240_(oldSoulTag); UUID legacyId = legacySeed.m_20148_();
        // The seed is untracked and discarded before the restore, so only the restored copy, which
        // has the same UUID, is tracked when the checks run.
        WanderingCultivatorEntity.untrackNpcSoul(legacySeed); legacySeed.m_146870_();
        restored.m_20258_(oldSoulTag); WanderingCultivatorEntity.trackNpcSoulIfApplicable(restored);
        try {
            helper.m_246336_(restored.m_20148_().equals(legacyId)
                            && WanderingCultivatorEntity.loadedNpcSouls().contains(restored),
                    "The migration fixture must round-trip as an old tracked reaper soul");
            // The add call's result must be false, meaning level admission was refused.
            boolean added = level.m_7967_(restored);
            helper.m_246336_(!added && restored.m_213877_() && level.m_8791_(legacyId) == null
                            && !WanderingCultivatorEntity.loadedNpcSouls().contains(restored)
                            && !DifuDeathTransferQueue.isNpcQueuedForTest(legacyId),
                    "Loading an old reaper soul must cancel world admission without a ghost or transfer job");
            helper.m_177412_();
        } finally {
            WanderingCultivatorEntity.untrackNpcSoul(legacySeed);
            WanderingCultivatorEntity.untrackNpcSoul(restored);
            if (!legacySeed.m_213877_()) legacySeed.m_146870_(); if (!restored.m_213877_()) restored.m_146870_();
        }
    }

    /**
     * A soul attacks a shielded Difu reaper from behind a wall. The shield-confirmed hit must make the
     * reaper retaliate against that soul only, a rejected Fireball admission must cost nothing, and a
     * successful Fireball must steer the next tactic choice to another attack.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = DIFU_REAPER_COMBAT_BATCH, m_177047_ = 2L,
            m_177042_ = 60)
    public static void attacked_difu_reaper_retaliates_against_a_soul_with_fireball(
            GameTestHelper helper) {
        ServerLevel difu = helper.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            helper.m_177284_(
                    "The Difu dimension must be loaded for reaper retaliation acceptance");
            return;
        }
        // Twelve blocks below the Difu level's upper height bound, the same bound the whole-level
        // search boxes use.
        int y = difu.m_151558_() - 12;
        BlockPos templateAnchor = helper.m_177449_(new BlockPos(5, 0, 5));
        // Use the template's X/Z but a high Difu altitude, away from the template's own blocks.
        BlockPos reaperPos = new BlockPos(templateAnchor.m_123341_(), y,
                templateAnchor.m_123343_());
        difu.m_46745_(reaperPos);
        // Three stacked blocks at +2 on X lie between the reaper at +0.5 and the soul at +4.5.
        // Their original states are saved so finally can restore them in order.
        List<BlockPos> sightWall = List.of(reaperPos.m_7918_(2, 0, 0),
                reaperPos.m_7918_(2, 1, 0), reaperPos.m_7918_(2, 2, 0));
        List<BlockState> originalSightWall = sightWall.stream().map(difu::m_8055_).toList();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
        if (reaper == null || ordinary == null) {
            helper.m_177284_("Both the Difu reaper and ordinary NPC controls must be creatable");
            return;
        }
        // The soul stands at +4.5 on X, the bystander soul at +6.5 and the ordinary NPC at +8.5,
        // all on the reaper's row.
        TestFakePlayer soul = new TestFakePlayer(difu, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-00000060c126"), "DifuSoulAttacker"));
        soul.m_150109_().m_6211_(); soul.f_36096_.m_142503_(ItemStack.f_41583_);
        soul.m_7678_(reaperPos.m_123341_() + 4.5, reaperPos.m_123342_(), reaperPos.m_123343_() + 0.5,
                180.0F, 0.0F);
        CultivationData soulData = capability(helper, soul); soulData.setSoulState(true);
        TestFakePlayer bystander = new TestFakePlayer(difu, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-00000060c127"), "DifuSoulBystander"));
        bystander.m_150109_().m_6211_();
        bystander.f_36096_.m_142503_(ItemStack.f_41583_);
        bystander.m_7678_(reaperPos.m_123341_() + 6.5, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5, 180.0F, 0.0F);
        CultivationData bystanderData = capability(helper, bystander);
        bystanderData.setSoulState(true);

        reaper.m_7678_(reaperPos.m_123341_() + 0.5, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Every spell is forgotten before the reaper flag is set, so only the spells added after
        // it are known.
        reaper.makeEphemeralForGameTest();
        // Start from an empty spell list so only the skills learned below are present.
        for (Spell spell : Spell.values()) reaper.forgetSpellForGameTest(spell);
        reaper.setDifuReaper(true);
        reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        reaper.forceLearnSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
        // A low realm and 5,000 of 5,000 Qi; health is then filled to the NPC's effective maximum.
        reaper.setRealmForGameTest(Realm.BODY_INTEGRATION);
        reaper.setCombatQiForGameTest(5_000L, 5_000L);
        reaper.m_21153_(reaper.effectiveMaxHealth());
        reaper.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.SOUL_HOOK.get()));
        ordinary.m_7678_(reaperPos.m_123341_() + 8.5, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5, 0.0F, 0.0F);
        ordinary.makeEphemeralForGameTest(); ordinary.forceLearnSpellForGameTest(Spell.YIN_YANG_EYE);
        difu.m_7967_(reaper); difu.m_7967_(ordinary);
        // The soul's projectile starts one block from the reaper, on the reaper's side of the wall.
        Snowball soulProjectile = new Snowball(difu, soul);
        // Placed one block on the reaper's side of the wall and one block up, so the hand-built
        // impact below does not depend on sight.
        soulProjectile.m_6027_(reaper.m_20185_() - 1.0, reaper.m_20186_() + 1.0, reaper.m_20189_());
        FireballAdmissionRejector fireballRejector =
                new FireballAdmissionRejector(reaper.m_20148_());
        // Holds the Fireball from the successful cast so finally can discard it if a later check
        // fails.
        TeldavoFireballEntity[] successfulFireball = {null};
        DharmaBodyManifestationHandler.clearForGameTest(reaper);
        try {
            // Every original wall state must be air. The placement below then adds a real barrier,
            // and the restore puts the area back to air.
            helper.m_246336_(originalSightWall.stream().allMatch(BlockBehaviour.BlockStateBase::m_60795_),
                    "The isolated high-altitude line-of-sight fixture must start as air");
            sightWall.forEach(pos -> difu.m_7731_(
                    pos, Blocks.f_50375_.m_49966_(), Block.UPDATE_ALL));
            // With the wall in place the reaper must not see the soul, so the retaliation checks
            // below cannot rely on sight.
            helper.m_246336_(!reaper.m_142582_(soul),
                    "The physical barrier must hide the low-realm reaper's attacker before impact");
            helper.m_246336_(difu.m_7967_(soulProjectile),
                    "The attacking soul projectile must enter the Difu level");
            // The impact event is built by hand and given only to the shield handler. The handler
            // must cancel it, discard the snowball, raise the reaper's shield above 0, and set the
            // soul as the reaper's target.
            ProjectileImpactEvent impact = new ProjectileImpactEvent(
                    soulProjectile, new EntityHitResult(reaper));
            PersonalSpiritShieldHandler.onProjectileImpact(impact);
            helper.m_246336_(impact.isCanceled(),
                    "The personal shield must cancel the intercepted soul projectile impact");
            helper.m_246336_(soulProjectile.m_213877_(),
                    "The personal shield must discard the intercepted soul projectile");
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0,
                    "The intercepted projectile must activate the reaper's numeric shield");
            helper.m_246336_(reaper.m_5448_() == soul,
                    "A shield-confirmed hit must authorize retaliation against its soul owner even without initial sight");
            helper.m_246336_(!reaper.clearCombatTargetIfUnusable(soul)
                            && reaper.m_5448_() == soul && reaper.m_21188_() == soul
                            && SoulStateHandler.canOrdinaryAffect(reaper, soul),
                    "The verified-hit sense lease must retain the retaliation target after the one-call bootstrap closes");
            // A 4-point hit from the soul must be refused while the shield stays above 0. The soul
            // must remain the target and still be affectable by the reaper.
            boolean accepted = reaper.m_6469_(difu.m_269111_().m_269075_(soul), 4.0F);
            helper.m_246336_(!accepted && PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0
                            && reaper.m_5448_() == soul && SoulStateHandler.canOrdinaryAffect(reaper, soul),
                    "Even a fully shielded soul hit must synchronously arm the reaper's retaliation target");
            // canOrdinaryAffect must stay false for the reaper against the bystander soul, and for
            // the ordinary NPC against the attacking soul.
            helper.m_246336_(!SoulStateHandler.canOrdinaryAffect(reaper, bystander)
                            && !SoulStateHandler.canOrdinaryAffect(ordinary, soul),
                    "The exception must cover only the attacking soul and never ordinary NPCs or bystanders");
            // The rejected-cast probe needs Dharma Body to be armed for the next spell but not yet
            // active.
            helper.m_246336_(DharmaBodyManifestationHandler.willTriggerOnNextSpell(reaper)
                            && !DharmaBodyManifestationHandler.isActive(reaper),
                    "The rejected-admission probe must begin with an eligible but inactive Dharma Body");
            // Qi is captured before the rejected cast so any charge would show as a difference.
            long rejectedQiBefore = reaper.getCurrentQi();
            NpcSpellCaster.CastOutcome rejectedOutcome;
            // The rejector is registered only for this one cast inside try/finally, so the later
            // successful cast runs without it.
            MinecraftForge.EVENT_BUS.register(fireballRejector);
            try {
                rejectedOutcome = NpcSpellCaster.castWithOutcome(
                        reaper, Spell.FIREBALL, soul);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(fireballRejector);
            }
            // Exactly one admission must be cancelled, and the captured ball must not have been
            // added to the world.
            helper.m_246336_(fireballRejector.cancelCount == 1
                            && fireballRejector.rejectedBall != null
                            && !fireballRejector.rejectedBall.isAddedToWorld(),
                    "The negative control must cancel exactly one owned Fireball admission");
            // The rejected cast must report failure with no spawned entities, and Qi must be
            // unchanged.
            helper.m_246336_(!rejectedOutcome.success() && rejectedOutcome.spawnedEntities().isEmpty()
                            && reaper.getCurrentQi() == rejectedQiBefore,
                    "A rejected Fireball admission must return failure with no handle or Qi charge");
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(reaper)
                            && DharmaBodyManifestationHandler.willTriggerOnNextSpell(reaper),
                    "A rejected Fireball admission must not activate or consume Dharma Body cooldown");
            helper.m_246336_(reaper.successfulCombatSpellRepeatPenalty(Spell.FIREBALL) == 0,
                    "A rejected admission must not contaminate successful-cast variety memory");
            // Re-open the authorization against the retained target:
            //   1. the attack goal must expose only Fireball;
            //   2. it must complete the real Fireball transaction; and
            //   3. the spawned Fireball must keep the reaper as owner.
            reaper.setRealmForGameTest(Realm.MORTAL);
            // Back to a low realm with the reaper flag and shield restored and Dharma Body
            // forgotten. The check below confirms no divine-sense targeting, so the wall still
            // blocks sight.
            reaper.setDifuReaper(true); reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
            reaper.forgetSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
            reaper.m_21153_(reaper.effectiveMaxHealth());
            helper.m_246336_(!reaper.hasDivineSenseTargeting(),
                    "The retaliation probe must return to a low realm with no divine-sense wall bypass");
            // Fireball is the only enabled attack candidate in this step.
            reaper.forgetSpellForGameTest(Spell.ICE_LANCE);
            reaper.forgetSpellForGameTest(Spell.WIND_BLADE);
            // A fresh goal is built against the reaper. Ice Lance and Wind Blade were just
            // forgotten, so Fireball must be its only candidate.
            CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(reaper);
            List<Spell> candidates = attackGoal.attackCandidatesForGameTest(soul);
            helper.m_246336_(attackGoal.m_8036_() && candidates.equals(List.of(Spell.FIREBALL)),
                    "The isolated hook-bearing reaper fixture must have Fireball as its sole attack candidate");
            helper.m_246336_(!reaper.m_142582_(soul),
                    "The final cast gate must still be tested while the verified attacker remains hidden");
            // Qi is captured, then the goal's start call runs the cast. The stored outcome must
            // report success, Qi must drop, and the outcome must hold one live Teldavo Fireball
            // owned by the reaper.
            long qiBefore = reaper.getCurrentQi(); attackGoal.m_8056_();
            NpcSpellCaster.CastOutcome castOutcome = attackGoal.lastCastOutcomeForGameTest();
            helper.m_246336_(castOutcome.success(),
                    "The production attack goal must complete the reaper's Fireball transaction");
            helper.m_246336_(reaper.getCurrentQi() < qiBefore,
                    "A successful reaper Fireball transaction must spend Qi");
            helper.m_246336_(castOutcome.spawnedEntities().size() == 1
                            && castOutcome.spawnedEntities().get(0) instanceof TeldavoFireballEntity ball
                            && ball.m_19749_() == reaper
                            && ball.m_6095_() == ModEntities.TELDAVO_FIREBALL.get()
                            && !ball.m_213877_(),
                    "The production attack goal must retain one live, owned Teldavo Fireball handle");
            successfulFireball[0] = (TeldavoFireballEntity) castOutcome.spawnedEntities().get(0);
            // The reaper flag is set again before the candidates are recomputed. The list must now
            // contain all three attacks, and the shared chooser must pick something other than
            // Fireball because Fireball's repeat penalty is above 0.
            reaper.setDifuReaper(true);
            List<Spell> diversifiedCandidates = attackGoal.attackCandidatesForGameTest(soul);
            Spell reaperNext = NpcCombatTactics.chooseCombatSpell(reaper, soul, diversifiedCandidates);
            helper.m_246336_(diversifiedCandidates.containsAll(
                            List.of(Spell.FIREBALL, Spell.ICE_LANCE, Spell.WIND_BLADE))
                            && reaper.successfulCombatSpellRepeatPenalty(Spell.FIREBALL) > 0
                            && reaperNext != null && reaperNext != Spell.FIREBALL,
                    "A successful Fireball must make the shared tactic choose another guaranteed attack next");

            // Control: an ordinary NPC with one recorded Fireball success must pick Ice Lance from
            // the same two-spell list.
            ordinary.forceLearnSpellForGameTest(Spell.FIREBALL);
            ordinary.forceLearnSpellForGameTest(Spell.ICE_LANCE);
            ordinary.setCombatQiForGameTest(5_000L, 5_000L);
            ordinary.recordSuccessfulCombatSpell(Spell.FIREBALL);
            helper.m_246336_(NpcCombatTactics.chooseCombatSpell(ordinary, soul,
                            List.of(Spell.FIREBALL, Spell.ICE_LANCE)) == Spell.ICE_LANCE,
                    "Ordinary overworld NPCs must share the same successful-cast repeat penalty");
            helper.m_177412_();
        } finally {
            // Soul flags are reset before the fake players are quarantined, and shield and Dharma
            // Body state are cleared. Both the rejected and the successful Fireball are discarded,
            // along with any other reaper-owned Fireball within 24 blocks.
            soulData.setSoulState(false);
            bystanderData.setSoulState(false);
            GameTestEntityIsolationHooks.quarantineFakePlayer(difu, soul);
            GameTestEntityIsolationHooks.quarantineFakePlayer(difu, bystander);
            PersonalSpiritShieldHandler.clearShieldForTest(reaper);
            DharmaBodyManifestationHandler.clearForGameTest(reaper);
            if (!soulProjectile.m_213877_()) soulProjectile.m_146870_();
            if (fireballRejector.rejectedBall != null && !fireballRejector.rejectedBall.m_213877_()) {
                fireballRejector.rejectedBall.m_146870_();
            }
            if (successfulFireball[0] != null && !successfulFireball[0].m_213877_()) {
                successfulFireball[0].m_146870_();
            }
            difu.m_6443_(TeldavoFireballEntity.class, reaper.m_20191_().m_82400_(24.0),
                    ball -> ball.m_19749_() == reaper).forEach(Entity::m_146870_);
            if (!reaper.m_213877_()) reaper.m_146870_();
            if (!ordinary.m_213877_()) ordinary.m_146870_();
            // Restores each wall block from the state captured before the test, index by index.
            for (int index = 0; index < sightWall.size(); index++) {
                difu.m_7731_(sightWall.get(index), originalSightWall.get(index), Block.UPDATE_ALL);
            }
        }
    }

    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = DIFU_REAPER_PERFORMANCE_BATCH,
            m_177047_ = 2L, m_177042_ = 50)
    public static void idle_difu_reaper_skips_hot_scans_and_physical_shield_shell(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // An attacker control that is only added to the level later, for the combat-flight, shield
        // and threat-scan steps.
        Zombie attacker = EntityType.f_20501_.m_20615_(level);
        if (reaper == null || ordinary == null || attacker == null) {
            helper.m_177284_("The reaper performance controls must all be creatable"); return;
        }
        BlockPos first = helper.m_177449_(new BlockPos(4, 4, 4));
        BlockPos second = helper.m_177449_(new BlockPos(13, 4, 13));
        reaper.m_7678_(first.m_123341_() + 0.5, first.m_123342_(), first.m_123343_() + 0.5, 0.0F, 0.0F);
        ordinary.m_7678_(second.m_123341_() + 0.5, second.m_123342_(), second.m_123343_() + 0.5, 0.0F, 0.0F);
        attacker.m_7678_(first.m_123341_() + 1.5, first.m_123342_(), first.m_123343_() + 0.5, 0.0F, 0.0F);
        reaper.makeEphemeralForGameTest(); ordinary.makeEphemeralForGameTest();
        attacker.m_21557_(true);
        reaper.setDifuReaper(true); ordinary.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        ordinary.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        reaper.setCombatQiForGameTest(1_500L, 1_500L); ordinary.setCombatQiForGameTest(1_500L, 1_500L);
        level.m_7967_(reaper); level.m_7967_(ordinary);
        try {
            // Ghost Flight must lift the reaper even with zero Qi.
            reaper.setCombatQiForGameTest(0L, 1_500L);
            // Qi is 0 of 1,500 and the flag is reset before one combat-flight tick. The reaper
            // must fly through Ghost Flight, must not know Qi Flight, and must end with Qi still 0
            // and no sword flight.
            reaper.m_20242_(false); reaper.tickCombatFlightForGameTest();
            helper.m_246336_(reaper.canFly() && reaper.getSpellIds()
                            .contains(Spell.GHOST_FLIGHT.id()) && !reaper.getSpellIds()
                            .contains(Spell.QI_FLIGHT.id()) && reaper.m_20068_()
                            && reaper.getCurrentQi() == 0L && !reaper.isNpcSwordFlightActive(),
                    "A Difu reaper must fly through Ghost Flight at zero Qi and never mount a sword");
            // Restores the flag and full Qi, so the idle profile starts from a funded reaper.
            reaper.m_20242_(false); reaper.setCombatQiForGameTest(1_500L, 1_500L);
            helper.m_246336_(!reaper.automaticTargetScanEnabledForGameTest()
                            && ordinary.automaticTargetScanEnabledForGameTest(),
                    "Only Difu reapers may bypass the six automatic nearest-target searches");

            // Profile twelve idle aiStep ticks of each control without an attacker present.
            long reaperQiBeforeIdle = reaper.getCurrentQi();
            WanderingCultivatorEntity.DifuPerformanceProfilerSnapshot reaperIdleProfile;
            // The profiler scope covers only this NPC and is reset inside it, so the snapshot
            // counts just these twelve calls. The tick counter is set to 1 through 12 before each
            // call.
            try (NpcCombatProfilerScope ignored =
                         NpcCombatProfilerScope.openForGameTest(List.of(reaper))) {
                WanderingCultivatorEntity.resetDifuPerformanceProfilerForGameTest();
                for (int tick = 1; tick <= 12; tick++) { reaper.f_19797_ = tick; reaper.m_8107_(); }
                reaperIdleProfile = WanderingCultivatorEntity
                        .difuPerformanceProfilerSnapshotForGameTest();
            }
            // Gate checks above 0 show the target selector was consulted. Zero delegations show no
            // registered goal reached the vanilla query.
            helper.m_246336_(reaperIdleProfile.automaticTargetGateChecks() > 0L
                            && reaperIdleProfile.automaticTargetSuperDelegations() == 0L,
                    "The production target selector must stop every reaper goal before its world query");
            // The idle reaper must make no heightmap queries, end up on the ground with a movement
            // value below 1e-8, and spend no Qi.
            helper.m_246336_(reaperIdleProfile.idleFlightHeightmapQueries() == 0L
                            && !reaper.m_20068_()
                            && reaper.m_20184_().m_165925_() < 1.0E-8
                            && reaper.getCurrentQi() == reaperQiBeforeIdle,
                    "The production idle-flight path must ground a reaper without heightmap work or Qi drain");

            // The same twelve-call loop on the ordinary NPC. It must show the opposite pattern:
            // delegations, heightmap queries, flight, movement and Qi drain.
            long ordinaryQiBeforeIdle = ordinary.getCurrentQi();
            WanderingCultivatorEntity.DifuPerformanceProfilerSnapshot ordinaryIdleProfile;
            try (NpcCombatProfilerScope ignored =
                         NpcCombatProfilerScope.openForGameTest(List.of(ordinary))) {
                WanderingCultivatorEntity.resetDifuPerformanceProfilerForGameTest();
                for (int tick = 1; tick <= 12; tick++) { ordinary.f_19797_ = tick; ordinary.m_8107_(); }
                ordinaryIdleProfile = WanderingCultivatorEntity
                        .difuPerformanceProfilerSnapshotForGameTest();
            }
            helper.m_246336_(ordinaryIdleProfile.automaticTargetGateChecks() > 0L
                            && ordinaryIdleProfile.automaticTargetSuperDelegations() > 0L,
                    "The ordinary NPC control must still delegate registered target goals to vanilla queries");
            helper.m_246336_(ordinaryIdleProfile.idleFlightHeightmapQueries() > 0L
                            && ordinary.m_20068_()
                            && ordinary.m_20184_().m_165925_() > 1.0E-8
                            && ordinary.getCurrentQi() < ordinaryQiBeforeIdle,
                    "The ordinary NPC control must retain production idle flight, heightmap work, and Qi drain");

            helper.m_246336_(level.m_7967_(attacker),
                    "The combat-flight, shield and threat-scan attacker must enter the level");
            // Qi is set to 0 and the zombie is remembered as a threat. Tick 13 continues the
            // counter from the idle loop, and one call must make the zombie the target and lift
            // the reaper without sword flight or Qi cost.
            reaper.setCombatQiForGameTest(0L, 1_500L); reaper.m_20242_(false);
            reaper.rememberDamageThreat(attacker);
            reaper.f_19797_ = 13; reaper.m_8107_();
            helper.m_246336_(reaper.m_5448_() == attacker && reaper.m_20068_()
                            && reaper.getCurrentQi() == 0L && !reaper.isNpcSwordFlightActive(),
                    "Production aiStep must activate zero-Qi Ghost Flight for a fighting reaper");
            // Target, flag and Qi are reset, so the threat scan below starts with both NPCs idle.
            reaper.m_6710_(null); reaper.m_20242_(false); reaper.setCombatQiForGameTest(1_500L, 1_500L);

            NpcCombatThreatDetector.ProfilerSnapshot scan;
            try (NpcCombatProfilerScope ignored =
                         NpcCombatProfilerScope.openForGameTest(List.of(reaper, ordinary))) {
                // Both detectors tick once at tick 20 inside one profiler scope. Only one
                // detection may be counted across the two, and the message expects it to be the
                // ordinary NPC's.
                NpcCombatThreatDetector.resetProfilerForGameTest();
                reaper.f_19797_ = 20; ordinary.f_19797_ = 20;
                reaper.threatDetectorForGameTest().tick(reaper);
                ordinary.threatDetectorForGameTest().tick(ordinary);
                scan = NpcCombatThreatDetector.profilerSnapshot();
            }
            helper.m_246336_(scan.detectionTicks() == 1L,
                    "The idle reaper must skip its AABB threat scan while the ordinary control still scans");

            // One point of zombie damage to each. Both must gain a shield value above 0, but only
            // the ordinary NPC may report barrier blocks.
            reaper.m_6469_(level.m_269111_().m_269333_(attacker), 1.0F);
            ordinary.m_6469_(level.m_269111_().m_269333_(attacker), 1.0F);
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0
                            && PersonalSpiritShieldHandler.shieldValueForTest(ordinary) > 0.0,
                    "Both controls must retain the numeric Personal Spirit Shield defense");
            helper.m_246336_(PersonalSpiritShieldHandler.activeBarrierBlocksForTest(reaper).isEmpty()
                            && !PersonalSpiritShieldHandler.activeBarrierBlocksForTest(ordinary).isEmpty(),
                    "Only the reaper must suppress the expensive moving hidden-block shell");
            helper.m_177412_();
        } finally {
            PersonalSpiritShieldHandler.clearShieldForTest(reaper);
            PersonalSpiritShieldHandler.clearShieldForTest(ordinary);
            if (!reaper.m_213877_()) reaper.m_146870_(); if (!ordinary.m_213877_()) ordinary.m_146870_();
            if (!attacker.m_213877_()) attacker.m_146870_();
        }
    }

    /**
     * Checks that a Difu reaper's morality is forced to 0 both live and on load. A legacy-shaped
     * reaper save must lose Qi Flight, Sword Flight and the active sword-flight flag while
     * regaining the six role spells, for 18 spells in total. An ordinary NPC loaded the same way
     * keeps morality 137, both flight spells and the flag.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = DIFU_REAPER_PERFORMANCE_BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void difu_reaper_morality_is_neutral_without_changing_ordinary_npcs(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinaryRestored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (reaper == null || restored == null || ordinary == null || ordinaryRestored == null) {
            helper.m_177284_("The morality migration controls must all be creatable"); return;
        }
        reaper.setDifuReaper(true); reaper.setRealmForGameTest(Realm.BODY_INTEGRATION);
        // Two live mutations in a row. Morality must read 0 afterwards.
        reaper.setMorality(999); reaper.addMorality(-999);
        CompoundTag oldReaperTag = new CompoundTag(); reaper.m_20240_(oldReaperTag);
        // The four role spells and both ordinary flight spells are removed from the saved list,
        // then the two flight spells are appended back, giving a tag shaped like an older reaper
        // save.
        Set<String> missingLegacyRoleSpells = Set.of(
                Spell.GHOST_FLIGHT.id(), Spell.FIREBALL.id(), Spell.ICE_LANCE.id(), Spell.WIND_BLADE.id());
        // Type 8 is the NBT string-tag id, so each entry is read as a spell id string.
        ListTag savedReaperSpells = oldReaperTag.m_128437_("spells", 8);
        ListTag legacyReaperSpells = new ListTag();
        for (int i = 0; i < savedReaperSpells.size(); i++) {
            String id = savedReaperSpells.m_128778_(i);
            if (!missingLegacyRoleSpells.contains(id) && !Spell.QI_FLIGHT.id().equals(id)
                    && !Spell.SWORD_FLIGHT.id().equals(id)) {
                legacyReaperSpells.add(StringTag.m_129297_(id));
            }
        }
        legacyReaperSpells.add(StringTag.m_129297_(Spell.QI_FLIGHT.id()));
        legacyReaperSpells.add(StringTag.m_129297_(Spell.SWORD_FLIGHT.id()));
        oldReaperTag.m_128365_("spells", legacyReaperSpells);
        // Forces morality 999 into the tag, so the load path itself must bring it back to 0.
        oldReaperTag.m_128405_("morality", 999);
        // A legacy reaper save may still carry an active sword-flight flag; loading must clear it.
        oldReaperTag.m_128379_("npcSwordFlightActive", true);
        // Zero Qi is set after the load, so the canFly check must pass without Qi.
        restored.m_20258_(oldReaperTag);
        restored.setCombatQiForGameTest(0L, 1_000L);
        ordinary.setRealmForGameTest(Realm.BODY_INTEGRATION);
        ordinary.setMorality(137);
        // Same save shape for an ordinary NPC: a high realm, morality 137, and the sword-flight
        // flag forced on in the tag.
        CompoundTag ordinaryTag = new CompoundTag(); ordinary.m_20240_(ordinaryTag);
        ordinaryTag.m_128379_("npcSwordFlightActive", true);
        ordinaryRestored.m_20258_(ordinaryTag);
        helper.m_246336_(reaper.getMorality() == 0 && restored.isDifuReaper()
                        && restored.getMorality() == 0,
                "Live mutations and old NBT must both clamp every Difu reaper to neutral morality");
        helper.m_246336_(restored.getRealm() == Realm.BODY_INTEGRATION
                        && restored.getSpellIds().containsAll(List.of(
                                Spell.SOUL_HOOK.id(), Spell.YIN_YANG_EYE.id(),
                                Spell.GHOST_FLIGHT.id(), Spell.FIREBALL.id(),
                                Spell.ICE_LANCE.id(), Spell.WIND_BLADE.id()))
                        && restored.getSpellIds().size() == 18
                        && !restored.getSpellIds().contains(Spell.QI_FLIGHT.id())
                        && !restored.getSpellIds().contains(Spell.SWORD_FLIGHT.id())
                        && restored.canFly()
                        && !restored.isNpcSwordFlightActive(),
                "A capped Body Integration legacy reaper must prioritize all six role spells, fly at zero Qi, and purge both ordinary flight modes");
        helper.m_246336_(!ordinaryRestored.isDifuReaper()
                        && ordinaryRestored.getRealm() == Realm.BODY_INTEGRATION
                        && ordinaryRestored.getMorality() == 137
                        && ordinaryRestored.getSpellIds().contains(Spell.QI_FLIGHT.id())
                        && ordinaryRestored.getSpellIds().contains(Spell.SWORD_FLIGHT.id())
                        && ordinaryRestored.canFly() && ordinaryRestored.isNpcSwordFlightActive(),
                "The same high-realm save/load path must preserve ordinary NPC morality and both legacy flight states outside the exact role");
        helper.m_177412_();
    }

    /**
     * Reads the packaged difu_bone biome JSON from the mod's resources. It requires a spawners
     * object whose creature list is missing or empty. A missing stream or any read or parse
     * failure fails the test, naming the exception.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = DIFU_REAPER_PERFORMANCE_BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void difu_bone_biome_has_no_natural_persistent_reaper_spawner(
            GameTestHelper helper) {
        try (InputStream in = TeldavoCultivationMod.class.getResourceAsStream(
                "/data/teldavo_cultivation/worldgen/biome/difu_bone.json")) {
            helper.m_246336_(in != null, "The Difu bone biome resource must be packaged");
            // Stops before parsing when the stream is missing, so the parser never receives null.
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject spawners = root.getAsJsonObject("spawners");
            helper.m_246336_(spawners != null && (!spawners.has("creature")
                            || spawners.getAsJsonArray("creature").isEmpty()),
                    "Difu villages must own the finite reaper population; the biome must not respawn more");
            helper.m_177412_();
        } catch (IOException | RuntimeException failure) {
            helper.m_177284_("The packaged Difu biome resource must parse: "
                    + failure.getMessage());
        }
    }

    /**
     * Code-only check that long translated breakthrough content and the fixed action button never
     * occupy the same region at several panel offsets.
     */
    @GameTest(templateNamespace = TeldavoCultivationMod.MODID, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void k4_three_locale_breakthrough_content_never_overlaps_action_button(
            GameTestHelper helper) {
        // Rendered content heights for zh_tw, zh_cn and en_us.
        String[] locales = {"zh_tw", "zh_cn", "en_us"};
        // Heights are paired with the locale codes by index; en_us at 356 is the tallest.
        int[] renderedContentHeights = {96, 128, 356};
        // Each panel offset gets its own region set, which must first show a strict gap between
        // the content viewport and the button.
        for (int panelTop : new int[]{0, 17, 71}) {
            BreakthroughLayoutRules.Regions regions = BreakthroughLayoutRules.regions(panelTop);
            helper.m_246336_(regions.hasStrictSeparation()
                            && !regions.overlapsButton(regions.contentTop(), regions.contentBottom()),
                    "The clipped content viewport and action button must have a strict zero-overlap gap");
            for (int i = 0; i < locales.length; i++) {
                int renderedHeight = renderedContentHeights[i];
                int maxScroll = BreakthroughLayoutRules.maxScrollPixels(panelTop, renderedHeight);
                // The content bottom at full scroll is contentTop + height - maxScroll. For
                // example, contentTop 20, height 356 and maxScroll 250 would give 126, which must
                // not exceed contentBottom.
                int bottomAtMaxScroll = regions.contentTop() + renderedHeight - maxScroll;
                helper.m_246336_(bottomAtMaxScroll <= regions.contentBottom()
                                && !regions.overlapsButton(regions.contentTop(), regions.contentBottom()),
                        locales[i] + " content must scroll inside its viewport without covering the button");
            }
        }
        // At offset 0 the en_us content must need a scroll above 0, so the scroll branch is
        // actually exercised.
        helper.m_246336_(BreakthroughLayoutRules.maxScrollPixels(
                0, renderedContentHeights[2]) > 0,
                "The long en_us pressure fixture must exercise the adaptive scroll path");
        helper.m_177412_();
    }

    /**
     * Builds a TestFakePlayer with a fixed UUID and name, empties its inventory and cursor, and
     * centres it on the structure-relative block (+0.5 on X and Z). The player is not added to the
     * level here.
     */
    private static TestFakePlayer player(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                         int x, int y, int z) {
        TestFakePlayer player = new TestFakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_(); player.f_36096_.m_142503_(ItemStack.f_41583_);
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /** Replaces the player's packet listener with one that records title packets in send order. */
    private static RecordingTitleNetHandler recordTitlePackets(TestFakePlayer player) {
        // Must run before the event under test, because only packets sent through the swapped
        // listener are recorded.
        RecordingTitleNetHandler recorder = new RecordingTitleNetHandler(player.m_20194_(), player);
        player.f_8906_ = recorder;
        return recorder;
    }

    /** Connects a non-fake player so the real disconnect and relogin paths are exercised. */
    private static TestRealPlayer connectRealPlayer(
            GameTestHelper helper, ServerLevel level, UUID id, String name, int x, int y, int z) {
        TestRealPlayer player = new TestRealPlayer(level, new GameProfile(id, name));
        // A serverbound connection wrapped in an embedded channel gives the player list a live
        // channel without a socket. The player is placed on the list through that connection and
        // positioned afterwards.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection); level.m_7654_().m_6846_().m_11261_(connection, player);
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /**
     * Inventory, cursor and pending returns are cleared first, so nothing is carried into the
     * saved player data. The disconnect is skipped if the player already left the list.
     */
    private static void disconnectAndClearRealPlayer(TestRealPlayer player) {
        player.m_150109_().m_6211_(); player.f_36096_.m_142503_(ItemStack.f_41583_);
        PlayerItemReturn.clearPendingForGameTest(player);
        if (player.m_20194_().m_6846_().m_11314_().contains(player)) {
            disconnectRealPlayer(player, "sect-k GameTest cleanup");
        }
    }

    /**
     * Sends the reason through the player's packet listener, then closes the embedded channel when
     * one is attached.
     */
    private static void disconnectRealPlayer(TestRealPlayer player, String reason) {
        player.f_8906_.m_7026_(Component.m_237113_(reason));
        if (player.f_8906_.f_9742_.channel() != null) {
            player.f_8906_.f_9742_.channel().close();
        }
    }

    /**
     * Fails the test and also throws, so a caller never continues with null cultivation data.
     */
    private static CultivationData capability(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) { helper.m_177284_("The SECT-K fake player must expose cultivation capability"); throw new IllegalStateException("Missing cultivation capability"); }
        return data;
    }

    /**
     * The box spans ±30,000,000 on X and Z and the level's full height, so it covers every corpse
     * the level can return. The first match is returned, or null when none exists.
     */
    private static CorpseEntity corpseFor(ServerLevel level, UUID owner) {
        AABB world = new AABB(-30_000_000.0, level.m_141937_(), -30_000_000.0,
                30_000_000.0, level.m_151558_(), 30_000_000.0);
        List<CorpseEntity> corpses = level.m_6443_(CorpseEntity.class, world,
                corpse -> owner.equals(corpse.getOwnerUuid()));
        return corpses.isEmpty() ? null : corpses.get(0);
    }

    /**
     * Same whole-level box as corpseFor, returning how many corpses share the owner UUID.
     */
    private static int corpseCountFor(ServerLevel level, UUID owner) {
        AABB world = new AABB(-30_000_000.0, level.m_141937_(), -30_000_000.0,
                30_000_000.0, level.m_151558_(), 30_000_000.0);
        return level.m_6443_(CorpseEntity.class, world,
                corpse -> owner.equals(corpse.getOwnerUuid())).size();
    }

    /**
     * Sums stack sizes over every inventory slot, of any item type.
     */
    private static int countInventory(ServerPlayer player) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) count += player.m_150109_().m_8020_(i).m_41613_();
        return count;
    }

    private static int countInventoryItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Slots 0 to 35 are the main inventory and hotbar. Each gets 64 of one item, so a later
     * returned stack has no free slot to enter.
     */
    private static void fillVanillaInsertableInventory(ServerPlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
    }

    /**
     * A 16-block box around the centre. countWorldItemNear below uses 4 blocks for checks close to
     * a death spot.
     */
    private static int countWorldItem(ServerLevel level, BlockPos center, Item item) {
        return level.m_6443_(ItemEntity.class, new AABB(center).m_82400_(16.0),
                        entity -> entity.m_32055_().m_150930_(item)).stream()
                .mapToInt(entity -> entity.m_32055_().m_41613_()).sum();
    }

    private static int countWorldItemNear(ServerLevel level, BlockPos center, Item item) {
        return level.m_6443_(ItemEntity.class, new AABB(center).m_82400_(4.0),
                        entity -> entity.m_32055_().m_150930_(item)).stream()
                .mapToInt(entity -> entity.m_32055_().m_41613_()).sum();
    }

    /**
     * Discards every corpse with this owner anywhere in the level.
     */
    private static void discardCorpseFor(ServerLevel level, UUID owner) {
        AABB world = new AABB(-30_000_000.0, level.m_141937_(), -30_000_000.0,
                30_000_000.0, level.m_151558_(), 30_000_000.0);
        level.m_6443_(CorpseEntity.class, world, corpse -> owner.equals(corpse.getOwnerUuid()))
                .forEach(Entity::m_146870_);
    }

    /**
     * Removes only the owner's corpses inside the reserved chunk, leaving other corpses alone.
     */
    private static void discardReservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        reservedCorpses(level, chunk, ownerId).forEach(Entity::m_146870_);
    }

    private static int countReservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        return reservedCorpses(level, chunk, ownerId).size();
    }

    /**
     * The box covers the chunk's 16 × 16 columns over the full height, and the filter also
     * requires the corpse's block position to be in that chunk. For chunk -62,500 the box runs
     * from -1,000,000 to -999,984 on each axis.
     */
    private static List<CorpseEntity> reservedCorpses(
            ServerLevel level, ChunkPos chunk, UUID ownerId) {
        int minX = chunk.m_45604_();
        int minZ = chunk.m_45605_();
        AABB bounds = new AABB(minX, level.m_141937_(), minZ,
                minX + 16.0, level.m_151558_(), minZ + 16.0);
        return level.m_6443_(CorpseEntity.class, bounds, corpse ->
                ownerId.equals(corpse.getOwnerUuid())
                        && new ChunkPos(corpse.m_20183_()).equals(chunk));
    }

    /**
     * A solid block under both cells and air in both, the same air-over-stone shape the unload
     * fixture checks, so decay has room to place the skull and the remains.
     */
    private static void prepareBoneSite(ServerLevel level, BlockPos head, BlockPos bone) {
        level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        level.m_7731_(bone.m_7495_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        level.m_7731_(head, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
        level.m_7731_(bone, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
    }

    /**
     * Sums the stack sizes of one item type across every slot of the container.
     */
    private static int countContainer(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    /**
     * Sums the stack sizes of one item type across the given item entities.
     */
    private static int countDrops(
            List<net.minecraft.world.entity.item.ItemEntity> drops, Item item) {
        int total = 0;
        for (net.minecraft.world.entity.item.ItemEntity drop : drops) {
            if (drop.m_32055_().m_150930_(item)) total += drop.m_32055_().m_41613_();
        }
        return total;
    }

    /**
     * Clears the whole queue and discards every corpse in the level, not just these players'.
     * Players are removed only if the level still lists them.
     */
    private static void cleanup(ServerLevel level, List<? extends ServerPlayer> players) {
        DifuDeathTransferQueue.clearForTest();
        for (ServerPlayer player : players) {
            player.m_150109_().m_6211_(); player.f_36096_.m_142503_(ItemStack.f_41583_);
            if (level.m_6907_().contains(player)) level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        discardCorpses(level);
    }

    /**
     * Unconditional whole-level corpse discard, used where a test may have spawned corpses for
     * several owners.
     */
    private static void discardCorpses(ServerLevel level) {
        AABB world = new AABB(-30_000_000.0, level.m_141937_(), -30_000_000.0,
                30_000_000.0, level.m_151558_(), 30_000_000.0);
        level.m_45976_(CorpseEntity.class, world).forEach(Entity::m_146870_);
    }

    /**
     * Looks each id up in this level only. Ids that are missing or already removed are skipped.
     */
    private static void discardByUuid(ServerLevel level, List<UUID> ids) {
        for (UUID id : ids) {
            Entity entity = level.m_8791_(id);
            if (entity != null && !entity.m_213877_()) entity.m_146870_();
        }
    }

    /** Cancels level admission of Teldavo Fireballs owned by one entity. */
    private static final class FireballAdmissionRejector {
        private final UUID ownerId; private int cancelCount;
        private TeldavoFireballEntity rejectedBall;

        private FireballAdmissionRejector(UUID ownerId) { this.ownerId = ownerId; }

        /**
         * Highest priority, so the join is cancelled before other listeners see it. The last
         * rejected ball and a running count are kept for the checks and for cleanup.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Balls with no owner, or another owner, pass through untouched.
            if (event.getEntity() instanceof TeldavoFireballEntity ball
                    && ball.m_19749_() != null && ownerId.equals(ball.m_19749_().m_20148_())) {
                rejectedBall = ball;
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }

    /** A fake player that is never invulnerable and may harm any other player. */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) { super(level, profile); }

        @Override public boolean m_6673_(DamageSource source) { return false; }

        @Override public boolean m_7099_(Player other) { return true; }

        /**
         * Delegates to the five-argument positioning call with the player's current rotation
         * values, so this move does not go through any connection.
         */
        @Override public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, m_146908_(), m_146909_()); }
    }

    /**
     * A packet listener that records title, subtitle and title-animation packets in send order and
     * notes whether the owner was already queued when the first one arrived.
     */
    private static final class RecordingTitleNetHandler extends ServerGamePacketListenerImpl {
        private final UUID ownerId;
        private final List<Packet<?>> titlePackets = new ArrayList<>();
        /**
         * Sampled once, when the first title packet arrives, and never changed afterwards.
         */
        private boolean queuePresentAtFirstTitle;

        private RecordingTitleNetHandler(MinecraftServer server, ServerPlayer player) {
            // The superclass is given a clientbound connection with no channel. The two send
            // overrides record instead of sending, so nothing reaches it.
            super(server, new Connection(PacketFlow.CLIENTBOUND), player);
            ownerId = player.m_20148_();
        }

        @Override
        public void m_9829_(Packet<?> packet) { record(packet); }

        public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) { record(packet); }

        /**
         * Only the three title packet types are kept. The queue flag is sampled only when the list
         * is still empty, so later packets cannot change it.
         */
        private void record(Packet<?> packet) {
            if (packet instanceof ClientboundSetTitlesAnimationPacket
                    || packet instanceof ClientboundSetTitleTextPacket
                    || packet instanceof ClientboundSetSubtitleTextPacket) {
                if (titlePackets.isEmpty()) queuePresentAtFirstTitle =
                        DifuDeathTransferQueue.isPlayerQueuedForTest(ownerId);
                titlePackets.add(packet);
            }
        }

        private List<Packet<?>> titlePackets() { return titlePackets; }
        private boolean queuePresentAtFirstTitle() { return queuePresentAtFirstTitle; }

        /**
         * Both overrides do nothing, so positioning and disconnect calls on this listener never
         * touch the unused connection.
         */
        @Override
        public void m_9774_(double x, double y, double z, float yaw, float pitch) {}

        @Override
        public void m_9942_(Component reason) {}
    }

    /** A real connected player used for the offline-auth disconnect and relogin check. */
    private static final class TestRealPlayer extends ServerPlayer {
        private TestRealPlayer(ServerLevel level, GameProfile profile) { super(level.m_7654_(), level, profile); }
        /**
         * Both flag overrides return false unconditionally for this player.
         */
        @Override public boolean m_5833_() { return false; }
        @Override public boolean m_7500_() { return false; }
    }

    /**
     * Drives a corpse in one reserved, distant chunk through a natural {@code UNLOADED_TO_CHUNK} unload
     * and a reload while the owner's corpse menu is open, then restores the chunk and its blocks.
     */
    private static final class RealUnloadFixtureState {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final TestFakePlayer owner;
        private final BlockPos bodyPos;
        private final BlockPos supportPos;
        private final ChunkPos chunk;
        /**
         * The packed long form of the chunk, used to query the forced-chunk set and whether the
         * entity section is ready.
         */
        private final long chunkKey;
        /**
         * Created with the owner's UUID; registered only after the corpse menu holds its cursor
         * stack.
         */
        private final CancelCorpseUnloadToss cancel;
        /**
         * The block states saved before the fixture overwrites them; cleanup restores exactly
         * these.
         */
        private BlockState originalBodyState;
        private BlockState originalSupportState;
        /**
         * The instance created before unload. The reload check requires a different instance with
         * the same UUID.
         */
        private CorpseEntity corpse;
        private UUID corpseId;
        /**
         * The corpse menu captured at setup. It must become invalid for the owner once the chunk
         * unloads.
         */
        private AbstractContainerMenu staleMenu;
        /**
         * The first failure message, with later cleanup messages appended. Non-null at the end
         * fails the test.
         */
        private String pendingFailure;
        private boolean controllerRegistered;
        private boolean tossListenerRegistered;
        /**
         * True when the chunk was already forced before start. Cleanup then never removes that
         * ticket.
         */
        private boolean preexistingTicket;
        /**
         * Re-read from the forced set after every force or unforce attempt, even one that throws.
         */
        private boolean ownsTicket;
        /**
         * Guards restoreAndVerifyBlocks, so states that were never captured are not written back.
         */
        private boolean originalsCaptured;
        private boolean setupComplete;
        /**
         * Once set, every wait and guarded step returns early, so the sequence falls through to
         * the cleanup wait.
         */
        private boolean cleanupRequested;
        /**
         * Set by the first fully clean cleanup tick. The ticket is released only on the next clean
         * tick.
         */
        private boolean cleanupZeroVerifiedOnce;
        /**
         * Set once the target is verified clean and the ticket released; later pumps only
         * unregister the controller.
         */
        private boolean cleanupTargetSettled;
        private boolean cleanupComplete;
        /**
         * Set only after the reload and pending-return checks pass. finishAfterCleanup reports
         * failure without it.
         */
        private boolean successRequested;

        private RealUnloadFixtureState(GameTestHelper helper, ServerLevel level, TestFakePlayer owner,
                                       BlockPos bodyPos, ChunkPos chunk) {
            this.helper = helper;
            this.level = level;
            this.owner = owner;
            this.bodyPos = bodyPos;
            this.supportPos = bodyPos.m_7495_();
            this.chunk = chunk;
            this.chunkKey = chunk.m_45588_();
            this.cancel = new CancelCorpseUnloadToss(owner.m_20148_());
        }

        /**
         * Registers the controller first, so level ticks and server stop can drive cleanup. If
         * registration throws, it tries to unregister and fails the test without scheduling
         * anything.
         */
        private void start() {
            try {
                MinecraftForge.EVENT_BUS.register(this);
                controllerRegistered = true;
            } catch (RuntimeException | Error failure) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(this);
                } catch (RuntimeException | Error ignored) {
                    // The registration call may fail before the listener became visible to Forge.
                }
                helper.m_177284_("The real-unload cleanup controller could not register: "
                        + describeFailure(failure));
                return;
            }
            try {
                // A forced ticket already on the reserved chunk would make the unload impossible
                // and the cleanup ambiguous, so it is recorded and checked against.
                preexistingTicket = level.m_8902_().contains(chunkKey);
                helper.m_246336_(!preexistingTicket,
                        "The reserved negative-quadrant unload chunk must start without another forced ticket");
                // Acquisition failure is routed into requestFailure rather than returned, so
                // cleanup still gets scheduled below.
                boolean acquired = false;
                try {
                    acquired = level.m_8602_(this.chunk.f_45578_, this.chunk.f_45579_, true);
                } finally {
                    // Record the resulting ticket even if acquisition throws, so cleanup can release it.
                    ownsTicket = level.m_8902_().contains(chunkKey);
                }
                helper.m_246336_(acquired && ownsTicket,
                        "The isolated unload fixture must acquire its own vanilla forced-chunk ticket");
                // Loads the block chunk containing the body so the entity section can follow.
                level.m_46745_(bodyPos);
            } catch (RuntimeException | Error failure) {
                requestFailure("The real-unload fixture could not start: " + describeFailure(failure));
            }
            try {
                // At tick 1100 the test fails with a diagnostic snapshot unless cleanup was
                // already requested or finished.
                helper.m_177306_(REAL_UNLOAD_OPERATIONAL_DEADLINE_TICKS, () -> {
                    if (!cleanupRequested && !cleanupComplete) {
                        requestFailure("The isolated entity manager did not complete the exact-menu unload lifecycle before the operational deadline: "
                                + diagnosticState());
                    }
                });
                // Waits alternate with one-shot actions: entity section ready, setup, natural
                // unload, unload checks and reforce, reloaded corpse, reload checks, cleanup
                // complete, outcome. Each action runs through guarded(), so a throw becomes a
                // recorded failure plus a cleanup request instead of escaping.
                helper
                        .m_177425_()
                        .m_177552_(this::waitForInitialEntitySection)
                        .m_177562_(() -> guarded("initial entity-ready setup",
                                this::setupAfterEntitySectionLoad))
                        .m_177552_(this::waitForNaturalUnload)
                        .m_177562_(() -> guarded("unload settlement and reload request",
                                this::verifyUnloadAndReload))
                        .m_177552_(this::waitForReloadedCorpse)
                        .m_177562_(() -> guarded("reloaded corpse conservation",
                                this::verifyReloadAndRequestSuccess))
                        .m_177552_(() -> helper.m_246336_(cleanupComplete,
                                "The target-only real-unload cleanup must settle before outcome"))
                        .m_177562_(this::finishAfterCleanup)
                        .m_177543_();
            } catch (RuntimeException | Error failure) {
                requestFailure("Scheduling the real-unload state machine failed: "
                        + describeFailure(failure));
            }
        }

        /**
         * Returns without checking once cleanup is requested, letting the sequence move on toward
         * the cleanup wait.
         */
        private void waitForInitialEntitySection() {
            if (cleanupRequested) return;
            helper.m_246336_(level.m_143319_(chunkKey),
                    "The reserved fixture must wait for its entity section before purge or create");
        }

        private void setupAfterEntitySectionLoad() {
            helper.m_246336_(level.m_143319_(chunkKey),
                    "The setup guard must only run after the exact entity section is ready");
            // Both states are captured before any write, and originalsCaptured marks that
            // restoring them is now meaningful.
            originalBodyState = level.m_8055_(bodyPos);
            originalSupportState = level.m_8055_(supportPos);
            originalsCaptured = true;
            // Stale corpses from an earlier run of this owner in the reserved chunk are removed
            // before a new one is made.
            discardReservedCorpses(level, chunk, owner.m_20148_());
            helper.m_246336_(countReservedCorpses(level, chunk, owner.m_20148_()) == 0,
                    "Entity-ready setup must remove every stale same-owner reserved corpse");
            // Clears any pending-return rows left under this owner from an earlier run.
            PlayerItemReturn.clearPendingForGameTest(owner);
            level.m_7731_(bodyPos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
            level.m_7731_(supportPos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
            helper.m_246336_(level.m_8055_(bodyPos).m_60795_()
                    && level.m_8055_(supportPos).m_60713_(Blocks.f_50069_),
                    "The reserved unload fixture must establish its exact AIR/STONE geometry");

            // Both conditions are checked before the spawn, so a null entity fails the guarded
            // step rather than spawning.
            CorpseEntity created = ModEntities.CORPSE.get().m_20615_(level);
            helper.m_246336_(created != null, "The unload-menu corpse fixture must be creatable");
            corpse = created;
            created.m_7678_(Vec3.m_82512_(bodyPos).f_82479_, bodyPos.m_123342_(),
                    Vec3.m_82512_(bodyPos).f_82481_, 0.0F, 0.0F);
            created.setupCorpse(owner);
            created.moveItemIntoLoot(new ItemStack(Items.f_42415_, 2));
            helper.m_246336_(level.m_7967_(created),
                    "The isolated unload-menu corpse must enter the real entity manager");

            // Open through the corpse interaction, then deposit with a quick-move into the live menu.
            owner.m_150109_().m_6836_(9, new ItemStack(Items.f_42616_, 4));
            // Opened through the corpse's interaction, so the menu is the real corpse ChestMenu.
            created.m_6096_(owner, InteractionHand.MAIN_HAND);
            helper.m_246336_(owner.f_36096_ instanceof ChestMenu,
                    "The unload fixture must start with a real open corpse menu");
            staleMenu = owner.f_36096_;
            // Menu index 54 is inventory slot 9 in a six-row chest menu. Loot must then be 2 + 4 =
            // 6.
            ItemStack deposited = staleMenu.m_7648_(owner, 54);
            helper.m_246336_(deposited.m_150930_(Items.f_42616_) && deposited.m_41613_() == 4
                            && created.lootItemCount() == 6,
                    "The committed corpse slots must be authoritative before the unload race");
            // With all 36 slots full, the 3 cursor items set next cannot be inserted when the menu
            // is settled on unload.
            fillVanillaInsertableInventory(owner);
            // Three items on the cursor of the menu that is about to lose its corpse.
            staleMenu.m_142503_(new ItemStack(Items.f_42417_, 3));
            try {
                MinecraftForge.EVENT_BUS.register(cancel);
            } finally {
                // A listener may already be visible before register returns exceptionally, so
                // cleanup always tries to remove it.
                tossListenerRegistered = true;
            }
            // The UUID is kept because the corpse after reload is a different instance.
            corpseId = created.m_20148_();

            // Release the forced ticket so the chunk unloads naturally.
            boolean released = false;
            try {
                // Unforcing lets the chunk unload naturally. The ticket flag is re-read in finally
                // whether or not the call throws.
                released = level.m_8602_(this.chunk.f_45578_, this.chunk.f_45579_, false);
            } finally {
                ownsTicket = level.m_8902_().contains(chunkKey);
            }
            // The release call must succeed and the chunk must no longer be in the forced set.
            helper.m_246336_(released && !ownsTicket,
                    "The production unload must remove the fixture's real forced-chunk ticket");
            setupComplete = true;
        }

        /**
         * Waits until the corpse's removal reason is UNLOADED_TO_CHUNK, the owner is back on the
         * inventory menu, the stale menu is invalid, and its cursor is empty.
         */
        private void waitForNaturalUnload() {
            if (cleanupRequested) return;
            helper.m_246336_(setupComplete && corpse != null && staleMenu != null
                            && corpse.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                            && owner.f_36096_ == owner.f_36095_ && !staleMenu.m_6875_(owner)
                            && staleMenu.m_142621_().m_41619_(),
                    "The entity manager must naturally reach UNLOADED_TO_CHUNK and finish the exact-menu settlement");
        }

        /**
         * With a full inventory and the toss cancelled, all 3 cursor items must be pending: none
         * in the inventory and none on the ground within 16 blocks.
         */
        private void verifyUnloadAndReload() {
            helper.m_246336_(cancel.cancelCount == 1
                            && countInventoryItem(owner, Items.f_42417_) == 0
                            && countWorldItem(level, bodyPos, Items.f_42417_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            owner, stack -> stack.m_150930_(Items.f_42417_)) == 3,
                    "Full inventory plus cancelled Toss must move the whole cursor stack to durable pending");

            // Force the same chunk again so the corpse reloads from disk.
            boolean acquired = false;
            // Forcing the same chunk again makes the corpse load back from storage.
            try {
                acquired = level.m_8602_(this.chunk.f_45578_, this.chunk.f_45579_, true);
            } finally {
                ownsTicket = level.m_8902_().contains(chunkKey);
            }
            helper.m_246336_(acquired && ownsTicket,
                    "The exact unloaded chunk must accept the fixture's real reload ticket");
            // Loads the block chunk again so the entity section can return.
            level.m_46745_(bodyPos);
        }

        /**
         * Requires a ready entity section and a CorpseEntity under the saved UUID that is not the
         * pre-unload instance.
         */
        private void waitForReloadedCorpse() {
            if (cleanupRequested) return;
            Entity restored = corpseId == null ? null : level.m_8791_(corpseId);
            helper.m_246336_(level.m_143319_(chunkKey) && restored instanceof CorpseEntity
                            && restored != corpse,
                    "The corpse must return as a persisted entity instance after real chunk reload");
        }

        /**
         * The restored corpse must count 6 loot items and give up 2 and 4 when taken by type.
         */
        private void verifyReloadAndRequestSuccess() {
            CorpseEntity restored = corpseId == null
                    ? null : (CorpseEntity) level.m_8791_(corpseId);
            helper.m_246336_(restored != null && restored.lootItemCount() == 6
                            && restored.takeLootStack(stack ->
                            stack.m_150930_(Items.f_42415_)).m_41613_() == 2
                            && restored.takeLootStack(stack ->
                            stack.m_150930_(Items.f_42616_)).m_41613_() == 4,
                    "Real unload/reload must preserve every committed corpse item exactly once");

            // Free one slot so the pending cursor stack can return.
            owner.m_150109_().m_6836_(0, ItemStack.f_41583_);
            // The retry must report one entry, put all 3 items in the inventory, drop none, and
            // clear the pending count.
            helper.m_246336_(PlayerItemReturn.retryPending(owner) == 1
                            && countInventoryItem(owner, Items.f_42417_) == 3
                            && countWorldItem(level, bodyPos, Items.f_42417_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            owner, stack -> stack.m_150930_(Items.f_42417_)) == 0,
                    "The cancelled cursor return must replay once with no loss or duplicate");
            // Success is recorded before cleanup. A null failure leaves pendingFailure unchanged.
            successRequested = true;
            requestCleanup(null);
        }

        /**
         * Skips the action once cleanup is requested, so a step queued before a failure does
         * nothing afterwards.
         */
        private void guarded(String step, Runnable action) {
            if (cleanupRequested) return;
            try {
                action.run();
            } catch (RuntimeException | Error failure) {
                requestFailure("The real-unload " + step + " failed: "
                        + describeFailure(failure));
            }
        }

        /**
         * The message is recorded twice, here and again in requestCleanup. recordFailure's
         * contains check keeps it from being appended a second time.
         */
        private void requestFailure(String message) {
            recordFailure(message); requestCleanup(message);
        }

        /**
         * Runs the immediate parts of cleanup at once. The rest waits for level ticks in
         * pumpCleanup.
         */
        private void requestCleanup(String failure) {
            recordFailure(failure);
            boolean firstRequest = !cleanupRequested;
            // Only the first request resets the two-tick counter. Later requests keep whatever
            // progress pumpCleanup has made.
            cleanupRequested = true; if (firstRequest) cleanupZeroVerifiedOnce = false;
            releaseTossListener(); clearOwnerState(); ensureCleanupTicket();
        }

        /**
         * Acts only at the END phase of this fixture's level while cleanup is pending and
         * unfinished.
         */
        @SubscribeEvent
        public void onLevelTick(TickEvent.LevelTickEvent event) {
            if (event.phase != TickEvent.Phase.END || event.level != level || !cleanupRequested
                    || cleanupComplete) return;
            // A throw is recorded and resets the two-tick counter, so the next tick starts the
            // clean-tick count again.
            try {
                pumpCleanup();
            } catch (RuntimeException | Error failure) {
                recordFailure("The deferred target-only cleanup tick failed: "
                        + describeFailure(failure));
                cleanupZeroVerifiedOnce = false;
            }
        }

        /**
         * Each tick: release the listener, clear the owner, make sure the chunk is forced and its
         * entities are ready, discard and recount the reserved corpses, and restore the blocks.
         * Any shortfall resets the counter and waits for the next tick.
         */
        private void pumpCleanup() {
            // After the target settles, only the controller unregistration remains, and it is
            // retried until it succeeds.
            if (cleanupTargetSettled) { finishControllerCleanup(); return; }
            boolean listenerReleased = releaseTossListener();
            boolean ownerCleared = clearOwnerState();
            // Without a forced, entity-ready chunk the corpse count would be meaningless, so the
            // tick ends here.
            if (!ensureCleanupTicket() || !level.m_143319_(chunkKey)) return;
            boolean targetSettled = true;
            try { discardReservedCorpses(level, chunk, owner.m_20148_()); }
            catch (RuntimeException | Error failure) {
                recordFailure("Discarding reserved same-owner corpses failed: "
                        + describeFailure(failure)); targetSettled = false;
            }
            // A recount after the discard, so a corpse loaded in the same tick keeps the target
            // unsettled.
            try { if (countReservedCorpses(level, chunk, owner.m_20148_()) != 0) targetSettled = false; }
            catch (RuntimeException | Error failure) {
                recordFailure("Rechecking reserved same-owner corpses failed: "
                        + describeFailure(failure)); targetSettled = false;
            }
            // Blocks must read back equal to the captured states for the target to count as
            // settled.
            if (!restoreAndVerifyBlocks()) targetSettled = false;
            // Any unsettled part resets the counter, so the next clean tick counts as the first
            // again.
            if (!targetSettled || !listenerReleased || !ownerCleared) {
                cleanupZeroVerifiedOnce = false; return;
            }
            // Require two consecutive clean ticks before releasing the ticket.
            if (!cleanupZeroVerifiedOnce) { cleanupZeroVerifiedOnce = true; return; }
            // Worked example: tick N is clean and sets the flag, tick N+1 is clean and releases
            // the ticket. A failed release retries on later ticks without resetting the flag.
            if (!releaseAndVerifyOwnedTicket()) return;
            cleanupTargetSettled = true; finishControllerCleanup();
        }

        /**
         * Returns true when there is nothing to release or the unregister succeeded. A failure is
         * recorded and the listener stays marked as registered.
         */
        private boolean releaseTossListener() {
            if (!tossListenerRegistered) return true;
            try {
                MinecraftForge.EVENT_BUS.unregister(cancel); tossListenerRegistered = false; return true;
            } catch (RuntimeException | Error failure) {
                recordFailure("Unregistering the unload Toss listener failed: "
                        + describeFailure(failure)); return false;
            }
        }

        /**
         * Clears, in order: the stale menu's cursor, the open menu (its cursor, then closing it),
         * both menu cursors, the inventory, and the pending returns. Each step runs even if an
         * earlier one throws, and any throw makes the result false.
         */
        private boolean clearOwnerState() {
            boolean settled = true;
            if (staleMenu != null) {
                try { staleMenu.m_142503_(ItemStack.f_41583_); }
                catch (RuntimeException | Error failure) {
                    recordFailure("Clearing the stale corpse-menu cursor failed: "
                            + describeFailure(failure)); settled = false;
                }
            }
            // Closes the current menu only when it is not already the inventory menu, emptying its
            // cursor first.
            try { if (owner.f_36096_ != owner.f_36095_) { owner.f_36096_.m_142503_(ItemStack.f_41583_); owner.m_6915_(); } }
            catch (RuntimeException | Error failure) {
                recordFailure("Closing the exact owner menu failed: "
                        + describeFailure(failure)); settled = false;
            }
            // After closing, the current menu and the inventory menu are both cleared again, since
            // closing may leave the inventory menu current with a carried stack.
            try {
                owner.f_36096_.m_142503_(ItemStack.f_41583_);
                owner.f_36095_.m_142503_(ItemStack.f_41583_);
            } catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner menu cursor failed: "
                        + describeFailure(failure)); settled = false;
            }
            try { owner.m_150109_().m_6211_(); }
            catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner inventory failed: "
                        + describeFailure(failure)); settled = false;
            }
            // Removes pending rows, so the cleanup leaves no return waiting for this owner.
            try { PlayerItemReturn.clearPendingForGameTest(owner); }
            catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner pending-return state failed: "
                        + describeFailure(failure)); settled = false;
            }
            return settled;
        }

        /**
         * Makes sure the chunk is forced and loaded before the corpse checks. With a pre-existing
         * ticket it only loads the chunk and reports whether it is forced. Otherwise it reacquires
         * the ticket if it is missing, and marks it as owned when already present.
         */
        private boolean ensureCleanupTicket() {
            try {
                boolean forced = level.m_8902_().contains(chunkKey);
                // A ticket that was not created by the fixture is never added or removed here.
                if (preexistingTicket) { level.m_46745_(bodyPos); return forced; }
                // The forced set is re-read in finally, so ownsTicket matches reality even if the
                // acquire call throws.
                if (!forced) {
                    boolean acquired = false;
                    try { acquired = level.m_8602_(chunk.f_45578_, chunk.f_45579_, true); }
                    finally {
                        forced = level.m_8902_().contains(chunkKey); ownsTicket = forced;
                    }
                    if (!acquired || !forced) {
                        recordFailure("The deferred cleanup could not reacquire its reserved forced-chunk ticket");
                        return false;
                    }
                } else ownsTicket = true;
                // Loads the block chunk containing the body, so entity readiness can follow.
                level.m_46745_(bodyPos); return true;
            } catch (RuntimeException | Error failure) {
                recordFailure("Ensuring the deferred cleanup ticket failed: "
                        + describeFailure(failure)); return false;
            }
        }

        /**
         * Writes the support block first, then the body, and then compares both with the captured
         * states. Each step is attempted even if an earlier one throws.
         */
        private boolean restoreAndVerifyBlocks() {
            // Nothing was overwritten before capture, so there is nothing to restore.
            if (!originalsCaptured) return true;
            boolean restored = true;
            try {
                level.m_7731_(supportPos, originalSupportState, Block.UPDATE_ALL);
            } catch (RuntimeException | Error failure) {
                recordFailure("Restoring the unload support BlockState failed: "
                        + describeFailure(failure)); restored = false;
            }
            try {
                level.m_7731_(bodyPos, originalBodyState, Block.UPDATE_ALL);
            } catch (RuntimeException | Error failure) {
                recordFailure("Restoring the unload body BlockState failed: "
                        + describeFailure(failure)); restored = false;
            }
            try {
                // Only exact equality with the captured states counts as restored.
                restored &= level.m_8055_(bodyPos).equals(originalBodyState);
                restored &= level.m_8055_(supportPos).equals(originalSupportState);
            } catch (RuntimeException | Error failure) {
                recordFailure("Verifying the restored unload BlockStates failed: "
                        + describeFailure(failure)); restored = false;
            }
            return restored;
        }

        /**
         * Returns true when no release is needed. Otherwise it unforces the chunk and succeeds
         * only if the chunk has left the forced set.
         */
        private boolean releaseAndVerifyOwnedTicket() {
            // A ticket that existed before start is left untouched.
            if (preexistingTicket) return true;
            boolean forced = level.m_8902_().contains(chunkKey);
            // Nothing is forced and nothing is owned, so there is nothing to release.
            if (!ownsTicket && !forced) return true;
            boolean released = false;
            try { released = level.m_8602_(chunk.f_45578_, chunk.f_45579_, false); }
            catch (RuntimeException | Error failure) {
                recordFailure("Removing the cleanup forced-chunk ticket failed: "
                        + describeFailure(failure)); return false;
            } finally {
                // The forced set is re-read in finally. ownsTicket is cleared only when the chunk
                // is actually gone from the set.
                forced = level.m_8902_().contains(chunkKey); if (!forced) ownsTicket = false;
            }
            if (!released) recordFailure("Removing the cleanup forced-chunk ticket returned false");
            // A false return alone is only logged. Only a chunk still in the forced set blocks
            // completion.
            if (forced) { recordFailure("The cleanup forced-chunk ticket remained after removal"); return false; }
            return true;
        }

        /**
         * Cleanup completes only after both the toss listener and this controller are off the bus;
         * either failure leaves completion for a later tick.
         */
        private void finishControllerCleanup() {
            if (!releaseTossListener()) return;
            if (controllerRegistered) {
                try { MinecraftForge.EVENT_BUS.unregister(this); controllerRegistered = false; }
                catch (RuntimeException | Error failure) {
                    recordFailure("Unregistering the real-unload cleanup controller failed: "
                            + describeFailure(failure)); return;
                }
            }
            // This flag releases the sequence's cleanup wait, and finishAfterCleanup then reports
            // the outcome.
            cleanupComplete = true;
        }

        /**
         * A recorded failure takes precedence. Otherwise the outcome depends on whether the
         * success checks were reached.
         */
        private void finishAfterCleanup() {
            if (pendingFailure != null) { helper.m_177284_(pendingFailure); return; }
            helper.m_246336_(successRequested,
                    "The real-unload flow reached cleanup without a success outcome");
        }

        /**
         * Emergency teardown for this fixture's server only. It makes one best-effort pass over
         * the same steps as pumpCleanup, then marks cleanup done without the two-tick
         * confirmation.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onServerStopping(ServerStoppingEvent event) {
            if (event.getServer() != level.m_7654_()) return;
            // Set first, so any sequence step still queued becomes a no-op.
            cleanupRequested = true;
            try {
                releaseTossListener();
                clearOwnerState();

                // Loads the block chunk before restoring, and restores even if the load throws.
                if (originalsCaptured) {
                    try {
                        level.m_46745_(bodyPos);
                    } catch (RuntimeException | Error failure) {
                        recordFailure("Server-stop block-chunk load failed: "
                                + describeFailure(failure));
                    } finally {
                        restoreAndVerifyBlocks();
                    }
                }

                boolean entitiesReady = false;
                try {
                    entitiesReady = level.m_143319_(chunkKey);
                } catch (RuntimeException | Error failure) {
                    recordFailure("Server-stop entity-readiness check failed: "
                            + describeFailure(failure));
                }
                // Corpses are only discarded and counted when the entity section is ready;
                // otherwise the search would see nothing.
                if (entitiesReady) {
                    try {
                        discardReservedCorpses(level, chunk, owner.m_20148_());
                        if (countReservedCorpses(level, chunk, owner.m_20148_()) != 0) {
                            recordFailure("Server-stop reserved-corpse recheck was not zero");
                        }
                    } catch (RuntimeException | Error failure) {
                        recordFailure("Server-stop reserved-corpse cleanup failed: "
                                + describeFailure(failure));
                    }
                }

                try {
                    // Unforces only when the ticket was not already present before start and is
                    // owned or still in the forced set.
                    if (!preexistingTicket && (ownsTicket || level.m_8902_().contains(chunkKey))) {
                        level.m_8602_(chunk.f_45578_, chunk.f_45579_, false);
                    }
                } catch (RuntimeException | Error failure) {
                    recordFailure("Server-stop forced-ticket cleanup failed: "
                            + describeFailure(failure));
                } finally {
                    try {
                        ownsTicket = level.m_8902_().contains(chunkKey);
                    } catch (RuntimeException | Error failure) {
                        recordFailure("Server-stop forced-ticket verification failed: "
                                + describeFailure(failure));
                    }
                }
            } finally {
                // Runs even if an earlier step threw. Unregister errors are swallowed, and the
                // flags are set so the sequence's cleanup wait is released.
                releaseTossListener();
                if (controllerRegistered) {
                    try {
                        MinecraftForge.EVENT_BUS.unregister(this);
                    } catch (RuntimeException | Error ignored) {
                        // This emergency path must not hide the primary teardown error.
                    } finally {
                        controllerRegistered = false;
                    }
                }
                cleanupTargetSettled = true;
                cleanupComplete = true;
            }
        }

        /**
         * A one-line snapshot for the deadline failure: the corpse's removal reason, whether the
         * chunk is forced, whether blocks and entities are loaded, whether the owner is on the
         * inventory menu, and the stale menu's validity and cursor state.
         */
        private String diagnosticState() {
            return "reason=" + (corpse == null ? "not-created" : corpse.m_146911_())
                    + ", forced=" + level.m_8902_().contains(chunkKey)
                    + ", blockLoaded=" + level.m_7232_(chunk.f_45578_, chunk.f_45579_)
                    + ", entitiesLoaded=" + level.m_143319_(chunkKey)
                    + ", inventoryMenu=" + (owner.f_36096_ == owner.f_36095_)
                    + ", staleValid=" + (staleMenu != null && staleMenu.m_6875_(owner))
                    + ", carriedEmpty=" + (staleMenu == null || staleMenu.m_142621_().m_41619_());
        }

        /**
         * Keeps the first message and appends later ones after " | cleanup: ". A message already
         * contained in the text is skipped. For example, "A" then "B" gives "A | cleanup: B", and
         * a second "B" changes nothing.
         */
        private void recordFailure(String message) {
            if (message == null || message.isBlank()) return;
            // Null or blank messages, such as the null passed on success, are ignored above.
            if (pendingFailure == null) pendingFailure = message;
            else if (!pendingFailure.contains(message)) pendingFailure += " | cleanup: " + message;
        }

        /**
         * Formats the simple class name, followed by ": message" only when the message is
         * non-blank.
         */
        private static String describeFailure(Throwable failure) {
            String message = failure.getMessage();
            return failure.getClass().getSimpleName()
                    + (message == null || message.isBlank() ? "" : ": " + message);
        }
    }

    /** Records and cancels the tosses of one player seen during logout, after every other listener. */
    private static final class CancelSystemReturnAfterOfflineAuth {
        private final UUID playerId;
        private int cancelCount;
        private boolean systemReturnObserved;
        private boolean authAlreadyClearedObserved;
        private boolean canceledBeforeListener;

        private CancelSystemReturnAfterOfflineAuth(UUID playerId) { this.playerId = playerId; }

        /**
         * Lowest priority with receiveCanceled, so it runs after every other listener and still
         * sees tosses they cancelled. Each flag records what was true at that point.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            if (!playerId.equals(event.getPlayer().m_20148_())) return;
            cancelCount++;
            // Each flag is accumulated with |=, so a condition seen on any one toss stays true.
            systemReturnObserved |= PlayerItemReturn.isSystemReturnToss(event.getPlayer());
            authAlreadyClearedObserved |= event.getPlayer() instanceof ServerPlayer player
                    && !OfflineAuthHandler.isAuthenticated(player);
            // Records whether any earlier listener had already cancelled the toss. The
            // offline-auth check expects this to stay false.
            canceledBeforeListener |= event.isCanceled();
            event.setCanceled(true);
        }
    }

    /** Counts and cancels every toss by the unload fixture's owner. */
    private static final class CancelCorpseUnloadToss {
        private final UUID playerId; private int cancelCount;
        private CancelCorpseUnloadToss(UUID playerId) { this.playerId = playerId; }
        /**
         * Highest priority with receiveCanceled: every toss by this owner is counted and cancelled
         * before other listeners, even ones already cancelled.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            if (playerId.equals(event.getPlayer().m_20148_())) { cancelCount++; event.setCanceled(true); }
        }
    }
}
