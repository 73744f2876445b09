/*
 * Keeps a per-level BannerLedger of disciple UUIDs and the one natural boss, and every 1200 ticks
 * in Level.f_46428_ may spawn a boss or a disciple 80 blocks from a player. recordDeath removes
 * dead Tianku entities from the ledger once the death can commit, and restarts the boss timer.
 * soulEscape runs at LOW priority, before the LOWEST listeners, and can cancel a qualifying death.
 * The cancelled entity is left at low health with the escape spell started and a cooldown stored
 * in persistent data. Each ledger change is followed by m_77762_.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CommittedDeathLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 世界/死亡切面：幡下成员、自然 Boss 刷新与兵解脱逃。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TiankuWorld {

    // 死亡确定提交后再更新名单。
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void recordDeath(LivingDeathEvent event) {
        // Only Tianku entities dying on a server level are tracked.
        if (!(event.getEntity() instanceof TiankuEntity t) || !(t.m_9236_() instanceof ServerLevel level)) return;
        // Running at LOWEST with receiveCanceled lets this see deaths after soulEscape may have
        // cancelled them. CommittedDeathLedger decides whether the update runs.
        CommittedDeathLedger.deferReward(event, t, () -> {
            BannerLedger ledger = BannerLedger.get(level);
            ledger.members.remove(t.m_20148_());
            if (t.m_20148_().equals(ledger.naturalBoss)) {
                ledger.naturalBoss = null;
                // 240000 ticks is ten 24000-tick days, read from the server's overworld clock,
                // which is the level tick() runs in.
                ledger.nextBoss = level.m_7654_().m_129783_().m_46467_() + 240000L;
            }
            ledger.m_77762_();
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only at END phase, in Level.f_46428_, on 1200-tick boundaries, with the game rule
        // on and difficulty not peaceful.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || level.m_46467_() % 1200L != 0L
                || !level.m_46469_().m_46207_(GameRules.f_46134_) || level.m_46791_() == Difficulty.PEACEFUL) return;
        BannerLedger ledger = BannerLedger.get(level);
        if (!ledger.supported()) return;
        long now = level.m_46467_();
        // Only loaded members that are dead or removed are pruned; unloaded ones still count
        // toward the cap of 12.
        ledger.members.removeIf(id -> {
            Entity entity = level.m_8791_(id);
            return entity != null && (!entity.m_6084_() || entity.m_213877_());
        });
        if (ledger.naturalBoss != null) {
            Entity boss = level.m_8791_(ledger.naturalBoss);
            // An unloaded boss stays recorded and keeps blocking boss spawns until it is seen
            // dead.
            if (boss != null && !boss.m_6084_()) {
                ledger.naturalBoss = null;
                ledger.nextBoss = now + 240000L;
                ledger.m_77762_();
            }
        }
        boolean boss = ledger.naturalBoss == null && now >= ledger.nextBoss;
        // Boss attempts ignore the member cap. A member attempt needs fewer than 12 members and
        // now at or past nextMember.
        if ((!boss && (ledger.members.size() >= 12 || now < ledger.nextMember))) {
            return;
        }
        // Timers advance before the roll, so a failed roll or failed placement still waits 24000
        // ticks for a boss retry or 12000 for a member.
        if (boss) ledger.nextBoss = now + 24000L;
        else ledger.nextMember = now + 12000L;
        ledger.m_77762_();
        // A boss passes on a roll of at most 0.15 (15%), a member on at most 0.40.
        if (level.f_46441_.m_188501_() > (boss ? 0.15F : 0.40F)) return;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // Up to 8 random points on an 80-block ring per player; players are tried in list
            // order.
            for (int i = 0; i < 8; ++i) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                int x = player.m_146903_() + (int) (Math.cos(angle) * 80.0);
                int z = player.m_146907_() + (int) (Math.sin(angle) * 80.0);
                // Points whose chunk comes back null are skipped.
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) continue;
                // x & 15 and z & 15 are chunk-local coordinates; y is one block above the
                // heightmap top, ignoring leaves.
                int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
                BlockPos pos = new BlockPos(x, y, z);
                // The point must be inside the world border, with no fluid below and a block below
                // whose top face is sturdy.
                if (!level.m_6857_().m_61937_(pos) || !level.m_6425_(pos.m_7495_()).m_76178_()
                        || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) continue;
                TiankuEntity entity = (TiankuEntity) ((EntityType<?>) (boss ? TiankuContent.BOSS
                        : TiankuContent.DISCIPLE).get()).m_20615_(level);
                // A null entity abandons the whole cycle rather than trying other points.
                if (entity == null) return;
                entity.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360F, 0F);
                // Rejected entities are discarded: a failed spawn check, or any player within 48
                // blocks of the box, moves on to the next point.
                if (!level.m_45786_(entity) || !level.m_45976_(Player.class, entity.m_20191_().m_82400_(48.0)).isEmpty()) {
                    entity.m_146870_(); continue;
                }
                entity.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
                if (level.m_7967_(entity)) {
                    if (boss) ledger.naturalBoss = entity.m_20148_(); else ledger.members.add(entity.m_20148_());
                    ledger.m_77762_();
                }
                // The cycle ends after the first placed candidate, whether or not the level
                // accepted it.
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void soulEscape(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Ignores deaths that are already cancelled, off the server, from damage in
        // DamageTypeTags.f_268738_, or for owners not allowed the escape spell.
        if (event.isCanceled() || !(entity.m_9236_() instanceof ServerLevel level)
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || !TiankuRules.main(entity) || !TiankuRules.eligible(TiankuRules.realm(entity), Spell.TIANKU_ESCAPE)) return;
        long now = level.m_7654_().m_129783_().m_46467_();
        CompoundTag data = entity.getPersistentData();
        // A missing key reads as 0, so the first escape is never blocked by the cooldown.
        if (data.m_128454_("TiankuSoulEscape130") > now) return;
        if (entity instanceof TiankuEntity t && !t.canEscape()) return;
        // Cost is one fifth of max qi with a floor of 30: max 500 costs 100, max 100 costs 30.
        // With no data, the cost is Long.MAX_VALUE.
        long qi = entity instanceof WanderingCultivatorEntity c
                ? Math.max(30L, c.getMaxQi() / 5L)
                : TiankuRules.data(entity) == null ? Long.MAX_VALUE : Math.max(30L, TiankuRules.data(entity).getMaxQi() / 5L);
        // Tianku entities pay through spendEscape, not qi.
        boolean paid = entity instanceof TiankuEntity t ? t.spendEscape() : TiankuRules.pay(entity, qi);
        if (!paid) return;
        // The 12000-tick cooldown is set only after payment succeeds.
        data.m_128356_("TiankuSoulEscape130", now + 12000L);
        event.setCanceled(true);
        // Health becomes 5% of max, at least 1: max 40 gives 2, max 10 gives 1.
        entity.m_21153_(Math.max(1F, entity.m_21233_() * 0.05F));
        entity.f_19802_ = 20;
        // Casts are broken before the escape spell begins.
        TiankuCombat.breakCasts(entity);
        TiankuCombat.begin(entity, Spell.TIANKU_ESCAPE);
    }
}
