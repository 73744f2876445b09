/*
 * Keeps the latest server-sent Baishe action state for each actor UUID, together with bite and
 * coil solutions computed lazily from it. accept enforces sequence order and removes an actor's
 * entry on phase 0. get and restrained expire entries older than 40 ticks. accept, get, restrained
 * and removed first compare the client level with the stored one, and empty the table when it
 * differs.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.BaisheActionState;
import com.teldavo.cultivation.cultivation.beast.BaisheAnimations;
import com.teldavo.cultivation.cultivation.beast.BaisheBite;
import com.teldavo.cultivation.cultivation.beast.BaisheConstrict;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaConstrict;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/** Client cache of server-sent Baishe action states, keyed by actor. */
public final class BaisheActions {
    private BaisheActions() {}

    /**
     * Cached solutions survive updates and are dropped only when the state fields they were built
     * from change.
     */
    public static final class Entry {
        public BaisheActionState state;
        public long received;
        public BaisheBite.Solution bite;
        public BaisheConstrict.Plan coil;
        public BaisheLamiaConstrict.Plan lamiaCoil;

        Entry(BaisheActionState state, long received) { update(state, received); }

        void update(BaisheActionState new_state, long tick) {
            // A changed aim invalidates the bite. A changed width, depth or height invalidates
            // both coil plans.
            if (state == null || !state.aim().equals(new_state.aim())) bite = null;
            if (state == null || state.width() != new_state.width()
                    || state.depth() != new_state.depth()
                    || state.height() != new_state.height()) {
                coil = null;
                lamiaCoil = null;
            }
            state = new_state; received = tick;
        }

        /**
         * Playback position is state.elapsed plus the ticks since receipt, which count as 0 when
         * frozen and are otherwise capped at 6; the total never passes the phase duration. For
         * example, elapsed 10, received 3 ticks ago, partial 0.5 gives 13.5 if the duration
         * allows.
         */
        public double ticks(Entity entity, float partial) {
            return Math.min(BaisheAnimations.duration(state.phase()), state.elapsed()
                    + (state.frozen() ? 0.0F : Math.min(6.0F,
                    Math.max(0L, entity.m_9236_().m_46467_() - received) + partial)));
        }

        /**
         * Solved on first use from the aim, then reused until update clears it.
         */
        public BaisheBite.Solution bite() {
            if (bite == null) bite = BaisheBite.contactSolve(0.45,
                    state.aim().f_82479_, state.aim().f_82480_,
                    state.aim().f_82481_);
            return bite;
        }

        public BaisheConstrict.Plan coil() {
            if (coil == null) coil = BaisheConstrict.plan(state.width(),
                    state.depth(), state.height());
            return coil;
        }

        public BaisheLamiaConstrict.Plan lamiaCoil() {
            if (lamiaCoil == null) lamiaCoil = BaisheLamiaConstrict.plan(
                    state.width(), state.depth(), state.height());
            return lamiaCoil;
        }
    }

    /**
     * Capped at 256 actors; the oldest inserted actor is evicted to make room.
     */
    private static final Map<UUID, Entry> STATES = new LinkedHashMap<>();
    private static Object level;

    private static void checkLevel() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (level != current) { STATES.clear(); level = current; }
    }

    public static void accept(BaisheActionState state) {
        checkLevel();
        // States that are invalid, or that arrive with no level loaded, are ignored.
        if (level == null || !state.valid()) return;
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        Entity entity = world.m_6815_(state.entityId());
        // Rejects the state if its entity id is loaded under a different UUID. An id that is not
        // loaded is still accepted.
        if (entity != null && !entity.m_20148_().equals(state.actor())) return;
        Entry old = STATES.get(state.actor());
        // A lower sequence than the stored one is stale. An equal sequence is accepted and
        // refreshes the receipt time.
        if (old != null && old.state.sequence() > state.sequence()) return;
        // Phase 0 ends the action and removes the entry, whether or not one existed.
        if (state.phase() == 0) { STATES.remove(state.actor()); return; }
        if (old != null) {
            old.update(state, world.m_46467_());
        } else {
            if (STATES.size() >= 256) STATES.remove(STATES.keySet().iterator().next());
            STATES.put(state.actor(), new Entry(state, world.m_46467_()));
        }
    }

    /**
     * Returns null and removes the entry if its entity id no longer matches or it was received
     * more than 40 ticks ago.
     */
    public static Entry get(Entity entity) {
        checkLevel(); Entry state = STATES.get(entity.m_20148_());
        if (state != null && (state.state.entityId() != entity.m_19879_()
                || entity.m_9236_().m_46467_() - state.received > 40)) {
            STATES.remove(entity.m_20148_()); return null;
        }
        return state;
    }

    /**
     * True when any remaining entry holds the victim; entries older than 40 ticks are pruned
     * first.
     */
    public static boolean restrained(Entity victim) {
        checkLevel();
        if (level == null) return false;
        long now = victim.m_9236_().m_46467_();
        STATES.values().removeIf(e -> now - e.received > 40);
        for (Entry entry : STATES.values())
            if (victim.m_20148_().equals(entry.state.heldTarget())) return true;
        return false;
    }

    /**
     * Ignores entities from another level. Removes the entry only if it belongs to the same entity
     * id. When the local player leaves, also drops every action holding it.
     */
    public static void removed(Entity entity) {
        if (entity.m_9236_() != Minecraft.m_91087_().f_91073_) return;
        checkLevel(); Entry state = STATES.get(entity.m_20148_());
        if (state != null && state.state.entityId() == entity.m_19879_())
            STATES.remove(entity.m_20148_());
        if (entity instanceof LocalPlayer)
            STATES.values().removeIf(e -> entity.m_20148_().equals(e.state.heldTarget()));
    }

    /**
     * Forgets the level as well, so the next call binds to whatever level is current.
     */
    public static void clear() { STATES.clear(); level = null; }
}
