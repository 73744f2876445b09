// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types the mod names (named by field).
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /**
     * Each key's path here is its own field name, unlike Minecraft, whose damage-type keys use the
     * type's name (as on_fire does below), so these keys won't match ids read from game data.
     */
    public static final ResourceKey<DamageType> f_268434_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268434_"));
    public static final ResourceKey<DamageType> f_268441_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268441_"));
    public static final ResourceKey<DamageType> f_268444_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268444_"));
    public static final ResourceKey<DamageType> f_268450_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268450_"));
    public static final ResourceKey<DamageType> f_268464_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268464_"));
    public static final ResourceKey<DamageType> f_268468_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268468_"));
    public static final ResourceKey<DamageType> f_268469_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268469_"));
    public static final ResourceKey<DamageType> f_268493_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268493_"));
    public static final ResourceKey<DamageType> f_268511_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268511_"));
    public static final ResourceKey<DamageType> f_268515_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268515_"));
    public static final ResourceKey<DamageType> f_268530_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268530_"));
    public static final ResourceKey<DamageType> f_268546_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268546_"));
    public static final ResourceKey<DamageType> f_268556_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268556_"));
    public static final ResourceKey<DamageType> f_268566_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268566_"));
    public static final ResourceKey<DamageType> f_268585_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268585_"));
    public static final ResourceKey<DamageType> f_268612_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268612_"));
    public static final ResourceKey<DamageType> f_268631_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268631_"));
    public static final ResourceKey<DamageType> f_268669_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268669_"));
    public static final ResourceKey<DamageType> f_268671_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268671_"));
    public static final ResourceKey<DamageType> f_268684_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268684_"));
    public static final ResourceKey<DamageType> f_268722_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268722_"));
    public static final ResourceKey<DamageType> f_268724_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268724_"));
    public static final ResourceKey<DamageType> f_268739_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268739_"));
    public static final ResourceKey<DamageType> f_286979_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "f_286979_"));

    private DamageTypes() {
    }

    /** ON_FIRE (readable name): burning while on fire */
    public static final ResourceKey<DamageType> ON_FIRE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "on_fire"));
}
