/*
 * Tells which exclusive sect duty, if any, currently occupies a member, checking in a fixed order:
 * tower claim (withdrawing or guarding), tower climb, array guard, mining support then retreat,
 * arena match, diplomacy dispatch, and finally mentor rescue. Only the first match is reported. A
 * switch usable only on a GameTest server makes every check report nothing, and busy is the
 * boolean form of of.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.arena.ArenaLedger;
import com.teldavo.cultivation.cultivation.arena.SparLedger;
import com.teldavo.cultivation.cultivation.companion.MentorRescue;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class SectExclusiveDuty274 {
    public enum Duty {
        TOWER_GUARD, TOWER_WITHDRAW, TOWER_CLIMB, ARRAY_REOPEN,
        MINE_SUPPORT, MINE_RETREAT, ARENA_MATCH, DIPLOMACY_ORDER, MENTOR_RESCUE
    }

    private SectExclusiveDuty274() {
    }

    /**
     * volatile so a change made on one thread is seen by checks running on another.
     */
    private static volatile boolean disabledForGameTest = false;

    /** Turns duty checks off or on; only allowed on a GameTest server. */
    public static void disableForGameTest(boolean disabled) {
        // Outside a GameTest server this throws and the flag stays as it was.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest only");
        }
        disabledForGameTest = disabled;
    }


    /** The duty currently occupying the member, including mentor rescue, or null. */
    @Nullable
    public static Duty of(SectSavedData data, @Nullable UUID uuid, @Nullable WanderingCultivatorEntity body) {
        // Any other duty takes priority; mentor rescue is asked last and only under the same null
        // and GameTest guards that otherThanRescue applies.
        Duty others = otherThanRescue(data, uuid, body);
        if (others != null) {
            return others;
        }
        if (data != null && uuid != null
                && !(disabledForGameTest && ForgeGameTestHooks.isGametestServer())
                && MentorRescue.busyRescuing(uuid, body)) {
            return Duty.MENTOR_RESCUE;
        }
        return null;
    }

    /** The duty currently occupying the member, ignoring mentor rescue, or null. */
    @Nullable
    public static Duty otherThanRescue(SectSavedData data, @Nullable UUID uuid, @Nullable WanderingCultivatorEntity body) {
        if (data == null || uuid == null) {
            return null;
        }
        // No duties are reported while disabled on a GameTest server
        if (disabledForGameTest && ForgeGameTestHooks.isGametestServer()) {
            return null;
        }
        if (data.towerClaims.owns(uuid)) {
            return data.towerClaims.withdrawing(uuid) ? Duty.TOWER_WITHDRAW : Duty.TOWER_GUARD;
        }
        if (data.towerClimb.busy(uuid)) {
            return Duty.TOWER_CLIMB;
        }
        if (data.arrayGuard.busy(uuid)) {
            return Duty.ARRAY_REOPEN;
        }
        // The mining checks need the body to be the entity for uuid; a null or different body
        // skips them.
        if (body != null && uuid.equals(body.m_20148_())) {
            if (SectMiningSupport.supporting(body)) {
                return Duty.MINE_SUPPORT;
            }
            if (SectMiningSupport.retreating(body)) {
                return Duty.MINE_RETREAT;
            }
        }
        if (arena(data, uuid, body)) {
            return Duty.ARENA_MATCH;
        }
        if (data.diplomacy.dispatched(uuid)) {
            return Duty.DIPLOMACY_ORDER;
        }
        return null;
    }

    public static boolean busy(SectSavedData data, @Nullable UUID uuid, @Nullable WanderingCultivatorEntity body) {
        return of(data, uuid, body) != null;
    }

    /**
     * True when any arena ledger entry with a match lists uuid as its first or second fighter;
     * otherwise the spar ledger of the server is asked.
     */
    private static boolean arena(SectSavedData data, UUID uuid, @Nullable WanderingCultivatorEntity body) {
        for (ArenaLedger.Entry entry : data.arenaLedger.entries()) {
            if (entry.match != null && (uuid.equals(entry.first) || uuid.equals(entry.second))) {
                return true;
            }
        }
        // Uses the body's server when it has one, falling back to the current server from the
        // lifecycle hooks; with no server at all the result is false.
        MinecraftServer server = body == null || body.m_20194_() == null ? ServerLifecycleHooks.getCurrentServer() : body.m_20194_();
        return server != null && server.m_18695_() && SparLedger.get(server).busy(uuid);
    }
}
