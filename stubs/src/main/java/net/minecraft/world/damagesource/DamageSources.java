// Stand-in for Minecraft's DamageSources: the level's factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;

public class DamageSources {
    private final Holder<DamageType> lightningBolt = Holder.m_205709_(new DamageType("lightningBolt", 0.1F));

    /** lightningBolt: damage from a lightning strike. */
    public DamageSource m_269548_() {
        return new DamageSource(lightningBolt);
    }
}
