/*
 * Hooks into LivingHurtEvent. It returns at once when the configured multiplier is effectively 1.
 * It skips client-side targets, players, and entity types in this mod's namespace. It rescales
 * only sources that the helper classifies as cultivator spell damage.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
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
 * Scales magic damage attributable to cultivator spells by the configured multiplier when the target is
 * neither a player nor an entity of this mod.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ExternalSpellDamageHandler {
    private ExternalSpellDamageHandler() {}

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLivingHurt(LivingHurtEvent event) {
        double mult = ModCommonConfig.spellDamageExternalMobMultiplier();
        // Values within 1e-9 of 1 count as 1, so an unchanged config costs almost nothing per hit.
        if (Math.abs(mult - 1.0) < 1.0e-9) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null || target.m_9236_().f_46443_) {
            return;
        }
        if (target instanceof Player) {
            return;
        }
        if (!isCultivatorSpellDamage(event.getSource())) {
            return;
        }
        // The target's registry namespace decides whether it belongs to this mod. An unregistered
        // type, with a null key, is still scaled.
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (typeId != null && "teldavo_cultivation".equals(typeId.m_135827_())) {
            return;
        }
        // Clamped at zero, so a negative multiplier removes the damage instead of healing.
        event.setAmount((float) Math.max(0.0, event.getAmount() * mult));
    }

    /**
     * Jiangshi drain counts even without a magic id. Other sources need "magic" in their message
     * id, ignoring case, plus one of three origins: a direct entity from this mod's namespace, a
     * wandering cultivator attacker, or a player attacker with the cultivation capability.
     */
    private static boolean isCultivatorSpellDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (JiangshiDrainDamage.bypasses(source)) {
            return true;
        }
        String id = source.m_19385_();
        if (id == null || !id.toLowerCase(Locale.ROOT).contains("magic")) {
            return false;
        }
        // Direct entity (e.g. a projectile) registered by this mod
        Entity direct = source.m_7640_();
        if (direct != null) {
            ResourceLocation directId = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            if (directId != null && "teldavo_cultivation".equals(directId.m_135827_())) {
                return true;
            }
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof WanderingCultivatorEntity) {
            return true;
        }
        return attacker instanceof Player player && CultivationCapability.get(player).isPresent();
    }
}
