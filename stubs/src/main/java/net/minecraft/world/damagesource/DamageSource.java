// Stand-in for Minecraft's DamageSource: the type of a hit, the entity that dealt it directly and the one behind it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    /** getDirectEntity: the entity that hit (the projectile, for a shot). */
    public Entity m_7640_() {
        return directEntity;
    }

    /** getEntity: the entity responsible (the shooter, for a shot). */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** typeHolder */
    public Holder<DamageType> m_269150_() {
        return type;
    }

    /** getMsgId */
    public String m_19385_() {
        return type.m_203334_().msgId();
    }

    /** is(tag): whether this damage's type is in the tag. */
    public boolean m_269533_(net.minecraft.tags.TagKey<DamageType> tag) {
        return type != null && type.m_203656_(tag);
    }

    /** is(key): whether this damage's type is the one registered under the key. */
    public boolean m_276093_(net.minecraft.resources.ResourceKey<DamageType> key) {
        return type != null && type.m_203565_(key);
    }

    /** getSourcePosition: where the damage came from (the hitting entity's position; null when none) */
    public net.minecraft.world.phys.Vec3 m_7270_() {
        Entity direct = m_7640_();
        return direct == null ? null : direct.m_20182_();
    }

    /** getEntity (readable name) */
    public Entity getEntity() {
        return m_7639_();
    }

    /** getSourcePosition (readable name) */
    public net.minecraft.world.phys.Vec3 getSourcePosition() {
        return m_7270_();
    }

    /** is(tag) (readable name) */
    public boolean is(net.minecraft.tags.TagKey<DamageType> tag) {
        return m_269533_(tag);
    }

    /** is(key) (readable name) */
    public boolean is(net.minecraft.resources.ResourceKey<DamageType> key) {
        return m_276093_(key);
    }
}
