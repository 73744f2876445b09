/*
 * Decides whether an effect from a maid-owned source should spare a target that the maid counts as
 * friendly.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.event.CombatAttackerResolver;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

/** Maid-specific shared direct/area ownership: whether a maid-owned source spares a friendly target. */
public final class MaidFriendlyEffects {
    private MaidFriendlyEffects() {
    }

    /**
     * The actor starts as the source if it is living, is replaced by a living projectile owner or
     * a cloud owner, and finally by CombatAttackerResolver's non-null result on a server; only a
     * maid actor other than the target, which MaidCultivationAccess.friendly accepts, yields true.
     */
    public static boolean protects(Entity source, LivingEntity target) {
        if (source == null || target == null) return false;
        LivingEntity actor = source instanceof LivingEntity livingSource ? livingSource : null;
        if (source instanceof Projectile projectile
                && projectile.m_19749_() instanceof LivingEntity projectileOwner) actor = projectileOwner;
        if (source instanceof AreaEffectCloud cloud && cloud.m_19749_() != null)
            actor = cloud.m_19749_();
        if (target.m_9236_() instanceof ServerLevel level) {
            LivingEntity resolved = CombatAttackerResolver.resolve(level, source);
            if (resolved != null) actor = resolved;
        }
        return actor != null && actor != target && MaidCultivationAccess.find(actor) != null
                && MaidCultivationAccess.friendly(actor, target);
    }
}
