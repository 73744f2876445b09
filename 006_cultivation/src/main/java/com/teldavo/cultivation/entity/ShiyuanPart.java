/*
 * Serves as an extra hitbox for ShiyuanGuyanEntity whose size is its width and height times a
 * scale. Damage goes to the parent, and the part can be picked only while the parent is alive. It
 * keeps no synced or saved data and is never saved.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/** Hitbox part that forwards damage and picking to its parent. */
public final class ShiyuanPart extends PartEntity<ShiyuanGuyanEntity> {
    private final float width, height; private float scale=1f;
    public ShiyuanPart(ShiyuanGuyanEntity parent, float width, float height) { super(parent); this.width=width; this.height=height; m_6210_(); }
    public void update(Vec3 center, float scale) {
        // Size is recalculated only when the scale changes.
        if (this.scale!=scale) { this.scale=scale; m_6210_(); }
        // The old position is stored as the previous one before moving, so the part's motion
        // interpolates smoothly.
        this.f_19854_=m_20185_(); this.f_19855_=m_20186_(); this.f_19856_=m_20189_();
        // `center` is the middle of the box, so the base sits half the scaled height lower; height
        // 2 at scale 1.5 puts it 1.5 below.
        m_6034_(center.f_82479_,center.f_82480_-height*scale/2f,center.f_82481_);
    }
    @Override public EntityDimensions m_6972_(Pose pose){ return EntityDimensions.m_20395_(width*scale,height*scale); }
    @Override protected void m_8097_(){}
    @Override protected void m_7378_(CompoundTag tag){}
    @Override protected void m_7380_(CompoundTag tag){}
    @Override public boolean m_6087_(){ return getParent().m_6084_(); }
    @Override public boolean m_6469_(DamageSource source,float amount){ return getParent().m_6469_(source,amount); }
    /**
     * The part counts as its parent in identity checks.
     */
    @Override public boolean m_7306_(Entity entity){ return this==entity || getParent()==entity; }
    @Override public boolean m_142391_(){return false;}
}
