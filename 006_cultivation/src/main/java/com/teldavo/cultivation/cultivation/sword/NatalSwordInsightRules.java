/*
 * Scores how much natal sword insight, in the same "half" units as the constants, a hit target is
 * worth, and decides whether passive gains still count. targetWeightHalf runs a chain of checks
 * where the first match decides. Players, null targets and targets failing the two entity checks
 * get 0. Summons score only as an ownerless Bingyong, and wandering cultivators score unless they
 * are special cases. Tamed animals score 0, mod beasts score only if naturally spawned, and other
 * hostiles score by realm grade. The window, cap and grace constants are public for callers that
 * track gains over time, and passiveCounts gates passive gains on a recent active hit.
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

public final class NatalSwordInsightRules {
    /**
     * 20 * 60 = 1200 ticks, one minute at the standard 20 ticks per second.
     */
    public static final int WINDOW_TICKS = 20 * 60;
    public static final int WINDOW_CAP_HALF = 40;
    public static final int PASSIVE_WINDOW_CAP_HALF = 10;
    public static final int SAME_TARGET_CAP_HALF = 10;
    /**
     * Equal to the window, so a passive gain still counts up to 1200 ticks after the last active
     * hit.
     */
    public static final int ACTIVE_HIT_GRACE_TICKS = WINDOW_TICKS;
    public static final int PASSIVE_WEIGHT_HALF = 1;
    /**
     * Passive gains count only while the realm grade is at most this value, so grades 0 and 1
     * qualify.
     */
    public static final int PASSIVE_LAST_COUNTING_GRADE = 1;
    public static final int CULTIVATOR_WEIGHT_HALF = 10;
    public static final int BEAST_WEIGHT_HALF = 4;
    public static final int KILL_BONUS_HALF = 10;
    public static final String NATURAL_SPAWN_TAG = "TeldavoNaturalSpawn";

    private NatalSwordInsightRules() {
    }

    /**
     * Grade 1 or below gives 2, grade 2 gives 1, and grade 3 or higher gives 0, so plain monsters
     * stop teaching anything from grade 3 up.
     */
    public static int monsterWeightHalf(int realmGrade) {
        if (realmGrade <= 1) return 2;
        return realmGrade == 2 ? 1 : 0;
    }

    public static int targetWeightHalf(@Nullable LivingEntity target, int realmGrade) {
        if (target == null || target instanceof Player || target.m_5833_() || target.m_6162_()) return 0;
        if (target instanceof OwnedSummon) {
            // Only an ownerless Bingyong counts as a real opponent among summons
            return target instanceof BingyongEntity bingyong && bingyong.ownerUuid() == null ? CULTIVATOR_WEIGHT_HALF : 0;
        }
        if (target instanceof WanderingCultivatorEntity npc) {
            // Manufactured summons, heart demon trial figures and Tianji envoys are not real
            // opponents and give nothing.
            if (npc.isManufacturedSummon() || npc.isHeartDemonTrial() || TianjiNpc.isEnvoy(npc)) return 0;
            return CULTIVATOR_WEIGHT_HALF;
        }
        if ((Object) target instanceof TamableAnimal tamable && tamable.m_21824_()) return 0;
        // Checked before the Enemy test, so a hostile mod beast that lacks the natural spawn flag
        // gets 0 instead of the monster weight.
        if (isModBeast(target)) return isNaturalSpawn(target) ? BEAST_WEIGHT_HALF : 0;
        return target instanceof Enemy ? monsterWeightHalf(realmGrade) : 0;
    }

    public static boolean isModBeast(@Nullable LivingEntity entity) {
        // Cultivators and summons are excluded even when their type is registered under the mod's
        // namespace, so the namespace test only catches other mod mobs.
        if (!(entity instanceof Mob) || entity instanceof WanderingCultivatorEntity || entity instanceof OwnedSummon) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Comparing the constant to the key's namespace keeps a null namespace from throwing.
        return key != null && "teldavo_cultivation".equals(key.m_135827_());
    }

    public static boolean isNaturalSpawn(@Nullable LivingEntity entity) {
        return entity != null
                && entity.getPersistentData().m_128471_(NATURAL_SPAWN_TAG);
    }

    /**
     * Long.MIN_VALUE means no active hit has been recorded, so passive gains never count before
     * the first active hit; after that the grace interval from that hit to worldTick must pass
     * GameTimeSentinel's check.
     */
    public static boolean passiveCounts(int realmGrade, long lastActiveHitTick, long worldTick) {
        return realmGrade <= PASSIVE_LAST_COUNTING_GRADE
                && lastActiveHitTick != Long.MIN_VALUE
                && GameTimeSentinel.withinInterval(
                lastActiveHitTick, worldTick, ACTIVE_HIT_GRACE_TICKS);
    }
}
