package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.jetbrains.annotations.Nullable;

/**
 * Palm Thunder: a channelled palm arms a thunder orb; the fired orb flies straight and bursts
 * where it lands, striking every living thing in its radius and stunning it. A stun is both the
 * stun effect and a runtime record, so control cleansing can find and lift it.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class PalmThunderHandler {
    private PalmThunderHandler() {}

    /** Speed of a fired orb, blocks per tick. */
    static final double ORB_SPEED = 1.2D;
    /** Stun length of a burst, ticks. */
    static final int STUN_TICKS = 40;
    /** Longest a palm stays armed, ticks. */
    static final int ARM_TICKS = 200;
    /** Burst radius of a palm struck home. */
    static final float DEFAULT_RADIUS = 4.25F;

    /** Casters holding an armed palm: player → tick it was armed. */
    private static final Map<UUID, Long> ARMED = new ConcurrentHashMap<>();
    /** Stunned entities: entity → game tick the stun ends. */
    private static final Map<UUID, Long> STUNNED = new ConcurrentHashMap<>();

    /** A thunder orb at the caster's eye flying along direction; not yet added to the level. */
    public static PalmThunderOrbEntity createProjectile(LivingEntity caster, Vec3 direction, float damage) {
        PalmThunderOrbEntity orb = new PalmThunderOrbEntity(caster.m_9236_(), caster, damage);
        Vec3 eye = caster.m_146892_();
        Vec3 heading = direction == null || direction.m_82556_() < 1.0E-8D ? caster.m_20154_() : direction.m_82541_();
        orb.m_6034_(eye.f_82479_, eye.f_82480_ - 0.1D, eye.f_82481_);
        orb.m_20256_(heading.m_82490_(ORB_SPEED));
        return orb;
    }

    /** Creates the orb and adds it to the caster's level. */
    public static boolean spawnProjectile(LivingEntity caster, Vec3 direction, float damage) {
        if (caster == null || caster.m_9236_().f_46443_) return false;
        ARMED.remove(caster.m_20148_());
        return caster.m_9236_().m_7967_(createProjectile(caster, direction, damage));
    }

    /**
     * Begins the palm's channel: its first tap ticks are free, then the arming is paid tick by tick
     * ({@link PlayerChargeTimeline}); once the channel is full the palm is armed and the charge ends.
     */
    public static void beginChannel(ServerPlayer player, CultivationData data) {
        ARMED.remove(player.m_20148_());
        data.clearCharging();
        data.setChargingSpellId(Spell.PALM_THUNDER.id());
        data.setChargedQi(0L);
    }

    /** Drops an armed palm; true when one was armed. */
    public static boolean dismissIfArmed(ServerPlayer player) {
        return player != null && ARMED.remove(player.m_20148_()) != null;
    }

    public static boolean isArmed(LivingEntity caster) {
        return caster != null && ARMED.containsKey(caster.m_20148_());
    }

    /** Keeps an armed palm for at most {@link #ARM_TICKS}; returns whether it is still armed. */
    public static boolean tickChannel(ServerPlayer player, CultivationData data) {
        // One tick of a running channel: pay this tick's Qi (a pool that cannot drops the channel),
        // and arm the palm when the channel is full.
        if (player != null && data != null && data.isCharging() && Spell.byId(data.getChargingSpellId()) == Spell.PALM_THUNDER) {
            long cost = PlayerChargeTimeline.baseQiCostAtTick(Spell.PALM_THUNDER, data.getChargingTicks());
            if (data.getCurrentQi() < cost) {
                data.clearCharging();
                CapabilityEvents.syncToClient(player);
                return false;
            }
            data.setCurrentQi(data.getCurrentQi() - cost);
            data.addChargedQi(cost);
            data.incrementChargingTicks();
            if (data.getChargingTicks() < PlayerChargeTimeline.fullChargeTicks(Spell.PALM_THUNDER)) return false;
            data.clearCharging();
            ARMED.put(player.m_20148_(), player.m_9236_().m_46467_());
            CapabilityEvents.syncToClient(player);
        }
        Long armedAt = player == null ? null : ARMED.get(player.m_20148_());
        if (armedAt == null) return false;
        if (!player.m_6084_() || player.m_9236_().m_46467_() - armedAt > ARM_TICKS) {
            ARMED.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    /** An armed palm struck home at a point: it bursts there. Returns whether one was armed. */
    public static boolean tryChannelExplosion(ServerPlayer player, Vec3 at) {
        if (player == null || at == null || ARMED.remove(player.m_20148_()) == null) return false;
        // A projected soul's palm is refused, and the arm is gone.
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;
        explode(player.m_284548_(), player, player, at, (float) Spell.PALM_THUNDER.damage(), DEFAULT_RADIUS, null);
        return true;
    }

    /** Stuns the target as a burst would; factor scales the stun length. */
    public static void applyStunForGameTest(ServerLevel level, @Nullable LivingEntity source, LivingEntity target,
                                            float factor) {
        stun(level, target, Math.max(1, Math.round(STUN_TICKS * factor)));
    }

    public static boolean hasStunRuntimeForGameTest(LivingEntity entity) {
        return hasStunRuntime(entity);
    }

    public static void clearCasterRuntime(LivingEntity caster) {
        if (caster != null) ARMED.remove(caster.m_20148_());
    }

    /**
     * The burst: every living entity within radius of center (not the owner, not protected from
     * the owner by a dome, and one the owner may harm) takes the damage and is stunned, unless the
     * burst settled on its personal shield.
     */
    public static int explode(ServerLevel level, Entity orb, @Nullable LivingEntity owner, Vec3 center, float damage,
                              float radius, @Nullable TalismanCarriedEvolutions carried) {
        if (level == null || center == null || !(radius > 0.0F)) return 0;
        int struck = 0;
        // A personal shield the burst touches settles one hit for the whole area and stops its payload.
        java.util.Set<java.util.UUID> shieldBlocked = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level,
                center, radius, orb, damage, target -> target != owner
                        && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)
                        && (owner == null || SectCombatHandler.canApplyOffensiveEffect(owner, target)));
        AABB area = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (target == owner || target.m_20182_().m_82557_(center) > (double) radius * radius) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) continue;
            if (owner != null && !SectCombatHandler.canApplyOffensiveEffect(owner, target)) continue;
            if (shieldBlocked.contains(target.m_20148_())) continue;
            DamageSource source = SpellDamageSourceHelper.markOrigin(
                    SpellDamageSourceHelper.lightningIndirectSpell(orb, owner), Spell.PALM_THUNDER);
            float healthBefore = target.m_21223_();
            boolean hurt = target.m_6469_(source, carried == null ? damage : carried.modifyOutgoingDamage(target, damage));
            // Talisman evolutions riding on the orb act on each body the burst struck.
            if (carried != null) carried.afterDamage(level, owner, target, healthBefore, hurt, target.m_20191_().m_82399_());
            if (hurt) {
                stun(level, target, STUN_TICKS);
                struck++;
            }
        }
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, 40,
                radius * 0.4D, radius * 0.4D, radius * 0.4D, 0.2D);
        // The clients near the burst show its sparks.
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.NEAR.with(
                () -> new net.minecraftforge.network.PacketDistributor.TargetPoint(center.f_82479_, center.f_82480_,
                        center.f_82481_, VISUAL_RANGE, level.m_46472_())),
                new com.teldavo.cultivation.network.PalmThunderVisualPacket(center.f_82479_, center.f_82480_, center.f_82481_));
        return struck;
    }

    /** Blocks around a burst within which clients see its sparks. */
    static final double VISUAL_RANGE = 64.0D;

    /** A burst stopped by a barrier: only the flash is shown. */
    public static void presentBarrierImpact(ServerLevel level, Vec3 center, float radius) {
        if (level == null || center == null) return;
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, 20,
                radius * 0.2D, radius * 0.2D, radius * 0.2D, 0.1D);
    }

    static void stun(ServerLevel level, LivingEntity target, int ticks) {
        STUNNED.merge(target.m_20148_(), level.m_46467_() + ticks, Math::max);
        target.m_7292_(new MobEffectInstance(ModEffects.PALM_THUNDER_STUN.get(), ticks, 0, false, true, true));
        // A stunned cultivator's channel breaks off and its target waits in its memory until it is free.
        if (target instanceof WanderingCultivatorEntity npc) {
            npc.combatChannelForGameTest().cancel(npc, NpcCombatChannelController.Interruption.RESTRAINED);
            npc.tickRetainedCombatTargetForGameTest();
        }
    }

    public static boolean hasStunRuntime(LivingEntity entity) {
        if (entity == null) return false;
        Long until = STUNNED.get(entity.m_20148_());
        return until != null && entity.m_9236_().m_46467_() < until;
    }

    public static void clearStunRuntime(LivingEntity entity) {
        if (entity != null) clearTargetControl(entity);
    }

    /** Lifts a palm thunder stun (runtime and effect); true when there was one. */
    public static boolean clearTargetControl(LivingEntity target) {
        if (target == null) return false;
        boolean had = STUNNED.remove(target.m_20148_()) != null;
        if (target.m_21023_(ModEffects.PALM_THUNDER_STUN.get())) {
            target.m_21195_(ModEffects.PALM_THUNDER_STUN.get());
            had = true;
        }
        return had;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || STUNNED.isEmpty()) return;
        long now = event.getServer().m_129783_().m_46467_();
        STUNNED.values().removeIf(until -> until <= now);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        clearStunRuntime(event.getEntity());
        clearCasterRuntime(event.getEntity());
    }

    /** The burst without talisman evolutions riding on it. */
    public static int explode(ServerLevel level, Entity orb, @Nullable LivingEntity owner, Vec3 center, float damage,
                              float radius) {
        return explode(level, orb, owner, center, damage, radius, null);
    }
}
