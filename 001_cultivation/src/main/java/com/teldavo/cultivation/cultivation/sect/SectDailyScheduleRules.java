/*
 * Maps a day time to one of three sect phases and, using two role flags, to the activity a member
 * is scheduled for. It also spreads members over formation slots by hashing their UUID. Activity
 * network ids are fixed numbers, and NONE is the fallback for unknown ids.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.Locale;
import java.util.UUID;

public final class SectDailyScheduleRules {
    public static final long DAY_TICKS = 24_000L;
    public static final long MORNING_END_EXCLUSIVE = 1_000L;
    public static final long NIGHT_START = 12_000L;

    private SectDailyScheduleRules() {
    }

    public enum Phase {
        MORNING_ASSEMBLY,
        DAY_DUTIES,
        NIGHT_MEDITATION;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Activity {
        NONE(0),
        MORNING_ASSEMBLY(1),
        DEPARTMENT_WORK(2),
        DAY_CULTIVATION(3),
        DAY_PATROL(4),
        NIGHT_MEDITATION(5),
        GREETING(6),
        CONVERSATION(7),
        SPARRING(8),
        WATCHING_SPARRING(9);

        private final int networkId;

        Activity(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Activity byNetworkId(int id) {
            for (Activity activity : values()) {
                if (activity.networkId == id) {
                    return activity;
                }
            }
            return NONE;
        }
    }

    public static Phase phaseAt(long dayTime) {
        // floorMod wraps any day time, negative ones too, into 0..23999: 0..999 is morning
        // assembly, 1000..11999 is day duties and the rest is night; for example, -1 becomes 23999
        // (night) and 24500 becomes 500 (morning).
        long tick = Math.floorMod(dayTime, DAY_TICKS);
        if (tick < MORNING_END_EXCLUSIVE) {
            return Phase.MORNING_ASSEMBLY;
        }
        if (tick < NIGHT_START) {
            return Phase.DAY_DUTIES;
        }
        return Phase.NIGHT_MEDITATION;
    }

    public static Activity scheduledActivity(
            long dayTime,
            boolean departmentWorker,
            boolean patrolMember
    ) {
        return switch (phaseAt(dayTime)) {
            case MORNING_ASSEMBLY -> Activity.MORNING_ASSEMBLY;
            case NIGHT_MEDITATION -> Activity.NIGHT_MEDITATION;
            // Department work wins over patrol when both flags are set; with neither flag set the
            // member cultivates.
            case DAY_DUTIES -> departmentWorker
                    ? Activity.DEPARTMENT_WORK
                    : patrolMember
                            ? Activity.DAY_PATROL
                            : Activity.DAY_CULTIVATION;
        };
    }

    public static int formationSlot(UUID memberId, int slotCount) {
        // A null id or a slotCount of one or less always gives slot 0.
        if (slotCount <= 1 || memberId == null) {
            return 0;
        }
        // Both UUID halves feed the hash, with the low half rotated 29 bits first; floorMod then
        // keeps the slot in 0..slotCount-1 even for a negative hash, and the same UUID always
        // lands in the same slot.
        long mixed = memberId.getMostSignificantBits()
                ^ Long.rotateLeft(memberId.getLeastSignificantBits(), 29);
        return Math.floorMod(mixed, slotCount);
    }
}
