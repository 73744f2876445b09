/*
 * Tracks which of a fox's nine tails are severed. Each slot stores a regrow deadline in the
 * entity's persistent data, and a tail is available once its deadline is at or before the owner's
 * clock. Players use an OnlineTicks counter advanced by tickOnlineClock; other entities use a
 * clock read from their level. sever reserves the highest available tail for one regrow period,
 * and restoreReservation clears a slot's deadline.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.Arrays;

public final class QingqiuTailState {
    public static final String KEY = "teldavo_cultivation:qingqiu_tails";

    private QingqiuTailState() {
    }

    /**
     * Creates an empty compound on first access, so any read for a player writes the state;
     * tickOnlineClock only starts counting after this has happened once.
     */
    private static net.minecraft.nbt.CompoundTag state(net.minecraft.world.entity.LivingEntity owner) {
        net.minecraft.nbt.CompoundTag data = owner.getPersistentData();
        // 10 is the compound tag type id.
        if (!data.m_128425_(KEY, 10)) {
            data.m_128365_(KEY, new net.minecraft.nbt.CompoundTag());
        }
        return data.m_128469_(KEY);
    }

    public static long clock(net.minecraft.world.entity.LivingEntity owner) {
        if (owner instanceof net.minecraft.world.entity.player.Player) {
            return Math.max(0L, state(owner).m_128454_("OnlineTicks"));
        }
        return Math.max(0L, owner.m_9236_().m_46467_());
    }

    public static void tickOnlineClock(net.minecraft.world.entity.player.Player player) {
        // Returns early without creating state, so players who never touched tail state gain no
        // data.
        if (!player.getPersistentData().m_128425_(KEY, 10)) {
            return;
        }
        net.minecraft.nbt.CompoundTag data = state(player);
        long now = Math.max(0L, data.m_128454_("OnlineTicks"));
        // Rebase deadlines before the monotonic clock reaches Long.MAX_VALUE.
        if (now > Long.MAX_VALUE - QingqiuFoxRules.REGROW_TICKS - 2) {
            // deadlines() clamps first. Then each deadline becomes its distance from now, past
            // ones become 0, and the clock restarts, ending at 1 after the write below.
            long[] remaining = deadlines(player);
            for (int i = 0; i < remaining.length; i++) {
                remaining[i] = remaining[i] > now ? remaining[i] - now : 0L;
            }
            data.m_128388_("RegrowAt", remaining);
            now = 0L;
        }
        data.m_128356_("OnlineTicks", now + 1L);
    }

    /** Returns the nine regrow deadlines, clamped to at most one regrow period ahead and saved back if changed. */
    public static long[] deadlines(net.minecraft.world.entity.LivingEntity owner) {
        // A missing array reads as empty and copyOf pads with zeros (tail available), while extra
        // entries are dropped. Clamping keeps every deadline within one regrow period of the
        // current clock.
        long[] saved = state(owner).m_128467_("RegrowAt");
        long[] result = Arrays.copyOf(saved, 9);
        long now = clock(owner);
        long limit = now > Long.MAX_VALUE - QingqiuFoxRules.REGROW_TICKS
                ? Long.MAX_VALUE
                : now + QingqiuFoxRules.REGROW_TICKS;
        for (int i = 0; i < result.length; i++) {
            result[i] = Math.max(0L, Math.min(limit, result[i]));
        }
        if (!Arrays.equals(saved, result)) state(owner).m_128388_("RegrowAt", result);
        return result;
    }

    /**
     * Bit i is set when tail i is within the potential and its deadline has passed or is missing.
     * With potential 3, deadlines {0, 500, 0} and now 100, the mask is 0b101 = 5.
     */
    public static int availableMask(int potential, long now, long[] deadlines) {
        int mask = 0;
        for (int i = 0; i < Math.max(0, Math.min(9, potential)); i++) {
            if (i >= deadlines.length || deadlines[i] <= now) mask |= 1 << i;
        }
        return mask;
    }

    public static int mask(net.minecraft.world.entity.LivingEntity owner) {
        return availableMask(QingqiuFoxRules.tails(owner), clock(owner), deadlines(owner));
    }

    public static int sever(net.minecraft.world.entity.LivingEntity owner) {
        long now = clock(owner);
        long[] deadlines = deadlines(owner);
        int available = availableMask(QingqiuFoxRules.tails(owner), now, deadlines);
        if (available == 0) return -1;
        // Picks the highest available tail: mask 5 gives slot 2. The deadline is stored so that
        // mask() reports the tail gone until it regrows.
        int slot = 31 - Integer.numberOfLeadingZeros(available);
        deadlines[slot] = now + QingqiuFoxRules.REGROW_TICKS;
        state(owner).m_128388_("RegrowAt", deadlines);
        return slot;
    }

    public static void restoreReservation(net.minecraft.world.entity.LivingEntity owner, int slot) {
        // The slot is not range-checked, so callers must pass 0–8, such as a value returned by
        // sever.
        long[] deadlines = deadlines(owner);
        deadlines[slot] = 0L;
        state(owner).m_128388_("RegrowAt", deadlines);
    }

    public static int remainingTicks(net.minecraft.world.entity.LivingEntity owner, int slot) {
        if (slot < 0 || slot >= 9) return 0;
        // Clamped to 0..REGROW_TICKS; an out-of-range slot or a passed deadline gives 0.
        return (int) Math.max(0L, Math.min((long) QingqiuFoxRules.REGROW_TICKS,
                deadlines(owner)[slot] - clock(owner)));
    }
}
