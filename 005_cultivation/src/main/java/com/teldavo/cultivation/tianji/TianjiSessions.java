/*
 * Keeps one server-side Tianji session per player and sends that player snapshot packets built
 * from the catalog. open() validates the requested board and optional stele, stores a fresh
 * session with a random nonce, and sends an opening snapshot. request() accepts later client
 * messages only for the current nonce while valid() still holds, throttles them, applies any
 * projection or audience command, then stores a refreshed session and sends a new snapshot.
 * Sessions tied to a stele stay valid while the player is near that same stele entity; sessions
 * opened without one stay valid while the player holds a jade item of the same scope.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.network.ModNetwork;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.PacketDistributor;

/** Server-owned snapshot session for Jade terminals and opened Stele projection. */
public final class TianjiSessions {
    /**
     * Game time of the last accepted request per player, used for throttling; weak keys let
     * entries go once the player object is unreferenced.
     */
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();
    /**
     * Current session per player; a new open() replaces it, which retires the old nonce.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private TianjiSessions() {}

    /**
     * Rejects anything but "all" or a known board. When a stele position is given, a stele entity
     * must exist there, and its identity is stored so a replacement stele at the same spot will
     * not match.
     */
    public static void open(ServerPlayer player, String selected, BlockPos stele) {
        if (!selected.equals("all") && TianjiBoard.find(selected) == null) return;
        UUID identity = null;
        if (stele != null) {
            if (!(player.m_284548_().m_7702_(stele)
                    instanceof TianjiSteleEntity entity)) return;
            identity = entity.identity();
        }
        Session session = new Session(UUID.randomUUID(), selected,
                player.m_9236_().m_46472_().m_135782_().toString(), stele,
                identity, player.f_8924_.m_129783_().m_46467_(),
                TianjiAudience.ALL, selected.equals("all") ? "" : selected);
        // Clearing the throttle entry lets the first request of a new session through at once.
        LAST_REQUEST.remove(player);
        SESSIONS.put(player, session);
        send(player, session, session.selected(), true);
    }

    /**
     * The selected string is either a board name or a command ("audience", "projection_audience",
     * "projection/<board>", "projection"), with projection as the command's number.
     */
    public static void request(ServerPlayer player, UUID nonce, String selected,
                               int projection) {
        Session session = SESSIONS.get(player);
        if (session == null || !session.nonce().equals(nonce) || !valid(player, session)) {
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // Rejects requests less than 5 ticks apart; the -100 default means a first request always
        // passes. The time is recorded before the command is checked, so a rejected command still
        // starts the wait.
        if (now - LAST_REQUEST.getOrDefault(player, -100L) < 5L) return;
        LAST_REQUEST.put(player, now);
        TianjiAudience audience = session.audience();
        // Changes only this session's audience and keeps the previous selection.
        if (selected.equals("audience")) {
            audience = TianjiAudience.fromWire(projection);
            if (audience == null) return;
            selected = session.selected();
        } else if (selected.equals("projection_audience")) {
            TianjiAudience projectionAudience = TianjiAudience.fromWire(projection);
            if (session.stele() == null || projectionAudience == null
                    || !(player.m_284548_().m_7702_(session.stele())
                    instanceof TianjiSteleEntity entity)) {
                return;
            }
            entity.setAudience(projectionAudience);
            player.m_213846_(Component.m_237110_(
                    "tianji.projection.audience_changed",
                    projectionAudience.title()));
            selected = session.selected();
        } else if (selected.startsWith("projection/")) {
            String board = selected.substring("projection/".length());
            if (session.stele() == null || TianjiBoard.find(board) == null
                    || !(player.m_284548_().m_7702_(session.stele())
                    instanceof TianjiSteleEntity entity)
                    || !entity.selectBoard(board)) return;
            player.m_213846_(Component.m_237110_(
                    "tianji.projection.pinned_changed",
                    TianjiBoard.find(board).title()));
            player.m_284548_().m_5594_(null, session.stele(),
                    SoundEvents.f_144243_, SoundSource.BLOCKS, 0.6F, 1.2F);
            selected = "";
        } else if (selected.equals("projection")) {
            // Only modes 0, 1 and 2 are accepted.
            if (session.stele() == null || projection < 0 || projection > 2
                    || !(player.m_284548_().m_7702_(session.stele())
                    instanceof TianjiSteleEntity entity)) return;
            entity.setProjection(projection);
            player.m_213846_(Component.m_237110_(
                    "tianji.projection_changed",
                    Component.m_237115_("tianji.projection." + projection)));
            player.m_284548_().m_5594_(null, session.stele(),
                    SoundEvents.f_144243_, SoundSource.BLOCKS, 0.6F, 1.2F);
            selected = "";
        }
        if (!selected.isEmpty() && TianjiBoard.find(selected) == null) return;
        // A scoped session is pinned to its own board: with scope "x", a request for "y" or "" is
        // answered with "x".
        if (!session.scope().equals("all") && !session.scope().equals(selected)) {
            selected = session.scope();
        }
        // Passing now as the opened time means each accepted request restarts the 12000-tick
        // expiry checked in valid().
        Session updated = new Session(session.nonce(), session.scope(), session.dimension(),
                session.stele(), session.identity(), now, audience, selected);
        SESSIONS.put(player, updated);
        send(player, updated, selected, false);
    }

    /**
     * Fails once the player changes dimension or 12000 ticks pass since the last accepted request
     * or open.
     */
    private static boolean valid(ServerPlayer player, Session session) {
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(session.dimension())
                || player.f_8924_.m_129783_().m_46467_() - session.opened() > 12000L) {
            return false;
        }
        if (session.stele() != null) {
            // Squared distance to the block centre of at most 64 means within 8 blocks. The
            // position must also pass the level's loaded check and still hold a stele with the
            // stored identity.
            return player.m_20275_(session.stele().m_123341_() + 0.5D,
                    session.stele().m_123342_() + 0.5D, session.stele().m_123343_() + 0.5D) <= 64.0D
                    && player.m_284548_().m_46805_(session.stele())
                    && player.m_284548_().m_7702_(session.stele())
                    instanceof TianjiSteleEntity entity
                    && entity.identity().equals(session.identity());
        }
        // Sessions without a stele need a jade item in either hand whose scope equals the session
        // scope.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof TianjiJadeItem item
                    && item.scope().equals(session.scope())) return true;
        }
        return false;
    }

    private static void send(ServerPlayer player, Session session, String selected,
                             boolean opening) {
        CompoundTag tag = TianjiCatalog.snapshot(player.f_8924_, player.m_20148_(),
                session.scope(), selected, session.audience());
        // Extra fields tell the client whether this is the first snapshot, which nonce to echo
        // back, and whether stele controls apply.
        tag.m_128379_("Opening", opening);
        tag.m_128362_("Session", session.nonce());
        tag.m_128379_("Stele", session.stele() != null);
        // Projection fields are added only while the stele entity is still present.
        if (session.stele() != null
                && player.m_284548_().m_7702_(session.stele())
                instanceof TianjiSteleEntity entity) {
            tag.m_128405_("Projection", entity.projection());
            tag.m_128359_("PinnedBoard", entity.pinnedBoard());
            tag.m_128359_("ProjectionAudience", entity.audience().id());
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TianjiSnapshotPacket(0, tag));
    }

    /**
     * scope is fixed at open(); selected and audience change with each accepted request.
     */
    private record Session(UUID nonce, String scope, String dimension, BlockPos stele,
                           UUID identity, long opened, TianjiAudience audience,
                           String selected) {}
}
