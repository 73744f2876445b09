/*
 * Works out how much a wandering cultivator NPC likes another entity, with scores clamped to
 * ±1,000,000 in the same way as morality. Default values depend on the morality paths of both
 * sides, read through MoralityHelper. Each default is picked from a small inclusive range by a
 * generator seeded from the two entities' UUIDs, so the same pair gets the same starting value on
 * every call. The class also reads morality for any living entity and checks personal hostility in
 * either direction between two entities.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class NpcFavorabilityHelper {
    public static final int MIN_VALUE = -1000000;
    public static final int MAX_VALUE = 1000000;
    /**
     * defaultGeneratedSectFavorability returns exactly this value for evil targets.
     */
    public static final int PERSONAL_HOSTILITY_THRESHOLD = -10;

    private NpcFavorabilityHelper() {
    }

    public static int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /**
     * The long sum prevents int wrap-around before clamping.
     */
    public static int add(int current, int delta) {
        long next = (long) current + delta;
        if (next < MIN_VALUE) {
            return MIN_VALUE;
        }
        if (next > MAX_VALUE) {
            return MAX_VALUE;
        }
        return (int) next;
    }

    /**
     * Opposition is checked first, so righteous against evil gives -20 to -10. After that, two
     * non-neutral paths must match and give 10 to 20. Any neutral side gives 0 to 10, and a null
     * party gives 0.
     */
    public static int defaultFavorability(WanderingCultivatorEntity npc, LivingEntity target) {
        if (npc == null || target == null) {
            return 0;
        }
        MoralityHelper.Path npcPath = MoralityHelper.pathFor(npc.getMorality());
        MoralityHelper.Path targetPath = moralityPath(target);
        if (MoralityHelper.areOpposed(npc.getMorality(), moralityOf(target))) {
            return deterministicRange(npc.m_20148_(), target.m_20148_(), -20, -10);
        }
        if (npcPath != MoralityHelper.Path.NEUTRAL && targetPath != MoralityHelper.Path.NEUTRAL) {
            return deterministicRange(npc.m_20148_(), target.m_20148_(), 10, 20);
        }
        return deterministicRange(npc.m_20148_(), target.m_20148_(), 0, 10);
    }

    /**
     * A null target reaches moralityOf as 0, which is neutral, and so gets 0. Righteous targets
     * get 10 and evil targets get -10.
     */
    public static int defaultGeneratedSectFavorability(LivingEntity target) {
        MoralityHelper.Path targetPath = moralityPath(target);
        if (targetPath == MoralityHelper.Path.EVIL) {
            return PERSONAL_HOSTILITY_THRESHOLD;
        }
        if (targetPath == MoralityHelper.Path.NEUTRAL) {
            return 0;
        }
        return 10;
    }

    /**
     * Null and any other entity type give 0, which counts as neutral.
     */
    public static int moralityOf(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity cultivator) {
            return cultivator.getMorality();
        }
        if (entity instanceof Player player) {
            return MoralityHelper.playerMorality(player);
        }
        return 0;
    }

    public static MoralityHelper.Path moralityPath(LivingEntity entity) {
        return MoralityHelper.pathFor(moralityOf(entity));
    }

    /**
     * If the first entity is a cultivator but not hostile, the check still falls through to test
     * the second as a cultivator towards the first. The result is false when neither entity is a
     * cultivator.
     */
    public static boolean hasPersonalHostilityBetween(Entity first, Entity second) {
        if (first instanceof WanderingCultivatorEntity npc && second instanceof LivingEntity target
                && npc.isPersonallyHostileTo(target)) {
            return true;
        }
        if (second instanceof WanderingCultivatorEntity npc && first instanceof LivingEntity target) {
            return npc.isPersonallyHostileTo(target);
        }
        return false;
    }

    // 由双方 UUID 生成固定种子，使同一对实体总得到相同的值
    private static int deterministicRange(UUID npcId, UUID targetId, int minInclusive, int maxInclusive) {
        int span = maxInclusive - minInclusive + 1;
        // A span of 1 or less, where min is at least max, returns min without a draw.
        if (span <= 1) {
            return minInclusive;
        }
        // Each UUID half is XORed in at its own rotation (0, 17, 31 or 47 bits), so swapping the
        // npc and target ids generally changes the seed. A null id leaves its share at the
        // constant.
        long seed = 7863049703770243555L;
        if (npcId != null) {
            seed ^= npcId.getMostSignificantBits();
            seed ^= Long.rotateLeft(npcId.getLeastSignificantBits(), 17);
        }
        if (targetId != null) {
            seed ^= Long.rotateLeft(targetId.getMostSignificantBits(), 31);
            seed ^= Long.rotateLeft(targetId.getLeastSignificantBits(), 47);
        }
        // For -20 to -10 the span is 11, so the result is -20 plus a draw bounded by 11 from the
        // seeded generator.
        return minInclusive + RandomSource.m_216335_(seed).m_188503_(span);
    }
}
