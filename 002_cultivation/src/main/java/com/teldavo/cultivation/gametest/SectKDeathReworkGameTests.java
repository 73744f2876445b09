/*
 * Forge game tests that drive the mod's death, corpse, Difu transfer, Difu reaper and
 * breakthrough-layout code and check each result against a message stating the rule under test.
 * Most tests build fixtures from fake players or freshly created entities placed relative to the
 * test template. They then call one handler, tick or entity method by hand, check the outcome, and
 * discard every fixture in a finally block so that a failed check still leaves the level, the
 * static transfer queue and the event bus as they were. Several tests change global state and
 * restore it themselves: a game rule, the offline-auth config, forced-chunk tickets and bus
 * listeners. Delayed checks are scheduled on the helper after a fixed number of ticks. The real
 * chunk-unload test hands control to RealUnloadFixtureState, which runs staged steps, finishes its
 * cleanup from level-tick events and only then reports an outcome.
 */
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
import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import java.util.ArrayList;
import java.util.UUID;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import net.minecraft.world.entity.projectile.SmallFireball;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.BreakthroughLayoutRules;
import com.teldavo.cultivation.entity.npc.NpcCombatProfilerScope;
import com.teldavo.cultivation.entity.npc.NpcCombatThreatDetector;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.monster.Zombie;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/*
 * Game tests covering death handling for cultivators and mortals: soul state,
 * the Difu transfer queue, title packets, and corpse behaviour.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

    /** Fake player that is never invulnerable, may always be harmed and teleports in place. */
    private static final class TestFakePlayer extends FakePlayer {
        /**
         * Only the level and profile reach the FakePlayer constructor; callers position the player
         * and reset its inventory and cursor themselves, as player() does.
         */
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

    /**
     * Every test here uses the same structure template, named as a literal in most annotations.
     * Tests that share a batch run together, so within this batch each fake player has its own
     * UUID and each fixture its own template position.
     */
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

    /**
     * Contrasts a player with no equipped technique and one who has learned and equipped a
     * technique. Both deaths go through SoulStateHandler.onLivingDeath and both must leave a
     * corpse, but only the second may cancel the event, enter soul state and get a Difu queue job.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k1_cultivator_direct_queue_mortal_vanilla(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Queue jobs and corpse lookups are keyed by UUID, so every fake player in the batch gets
        // a distinct fixed UUID to keep its jobs and corpses apart from other tests.
        TestFakePlayer mortal = player(helper, level, "00000000-0000-0000-0000-00000060c001", "SectKMortal",
                2, 5, 2);
        TestFakePlayer cultivator = player(helper, level, "00000000-0000-0000-0000-00000060c002",
                "SectKCultivator", 6, 5, 2);
        // The transfer queue is static and shared. Clearing it first means the later queued checks
        // cannot pass on a job left behind by an earlier test.
        DifuDeathTransferQueue.clearForTest();
        try {
            CultivationData mortalData = capability(helper, mortal);
            // The death event is built and handed to the handler directly instead of killing the
            // player, so the handler runs exactly once and no further vanilla death processing
            // follows in this test.
            LivingDeathEvent mortalDeath = new LivingDeathEvent(mortal,
                    mortal.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(mortalDeath);
            // An uncancelled event is what would let the normal death flow continue after the
            // handler returns, so both conditions must hold together.
            helper.m_246336_(!mortalDeath.isCanceled() && !mortalData.isSoulState(),
                    "A player without an equipped technique must keep the vanilla death flow");
            helper.m_246336_(!DifuDeathTransferQueue.isPlayerQueuedForTest(mortal.m_20148_()),
                    "A non-cultivator must never enter the Difu death queue");
            // corpseFor finds a corpse by owner UUID anywhere in the loaded level; one appearing
            // here can only come from the handler call, since the test never spawned it.
            helper.m_246336_(corpseFor(level, mortal.m_20148_()) != null,
                    "The universal corpse is the only addition to a mortal vanilla death");

            CultivationData cultivatorData = capability(helper, cultivator);
            // The message ties soul-state routing to an equipped technique, so the technique is
            // both learned and set as equipped before the death.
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
            // cleanup clears the whole queue, empties both players, removes them from the level if
            // present and discards every corpse in the level, not only this test's.
            cleanup(level, List.of(mortal, cultivator));
        }
    }

    /**
     * Replaces each player's packet listener with a RecordingTitleNetHandler so title packets are
     * captured. Then checks that only the technique death sends exactly one animation, title and
     * subtitle packet, in that order and before the queue job exists. A second death of the same
     * soul must send none, and an enterSoulState call with both flags false must send none either.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k1_death_to_difu_title_is_immediate_ordered_and_one_shot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer mortal = player(helper, level, "00000000-0000-0000-0000-00000060c025",
                "SectKTitleMortal", 2, 5, 4);
        TestFakePlayer cultivator = player(helper, level, "00000000-0000-0000-0000-00000060c026",
                "SectKTitleCultivator", 6, 5, 4);
        TestFakePlayer suppressed = player(helper, level, "00000000-0000-0000-0000-00000060c027",
                "SectKTitleSuppressed", 10, 5, 4);
        // The recorders must be installed before any death runs; packets sent earlier would go to
        // the fake player's original listener and be missed.
        RecordingTitleNetHandler mortalPackets = recordTitlePackets(mortal);
        RecordingTitleNetHandler cultivatorPackets = recordTitlePackets(cultivator);
        RecordingTitleNetHandler suppressedPackets = recordTitlePackets(suppressed);
        // Jobs are cancelled per UUID instead of clearing the whole queue, which leaves other
        // tests' jobs alone; this matters because the repeat-death check compares the global
        // pending count.
        DifuDeathTransferQueue.cancelPlayer(mortal.m_20148_());
        DifuDeathTransferQueue.cancelPlayer(cultivator.m_20148_());
        DifuDeathTransferQueue.cancelPlayer(suppressed.m_20148_());
        try {
            LivingDeathEvent mortalDeath = new LivingDeathEvent(mortal,
                    mortal.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(mortalDeath);
            // An empty packet list for the mortal shows the title is sent only on the soul-state
            // path.
            helper.m_246336_(!mortalDeath.isCanceled() && mortalPackets.titlePackets().isEmpty(),
                    "A mortal vanilla death must not display the cultivator Difu transition title");

            CultivationData cultivatorData = capability(helper, cultivator);
            cultivatorData.learnTechnique(Technique.BASIC_BODY.id());
            cultivatorData.setEquippedTechniqueId(Technique.BASIC_BODY.id());
            LivingDeathEvent cultivatorDeath = new LivingDeathEvent(cultivator,
                    cultivator.m_269291_().m_269264_());
            SoulStateHandler.onLivingDeath(cultivatorDeath);
            // titlePackets returns the recorder's own live list, so any later packet would show up
            // in this same list.
            List<Packet<?>> packets = cultivatorPackets.titlePackets();
            helper.m_246336_(cultivatorDeath.isCanceled() && cultivatorData.isSoulState(),
                    "The title fixture must follow the real equipped-technique death path");
            // Exactly three packets, and the order is checked too: animation timing first, then
            // the large title text, then the subtitle.
            helper.m_246336_(packets.size() == 3
                            && packets.get(0) instanceof ClientboundSetTitlesAnimationPacket
                            && packets.get(1) instanceof ClientboundSetTitleTextPacket
                            && packets.get(2) instanceof ClientboundSetSubtitleTextPacket,
                    "The client must receive exactly Animation -> Title -> Subtitle once");

            ClientboundSetTitlesAnimationPacket timing =
                    (ClientboundSetTitlesAnimationPacket) packets.get(0);
            // The three timing values are 2, 30 and 8; their sum, 2 + 30 + 8 = 40, is the 40-tick
            // length the message names.
            helper.m_246336_(timing.m_179415_() == 2 && timing.m_179416_() == 30
                            && timing.m_179417_() == 8,
                    "The death transition must remain a non-blocking 40-tick visual only");
            Component title = ((ClientboundSetTitleTextPacket) packets.get(1)).m_179399_();
            Component subtitle = ((ClientboundSetSubtitleTextPacket) packets.get(2)).m_179385_();
            // Both the translation key and the style are checked: the style flag the message calls
            // bold must be set, and the color value must equal that of ChatFormatting.DARK_RED.
            helper.m_246336_(title.m_214077_() instanceof TranslatableContents titleText
                            && "screen.teldavo_cultivation.death.title".equals(titleText.m_237508_())
                            && title.m_7383_().m_131154_()
                            && title.m_7383_().m_131135_() != null
                            && title.m_7383_().m_131135_().m_131265_()
                            == ChatFormatting.DARK_RED.m_126665_().intValue(),
                    "The large title must use the translated bold dark-red death heading");
            // The subtitle is checked the same way against its own key and the value of
            // ChatFormatting.GRAY.
            helper.m_246336_(subtitle.m_214077_() instanceof TranslatableContents subtitleText
                            && "screen.teldavo_cultivation.death.difu_subtitle".equals(subtitleText.m_237508_())
                            && subtitle.m_7383_().m_131135_() != null
                            && subtitle.m_7383_().m_131135_().m_131265_()
                            == ChatFormatting.GRAY.m_126665_().intValue(),
                    "The smaller subtitle must use the translated gray Difu transfer notice");
            // queuePresentAtFirstTitle was sampled when the first title-family packet arrived;
            // false there and true now shows the title went out before the job was queued.
            helper.m_246336_(!cultivatorPackets.queuePresentAtFirstTitle()
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_()),
                    "The title must be dispatched immediately before the bounded transfer is queued");

            // The pending count is captured so the repeated death can be shown to add no second
            // job for the same UUID.
            int queueCountBeforeRepeat = DifuDeathTransferQueue.pendingPlayerCountForTest();
            LivingDeathEvent repeatedSoulDeath = new LivingDeathEvent(cultivator,
                    cultivator.m_269291_().m_269264_());
            // After entering soul state the player no longer has an equipped technique, yet this
            // second death must still be cancelled. The packet list staying at three shows the
            // title is not replayed.
            SoulStateHandler.onLivingDeath(repeatedSoulDeath);
            helper.m_246336_(!cultivatorData.hasEquippedTechnique() && repeatedSoulDeath.isCanceled()
                            && cultivatorPackets.titlePackets().size() == 3
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(cultivator.m_20148_())
                            && DifuDeathTransferQueue.pendingPlayerCountForTest() == queueCountBeforeRepeat,
                    "A normalized soul without a human technique must remain protected, "
                            + "without replaying the transition or duplicating its queue job");

            // The message ties this call to showDeathSequence=false, so this player must receive
            // no title packet at all.
            SoulStateHandler.enterSoulState(suppressed, false, false);
            helper.m_246336_(suppressedPackets.titlePackets().isEmpty(),
                    "Callers with showDeathSequence=false must retain their own dedicated presentation");
            helper.m_177412_();
        } finally {
            // Cleanup runs per player instead of through cleanup(), which would clear the whole
            // shared queue; only these three UUIDs are cancelled and only their own corpses
            // discarded.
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

    /**
     * Calls spawnForPlayerDeath directly under both settings of the game rule the messages call
     * keepInventory. With it off, every inventory and cursor item must move into the corpse and
     * leave the player. With it on, the corpse is empty and the inventory untouched. It also
     * checks that another living player may loot the corpse and that emptying it does not remove
     * it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_keep_inventory_dual_state_and_other_player_loot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        // Game rules are level-wide and other tests in the batch read them, so the original value
        // is captured here and put back in finally.
        boolean originalKeep = keepRule.m_46223_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c003", "SectKOwner",
                2, 4, 6);
        TestFakePlayer other = player(helper, level, "00000000-0000-0000-0000-00000060c004", "SectKOther",
                4, 4, 6);
        try {
            keepRule.m_46246_(false, level.m_7654_());
            // Loot comes from two places, an inventory slot and the cursor, so both transfer paths
            // are covered.
            owner.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 4));
            owner.f_36096_.m_142503_(new ItemStack(Items.f_42616_, 2));
            CorpseEntity stored = CorpseDeathHandler.spawnForPlayerDeath(owner);
            // 4 items in slot 0 plus 2 on the cursor gives the expected total of 6.
            helper.m_246336_(stored != null && stored.lootItemCount() == 6,
                    "keepInventory=false must conserve every inventory and cursor item in the corpse");
            // Both sources must now be empty; otherwise the later vanilla drop would release the
            // same items a second time.
            helper.m_246336_(countInventory(owner) == 0 && owner.f_36096_.m_142621_().m_41619_(),
                    "Moved corpse loot must be cleared at source so vanilla cannot duplicate-drop it");
            helper.m_246336_(stored.canPlayerOpenLoot(other),
                    "A living non-owner player must be permitted to open a corpse");
            int taken = 0;
            ItemStack stack;
            // takeLootStack hands back an empty stack once nothing is left, which ends the loop.
            // The counts summed on the way must again reach 6.
            while (!(stack = stored.takeLootStack()).m_41619_()) {
                taken += stack.m_41613_();
            }
            helper.m_246336_(taken == 6 && !stored.hasLoot() && stored.m_6084_(),
                    "Another player may take all loot, but the now-empty corpse must remain alive");

            // Only the rule value differs between the two spawns; the second corpse is made for
            // the other player, who now holds 5 items in slot 0.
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
     * Checks where and how a corpse moves. It must keep the exact fractional death position,
     * round-trip position and Motion through NBT, and accelerate while falling without rising. It
     * must then rest on solid ground and shrug off heavy damage and fire. Finally a death just
     * below the level's lower bound must make no corpse while the item is still lost.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void k2_exact_position_gravity_void_and_protection(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        // The rule is restored in finally, as in the previous test, since it is switched twice
        // here.
        boolean originalKeep = keepRule.m_46223_();
        TestFakePlayer falling = player(helper, level, "00000000-0000-0000-0000-00000060c005", "SectKFalling",
                3, 9, 3);
        TestFakePlayer voided = player(helper, level, "00000000-0000-0000-0000-00000060c006", "SectKVoid",
                7, 4, 3);
        try {
            keepRule.m_46246_(true, level.m_7654_());
            // Fractional offsets mean any rounding of the corpse position to a block or half block
            // would fail the squared-distance check with its 1e-12 tolerance.
            Vec3 exact = new Vec3(falling.m_20185_() + 0.173, falling.m_20186_() + 0.417,
                    falling.m_20189_() + 0.739);
            falling.m_7678_(exact.f_82479_, exact.f_82480_, exact.f_82481_, 37.0F, 11.0F);
            CorpseEntity corpse = CorpseDeathHandler.spawnForPlayerDeath(falling);
            helper.m_246336_(corpse != null && corpse.m_20182_().m_82557_(exact) < 1.0E-12,
                    "A corpse must preserve the exact fractional death coordinates before gravity");
            // Checks the corpse EntityType's own tracking settings directly: the first value must
            // be true and the second at most 2.
            helper.m_246336_(ModEntities.CORPSE.get().m_20683_()
                            && ModEntities.CORPSE.get().m_20682_() <= 2,
                    "Corpse tracking must publish velocity deltas at least every two server ticks");
            // A known non-zero motion is set on the live corpse, saved, and loaded into a second
            // corpse that is never added to the level.
            Vec3 persistedMotion = new Vec3(0.125, -0.275, -0.0625);
            corpse.m_20256_(persistedMotion);
            CompoundTag motionSnapshot = corpse.m_20240_(new CompoundTag());
            CorpseEntity motionReload = ModEntities.CORPSE.get().m_20615_(level);
            // 9 is the NBT list tag type
            helper.m_246336_(motionReload != null && motionSnapshot.m_128425_("Motion", 9),
                    "The corpse motion round-trip fixture must be creatable and serialize Motion");
            motionReload.m_20258_(motionSnapshot);
            // Both position and motion of the loaded copy must match within 1e-12, so NBT loading
            // neither resets nor rounds them.
            helper.m_246336_(motionReload.m_20182_().m_82557_(corpse.m_20182_()) < 1.0E-12
                            && motionReload.m_20184_().m_82557_(persistedMotion) < 1.0E-12,
                    "Entity NBT reload must preserve airborne corpse position and Motion exactly");
            // Motion is zeroed so the fall starts from rest. For six ticks each downward step must
            // exceed the previous one by more than 1e-7, so the first step must already be a real
            // move down.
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
            // The settling loop stops when the corpse reports ground contact or after 120 ticks;
            // each tick its height may not rise by more than 1e-7.
            double previousY = corpse.m_20186_();
            for (int tick = 0; tick < 120 && !corpse.m_20096_(); tick++) {
                corpse.m_8119_();
                helper.m_246336_(corpse.m_20186_() <= previousY + 1.0E-7D,
                        "A falling corpse must never jitter upward while settling onto terrain");
                previousY = corpse.m_20186_();
            }
            // If the 120-tick cap ended the loop without ground contact, this check fails.
            helper.m_246336_(corpse.m_20096_() && corpse.m_6084_(),
                    "An airborne corpse must finish on solid terrain without freezing or falling through it");
            // The first flag must be true, and the damage call with 1000 must return false while
            // the corpse stays alive.
            helper.m_246336_(corpse.m_20147_()
                            && !corpse.m_6469_(falling.m_269291_().m_269264_(), 1000.0F) && corpse.m_6084_(),
                    "Corpse entities must be unbreakable by normal damage");
            // A fire value of 5 is applied and one tick is run; the fire counter must then be at
            // or below zero with the corpse still alive.
            corpse.m_20254_(5);
            corpse.m_8119_();
            helper.m_246336_(corpse.m_20094_() <= 0 && corpse.m_6084_(),
                    "Fire must neither burn nor remove a corpse");

            // The rule goes back to off so that losing the item in the void case is not explained
            // by keepInventory.
            keepRule.m_46246_(false, level.m_7654_());
            voided.m_150109_().m_6836_(0, new ItemStack(Items.f_42418_));
            // The player is set 0.01 below the same lower bound the corpse searches use as their
            // bottom, which is the void case the message names.
            voided.m_7678_(voided.m_20185_(), level.m_141937_() - 0.01D, voided.m_20189_(),
                    0.0F, 0.0F);
            CorpseEntity none = CorpseDeathHandler.spawnForPlayerDeath(voided);
            // No corpse is made, yet the inventory is still empty afterwards, so the item is lost
            // rather than kept.
            helper.m_246336_(none == null && countInventory(voided) == 0,
                    "A void death must not create a corpse and must retain item-loss semantics");
            helper.m_177412_();
        } finally {
            keepRule.m_46246_(originalKeep, level.m_7654_());
            cleanup(level, List.of(falling, voided));
        }
    }



    /**
     * Checks two decay rules. An untouched corpse decays at exactly 24000 ticks, while a disturbed
     * one decays sooner, and both must move all loot into a remains block entity beside the skull.
     * The disturbance latch may be set only by real changes to the loot, survives NBT and putting
     * the stack back, and a no-op menu interaction must not set it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 140)
    public static void k2_loot_mutation_latch_and_exact_decay_boundaries(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c007", "SectKDecay", 8, 3, 8);
        // Four bare corpses are made: a seed and a reload target for each case, so both cases also
        // cross a save and load.
        CorpseEntity untouchedSeed = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        CorpseEntity untouchedReload = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        CorpseEntity disturbedSeed = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        CorpseEntity disturbedReload = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        // If any create returned null, nothing has been added to the level yet, so the else branch
        // can report without cleanup.
        if (untouchedSeed != null && untouchedReload != null && disturbedSeed != null && disturbedReload != null) {
            BlockPos untouchedHead = helper.m_177449_(new BlockPos(7, 3, 7));
            BlockPos untouchedBone = untouchedHead.m_121945_(Direction.NORTH);
            BlockPos disturbedHead = helper.m_177449_(new BlockPos(13, 3, 7));
            BlockPos disturbedBone = disturbedHead.m_121945_(Direction.NORTH);
            // prepareBoneSite clears the head cell and its north neighbor to air over stone; decay
            // is expected to place the skull at the head and the remains entity at the neighbor.
            SectKDeathReworkGameTests.prepareBoneSite(level, untouchedHead, untouchedBone);
            SectKDeathReworkGameTests.prepareBoneSite(level, disturbedHead, disturbedBone);
            try {
                untouchedSeed.m_7678_(Vec3.m_82512_(untouchedHead).f_82479_, untouchedHead.m_123342_(), Vec3.m_82512_(untouchedHead).f_82481_, 0.0f, 0.0f);
                untouchedSeed.setupCorpse(owner);
                // Loot added through moveItemIntoLoot during setup counts as the initial death
                // loot, not as a disturbance.
                helper.m_246336_(untouchedSeed.moveItemIntoLoot(new ItemStack(Items.f_42415_, 3)) && !untouchedSeed.hasLootBeenDisturbed(), "Initial death-loot insertion must establish inventory without latching disturbance");
                CompoundTag untouchedTag = untouchedSeed.m_20240_(new CompoundTag());
                // Tag type 4 is the NBT long type; an untouched corpse must not save any long
                // under this key.
                helper.m_246336_(!untouchedTag.m_128425_("lootDisturbedGameTime", 4), "An untouched corpse save must not invent a disturbance timestamp");
                untouchedReload.m_20258_(untouchedTag);
                untouchedReload.m_7678_(Vec3.m_82512_(untouchedHead).f_82479_, untouchedHead.m_123342_(), Vec3.m_82512_(untouchedHead).f_82481_, 0.0f, 0.0f);
                // The reloaded copy is added to the level so it can tick and open a menu like a
                // live corpse.
                level.m_7967_(untouchedReload);
                helper.m_246336_(!untouchedReload.hasLootBeenDisturbed() && untouchedReload.lootItemCount() == 3, "Loading initial loot from NBT must preserve it without falsely latching disturbance");
                InteractionResult untouchedOpened = untouchedReload.m_6096_(owner, InteractionHand.MAIN_HAND);
                helper.m_246336_(untouchedOpened.m_19077_() && owner.f_36096_ instanceof ChestMenu, "The no-op mutation probe must open the real corpse menu");
                AbstractContainerMenu untouchedMenu = owner.f_36096_;
                // A copy of the slot's own stack is written back through the slot, so the change
                // call carries identical contents and must not latch.
                ItemStack unchanged = untouchedMenu.m_38853_(0).m_7993_().m_41777_();
                untouchedMenu.m_38853_(0).m_5852_(unchanged.m_41777_());
                helper.m_246336_(!untouchedReload.hasLootBeenDisturbed(), "Opening the menu and issuing an identical setChanged must remain a true no-op");
                // Closing the menu after pure inspection must not latch either, so decay keeps its
                // normal pace.
                owner.m_6915_();
                helper.m_246336_(!untouchedReload.hasLootBeenDisturbed(), "Closing an inspection-only corpse menu must not accelerate decay");
                long now = level.m_46467_();
                // Creation time now - 24000 + 1 gives an age of 23999, one tick short of decay;
                // the next setting of now - 24000 must decay on the following tick.
                untouchedReload.setCreatedGameTimeForTest(now - 24000L + 1L);
                untouchedReload.m_8119_();
                helper.m_246336_(untouchedReload.m_6084_() && untouchedReload.ageTicks() == 23999L, "An untouched corpse must remain at chronological age 23999");
                untouchedReload.setCreatedGameTimeForTest(now - 24000L);
                untouchedReload.m_8119_();
                // The corpse must be removed, the skull placed at the head and the remains entity
                // at the north neighbor holding all 3 items.
                helper.m_246336_(untouchedReload.m_213877_() && level.m_8055_(untouchedHead).m_60713_(Blocks.f_50310_) && level.m_7702_(untouchedBone) instanceof BoneRemainsBlockEntity untouchedRemains && untouchedRemains.totalItemCount() == 3, "An untouched corpse must decay exactly at 24000 ticks with all loot conserved");
                disturbedSeed.m_7678_(Vec3.m_82512_(disturbedHead).f_82479_, disturbedHead.m_123342_(), Vec3.m_82512_(disturbedHead).f_82481_, 0.0f, 0.0f);
                disturbedSeed.setupCorpse(owner);
                helper.m_246336_(disturbedSeed.moveItemIntoLoot(new ItemStack(Items.f_42616_, 4)) && !disturbedSeed.hasLootBeenDisturbed(), "Initial disturbed-fixture insertion must also remain unlatchable");
                level.m_7967_(disturbedSeed);
                InteractionResult disturbedOpened = disturbedSeed.m_6096_(owner, InteractionHand.MAIN_HAND);
                helper.m_246336_(disturbedOpened.m_19077_() && owner.f_36096_ instanceof ChestMenu, "The NBT mutation probe must use the authoritative corpse menu");
                AbstractContainerMenu disturbedMenu = owner.f_36096_;
                // The live stack in the slot is changed in place by adding a boolean tag, without
                // replacing it, and only the slot's change call follows; that alone must latch.
                ItemStack liveStack = disturbedMenu.m_38853_(0).m_7993_();
                liveStack.m_41784_().m_128379_("sectKMutationProbe", true);
                disturbedMenu.m_38853_(0).m_6654_();
                helper.m_246336_(disturbedSeed.hasLootBeenDisturbed(), "An in-place stack-NBT mutation followed by setChanged must latch disturbance");
                owner.m_6915_();
                // Taking the stack out must keep its added tag, and putting the same stack back
                // restores the count of 4 while the one-way latch stays set.
                ItemStack taken = disturbedSeed.takeLootStack();
                helper.m_246336_(taken.m_150930_(Items.f_42616_) && taken.m_41613_() == 4 && taken.m_41784_().m_128471_("sectKMutationProbe") && disturbedSeed.hasLootBeenDisturbed(), "Actually taking loot must preserve its NBT and keep the one-way latch set");
                helper.m_246336_(disturbedSeed.moveItemIntoLoot(taken) && disturbedSeed.lootItemCount() == 4 && disturbedSeed.hasLootBeenDisturbed(), "Putting the exact stack back must never clear a prior disturbance latch");
                // Creation and disturbance are both set to now - 5999. The asserted numbers fit
                // effective age = age at disturbance + 4 × ticks since disturbance: 0 + 4 × 5999 =
                // 23996, four short of 24000.
                long disturbedCreated = now - 6000L + 1L;
                disturbedSeed.setCreatedGameTimeForTest(disturbedCreated);
                disturbedSeed.setLootDisturbedGameTimeForTest(disturbedCreated);
                helper.m_246336_(disturbedSeed.effectiveDecayAgeTicks() == 23996L, "A fresh disturbance at age zero must have effective age 23996 after 5999 ticks");
                // The saved timestamp must equal the value just set, which is what lets the reload
                // rebuild the same effective age.
                CompoundTag disturbedTag = disturbedSeed.m_20240_(new CompoundTag());
                helper.m_246336_(disturbedTag.m_128454_("lootDisturbedGameTime") == disturbedCreated, "Corpse NBT must persist the authoritative disturbance game-time timestamp");
                // The seed is discarded before the reload is added, so only one corpse for this
                // owner is live at that spot.
                disturbedSeed.m_146870_();
                disturbedReload.m_20258_(disturbedTag);
                disturbedReload.m_7678_(Vec3.m_82512_(disturbedHead).f_82479_, disturbedHead.m_123342_(), Vec3.m_82512_(disturbedHead).f_82481_, 0.0f, 0.0f);
                level.m_7967_(disturbedReload);
                helper.m_246336_(disturbedReload.hasLootBeenDisturbed() && disturbedReload.lootItemCount() == 4 && disturbedReload.effectiveDecayAgeTicks() == 23996L, "NBT reload must preserve the latch, timestamp-derived effective age and loot");
                disturbedReload.m_8119_();
                helper.m_246336_(disturbedReload.m_6084_(), "A corpse disturbed from birth must remain at chronological age 5999");
                // At now - 6000 the same reading gives 0 + 4 × 6000 = 24000, the decay point, so
                // one tick must decay the corpse with all 4 items moved.
                long exactDisturbedBoundary = now - 6000L;
                disturbedReload.setCreatedGameTimeForTest(exactDisturbedBoundary);
                disturbedReload.setLootDisturbedGameTimeForTest(exactDisturbedBoundary);
                disturbedReload.m_8119_();
                helper.m_246336_(disturbedReload.m_213877_() && level.m_8055_(disturbedHead).m_60713_(Blocks.f_50310_) && level.m_7702_(disturbedBone) instanceof BoneRemainsBlockEntity disturbedRemains && disturbedRemains.totalItemCount() == 4, "A corpse disturbed from birth must decay exactly at 6000 ticks with no item loss");
                helper.m_177412_();
            }
            finally {
                // Corpses already removed by decay are skipped and the rest discarded, so no
                // fixture outlives the test.
                for (CorpseEntity corpse : List.of(untouchedSeed, untouchedReload, disturbedSeed, disturbedReload)) {
                    if (corpse.m_213877_()) continue;
                    corpse.m_146870_();
                }
                SectKDeathReworkGameTests.cleanup(level, List.of(owner));
            }
        } else {
            helper.m_177284_("The untouched and disturbed corpse fixtures must all be creatable");
        }
    }

    /**
     * A player corpse and an NPC corpse, both created 24000 ticks ago with no disturbance, must
     * each decay in one tick into remains holding their exact items. The player remains must then
     * survive save and load, open a chest menu on use, and drop every stored item when the block
     * is broken.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void k2_decay_transfers_player_and_npc_loot_and_break_drops_every_item(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c00d", "SectKRemains", 4, 3, 4);
        CorpseEntity playerCorpse = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity)((EntityType)ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        CorpseEntity npcCorpse = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        // The else branch reports when any fixture could not be created; nothing has been added to
        // the level at that point.
        if (playerCorpse != null && npc != null && npcCorpse != null) {
            BlockPos playerHead = helper.m_177449_(new BlockPos(4, 3, 4));
            BlockPos playerBone = playerHead.m_121945_(Direction.NORTH);
            BlockPos npcHead = helper.m_177449_(new BlockPos(11, 3, 11));
            BlockPos npcBone = npcHead.m_121945_(Direction.NORTH);
            SectKDeathReworkGameTests.prepareBoneSite(level, playerHead, playerBone);
            SectKDeathReworkGameTests.prepareBoneSite(level, npcHead, npcBone);
            playerCorpse.m_7678_(Vec3.m_82512_(playerHead).f_82479_, playerHead.m_123342_(), Vec3.m_82512_(playerHead).f_82481_, 0.0f, 0.0f);
            playerCorpse.setupCorpse(owner);
            playerCorpse.moveItemIntoLoot(new ItemStack(Items.f_42415_, 5));
            playerCorpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 7));
            // 24000 ticks back with no disturbance is the untouched decay boundary, so a single
            // manual tick decays each corpse.
            playerCorpse.setCreatedGameTimeForTest(level.m_46467_() - 24000L);
            level.m_7967_(playerCorpse);
            npc.m_7678_(Vec3.m_82512_(npcHead).f_82479_, npcHead.m_123342_(), Vec3.m_82512_(npcHead).f_82481_, 0.0f, 0.0f);
            npc.makeEphemeralForGameTest();
            // The NPC itself is never added to the level; it only supplies the position and the
            // owner data that setupNpcCorpse reads.
            npcCorpse.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0.0f, 0.0f);
            npcCorpse.setupNpcCorpse(npc);
            npcCorpse.moveItemIntoLoot(new ItemStack(Items.f_42417_, 4));
            npcCorpse.setCreatedGameTimeForTest(level.m_46467_() - 24000L);
            level.m_7967_(npcCorpse);
            try {
                playerCorpse.m_8119_();
                npcCorpse.m_8119_();
                helper.m_246336_(playerCorpse.m_213877_() && npcCorpse.m_213877_(), "Player and NPC corpses must both complete one-day decay after transfer");
                helper.m_246336_(level.m_8055_(playerHead).m_60713_(Blocks.f_50310_) && level.m_8055_(npcHead).m_60713_(Blocks.f_50310_), "The existing skeleton-skull half of both remains must stay unchanged");
                helper.m_246336_(level.m_7702_(playerBone) instanceof BoneRemainsBlockEntity && level.m_7702_(npcBone) instanceof BoneRemainsBlockEntity, "Both player and NPC decay must create persistent remains containers");
                BoneRemainsBlockEntity playerRemains = (BoneRemainsBlockEntity)level.m_7702_(playerBone);
                BoneRemainsBlockEntity npcRemains = (BoneRemainsBlockEntity)level.m_7702_(npcBone);
                // 5 + 7 = 12 items in the player remains and 4 in the NPC remains, each item type
                // counted separately so none can swap for another.
                helper.m_246336_(playerRemains.totalItemCount() == 12 && SectKDeathReworkGameTests.countContainer(playerRemains, Items.f_42415_) == 5 && SectKDeathReworkGameTests.countContainer(playerRemains, Items.f_42616_) == 7 && npcRemains.totalItemCount() == 4 && SectKDeathReworkGameTests.countContainer(npcRemains, Items.f_42417_) == 4, "Corpse-to-remains transfer must conserve every player and NPC item exactly");
                // Saving and loading into a new block entity at the same position exercises the
                // block entity's own NBT path without a real chunk reload.
                CompoundTag saved = playerRemains.m_187480_();
                BoneRemainsBlockEntity reloaded = new BoneRemainsBlockEntity(playerBone, level.m_8055_(playerBone));
                reloaded.m_142466_(saved);
                helper.m_246336_(reloaded.totalItemCount() == 12 && SectKDeathReworkGameTests.countContainer(reloaded, Items.f_42415_) == 5 && SectKDeathReworkGameTests.countContainer(reloaded, Items.f_42616_) == 7, "The remains inventory must survive its chunk-NBT save/load representation");
                // The block's use method is called directly with a hit at the remains' center from
                // above.
                InteractionResult opened = ModBlocks.BONE_BLOCK.get().m_6227_(level.m_8055_(playerBone), level, playerBone, owner, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(playerBone), Direction.UP, playerBone, false));
                helper.m_246336_(opened.m_19077_() && owner.f_36096_ instanceof ChestMenu, "Right-clicking remains must open the six-row container menu");
                owner.m_6915_();
                // Item entities already within 3 blocks are discarded first so the later count
                // only sees what breaking the remains produced.
                AABB dropsArea = new AABB(playerBone).m_82400_(3.0);
                level.m_45976_(ItemEntity.class, dropsArea).forEach(Entity::m_146870_);
                helper.m_246336_(level.m_46961_(playerBone, false), "The remains block must be removable for the break-drop conservation check");
                List<ItemEntity> drops = level.m_6443_(ItemEntity.class, dropsArea, item -> item.m_6084_());
                // Per-type counts of 5 and 7 plus a total of 12 show every stored item dropped and
                // nothing extra appeared.
                helper.m_246336_(SectKDeathReworkGameTests.countDrops(drops, Items.f_42415_) == 5 && SectKDeathReworkGameTests.countDrops(drops, Items.f_42616_) == 7 && drops.stream().map(ItemEntity::m_32055_).mapToInt(ItemStack::m_41613_).sum() == 12, "Breaking remains must scatter the entire stored inventory with zero loss");
                drops.forEach(Entity::m_146870_);
                helper.m_177412_();
            }
            finally {
                // Both corpses should already be removed by decay; the checks guard the case where
                // a failed check left them alive.
                if (!playerCorpse.m_213877_()) {
                    playerCorpse.m_146870_();
                }
                if (!npcCorpse.m_213877_()) {
                    npcCorpse.m_146870_();
                }
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
                SectKDeathReworkGameTests.cleanup(level, List.of(owner));
            }
        } else {
            helper.m_177284_("The player/NPC remains conservation fixtures must be creatable");
        }
    }

    /**
     * A ServerPlayer for tests that need a real login and logout through the server's player list;
     * connectRealPlayer builds it, and the two overrides fix their checks to false.
     */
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
        /**
         * Only tosses by this UUID are counted; tosses by other players pass through untouched.
         */
        private final UUID playerId;
        private int cancelCount;
        /**
         * Set if any counted toss was marked as a system return by PlayerItemReturn.
         */
        private boolean systemReturnObserved;
        /**
         * Set if any counted toss happened while OfflineAuthHandler no longer treated the player
         * as authenticated.
         */
        private boolean authAlreadyClearedObserved;
        /**
         * Set if a toss arrived already cancelled; receiveCanceled=true is what lets such tosses
         * reach this listener.
         */
        private boolean canceledBeforeListener;

        private CancelSystemReturnAfterOfflineAuth(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Lowest priority means every other listener has run before this one, so the flags observe
         * the state those listeners left.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            if (!playerId.equals(event.getPlayer().m_20148_())) {
                return;
            }
            // The flags are OR-accumulated, so a single matching toss is enough to set each one,
            // while cancelCount shows how many tosses there were.
            cancelCount++;
            systemReturnObserved |= PlayerItemReturn.isSystemReturnToss(event.getPlayer());
            authAlreadyClearedObserved |= event.getPlayer() instanceof ServerPlayer player
                && !OfflineAuthHandler.isAuthenticated(player);
            canceledBeforeListener |= event.isCanceled();
            event.setCanceled(true);
        }
    }

    /**
     * For each of four yaws, a corpse created 24000 ticks ago decays in one tick. The bone block
     * must sit at the neighbor derived from the yaw's direction, face that direction and be the
     * only bone block around the head. The skull's rotation value must be the body's 16-segment
     * value turned half around.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void k2_decay_keeps_bone_side_and_turns_skull_away_for_four_yaws(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var owner = player(helper, level, "00000000-0000-0000-0000-00000060c01d", "SectKOrientation", 6, 3, 6);
        // Four heads at separate template corners keep the four decays from sharing any neighbor
        // cell.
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
                // All four horizontal neighbors are cleared to air over stone first, so any bone
                // block counted later can only come from decay.
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos neighbor = head.m_121945_(direction);
                    level.m_7731_(neighbor, Blocks.f_50016_.m_49966_(), 3);
                    level.m_7731_(neighbor.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                }
                prepareBoneSite(level, head, expectedBone);
                var corpse = ModEntities.CORPSE.get().m_20615_(level);
                // On a null create the test reports and returns; corpses added on earlier passes
                // are still discarded by the finally block.
                if (corpse == null) {
                    helper.m_177284_("All four corpse-orientation fixtures must be creatable");
                    return;
                }
                corpse.setupCorpse(owner);
                corpse.m_7678_(Vec3.m_82512_(head).f_82479_, head.m_123342_(), Vec3.m_82512_(head).f_82481_, yaw, 0.0F);
                // The same 24000-tick age as the other decay tests, with no disturbance, so one
                // tick decays each corpse.
                corpse.setCreatedGameTimeForTest(level.m_46467_() - 24_000L);
                level.m_7967_(corpse);
                corpses.add(corpse);
            }

            // Decay runs in a second pass after all four corpses are in the level, one manual tick
            // each.
            for (int index = 0; index < corpses.size(); index++) {
                CorpseEntity corpse = corpses.get(index);
                float yaw = yaws[index];
                BlockPos head = heads[index];
                Direction bodyDirection = Direction.m_122364_(yaw);
                BlockPos expectedBone = head.m_121945_(bodyDirection.m_122424_());
                corpse.m_8119_();

                BlockState skull = level.m_8055_(head);
                BlockState bone = level.m_8055_(expectedBone);
                // The direction's angle is mapped onto 16 segments, rounded and wrapped with &
                // 0x0F, and adding 8 turns it half around. For an angle of 90: 90 × 16 / 360 = 4,
                // plus 0.5 floors to 4, so 12 is expected.
                int oldBodyRotation = Mth.m_14107_((bodyDirection.m_122435_() * 16.0F) / 360.0F + 0.5)
                    & 0x0F;
                int expectedAwayRotation = (oldBodyRotation + 8) & 0x0F;
                // Counting bone blocks among all four neighbors catches a duplicate placed on a
                // second side.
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
            for (CorpseEntity corpse : corpses) {
                if (!corpse.m_213877_()) {
                    corpse.m_146870_();
                }
            }
            cleanup(level, List.of(owner));
        }
    }

    /**
     * A corpse at age 20000 with its menu open takes a late deposit, which latches disturbance.
     * The disturbance time is then set 999 and 1000 ticks back: the corpse must survive the first
     * and decay on the second. Decay must close the stale menu, return its cursor stack to the
     * player, and put every committed item into the remains.
     */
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
            // Age at disturbance is held at 20000 for the whole test by moving the creation time
            // together with the disturbance time.
            long ageWhenDisturbed = 20_000L;
            corpse.setCreatedGameTimeForTest(now - ageWhenDisturbed);
            // With a six-row corpse menu, menu slot 54 is the first player slot after the 54
            // container slots and shows inventory index 9, which is why the item is placed there.
            owner.m_150109_().m_6836_(9, new ItemStack(Items.f_42616_, 4));
            InteractionResult opened = corpse.m_6096_(owner, InteractionHand.MAIN_HAND);
            helper.m_246336_(opened.m_19077_() && owner.f_36096_ instanceof ChestMenu,
                "The player must hold a real corpse ChestMenu across the decay boundary");
            // Opening the menu alone must not latch, so the effective age still equals the
            // chronological 20000.
            helper.m_246336_(!corpse.hasLootBeenDisturbed()
                    && corpse.effectiveDecayAgeTicks() == ageWhenDisturbed,
                "A late inspection by itself must neither latch nor alter chronological age");
            AbstractContainerMenu staleMenu = owner.f_36096_;
            // 6 loot plus 4 deposited gives 10. The effective age stays 20000 because the
            // disturbance happened at the current tick, so no accelerated time has passed yet.
            var moved = staleMenu.m_7648_(owner, 54);
            helper.m_246336_(moved.m_150930_(Items.f_42616_) && moved.m_41613_() == 4
                    && countInventoryItem(owner, Items.f_42616_) == 0
                    && corpse.lootItemCount() == 10
                    && corpse.hasLootBeenDisturbed()
                    && corpse.effectiveDecayAgeTicks() == ageWhenDisturbed,
                "A late QUICK_MOVE deposit must commit and latch without instant age inflation");
            // A stack is left on the stale menu's cursor so that decay later has an in-flight
            // stack to hand back.
            staleMenu.m_142503_(new ItemStack(Items.f_42417_, 2));
            // One tick right after the touch must neither decay the corpse nor change the player's
            // open menu.
            corpse.m_8119_();
            helper.m_246336_(corpse.m_6084_() && owner.f_36096_ == staleMenu,
                "A late touch must never decay the corpse or close its menu in the same tick");

            // At the touch 24000 - 20000 = 4000 ticks remained, and disturbed time runs four times
            // faster, leaving 4000 / 4 = 1000 ticks. After 999 of them the effective age is 20000
            // + 4 × 999 = 23996, still alive.
            long oneTickBeforeAcceleratedRemainder = 999L;
            corpse.setLootDisturbedGameTimeForTest(now - oneTickBeforeAcceleratedRemainder);
            corpse.setCreatedGameTimeForTest(now - oneTickBeforeAcceleratedRemainder - ageWhenDisturbed);
            corpse.m_8119_();
            helper.m_246336_(corpse.m_6084_()
                    && corpse.effectiveDecayAgeTicks() == 23_996L,
                "A corpse touched at age 20000 must survive 999 of its remaining 1000 ticks");

            // At 1000 ticks the effective age reaches 20000 + 4 × 1000 = 24000. This tick must
            // decay the corpse, return the player's current menu to the one it has when nothing is
            // open, and leave the stale menu no longer valid for the player.
            long exactAcceleratedRemainder = 1_000L;
            corpse.setLootDisturbedGameTimeForTest(now - exactAcceleratedRemainder);
            corpse.setCreatedGameTimeForTest(now - exactAcceleratedRemainder - ageWhenDisturbed);
            corpse.m_8119_();
            helper.m_246336_(corpse.m_213877_() && owner.f_36096_ == owner.f_36095_
                    && !staleMenu.m_6875_(owner),
                "The exact remaining/4 boundary must settle and close the opener safely");
            // 6 original plus 4 deposited items, each counted once, so the deposit was neither
            // lost nor copied.
            helper.m_246336_(level.m_7702_(bone) instanceof BoneRemainsBlockEntity remains
                    && countContainer(remains, Items.f_42415_) == 6
                    && countContainer(remains, Items.f_42616_) == 4
                    && remains.totalItemCount() == 10,
                "Every committed menu deposit must enter the remains snapshot exactly once");
            // The 2 cursor items must be back in the inventory and the stale menu's cursor empty.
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

    /**
     * Moves the owner to a far coordinate whose chunk nothing else keeps loaded, then hands every
     * later step to RealUnloadFixtureState. That object runs across many ticks and reports the
     * outcome itself once its cleanup has settled.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sectKRealChunkUnloadBatch", m_177047_ = 2L, m_177042_ = 2_000)
    public static void k2_real_chunk_unload_settles_full_inventory_cancelled_toss_exactly_once(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var owner = player(helper, level, "00000000-0000-0000-0000-00000060c00f", "SectKUnloadMenu", 0, 3, 0);
        int fixtureY = helper.m_177449_(new BlockPos(0, 3, 0)).m_123342_();
        // A far-away position whose chunk can really be unloaded.
        var pos = new BlockPos(-999_992, fixtureY, -999_992);
        // The owner is moved first because the fixture later opens the corpse menu for this player
        // at that position.
        owner.m_7678_(Vec3.m_82512_(pos).f_82479_, pos.m_123342_(),
            Vec3.m_82512_(pos).f_82481_, 0.0F, 0.0F);
        var unloadChunk = new ChunkPos(pos);
        new RealUnloadFixtureState(helper, level, owner, pos, unloadChunk).start();
    }

    /**
     * Logs in a real player with offline auth enabled and puts a 5-item corpse stack on its cursor
     * over a full inventory. It then disconnects the player with a listener that cancels the
     * resulting toss. The items must land in the pending-return store, survive a second login with
     * the same UUID, and be returned exactly once by retryPending.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sectKCorpseMenuLifecycleBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void k2_offline_auth_logout_cursor_survives_real_disconnect_and_relogin(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The config value is global, so the original is captured here and restored in finally.
        boolean originalOfflineAuth = ModCommonConfig.OFFLINE_AUTH_ENABLED.get();
        var playerId = UUID.fromString("00000000-0000-0000-0000-00000060c010");
        String playerName = "SectKOfflineLogout";
        TestRealPlayer first = null;
        TestRealPlayer restored = null;
        CorpseEntity corpse = null;
        CancelSystemReturnAfterOfflineAuth cancel = null;
        ModCommonConfig.OFFLINE_AUTH_ENABLED.set(true);
        try {
            // connectRealPlayer joins through the server's player list, so the login handlers run
            // and the player starts unauthenticated.
            first = connectRealPlayer(helper, level, playerId, playerName, 10, 3, 10);
            first.m_150109_().m_6211_();
            first.f_36096_.m_142503_(ItemStack.f_41583_);
            PlayerItemReturn.clearPendingForGameTest(first);
            helper.m_246336_(!OfflineAuthHandler.isAuthenticated(first),
                "A production login must enter the enabled offline-auth gate");
            // The drop call must return null and no such item may appear within 16 blocks.
            helper.m_246336_(first.m_36176_(new ItemStack(Items.f_42416_), false) == null
                    && countWorldItem(level, first.m_20183_(), Items.f_42416_) == 0,
                "An ordinary unauthenticated player toss must remain blocked");
            // Authentication is granted so the corpse can be opened; any menu still open is closed
            // first so the corpse menu becomes the current one.
            OfflineAuthHandler.markAuthenticated(first);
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
            // A pickup click on corpse slot 0 moves the whole 5-item stack onto the cursor and
            // empties the corpse.
            staleMenu.m_150399_(0, 0, ClickType.PICKUP, first);
            helper.m_246336_(staleMenu.m_142621_().m_150930_(Items.f_42616_)
                    && staleMenu.m_142621_().m_41613_() == 5
                    && corpse.lootItemCount() == 0,
                "A production pickup must move the exact corpse stack onto the cursor");
            // All 36 storage slots are filled with full stacks, so on disconnect the cursor stack
            // cannot go back into the inventory and must take the toss path.
            fillVanillaInsertableInventory(first);

            // The listener is unregistered in an inner finally right after the disconnect so no
            // other toss reaches it; the outer finally unregisters again in case the register call
            // itself threw.
            cancel = new CancelSystemReturnAfterOfflineAuth(playerId);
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
            // Exactly one toss, marked as a system return, seen after authentication was cleared,
            // and not already cancelled when it reached the lowest-priority listener.
            helper.m_246336_(cancel.cancelCount == 1
                    && cancel.systemReturnObserved
                    && cancel.authAlreadyClearedObserved
                    && !cancel.canceledBeforeListener,
                "OfflineAuth must ignore the marked system toss after logout cleared authentication");
            // The cancelled toss leaves no item entity and nothing in the corpse; all 5 items must
            // sit in the pending-return store.
            helper.m_246336_(countWorldItem(level, corpse.m_20183_(), Items.f_42616_) == 0
                    && corpse.lootItemCount() == 0
                    && PlayerItemReturn.pendingItemCountForGameTest(first,
                        stack -> stack.m_150930_(Items.f_42616_)) == 5,
                "A later Toss guard cancellation must persist all cursor items before PlayerList.save");

            // A second login with the same UUID and name must reload the pending row, while the
            // player again waits for authentication and holds none of the items.
            restored = connectRealPlayer(helper, level, playerId, playerName, 10, 3, 10);
            helper.m_246336_(!OfflineAuthHandler.isAuthenticated(restored)
                    && PlayerItemReturn.pendingItemCountForGameTest(restored,
                        stack -> stack.m_150930_(Items.f_42616_)) == 5
                    && countInventoryItem(restored, Items.f_42616_) == 0,
                "The same UUID must reload the durable pending row while awaiting login");
            OfflineAuthHandler.markAuthenticated(restored);
            // Slot 0 is emptied so the full inventory has room for the 5 items; retryPending must
            // report one returned row.
            restored.m_150109_().m_6836_(0, ItemStack.f_41583_);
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
            // The restored session is cleared and disconnected first. The first session is handled
            // only if it is still listed. If the first player left and no second login happened, a
            // fresh login is made only to clear its inventory and pending rows, and a failure
            // there is logged instead of thrown.
            if (restored != null) {
                disconnectAndClearRealPlayer(restored);
            }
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
            ModCommonConfig.OFFLINE_AUTH_ENABLED.set(originalOfflineAuth);
        }
    }

        /** Teleports by moving in place, keeping the current rotation. */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void k2_npc_death_uses_same_precise_corpse_and_direct_soul_queue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("The NPC corpse fixture must be creatable");
            return;
        }
        BlockPos base = helper.m_177449_(new BlockPos(5, 6, 8));
        // Fractional offsets, as in the player test, catch any rounding of the corpse position.
        Vec3 exact = new Vec3(base.m_123341_() + 0.21, base.m_123342_() + 0.37, base.m_123343_() + 0.83);
        npc.m_7678_(exact.f_82479_, exact.f_82480_, exact.f_82481_, 91.0F, 0.0F);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_, 2));
        npc.makeEphemeralForGameTest();
        // The queue is cleared before the NPC joins the level, so the queued check can only pass
        // on a job made by this test.
        DifuDeathTransferQueue.clearForTest();
        level.m_7967_(npc);
        try {
            LivingDeathEvent death = new LivingDeathEvent(npc, npc.m_269291_().m_269264_());
            SoulReaperOrderHandler.onLivingDeath(death);

            CorpseEntity corpse = corpseFor(level, npc.m_20148_());
            helper.m_246336_(death.isCanceled() && npc.isNpcSoulState(),
                    "An NPC death must atomically become soul state without vanilla item scattering");
            helper.m_246336_(corpse != null && corpse.isNpcCorpse()
                            && corpse.m_20182_().m_82557_(exact) < 1.0e-12
                            && corpse.lootItemCount() >= 2,
                    "NPCs must use the same exact-position, loot-bearing universal corpse");
            // takeLootStack with a predicate pulls only stacks of the equipped item type; a count
            // of 2 shows the main-hand stack arrived whole. The looser at-least-2 check allows
            // other loot in the corpse.
            ItemStack carriedPayload = corpse.takeLootStack(stack -> stack.m_150930_(Items.f_42415_));
            helper.m_246336_(carriedPayload.m_41613_() == 2,
                    "The universal corpse must contain the exact ordinary main-hand payload rather than passing through unrelated random loot");
            helper.m_246336_(DifuDeathTransferQueue.isNpcQueuedForTest(npc.m_20148_()),
                    "An NPC soul must use the bounded direct Difu queue without a reaper escort");
            helper.m_177412_();
        } finally {
            DifuDeathTransferQueue.clearForTest();
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
            discardCorpses(level);
        }
    }

    /**
     * Nine NPC souls are queued, then one queue tick runs; with a per-tick budget of eight,
     * exactly one job must remain.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sectKMassTransferBatch", m_177047_ = 2L, m_177042_ = 180)
    public static void k3_mass_death_queue_transfers_at_most_eight_per_tick(GameTestHelper helper) {
        ServerLevel source = helper.m_177100_();
        // The Difu level is looked up on the server; without it the test cannot run and reports
        // instead.
        ServerLevel difu = source.m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            helper.m_177284_("The Difu dimension must be loaded for direct-transfer acceptance");
            return;
        }
        List<UUID> ids = new ArrayList<>();
        DifuDeathTransferQueue.clearForTest();
        try {
            for (int i = 0; i < 9; i++) {
                WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(source);
                if (npc == null) {
                    helper.m_177284_("Every mass-death NPC fixture must be creatable");
                    return;
                }
                BlockPos pos = helper.m_177449_(new BlockPos(2 + i, 4, 10));
                npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
                npc.makeEphemeralForGameTest();
                // No enqueue call appears in this loop, so the nine jobs counted next must come
                // from entering soul state or joining the level.
                npc.enterNpcSoulState();
                ids.add(npc.m_20148_());
                source.m_7967_(npc);
            }
            helper.m_246336_(DifuDeathTransferQueue.pendingNpcCountForTest() == 9,
                    "Every simultaneous death must have one UUID-idempotent queued job");

            // One shared arrival exercises the exact budget: one of the nine jobs must remain
            // after eight are transferred.
            BlockPos arrival = new BlockPos(160, difu.m_5736_() + 8, 160);
            // The arrival chunk is loaded first so that a destination chunk that is not loaded
            // cannot hold back the transfers.
            difu.m_46745_(arrival);
            DifuDeathTransferQueue.setSharedNpcArrivalForTest(arrival);
            // tickForTest runs exactly one queue tick directly instead of waiting for a server
            // tick.
            DifuDeathTransferQueue.tickForTest(source.m_7654_());
            helper.m_246336_(DifuDeathTransferQueue.pendingNpcCountForTest() == 1,
                    "One queue tick must transfer no more than the fixed eight-entity budget");
            helper.m_177412_();
        } finally {
            DifuDeathTransferQueue.clearForTest();
            // Transferred NPCs may now exist in Difu under the same UUIDs, so both levels are
            // searched.
            discardByUuid(source, ids);
            discardByUuid(difu, ids);
        }
    }

    /**
     * The real death entry path, not only direct enqueueing after an already-applied death,
     * must reach Naihe within the two-second acceptance deadline.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sectKDeadlineBatch", m_177047_ = 2L, m_177042_ = 180)
    public static void k3_direct_player_death_reaches_difu_within_forty_queue_ticks(GameTestHelper helper) {
        // Unlike the tests that tick the queue by hand, this one lets real server ticks run it:
        // the death is handled now, and the dimension is checked 40 ticks later.
        ServerLevel source = helper.m_177100_();
        TestFakePlayer player = player(helper, source, "00000000-0000-0000-0000-00000060c008",
                "SectKDeadline", 11, 5, 3);
        CultivationData data = capability(helper, player);
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());

        DifuDeathTransferQueue.clearForTest();
        LivingDeathEvent death = new LivingDeathEvent(player, player.m_269291_().m_269264_());
        SoulStateHandler.onLivingDeath(death);
        // Right after the handler the player must still be outside Difu with a queued job, so the
        // later check measures the whole transfer.
        helper.m_246336_(death.isCanceled() && data.isSoulState()
                        && player.m_9236_().m_46472_() != ModDimensions.DIFU
                        && DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                "The real equipped-technique death entry must immediately start the direct Difu SLA");
        // 40 ticks at the standard 20 ticks per second is the two seconds the message names.
        helper.m_177306_(40L, () -> {
            try {
                helper.m_246336_(player.m_9236_().m_46472_() == ModDimensions.DIFU
                                && !DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                        "The direct death path must reach Naihe within two real server seconds and retire its job");
                helper.m_177412_();
            } finally {
                DifuDeathTransferQueue.clearForTest();
                discardCorpseFor(source, player.m_20148_());
                // The player may now be in Difu, so it is removed from its current level and also
                // from the source level if that differs and still lists it.
                ServerLevel current = player.m_284548_();
                if (current.m_6907_().contains(player)) {
                    current.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
                if (source != current && source.m_6907_().contains(player)) {
                    source.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
            }
        });
    }

    /**
     * Simultaneous death included unfinished/unloaded Difu jobs.  They must not let the global cursor
     * inspect the entire backlog, and one ready arrival must not imprison live arrivals elsewhere.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sectKQueueBacklogBatch", m_177047_ = 2L, m_177042_ = 180)
    public static void k3_unready_backlog_has_bounded_cost_rotation_and_live_job_sla(GameTestHelper helper) {
        ServerLevel source = helper.m_177100_();
        ServerLevel difu = source.m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            helper.m_177284_("The Difu dimension must be loaded for backlog acceptance");
            return;
        }
        TestFakePlayer livePlayer = player(helper, source, "00000000-0000-0000-0000-00000060c010",
                "SectKBacklog", 7, 5, 3);
        WanderingCultivatorEntity liveNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(source);
        if (liveNpc == null) {
            helper.m_177284_("The mixed-backlog NPC fixture must be creatable");
            return;
        }
        // The live NPC is placed in the template and put into soul state before it joins the
        // source level.
        liveNpc.m_20035_(helper.m_177449_(new BlockPos(9, 5, 3)), 0.0F, 0.0F);
        liveNpc.makeEphemeralForGameTest();
        liveNpc.enterNpcSoulState();
        source.m_7967_(liveNpc);
        CultivationData data = capability(helper, livePlayer);
        // The live player is made a soul directly instead of dying, so the explicit enqueuePlayer
        // below is its only queueing.
        data.setSoulState(true);
        // Clearing after the NPC's soul state and join removes any job those steps may have
        // queued, so the explicit enqueues below place both live jobs behind the backlog.
        DifuDeathTransferQueue.clearForTest();

        long now = source.m_7654_().m_129783_().m_46467_();
        // 64 player rows and 16 NPC rows that can never resolve are queued first, with
        // name-derived UUIDs so every run builds the same ids.
        for (int i = 0; i < 64; i++) {
            UUID id = UUID.nameUUIDFromBytes(("sect-k-unready-player-" + i).getBytes());
            DifuDeathTransferQueue.enqueueUnresolvedPlayerForTest(id, source.m_46472_(), now);
        }
        for (int i = 0; i < 16; i++) {
            UUID id = UUID.nameUUIDFromBytes(("sect-k-unloaded-npc-" + i).getBytes());
            DifuDeathTransferQueue.enqueueUnresolvedNpcForTest(id, source.m_46472_(), now);
        }
        // Both live jobs sit behind 80 unresolved rows. If each tick inspects at most 16 jobs and
        // the cursor rotates, a full pass over 82 jobs takes 6 ticks, well inside 40.
        helper.m_246336_(DifuDeathTransferQueue.enqueuePlayer(livePlayer)
                        && DifuDeathTransferQueue.enqueueNpc(liveNpc),
                "Live jobs must enqueue behind both unresolved and unloaded backlog rows");

        BlockPos arrival = new BlockPos(192, difu.m_5736_() + 8, 192);
        // The NPC arrival sits 4 blocks from the player's in x. Soul-state cultivators already
        // near it are removed first, so the later cleanup only finds this test's NPC.
        BlockPos npcArrival = arrival.m_7918_(4, 0, 0);
        difu.m_46745_(arrival);
        difu.m_6443_(WanderingCultivatorEntity.class, new AABB(npcArrival).m_82400_(3.0),
                WanderingCultivatorEntity::isNpcSoulState).forEach(Entity::m_146870_);
        DifuDeathTransferQueue.setPlayerArrivalForTest(livePlayer.m_20148_(), arrival);
        DifuDeathTransferQueue.setSharedNpcArrivalForTest(npcArrival);
        helper.m_177306_(40L, () -> {
            try {
                // The maximum inspected count seen on any tick must stay at or below 16.
                helper.m_246336_(DifuDeathTransferQueue.maxInspectedJobsObservedForTest() <= 16,
                        "Every queue tick must inspect at most the fixed sixteen-job budget");
                helper.m_246336_(livePlayer.m_9236_().m_46472_() == ModDimensions.DIFU,
                        "Round-robin fairness must deliver the live player tail job within forty ticks");
                helper.m_246336_(!DifuDeathTransferQueue.isNpcQueuedForTest(liveNpc.m_20148_()),
                        "Round-robin fairness must complete the live NPC tail job within forty ticks");
                // The unresolved rows must still number exactly 64 and 16, so retiring the live
                // jobs removed nothing else.
                helper.m_246336_(!DifuDeathTransferQueue.isPlayerQueuedForTest(livePlayer.m_20148_())
                                && !DifuDeathTransferQueue.isNpcQueuedForTest(liveNpc.m_20148_())
                                && DifuDeathTransferQueue.pendingPlayerCountForTest() == 64
                                && DifuDeathTransferQueue.pendingNpcCountForTest() == 16,
                        "Only ready live jobs may retire; unresolved rows must remain idempotently queued");
                helper.m_177412_();
            } finally {
                DifuDeathTransferQueue.clearForTest();
                ServerLevel playerLevel = livePlayer.m_284548_();
                if (playerLevel.m_6907_().contains(livePlayer)) {
                    playerLevel.m_143261_(livePlayer, Entity.RemovalReason.DISCARDED);
                }
                if (!liveNpc.m_213877_()) {
                    liveNpc.m_146870_();
                }
                // A transferred NPC may exist in Difu as a different instance with the same UUID,
                // so it is looked up there and discarded too.
                Entity difuNpc = difu.m_8791_(liveNpc.m_20148_());
                if (difuNpc != null && !difuNpc.m_213877_()) {
                    difuNpc.m_146870_();
                }
                difu.m_6443_(WanderingCultivatorEntity.class, new AABB(npcArrival).m_82400_(3.0),
                        WanderingCultivatorEntity::isNpcSoulState).forEach(Entity::m_146870_);
            }
        });
    }

    /**
     * Legacy standalone reaper rows are compatibility-only cleanup. A Difu reaper NPC must
     * keep its identity when it loads.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void k3_standalone_reaper_retired_while_difu_reaper_npc_persists(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SoulReaperEntity legacyEntity = ModEntities.SOUL_REAPER.get().m_20615_(level);
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (legacyEntity == null || reaper == null) {
            helper.m_177284_("Legacy reaper compatibility entities must remain loadable");
            return;
        }
        BlockPos first = helper.m_177449_(new BlockPos(3, 4, 12));
        // The legacy entity and the reaper NPC stand two blocks apart in x on the same block row.
        legacyEntity.m_6027_(first.m_123341_() + 0.5, first.m_123342_(), first.m_123343_() + 0.5);
        reaper.m_6027_(first.m_123341_() + 2.5, first.m_123342_(), first.m_123343_() + 0.5);
        CompoundTag forced = new CompoundTag();
        // The boolean in the spawn-data tag is what makes the spawn call turn this NPC into a Difu
        // reaper; the checks below depend on it.
        forced.m_128379_("forcedDifuReaper", true);
        reaper.m_6518_(level, level.m_6436_(reaper.m_20183_()), MobSpawnType.SPAWN_EGG, null, forced);
        // The forced Difu tag is written before the NPC is added to the level.
        level.m_7967_(legacyEntity);
        level.m_7967_(reaper);

        // The join handler is also called directly for each entity after the add, so the outcome
        // does not depend on whether the level's own join event already reached it.
        SoulReaperOrderHandler.onEntityJoinLevel(new EntityJoinLevelEvent(legacyEntity, level));
        SoulReaperOrderHandler.onEntityJoinLevel(new EntityJoinLevelEvent(reaper, level));

        helper.m_246336_(legacyEntity.m_213877_(),
                "The retired standalone SoulReaperEntity must still be cleared on load");
        helper.m_246336_(!reaper.m_213877_() && reaper.isDifuReaper(),
                "A Difu-resident reaper NPC must survive loading with its identity intact");
        helper.m_246336_(!reaper.m_20068_(),
                "A newly spawned Difu reaper must be grounded before its first server AI tick");
        helper.m_246336_(reaper.m_21205_().m_150930_(ModItems.SOUL_HOOK.get()),
                "A Difu reaper must hold the 勾魂索 so its identity and kit stay together");
        // The spell check uses containsAll, so extra spells are allowed; only these six must be
        // present.
        helper.m_246336_(reaper.getSpellIds().containsAll(java.util.List.of(
                        Spell.SOUL_HOOK.id(), Spell.YIN_YANG_EYE.id(), Spell.GHOST_FLIGHT.id(),
                        Spell.FIREBALL.id(), Spell.ICE_LANCE.id(), Spell.WIND_BLADE.id())),
                "A Difu reaper must know its tools, Ghost Flight, and three non-sword attacks");
        helper.m_246336_(SoulReaperOrderHandler.retiredPerTickHandlerCountForTest() == 0,
                "Restoring Difu reapers must still leave zero reaper-specific per-tick handlers");
        helper.m_177412_();
    }


	// Spawn dedicated Difu reapers, then recover-all one directly. Vanilla death
	// must leave only two inventory-holding corpses, no loose loot, and no SOUL.
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "difuReaperDeathV1262Batch", m_177047_ = 2L, m_177042_ = 80)
	public static void difu_reaper_death_leaves_only_one_loot_bearing_corpse(GameTestHelper helper) {
		// Three cultivators are set up. guarded has Immortal Blood Body and 2000 Qi to survive a
		// death call, reaper dies plainly, and recovery gets a corpse committed before its death
		// and then its pre-commit NBT reloaded. Around them sit projectile controls owned by each
		// NPC or reflected to recovery. The test checks which deaths make corpses, which
		// projectiles are cleared, that repeated or reloaded death commits never add a corpse, and
		// that no loot is duplicated.
		ServerLevel level = helper.m_177100_();
		WanderingCultivatorEntity guarded = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
				.m_20615_(level);
		WanderingCultivatorEntity reaper = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
				.m_20615_(level);
		WanderingCultivatorEntity recovery = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
				.m_20615_(level);
		CorpseEntity authoritativeCorpse = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(level);
		// The null check runs before anything is added, so the early return needs no cleanup.
		if (guarded == null || reaper == null || recovery == null || authoritativeCorpse == null) {
			helper.m_177284_("All Difu reaper death and crash-recovery fixtures must be creatable");
			return;
		}
		BlockPos pos = helper.m_177449_(new BlockPos(5, 5, 5));
		BlockPos guardedPos = helper.m_177449_(new BlockPos(10, 5, 5));
		BlockPos recoveryPos = helper.m_177449_(new BlockPos(5, 5, 10));
		guarded.m_7678_(guardedPos.m_123341_() + 0.5D, guardedPos.m_123342_(), guardedPos.m_123343_() + 0.5D, 0.0F, 0.0F);
		guarded.makeEphemeralForGameTest();
		// The Difu-reaper flag, the physique and combat Qi together set up the save; a later check
		// expects 0 Qi afterwards, so the save spends all 2000.
		guarded.setDifuReaper(true);
		guarded.setProfileForGameTest(Physique.IMMORTAL_BLOOD_BODY, null);
		guarded.reapplyZhenyuanForGameTest();
		guarded.setCombatQiForGameTest(2_000L, 2_000L);
		guarded.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42616_));
		level.m_7967_(guarded);
		reaper.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
		reaper.makeEphemeralForGameTest();
		reaper.setDifuReaper(true);
		reaper.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_, 2));
		level.m_7967_(reaper);
		recovery.m_7678_(recoveryPos.m_123341_() + 0.5D, recoveryPos.m_123342_(), recoveryPos.m_123343_() + 0.5D, 0.0F,
				0.0F);
		recovery.makeEphemeralForGameTest();
		recovery.setDifuReaper(true);
		// recovery carries 3 items in the main hand and 4 more in the container from m_35311_, so
		// both sources must be caught by its corpse.
		recovery.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42417_, 3));
		recovery.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 4));
		level.m_7967_(recovery);
		authoritativeCorpse.m_7678_(recovery.m_20185_(), recovery.m_20186_(), recovery.m_20189_(), 0.0F, 0.0F);
		// The authoritative corpse is set up for recovery and added before recovery's loot is
		// moved, so the commit below has a live destination.
		authoritativeCorpse.setupNpcCorpse(recovery);
		level.m_7967_(authoritativeCorpse);
		// Receipts live in server-wide saved data, so the test removes its own receipts on every
		// exit path.
		NpcDeathReceiptSavedData deathReceipts = NpcDeathReceiptSavedData.get(level.m_7654_());
		// The source image is saved before the corpse commit, so it carries no
		// transfer latch. The authoritative empty corpse is the only proof.
		CompoundTag latchlessRecoveryImage = new CompoundTag();
		// The image is saved before the commit, and the stack snapshot taken at the same moment is
		// kept for the comparison after reload.
		recovery.m_20240_(latchlessRecoveryImage);
		List<ItemStack> recoveryOwnership = recovery.currentDeathOwnershipSnapshot();
		// The commit must succeed and leave a receipt id on the corpse.
		helper.m_246336_(recovery.moveDeathLootToCorpse(authoritativeCorpse)
						&& authoritativeCorpse.getNpcDeathReceiptId() != null,
				"The crash-recovery corpse must receive one production receipt commit");
		NpcDeathReceiptSavedData.Receipt recoveryReceipt = deathReceipts
				.find(authoritativeCorpse.getNpcDeathReceiptId());
		helper.m_246336_(recoveryReceipt != null,
				"The destination commit must retain its durable recovery receipt");
		// Drain the corpse so the durable receipt sees the external empty state,
		// then reload the old latch-less source image.
		while (!authoritativeCorpse.takeLootStack().m_41619_()) {
			// drain
		}
		// Loading the pre-commit image gives recovery back its items and no latch, as if its own
		// save never saw the commit.
		recovery.m_20258_(latchlessRecoveryImage);
		NpcDeathReceiptSavedData.Receipt externalizedRecovery = deathReceipts
				.find(recoveryReceipt.receiptId());
		// The receipt must be EXTERNALIZED with nothing remaining and must match the now-empty
		// corpse. Meanwhile the reloaded NPC has no latch, no pending receipt and the same ordered
		// stacks as before the commit.
		helper.m_246336_(externalizedRecovery != null
						&& externalizedRecovery.state() == NpcDeathReceiptSavedData.State.EXTERNALIZED
						&& externalizedRecovery.remainingLoot().isEmpty()
						&& authoritativeCorpse.matchesReceiptRemainder(externalizedRecovery)
						&& !recovery.hasTransferredDeathLootToCorpse()
						&& recovery.getPendingNpcDeathReceiptId() == null
						&& NpcDeathReceiptSavedData.sameOrderedStacks(recovery.currentDeathOwnershipSnapshot(),
						recoveryOwnership),
				"The authoritative empty corpse must carry exact proof while source NBT stays old");
		// Four carrier types, each in three copies: one owned by the reaper, one by recovery, and
		// one made by the reaper and then assigned or reflected to recovery. After the reaper dies
		// only the reaper-owned copies may go; after recovery dies the rest must go.
		TeldavoFireballEntity reaperFireball = new TeldavoFireballEntity(level, reaper, 1.0D, 0.0D, 0.0D, 0);
		TeldavoFireballEntity recoveryFireball = new TeldavoFireballEntity(level, recovery, -1.0D, 0.0D, 0.0D, 0);
		TeldavoFireballEntity reflectedFireball = new TeldavoFireballEntity(level, reaper, 0.0D, 0.0D, 1.0D, 0);
		reflectedFireball.m_5602_(recovery);
		GreatFireballEntity reaperGreatFireball = new GreatFireballEntity(level, reaper, 1.0D, 0.0D, 0.0D,
				100);
		GreatFireballEntity recoveryGreatFireball = new GreatFireballEntity(level, recovery, -1.0D, 0.0D, 0.0D,
				100);
		GreatFireballEntity reflectedGreatFireball = new GreatFireballEntity(level, reaper, 0.0D, 0.0D, 1.0D,
				100);
		reflectedGreatFireball.m_5602_(recovery);
		IceSwordProjectileEntity reaperIceSword = new IceSwordProjectileEntity(level, reaper);
		reaperIceSword.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		reaperIceSword.launch(new Vec3(1.0D, 0.0D, 0.0D));
		IceSwordProjectileEntity recoveryIceSword = new IceSwordProjectileEntity(level, recovery);
		recoveryIceSword.m_6034_(recovery.m_20185_(), recovery.m_20188_(), recovery.m_20189_());
		recoveryIceSword.launch(new Vec3(-1.0D, 0.0D, 0.0D));
		IceSwordProjectileEntity reflectedIceSword = new IceSwordProjectileEntity(level, reaper);
		reflectedIceSword.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		reflectedIceSword.applySpellReflection(recovery, new Vec3(0.0D, 0.0D, 1.0D),
				1.0F);
		PalmThunderOrbEntity reaperPalmThunder = new PalmThunderOrbEntity(level, reaper, 30.0F);
		reaperPalmThunder.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		reaperPalmThunder.m_20334_(1.0D, 0.0D, 0.0D);
		PalmThunderOrbEntity recoveryPalmThunder = new PalmThunderOrbEntity(level, recovery, 30.0F);
		recoveryPalmThunder.m_6034_(recovery.m_20185_(), recovery.m_20188_(), recovery.m_20189_());
		recoveryPalmThunder.m_20334_(-1.0D, 0.0D, 0.0D);
		PalmThunderOrbEntity reflectedPalmThunder = new PalmThunderOrbEntity(level, reaper, 30.0F);
		reflectedPalmThunder.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		reflectedPalmThunder.applySpellReflection(recovery, new Vec3(0.0D, 0.0D, 1.0D),
				1.0F);
		// Adds run in order and stop at the first failure; every control is then discarded, since
		// earlier adds may have succeeded, before reporting.
		if (!level.m_7967_(reaperFireball) ||
				!level.m_7967_(recoveryFireball) ||
				!level.m_7967_(reflectedFireball) ||
				!level.m_7967_(reaperGreatFireball) ||
				!level.m_7967_(recoveryGreatFireball) ||
				!level.m_7967_(reflectedGreatFireball) ||
				!level.m_7967_(reaperIceSword) ||
				!level.m_7967_(recoveryIceSword) ||
				!level.m_7967_(reflectedIceSword) ||
				!level.m_7967_(reaperPalmThunder) ||
				!level.m_7967_(recoveryPalmThunder) ||
				!level.m_7967_(reflectedPalmThunder)) {
			if (!reaperFireball.m_213877_()) {
				reaperFireball.m_146870_();
			}
			if (!recoveryFireball.m_213877_()) {
				recoveryFireball.m_146870_();
			}
			if (!reflectedFireball.m_213877_()) {
				reflectedFireball.m_146870_();
			}
			if (!reaperGreatFireball.m_213877_()) {
				reaperGreatFireball.m_146870_();
			}
			if (!recoveryGreatFireball.m_213877_()) {
				recoveryGreatFireball.m_146870_();
			}
			if (!reflectedGreatFireball.m_213877_()) {
				reflectedGreatFireball.m_146870_();
			}
			if (!reaperIceSword.m_213877_()) {
				reaperIceSword.m_146870_();
			}
			if (!recoveryIceSword.m_213877_()) {
				recoveryIceSword.m_146870_();
			}
			if (!reflectedIceSword.m_213877_()) {
				reflectedIceSword.m_146870_();
			}
			if (!reaperPalmThunder.m_213877_()) {
				reaperPalmThunder.m_146870_();
			}
			if (!recoveryPalmThunder.m_213877_()) {
				recoveryPalmThunder.m_146870_();
			}
			if (!reflectedPalmThunder.m_213877_()) {
				reflectedPalmThunder.m_146870_();
			}
			helper.m_177284_("All Difu-reaper projectile cleanup controls must enter the level");
			return;
		}
		// Reloading a nearly expired projectile from NBT must keep its remaining
		// bounded lifetime instead of resetting it.
		TeldavoFireballEntity lifetimeProbe = (TeldavoFireballEntity) ((EntityType) ModEntities.TELDAVO_FIREBALL.get())
				.m_20615_(level);
		TeldavoFireballEntity restoredLifetimeProbe = (TeldavoFireballEntity) ((EntityType) ModEntities.TELDAVO_FIREBALL.get())
				.m_20615_(level);
		GreatFireballEntity greatLifetimeProbe = (GreatFireballEntity) ((EntityType) ModEntities.GREAT_FIREBALL.get())
				.m_20615_(level);
		GreatFireballEntity restoredGreatLifetimeProbe = (GreatFireballEntity) ((EntityType) ModEntities.GREAT_FIREBALL.get())
				.m_20615_(level);
		// If any probe failed to create, all twelve controls already in the level and any probes
		// that were made are discarded before reporting.
		if (lifetimeProbe == null ||
				restoredLifetimeProbe == null ||
				greatLifetimeProbe == null ||
				restoredGreatLifetimeProbe == null) {
			reaperFireball.m_146870_();
			recoveryFireball.m_146870_();
			reflectedFireball.m_146870_();
			reaperGreatFireball.m_146870_();
			recoveryGreatFireball.m_146870_();
			reflectedGreatFireball.m_146870_();
			reaperIceSword.m_146870_();
			recoveryIceSword.m_146870_();
			reflectedIceSword.m_146870_();
			reaperPalmThunder.m_146870_();
			recoveryPalmThunder.m_146870_();
			reflectedPalmThunder.m_146870_();
			if (lifetimeProbe != null && !lifetimeProbe.m_213877_()) {
				lifetimeProbe.m_146870_();
			}
			if (restoredLifetimeProbe != null && !restoredLifetimeProbe.m_213877_()) {
				restoredLifetimeProbe.m_146870_();
			}
			if (greatLifetimeProbe != null && !greatLifetimeProbe.m_213877_()) {
				greatLifetimeProbe.m_146870_();
			}
			if (restoredGreatLifetimeProbe != null && !restoredGreatLifetimeProbe.m_213877_()) {
				restoredGreatLifetimeProbe.m_146870_();
			}
			helper.m_177284_("The bounded projectile lifetime fixtures must be creatable");
			return;
		}
		CompoundTag nearExpiry = new CompoundTag();
		// The lifetime is set one tick short of the maximum, saved, and loaded into a second
		// entity; that entity must keep the value and be removed on its next tick.
		int maxLifetime = TeldavoFireballEntity.maxLifetimeTicksForGameTest();
		nearExpiry.m_128405_("TeldavoLifetimeTicks", maxLifetime - 1);
		lifetimeProbe.m_7378_(nearExpiry);
		CompoundTag persistedLifetime = new CompoundTag();
		lifetimeProbe.m_7380_(persistedLifetime);
		restoredLifetimeProbe.m_7378_(persistedLifetime);
		helper.m_246336_(restoredLifetimeProbe.lifetimeTicksForGameTest() == maxLifetime - 1,
				"A nearly expired Fireball must retain its remaining lifetime across NBT reload");
		restoredLifetimeProbe.m_8119_();
		helper.m_246336_(restoredLifetimeProbe.m_213877_(),
				"A reloaded Fireball must expire at the original bounded lifetime, not restart it");
		CompoundTag nearGreatExpiry = new CompoundTag();
		int greatMaxLifetime = GreatFireballEntity.maxLifetimeTicksForGameTest();
		helper.m_246336_(greatMaxLifetime == 300,
				"Great Fireball's hard lifetime must remain exactly 300 ticks (15 seconds)");
		// The same round-trip for the Great Fireball, whose maximum is first checked to be 300, so
		// the loaded value is 299.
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
		// Two rain children at 8 blocks above pos, one with no owner and one owned by recovery;
		// both must report their given owner and sit at the given position within 1e-8.
		Vec3 rainPosition = Vec3.m_82512_(pos.m_6630_(8));
		Vec3 rainPower = new Vec3(0.05D, -1.0D, -0.05D);
		SmallFireball ownerlessRain = GreatFireballEntity
				.createRainChildForGameTest(level, null, rainPosition, rainPower);
		SmallFireball ownedRain = GreatFireballEntity.createRainChildForGameTest(
				level, recovery, rainPosition, rainPower);
		helper.m_246336_(ownerlessRain.m_19749_() == null && ownedRain.m_19749_() == recovery &&
						ownerlessRain.m_20182_().m_82557_(rainPosition) < 1.0e-8D &&
						ownedRain.m_20182_().m_82557_(rainPosition) < 1.0e-8D,
				"Great Fireball rain must survive an unresolved reload owner while preserving the original owner whenever it is available");
		// Both are discarded at once; they only serve the owner and position check.
		ownerlessRain.m_146870_();
		ownedRain.m_146870_();
		try {
			// Immortal Blood Body must save the reaper from a direct death call
			// before any corpse can be created.
			guarded.m_21153_(0.0F);
			// The entity's death method is called at 0 health without any damage. The check then
			// expects it alive with health above 0, 0 Qi, its main-hand item, no corpse and no
			// transfer latch.
			guarded.m_6667_(level.m_269111_().m_269264_());
			helper.m_246336_(guarded.m_6084_() &&
							guarded.m_21223_() > 0.0F &&
							guarded.getCurrentQi() == 0L &&
							guarded.m_21205_().m_150930_(Items.f_42616_) &&
							corpseFor(level, guarded.m_20148_()) == null &&
							!guarded.deathLootTransferredToCorpseForGameTest(),
					"The real event bus must let Immortal Blood Body save a reaper before corpse commit");
			// guarded is discarded now so it cannot take part in the rest of the test.
			guarded.m_146870_();
			// Float.MAX_VALUE damage kills the reaper outright; the hurt call must accept it.
			boolean hurt = reaper.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
			CorpseEntity corpse = corpseFor(level, reaper.m_20148_());
			// -1 stands for no corpse, so the loot count can be compared later without a null
			// check.
			int corpseLootCount = corpse == null ? -1 : corpse.lootItemCount();
			helper.m_246336_(hurt && reaper.m_21224_() && !reaper.isNpcSoulState(),
					"A killed Difu reaper must enter vanilla death without becoming a soul");
			helper.m_246336_(corpse != null && corpse.isNpcCorpse() && corpse.isNpcDifuReaperCorpse() &&
							corpseLootCount >= 2 && reaper.deathLootTransferredToCorpseForGameTest(),
					"The reaper's equipment must move exactly once into its Difu-reaper corpse");
			// The dead reaper must be absent from the loaded soul list and the queue, and its 2
			// main-hand items must not appear as item entities within 4 blocks of pos.
			helper.m_246336_(WanderingCultivatorEntity.loadedNpcSouls().stream()
							.noneMatch(soul -> soul.m_20148_().equals(reaper.m_20148_())) &&
							!DifuDeathTransferQueue.isNpcQueuedForTest(reaper.m_20148_()) &&
							countWorldItemNear(level, pos, Items.f_42415_) == 0,
					"A dead reaper must create neither a soul, a transfer job, nor loose duplicate loot");
			// Only reaper-owned carriers are gone. recovery-owned and reflected carriers remain,
			// and the reflected ones must now resolve to recovery as owner.
			helper.m_246336_(reaperFireball.m_213877_() && !recoveryFireball.m_213877_() && !reflectedFireball
							.m_213877_()
							&&
							reflectedFireball.m_19749_() == recovery &&
							reaperGreatFireball.m_213877_() && !recoveryGreatFireball.m_213877_() &&
							!reflectedGreatFireball.m_213877_() &&
							reflectedGreatFireball.m_19749_() == recovery &&
							reaperIceSword.m_213877_() && !recoveryIceSword.m_213877_() && !reflectedIceSword
							.m_213877_() &&
							reflectedIceSword.getOwnerEntity(level) == recovery &&
							reaperPalmThunder.m_213877_() && !recoveryPalmThunder.m_213877_() && !reflectedPalmThunder
							.m_213877_() &&
							reflectedPalmThunder.getOwnerEntity(level) == recovery,
					"Shared projectile taxonomy cleanup must clear the dead reaper's vanilla and custom carriers while preserving recovery and reflected owners");
			// recovery dies still holding the items from the reloaded image while its empty
			// authoritative corpse already exists. The death must clear the NPC's equipment and
			// container, make no second corpse, leave the corpse empty, and drop no item entities
			// for the 3 main-hand or 4 container items.
			boolean recoveredDeath = recovery.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
			helper.m_246336_(recoveredDeath && recovery.m_21224_() &&
							recovery.deathLootTransferredToCorpseForGameTest() &&
							recovery.m_21205_().m_41619_() && recovery.m_35311_().m_7983_() &&
							corpseCountFor(level, recovery.m_20148_()) == 1 &&
							authoritativeCorpse.lootItemCount() == 0 &&
							countWorldItemNear(level, recoveryPos, Items.f_42417_) == 0 &&
							countWorldItemNear(level, recoveryPos, Items.f_42416_) == 0,
					"An existing authoritative corpse must clear a latch-less restored snapshot before vanilla equipment drops can duplicate it");
			helper.m_246336_(recoveryFireball.m_213877_() && reflectedFireball.m_213877_() &&
							recoveryGreatFireball.m_213877_() && reflectedGreatFireball.m_213877_() &&
							recoveryIceSword.m_213877_() && reflectedIceSword.m_213877_() &&
							recoveryPalmThunder.m_213877_() && reflectedPalmThunder.m_213877_(),
					"Each Difu reaper death must clear every direct and reflected carrier currently resolved to that owner, including non-Projectile custom entities");
			// Calling the commit handler again with a fresh event for the same dead reaper must
			// not add a corpse or change the count captured after the first commit.
			SoulReaperOrderHandler
					.onDifuReaperDeathCommitted(new LivingDeathEvent(reaper, level.m_269111_().m_287172_()));
			helper.m_246336_(corpseCountFor(level, reaper.m_20148_()) == 1 &&
							corpse.lootItemCount() == corpseLootCount,
					"A repeated raw death event during the death animation must be corpse-idempotent");
			// The latch is saved under deathLootTransferredToCorpse and loaded into a fresh
			// entity; counting corpses by the reaper's UUID then shows the commit handler refuses
			// that copy too.
			CompoundTag committedTag = new CompoundTag();
			reaper.m_20240_(committedTag);
			helper.m_246336_(committedTag.m_128471_("deathLootTransferredToCorpse"),
					"The corpse transaction latch must persist across a death-animation save");
			WanderingCultivatorEntity restoredDeath = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
					.m_20615_(level);
			if (restoredDeath == null) {
				helper.m_177284_("The committed death reload fixture must be creatable");
				return;
			}
			restoredDeath.m_20258_(committedTag);
			helper.m_246336_(restoredDeath.hasTransferredDeathLootToCorpse(),
					"Reloading the dying reaper must retain its committed corpse latch");
			SoulReaperOrderHandler
					.onDifuReaperDeathCommitted(new LivingDeathEvent(restoredDeath, level.m_269111_().m_287172_()));
			helper.m_246336_(corpseCountFor(level, reaper.m_20148_()) == 1,
					"A persisted dying reaper must never create a second corpse after reload");
			restoredDeath.m_146870_();
			// After 25 ticks both dead NPCs must be removed, each with exactly one corpse, and
			// still no loose reaper items near pos.
			helper.m_177306_(25L, () -> {
				try {
					helper.m_246336_(reaper.m_213877_() && recovery.m_213877_() &&
									corpseCountFor(level, reaper.m_20148_()) == 1 &&
									corpseCountFor(level, recovery.m_20148_()) == 1 &&
									countWorldItemNear(level, pos, Items.f_42415_) == 0,
							"Vanilla death must remove both reapers while all loot remains corpse-owned");
					helper.m_177412_();
				} finally {
					if (!guarded.m_213877_()) {
						guarded.m_146870_();
					}
					if (!reaper.m_213877_()) {
						reaper.m_146870_();
					}
					if (!recovery.m_213877_()) {
						recovery.m_146870_();
					}
					if (!reaperFireball.m_213877_()) {
						reaperFireball.m_146870_();
					}
					if (!recoveryFireball.m_213877_()) {
						recoveryFireball.m_146870_();
					}
					if (!reflectedFireball.m_213877_()) {
						reflectedFireball.m_146870_();
					}
					if (!reaperGreatFireball.m_213877_()) {
						reaperGreatFireball.m_146870_();
					}
					if (!recoveryGreatFireball.m_213877_()) {
						recoveryGreatFireball.m_146870_();
					}
					if (!reflectedGreatFireball.m_213877_()) {
						reflectedGreatFireball.m_146870_();
					}
					if (!reaperIceSword.m_213877_()) {
						reaperIceSword.m_146870_();
					}
					if (!recoveryIceSword.m_213877_()) {
						recoveryIceSword.m_146870_();
					}
					if (!reflectedIceSword.m_213877_()) {
						reflectedIceSword.m_146870_();
					}
					if (!reaperPalmThunder.m_213877_()) {
						reaperPalmThunder.m_146870_();
					}
					if (!recoveryPalmThunder.m_213877_()) {
						recoveryPalmThunder.m_146870_();
					}
					if (!reflectedPalmThunder.m_213877_()) {
						reflectedPalmThunder.m_146870_();
					}
					if (!lifetimeProbe.m_213877_()) {
						lifetimeProbe.m_146870_();
					}
					if (!restoredLifetimeProbe.m_213877_()) {
						restoredLifetimeProbe.m_146870_();
					}
					if (!greatLifetimeProbe.m_213877_()) {
						greatLifetimeProbe.m_146870_();
					}
					if (!restoredGreatLifetimeProbe.m_213877_()) {
						restoredGreatLifetimeProbe.m_146870_();
					}
					discardCorpseFor(level, guarded.m_20148_());
					discardCorpseFor(level, reaper.m_20148_());
					discardCorpseFor(level, recovery.m_20148_());
					// The recovery receipt is removed by id, and the reaper corpse's own receipt
					// too when it has one.
					deathReceipts.removeForGameTest(recoveryReceipt.receiptId());
					if (corpse != null && corpse.getNpcDeathReceiptId() != null) {
						deathReceipts.removeForGameTest(corpse.getNpcDeathReceiptId());
					}
				}
			});
		} catch (RuntimeException | Error failure) {
			// Any failure before the delayed check runs the same cleanup here and is rethrown. The
			// reaper corpse's receipt id is read first, because discardCorpseFor below removes the
			// corpse it comes from.
			CorpseEntity failedReaperCorpse = corpseFor(level, reaper.m_20148_());
			UUID failedReaperReceiptId = failedReaperCorpse == null
					? null : failedReaperCorpse.getNpcDeathReceiptId();
			if (!guarded.m_213877_()) {
				guarded.m_146870_();
			}
			if (!reaper.m_213877_()) {
				reaper.m_146870_();
			}
			if (!recovery.m_213877_()) {
				recovery.m_146870_();
			}
			if (!reaperFireball.m_213877_()) {
				reaperFireball.m_146870_();
			}
			if (!recoveryFireball.m_213877_()) {
				recoveryFireball.m_146870_();
			}
			if (!reflectedFireball.m_213877_()) {
				reflectedFireball.m_146870_();
			}
			if (!reaperGreatFireball.m_213877_()) {
				reaperGreatFireball.m_146870_();
			}
			if (!recoveryGreatFireball.m_213877_()) {
				recoveryGreatFireball.m_146870_();
			}
			if (!reflectedGreatFireball.m_213877_()) {
				reflectedGreatFireball.m_146870_();
			}
			if (!reaperIceSword.m_213877_()) {
				reaperIceSword.m_146870_();
			}
			if (!recoveryIceSword.m_213877_()) {
				recoveryIceSword.m_146870_();
			}
			if (!reflectedIceSword.m_213877_()) {
				reflectedIceSword.m_146870_();
			}
			if (!reaperPalmThunder.m_213877_()) {
				reaperPalmThunder.m_146870_();
			}
			if (!recoveryPalmThunder.m_213877_()) {
				recoveryPalmThunder.m_146870_();
			}
			if (!reflectedPalmThunder.m_213877_()) {
				reflectedPalmThunder.m_146870_();
			}
			if (!lifetimeProbe.m_213877_()) {
				lifetimeProbe.m_146870_();
			}
			if (!restoredLifetimeProbe.m_213877_()) {
				restoredLifetimeProbe.m_146870_();
			}
			if (!greatLifetimeProbe.m_213877_()) {
				greatLifetimeProbe.m_146870_();
			}
			if (!restoredGreatLifetimeProbe.m_213877_()) {
				restoredGreatLifetimeProbe.m_146870_();
			}
			discardCorpseFor(level, guarded.m_20148_());
			discardCorpseFor(level, reaper.m_20148_());
			discardCorpseFor(level, recovery.m_20148_());
			deathReceipts.removeForGameTest(recoveryReceipt.receiptId());
			if (failedReaperReceiptId != null) {
				deathReceipts.removeForGameTest(failedReaperReceiptId);
			}
			throw failure;
		}
	}

    /**
     * Used only around one cast in the retaliation test; running at HIGHEST priority cancels the
     * Fireball's join before other listeners see it.
     */
    private static final class FireballAdmissionRejector {
        private final UUID ownerId;
        private int cancelCount;
        private TeldavoFireballEntity rejectedBall;

        private FireballAdmissionRejector(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getEntity() instanceof TeldavoFireballEntity ball
                    && ball.m_19749_() != null
                    && ownerId.equals(ball.m_19749_().m_20148_())) {
                // The rejected entity is kept so the test can show it never entered the level and
                // discard it in cleanup.
                rejectedBall = ball;
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }


    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "difuReaperDeathV1262Batch", m_177047_ = 2L, m_177042_ = 40)
    public static void legacy_difu_reaper_soul_is_discarded_on_join(GameTestHelper helper) {
        // An old reaper soul is saved to NBT and loaded into a fresh entity. Adding that entity to
        // the level must then be refused: the add returns false, the entity is removed and
        // untracked, no entity holds its UUID, and no transfer job exists for it.
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity legacySeed =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (legacySeed == null || restored == null) {
            helper.m_177284_("The legacy Difu reaper soul fixture must be creatable");
            return;
        }
        legacySeed.makeEphemeralForGameTest();
        legacySeed.setDifuReaper(true);
        legacySeed.enterNpcSoulState();
        CompoundTag oldSoulTag = new CompoundTag();
        legacySeed.m_20240_(oldSoulTag);
        UUID legacyId = legacySeed.m_20148_();
        // The seed is untracked and discarded so only the loaded instance carries the UUID.
        WanderingCultivatorEntity.untrackNpcSoul(legacySeed);
        legacySeed.m_146870_();

        // Load the saved soul NBT into a fresh entity so the test exercises the load boundary.
        restored.m_20258_(oldSoulTag);
        // The loaded entity is tracked by hand so the admission check starts from a tracked soul,
        // as the first check confirms.
        WanderingCultivatorEntity.trackNpcSoulIfApplicable(restored);
        try {
            helper.m_246336_(restored.m_20148_().equals(legacyId)
                            && WanderingCultivatorEntity.loadedNpcSouls().contains(restored),
                    "The migration fixture must round-trip as an old tracked reaper soul");
            boolean added = level.m_7967_(restored);
            helper.m_246336_(!added && restored.m_213877_()
                            && level.m_8791_(legacyId) == null
                            && !WanderingCultivatorEntity.loadedNpcSouls().contains(restored)
                            && !DifuDeathTransferQueue.isNpcQueuedForTest(legacyId),
                    "Loading an old reaper soul must cancel world admission without a ghost or transfer job");
            helper.m_177412_();
        } finally {
            // Untracking and discarding are repeated for both entities regardless of the outcome.
            WanderingCultivatorEntity.untrackNpcSoul(legacySeed);
            WanderingCultivatorEntity.untrackNpcSoul(restored);
            if (!legacySeed.m_213877_()) {
                legacySeed.m_146870_();
            }
            if (!restored.m_213877_()) {
                restored.m_146870_();
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "difuReaperCombatV1262Batch", m_177047_ = 2L, m_177042_ = 60)
    public static void attacked_difu_reaper_retaliates_against_a_soul_with_fireball(GameTestHelper helper) {
        // Runs directly in the Difu level, 12 blocks below the upper bound used by the corpse
        // searches. There a shielded reaper hidden behind a wall is hit by a soul's projectile and
        // then by the soul directly, and must lock onto that soul as its target. The test then
        // checks a rejected Fireball cast costs nothing, a cast through the attack goal succeeds
        // while the soul stays hidden, and a successful Fireball steers the next spell choice away
        // from Fireball for reapers and ordinary NPCs alike.
        ServerLevel difu = helper.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            helper.m_177284_("The Difu dimension must be loaded for reaper retaliation acceptance");
            return;
        }
        int y = difu.m_151558_() - 12;
        BlockPos templateAnchor = helper.m_177449_(new BlockPos(5, 0, 5));
        // The reaper takes the template's x and z but the fixed Difu height, so the fixtures sit
        // outside the template.
        BlockPos reaperPos = new BlockPos(templateAnchor.m_123341_(), y, templateAnchor.m_123343_());
        // Load the chunk that holds the fixtures.
        difu.m_46745_(reaperPos);
        // A wall between the reaper and the soul that blocks the reaper's line of sight.
        List<BlockPos> sightWall = List.of(reaperPos.m_7918_(2, 0, 0),
                reaperPos.m_7918_(2, 1, 0), reaperPos.m_7918_(2, 2, 0));
        // The original wall states are saved so the finally block can put them back; the first
        // check expects them all to be air.
        List<BlockState> originalSightWall = sightWall.stream().map(difu::m_8055_).toList();

        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
        if (reaper == null || ordinary == null) {
            helper.m_177284_("Both the Difu reaper and ordinary NPC controls must be creatable");
            return;
        }
        // Both fake players are made directly in Difu instead of through player(), which places
        // fixtures relative to the template in the test level.
        TestFakePlayer soul = new TestFakePlayer(difu,
                new GameProfile(java.util.UUID.fromString("00000000-0000-0000-0000-00000060c126"),
                        "DifuSoulAttacker"));
        soul.m_150109_().m_6211_();
        soul.f_36096_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        soul.m_7678_(reaperPos.m_123341_() + 4.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 180.0F, 0.0F);
        CultivationData soulData = capability(helper, soul);
        // setSoulState(true) makes them souls without a death; the finally block sets it back
        // before quarantining them.
        soulData.setSoulState(true);
        TestFakePlayer bystander = new TestFakePlayer(difu,
                new GameProfile(java.util.UUID.fromString("00000000-0000-0000-0000-00000060c127"),
                        "DifuSoulBystander"));
        bystander.m_150109_().m_6211_();
        bystander.f_36096_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        bystander.m_7678_(reaperPos.m_123341_() + 6.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 180.0F, 0.0F);
        CultivationData bystanderData = capability(helper, bystander);
        bystanderData.setSoulState(true);

        reaper.m_7678_(reaperPos.m_123341_() + 0.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        reaper.makeEphemeralForGameTest();
        // Every spell is wiped first. setDifuReaper comes after the wipe, and the later candidate
        // checks show it brings back the reaper's role attacks.
        for (Spell spell : Spell.values()) {
            reaper.forgetSpellForGameTest(spell);
        }
        reaper.setDifuReaper(true);
        reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        reaper.forceLearnSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
        reaper.setRealmForGameTest(Realm.BODY_INTEGRATION);
        reaper.setCombatQiForGameTest(5_000L, 5_000L);
        // Health is filled to effectiveMaxHealth after the realm and Qi changes.
        reaper.m_21153_(reaper.effectiveMaxHealth());
        reaper.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new ItemStack(ModItems.SOUL_HOOK.get()));
        // An ordinary NPC control that must not gain the soul retaliation exception.
        ordinary.m_7678_(reaperPos.m_123341_() + 8.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        ordinary.makeEphemeralForGameTest();
        ordinary.forceLearnSpellForGameTest(Spell.YIN_YANG_EYE);
        difu.m_7967_(reaper);
        difu.m_7967_(ordinary);
        // A soul-owned projectile placed right beside the reaper.
        Snowball soulProjectile = new Snowball(difu, soul);
        soulProjectile.m_6027_(reaper.m_20185_() - 1.0D, reaper.m_20186_() + 1.0D, reaper.m_20189_());
        FireballAdmissionRejector fireballRejector = new FireballAdmissionRejector(reaper.m_20148_());
        TeldavoFireballEntity[] successfulFireball = new TeldavoFireballEntity[] { null };
        DharmaBodyManifestationHandler.clearForGameTest(reaper);
        try {
            helper.m_246336_(originalSightWall.stream().allMatch(BlockBehaviour.BlockStateBase::m_60795_),
                    "The isolated high-altitude line-of-sight fixture must start as air");
            // Three stacked blocks at x + 2 lie between the reaper at x + 0.5 and the soul at x +
            // 4.5, hiding the soul from the reaper.
            sightWall.forEach(pos -> difu.m_7731_(pos, Blocks.f_50375_.m_49966_(), 3));
            helper.m_246336_(!reaper.m_142582_(soul),
                    "The physical barrier must hide the low-realm reaper's attacker before impact");

            // A hit must reach artifact/numeric shield resolution before the attacker is checked.
            // That same verified impact authorizes the reaper's visual sense and retaliation lock.
            helper.m_246336_(difu.m_7967_(soulProjectile),
                    "The attacking soul projectile must enter the Difu level");
            // The impact event is built as a hit on the reaper and passed to the shield handler
            // directly.
            ProjectileImpactEvent impact = new ProjectileImpactEvent(
                    soulProjectile, new EntityHitResult(reaper));
            PersonalSpiritShieldHandler.onProjectileImpact(impact);
            helper.m_246336_(impact.isCanceled(),
                    "The personal shield must cancel the intercepted soul projectile impact");
            helper.m_246336_(soulProjectile.m_213877_(),
                    "The personal shield must discard the intercepted soul projectile");
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0D,
                    "The intercepted projectile must activate the reaper's numeric shield");
            helper.m_246336_(reaper.m_5448_() == soul,
                    "A shield-confirmed hit must authorize retaliation against its soul owner even without initial sight");
            // clearCombatTargetIfUnusable must return false and keep the soul, and the second
            // getter must also return the soul.
            helper.m_246336_(!reaper.clearCombatTargetIfUnusable(soul)
                            && reaper.m_5448_() == soul
                            && reaper.m_21188_() == soul
                            && SoulStateHandler.canOrdinaryAffect(reaper, soul),
                    "The verified-hit sense lease must retain the retaliation target after the one-call bootstrap closes");

            // A direct soul hit on the shielded reaper must also arm retaliation.
            boolean accepted = reaper.m_6469_(difu.m_269111_().m_269075_(soul), 4.0F);
            helper.m_246336_(!accepted
                            && PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0D
                            && reaper.m_5448_() == soul
                            && SoulStateHandler.canOrdinaryAffect(reaper, soul),
                    "Even a fully shielded soul hit must synchronously arm the reaper's retaliation target");
            // The reaper may not affect the bystander soul, and the ordinary NPC may not affect
            // the attacking soul, so the exception covers one attacker for one reaper.
            helper.m_246336_(!SoulStateHandler.canOrdinaryAffect(reaper, bystander)
                            && !SoulStateHandler.canOrdinaryAffect(ordinary, soul),
                    "The exception must cover only the attacking soul and never ordinary NPCs or bystanders");
            helper.m_246336_(!DharmaBodyManifestationHandler.willTriggerOnNextSpell(reaper)
                            && !DharmaBodyManifestationHandler.isActive(reaper),
                    "Ordinary NPC spell admission must no longer pre-arm Dharma before serious combat escalation");

            // Negative control: cancel the world admission of the reaper's own Fireball.
            long rejectedQiBefore = reaper.getCurrentQi();
            MinecraftForge.EVENT_BUS.register(fireballRejector);
            NpcSpellCaster.CastOutcome rejectedOutcome;
            try {
                // The rejector is registered only for this one cast and unregistered in finally
                // even if the cast throws.
                rejectedOutcome = NpcSpellCaster.castWithOutcome(reaper, Spell.FIREBALL, soul);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(fireballRejector);
            }
            helper.m_246336_(fireballRejector.cancelCount == 1
                            && fireballRejector.rejectedBall != null
                            && !fireballRejector.rejectedBall.isAddedToWorld(),
                    "The negative control must cancel exactly one owned Fireball admission");
            helper.m_246336_(!rejectedOutcome.success()
                            && rejectedOutcome.spawnedEntities().isEmpty()
                            && reaper.getCurrentQi() == rejectedQiBefore,
                    "A rejected Fireball admission must return failure with no handle or Qi charge");
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(reaper)
                            && !DharmaBodyManifestationHandler.willTriggerOnNextSpell(reaper),
                    "A rejected Fireball admission must not activate or pre-arm Dharma Body");
            helper.m_246336_(reaper.successfulCombatSpellRepeatPenalty(Spell.FIREBALL) == 0,
                    "A rejected admission must not contaminate successful-cast variety memory");

            // Drop the reaper back to a low realm without divine-sense targeting.
            reaper.setRealmForGameTest(Realm.MORTAL);
            reaper.setDifuReaper(true);
            // Cast through the production attack goal while the attacker stays hidden.
            reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
            reaper.forgetSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
            reaper.m_21153_(reaper.effectiveMaxHealth());
            helper.m_246336_(!reaper.hasDivineSenseTargeting(),
                    "The retaliation probe must return to a low realm with no divine-sense wall bypass");
            reaper.forgetSpellForGameTest(Spell.ICE_LANCE);
            reaper.forgetSpellForGameTest(Spell.WIND_BLADE);
            // A fresh attack goal is built; its first call must pass together with the
            // sole-Fireball candidate list, then m_8056_ performs the cast whose outcome the goal
            // keeps.
            CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(reaper);
            List<Spell> candidates = attackGoal.attackCandidatesForGameTest(soul);
            helper.m_246336_(attackGoal.m_8036_() && candidates.equals(List.of(Spell.FIREBALL)),
                    "The isolated hook-bearing reaper fixture must have Fireball as its sole attack candidate");
            helper.m_246336_(!reaper.m_142582_(soul),
                    "The final cast gate must still be tested while the verified attacker remains hidden");
            long qiBefore = reaper.getCurrentQi();
            attackGoal.m_8056_();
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
            // The handle is kept in a one-element array so the finally block can discard it.
            successfulFireball[0] = (TeldavoFireballEntity) castOutcome.spawnedEntities().get(0);

            // A successful Fireball must push the next tactic choice to a different attack.
            reaper.setDifuReaper(true);
            List<Spell> diversifiedCandidates = attackGoal.attackCandidatesForGameTest(soul);
            Spell reaperNext = NpcCombatTactics.chooseCombatSpell(reaper, soul, diversifiedCandidates);
            helper.m_246336_(diversifiedCandidates.containsAll(List.of(
                            Spell.FIREBALL, Spell.ICE_LANCE, Spell.WIND_BLADE))
                            && reaper.successfulCombatSpellRepeatPenalty(Spell.FIREBALL) > 0
                            && reaperNext != null
                            && reaperNext != Spell.FIREBALL,
                    "A successful Fireball must make the shared tactic choose another guaranteed attack next");

            // The same repeat penalty applies to ordinary NPCs, not only to reapers.
            ordinary.forceLearnSpellForGameTest(Spell.FIREBALL);
            ordinary.forceLearnSpellForGameTest(Spell.ICE_LANCE);
            ordinary.setCombatQiForGameTest(5_000L, 5_000L);
            ordinary.recordSuccessfulCombatSpell(Spell.FIREBALL);
            helper.m_246336_(NpcCombatTactics.chooseCombatSpell(ordinary, soul,
                            List.of(Spell.FIREBALL, Spell.ICE_LANCE)) == Spell.ICE_LANCE,
                    "Ordinary overworld NPCs must share the same successful-cast repeat penalty");
            helper.m_177412_();
        } finally {
            // Clear the synthetic soul state before invoking shared FakePlayer cleanup.
            soulData.setSoulState(false);
            bystanderData.setSoulState(false);
            GameTestEntityIsolationHooks.quarantineFakePlayer(difu, soul);
            GameTestEntityIsolationHooks.quarantineFakePlayer(difu, bystander);
            PersonalSpiritShieldHandler.clearShieldForTest(reaper);
            DharmaBodyManifestationHandler.clearForGameTest(reaper);
            if (!soulProjectile.m_213877_()) {
                soulProjectile.m_146870_();
            }
            // The rejected Fireball and the successful one are discarded by handle, then any other
            // Fireball the reaper owns within 24 blocks is removed as well.
            if (fireballRejector.rejectedBall != null && !fireballRejector.rejectedBall.m_213877_()) {
                fireballRejector.rejectedBall.m_146870_();
            }
            if (successfulFireball[0] != null && !successfulFireball[0].m_213877_()) {
                successfulFireball[0].m_146870_();
            }
            difu.m_6443_(TeldavoFireballEntity.class, reaper.m_20191_().m_82400_(24.0D),
                    fireball -> fireball.m_19749_() == reaper).forEach(Entity::m_146870_);
            if (!reaper.m_213877_()) {
                reaper.m_146870_();
            }
            if (!ordinary.m_213877_()) {
                ordinary.m_146870_();
            }
            // Each wall cell gets back the exact state saved before the test.
            for (int index = 0; index < sightWall.size(); index++) {
                difu.m_7731_(sightWall.get(index), originalSightWall.get(index), 3);
            }
        }
    }


    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "difuReaperPerformanceV1262Batch",
              m_177047_ = 2,
              m_177042_ = 50)
    public static void idle_difu_reaper_skips_hot_scans_and_physical_shield_shell(GameTestHelper helper) {
        // Compares an idle Difu reaper with an ordinary Nascent Soul NPC under the same profiler
        // counters. The reaper must fly by Ghost Flight at zero Qi, skip the automatic target
        // searches, idle flight heightmap work and threat scans while idle, and still take Qi-free
        // flight when fighting. The ordinary NPC must still do all of that work. Both must keep
        // the numeric shield, but only the ordinary NPC builds barrier blocks.
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie attacker = EntityType.f_20501_.m_20615_(level);
        if (reaper == null || ordinary == null || attacker == null) {
            helper.m_177284_("The reaper performance controls must all be creatable");
            return;
        }
        BlockPos reaperPosition = helper.m_177449_(new BlockPos(4, 4, 4));
        BlockPos ordinaryPosition = helper.m_177449_(new BlockPos(13, 4, 13));
        reaper.m_7678_(reaperPosition.m_123341_() + 0.5, reaperPosition.m_123342_(), reaperPosition.m_123343_() + 0.5, 0.0F, 0.0F);
        ordinary.m_7678_(ordinaryPosition.m_123341_() + 0.5, ordinaryPosition.m_123342_(), ordinaryPosition.m_123343_() + 0.5, 0.0F, 0.0F);
        attacker.m_7678_(reaperPosition.m_123341_() + 1.5, reaperPosition.m_123342_(), reaperPosition.m_123343_() + 0.5, 0.0F, 0.0F);
        reaper.makeEphemeralForGameTest();
        ordinary.makeEphemeralForGameTest();
        // The zombie is prepared here but joins the level only later, just before it is needed as
        // an attacker.
        attacker.m_21557_(true);
        reaper.setDifuReaper(true);
        ordinary.setRealmForGameTest(Realm.NASCENT_SOUL);
        ordinary.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        ordinary.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        reaper.setCombatQiForGameTest(1500L, 1500L);
        ordinary.setCombatQiForGameTest(1500L, 1500L);
        level.m_7967_(reaper);
        level.m_7967_(ordinary);
        try {
            // Qi is set to 0 of 1500 before the combat-flight tick, so any flight must come from
            // Ghost Flight, which the message says works at zero Qi.
            reaper.setCombatQiForGameTest(0L, 1500L);
            reaper.m_20242_(false);
            reaper.tickCombatFlightForGameTest();
            helper.m_246336_(reaper.canFly()
                    && reaper.getSpellIds().contains(Spell.GHOST_FLIGHT.id())
                    && !reaper.getSpellIds().contains(Spell.QI_FLIGHT.id())
                    && reaper.m_20068_()
                    && reaper.getCurrentQi() == 0L
                    && !reaper.isNpcSwordFlightActive(),
                    "A Difu reaper must fly through Ghost Flight at zero Qi and never mount a sword");

            // Qi is refilled before the idle runs so the idle check can show no Qi is drained.
            reaper.m_20242_(false);
            reaper.setCombatQiForGameTest(1500L, 1500L);
            helper.m_246336_(!reaper.automaticTargetScanEnabledForGameTest()
                            && ordinary.automaticTargetScanEnabledForGameTest(),
                    "Only Difu reapers may bypass the six automatic nearest-target searches");
            long reaperQiBeforeIdle = reaper.getCurrentQi();
            WanderingCultivatorEntity.DifuPerformanceProfilerSnapshot reaperIdleProfile;
            // The profiler scope covers only the reaper; counters are reset inside it and 12
            // m_8107_ calls run with the entity tick count set by hand.
            try (NpcCombatProfilerScope ignored = NpcCombatProfilerScope.openForGameTest(List.of(reaper))) {
                WanderingCultivatorEntity.resetDifuPerformanceProfilerForGameTest();
                for (int tick = 1; tick <= 12; tick++) {
                    reaper.f_19797_ = tick;
                    reaper.m_8107_();
                }
                reaperIdleProfile = WanderingCultivatorEntity.difuPerformanceProfilerSnapshotForGameTest();
            }
            // Gate checks above zero with zero delegations show each target goal was reached and
            // stopped before its world query.
            helper.m_246336_(reaperIdleProfile.automaticTargetGateChecks() > 0L
                            && reaperIdleProfile.automaticTargetSuperDelegations() == 0L,
                    "The production target selector must stop every reaper goal before its world query");
            helper.m_246336_(reaperIdleProfile.idleFlightHeightmapQueries() == 0L
                            && !reaper.m_20068_()
                            && reaper.m_20184_().m_165925_() < 1.0E-8
                            && reaper.getCurrentQi() == reaperQiBeforeIdle,
                    "The production idle-flight path must ground a reaper without heightmap work or Qi drain");
            long ordinaryQiBeforeIdle = ordinary.getCurrentQi();
            WanderingCultivatorEntity.DifuPerformanceProfilerSnapshot ordinaryIdleProfile;
            try (NpcCombatProfilerScope ignored = NpcCombatProfilerScope.openForGameTest(List.of(ordinary))) {
                WanderingCultivatorEntity.resetDifuPerformanceProfilerForGameTest();
                for (int tick = 1; tick <= 12; tick++) {
                    ordinary.f_19797_ = tick;
                    ordinary.m_8107_();
                }
                ordinaryIdleProfile = WanderingCultivatorEntity.difuPerformanceProfilerSnapshotForGameTest();
            }
            // For the ordinary NPC both counters must be above zero, so the same code path still
            // delegates.
            helper.m_246336_(ordinaryIdleProfile.automaticTargetGateChecks() > 0L
                            && ordinaryIdleProfile.automaticTargetSuperDelegations() > 0L,
                    "The ordinary NPC control must still delegate registered target goals to the shared realm scanner");
            helper.m_246336_(ordinaryIdleProfile.idleFlightHeightmapQueries() > 0L
                            && ordinary.m_20068_()
                            && ordinary.m_20184_().m_165925_() > 1.0E-8
                            && ordinary.getCurrentQi() < ordinaryQiBeforeIdle,
                    "The ordinary NPC control must retain production idle flight, heightmap work, and Qi drain");
            helper.m_246336_(level.m_7967_(attacker),
                    "The combat-flight, shield and threat-scan attacker must enter the level");
            // rememberDamageThreat gives the reaper the zombie as a threat, and one more call at
            // tick 13 must set it as target and start zero-Qi flight.
            reaper.setCombatQiForGameTest(0L, 1500L);
            reaper.m_20242_(false);
            reaper.rememberDamageThreat(attacker);
            reaper.f_19797_ = 13;
            reaper.m_8107_();
            helper.m_246336_(reaper.m_5448_() == attacker
                            && reaper.m_20068_()
                            && reaper.getCurrentQi() == 0L
                            && !reaper.isNpcSwordFlightActive(),
                    "Production aiStep must activate zero-Qi Ghost Flight for a fighting reaper");
            // Target and flight flag are reset so the threat-scan check starts from an idle reaper
            // again.
            reaper.m_6710_(null);
            reaper.m_20242_(false);

            reaper.setCombatQiForGameTest(1500L, 1500L);
            NpcCombatThreatDetector.ProfilerSnapshot scan;
            // Both NPCs tick their threat detectors once at tick 20 inside one scope; a detection
            // count of 1 means only one of them scanned, and the message names the ordinary NPC.
            try (NpcCombatProfilerScope ignored = NpcCombatProfilerScope.openForGameTest(List.of(reaper, ordinary))) {
                NpcCombatThreatDetector.resetProfilerForGameTest();
                reaper.f_19797_ = 20;
                ordinary.f_19797_ = 20;
                reaper.threatDetectorForGameTest().tick(reaper);
                ordinary.threatDetectorForGameTest().tick(ordinary);
                scan = NpcCombatThreatDetector.profilerSnapshot();
            }
            helper.m_246336_(scan.detectionTicks() == 1L,
                    "The idle reaper must skip its AABB threat scan while the ordinary control still scans");

            // One damage from the zombie to each NPC activates both shields.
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
            // Shields are cleared by handler call, since their state is held outside the entities
            // being discarded.
            PersonalSpiritShieldHandler.clearShieldForTest(reaper);
            PersonalSpiritShieldHandler.clearShieldForTest(ordinary);
            if (!reaper.m_213877_()) {
                reaper.m_146870_();
            }
            if (!ordinary.m_213877_()) {
                ordinary.m_146870_();
            }
            if (!attacker.m_213877_()) {
                attacker.m_146870_();
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "difuReaperPerformanceV1262Batch",
              m_177047_ = 2,
              m_177042_ = 40)
    public static void difu_reaper_morality_is_neutral_without_changing_ordinary_npcs(GameTestHelper helper) {
        // Live morality changes on a Difu reaper and an old save loaded into a fresh NPC must both
        // leave the reaper at 0 morality. The loaded reaper must regain the six role spells, drop
        // both ordinary flight spells and sword flight, and still fly at zero Qi. An ordinary
        // NPC's save must keep its morality, spells and sword flight unchanged.
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity ordinaryRestored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (reaper == null || restored == null || ordinary == null || ordinaryRestored == null) {
            helper.m_177284_("The morality migration controls must all be creatable");
            return;
        }
        reaper.setDifuReaper(true);
        reaper.setRealmForGameTest(Realm.BODY_INTEGRATION);
        // Both live setters are exercised, setting 999 and then adding -999, and the reaper must
        // read 0 afterwards.
        reaper.setMorality(999);
        reaper.addMorality(-999);

        CompoundTag oldReaperTag = new CompoundTag();
        reaper.m_20240_(oldReaperTag);
        Set<String> missingLegacyRoleSpells = Set.of(
                Spell.GHOST_FLIGHT.id(),
                Spell.FIREBALL.id(),
                Spell.ICE_LANCE.id(),
                Spell.WIND_BLADE.id());
        // Tag type 8 is the NBT string type, so this reads the saved spell ids as strings.
        ListTag savedReaperSpells = oldReaperTag.m_128437_("spells", 8);
        ListTag legacyReaperSpells = new ListTag();
        // The saved spells are copied except the four role spells and the two ordinary flight
        // spells; both flight spells are then appended again.
        for (int i = 0; i < savedReaperSpells.size(); i++) {
            String id = savedReaperSpells.m_128778_(i);
            if (!missingLegacyRoleSpells.contains(id)
                    && !Spell.QI_FLIGHT.id().equals(id)
                    && !Spell.SWORD_FLIGHT.id().equals(id)) {
                legacyReaperSpells.add(StringTag.m_129297_(id));
            }
        }
        // Rebuild the spell list as an older save: without these role spells, but with both ordinary flight spells.
        legacyReaperSpells.add(StringTag.m_129297_(Spell.QI_FLIGHT.id()));
        legacyReaperSpells.add(StringTag.m_129297_(Spell.SWORD_FLIGHT.id()));
        oldReaperTag.m_128365_("spells", legacyReaperSpells);
        // The tag also gets morality 999 and sword flight on, values an old save could carry.
        oldReaperTag.m_128405_("morality", 999);
        oldReaperTag.m_128379_("npcSwordFlightActive", true);
        restored.m_20258_(oldReaperTag);
        // Qi at 0 of 1000 so canFly can only hold through Ghost Flight.
        restored.setCombatQiForGameTest(0L, 1000L);

        ordinary.setRealmForGameTest(Realm.BODY_INTEGRATION);
        ordinary.setMorality(137);
        CompoundTag ordinaryTag = new CompoundTag();
        ordinary.m_20240_(ordinaryTag);
        ordinaryTag.m_128379_("npcSwordFlightActive", true);
        ordinaryRestored.m_20258_(ordinaryTag);

        helper.m_246336_(reaper.getMorality() == 0
                        && restored.isDifuReaper()
                        && restored.getMorality() == 0,
                "Live mutations and old NBT must both clamp every Difu reaper to neutral morality");
        // The loaded reaper must end with exactly 18 spell ids, all six role spells among them and
        // neither ordinary flight spell.
        helper.m_246336_(restored.getRealm() == Realm.BODY_INTEGRATION
                        && restored.getSpellIds().containsAll(List.of(
                        Spell.SOUL_HOOK.id(),
                        Spell.YIN_YANG_EYE.id(),
                        Spell.GHOST_FLIGHT.id(),
                        Spell.FIREBALL.id(),
                        Spell.ICE_LANCE.id(),
                        Spell.WIND_BLADE.id()))
                        && restored.getSpellIds().size() == 18
                        && !restored.getSpellIds().contains(Spell.QI_FLIGHT.id())
                        && !restored.getSpellIds().contains(Spell.SWORD_FLIGHT.id())
                        && restored.canFly()
                        && !restored.isNpcSwordFlightActive(),
                "A capped Body Integration legacy reaper must prioritize all six role spells, fly at zero Qi, and purge both ordinary flight modes");
        // The ordinary NPC passes through the same save and load with morality 137 and sword
        // flight on, and all of it must survive.
        helper.m_246336_(!ordinaryRestored.isDifuReaper()
                        && ordinaryRestored.getRealm() == Realm.BODY_INTEGRATION
                        && ordinaryRestored.getMorality() == 137
                        && ordinaryRestored.getSpellIds().contains(Spell.QI_FLIGHT.id())
                        && ordinaryRestored.getSpellIds().contains(Spell.SWORD_FLIGHT.id())
                        && ordinaryRestored.canFly()
                        && ordinaryRestored.isNpcSwordFlightActive(),
                "The same high-realm save/load path must preserve ordinary NPC morality and both legacy flight states outside the exact role");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "difuReaperPerformanceV1262Batch",
              m_177047_ = 2,
              m_177042_ = 40)
    public static void difu_bone_biome_has_no_natural_persistent_reaper_spawner(GameTestHelper helper) {
        // Reads the biome JSON from the mod's own jar through the class loader and requires a
        // spawners object whose creature entry is absent or empty.
        try (InputStream in = TeldavoCultivationMod.class.getResourceAsStream(
                "/data/teldavo_cultivation/worldgen/biome/difu_bone.json")) {
            helper.m_246336_(in != null, "The Difu bone biome resource must be packaged");
            if (in == null) {
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject spawners = root.getAsJsonObject("spawners");
            // The biome must not add natural creature spawns on top of the village population.
            helper.m_246336_(spawners != null && (!spawners.has("creature")
                            || spawners.getAsJsonArray("creature").isEmpty()),
                    "Difu villages must own the finite reaper population; the biome must not respawn more");
            helper.m_177412_();
        } catch (IOException | RuntimeException failure) {
            helper.m_177284_("The packaged Difu biome resource must parse: " + failure.getMessage());
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
              m_177046_ = "sect_cleanup_empty",
              m_177043_ = "sectKDeathReworkBatch",
              m_177047_ = 2,
              m_177042_ = 40)
    public static void k4_three_locale_breakthrough_content_never_overlaps_action_button(GameTestHelper helper) {
        // Rendered content heights per locale; the long en_us fixture must scroll rather than grow.
        String[] locales = {"zh_tw", "zh_cn", "en_us"};
        // Three panel tops and three content heights give nine cases. In each, the content bottom
        // at full scroll, contentTop + height - maxScroll, must not pass the viewport bottom, and
        // the viewport must not overlap the button.
        int[] renderedContentHeights = {96, 128, 356};
        for (int panelTop : new int[] {0, 17, 71}) {
            BreakthroughLayoutRules.Regions regions = BreakthroughLayoutRules.regions(panelTop);
            helper.m_246336_(regions.hasStrictSeparation() && !regions.overlapsButton(
                    regions.contentTop(), regions.contentBottom()),
                    "The clipped content viewport and action button must have a strict zero-overlap gap");
            for (int i = 0; i < locales.length; i++) {
                int renderedHeight = renderedContentHeights[i];
                int maxScroll = BreakthroughLayoutRules.maxScrollPixels(panelTop, renderedHeight);
                int bottomAtMaxScroll = regions.contentTop() + renderedHeight - maxScroll;
                helper.m_246336_(bottomAtMaxScroll <= regions.contentBottom()
                                && !regions.overlapsButton(regions.contentTop(), regions.contentBottom()),
                        locales[i] + " content must scroll inside its viewport without covering the button");
            }
        }
        // The tallest fixture, 356 at panel top 0, must need some scroll, so the scroll path is
        // actually exercised.
        helper.m_246336_(BreakthroughLayoutRules.maxScrollPixels(0, renderedContentHeights[2]) > 0,
                "The long en_us pressure fixture must exercise the adaptive scroll path");
        helper.m_177412_();
    }

    /**
     * Builds a fake player with a fixed UUID and name, empties its inventory and cursor, and moves
     * it to the center of the block the helper maps from template coordinates; it is not added to
     * the level here.
     */
    private static TestFakePlayer player(GameTestHelper helper, ServerLevel level, String uuid,
                                         String name, int x, int y, int z) {
        TestFakePlayer player = new TestFakePlayer(
                level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /**
     * Swaps the player's packet listener field for the recorder, so packets sent to the player
     * from then on reach record.
     */
    private static RecordingTitleNetHandler recordTitlePackets(TestFakePlayer player) {
        RecordingTitleNetHandler recorder = new RecordingTitleNetHandler(player.m_20194_(), player);
        player.f_8906_ = recorder;
        return recorder;
    }

    /**
     * Counts and cancels every toss by one player at HIGHEST priority, including already cancelled
     * ones; the unload test expects exactly one.
     */
    private static final class CancelCorpseUnloadToss {

        private final UUID playerId;
        private int cancelCount;

        private CancelCorpseUnloadToss(UUID playerId) {
            this.playerId = playerId;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            if (playerId.equals(event.getPlayer().m_20148_())) {
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Builds a serverbound Connection and wraps it in an EmbeddedChannel, so it has a channel
     * without a socket. It then passes both connection and player to the server's player list, so
     * the login handlers run. The spawn position is applied after that call.
     */
    private static TestRealPlayer connectRealPlayer(
            GameTestHelper helper, ServerLevel level, UUID ownerId, String name, int x, int y, int z) {
        TestRealPlayer player = new TestRealPlayer(level, new GameProfile(ownerId, name));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        level.m_7654_().m_6846_().m_11261_(connection, player);
        BlockPos spawn = helper.m_177449_(new BlockPos(x, y, z));
        player.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Empties inventory, cursor and pending returns before disconnecting, so the saved data for
     * this UUID holds nothing a later login would restore.
     */
    private static void disconnectAndClearRealPlayer(TestRealPlayer player) {
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        PlayerItemReturn.clearPendingForGameTest(player);
        if (player.m_20194_().m_6846_().m_11314_().contains(player)) {
            disconnectRealPlayer(player, "sect-k GameTest cleanup");
        }
    }

    /**
     * Runs the listener's disconnect handling with the reason, then closes the embedded channel
     * when one exists.
     */
    private static void disconnectRealPlayer(TestRealPlayer player, String reason) {
        player.f_8906_.m_7026_(Component.m_237113_(reason));
        if (player.f_8906_.f_9742_.channel() != null) {
            player.f_8906_.f_9742_.channel().close();
        }
    }

    /**
     * Reports the failure and also throws, so callers never continue with a null result.
     */
    private static CultivationData capability(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("The SECT-K fake player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        return data;
    }

    /**
     * Searches the whole level height and ±30,000,000 horizontally, the game's world limit; only
     * loaded entities are found, and the first match or null is returned.
     */
    private static CorpseEntity corpseFor(ServerLevel level, UUID ownerId) {
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        List<CorpseEntity> corpses = level.m_6443_(CorpseEntity.class, bounds,
                entity -> ownerId.equals(entity.getOwnerUuid()));
        return corpses.isEmpty() ? null : corpses.get(0);
    }

    /**
     * Same bounds as corpseFor; counting instead of taking the first match lets tests catch
     * duplicate corpses.
     */
    private static int corpseCountFor(ServerLevel level, UUID ownerId) {
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        return level.m_6443_(CorpseEntity.class, bounds,
                entity -> ownerId.equals(entity.getOwnerUuid())).size();
    }

    /**
     * Sums the counts in every slot the inventory container reports.
     */
    private static int countInventory(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            count += player.m_150109_().m_8020_(slot).m_41613_();
        }
        return count;
    }

    private static int countInventoryItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Fills slots 0 to 35 with full stacks of 64, leaving no room for normal insertion, so a
     * returned stack must take another path.
     */
    private static void fillVanillaInsertableInventory(ServerPlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
    }

    /**
     * 16-block radius around the anchor; countWorldItemNear below uses 4 for checks near a single
     * fixture.
     */
    private static int countWorldItem(ServerLevel level, BlockPos anchor, Item item) {
        return level.m_6443_(ItemEntity.class, new AABB(anchor).m_82400_(16.0D),
                drop -> drop.m_32055_().m_150930_(item)).stream()
                .mapToInt(drop -> drop.m_32055_().m_41613_())
                .sum();
    }

    private static int countWorldItemNear(ServerLevel level, BlockPos anchor, Item item) {
        return level.m_6443_(ItemEntity.class, new AABB(anchor).m_82400_(4.0D),
                drop -> drop.m_32055_().m_150930_(item)).stream()
                .mapToInt(drop -> drop.m_32055_().m_41613_())
                .sum();
    }

    private static void discardCorpseFor(ServerLevel level, UUID ownerId) {
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        level.m_6443_(CorpseEntity.class, bounds, entity -> ownerId.equals(entity.getOwnerUuid()))
                .forEach(Entity::m_146870_);
    }

    private static void discardReservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        reservedCorpses(level, chunk, ownerId).forEach(Entity::m_146870_);
    }

    private static int countReservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        return reservedCorpses(level, chunk, ownerId).size();
    }

    /**
     * Limits the search to the chunk's 16 × 16 column over the full height, then rechecks each
     * match's block position is in that chunk and owned by this UUID.
     */
    private static List<CorpseEntity> reservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        int minX = chunk.m_45604_();
        int minZ = chunk.m_45605_();
        AABB bounds = new AABB(minX, level.m_141937_(), minZ, minX + 16.0D, level.m_151558_(), minZ + 16.0D);
        return level.m_6443_(CorpseEntity.class, bounds,
                entity -> ownerId.equals(entity.getOwnerUuid())
                        && new ChunkPos(entity.m_20183_()).equals(chunk));
    }

    /**
     * Puts stone under both cells and clears both cells to air, with flag 3 on each change.
     */
    private static void prepareBoneSite(ServerLevel level, BlockPos fenceBase, BlockPos bone) {
        level.m_7731_(fenceBase.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(bone.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(fenceBase, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(bone, Blocks.f_50016_.m_49966_(), 3);
    }

    private static int countContainer(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private static int countDrops(List<ItemEntity> drops, Item item) {
        int count = 0;
        for (ItemEntity drop : drops) {
            if (drop.m_32055_().m_150930_(item)) {
                count += drop.m_32055_().m_41613_();
            }
        }
        return count;
    }

    /**
     * Clears the whole static queue, empties each player, removes it from the level if the level
     * lists it, then discards every corpse in the level.
     */
    private static void cleanup(ServerLevel level, List<? extends ServerPlayer> players) {
        DifuDeathTransferQueue.clearForTest();
        for (ServerPlayer player : players) {
            player.m_150109_().m_6211_();
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            if (level.m_6907_().contains(player)) {
                level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
        }
        discardCorpses(level);
    }

    /**
     * Discards every loaded corpse regardless of owner, using the same world-limit box as
     * corpseFor.
     */
    private static void discardCorpses(ServerLevel level) {
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        level.m_45976_(CorpseEntity.class, bounds).forEach(Entity::m_146870_);
    }

    /**
     * Entities already removed or absent in this level are skipped.
     */
    private static void discardByUuid(ServerLevel level, List<UUID> ids) {
        for (UUID id : ids) {
            Entity entity = level.m_8791_(id);
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Cancels the spawn of this owner's fireballs and keeps the last one rejected, so a test can
     * inspect an entity the level never admitted.
     */
            // Fireballs with no owner are ignored.


    private static final class RecordingTitleNetHandler extends ServerGamePacketListenerImpl {

        private final UUID ownerId;
        private final List<Packet<?>> titlePackets = new ArrayList<>();
        private boolean queuePresentAtFirstTitle;

        private RecordingTitleNetHandler(MinecraftServer server, ServerPlayer player) {
            // The parent gets a new clientbound Connection; both send overloads below only record
            // and never forward to it.
            super(server, new Connection(PacketFlow.CLIENTBOUND), player);
            this.ownerId = player.m_20148_();
        }

        @Override
        public void m_9829_(Packet<?> packet) {
            record(packet);
        }

        public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) {
            record(packet);
        }

        /**
         * Only the three title packet types are kept. At the first one it also samples whether the
         * owner already has a queue job, which the title test uses to prove ordering.
         */
        private void record(Packet<?> packet) {
            if (!(packet instanceof ClientboundSetTitlesAnimationPacket)
                    && !(packet instanceof ClientboundSetTitleTextPacket)
                    && !(packet instanceof ClientboundSetSubtitleTextPacket)) {
                return;
            }
            if (titlePackets.isEmpty()) {
                queuePresentAtFirstTitle = DifuDeathTransferQueue.isPlayerQueuedForTest(ownerId);
            }
            titlePackets.add(packet);
        }

        @Override
        public void m_9774_(double x, double y, double z, float yaw, float pitch) {
            // Teleports are ignored by the recording handler.
        }

        @Override
        public void m_9942_(Component reason) {
            // Disconnects are ignored by the recording handler.
        }

        private List<Packet<?>> titlePackets() {
            return titlePackets;
        }

        private boolean queuePresentAtFirstTitle() {
            return queuePresentAtFirstTitle;
        }
    }

    /**
     * Drives the isolated real-unload corpse fixture through its staged lifecycle: forced-chunk
     * setup, an open corpse menu, the natural unload, the reload and the target-only cleanup.
     */
    private static final class RealUnloadFixtureState {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final TestFakePlayer owner;
        private final BlockPos bodyPos;
        private final BlockPos supportPos;
        private final ChunkPos chunk;
        /**
         * Packed chunk key used both for the forced-chunk set and for the entity-section readiness
         * check.
         */
        private final long chunkKey;
        private final CancelCorpseUnloadToss cancel;
        private BlockState originalBodyState;
        private BlockState originalSupportState;
        private CorpseEntity corpse;
        private UUID corpseId;
        private AbstractContainerMenu staleMenu;
        /**
         * First failure message, with later distinct ones appended by recordFailure;
         * finishAfterCleanup reports it.
         */
        private String pendingFailure;
        private boolean controllerRegistered;
        private boolean tossListenerRegistered;
        /**
         * True if the chunk was forced before the fixture started; cleanup then neither adds nor
         * removes that ticket.
         */
        private boolean preexistingTicket;
        /**
         * Tracks whether the fixture's ticket is currently in the forced set; every change reads
         * the set back instead of trusting the call's return value.
         */
        private boolean ownsTicket;
        private boolean originalsCaptured;
        private boolean setupComplete;
        private boolean cleanupRequested;
        /**
         * Set after one clean pumpCleanup pass; the ticket is released only on the next clean
         * pass, and any failing pass resets it.
         */
        private boolean cleanupZeroVerifiedOnce;
        private boolean cleanupTargetSettled;
        private boolean cleanupComplete;
        /**
         * Set only when the reload checks passed; finishAfterCleanup requires it when no failure
         * was recorded.
         */
        private boolean successRequested;

        private RealUnloadFixtureState(
                GameTestHelper helper,
                ServerLevel level,
                TestFakePlayer owner,
                BlockPos bodyPos,
                ChunkPos chunk) {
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
         * Registers itself on the bus, takes a forced ticket for the chunk, schedules the
         * deadline, and chains the staged steps on a helper sequence. Every failure here becomes a
         * cleanup request with a message instead of an exception, so cleanup always runs before
         * the outcome.
         */
        private void start() {
            try {
                MinecraftForge.EVENT_BUS.register(this);
                controllerRegistered = true;
            } catch (RuntimeException | Error failure) {
                // If registration threw, an unregister is still tried so no half-registered
                // controller stays on the bus.
                try {
                    MinecraftForge.EVENT_BUS.unregister(this);
                } catch (RuntimeException | Error ignored) {
                    // Unregistering is best effort after a failed registration.
                }
                helper.m_177284_("The real-unload cleanup controller could not register: "
                        + describeFailure(failure));
                return;
            }
            try {
                // A ticket already present means another user holds the chunk; the check fails,
                // and preexistingTicket keeps cleanup away from that ticket.
                this.preexistingTicket = this.level.m_8902_().contains(this.chunkKey);
                this.helper.m_246336_(
                        !this.preexistingTicket,
                        "The reserved negative-quadrant unload chunk must start without another forced ticket");
                boolean acquired = false;
                try {
                    acquired = this.level.m_8602_(this.chunk.f_45578_, this.chunk.f_45579_, true);
                } finally {
                    // ownsTicket is read back from the forced set in finally, so it reflects the
                    // real state even if the call threw.
                    this.ownsTicket = this.level.m_8902_().contains(this.chunkKey);
                }
                this.helper.m_246336_(
                        acquired && this.ownsTicket,
                        "The isolated unload fixture must acquire its own vanilla forced-chunk ticket");
                this.level.m_46745_(this.bodyPos);
            } catch (RuntimeException | Error setupFailure) {
                requestFailure("The real-unload fixture could not start: " + describeFailure(setupFailure));
            }
            try {
                // 1100 ticks equals REAL_UNLOAD_OPERATIONAL_DEADLINE_TICKS. If neither cleanup was
                // requested nor completed by then, a failure with the diagnostic state is
                // requested.
                this.helper.m_177306_(1_100L, () -> {
                    if (!this.cleanupRequested && !this.cleanupComplete) {
                        requestFailure(
                                "The isolated entity manager did not complete the exact-menu unload lifecycle before the operational deadline: "
                                        + diagnosticState());
                    }
                });
                // Check steps and action steps alternate: entity section ready, setup, natural
                // unload, verify and reload, reloaded corpse, verify and success, cleanup
                // complete, outcome.
                this.helper.m_177425_()
                        .m_177552_(this::waitForInitialEntitySection)
                        .m_177562_(() -> guarded("initial entity-ready setup", this::setupAfterEntitySectionLoad))
                        .m_177552_(this::waitForNaturalUnload)
                        .m_177562_(() -> guarded("unload settlement and reload request", this::verifyUnloadAndReload))
                        .m_177552_(this::waitForReloadedCorpse)
                        .m_177562_(() -> guarded("reloaded corpse conservation", this::verifyReloadAndRequestSuccess))
                        .m_177552_(() -> this.helper.m_246336_(
                        this.cleanupComplete,
                        "The target-only real-unload cleanup must settle before outcome"))
                        .m_177562_(this::finishAfterCleanup)
                        .m_177543_();
            } catch (RuntimeException | Error schedulingFailure) {
                requestFailure("Scheduling the real-unload state machine failed: "
                        + describeFailure(schedulingFailure));
            }
        }

        /**
         * Once cleanup has been requested this check returns without asserting anything, so the
         * waiting step no longer depends on the fixture.
         */
        private void waitForInitialEntitySection() {
            if (this.cleanupRequested) {
                return;
            }
            this.helper.m_246336_(
                    this.level.m_143319_(this.chunkKey),
                    "The reserved fixture must wait for its entity section before purge or create");
        }

        private void setupAfterEntitySectionLoad() {
            this.helper.m_246336_(
                    this.level.m_143319_(this.chunkKey),
                    "The setup guard must only run after the exact entity section is ready");
            // The original blocks are captured before any change, and originalsCaptured tells
            // cleanup they can be restored.
            this.originalBodyState = this.level.m_8055_(this.bodyPos);
            this.originalSupportState = this.level.m_8055_(this.supportPos);
            this.originalsCaptured = true;

            // Corpses this owner left in the chunk, for example from an aborted earlier run, are
            // removed before the new one is made.
            discardReservedCorpses(this.level, this.chunk, this.owner.m_20148_());
            this.helper.m_246336_(
                    countReservedCorpses(this.level, this.chunk, this.owner.m_20148_()) == 0,
                    "Entity-ready setup must remove every stale same-owner reserved corpse");

            // Pending returns are cleared so the later count of 3 pending items can only come from
            // this run.
            PlayerItemReturn.clearPendingForGameTest(this.owner);
            this.level.m_7731_(this.bodyPos, Blocks.f_50016_.m_49966_(), 3);
            this.level.m_7731_(this.supportPos, Blocks.f_50069_.m_49966_(), 3);
            this.helper.m_246336_(
                    this.level.m_8055_(this.bodyPos).m_60795_()
                            && this.level.m_8055_(this.supportPos).m_60713_(Blocks.f_50069_),
                    "The reserved unload fixture must establish its exact AIR/STONE geometry");

            CorpseEntity created = ModEntities.CORPSE.get().m_20615_(this.level);
            this.helper.m_246336_(created != null, "The unload-menu corpse fixture must be creatable");
            this.corpse = created;
            created.m_7678_(
                    Vec3.m_82512_(this.bodyPos).f_82479_,
                    this.bodyPos.m_123342_(),
                    Vec3.m_82512_(this.bodyPos).f_82481_,
                    0.0F,
                    0.0F);
            created.setupCorpse(this.owner);
            created.moveItemIntoLoot(new ItemStack(Items.f_42415_, 2));
            this.helper.m_246336_(
                    this.level.m_7967_(created),
                    "The isolated unload-menu corpse must enter the real entity manager");

            // Inventory index 9 receives 4 items; with a six-row corpse menu, menu slot 54 is that
            // inventory slot.
            this.owner.m_150109_().m_6836_(9, new ItemStack(Items.f_42616_, 4));
            created.m_6096_(this.owner, InteractionHand.MAIN_HAND);
            this.helper.m_246336_(
                    this.owner.f_36096_ instanceof ChestMenu,
                    "The unload fixture must start with a real open corpse menu");
            this.staleMenu = this.owner.f_36096_;
            // The quick move deposits the 4 items, and with 2 already in loot the corpse holds 6.
            ItemStack depositedDiamond = this.staleMenu.m_7648_(this.owner, 54);
            this.helper.m_246336_(
                    depositedDiamond.m_150930_(Items.f_42616_)
                            && depositedDiamond.m_41613_() == 4
                            && created.lootItemCount() == 6,
                    "The committed corpse slots must be authoritative before the unload race");

            // Full inventory plus a 3-item cursor stack means that, on unload, the stack cannot go
            // back into the inventory and must be tossed, which the listener cancels.
            fillVanillaInsertableInventory(this.owner);
            this.staleMenu.m_142503_(new ItemStack(Items.f_42417_, 3));
            // tossListenerRegistered is set in finally, so releaseTossListener still tries to
            // unregister even if the register call threw.
            try {
                MinecraftForge.EVENT_BUS.register(this.cancel);
            } finally {
                this.tossListenerRegistered = true;
            }

            this.corpseId = created.m_20148_();
            boolean release = false;
            try {
                // Releasing the forced ticket is what lets the chunk unload on its own; the test
                // uses no other trigger.
                release = this.level.m_8602_(this.chunk.f_45578_, this.chunk.f_45579_, false);
            } finally {
                this.ownsTicket = this.level.m_8902_().contains(this.chunkKey);
            }
            this.helper.m_246336_(
                    release && !this.ownsTicket,
                    "The production unload must remove the fixture's real forced-chunk ticket");
            this.setupComplete = true;
        }
    /** Real chunk-unload fixture plus its deferred cleanup controller. */

        private RealUnloadFixtureState(GameTestHelper helper, ServerLevel level, TestFakePlayer owner,
                CancelCorpseUnloadToss cancel, BlockPos bodyPos, BlockPos supportPos, ChunkPos chunk) {
            this.helper = helper;
            this.level = level;
            this.owner = owner;
            this.cancel = cancel;
            this.bodyPos = bodyPos;
            this.supportPos = supportPos;
            this.chunk = chunk;
            this.chunkKey = chunk.m_45588_();
        }

        /**
         * All must hold together: the corpse removed as UNLOADED_TO_CHUNK, the player back on its
         * base menu, the stale menu invalid, and its cursor empty.
         */
        private void waitForNaturalUnload() {
            if (cleanupRequested) {
                return;
            }
            helper.m_246336_(setupComplete && corpse != null && staleMenu != null
                            && corpse.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                            && owner.f_36096_ == owner.f_36095_ && !staleMenu.m_6875_(owner)
                            && staleMenu.m_142621_().m_41619_(),
                    "The entity manager must naturally reach UNLOADED_TO_CHUNK and finish "
                            + "the exact-menu settlement");
        }

        /**
         * One cancelled toss, no items in the inventory or the world, and 3 pending show the whole
         * cursor stack went to pending returns. Then the ticket is taken again and the chunk
         * loaded.
         */
        private void verifyUnloadAndReload() {
            helper.m_246336_(cancel.cancelCount == 1
                            && countInventoryItem(owner, Items.f_42417_) == 0
                            && countWorldItem(level, bodyPos, Items.f_42417_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(owner,
                                    stack -> stack.m_150930_(Items.f_42417_)) == 3,
                    "Full inventory plus cancelled Toss must move the whole cursor stack to durable "
                            + "pending");
            boolean acquired = false;
            try {
                acquired = level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
            } finally {
                ownsTicket = level.m_8902_().contains(chunkKey);
            }
            helper.m_246336_(acquired && ownsTicket,
                    "The exact unloaded chunk must accept the fixture's real reload ticket");
            level.m_46745_(bodyPos);
        }

        /**
         * The entity found by UUID must be a new instance built from saved data, not the object
         * that unloaded.
         */
        private void waitForReloadedCorpse() {
            if (cleanupRequested) {
                return;
            }
            Entity restored = corpseId == null ? null : level.m_8791_(corpseId);
            helper.m_246336_(level.m_143319_(chunkKey) && restored instanceof CorpseEntity
                            && restored != corpse,
                    "The corpse must return as a persisted entity instance after real chunk reload");
        }

        /**
         * The 6 items are taken by type, 2 and 4. Then slot 0 is emptied so retryPending can
         * return the 3 pending items exactly once.
         */
        private void verifyReloadAndRequestSuccess() {
            CorpseEntity restored = corpseId == null
                    ? null : (CorpseEntity) level.m_8791_(corpseId);
            helper.m_246336_(restored != null && restored.lootItemCount() == 6
                            && restored.takeLootStack(stack -> stack.m_150930_(Items.f_42415_))
                                    .m_41613_() == 2
                            && restored.takeLootStack(stack -> stack.m_150930_(Items.f_42616_))
                                    .m_41613_() == 4,
                    "Real unload/reload must preserve every committed corpse item exactly once");
            owner.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(owner) == 1
                            && countInventoryItem(owner, Items.f_42417_) == 3
                            && countWorldItem(level, bodyPos, Items.f_42417_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(owner,
                                    stack -> stack.m_150930_(Items.f_42417_)) == 0,
                    "The cancelled cursor return must replay once with no loss or duplicate");
            successRequested = true;
            // Success is only marked here; the outcome waits until cleanup completes.
            requestCleanup(null);
        }

        /**
         * Skips the step once cleanup has started and turns any throwable into a failure request,
         * so no exception reaches the sequence.
         */
        private void guarded(String step, Runnable action) {
            if (cleanupRequested) {
                return;
            }
            try {
                action.run();
            } catch (RuntimeException | Error failure) {
                requestFailure("The real-unload " + step + " failed: " + describeFailure(failure));
            }
        }

        /**
         * requestCleanup records the same message again; recordFailure's contains check keeps it
         * from appearing twice.
         */
        private void requestFailure(String message) {
            recordFailure(message);
            requestCleanup(message);
        }

        /**
         * Marks cleanup requested and runs the first cleanup steps at once; the rest happens in
         * onLevelTick. The first request also resets the two-pass counter.
         */
        private void requestCleanup(String failure) {
            if (failure != null) {
                recordFailure(failure);
            }
            boolean firstRequest = !cleanupRequested;
            cleanupRequested = true;
            if (firstRequest) {
                cleanupZeroVerifiedOnce = false;
            }
            releaseTossListener();
            clearOwnerState();
            ensureCleanupTicket();
        }

        /**
         * Acts only at the end phase of this fixture's own level, after cleanup was requested and
         * until it completes; a throwable is recorded and resets the two-pass counter.
         */
        @SubscribeEvent
        public void onLevelTick(TickEvent.LevelTickEvent event) {
            if (event.phase != TickEvent.Phase.END || event.level != level || !cleanupRequested
                    || cleanupComplete) {
                return;
            }
            try {
                pumpCleanup();
            } catch (RuntimeException | Error failure) {
                recordFailure("The deferred target-only cleanup tick failed: "
                        + describeFailure(failure));
                cleanupZeroVerifiedOnce = false;
            }
        }

        /**
         * One cleanup pass. It needs the ticket and the entity section ready, then discards and
         * recounts this owner's corpses in the chunk and restores the blocks. After two clean
         * passes in a row it releases the ticket and unregisters.
         */
        private void pumpCleanup() {
            if (cleanupTargetSettled) {
                finishControllerCleanup();
                return;
            }
            boolean listenerReleased = releaseTossListener();
            boolean ownerCleared = clearOwnerState();
            // Nothing is discarded until the ticket is held and the entity section is loaded,
            // since corpses in an unloaded section cannot be found.
            if (!ensureCleanupTicket() || !level.m_143319_(chunkKey)) {
                return;
            }
            boolean targetSettled = true;
            try {
                discardReservedCorpses(level, chunk, owner.m_20148_());
            } catch (RuntimeException | Error failure) {
                recordFailure("Discarding reserved same-owner corpses failed: "
                        + describeFailure(failure));
                targetSettled = false;
            }
            try {
                if (countReservedCorpses(level, chunk, owner.m_20148_()) != 0) {
                    targetSettled = false;
                }
            } catch (RuntimeException | Error failure) {
                recordFailure("Rechecking reserved same-owner corpses failed: "
                        + describeFailure(failure));
                targetSettled = false;
            }
            if (!restoreAndVerifyBlocks()) {
                targetSettled = false;
            }
            if (!targetSettled || !listenerReleased || !ownerCleared) {
                cleanupZeroVerifiedOnce = false;
                return;
            }
            // The ticket is released only after two consecutive clean passes.
            if (!cleanupZeroVerifiedOnce) {
                cleanupZeroVerifiedOnce = true;
                return;
            }
            if (!releaseAndVerifyOwnedTicket()) {
                return;
            }
            cleanupTargetSettled = true;
            finishControllerCleanup();
        }

        /**
         * Returns true when the listener is off the bus, whether it already was or was removed
         * now.
         */
        private boolean releaseTossListener() {
            if (!tossListenerRegistered) {
                return true;
            }
            try {
                MinecraftForge.EVENT_BUS.unregister(cancel);
                tossListenerRegistered = false;
                return true;
            } catch (RuntimeException | Error failure) {
                recordFailure("Unregistering the unload Toss listener failed: "
                        + describeFailure(failure));
                return false;
            }
        }

        /**
         * Each step runs in its own try so one failure does not skip the rest; any failure makes
         * the result false and is recorded.
         */
        private boolean clearOwnerState() {
            boolean settled = true;
            if (staleMenu != null) {
                try {
                    staleMenu.m_142503_(ItemStack.f_41583_);
                } catch (RuntimeException | Error failure) {
                    recordFailure("Clearing the stale corpse-menu cursor failed: "
                            + describeFailure(failure));
                    settled = false;
                }
            }
            try {
                if (owner.f_36096_ != owner.f_36095_) {
                    owner.f_36096_.m_142503_(ItemStack.f_41583_);
                    owner.m_6915_();
                }
            } catch (RuntimeException | Error failure) {
                recordFailure("Closing the exact owner menu failed: " + describeFailure(failure));
                settled = false;
            }
            try {
                owner.f_36096_.m_142503_(ItemStack.f_41583_);
                owner.f_36095_.m_142503_(ItemStack.f_41583_);
            } catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner menu cursor failed: " + describeFailure(failure));
                settled = false;
            }
            try {
                owner.m_150109_().m_6211_();
            } catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner inventory failed: " + describeFailure(failure));
                settled = false;
            }
            try {
                PlayerItemReturn.clearPendingForGameTest(owner);
            } catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner pending-return state failed: "
                        + describeFailure(failure));
                settled = false;
            }
            return settled;
        }

        /**
         * With a preexisting ticket it only loads the chunk and reports whether the ticket is
         * still present. Otherwise it takes the ticket if missing, or records ownership when the
         * set already holds it, and then loads the chunk.
         */
        private boolean ensureCleanupTicket() {
            try {
                boolean forced = level.m_8902_().contains(chunkKey);
                if (preexistingTicket) {
                    level.m_46745_(bodyPos);
                    return forced;
                }
                if (!forced) {
                    boolean acquired = false;
                    try {
                        acquired = level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
                    } finally {
                        forced = level.m_8902_().contains(chunkKey);
                        ownsTicket = forced;
                    }
                    if (!acquired || !forced) {
                        recordFailure("The deferred cleanup could not reacquire its reserved "
                                + "forced-chunk ticket");
                        return false;
                    }
                } else {
                    ownsTicket = true;
                }
                level.m_46745_(bodyPos);
                return true;
            } catch (RuntimeException | Error failure) {
                recordFailure("Ensuring the deferred cleanup ticket failed: "
                        + describeFailure(failure));
                return false;
            }
        }

        /**
         * Returns true unchanged if setup never captured originals. The support block is restored
         * before the body block, and each write and the final comparison are guarded separately.
         */
        private boolean restoreAndVerifyBlocks() {
            if (!originalsCaptured) {
                return true;
            }
            boolean restored = true;
            try {
                level.m_7731_(supportPos, originalSupportState, 3);
            } catch (RuntimeException | Error failure) {
                recordFailure("Restoring the unload support BlockState failed: "
                        + describeFailure(failure));
                restored = false;
            }
            try {
                level.m_7731_(bodyPos, originalBodyState, 3);
            } catch (RuntimeException | Error failure) {
                recordFailure("Restoring the unload body BlockState failed: "
                        + describeFailure(failure));
                restored = false;
            }
            try {
                restored &= level.m_8055_(bodyPos).equals(originalBodyState);
                restored &= level.m_8055_(supportPos).equals(originalSupportState);
            } catch (RuntimeException | Error failure) {
                recordFailure("Verifying the restored unload BlockStates failed: "
                        + describeFailure(failure));
                restored = false;
            }
            return restored;
        }

        /**
         * Leaves a preexisting ticket alone and treats an absent ticket as already released;
         * otherwise removes it and reads the forced set back.
         */
        private boolean releaseAndVerifyOwnedTicket() {
            if (preexistingTicket) {
                return true;
            }
            boolean forced = level.m_8902_().contains(chunkKey);
            if (!ownsTicket && !forced) {
                return true;
            }
            boolean released = false;
            try {
                released = level.m_8602_(chunk.f_45578_, chunk.f_45579_, false);
            } catch (RuntimeException | Error failure) {
                recordFailure("Removing the cleanup forced-chunk ticket failed: "
                        + describeFailure(failure));
                return false;
            } finally {
                forced = level.m_8902_().contains(chunkKey);
                if (!forced) {
                    ownsTicket = false;
                }
            }
            if (!released) {
                recordFailure("Removing the cleanup forced-chunk ticket returned false");
            }
            // A ticket still present after removal is a failure even if the call returned true; a
            // false return with no ticket left is recorded but still counts as released.
            if (forced) {
                recordFailure("The cleanup forced-chunk ticket remained after removal");
                return false;
            }
            return true;
        }

        /**
         * cleanupComplete is set only once both the toss listener and this controller are off the
         * bus.
         */
        private void finishControllerCleanup() {
            if (!releaseTossListener()) {
                return;
            }
            if (controllerRegistered) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(this);
                    controllerRegistered = false;
                } catch (RuntimeException | Error failure) {
                    recordFailure("Unregistering the real-unload cleanup controller failed: "
                            + describeFailure(failure));
                    return;
                }
            }
            cleanupComplete = true;
        }

        /**
         * Reports any recorded failure; otherwise requires that the success flag was set.
         */
        private void finishAfterCleanup() {
            if (pendingFailure != null) {
                helper.m_177284_(pendingFailure);
            } else {
                helper.m_246336_(successRequested, "The real-unload flow reached cleanup without a "
                        + "success outcome");
            }
        }

        /**
         * If this fixture's server stops mid-test, runs every cleanup step once without the
         * two-pass check and marks cleanup complete whatever the results.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onServerStopping(ServerStoppingEvent event) {
            if (event.getServer() != level.m_7654_()) {
                return;
            }
            cleanupRequested = true;
            try {
                releaseTossListener();
                clearOwnerState();
                if (originalsCaptured) {
                    try {
                        level.m_46745_(bodyPos);
                    } catch (RuntimeException | Error failure) {
                        recordFailure("Server-stop block-chunk load failed: "
                                + describeFailure(failure));
                    } finally {
                        // Blocks are restored in finally, so they are restored even when loading
                        // the chunk threw.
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
                    if (!preexistingTicket && (ownsTicket
                            || level.m_8902_().contains(chunkKey))) {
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
                releaseTossListener();
                if (controllerRegistered) {
                    try {
                        MinecraftForge.EVENT_BUS.unregister(this);
                    } catch (RuntimeException | Error ignored) {
                    } finally {
                        controllerRegistered = false;
                    }
                }
                cleanupTargetSettled = true;
                cleanupComplete = true;
            }
        }

        /**
         * One line of state for the deadline message: removal reason, forced flag, block and
         * entity load state, menu state and cursor state.
         */
        private String diagnosticState() {
            return "reason=" + (corpse == null ? "not-created" : corpse.m_146911_())
                    + ", forced=" + level.m_8902_().contains(chunkKey)
                    + ", blockLoaded=" + level.m_7232_(chunk.f_45578_, chunk.f_45579_)
                    + ", entitiesLoaded=" + level.m_143319_(chunkKey)
                    + ", inventoryMenu=" + (owner.f_36096_ == owner.f_36095_)
                    + ", staleValid=" + (staleMenu != null && staleMenu.m_6875_(owner))
                    + ", carriedEmpty=" + (staleMenu == null
                            || staleMenu.m_142621_().m_41619_());
        }

        /**
         * Blank messages are ignored. Recording "A" then "B" gives "A | cleanup: B", and recording
         * "A" again adds nothing.
         */
        private void recordFailure(String message) {
            if (message == null || message.isBlank()) {
                return;
            }
            if (pendingFailure == null) {
                pendingFailure = message;
            } else if (!pendingFailure.contains(message)) {
                pendingFailure = pendingFailure + " | cleanup: " + message;
            }
        }

        /**
         * An IllegalStateException with message "x" gives "IllegalStateException: x"; a null or
         * blank message gives only the class name.
         */
        private static String describeFailure(Throwable failure) {
            String message = failure.getMessage();
            return failure.getClass().getSimpleName()
                    + (message == null || message.isBlank() ? "" : ": " + message);
        }
    }


}
