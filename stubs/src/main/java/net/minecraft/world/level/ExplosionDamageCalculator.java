// Stand-in for Minecraft's ExplosionDamageCalculator: how an explosion's rays are slowed by blocks and which blocks it breaks.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
    /** getBlockExplosionResistance: none for air without fluid, else the block's explosion resistance */
    public Optional<Float> m_6617_(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.m_60795_() && fluid.m_76178_()) return Optional.empty();
        return Optional.of(state.m_60734_().explosionResistance());
    }

    /** shouldBlockExplode: every block the ray reaches may break */
    public boolean m_6714_(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state, float power) {
        return true;
    }
}
