package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.jetbrains.annotations.Nullable;

/**
 * The Buddha fire lotus bursts in stages: each pending burst waits for its tick and then goes
 * off at its point, setting everything within its radius alight and, when its caster is known,
 * burning them with the lotus's fire. Pending bursts can be dropped for an area, so one that was
 * scheduled before a place was reset never reaches it afterwards.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class BuddhaFireLotusExplosionHandler {
    private BuddhaFireLotusExplosionHandler() {}

    private record Burst(ResourceKey<Level> dimension, Vec3 center, float radius, float damage,
                         @Nullable UUID owner, long dueTick) {}

    private static final List<Burst> PENDING = new ArrayList<>();

    public static synchronized void schedule(ServerLevel level, Vec3 center, float radius, float damage,
                                             @Nullable LivingEntity owner, int delayTicks) {
        PENDING.add(new Burst(level.m_46472_(), center, radius, damage, owner == null ? null : owner.m_20148_(),
                level.m_46467_() + Math.max(0, delayTicks)));
    }

    /** Drops every pending burst within radius of center in this level; returns how many. */
    public static synchronized int clearRuntimeInArea(ServerLevel level, Vec3 center, double radius) {
        int before = PENDING.size();
        PENDING.removeIf(b -> b.dimension().equals(level.m_46472_()) && b.center().m_82557_(center) <= radius * radius);
        return before - PENDING.size();
    }

    public static synchronized int pendingCount() {
        return PENDING.size();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        List<Burst> due = new ArrayList<>();
        synchronized (BuddhaFireLotusExplosionHandler.class) {
            PENDING.removeIf(b -> {
                boolean ready = b.dimension().equals(level.m_46472_()) && b.dueTick() <= level.m_46467_();
                if (ready) due.add(b);
                return ready;
            });
        }
        for (Burst b : due) burst(level, b);
    }

    private static void burst(ServerLevel level, Burst b) {
        Entity ownerEntity = b.owner() == null ? null : level.m_8791_(b.owner());
        LivingEntity owner = ownerEntity instanceof LivingEntity living ? living : null;
        AABB area = new AABB(b.center(), b.center()).m_82400_(b.radius());
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (target == owner || target.m_20182_().m_82557_(b.center()) > (double) b.radius() * b.radius()) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) continue;
            target.m_20254_(5);
            if (owner != null && SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                target.m_6469_(SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.fireDirectSpell(owner),
                        Spell.BUDDHA_FIRE_LOTUS), b.damage());
            }
        }
        level.m_8767_(ParticleTypes.f_123777_, b.center().f_82479_, b.center().f_82480_, b.center().f_82481_, 30,
                b.radius() * 0.4D, b.radius() * 0.4D, b.radius() * 0.4D, 0.05D);
    }
}
