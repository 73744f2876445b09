/*
 * Gathers the WU race rules for every kind of living entity behind a single lookup path. data()
 * resolves player capability data or maid cultivation state. When neither exists, the queries fall
 * back to the fields of a WanderingCultivatorEntity, and anything else gets a neutral default
 * (false, COMMON, 1.0, 0). Attribute bonuses add up the bloodline bonus, the battle bonus, the
 * Eight-Nine art bonus and, on axis 1, the Power Law bonus. state() returns the compound that
 * holds per-entity WU progress, taken from cultivation data when available and otherwise from the
 * entity's persistent data.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** 武族修炼规则的集中接线入口。 */
public final class WuCultivationRules {
    /**
     * Of these constants, only POWER_LAW_BONE_BONUS, EIGHT_NINE_ATTRIBUTE_BONUS and STATE_KEY are
     * read within this class.
     */
    public static final int POWER_LAW_BONE_BONUS = 1000;
    public static final int EIGHT_NINE_ATTRIBUTE_BONUS = 50;
    public static final int BATTLE_EXPIRY_TICKS = 6000;
    public static final int EIGHT_NINE_REVIVE_COOLDOWN = 6000;
    public static final int EIGHT_NINE_INVULNERABLE_TICKS = 200;
    public static final double EARTH_RECOVERY_FRACTION = 0.02D;
    public static final double EARTH_INCOMING_SPELL_MULTIPLIER = 0.70D;
    public static final double EIGHT_NINE_FIVE_ELEMENT_MULTIPLIER = 0.10D;
    public static final String STATE_KEY = "TeldavoWuCultivation";

    private WuCultivationRules() {
    }

    /** 服务端取主世界的游戏时间，客户端取所在维度的时间。 */
    public static long serverTime(LivingEntity entity) {
        return entity.m_9236_() instanceof ServerLevel level
                ? level.m_7654_().m_129783_().m_46467_()
                : entity.m_9236_().m_46467_();
    }

    @Nullable
    public static CultivationData data(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        MaidCultivationState state = entity == null ? null : MaidCultivationAccess.find(entity);
        return state == null ? null : state.data();
    }

    public static boolean isWu(@Nullable LivingEntity entity) {
        CultivationData data = data(entity);
        // Once cultivation data exists, its race decides, even if the entity is also a wandering
        // cultivator.
        return data != null ? data.getRace() == Race.WU
                : entity instanceof WanderingCultivatorEntity npc && npc.race() == Race.WU;
    }

    public static WuBloodline bloodline(LivingEntity entity) {
        CultivationData data = data(entity);
        return data != null ? data.getWuBloodline()
                : entity instanceof WanderingCultivatorEntity npc ? npc.getWuBloodline()
                : WuBloodline.COMMON;
    }

    public static boolean hasEarthOrigin(LivingEntity entity) {
        // The cast below can't fail: when data is null, isWu only returned true because the entity
        // is a WanderingCultivatorEntity.
        if (!isWu(entity)) return false;
        CultivationData data = data(entity);
        InnateOrigin origin = data != null ? data.getInnateOrigin()
                : ((WanderingCultivatorEntity) entity).getInnateOrigin();
        return origin == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE;
    }

    public static boolean hasEightNine(LivingEntity entity) {
        CultivationData data = data(entity);
        if (data != null) {
            // On the data path only the equipped technique counts, with no soul-state check; NPCs
            // in soul state don't count here.
            return data.isTechniqueEquipped(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
        }
        return entity instanceof WanderingCultivatorEntity npc && !npc.isNpcSoulState()
                && npc.getEquippedTechniqueIds().contains(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
    }

    public static boolean hasPowerLaw(LivingEntity entity) {
        CultivationData data = data(entity);
        return data != null ? data.isSpellUsable(Spell.POWER_LAW)
                : entity instanceof WanderingCultivatorEntity npc && !npc.isNpcSoulState()
                && NpcSpellCaster.knows(npc, Spell.POWER_LAW);
    }

    /** 仅 0、1 两轴有武族加成；轴 1 另计力之法则的骨加成。魂体状态无加成。 */
    public static int playerAttributeBonus(@Nullable CultivationData data, int axis) {
        // The sum is kept in a long so that a large battle bonus can't overflow, then clamped to
        // int range. Example: an ANCESTRAL WU with battle bonus 0, Eight-Nine equipped and Power
        // Law usable gets 50+50 on axis 0 = 100, and 1100 on axis 1.
        if (data == null || axis < 0 || axis > 1 || data.isSoulState()) return 0;
        long bonus = 0L;
        if (data.getRace() == Race.WU) {
            bonus += (long) data.getWuBloodline().attributeBonus() + data.getWuBattleBonus();
        }
        if (data.isTechniqueEquipped(Technique.EIGHT_NINE_MYSTERIOUS_ART.id())) {
            bonus += EIGHT_NINE_ATTRIBUTE_BONUS;
        }
        if (axis == 1 && data.isSpellUsable(Spell.POWER_LAW)) {
            bonus += POWER_LAW_BONE_BONUS;
        }
        return (int) Math.min(Integer.MAX_VALUE, bonus);
    }

    /**
     * Mirrors the player version, but the technique and spell checks go through hasEightNine and
     * hasPowerLaw, which look at cultivation data first when the NPC has any.
     */
    public static int npcAttributeBonus(@Nullable WanderingCultivatorEntity npc, int axis) {
        if (npc == null || axis < 0 || axis > 1 || npc.isNpcSoulState()) return 0;
        long bonus = 0L;
        if (npc.race() == Race.WU) {
            bonus += (long) npc.getWuBloodline().attributeBonus() + npc.getWuBattleBonus();
        }
        if (hasEightNine(npc)) {
            bonus += EIGHT_NINE_ATTRIBUTE_BONUS;
        }
        if (axis == 1 && hasPowerLaw(npc)) {
            bonus += POWER_LAW_BONE_BONUS;
        }
        return (int) Math.min(Integer.MAX_VALUE, bonus);
    }

    public static double maxQiMultiplier(@Nullable CultivationData data) {
        // A non-WU race, or missing data, yields the neutral multiplier 1.0.
        return data != null && data.getRace() == Race.WU ? data.getWuBloodline().maxQiMultiplier() : 1.0D;
    }

    public static double maxQiMultiplier(LivingEntity entity) {
        return isWu(entity) ? bloodline(entity).maxQiMultiplier() : 1.0D;
    }

    public static double outgoingSpellMultiplier(LivingEntity entity) {
        return isWu(entity) ? bloodline(entity).outgoingSpellMultiplier() : 1.0D;
    }

    public static int finalMuscle(LivingEntity entity) {
        CultivationData data = data(entity);
        if (data != null) return ZhenyuanBonusHelper.totalPhysique(data);
        // For NPCs this reads index 1 of the effective attributes, the same axis that receives the
        // Power Law bonus; entities with neither source get 0.
        return entity instanceof WanderingCultivatorEntity npc ? npc.getEffectiveZhenyuanAttrs()[1] : 0;
    }

    public static CompoundTag state(LivingEntity entity) {
        CultivationData data = data(entity);
        if (data != null) return data.getWuCultivationState();
        var persistent = entity.getPersistentData();
        // If STATE_KEY is missing or holds another tag type, an empty compound is stored first, so
        // the returned compound is the one kept in persistent data and changes to it stay with the
        // entity.
        if (!persistent.m_128425_(STATE_KEY, 10)) persistent.m_128365_(STATE_KEY, new CompoundTag());
        return persistent.m_128469_(STATE_KEY);
    }
}
