// Stand-in for Minecraft's ThrownTrident: a thrown trident.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    /** The trident's entity type (the stand-in keeps it here; no part names it). */
    static final EntityType<ThrownTrident> TYPE = new EntityType<>(ThrownTrident::new);

    private net.minecraft.world.item.ItemStack tridentItem = net.minecraft.world.item.ItemStack.f_41583_;

    /** (level, owner, stack): a trident thrown by the owner, from just below its eyes. */
    public ThrownTrident(Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack stack) {
        this(TYPE, level);
        m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1D, owner.m_20189_());
        m_5602_(owner);
        this.tridentItem = stack.m_41777_();
    }

    /** dealtDamage: the trident has hit and now only returns */
    public boolean f_37556_;
    /** clientSideReturnTridentTickCount */
    public int f_37557_;
}
