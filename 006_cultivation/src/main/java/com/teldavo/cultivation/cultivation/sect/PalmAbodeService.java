/*
 * Runs a player's palm abode placement session between the held item and the client screen. open
 * records one session per player (random nonce, origin, inventory slot, one-count copy of the
 * item, expiry 12000 game ticks later and a list of allowed chunks) and sends a snapshot. input
 * acts only while valid confirms that session; it then either closes the session or parses a
 * kind/site/turn placement, checks it against the session territory and hands it to
 * PalmAbodeJobs.commission. Every reply goes back as a snapshot carrying the result key and the
 * client's request id.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.item.PalmAbodeItem;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectConstructionSnapshotPacket;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class PalmAbodeService {
    /**
     * territory holds packed chunk positions, and slot is the inventory index the item was taken
     * from.
     */
    private record Session(UUID nonce, ServerLevel level, BlockPos origin, int slot, ItemStack item, long expires, long[] territory) {}
    /**
     * Weak keys let sessions drop out once their player objects are no longer referenced; clear
     * empties every session at once.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    public static void clear() { SESSIONS.clear(); }

    public static void open(ServerPlayer player, InteractionHand hand) {
        if (!player.m_6084_() || player.m_5833_() || !player.m_36326_()) return;
        ItemStack held = player.m_21120_(hand);
        if (!(held.m_41720_() instanceof PalmAbodeItem item)) return;
        BlockPos origin = player.m_20183_(); ServerLevel level = player.m_284548_(); SectSavedData data = SectSavedData.get(level);
        // The linked set removes duplicate chunks and keeps sect territory first, then nearby
        // chunks in scan order.
        Set<Long> area = new LinkedHashSet<>();
        for (long c : data.constructionTerritory(player)) area.add(c);
        // Also allow nearby chunks (within 6 chunks) where the player may build
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            ChunkPos c = new ChunkPos((origin.m_123341_() >> 4) + x, (origin.m_123343_() >> 4) + z);
            // Each nearby chunk is tested at its centre at the player's height, and the 13 by 13
            // scan covers up to 169 chunks.
            if (data.territoryAllowsBuild(level.m_46472_().m_135782_().toString(), c.m_151394_(origin.m_123342_()), player))
                area.add(c.m_45588_());
        }
        // Slot 40 is the offhand slot
        Session session = new Session(UUID.randomUUID(), level, origin,
                hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40, held.m_255036_(1),
                level.m_46467_() + 12000, area.stream().mapToLong(Long::longValue).toArray());
        // Opening replaces any earlier session, so its nonce stops validating.
        SESSIONS.put(player, session);
        // The first snapshot uses the item's kind, which becomes an empty Kind when the item has
        // none, and carries an empty result.
        send(player, snapshot(player, session, item.kind), "", null);
    }

    /**
     * Every check must hold: same level, origin and nonce, a player in a usable state, game time
     * not past expires, squared distance under 256 (within 16 blocks of the origin's centre) and
     * the remembered slot still holding a stack that matches the stored copy.
     */
    public static boolean valid(ServerPlayer player, BlockPos origin, UUID nonce) {
        Session s = SESSIONS.get(player);
        return s != null && s.level == player.m_284548_() && s.origin.equals(origin) && s.nonce.equals(nonce)
                && player.m_6084_() && !player.m_5833_() && !player.m_9232_() && player.m_36326_()
                && s.level.m_46467_() <= s.expires && player.m_20238_(Vec3Center(origin)) < 256.0
                && ItemStack.m_150942_(s.item, player.m_150109_().m_8020_(s.slot));
    }
    private static Vec3 Vec3Center(BlockPos pos) { return Vec3.m_82512_(pos); }

    /**
     * Returns a copy of the session's chunk list, or an empty array when there is no session.
     */
    public static long[] territory(ServerPlayer player) { Session s = SESSIONS.get(player); return s == null ? new long[0] : s.territory.clone(); }

    private static CompoundTag snapshot(ServerPlayer p, Session s, SectConstructionPlan.Kind kind) {
        CompoundTag n = new CompoundTag();
        n.m_128379_("Palm", true); n.m_128379_("Any", ((PalmAbodeItem) s.item.m_41720_()).kind == null);
        n.m_128359_("Dimension", s.level.m_46472_().m_135782_().toString());
        n.m_128356_("Pos", s.origin.m_121878_()); n.m_128362_("Identity", s.nonce);
        // The suggested site is 4 blocks ahead of the origin in the player's facing direction, and
        // Rotation stores the index of the opposite direction.
        n.m_128356_("Site", s.origin.m_5484_(p.m_6350_(), 4).m_121878_());
        n.m_128405_("Rotation", p.m_6350_().m_122424_().m_122416_());
        n.m_128388_("Territory", s.territory); n.m_128359_("Kind", kind == null ? "" : kind.id);
        return n;
    }

    public static void input(ServerPlayer player, BlockPos origin, UUID nonce, String action, String value, UUID request) {
        if (!valid(player, origin, nonce)) return;
        // Closing also requires a valid session, and it ends both this session and the
        // construction survey.
        if (action.equals("palm_close")) { SESSIONS.remove(player); SectConstructionSurvey.close(player); return; }
        if (!action.equals("palm_place")) return;
        Session s = SESSIONS.get(player); PalmAbodeItem item = (PalmAbodeItem) s.item.m_41720_(); String result = "denied";
        // value is "kind/site/turn"
        String[] f = value.split("/", -1); SectConstructionPlan.Kind kind = f.length == 3 ? SectConstructionPlan.Kind.byId(f[0]) : null;
        if (item.accepts(kind)) try {
            int turn = Integer.parseInt(f[2]); BlockPos site = BlockPos.m_122022_(Long.parseLong(f[1]));
            // A turn outside 0 to 3 reuses the NumberFormatException path, so the result becomes
            // denied.
            if (turn < 0 || turn >= 4) throw new NumberFormatException();
            Direction d = Direction.m_122407_(turn); SectConstructionPlan plan = SectConstructionPlan.get(kind);
            Set<Long> allowed = new HashSet<>(); for (long c : s.territory) allowed.add(c);
            AABB b = plan.bounds(site, d);
            boolean inside = true;
            // Every chunk under the bounds must be in the territory captured at open, and a single
            // miss gives outside.
            for (int x = (int) Math.floor(b.f_82288_) >> 4; x <= ((int) Math.ceil(b.f_82291_) - 1 >> 4); x++)
                for (int z = (int) Math.floor(b.f_82290_) >> 4; z <= ((int) Math.ceil(b.f_82293_) - 1 >> 4); z++)
                    if (!allowed.contains(ChunkPos.m_45589_(x, z))) inside = false;
            // Commission receives the current stack in the stored slot and no core link.
            if (!inside) result = "outside";
            else result = PalmAbodeJobs.get(s.level).commission(player, kind, site, d,
                    player.m_150109_().m_8020_(s.slot), null);
        } catch (NumberFormatException e) { result = "denied"; }
        // The reply always carries the parsed kind, sent as an empty Kind when parsing failed.
        send(player, snapshot(player, s, kind), result, request);
        // Only a started job ends the session; any other result leaves it open for another
        // attempt.
        if (result.equals("palm_started")) { SESSIONS.remove(player); SectConstructionSurvey.close(player); }
    }

    private static void send(ServerPlayer p, CompoundTag n, String result, UUID request) {
        n.m_128359_("Result", result); if (request != null) n.m_128362_("Request", request);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SectConstructionSnapshotPacket(n));
    }
}
