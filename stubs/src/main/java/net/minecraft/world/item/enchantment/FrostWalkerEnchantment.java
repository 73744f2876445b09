// Stand-in for Minecraft's FrostWalkerEnchantment: freezing water under a walker (no world change here).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class FrostWalkerEnchantment {
    /** onEntityMoved: would freeze the water around pos in the radius; the stand-in world has no water to freeze. */
    public static void m_45018_(LivingEntity entity, Level level, BlockPos pos, int radius) {
    }
}
