// Stand-in for Forge's ForgeHooks: the static hooks the game calls to fire Forge events.
package net.minecraftforge.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class ForgeHooks {
    /** onLivingHurt: fires LivingHurtEvent; the amount after listeners, or 0 when one cancelled it */
    public static float onLivingHurt(LivingEntity entity, DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, source, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
    }

    /** onLivingAttack: fires LivingAttackEvent; false when a listener canceled the attack */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource source, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(entity, source, amount));
    }

    /** onLivingDrops: fires LivingDropsEvent over the drops; true when a listener canceled the dropping */
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source,
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops, int lootingLevel, boolean recentlyHit) {
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(entity, source, drops));
    }

    /** onTravelToDimension: fires EntityTravelToDimensionEvent; false when a listener canceled the trip */
    public static boolean onTravelToDimension(net.minecraft.world.entity.Entity entity,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return !MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(entity, dimension));
    }

    /**
     * onPlayerTossEvent: the player throws the stack: an item entity in front of them, handed to ItemTossEvent
     * listeners first; null when one canceled the toss (nothing enters the level) or the stack is empty.
     */
    public static net.minecraft.world.entity.item.ItemEntity onPlayerTossEvent(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.item.ItemStack item, boolean includeName) {
        if (player == null || item.m_41619_()) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity entity = new net.minecraft.world.entity.item.ItemEntity(player.m_9236_(),
                player.m_20185_(), player.m_20188_() - 0.3D, player.m_20189_(), item);
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.item.ItemTossEvent(entity, player))) {
            return null;
        }
        player.m_9236_().m_7967_(entity);
        return entity;
    }

    /** onCropsGrowPre: whether the crop grows this time (no listener here changes the game's own answer) */
    public static boolean onCropsGrowPre(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, boolean def) {
        return def;
    }

    /** onCropsGrowPost: the crop grew (nothing listens here) */
    public static void onCropsGrowPost(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
    }

    /** onLivingDeath: fires LivingDeathEvent; true when a listener canceled the death */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(entity, source));
    }
}
