/*
 * Scores a struck target for natal sword insight and gates passive scoring. targetWeightHalf runs
 * a fixed order of checks and returns at the first match: refused targets, owned summons,
 * wandering cultivators, tamed animals, mod beasts, and finally enemies weighted by
 * monsterWeightHalf. passiveCounts lets passive points through only for low grades shortly after
 * an active hit.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.tianji.TianjiNpc;
import com.teldavo.cultivation.util.GameTimeSentinel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * 本命剑感悟积分的纯法则层：各类目标的得分权重与被动得分的门禁判定。
 */
public final class NatalSwordInsightRules {
    private NatalSwordInsightRules() {
    }

    public static final int WINDOW_TICKS = 1200;
    public static final int WINDOW_CAP_HALF = 40;
    public static final int PASSIVE_WINDOW_CAP_HALF = 10;
    public static final int SAME_TARGET_CAP_HALF = 10;
    /**
     * Tied to WINDOW_TICKS, so the grace period follows any change to the window length.
     */
    public static final int ACTIVE_HIT_GRACE_TICKS = WINDOW_TICKS;
    public static final int PASSIVE_WEIGHT_HALF = 1;
    public static final int PASSIVE_LAST_COUNTING_GRADE = 1;
    public static final int CULTIVATOR_WEIGHT_HALF = 10;
    public static final int BEAST_WEIGHT_HALF = 4;
    public static final int KILL_BONUS_HALF = 10;
    public static final String NATURAL_SPAWN_TAG = "TeldavoNaturalSpawn";

    /**
     * Grade 1 or lower, including zero and negatives, weighs 2; grade 2 weighs 1; grade 3 and
     * above weigh 0.
     */
    public static int monsterWeightHalf(int grade) {
        if (grade <= 1) {
            return 2;
        }
        return grade == 2 ? 1 : 0;
    }

    public static int targetWeightHalf(@Nullable LivingEntity target, int grade) {
        if (target == null || target instanceof Player || target.m_5833_() || target.m_6162_()) {
            return 0;
        }
        // 召唤物、受雇或委托的 NPC 与驯服动物不计分；无主兵俑按修士计。
        if (target instanceof OwnedSummon) {
            // An owned summon scores nothing, except a BingyongEntity whose owner UUID is null,
            // which scores as a cultivator at 10.
            return target instanceof BingyongEntity b
                    && b.ownerUuid() == null ? CULTIVATOR_WEIGHT_HALF : 0;
        }
        if (target instanceof WanderingCultivatorEntity npc) {
            // Counts only cultivators that are not manufactured summons, heart demon trials or
            // Tianji envoys.
            return !npc.isManufacturedSummon() && !npc.isHeartDemonTrial()
                    && !TianjiNpc.isEnvoy(npc)
                    ? CULTIVATOR_WEIGHT_HALF : 0;
        }
        if (target instanceof TamableAnimal t && t.m_21824_()) {
            return 0;
        }
        // Mod beasts score 4 only when the natural-spawn flag is set; this runs after the tame
        // check, so a tamed one has already returned 0.
        if (isModBeast(target)) {
            return isNaturalSpawn(target) ? BEAST_WEIGHT_HALF : 0;
        }
        // Whatever remains scores only if it implements Enemy, weighted by grade.
        return target instanceof Enemy ? monsterWeightHalf(grade) : 0;
    }

    public static boolean isModBeast(@Nullable LivingEntity target) {
        // Cultivators and owned summons are excluded here as well, so this check rejects them even
        // when called outside targetWeightHalf.
        if (!(target instanceof Mob)
                || target instanceof WanderingCultivatorEntity
                || target instanceof OwnedSummon) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A null registry key fails the test, and so does any key reporting something other than
        // "teldavo_cultivation".
        return key != null && "teldavo_cultivation".equals(key.m_135827_());
    }

    public static boolean isNaturalSpawn(@Nullable LivingEntity target) {
        return target != null && target.getPersistentData().m_128471_(NATURAL_SPAWN_TAG);
    }

    /** 被动得分只在低档位、且最近一次主动命中仍在宽限期内时计入。 */
    public static boolean passiveCounts(int grade, long lastActiveHitTick, long now) {
        // Grades above 1 never earn passive points, whatever the hit timing.
        if (grade > PASSIVE_LAST_COUNTING_GRADE) {
            return false;
        }
        // Long.MIN_VALUE marks that no active hit has happened and always fails. Otherwise the
        // last active hit must lie within ACTIVE_HIT_GRACE_TICKS of now, as
        // GameTimeSentinel.withinInterval judges it.
        return lastActiveHitTick != Long.MIN_VALUE
                && GameTimeSentinel.withinInterval(lastActiveHitTick, now, ACTIVE_HIT_GRACE_TICKS);
    }
}
