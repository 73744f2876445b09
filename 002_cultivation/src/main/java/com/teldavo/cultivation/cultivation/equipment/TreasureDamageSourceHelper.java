/*
 * Builds damage sources for two custom damage types in the teldavo_cultivation namespace. The keys
 * are constants; each factory resolves its key through the level's damage-type registry at call
 * time. The resulting DamageSource uses the owner as both its direct and its causing entity.
 */
package com.teldavo.cultivation.cultivation.equipment;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class TreasureDamageSourceHelper {
    public static final ResourceKey<DamageType> FIFTH_BATCH_ABILITY = ResourceKey.m_135785_(
            Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath(
                    "teldavo_cultivation",
                    "treasure_fifth_batch_ability"));
    public static final ResourceKey<DamageType> FOUR_SYMBOLS_SECONDARY = ResourceKey.m_135785_(
            Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath(
                    "teldavo_cultivation",
                    "four_symbols_secondary"));

    private TreasureDamageSourceHelper() {
    }

    /**
     * Looks the type up on each call instead of caching a holder, so the result comes from the
     * registry of the level passed in.
     */
    public static DamageSource fifthBatchAbility(ServerLevel level, LivingEntity owner) {
        Holder<DamageType> type = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(FIFTH_BATCH_ABILITY);
        // With the owner as both direct and causing entity, the damage is attributed to the owner
        // with no projectile in between.
        return new DamageSource(type, owner, owner);
    }

    public static DamageSource fourSymbolsSecondary(ServerLevel level, LivingEntity owner) {
        Holder<DamageType> type = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(FOUR_SYMBOLS_SECONDARY);
        return new DamageSource(type, owner, owner);
    }
}
