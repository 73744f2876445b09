package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenSpiritRootWashPacket;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Server side of the spirit-root cleansing pill: one open wash session per
 * player at a time. The session snapshots the player's root when it opens,
 * offers the element lines that can be washed out of it, and refuses to fire
 * if the answer reaches the server after the root has changed.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpiritRootWashSession {

    /** Element value a client sends to cancel the wash and keep the pill. */
    public static final int CANCEL = -1;

    /**
     * One open wash offer. The nonce is the map key and the client's handle; expiresAt is in game
     * ticks of the level the wash was opened in.
     */
    public record Session(UUID nonce,
                          UUID player,
                          ResourceKey<Level> dimension,
                          InteractionHand hand,
                          SpiritRoot rootAtOpen,
                          List<QiElement> elements,
                          long expiresAt) {
    }

    /** Result of resolving a wash answer. */
    public enum Answer {
        WASHED,
        CANCELLED,
        REJECTED_UNKNOWN,
        REJECTED_NOT_OWNER,
        REJECTED_EXPIRED,
        REJECTED_ROOT_CHANGED,
        REJECTED_NOT_OFFERED,
        REJECTED_NO_PILL
    }

    /**
     * Keyed by nonce, not by player; open() removes a player's earlier sessions, so each player
     * has at most one entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Pale-cyan dust shown around the player when a wash succeeds. */
    private static final DustParticleOptions CLEANSE_MIST =
            new DustParticleOptions(new Vector3f(0.72F, 0.95F, 0.98F), 1.3F);

    @Nullable
    public static UUID open(ServerPlayer player, InteractionHand hand) {
        // The default lifetime is 1200 ticks, which is one minute at 20 ticks per second.
        return open(player, hand, 1200);
    }

    /**
     * Snapshots this player's current root and offers its washable element
     * lines. Returns the nonce handed to the client, or {@code null} when the
     * player has no cultivation data or the root has nothing to wash.
     */
    @Nullable
    public static UUID open(ServerPlayer player, InteractionHand hand, int ttlTicks) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return null;
        }
        SpiritRoot root = data.getSpiritRoot();
        List<QiElement> elements = SpiritRootRerollRules.washableElements(root);
        if (elements.isEmpty()) {
            return null;
        }
        // A zero or negative lifetime is clamped to 1 tick, so the offer still exists briefly
        // instead of being born expired.
        int ttl = Math.max(1, ttlTicks);
        // Opening again invalidates any older nonce for this player, so an answer to a stale
        // dialog resolves as REJECTED_UNKNOWN.
        SESSIONS.values().removeIf(s -> s.player().equals(player.m_20148_()));

        var level = player.m_284548_();
        Session session = new Session(
                UUID.randomUUID(),
                player.m_20148_(),
                level.m_46472_(),
                hand == null ? InteractionHand.MAIN_HAND : hand,
                root,
                elements,
                level.m_46467_() + ttl);
        SESSIONS.put(session.nonce(), session);
        // Players without a connection have no channel to send to.
        if (player.f_8906_ != null) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    buildPacket(session, ttl));
        }
        return session.nonce();
    }

    @Nullable
    public static UUID pendingNonceFor(UUID player) {
        // Returns the first match; open() keeps at most one session per player.
        for (Session s : SESSIONS.values()) {
            if (s.player().equals(player)) {
                return s.nonce();
            }
        }
        return null;
    }

    /**
     * Resolves the player's answer: an element ordinal washes that element,
     * {@link #CANCEL} keeps the pill, and any answer from the owner consumes
     * the session. The pill must still be in the hand the session was opened
     * with, otherwise the answer ends in {@link Answer#REJECTED_NO_PILL}.
     */
    public static Answer answer(ServerPlayer player, @Nullable UUID nonce, int element) {
        // A null or unknown nonce never touches any session.
        Session session = nonce == null ? null : SESSIONS.get(nonce);
        if (session == null) {
            return Answer.REJECTED_UNKNOWN;
        }
        if (!session.player().equals(player.m_20148_())) {
            // A valid nonce for someone else's session is ignored; their
            // offer stays untouched.
            TeldavoCultivationMod.LOGGER.warn(
                    "[reroll1617] {} answered someone else's spirit-root wash {}; ignored",
                    player.m_36316_().getName(), nonce);
            return Answer.REJECTED_NOT_OWNER;
        }
        // Removed before any further check, so every answer from the owner, including rejected
        // ones, ends the session and the nonce cannot be replayed.
        SESSIONS.remove(nonce);

        var level = player.m_284548_();
        // Changing dimension, passing the deadline or being dead all count as expired; the pill is
        // kept.
        if (!level.m_46472_().equals(session.dimension())
                || level.m_46467_() > session.expiresAt()
                || !player.m_6084_()) {
            tell(player, "wash.expired");
            return Answer.REJECTED_EXPIRED;
        }
        // Cancel is handled before the root and pill checks, so it never consumes anything.
        if (element == CANCEL) {
            tell(player, "wash.cancelled");
            return Answer.CANCELLED;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // The root must still be the one snapshotted at open, because the offered rows were
        // computed from that snapshot.
        if (data == null || data.getSpiritRoot() != session.rootAtOpen()) {
            tell(player, "wash.changed");
            return Answer.REJECTED_ROOT_CHANGED;
        }
        // Out-of-range ordinals become null here instead of throwing, and are rejected just below.
        QiElement chosen = (element >= 0 && element < QiElement.values().length)
                ? QiElement.values()[element] : null;
        SpiritRoot next = SpiritRootRerollRules.wash(data.getSpiritRoot(), chosen);
        // Only an element from this session's own offer is accepted, and only if washing produced
        // a result.
        if (chosen == null || !session.elements().contains(chosen) || next == null) {
            // An element that was not offered; the session is already gone,
            // so nothing was spent.
            TeldavoCultivationMod.LOGGER.warn(
                    "[reroll1617] {} sent spirit-root wash element {} not offered by {}",
                    player.m_36316_().getName(), element, nonce);
            tell(player, "wash.expired");
            return Answer.REJECTED_NOT_OFFERED;
        }

        // The pill must still be in the hand recorded at open; a moved or used-up stack rejects
        // the wash.
        ItemStack pill = player.m_21120_(session.hand());
        if (!pill.m_150930_(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get())) {
            tell(player, "wash.no_pill");
            return Answer.REJECTED_NO_PILL;
        }

        // Captured before setSpiritRoot so the message and the log can show the old and new roots.
        SpiritRoot before = data.getSpiritRoot();
        if (!player.m_150110_().f_35937_) {
            pill.m_41774_(1);
        }
        data.setSpiritRoot(next);
        // Sent after setSpiritRoot so the client receives the washed root.
        CapabilityEvents.syncToClient(player);

        player.m_213846_(Component.m_237110_(
                "message.teldavo_cultivation.reroll_pill.wash.success",
                chosen.displayName(),
                AptitudePresentation.root(before),
                AptitudePresentation.root(data.getSpiritRoot()))
                .m_130940_(ChatFormatting.AQUA));
        // Mist, sparkles and chimes around the player to mark the wash.
        double x = player.m_20185_();
        // Effects are centred at 55% of the player's height.
        double y = player.m_20186_() + player.m_20206_() * 0.55D;
        double z = player.m_20189_();
        level.m_8767_(CLEANSE_MIST, x, y, z, 60, 0.45D, 0.8D, 0.45D, 0.02D);
        level.m_8767_(ParticleTypes.f_123810_, x, y, z, 18, 0.35D, 0.6D, 0.35D, 0.03D);
        level.m_6263_(null, x, y, z,
                SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0F, 1.2F);
        level.m_6263_(null, x, y, z,
                SoundEvents.f_11772_, SoundSource.PLAYERS, 0.6F, 1.4F);

        TeldavoCultivationMod.LOGGER.info(
                "[reroll1617] {} washed {} out of {} -> {}",
                player.m_36316_().getName(), chosen.id(), before.id(),
                data.getSpiritRoot().id());
        return Answer.WASHED;
    }

    private static OpenSpiritRootWashPacket buildPacket(Session session, int ttl) {
        List<OpenSpiritRootWashPacket.Row> rows = new ArrayList<>(session.elements().size());
        for (QiElement element : session.elements()) {
            // Each row previews the result of washing that element from the snapshot; a null
            // result is shown as SpiritRoot.NONE.
            SpiritRoot result = SpiritRootRerollRules.wash(session.rootAtOpen(), element);
            rows.add(new OpenSpiritRootWashPacket.Row(
                    element.ordinal(),
                    element.rgb(),
                    element.displayName(),
                    AptitudePresentation.root(result == null ? SpiritRoot.NONE : result)));
        }
        return new OpenSpiritRootWashPacket(
                session.nonce(), ttl, AptitudePresentation.root(session.rootAtOpen()), rows);
    }

    /**
     * The key is appended to the shared reroll_pill message prefix.
     */
    static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.reroll_pill." + key, args)
                        .m_130940_(ChatFormatting.YELLOW),
                true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase, and does nothing while no session is open.
        if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) {
            return;
        }
        // The sweep only runs every 20 server ticks.
        if (event.getServer().m_129921_() % 20 != 0) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        // 20 ticks of slack past the deadline; answer() already rejects late replies, so this only
        // frees entries. An entry with expiresAt 6200 goes at the first sweep after 6220.
        SESSIONS.values().removeIf(s -> now > s.expiresAt() + 20L);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // A player who logs out cannot answer, so their offer is dropped.
        SESSIONS.values().removeIf(s -> s.player().equals(id));
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Sessions tied to an unloading dimension could only expire, so they are dropped at
            // once.
            SESSIONS.values().removeIf(s -> s.dimension().equals(level.m_46472_()));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The map is static and outlives a single server run in the same JVM.
        SESSIONS.clear();
    }

    private SpiritRootWashSession() {
    }
}
