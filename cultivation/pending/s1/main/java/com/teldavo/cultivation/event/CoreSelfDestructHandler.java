package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Core Self-Destruct: the cultivator detonates their own core. Everything around takes a blast
 * that grows with the caster's realm; the caster lives on in the core's afterglow for
 * {@link #AFTERGLOW_TICKS} and then dies, unless the pending death is cancelled (for example by
 * leaving a trial cell). During the afterglow the soul cannot leave the body.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class CoreSelfDestructHandler {
    private CoreSelfDestructHandler() {}

    static final int AFTERGLOW_TICKS = 60;
    static final double RADIUS = 8.0D;
    /** Blast damage per major rank of the caster's realm (at least one rank). */
    static final float DAMAGE_PER_RANK = 20.0F;

    /** Caster → tick the pending death falls due. */
    private static final Map<UUID, Long> PENDING_DEATH = new ConcurrentHashMap<>();

    public static boolean cast(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level) || PENDING_DEATH.containsKey(caster.m_20148_())) {
            return false;
        }
        int rank = CultivationCapability.get(caster).map(d -> d.getRealm().majorRank()).orElse(1);
        float damage = DAMAGE_PER_RANK * Math.max(1, rank);
        AABB area = caster.m_20191_().m_82400_(RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (target == caster || target.m_20280_(caster) > RADIUS * RADIUS) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)) continue;
            if (!SectCombatHandler.canApplyOffensiveEffect(caster, target)) continue;
            double falloff = 1.0D - Math.sqrt(target.m_20280_(caster)) / RADIUS * 0.5D;
            target.m_6469_(SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.directSpell(caster),
                    Spell.CORE_SELF_DESTRUCT), (float) (damage * falloff));
        }
        level.m_8767_(ParticleTypes.f_123810_, caster.m_20185_(), caster.m_20186_() + 1.0D, caster.m_20189_(), 80,
                RADIUS * 0.3D, RADIUS * 0.3D, RADIUS * 0.3D, 0.3D);
        PENDING_DEATH.put(caster.m_20148_(), level.m_46467_() + AFTERGLOW_TICKS);
        return true;
    }

    public static boolean isAfterglowActive(Entity entity) {
        return entity != null && PENDING_DEATH.containsKey(entity.m_20148_());
    }

    /** Cancels a pending death; true when one was pending. */
    public static boolean cancelPendingDeath(Entity entity) {
        return entity != null && PENDING_DEATH.remove(entity.m_20148_()) != null;
    }

    /** A caster who dies before the afterglow ends has nothing left pending. */
    @SubscribeEvent
    public static void onLivingDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event == null || event.isCanceled()) return;
        PENDING_DEATH.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_DEATH.isEmpty()) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            long now = level.m_46467_();
            for (Map.Entry<UUID, Long> entry : PENDING_DEATH.entrySet()) {
                if (entry.getValue() > now) continue;
                Entity entity = level.m_8791_(entry.getKey());
                if (entity == null) continue;
                PENDING_DEATH.remove(entry.getKey());
                if (entity instanceof LivingEntity living && living.m_6084_()) living.m_6074_();
            }
        }
    }
}
