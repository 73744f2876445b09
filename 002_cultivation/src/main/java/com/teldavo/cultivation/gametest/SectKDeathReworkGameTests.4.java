package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

    /**
     * Server-side player without a connection. The overrides return constants: false for every
     * damage source and true for every other player, whatever the world state.
     */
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

        /** Teleports by moving in place, keeping the current rotation. */
        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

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
        Vec3 exact = new Vec3(base.m_123341_() + 0.21, base.m_123342_() + 0.37, base.m_123343_() + 0.83);
        npc.m_7678_(exact.f_82479_, exact.f_82480_, exact.f_82481_, 91.0F, 0.0F);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_, 2));
        npc.makeEphemeralForGameTest();
        // The queue is static and shared across tests. It is cleared before the NPC joins and
        // again in the finally block, so queue checks see only this test's job.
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
            ItemStack carriedPayload = corpse.takeLootStack(stack -> stack.m_150930_(Items.f_42415_));
            // A stack of exactly 2 matches the main-hand stack set before the death, so a single
            // unrelated drop of the same item cannot pass.
            helper.m_246336_(carriedPayload.m_41613_() == 2,
                    "The universal corpse must contain the exact ordinary main-hand payload rather than passing through unrelated random loot");
            helper.m_246336_(DifuDeathTransferQueue.isNpcQueuedForTest(npc.m_20148_()),
                    "An NPC soul must use the bounded direct Difu queue without a reaper escort");
            helper.m_177412_();
        } finally {
            DifuDeathTransferQueue.clearForTest();
            // The death handler may already have removed the NPC, so it is discarded only if still
            // present.
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
            discardCorpses(level);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sectKMassTransferBatch", m_177047_ = 2L, m_177042_ = 180)
    public static void k3_mass_death_queue_transfers_at_most_eight_per_tick(GameTestHelper helper) {
        ServerLevel source = helper.m_177100_();
        ServerLevel difu = source.m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            helper.m_177284_("The Difu dimension must be loaded for direct-transfer acceptance");
            return;
        }
        List<UUID> ids = new ArrayList<>();
        DifuDeathTransferQueue.clearForTest();
        try {
            // Nine NPCs is one more than the per-tick transfer budget of eight, so exactly one
            // pending job after one tick proves the cap. Each NPC enters soul state before joining
            // the level, and the pending count of nine is reached without any explicit enqueue
            // call.
            for (int i = 0; i < 9; i++) {
                WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(source);
                if (npc == null) {
                    helper.m_177284_("Every mass-death NPC fixture must be creatable");
                    return;
                }
                BlockPos pos = helper.m_177449_(new BlockPos(2 + i, 4, 10));
                npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
                npc.makeEphemeralForGameTest();
                npc.enterNpcSoulState();
                ids.add(npc.m_20148_());
                source.m_7967_(npc);
            }
            helper.m_246336_(DifuDeathTransferQueue.pendingNpcCountForTest() == 9,
                    "Every simultaneous death must have one UUID-idempotent queued job");

            // One shared arrival exercises the exact budget: one of the nine jobs must remain
            // after eight are transferred.
            BlockPos arrival = new BlockPos(160, difu.m_5736_() + 8, 160);
            difu.m_46745_(arrival);
            DifuDeathTransferQueue.setSharedNpcArrivalForTest(arrival);
            DifuDeathTransferQueue.tickForTest(source.m_7654_());
            helper.m_246336_(DifuDeathTransferQueue.pendingNpcCountForTest() == 1,
                    "One queue tick must transfer no more than the fixed eight-entity budget");
            helper.m_177412_();
        } finally {
            DifuDeathTransferQueue.clearForTest();
            // Transferred NPCs now live in Difu while any untransferred one stays in the source
            // level, so the same ids are discarded in both.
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
        ServerLevel source = helper.m_177100_();
        TestFakePlayer player = player(helper, source, "00000000-0000-0000-0000-00000060c008",
                "SectKDeadline", 11, 5, 3);
        CultivationData data = capability(helper, player);
        // Learning and equipping a technique gives the player the state the assertion calls the
        // equipped-technique death entry.
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());

        DifuDeathTransferQueue.clearForTest();
        LivingDeathEvent death = new LivingDeathEvent(player, player.m_269291_().m_269264_());
        SoulStateHandler.onLivingDeath(death);
        // Right after the event the player must still be outside Difu and only queued. The
        // transfer is left to later queue ticks rather than done inside the death handler.
        helper.m_246336_(death.isCanceled() && data.isSoulState()
                        && player.m_9236_().m_46472_() != ModDimensions.DIFU
                        && DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                "The real equipped-technique death entry must immediately start the direct Difu SLA");
        // At 20 ticks per second, 40 ticks is the two-second deadline.
        helper.m_177306_(40L, () -> {
            try {
                helper.m_246336_(player.m_9236_().m_46472_() == ModDimensions.DIFU
                                && !DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                        "The direct death path must reach Naihe within two real server seconds and retire its job");
                helper.m_177412_();
            } finally {
                // Cleanup lives inside the delayed callback because the test method has already
                // returned by the time it runs. The player may be in Difu or still in the source
                // level, so both are checked.
                DifuDeathTransferQueue.clearForTest();
                discardCorpseFor(source, player.m_20148_());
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
        liveNpc.m_20035_(helper.m_177449_(new BlockPos(9, 5, 3)), 0.0F, 0.0F);
        liveNpc.makeEphemeralForGameTest();
        liveNpc.enterNpcSoulState();
        source.m_7967_(liveNpc);
        CultivationData data = capability(helper, livePlayer);
        data.setSoulState(true);
        // Clearing happens after the live NPC has entered soul state and joined the level. In the
        // mass-death test that alone was enough to queue an NPC, so this clear drops that job and
        // the explicit enqueueNpc below places it behind the backlog.
        DifuDeathTransferQueue.clearForTest();

        long now = source.m_7654_().m_129783_().m_46467_();
        // The backlog is 64 unresolved player rows plus 16 unloaded NPC rows, 80 in all. The two
        // live jobs are added after them. A rotating cursor limited to 16 inspections per tick
        // reaches the tail of 82 jobs within 6 ticks (82 / 16 = 5.125), far inside the 40-tick
        // window.
        for (int i = 0; i < 64; i++) {
            // Name-based UUIDs are deterministic and cannot collide with the live player's or
            // NPC's id.
            UUID id = UUID.nameUUIDFromBytes(("sect-k-unready-player-" + i).getBytes());
            DifuDeathTransferQueue.enqueueUnresolvedPlayerForTest(id, source.m_46472_(), now);
        }
        for (int i = 0; i < 16; i++) {
            UUID id = UUID.nameUUIDFromBytes(("sect-k-unloaded-npc-" + i).getBytes());
            DifuDeathTransferQueue.enqueueUnresolvedNpcForTest(id, source.m_46472_(), now);
        }
        // Both enqueue calls must return true even with 80 rows already waiting.
        helper.m_246336_(DifuDeathTransferQueue.enqueuePlayer(livePlayer)
                        && DifuDeathTransferQueue.enqueueNpc(liveNpc),
                "Live jobs must enqueue behind both unresolved and unloaded backlog rows");

        BlockPos arrival = new BlockPos(192, difu.m_5736_() + 8, 192);
        BlockPos npcArrival = arrival.m_7918_(4, 0, 0);
        difu.m_46745_(arrival);
        // Soul-state cultivators left near the NPC arrival point are removed first, so a stale
        // entity cannot stand in for this test's arrival.
        difu.m_6443_(WanderingCultivatorEntity.class, new AABB(npcArrival).m_82400_(3.0),
                WanderingCultivatorEntity::isNpcSoulState).forEach(Entity::m_146870_);
        DifuDeathTransferQueue.setPlayerArrivalForTest(livePlayer.m_20148_(), arrival);
        DifuDeathTransferQueue.setSharedNpcArrivalForTest(npcArrival);
        helper.m_177306_(40L, () -> {
            try {
                // The budget is 16 and the backlog alone is 80 rows, so any observed maximum at or
                // below 16 shows no tick scanned the whole backlog.
                helper.m_246336_(DifuDeathTransferQueue.maxInspectedJobsObservedForTest() <= 16,
                        "Every queue tick must inspect at most the fixed sixteen-job budget");
                helper.m_246336_(livePlayer.m_9236_().m_46472_() == ModDimensions.DIFU,
                        "Round-robin fairness must deliver the live player tail job within forty ticks");
                helper.m_246336_(!DifuDeathTransferQueue.isNpcQueuedForTest(liveNpc.m_20148_()),
                        "Round-robin fairness must complete the live NPC tail job within forty ticks");
                // The counts 64 and 16 must match the backlog exactly. Unresolved rows must
                // neither retire nor be duplicated while the live jobs complete.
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
                // After a transfer the NPC exists in Difu under the same UUID, separate from the
                // source-level instance.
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
        legacyEntity.m_6027_(first.m_123341_() + 0.5, first.m_123342_(), first.m_123343_() + 0.5);
        reaper.m_6027_(first.m_123341_() + 2.5, first.m_123342_(), first.m_123343_() + 0.5);
        CompoundTag forced = new CompoundTag();
        forced.m_128379_("forcedDifuReaper", true);
        reaper.m_6518_(level, level.m_6436_(reaper.m_20183_()), MobSpawnType.SPAWN_EGG, null, forced);
        // The forced Difu tag is written before the NPC is added to the level.
        level.m_7967_(legacyEntity);
        level.m_7967_(reaper);

        // Join events are built by hand and passed to the handler after each entity joins the
        // level, so the results can be checked right after these calls.
        SoulReaperOrderHandler.onEntityJoinLevel(new EntityJoinLevelEvent(legacyEntity, level));
        SoulReaperOrderHandler.onEntityJoinLevel(new EntityJoinLevelEvent(reaper, level));

        // The legacy entity must be removed while the forced Difu reaper, processed by the same
        // handler, must not be.
        helper.m_246336_(legacyEntity.m_213877_(),
                "The retired standalone SoulReaperEntity must still be cleared on load");
        helper.m_246336_(!reaper.m_213877_() && reaper.isDifuReaper(),
                "A Difu-resident reaper NPC must survive loading with its identity intact");
        helper.m_246336_(!reaper.m_20068_(),
                "A newly spawned Difu reaper must be grounded before its first server AI tick");
        helper.m_246336_(reaper.m_21205_().m_150930_(ModItems.SOUL_HOOK.get()),
                "A Difu reaper must hold the 勾魂索 so its identity and kit stay together");
        helper.m_246336_(reaper.getSpellIds().containsAll(java.util.List.of(
                        Spell.SOUL_HOOK.id(), Spell.YIN_YANG_EYE.id(), Spell.GHOST_FLIGHT.id(),
                        Spell.FIREBALL.id(), Spell.ICE_LANCE.id(), Spell.WIND_BLADE.id())),
                "A Difu reaper must know its tools, Ghost Flight, and three non-sword attacks");
        // Restoring reapers must not register any per-tick work specific to reapers.
        helper.m_246336_(SoulReaperOrderHandler.retiredPerTickHandlerCountForTest() == 0,
                "Restoring Difu reapers must still leave zero reaper-specific per-tick handlers");
        helper.m_177412_();
    }

}
