/*
 * Handles two entity events. For living entities loaded from disk, elite markers are cleared and
 * the four modifiers those markers added are removed. When a potential material source dies, its
 * demon material rewards are rolled once and added as drop entities. The roll depends on the
 * looting level and on whether the ruling attacker wears at least two SPIRIT_SEIZING pieces, and
 * that set also scales stack sizes. A commit marker on the victim stops a second run.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.network.EquipmentProcVisualPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonMaterialDropHandler {
    /**
     * Fixed ids, so only the modifiers added under these ids are removed, not other modifiers on
     * the same attributes.
     */
    private static final UUID LEGACY_HEALTH_MODIFIER_ID = UUID.fromString("3fc550e6-d21d-4d78-a803-c480ba0fed25");
    private static final UUID LEGACY_ATTACK_MODIFIER_ID = UUID.fromString("f44f0734-398c-44d2-940a-4eec677ee68e");
    private static final UUID LEGACY_ARMOR_MODIFIER_ID = UUID.fromString("38aab88b-96cf-4fc8-aa16-48e21d9997cc");
    private static final UUID LEGACY_KNOCKBACK_MODIFIER_ID = UUID.fromString("e4f5c77a-2bdf-4b66-a645-e32a23d80148");

    private DemonMaterialDropHandler() {
    }

    // Strips elite markers and attribute modifiers left on entities saved by older versions.
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        // Only server-side loads from disk are processed; newly spawned entities carry no old
        // markers.
        if (event.getLevel().m_5776_() || !event.loadedFromDisk()) return;
        // Nothing is changed unless markers were actually present and cleared.
        if (!DemonMaterialDropRules.clearLegacyEliteMarkers(entity)) return;
        entity.m_146915_(false);
        removeLegacyModifier(entity, Attributes.f_22276_, LEGACY_HEALTH_MODIFIER_ID);
        removeLegacyModifier(entity, Attributes.f_22281_, LEGACY_ATTACK_MODIFIER_ID);
        removeLegacyModifier(entity, Attributes.f_22284_, LEGACY_ARMOR_MODIFIER_ID);
        removeLegacyModifier(entity, Attributes.f_22278_, LEGACY_KNOCKBACK_MODIFIER_ID);
        // With the health modifier gone, the max can drop below current health, so health is
        // clamped to the new max.
        if (entity.m_21223_() > entity.m_21233_()) {
            entity.m_21153_(entity.m_21233_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        // No rewards are rolled when this game rule is off.
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        if (!DemonMaterialDropRules.isPotentialMaterialSource(victim)
                || DemonMaterialDropRules.areDropsCommitted(victim)) return;

        // The damage actor is resolved through SummonOwnerRules.rulingActor, so a summon's kill
        // can count for the actor that function returns.
        LivingEntity attacker = SummonOwnerRules.rulingActor(
                SoulStateHandler.resolveDamageActor(event.getSource()),
                level);
        if (attacker == null || attacker == victim) return;

        // Committed before rolling, so the victim cannot roll twice even when the roll yields
        // nothing.
        DemonMaterialDropRules.commitDrops(victim);
        boolean spiritSeizing = EquipmentOwnerRules.canUseOrdinaryEquipment(attacker)
                && EquipmentSetService.hasSet(attacker, EquipmentSet.SPIRIT_SEIZING, 2);
        DemonMaterialDropRules.DropRollResult result = DemonMaterialDropRules.rollDeathRewards(
                victim,
                event.getLootingLevel(),
                victim.m_217043_(),
                spiritSeizing);
        List<ItemStack> rolled = WorldNaturalLoot.deathDrops(victim, result.drops());
        if (rolled.isEmpty()) return;

        double spiritSeizingMultiplier = spiritSeizing
                ? EquipmentSetService.tierEffectMultiplier(attacker, EquipmentSet.SPIRIT_SEIZING)
                : 1.0;
        for (ItemStack stack : rolled) {
            if (stack.m_41619_()) continue;
            // Counts never shrink and never exceed the max stack size: 3 items at 1.5 become
            // round(4.5) = 5, capped at 64 or 16 as the item allows.
            if (spiritSeizingMultiplier > 1.0) {
                stack.m_41764_(Math.min(
                        stack.m_41741_(),
                        Math.max(
                                stack.m_41613_(),
                                (int) Math.round(stack.m_41613_() * spiritSeizingMultiplier))));
            }
            // Spawned at mid-height with the default pickup delay and added to the event's drop
            // list, not into the world directly.
            ItemEntity item = new ItemEntity(
                    level,
                    victim.m_20185_(),
                    victim.m_20227_(0.5),
                    victim.m_20189_(),
                    stack);
            item.m_32060_();
            event.getDrops().add(item);
        }
        // The particles and sound play only when at least one stack was rolled; the pitch falls
        // between 0.72 and 0.90.
        level.m_8767_(
                ParticleTypes.f_123809_,
                victim.m_20185_(), victim.m_20227_(0.55), victim.m_20189_(),
                18, victim.m_20205_() * 0.4, victim.m_20206_() * 0.3, victim.m_20205_() * 0.4, 0.08);
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_144243_,
                SoundSource.HOSTILE, 0.7F, 0.72F + victim.m_217043_().m_188501_() * 0.18F);

        // The proc visual is sent only when the roll reports that the set itself caused a drop,
        // not just whenever the set is worn.
        if (result.spiritSeizingCausedDrop()) {
            ItemStack source = EquipmentSetService.firstSetSource(attacker, EquipmentSet.SPIRIT_SEIZING);
            EquipmentProcVisualPacket.send(
                    attacker,
                    victim,
                    source,
                    EquipmentProcVisualPacket.VisualStyle.SPIRIT_SEIZING,
                    28);
        }
    }

    private static void removeLegacyModifier(
            LivingEntity entity,
            Attribute attribute,
            UUID id) {
        // Attributes the entity lacks are skipped.
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) instance.m_22120_(id);
    }
}
