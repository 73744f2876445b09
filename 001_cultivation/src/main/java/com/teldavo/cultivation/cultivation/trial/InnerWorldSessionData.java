/*
 * Saves, reads and clears a player's inner-world session, which holds where the player came from,
 * which trial they are in, its state and its entry time. The data lives in a compound under
 * SESSION_KEY inside the PlayerPersisted tag of the player's persistent data. read checks every
 * field and deletes any record that fails. write and clear both store the whole PlayerPersisted
 * compound back after editing it.
 */
package com.teldavo.cultivation.cultivation.trial;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Server-authoritative return/recovery marker persisted under Forge player data. */
public final class InnerWorldSessionData {
    private static final String SESSION_KEY = "teldavo_cultivation:inner_world_session";
    private static final String NBT_DIMENSION = "OriginDimension";
    private static final String NBT_X = "OriginX";
    private static final String NBT_Y = "OriginY";
    private static final String NBT_Z = "OriginZ";
    private static final String NBT_YAW = "OriginYaw";
    private static final String NBT_PITCH = "OriginPitch";
    private static final String NBT_TRIAL = "Trial";
    private static final String NBT_STATE = "State";
    private static final String NBT_ENTERED_AT = "EnteredAt";

    private InnerWorldSessionData() {
    }

    public static Optional<Session> read(final ServerPlayer player) {
        if (player == null) {
            return Optional.empty();
        }
        // persistedTag may return a fresh empty tag, in which case the session key is absent and
        // this returns empty.
        final CompoundTag persisted = persistedTag(player);
        // 10 is the compound tag type id.
        if (!persisted.m_128425_(SESSION_KEY, 10)) {
            return Optional.empty();
        }
        final CompoundTag tag = persisted.m_128469_(SESSION_KEY);
        final ResourceLocation originDimension = ResourceLocation.m_135820_(tag.m_128461_(NBT_DIMENSION));
        final Optional<InnerWorldTrialType> trial = InnerWorldTrialType.byId(tag.m_128461_(NBT_TRIAL));
        final Optional<State> state = State.byId(tag.m_128461_(NBT_STATE));
        final double x = tag.m_128459_(NBT_X);
        final double y = tag.m_128459_(NBT_Y);
        final double z = tag.m_128459_(NBT_Z);
        final float yaw = tag.m_128457_(NBT_YAW);
        final float pitch = tag.m_128457_(NBT_PITCH);
        // An unparsable dimension, an unknown trial or state, or a non-finite coordinate or angle
        // makes the record unusable, so it is removed rather than left to fail again on the next
        // read.
        if (originDimension == null || trial.isEmpty() || state.isEmpty()
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            clear(player);
            return Optional.empty();
        }
        // A negative stored entry time is returned as 0.
        return Optional.of(new Session(originDimension, x, y, z, yaw, pitch,
                trial.get(), state.get(), Math.max(0L, tag.m_128454_(NBT_ENTERED_AT))));
    }

    public static void write(final ServerPlayer player, final Session session) {
        if (player == null || session == null) {
            return;
        }
        final CompoundTag persisted = persistedTag(player);
        final CompoundTag tag = new CompoundTag();
        tag.m_128359_(NBT_DIMENSION, session.originDimension().toString());
        tag.m_128347_(NBT_X, session.x());
        tag.m_128347_(NBT_Y, session.y());
        tag.m_128347_(NBT_Z, session.z());
        tag.m_128350_(NBT_YAW, session.yaw());
        tag.m_128350_(NBT_PITCH, session.pitch());
        tag.m_128359_(NBT_TRIAL, session.trial().id());
        tag.m_128359_(NBT_STATE, session.state().id);
        // Entry time is floored at 0 here as well as in read and withState.
        tag.m_128356_(NBT_ENTERED_AT, Math.max(0L, session.enteredAt()));
        persisted.m_128365_(SESSION_KEY, tag);
        // Needed because persistedTag may have built a new tag that is not yet attached to the
        // player's data.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    public static void clear(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        final CompoundTag persisted = persistedTag(player);
        persisted.m_128473_(SESSION_KEY);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Returns the existing PlayerPersisted compound if present, otherwise a detached empty one
     * that callers must store back themselves.
     */
    private static CompoundTag persistedTag(final ServerPlayer player) {
        final CompoundTag root = player.getPersistentData();
        return root.m_128425_("PlayerPersisted", 10)
                ? root.m_128469_("PlayerPersisted")
                : new CompoundTag();
    }

    public enum State {
        ENTERING("entering"),
        ACTIVE("active"),
        RETURNING("returning"),
        PENDING_RESTORE("pending_restore");

        private final String id;

        State(final String id) {
            this.id = id;
        }

        /**
         * Unknown or null ids give empty, which read treats as corrupt.
         */
        private static Optional<State> byId(final String id) {
            for (final State value : values()) {
                if (value.id.equals(id)) return Optional.of(value);
            }
            return Optional.empty();
        }
    }

    public record Session(
            ResourceLocation originDimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            InnerWorldTrialType trial,
            State state,
            long enteredAt) {
        /**
         * Keeps origin and trial and swaps only the state and entry time, clamping a negative time
         * to 0.
         */
        public Session withState(final State nextState, final long nextEnteredAt) {
            return new Session(originDimension, x, y, z, yaw, pitch, trial,
                    nextState, Math.max(0L, nextEnteredAt));
        }
    }
}
