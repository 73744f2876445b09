// Stand-in for Minecraft's DismountHelper: finds a spot where a rider can stand after getting off.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {
    }

    /**
     * findSafeDismountLocation: the bottom centre of pos when the block there and the one above are
     * free and the one below is not; null otherwise.
     */
    public static Vec3 m_38441_(EntityType<?> type, Level level, BlockPos pos, boolean ignoreLiquid) {
        if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()
                || level.m_8055_(pos.m_7495_()).m_60795_()) {
            return null;
        }
        return Vec3.m_82539_(pos);
    }
}
