/*
 * Decides how realm gates behave when tied to sect arenas. Return gates are recognised by matching
 * their address against the ledger cell they stand in. Origin gates are validated in a fixed
 * order: enabled, origin item, arena item, sect name, territory ownership, completeness, then the
 * ledger slot claim. refresh writes the result into the gate's status, active flag and link
 * fields. admits and target read the same ledger rows to filter travellers and pick destinations.
 * liveSource decides whether a previously recorded origin gate still holds its claim.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Gate rules for arena origin and return portals. */
public final class ArenaGates {
    public static boolean returnGate(RealmGateCore gate) {
        if (!(gate.m_58904_() instanceof ServerLevel level) || !ArenaRuntime.isArena(level)) return false;
        ArenaLedger.Entry row = ArenaRuntime.ledger(level.m_7654_()).at(gate.m_58899_());
        // This is a return gate only when the cell's recorded back address is exactly this gate's
        // address.
        return row != null && row.back != null && row.back.equals(gate.address());
    }

    public static boolean handles(RealmGateCore gate) {
        // A gate is handled here if slot 0 holds an origin item of any kind, or if the gate stands
        // in the arena level.
        return SectWorldOriginItem.isOrigin(gate.inventory.m_8020_(0))
                || gate.m_58904_() != null && ArenaRuntime.isArena(gate.m_58904_());
    }

    /** Return portals and players always pass; other entities pass an arena origin only as match participants. */
    public static boolean admits(RealmGateCore gate, LivingEntity living) {
        ItemStack id = gate.inventory.m_8020_(0);
        // A gate whose item is not an arena origin lets everyone through, and so does a return
        // gate. Players pass regardless.
        if (!SectWorldOriginItem.isArena(id) || returnGate(gate) || living instanceof Player) return true;
        ArenaLedger.Entry row = ArenaRuntime.ledger(living.m_20194_())
                .find(SectWorldOriginItem.sect(id));
        return row != null && row.match != null && (living.m_20148_().equals(row.first)
                || living.m_20148_().equals(row.second));
    }

    /** The recorded source gate is loaded, enabled, holds this sect's arena origin and stands in the sect's territory. */
    public static boolean liveSource(MinecraftServer server, ArenaLedger.Entry row) {
        // The source is considered live only when every check passes. An unloaded level, a
        // mismatched identity, a disabled gate, a swapped item or lost territory makes it dead.
        if (row.gate == null) return false;
        ServerLevel level = server.m_129880_(row.gate.world());
        if (level == null) return false;
        return ChunkResidency.residentBlockEntity(level, row.gate.pos())
        instanceof RealmGateCore source && source.identity.equals(row.gate.gate())
                && source.enabled && SectWorldOriginItem.isArena(source.inventory.m_8020_(0))
                && row.sect.equals(SectWorldOriginItem.sect(source.inventory.m_8020_(0)))
                && row.sect.equals(SectSavedData.get(server).territoryOwner(level.m_46472_()
                        .m_135782_().toString(), source.m_58899_()));
    }

    public static void refresh(RealmGateCore gate, boolean complete) {
        ServerLevel level = (ServerLevel) gate.m_58904_();
        ArenaLedger ledger = ArenaRuntime.ledger(level.m_7654_());
        // returnGate has already proved a row exists at this position, so row cannot be null here.
        if (returnGate(gate)) {
            ArenaLedger.Entry row = ledger.at(gate.m_58899_());
            gate.returnTo = row.gate;
            // A return portal activates only when the scan is complete, the arena is ready and a
            // source gate is recorded.
            gate.active = complete && row.ready() && row.gate != null;
            gate.status = gate.active ? 3 : 8;
            return;
        }
        if (!gate.enabled) { gate.status = 0; return; }
        ItemStack id = gate.inventory.m_8020_(0);
        if (!SectWorldOriginItem.isOrigin(id)) { gate.status = 2; return; }
        if (!SectWorldOriginItem.isArena(id)) { gate.status = 13; return; }
        String sect = SectWorldOriginItem.sect(id);
        if (sect.isEmpty()) { gate.status = 9; return; }

        // Territory ownership is checked before any ledger state.
        String controller = SectSavedData.get(level).territoryOwner(level.m_46472_().m_135782_().toString(),
                gate.m_58899_());
        if (!controller.equals(sect)) {
            // An empty owner and a foreign owner get different status values.
            gate.status = controller.isEmpty() ? 11 : 10;
            return;
        }
        // The slot is allocated only after the completeness check, so incomplete gates never
        // create a ledger entry.
        if (!complete) { gate.status = 1; return; }
        // allocate returns the existing row for a sect, so repeated refreshes reuse the same slot.
        ArenaLedger.Entry row = ledger.allocate(sect);
        if (row.gate != null && !row.gate.equals(gate.address())) {
            ServerLevel source = level.m_7654_().m_129880_(row.gate.world());
            // Preserve and retry a previous source whose chunk is merely unloaded.
            if (source != null && !ChunkResidency.isResident(source, row.gate.pos())) {
                gate.status = 12;
                return;
            }
            // A different recorded gate that is still live keeps its claim. This gate gets status
            // 12 and does not take the row over.
            if (liveSource(level.m_7654_(), row)) { gate.status = 12; return; }
        }
        // The ledger is marked changed only when the gate address or the state actually changes.
        if (!gate.address().equals(row.gate)) { row.gate = gate.address(); ledger.changed(); }
        if (row.state.equals("new")) { row.state = "building"; ledger.changed(); }
        gate.destination = row.back;
        gate.active = row.ready();
        gate.status = row.state.equals("failed") ? 14
                : gate.active ? 3 : 8;
    }

    /** Linked destination of the gate, or null when it is not the sect's registered origin. */
    public static RealmGateIndex.Address target(RealmGateCore gate) {
        ServerLevel level = (ServerLevel) gate.m_58904_();
        ArenaLedger ledger = ArenaRuntime.ledger(level.m_7654_());
        // For a return gate, the target is the sect's recorded origin gate.
        if (returnGate(gate)) return ledger.at(gate.m_58899_()).gate;
        ArenaLedger.Entry row = ledger.find(SectWorldOriginItem.sect(gate.inventory.m_8020_(0)));
        // An origin gate that is not the one recorded for its sect gets no target.
        return row != null && gate.address().equals(row.gate) ? row.back : null;
    }
    private ArenaGates() {}
}
