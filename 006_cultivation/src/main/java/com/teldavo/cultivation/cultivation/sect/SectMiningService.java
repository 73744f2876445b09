/*
 * Serves a mining-marker screen for one player. site checks the player and position and resolves
 * the marker block entity. snapshot packs the marker's state and the player's sect permissions
 * into a tag, which open sends to that player. act applies a pause, resume, upgrade or
 * shaft-settings change, checking the site again and comparing the revision the client last saw.
 * Every accepted change bumps the marker's revision, so a request built on stale data is refused.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectLaborSnapshotPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class SectMiningService {
    private SectMiningService() {
    }

    public static void open(ServerPlayer p, BlockPos pos) {
        // snapshot returns its fresh tag unfilled on any failed check, and this guard decides
        // whether a packet goes out.
        CompoundTag n = snapshot(p, pos);
        if (!n.m_128456_())
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    new SectLaborSnapshotPacket(new UUID(0, 0), "mine", n));
    }

    /**
     * Returns null unless all four checks pass and a marker entity sits at pos; 64 is compared
     * with the value m_20275_ gives for the block's centre coordinates, and the halo check uses
     * radius 2.
     */
    public static SectMiningMarkerBlockEntity site(ServerPlayer p, BlockPos pos) {
        if (!p.m_6084_() || !SectTerritoryProtection.containerAllows(p.m_9236_(), pos, p)
                || p.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) > 64
                || !SectLabor.loadedHalo(p.m_284548_(), pos, 2))
            return null;
        return p.m_284548_().m_7702_(pos) instanceof SectMiningMarkerBlockEntity m ? m : null;
    }

    /**
     * Returns an unfilled tag when the site fails, the position has no mining owner (empty id), or
     * the player is not in that owner's workforce.
     */
    public static CompoundTag snapshot(ServerPlayer p, BlockPos pos) {
        var n = new CompoundTag();
        var m = site(p, pos);
        if (m == null)
            return n;
        var d = SectSavedData.get(p.m_284548_());
        String id = d.miningOwner(p.m_284548_(), pos);
        if (id.isEmpty() || !d.workforceMember(p, id))
            return n;
        n.m_128359_("Id", id);
        n.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        n.m_128356_("Pos", pos.m_121878_());
        n.m_128405_("Tier", m.tier);
        n.m_128405_("MaxWidth", m.maxWidth());
        n.m_128405_("Cost", m.upgradeCost());
        n.m_128356_("Revision", m.revision);
        n.m_128405_("Width", m.width);
        n.m_128405_("Y", m.targetY);
        // MinY mirrors the lower bound that act enforces for y.
        n.m_128405_("MinY", p.m_9236_().m_141937_() + 6);
        n.m_128405_("Cursor", m.cursor);
        n.m_128379_("Paused", m.paused);
        n.m_128379_("Busy", m.worker != null);
        n.m_128379_("Manage", d.diplomaticManager(p, id));
        n.m_128379_("Upgrade272", d.facilityUpgrader(p, id));
        n.m_128359_("Status", m.status);
        // Skill is written only when a worker is assigned and still counted as a living labor
        // member, so readers must allow it to be absent.
        if (m.worker != null && d.laborMemberLiving(id, m.worker))
            n.m_128405_("Skill", d.workSkills.level(m.worker, SectWorkSkills.Skill.MINING));
        return n;
    }

    /**
     * Passes the marker's current revision, so this overload never fails on staleness.
     */
    public static boolean act(ServerPlayer p, BlockPos pos, String id, String action, int width, int y) {
        var m = site(p, pos);
        return m != null && act(p, pos, id, action, width, y, m.revision);
    }

    public static boolean act(
            ServerPlayer p, BlockPos pos, String id, String action, int width, int y, long revision) {
        var m = site(p, pos);
        var d = SectSavedData.get(p.m_284548_());
        // Upgrades need the facility-upgrade permission, all other actions the diplomatic-manager
        // permission.
        if (m == null || m.revision != revision || !id.equals(d.miningOwner(p.m_284548_(), pos))
                || !(action.equals("upgrade") ? d.facilityUpgrader(p, id) : d.diplomaticManager(p, id)))
            return false;
        if (action.equals("pause")) {
            m.paused = true;
            m.revision++;
            m.m_6596_();
            return true;
        }
        if (action.equals("resume")) {
            m.paused = false;
            m.revision++;
            m.m_6596_();
            return true;
        }
        if (action.equals("upgrade")) {
            int cost = m.upgradeCost();
            // A cost of 0 refuses before any payment is tried, and the tier rises only after
            // payment succeeds.
            if (cost == 0 || !d.payMiningUpgrade(p, id, cost))
                return false;
            m.tier++;
            m.revision++;
            m.m_6596_();
            return true;
        }
        // y must run from six above the m_141937_ value up to two below the marker; a marker at y
        // 70 allows at most 68.
        if (!action.equals("set") || !SectMiningPlan.WIDTHS.contains(width) || width > m.maxWidth()
                || y < p.m_9236_().m_141937_() + 6 || y > pos.m_123342_() - 2 || m.worker != null)
            return false;
        var min = SectMiningPlan.boxMin(pos, width, m.shaftRotation);
        // every corner of the shaft box must lie inside the sect's labor area
        for (var corner : List.of(
                min, min.m_122030_(width - 1), min.m_122020_(width - 1), min.m_7918_(width - 1, 0, width - 1))) {
            if (!d.laborInside(p.m_284548_(), id, corner))
                return false;
        }
        m.width = width;
        m.targetY = y;
        // The cursor and status are reset for the new box.
        m.cursor = 0;
        m.status = "ready";
        m.revision++;
        m.m_6596_();
        return true;
    }
}
