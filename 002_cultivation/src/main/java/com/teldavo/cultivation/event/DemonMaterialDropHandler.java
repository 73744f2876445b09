/*
 * Adds extra material drops to qualifying mobs killed by a living attacker, and strips retired
 * elite markers and attribute modifiers from living entities loaded from disk. onLivingDrops first
 * checks the drop rules and resolves the attacker through summon ownership. It then commits the
 * victim so it cannot roll twice, rolls rewards, boosts stack counts for Spirit Seizing wearers
 * and appends the items to the event's drop list. onEntityJoin removes four fixed-UUID modifiers
 * and caps health only after DemonMaterialDropRules reports that legacy markers were cleared.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.network.EquipmentProcVisualPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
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

/**
 * 在战利品事件中为妖兽追加材料掉落，并在实体从存档加载时清理旧版精英标记。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonMaterialDropHandler {

    /**
     * These fixed UUIDs must match the ones the retired material layer used, because removal below
     * matches by UUID alone.
     */
    private static final UUID LEGACY_HEALTH_MODIFIER_ID =
            UUID.fromString("3fc550e6-d21d-4d78-a803-c480ba0fed25");
    private static final UUID LEGACY_ATTACK_MODIFIER_ID =
            UUID.fromString("f44f0734-398c-44d2-940a-4eec677ee68e");
    private static final UUID LEGACY_ARMOR_MODIFIER_ID =
            UUID.fromString("38aab88b-96cf-4fc8-aa16-48e21d9997cc");
    private static final UUID LEGACY_KNOCKBACK_MODIFIER_ID =
            UUID.fromString("e4f5c77a-2bdf-4b66-a645-e32a23d80148");

    private DemonMaterialDropHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Fresh spawns, client-side levels and non-living entities are skipped, so only living
        // entities restored from a save on the server are cleaned.
        if (!(event.getEntity() instanceof LivingEntity living)
                || event.getLevel().m_5776_()
                || !event.loadedFromDisk()) {
            return;
        }
        // A false result means nothing needed cleaning, so the attributes are left alone.
        if (!DemonMaterialDropRules.clearLegacyEliteMarkers(living)) {
            return;
        }
        living.m_146915_(false);

        // Remove only the modifier ids created by the retired material layer; other modifiers remain untouched.
        removeLegacyModifier(living, Attributes.f_22276_, LEGACY_HEALTH_MODIFIER_ID);
        removeLegacyModifier(living, Attributes.f_22281_, LEGACY_ATTACK_MODIFIER_ID);
        removeLegacyModifier(living, Attributes.f_22284_, LEGACY_ARMOR_MODIFIER_ID);
        removeLegacyModifier(living, Attributes.f_22278_, LEGACY_KNOCKBACK_MODIFIER_ID);
        // Removing the health modifier can lower the maximum below current health, so health is
        // capped at the new maximum.
        if (living.m_21223_() > living.m_21233_()) {
            living.m_21153_(living.m_21233_());
        }
    }

    /**
     * Lowest priority makes this run after the other subscribers to the same drops event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        // Exits off the server level, when the game rule checked here is off, when the victim
        // cannot yield materials, or when its drops were already committed.
        if (!(victim.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46135_)
                || !DemonMaterialDropRules.isPotentialMaterialSource(victim)
                || DemonMaterialDropRules.areDropsCommitted(victim)) {
            return;
        }

        Entity directDamageActor = SoulStateHandler.resolveDamageActor(event.getSource());
        LivingEntity attacker = SummonOwnerRules.rulingActor(directDamageActor, level);
        // With no resolved attacker, or with a victim credited with its own death, no materials
        // drop and the victim stays uncommitted.
        if (attacker == null || attacker == victim) {
            return;
        }
        // Committing before the roll makes any repeated drops event for this victim return early
        // at the check above.
        DemonMaterialDropRules.commitDrops(victim);

        // The set flag both shapes the roll and, through its tier multiplier, enlarges the counts
        // below.
        boolean spiritSeizing = EquipmentOwnerRules.canUseOrdinaryEquipment(attacker)
                && EquipmentSetService.hasSet(attacker, EquipmentSet.SPIRIT_SEIZING, 2);
        DemonMaterialDropRules.DropRollResult result = DemonMaterialDropRules.rollDeathRewards(
                victim,
                event.getLootingLevel(),
                victim.m_217043_(),
                spiritSeizing);
        List<ItemStack> rolledDrops = result.drops();
        if (rolledDrops.isEmpty()) {
            return;
        }

        double spiritSeizingMultiplier = spiritSeizing
                ? EquipmentSetService.tierEffectMultiplier(attacker, EquipmentSet.SPIRIT_SEIZING)
                : 1.0D;
        for (ItemStack stack : rolledDrops) {
            if (stack.m_41619_()) {
                continue;
            }
            // Example: 3 items with multiplier 1.5 give 4.5, which rounds to 5, and a max stack of
            // 64 keeps it at 5.
            if (spiritSeizingMultiplier > 1.0D) {
                // The boosted count never drops below the rolled count and never exceeds the max stack size.
                stack.m_41764_(Math.min(
                        stack.m_41741_(),
                        Math.max(
                                stack.m_41613_(),
                                (int) Math.round(stack.m_41613_() * spiritSeizingMultiplier))));
            }
            // Items spawn at the victim's X and Z at half its height, and they join the event's
            // list rather than being added to the level directly.
            ItemEntity itemEntity = new ItemEntity(
                    level,
                    victim.m_20185_(),
                    victim.m_20227_(0.5D),
                    victim.m_20189_(),
                    stack);
            itemEntity.m_32060_();
            event.getDrops().add(itemEntity);
        }
        // Particles and sound play once per kill whenever the roll returned any stack. The 18
        // particles spread over 40 % of the width and 30 % of the height.
        level.m_8767_(
                ParticleTypes.f_123809_,
                victim.m_20185_(),
                victim.m_20227_(0.55D),
                victim.m_20189_(),
                18,
                victim.m_20205_() * 0.4D,
                victim.m_20206_() * 0.3D,
                victim.m_20205_() * 0.4D,
                0.08D);
        // Pitch ranges from 0.72 up to 0.90, taken from the victim's random source.
        level.m_5594_(
                null,
                victim.m_20183_(),
                SoundEvents.f_144243_,
                SoundSource.HOSTILE,
                0.7F,
                0.72F + victim.m_217043_().m_188501_() * 0.18F);
        // The proc visual is sent only when the roll says the set itself caused a drop, not merely
        // whenever the attacker wore the set.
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

    /**
     * When the entity has no instance for the attribute, nothing happens; otherwise the modifier
     * with that UUID is removed.
     */
    private static void removeLegacyModifier(LivingEntity living, Attribute attribute, UUID id) {
        AttributeInstance instance = living.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }
}
