/*
 * Replaces the random source used inside Mob.finalizeSpawn for mobs marked by SealedBeastFactory,
 * so their spawn rolls come from stored data.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = Mob.class, remap = false)
public abstract class SealedTowerSpawnRandomMixin {

    /**
     * STORE with ordinal 0 targets the first RandomSource local the method stores. Both names are
     * listed because remapping is off.
     */
    @ModifyVariable(
            method = {"finalizeSpawn", "m_6518_"},
            at = @At("STORE"), ordinal = 0, remap = false)
    private RandomSource tower274$spawnRandom(RandomSource original) {
        Mob mob = (Mob) (Object) this;
        // The seed is the Seed value under the SealedTower274 tag of the mob's persistent data.
        // Unmarked mobs keep the original source.
        return SealedBeastFactory.marked(mob)
                ? RandomSource.m_216335_(mob.getPersistentData()
                .m_128469_("SealedTower274")
                .m_128454_("Seed"))
                : original;
    }

}
