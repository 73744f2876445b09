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
        net.minecraftforge.event.entity.EntityMobGriefingEvent event = new net.minecraftforge.event.entity.EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) {
            return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        }
        return level == null || level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /** Posts ProjectileImpactEvent; true when a handler canceled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray));
    }

    /**
     * onApplyBonemeal: fires BonemealEvent; -1 when a listener canceled the use, 1 when one allowed it (it did
     * the growing), 0 for the game's own bone meal step.
     */
    public static int onApplyBonemeal(net.minecraft.world.entity.player.Player player, Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.item.ItemStack stack) {
        net.minecraftforge.event.entity.player.BonemealEvent event =
                new net.minecraftforge.event.entity.player.BonemealEvent(player, level, pos, state, stack);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return -1;
        }
        return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW ? 1 : 0;
    }

    /** onBlockPlace: fires BlockEvent.EntityPlaceEvent for the placed block; true when a listener canceled the placing */
    public static boolean onBlockPlace(Entity entity, net.minecraftforge.common.util.BlockSnapshot snapshot, net.minecraft.core.Direction direction) {
        net.minecraft.world.level.block.state.BlockState placed = snapshot.getLevel().m_8055_(snapshot.getPos());
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(snapshot.getLevel(), snapshot.getPos(), placed, entity));
    }

    /** onEntityTeleportCommand: posts the command-teleport event and hands it back (canceled or not) */
    public static net.minecraftforge.event.entity.EntityTeleportEvent.TeleportCommand onEntityTeleportCommand(Entity entity,
            double targetX, double targetY, double targetZ) {
        net.minecraftforge.event.entity.EntityTeleportEvent.TeleportCommand event =
                new net.minecraftforge.event.entity.EntityTeleportEvent.TeleportCommand(entity, targetX, targetY, targetZ);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** getMaxSpawnPackSize: how many of the mob spawn together naturally (Forge lets mods change it; nothing does here) */
    public static int getMaxSpawnPackSize(net.minecraft.world.entity.Mob mob) {
        return mob.m_5792_();
    }

    /** Posts EntityStruckByLightningEvent; true when a handler canceled the strike on the entity. */
    public static boolean onEntityStruckByLightning(Entity entity, net.minecraft.world.entity.LightningBolt bolt) {
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityStruckByLightningEvent(entity, bolt));
    }
}
