// Stand-in for Forge's ForgeEventFactory: posts the Forge events the mod asks about and reads their answer.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /** Whether the entity may change blocks: the level's mob-griefing rule. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        return level == null || level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /** Posts ProjectileImpactEvent; true when a handler canceled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray));
    }
}
