package com.teldavo.cultivation.event;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * 标记“正在被有意结算自杀”的目标，供其他监听判定。
 *
 * <p>本类把守卫逻辑收敛成 {@link #runMarked(LivingEntity, Runnable)}：
 * <ul>
 *   <li>{@code runMarked} 同步把目标放进静态集合，再 try/finally 执行结算动作，
 *       然后从集合里清除自己贡献的那一份引用计数；</li>
 *   <li>其他监听只读 {@link #isMarked}，不用互相认识。</li>
 * </ul>
 *
 * <p>引用计数只在嵌套调用 runMarked 时才会叠加。
 */
public final class IntentionalSelfDeathGuard {

    /**
     * Keyed by identity, so entities that compare equal still keep separate counts.
     */
    private static final Map<LivingEntity, Integer> ACTIVE = new IdentityHashMap<>();

    private IntentionalSelfDeathGuard() {}

    /**
     * 在 {@code victim} 被当成自杀目标标记的窗口内执行 {@code action}。
     *
     * <p>完成后不论异常还是正常流程，引用计数一定会被递减回原值。
     */
    public static void runMarked(LivingEntity victim, Runnable action) {
        if (victim == null || action == null) return;
        // Nested calls for the same victim stack, so two levels leave a count of 2.
        ACTIVE.merge(victim, 1, Integer::sum);
        try {
            action.run();
        } finally {
            // A missing entry defaults to 1, so the count falls to 0 and the key is removed.
            int cur = ACTIVE.getOrDefault(victim, 1) - 1;
            if (cur <= 0) ACTIVE.remove(victim);
            else ACTIVE.put(victim, cur);
        }
    }

    /** {@code victim} 是否处于被自杀标记的窗口内。 */
    public static boolean isMarked(LivingEntity victim) {
        return victim != null && ACTIVE.containsKey(victim);
    }
}
