// Stand-in for Minecraft's DamageSources: the level's factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;

public class DamageSources {
    private final Holder<DamageType> lightningBolt = Holder.m_205709_(new DamageType("lightningBolt", 0.1F));

    /** lightningBolt: damage from a lightning strike. */
    public DamageSource m_269548_() {
        return new DamageSource(lightningBolt);
    }

    private final Holder<DamageType> mobAttack = Holder.m_205709_(new DamageType("mob", 0.1F));

    /** mobAttack (readable name): damage dealt by a mob's attack. */
    public DamageSource mobAttack(net.minecraft.world.entity.LivingEntity mob) {
        return new DamageSource(mobAttack, mob);
    }

    private final Holder<DamageType> indirectMagic = Holder.m_205709_(new DamageType("indirectMagic", 0.0F));

    /** indirectMagic(direct, causing): magic damage carried by one entity on behalf of another (spells). */
    public DamageSource m_269104_(net.minecraft.world.entity.Entity direct, net.minecraft.world.entity.Entity causing) {
        return new DamageSource(indirectMagic, direct, causing);
    }
}
