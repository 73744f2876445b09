// Stand-in for Minecraft's DamageTypeTags: vanilla damage-type tags the mod reads (their members are bound by the host; named by field).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /**
     * Unlike Minecraft's DamageTypeTags, whose keys carry vanilla paths, most ids here are the
     * field names; only bypasses_cooldown, is_fire and bypasses_armor use real paths.
     */
    public static final TagKey<DamageType> f_268413_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268413_"));
    public static final TagKey<DamageType> f_268419_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268419_"));
    public static final TagKey<DamageType> f_268524_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268524_"));
    public static final TagKey<DamageType> f_268549_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268549_"));
    public static final TagKey<DamageType> f_268718_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268718_"));
    public static final TagKey<DamageType> f_268731_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268731_"));
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268738_"));
    public static final TagKey<DamageType> f_268745_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268745_"));
    public static final TagKey<DamageType> f_273918_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "bypasses_cooldown"));
    public static final TagKey<DamageType> f_276146_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_276146_"));

    private DamageTypeTags() {
    }

    /** IS_FIRE (readable name): the fire damage kinds */
    public static final TagKey<DamageType> IS_FIRE = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "is_fire"));
    public static final TagKey<DamageType> f_268490_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "bypasses_armor"));
    /** a vanilla damage-type tag (named by field; the fifth-batch treasure source must not carry it) */
    public static final TagKey<DamageType> f_268630_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268630_"));
}
