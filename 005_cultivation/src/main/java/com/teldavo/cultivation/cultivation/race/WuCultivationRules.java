/*
 * Resolves cultivation data and Wu-race bonuses for any living entity, whether it is a player, a
 * maid or a wandering cultivator NPC. data() is the shared lookup that every other query starts
 * from: players go through the capability, other entities through MaidCultivationAccess. When it
 * yields null, most queries fall back to WanderingCultivatorEntity fields, and otherwise to
 * neutral defaults such as the COMMON bloodline, a multiplier of 1.0 or zero. state() hands out a
 * per-entity CompoundTag, taken from CultivationData when present and otherwise kept in the
 * entity's persistent data under STATE_KEY.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class WuCultivationRules {
    /**
     * Added only on axis 1, by both attribute-bonus methods.
     */
    public static final int POWER_LAW_BONE_BONUS = 1000;
    /**
     * Added on either axis whenever the Eight-Nine art counts as equipped, regardless of race.
     */
    public static final int EIGHT_NINE_ATTRIBUTE_BONUS = 50;
    public static final int BATTLE_EXPIRY_TICKS = 6_000;
    public static final int EIGHT_NINE_REVIVE_COOLDOWN = 6_000;
    public static final int EIGHT_NINE_INVULNERABLE_TICKS = 200;
    public static final double EARTH_RECOVERY_FRACTION = 0.10;
    public static final double EARTH_INCOMING_SPELL_MULTIPLIER = 0.70;
    public static final double EIGHT_NINE_FIVE_ELEMENT_MULTIPLIER = 0.10;

    /**
     * Used only for entities without CultivationData, such as wandering NPCs.
     */
    public static final String STATE_KEY = "TeldavoWuCultivation";

    private WuCultivationRules() {
    }

    /**
     * On a ServerLevel the time is read through that level's m_7654_().m_129783_() chain; on any
     * other level it is read from the entity's own level directly.
     */
    public static long serverTime(LivingEntity entity) {
        return entity.m_9236_() instanceof ServerLevel level
                ? level.m_7654_().m_129783_().m_46467_()
                : entity.m_9236_().m_46467_();
    }

    /**
     * Returns null for a null entity, for a player whose capability is absent, and for a
     * non-player that MaidCultivationAccess does not find. Players never go through the maid
     * lookup.
     */
    public static CultivationData data(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        MaidCultivationState maid = entity == null ? null : MaidCultivationAccess.find(entity);
        return maid == null ? null : maid.data();
    }

    /**
     * A race stored in CultivationData takes precedence; the NPC's own race is consulted only when
     * there is no data.
     */
    public static boolean isWu(@Nullable LivingEntity entity) {
        CultivationData data = data(entity);
        return data != null
                ? data.getRace() == Race.WU
                : entity instanceof WanderingCultivatorEntity npc && npc.race() == Race.WU;
    }

    public static WuBloodline bloodline(LivingEntity entity) {
        CultivationData data = data(entity);
        return data != null
                ? data.getWuBloodline()
                : entity instanceof WanderingCultivatorEntity npc
                        ? npc.getWuBloodline()
                        : WuBloodline.COMMON;
    }

    /**
     * The cast is sound here: when data is null, isWu can only have returned true for a
     * WanderingCultivatorEntity.
     */
    public static boolean hasEarthOrigin(LivingEntity entity) {
        if (!isWu(entity)) {
            return false;
        }
        CultivationData data = data(entity);
        InnateOrigin origin = data != null
                ? data.getInnateOrigin()
                : ((WanderingCultivatorEntity) entity).getInnateOrigin();
        return origin == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE;
    }

    /**
     * An NPC in soul state never counts. The data path checks only whether the technique is
     * equipped.
     */
    public static boolean hasEightNine(LivingEntity entity) {
        CultivationData data = data(entity);
        if (data != null) {
            return data.isTechniqueEquipped(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
        }
        return entity instanceof WanderingCultivatorEntity npc
                && !npc.isNpcSoulState()
                && npc.getEquippedTechniqueIds().contains(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
    }

    public static boolean hasPowerLaw(LivingEntity entity) {
        CultivationData data = data(entity);
        return data != null
                ? data.isSpellUsable(Spell.POWER_LAW)
                : entity instanceof WanderingCultivatorEntity npc
                        && !npc.isNpcSoulState()
                        && npc.getSpellIds().contains(Spell.POWER_LAW.id());
    }

    /**
     * Only axes 0 and 1 are accepted, and soul state yields 0. The sum is built in a long and then
     * clamped to Integer.MAX_VALUE. For example, a Wu with bloodline bonus 20, battle bonus 5,
     * Eight-Nine equipped and Power Law usable gets 20+5+50 = 75 on axis 0 and 75+1000 = 1075 on
     * axis 1. A non-Wu can still collect the 50 and the 1000.
     */
    public static int playerAttributeBonus(CultivationData data, int axis) {
        if (data == null || axis < 0 || axis > 1 || data.isSoulState()) {
            return 0;
        }
        long bonus = data.getRace() == Race.WU
                ? (long) data.getWuBloodline().attributeBonus() + data.getWuBattleBonus()
                : 0L;
        if (data.isTechniqueEquipped(Technique.EIGHT_NINE_MYSTERIOUS_ART.id())) {
            bonus += EIGHT_NINE_ATTRIBUTE_BONUS;
        }
        if (axis == 1 && data.isSpellUsable(Spell.POWER_LAW)) {
            bonus += POWER_LAW_BONE_BONUS;
        }
        return (int) Math.min(Integer.MAX_VALUE, bonus);
    }

    /**
     * Mirrors playerAttributeBonus, but goes through hasEightNine and hasPowerLaw so that the
     * NPC's soul-state and equipped-list checks apply.
     */
    public static int npcAttributeBonus(WanderingCultivatorEntity npc, int axis) {
        if (npc == null || axis < 0 || axis > 1 || npc.isNpcSoulState()) {
            return 0;
        }
        long bonus = npc.race() == Race.WU
                ? (long) npc.getWuBloodline().attributeBonus() + npc.getWuBattleBonus()
                : 0L;
        if (hasEightNine(npc)) {
            bonus += EIGHT_NINE_ATTRIBUTE_BONUS;
        }
        if (axis == 1 && hasPowerLaw(npc)) {
            bonus += POWER_LAW_BONE_BONUS;
        }
        return (int) Math.min(Integer.MAX_VALUE, bonus);
    }

    /**
     * This overload sees only data; the entity overload below also covers NPCs through isWu and
     * bloodline.
     */
    public static double maxQiMultiplier(CultivationData data) {
        return data != null && data.getRace() == Race.WU
                ? data.getWuBloodline().maxQiMultiplier()
                : 1.0;
    }

    public static double maxQiMultiplier(LivingEntity entity) {
        return isWu(entity) ? bloodline(entity).maxQiMultiplier() : 1.0;
    }

    public static double outgoingSpellMultiplier(LivingEntity entity) {
        return isWu(entity) ? bloodline(entity).outgoingSpellMultiplier() : 1.0;
    }

    /**
     * For NPCs the value is element 1 of the effective zhenyuan attribute array; any other entity
     * without data gets 0.
     */
    public static int finalMuscle(LivingEntity entity) {
        CultivationData data = data(entity);
        if (data != null) {
            return ZhenyuanBonusHelper.totalPhysique(data);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getEffectiveZhenyuanAttrs()[1];
        }
        return 0;
    }

    /**
     * The empty compound is created on first access, so a tag is always present under STATE_KEY
     * when it is read back.
     */
    public static CompoundTag state(LivingEntity entity) {
        CultivationData data = data(entity);
        if (data != null) {
            return data.getWuCultivationState();
        }
        CompoundTag persistent = entity.getPersistentData();
        // 10 is the compound tag type id
        if (!persistent.m_128425_(STATE_KEY, 10)) {
            persistent.m_128365_(STATE_KEY, new CompoundTag());
        }
        return persistent.m_128469_(STATE_KEY);
    }
}
