package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.jetbrains.annotations.Nullable;

/**
 * Realm Pressure: a cultivator bears down on those of lower realm with the weight of their
 * realm. A pressed entity deals less damage, its body defends worse and its Qi recovers slower,
 * the more so the wider the realm gap (strength 0.25 per major rank of gap, up to 1). The
 * pressure is cast on one looked-at target (tap) or spreads as an aura around the caster
 * (expansion); it lasts {@link #DURATION_TICKS}.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class RealmPressureHandler {
    private RealmPressureHandler() {}

    static final int DURATION_TICKS = 200;
    static final double TAP_RANGE = 16.0D;
    static final double EXPANSION_RADIUS = 8.0D;

    private record Pressure(UUID source, double strength, long until) {}

    private static final Map<UUID, Pressure> PRESSED = new ConcurrentHashMap<>();

    /** Strength of pressure from a source on a target: 0.25 per major rank of gap, 0..1. */
    public static double strength(LivingEntity source, LivingEntity target) {
        int gap = majorRank(source) - majorRank(target);
        return gap <= 0 ? 0.0D : Math.min(1.0D, 0.25D * gap);
    }

    private static int majorRank(LivingEntity entity) {
        return CultivationCapability.get(entity).map(d -> d.getRealm().majorRank()).orElse(0);
    }

    private static double activeStrength(@Nullable LivingEntity entity) {
        if (entity == null) return 0.0D;
        Pressure pressure = PRESSED.get(entity.m_20148_());
        return pressure == null || entity.m_9236_().m_46467_() >= pressure.until() ? 0.0D : pressure.strength();
    }

    /** Damage a pressed attacker deals: down to 70 % at full pressure. */
    public static double outgoingDamageMultiplier(@Nullable LivingEntity attacker) {
        return 1.0D - 0.3D * activeStrength(attacker);
    }

    /** Body defense of a pressed entity: down to 70 % at full pressure. */
    public static double bodyDefenseMultiplier(@Nullable LivingEntity entity) {
        return 1.0D - 0.3D * activeStrength(entity);
    }

    /** Qi a pressed entity recovers: down to half at full pressure. */
    public static long applyQiRecoveryPenalty(@Nullable LivingEntity entity, long amount) {
        double strength = activeStrength(entity);
        return strength <= 0.0D || amount <= 0L ? amount : (long) Math.floor(amount * (1.0D - 0.5D * strength));
    }

    /** Presses one target; false when the target is not of lower realm. */
    static boolean press(LivingEntity source, LivingEntity target) {
        double strength = strength(source, target);
        if (strength <= 0.0D || !SectCombatHandler.canApplyOffensiveEffect(source, target)) return false;
        PRESSED.put(target.m_20148_(), new Pressure(source.m_20148_(), strength,
                target.m_9236_().m_46467_() + DURATION_TICKS));
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123777_, target.m_20185_(), target.m_20186_() + target.m_20206_(),
                    target.m_20189_(), 10, 0.3D, 0.1D, 0.3D, 0.0D);
            com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                    new com.teldavo.cultivation.network.RealmPressureVisualPacket(target.m_19879_()));
        }
        return true;
    }

    /** A companion or NPC casts the pressure on its target. */
    public static boolean castMaid(LivingEntity caster, @Nullable LivingEntity target) {
        return caster != null && target != null && target != caster && press(caster, target);
    }

    /** Whether a living target lies in the player's sight within range. */
    public static boolean hasTapTarget(ServerPlayer player) {
        return lookedAt(player, TAP_RANGE) != null;
    }

    public static boolean castTap(ServerPlayer player) {
        LivingEntity target = lookedAt(player, TAP_RANGE);
        if (target == null || !press(player, target)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.realm_pressure.no_effect"), true);
            return false;
        }
        return true;
    }

    /** The aura: every lower-realm entity around the player is pressed. */
    public static int beginExpansion(ServerPlayer player, CultivationData data) {
        int pressed = 0;
        AABB area = player.m_20191_().m_82400_(EXPANSION_RADIUS);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (target != player && target.m_20280_(player) <= EXPANSION_RADIUS * EXPANSION_RADIUS
                    && press(player, target)) pressed++;
        }
        return pressed;
    }

    @Nullable
    static LivingEntity lookedAt(LivingEntity viewer, double range) {
        Vec3 eye = viewer.m_146892_();
        Vec3 look = viewer.m_20154_();
        LivingEntity best = null;
        double bestDot = 0.97D;
        for (LivingEntity candidate : viewer.m_9236_().m_6443_(LivingEntity.class,
                viewer.m_20191_().m_82400_(range), LivingEntity::m_6084_)) {
            if (candidate == viewer) continue;
            Vec3 to = candidate.m_20191_().m_82399_().m_82546_(eye);
            double distance = Math.sqrt(to.m_82556_());
            if (distance > range || distance < 1.0E-6D) continue;
            double dot = to.m_82490_(1.0D / distance).m_82526_(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }
        return best;
    }

    public static void clearEntityRuntime(LivingEntity entity) {
        if (entity != null) PRESSED.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PRESSED.isEmpty()) return;
        long now = event.getServer().m_129783_().m_46467_();
        PRESSED.values().removeIf(p -> p.until() <= now);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        clearEntityRuntime(event.getEntity());
    }
}
