/*
 * Holds constant identifiers for the mod's dimensions, all in the teldavo_cultivation namespace.
 * Level keys go into the dimension registry and DimensionType keys into the dimension type
 * registry. Where a level has a type key or an effects id, all of them share the same path, such
 * as difu or inner_world. Keys in different registries stay distinct even with equal paths. The
 * effects values are bare ResourceLocations rather than ResourceKeys, so they are tied to no
 * registry.
 */
package com.teldavo.cultivation.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** 模组使用的维度键。 */
public final class ModDimensions {

    /** 地府世界。*/
    public static final ResourceKey<Level> DIFU = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("teldavo_cultivation", "difu")
    );

    /** 地府维度类型。*/
    public static final ResourceKey<DimensionType> DIFU_TYPE = ResourceKey.m_135785_(
            Registries.f_256787_,
            new ResourceLocation("teldavo_cultivation", "difu")
    );

    /** 内界。*/
    public static final ResourceKey<Level> INNER_WORLD = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("teldavo_cultivation", "inner_world")
    );

    /**
     * Dimension type key for the inner world; it shares the path of INNER_WORLD but lives in the
     * type registry.
     */
    public static final ResourceKey<DimensionType> INNER_WORLD_TYPE = ResourceKey.m_135785_(
            Registries.f_256787_,
            new ResourceLocation("teldavo_cultivation", "inner_world")
    );

    /** 内界维度视觉效果。*/
    public static final ResourceLocation INNER_WORLD_EFFECTS = new ResourceLocation(
            "teldavo_cultivation", "inner_world"
    );

    /** 小洞天。*/
    public static final ResourceKey<Level> SMALL_DONGTIAN = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("teldavo_cultivation", "small_dongtian")
    );

    /** 小洞天维度视觉效果。*/
    public static final ResourceLocation SMALL_DONGTIAN_EFFECTS = new ResourceLocation(
            "teldavo_cultivation", "small_dongtian"
    );

    /**
     * Level key for the battle_history dimension; no type key or effects id is declared for it in
     * this class.
     */
    public static final ResourceKey<Level> BATTLE_HISTORY = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("teldavo_cultivation", "battle_history")
    );

    /**
     * Level key for the mojie dimension; its visual effects use the matching MOJIE_EFFECTS id.
     */
    public static final ResourceKey<Level> MOJIE = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("teldavo_cultivation", "mojie")
    );

    /**
     * A plain id with the same path as the MOJIE level key, used for the mojie dimension's visual
     * effects.
     */
    public static final ResourceLocation MOJIE_EFFECTS = new ResourceLocation(
            "teldavo_cultivation", "mojie"
    );

    /**
     * Level key for the sect arena dimension; it has only a level key here.
     */
    public static final ResourceKey<Level> SECT_ARENA = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("teldavo_cultivation", "sect_arena")
    );

    /**
     * This level uses the teldavo_cultivation namespace, while the lingjie creative tab uses
     * teldavo_lingjie.
     */
    public static final ResourceKey<Level> LINGJIE = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("teldavo_cultivation", "lingjie")
    );

    /**
     * Never instantiated; all members are static constants.
     */
    private ModDimensions() {
        // 工具类
    }
}
