/*
 * Scales cultivator spell damage by a config multiplier on LivingHurtEvent at NORMAL priority, but
 * only against entities that are neither players nor types from the teldavo_cultivation namespace.
 * A hit counts as cultivator spell damage when its message id contains "magic" and either its
 * direct entity's type is from that namespace, or its attacker is a WanderingCultivatorEntity or a
 * player with the cultivation capability.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Applies {@link ModCommonConfig#spellDamageExternalMobMultiplier()} to cultivator
 * spell damage when the target is <em>not</em> another mod mob ({@code teldavo_cultivation}
 * namespace) and <em>not</em> a player.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ExternalSpellDamageHandler {

    private ExternalSpellDamageHandler() {}

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLivingHurt(LivingHurtEvent event) {
        double mult = ModCommonConfig.spellDamageExternalMobMultiplier();
        // A multiplier within 1e-9 of 1.0 would change nothing, so the handler returns before
        // doing any registry lookups.
        if (Math.abs(mult - 1.0) < 1e-9) return;

        LivingEntity target = event.getEntity();
        // Null targets, targets whose level has f_46443_ set, and players are never scaled.
        if (target == null || target.m_9236_().f_46443_) return;
        if (target instanceof Player) return;

        if (!isCultivatorSpellDamage(event.getSource())) return;

        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A target whose type has no registry key is not treated as a mod mob and is still scaled.
        if (typeId != null && "teldavo_cultivation".equals(typeId.m_135827_())) return;

        // With a multiplier of 0.5, 12 damage becomes 6; Math.max clamps a negative product to 0.
        event.setAmount((float) Math.max(0.0, event.getAmount() * mult));
    }

    private static boolean isCultivatorSpellDamage(DamageSource src) {
        if (src == null) return false;

        String id = src.m_19385_();
        // The match is case-insensitive through Locale.ROOT, and a null id is rejected.
        if (id == null || !id.toLowerCase(Locale.ROOT).contains("magic")) return false;

        Entity direct = src.m_7640_();
        // A direct entity from the mod namespace is enough on its own, whoever the attacker is.
        if (direct != null) {
            ResourceLocation projectileId = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            if (projectileId != null && "teldavo_cultivation".equals(projectileId.m_135827_())) {
                return true;
            }
        }

        Entity attacker = src.m_7639_();
        if (attacker instanceof WanderingCultivatorEntity) return true;
        if (attacker instanceof Player player) {
            return CultivationCapability.get(player).isPresent();
        }
        return false;
    }
}
