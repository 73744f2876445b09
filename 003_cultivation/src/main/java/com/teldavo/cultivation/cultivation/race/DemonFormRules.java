/*
 * Static checks for demon transformation: granting it, deriving and syncing human form, and gating
 * form toggles and bursts. Timed effects are stored as absolute game-time deadlines. The deadline
 * methods add a fixed tick count to the current time, and the matching predicates compare a stored
 * deadline with the current time through GameTimeSentinel. Human form comes from the
 * transformation spell being both learned and enabled, and reconcile writes that value into
 * CultivationData when it differs. toggleRefusal runs its checks in order and returns the first
 * refusal message.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.GameTimeSentinel;

import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 妖族化形的授予、人形/兽形切换与爆发冷却规则——纯静态判定。
 *
 * <p>{@code humanForm} 由 {@link #reconcile} 按 {@link #derivedHumanForm} 收敛。</p>
 */
public final class DemonFormRules {

    /** 哨兵：从未设置。 */
    public static final long NEVER = Long.MIN_VALUE;
    /** 哨兵：爆发被禁用。 */
    public static final long BURST_DISABLED = Long.MAX_VALUE;
    /** 形态切换冷却 5 秒。 */
    public static final int TOGGLE_COOLDOWN_TICKS = 100;
    /** 爆发冷却 20 分钟。 */
    public static final int BURST_COOLDOWN_TICKS = 24_000;
    /** 兽形锁定 5 分钟。 */
    public static final int BEAST_LOCK_TICKS = 6_000;
    /** 达到此境界的妖族自动获得化形。 */
    public static final Realm AUTO_GRANT_REALM = Realm.NASCENT_SOUL;

    /**
     * Message keys for form and burst messages; the refusal keys take the single argument shown in
     * toggleRefusal.
     */
    public static final String KEY_HUMAN_FORM =
            "message.teldavo_cultivation.demon_transformation.human_form";
    public static final String KEY_BEAST_FORM =
            "message.teldavo_cultivation.demon_transformation.beast_form";
    public static final String KEY_COOLDOWN =
            "message.teldavo_cultivation.demon_transformation.cooldown";
    /** 兽形锁定期间尝试化形的提示。 */
    public static final String KEY_BEAST_LOCKED =
            "message.teldavo_cultivation.demon_transformation.beast_locked";
    /** 非妖族使用化形的提示。 */
    public static final String KEY_RACE_LOCKED =
            "message.teldavo_cultivation.learning.demon_race_locked";
    /** 爆发公告。 */
    public static final String KEY_BURST_ANNOUNCE =
            "message.teldavo_cultivation.demon_burst.announce";

    // —— 时钟换算（每秒 20 tick）——

    public static boolean burstReady(long burstReadyAt, long gameTime) {
        // BURST_DISABLED blocks readiness at any game time, and it is tested before the sentinel
        // comparison.
        return burstReadyAt != BURST_DISABLED && GameTimeSentinel.due(burstReadyAt, gameTime, 0L);
    }

    public static long burstDeadline(long gameTime) {
        // Example: at tick 1000 the burst is ready again from tick 25000, which is 24000 ticks or
        // 20 minutes at 20 ticks per second.
        return gameTime + BURST_COOLDOWN_TICKS;
    }

    public static boolean beastLocked(long beastLockUntil, long gameTime) {
        return GameTimeSentinel.withinInterval(beastLockUntil, gameTime, 0L);
    }

    public static long beastLockDeadline(long gameTime) {
        return gameTime + BEAST_LOCK_TICKS;
    }

    public static boolean toggleCooling(long toggleReadyAt, long gameTime) {
        return GameTimeSentinel.withinInterval(toggleReadyAt, gameTime, 0L);
    }

    public static long toggleDeadline(long gameTime) {
        return gameTime + TOGGLE_COOLDOWN_TICKS;
    }

    /** 剩余冷却秒（向上取整，至少 1；NEVER 或已到期报 0）。 */
    public static int remainingSeconds(long deadline, long gameTime) {
        if (deadline == NEVER || deadline <= gameTime) {
            return 0;
        }
        // BURST_DISABLED is reported as the longest possible wait instead of a real difference.
        long ticks = deadline == BURST_DISABLED ? Long.MAX_VALUE : deadline - gameTime;
        // 先除后补，避免 ticks 接近 Long.MAX_VALUE 时溢出。
        long seconds = ticks / 20L + (ticks % 20L == 0L ? 0L : 1L);
        // Example: deadline 1100 at time 1001 leaves 99 ticks, which is 4 full seconds plus 1 for
        // the remainder, so 5. A BURST_DISABLED wait clamps to Integer.MAX_VALUE.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, seconds));
    }

    // —— 授予判定 ——

    /** 只有达到 {@link #AUTO_GRANT_REALM} 的妖族自动获得化形。 */
    public static boolean shouldAutoGrant(@Nullable CultivationData cdata) {
        // Relies on Realm declaration order: each realm declared at or after NASCENT_SOUL
        // qualifies. A null realm or a non-demon race never does.
        return cdata != null && cdata.getRace() == Race.DEMON && cdata.getRealm() != null
                && cdata.getRealm().ordinal() >= AUTO_GRANT_REALM.ordinal();
    }

    /** 妖族已习得并启用化形时为人形。 */
    public static boolean derivedHumanForm(@Nullable CultivationData cdata) {
        // Learning the spell is not enough; disabling it puts a demon back in beast form.
        return cdata != null
                && cdata.getRace() == Race.DEMON
                && cdata.hasSpell(Spell.DEMON_TRANSFORMATION)
                && cdata.isSpellEnabled(Spell.DEMON_TRANSFORMATION);
    }

    /** 把 {@link CultivationData#setHumanForm} 同步为派生值；有改动时返回 true。非妖族不处理。 */
    public static boolean reconcile(@Nullable CultivationData cdata) {
        // Non-demons are left untouched, so their human-form flag is never written here.
        if (cdata == null || cdata.getRace() != Race.DEMON) {
            return false;
        }
        boolean desired = derivedHumanForm(cdata);
        // Returns false without writing when the flag is already in sync, so true marks an actual
        // change for the caller.
        if (cdata.isHumanForm() == desired) {
            return false;
        }
        cdata.setHumanForm(desired);
        return true;
    }

    /**
     * 形态切换的校验：妖族、未处于兽形锁定、不在 {@link #TOGGLE_COOLDOWN_TICKS} 冷却中。
     * 拒绝时返回提示，通过时返回 empty。
     */
    public static Optional<Component> toggleRefusal(@Nullable CultivationData cdata, boolean target, long gameTime) {
        // Race is checked first, so a non-demon gets the race message even during a cooldown; the
        // message argument is the spell's display name.
        if (cdata == null || cdata.getRace() != Race.DEMON) {
            return Optional.of(Component.m_237110_(KEY_RACE_LOCKED,
                    Spell.DEMON_TRANSFORMATION.displayName()));
        }
        // The beast lock refuses only requests whose target is true; a false target goes straight
        // to the cooldown check.
        if (target && beastLocked(cdata.getBeastLockUntil(), gameTime)) {
            return Optional.of(Component.m_237110_(KEY_BEAST_LOCKED,
                    remainingSeconds(cdata.getBeastLockUntil(), gameTime)));
        }
        // The cooldown applies in either direction, and the remaining seconds are read from the
        // same field that was checked.
        if (toggleCooling(cdata.getFormToggleReadyAt(), gameTime)) {
            return Optional.of(Component.m_237110_(KEY_COOLDOWN,
                    remainingSeconds(cdata.getFormToggleReadyAt(), gameTime)));
        }
        return Optional.empty();
    }
}
