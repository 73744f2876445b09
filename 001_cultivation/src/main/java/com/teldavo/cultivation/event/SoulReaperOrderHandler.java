/*
 * Handles the death and world entry of wandering cultivator NPCs on the server. An ordinary NPC's
 * death is cancelled at highest priority: it leaves a corpse holding its loot, becomes a soul and,
 * outside the Difu dimension, is queued for transfer there through DifuDeathTransferQueue. Difu
 * reapers pass through, and a lowest-priority listener commits their uncancelled death by settling
 * loot, discarding their projectiles and clearing SoulHookHandler state. Join and leave events
 * keep the NPC soul registry current, and server stop clears it.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// 游荡修士 NPC 的死亡、魂魄与入世处理。
///
/// 1. `LivingDeathEvent HIGHEST`: 普通 NPC 的死亡被取消，留下尸体并转为魂魄；地府阴差直接放行。
/// 2. `LivingDeathEvent LOWEST + receiveCanceled`: 未被取消的阴差死亡在此提交掉落与清理。
/// 3. `EntityJoinLevelEvent`: 服务端拒绝旧阴差实体与魂魄阴差；魂魄 NPC 入世时记为死亡并投递。
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SoulReaperOrderHandler {
    private SoulReaperOrderHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)) {
            return;
        }
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (npc.isDifuReaper()) {
            return;
        }
        // A soul is never given a corpse or loot handling again; it is restored to maximum health
        // and, outside Difu, queued once more.
        if (npc.isNpcSoulState()) {
            // 已是魂魄：取消死亡并回满生命，不再生成尸体。
            event.setCanceled(true);
            npc.m_21153_(npc.m_21233_());
            if (level.m_46472_() != ModDimensions.DIFU) {
                DifuDeathTransferQueue.enqueueNpc(npc);
            }
            return;
        }
        // 取消原版死亡，NPC 原地转为魂魄。
        event.setCanceled(true);
        if (npc.m_20186_() < level.m_141937_()) {
            // 低于世界底部时不生成尸体，直接清除掉落。
            npc.clearDeathLootWithoutDrop();
        } else {
            spawnNpcCorpse(level, npc);
        }
        // Soul state is entered after the corpse step, so the loot has already been moved or
        // cleared; the sound and 24 particles at mid-height mark the change.
        npc.enterNpcSoulState();
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12404_, SoundSource.NEUTRAL, 0.9f, 0.52f);
        level.m_8767_(
                ParticleTypes.f_123746_,
                npc.m_20185_(),
                npc.m_20186_() + npc.m_20206_() * 0.5,
                npc.m_20189_(),
                24,
                0.4, 0.55, 0.4,
                0.02
        );
        if (level.m_46472_() != ModDimensions.DIFU) {
            DifuDeathTransferQueue.enqueueNpc(npc);
        }
    }

    /// 地府阴差的死亡在其他处理器之后提交：转移掉落，清除其投射物与运行时状态。
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDifuReaperDeathCommitted(LivingDeathEvent event) {
        // Runs last and receives cancelled events, so it sees the final cancellation state; any
        // handler that cancelled a reaper's death stops the commit here.
        if (event.isCanceled()
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !npc.isDifuReaper()
                || !(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Loot is settled only once: souls, and NPCs whose loot already went to a corpse, skip
        // this. An owned corpse within 4 blocks of the NPC's bounding box counts as the recipient,
        // so no second corpse is made; otherwise the void check and the corpse spawn follow the
        // ordinary death path.
        if (!npc.isNpcSoulState() && !npc.hasTransferredDeathLootToCorpse()) {
            if (hasExistingNpcCorpse(level, npc)) {
                npc.markDeathLootTransferredToExistingCorpse();
            } else if (npc.m_20186_() < level.m_141937_()) {
                npc.clearDeathLootWithoutDrop();
            } else {
                spawnNpcCorpse(level, npc);
            }
        }
        // Only projectiles in this level whose resolved living owner has the NPC's UUID are
        // discarded.
        discardOwnedProjectiles(level, npc.m_20148_());
        SoulHookHandler.clearEntityRuntime(npc);
    }

    private static boolean hasExistingNpcCorpse(ServerLevel level, WanderingCultivatorEntity npc) {
        return !level.m_6443_(
                CorpseEntity.class,
                npc.m_20191_().m_82400_(4.0),
                corpse -> npc.m_20148_().equals(corpse.getOwnerUuid())
        ).isEmpty();
    }

    /**
     * Collects first and discards afterwards, so the level's entity iteration is not changed while
     * it is being walked. Removed entities and non-projectiles are skipped; returns how many were
     * discarded.
     */
    private static int discardOwnedProjectiles(ServerLevel level, UUID ownerUuid) {
        if (level == null || ownerUuid == null) {
            return 0;
        }
        List<Entity> owned = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity.m_213877_() || !ProjectileCountermeasureRules.isEntityProjectile(entity)) {
                continue;
            }
            LivingEntity owner = ProjectileCountermeasureRules.resolveLivingOwner(entity, level);
            if (owner != null && ownerUuid.equals(owner.m_20148_())) {
                owned.add(entity);
            }
        }
        owned.forEach(Entity::m_146870_);
        return owned.size();
    }

    /// 在 NPC 位置生成尸体；尸体成功进入世界后才把掉落移入尸体。
    private static boolean spawnNpcCorpse(ServerLevel level, WanderingCultivatorEntity npc) {
        // Returns false when the corpse cannot be created or is not added to the level. The corpse
        // copies the NPC's position and rotation and is set up from the NPC before it is added.
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            return false;
        }
        corpse.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), npc.m_146908_(), npc.m_146909_());
        corpse.setupNpcCorpse(npc);
        if (level.m_7967_(corpse)) {
            npc.moveDeathLootToCorpse(corpse);
            return true;
        }
        return false;
    }

    /// 服务端拒绝旧阴差实体与已成魂魄的地府阴差；魂魄 NPC 入世时在所有世界记为死亡，
    /// 非地府世界中还会投递到地府。
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Every SoulReaperEntity is refused on the server; its hook runtime is cleared before it
        // is discarded.
        if (event.getEntity() instanceof SoulReaperEntity reaper) {
            event.setCanceled(true);
            SoulHookHandler.clearEntityRuntime(reaper);
            reaper.m_146870_();
            return;
        }
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)) {
            return;
        }
        if (npc.isDifuReaper() && npc.isNpcSoulState()) {
            event.setCanceled(true);
            SoulHookHandler.clearEntityRuntime(npc);
            WanderingCultivatorEntity.untrackNpcSoul(npc);
            npc.m_146870_();
            return;
        }
        // Tracking is attempted before the soul check, so NPCs that are not souls also pass
        // through it.
        WanderingCultivatorEntity.trackNpcSoulIfApplicable(npc);
        if (!npc.isNpcSoulState()) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel sourceLevel) {
            // Marks the NPC's journey actor dead in the sect data of every server level, each
            // stamped with that level's own game time.
            for (ServerLevel serverLevel : sourceLevel.m_7654_().m_129785_()) {
                SectSavedData.get(serverLevel)
                        .markJourneyActorDead(serverLevel, npc.m_20148_(), serverLevel.m_46467_());
            }
            SoulHookHandler.clearEntityRuntime(npc);
            if (sourceLevel.m_46472_() != ModDimensions.DIFU) {
                DifuDeathTransferQueue.enqueueNpc(npc);
            }
        }
    }

    /// 实体离开世界时取消魂魄登记。
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Runs for every NPC that leaves a level, so unloading and removal both untrack the soul.
        if (event.getEntity() instanceof WanderingCultivatorEntity npc) {
            WanderingCultivatorEntity.untrackNpcSoul(npc);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        WanderingCultivatorEntity.clearNpcSoulRegistry();
    }

    /**
     * Always reports zero.
     */
    public static int retiredPerTickHandlerCountForTest() {
        return 0;
    }
}
