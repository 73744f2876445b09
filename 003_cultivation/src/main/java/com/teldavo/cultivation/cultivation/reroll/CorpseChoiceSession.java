/*
 * Holds server-side corpse-choice offers in a static map, keyed by a random nonce. open registers
 * a session, replacing any earlier one for the same caster, and sends the caster a packet with one
 * row per offered aptitude, showing the caster's value beside the corpse's. answer checks the
 * client's reply against the session, removes it, and passes a valid pick to
 * CorpseRerollService.settle. Event handlers also drop sessions when they expire, when the caster
 * logs out, when their dimension unloads or when the server stops.
 */
package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenCorpseChoicePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CorpseChoiceSession {
    /**
     * Choice value a client sends to decline. Every real choice is a Kind ordinal, which is never
     * negative.
     */
    public static final int CANCEL = -1;

    private CorpseChoiceSession() {}

    /**
     * expiresAt is game time in the caster's level. kinds holds the offered aptitudes in the order
     * the rows were sent.
     */
    public record Session(UUID nonce, UUID caster, UUID corpse, ResourceKey<Level> dimension,
                          Spell spell, List<CorpseAptitudeSnapshot.Kind> kinds, long expiresAt) {}

    /**
     * SETTLED, ALREADY_STOLEN and NOT_AVAILABLE mirror settle's result. CANCELLED and each
     * REJECTED_ value are returned before settle runs.
     */
    public enum Answer {
        SETTLED,
        ALREADY_STOLEN,
        NOT_AVAILABLE,
        CANCELLED,
        REJECTED_UNKNOWN,
        REJECTED_NOT_OWNER,
        REJECTED_EXPIRED,
        REJECTED_NOT_OFFERED,
        REJECTED_CORPSE_GONE,
        REJECTED_TOO_FAR,
    }

    /**
     * Keyed by nonce. Because open removes earlier entries, each caster has at most one entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    public static UUID open(ServerPlayer caster, CorpseEntity corpse, Spell spell,
                            List<CorpseAptitudeSnapshot.Kind> kinds) {
        return open(caster, corpse, spell, kinds, CorpseRerollRules.SESSION_TTL_TICKS);
    }

    public static UUID open(ServerPlayer caster, CorpseEntity corpse, Spell spell,
                            List<CorpseAptitudeSnapshot.Kind> kinds, int ttlTicks) {
        // The TTL is floored at 1. With a TTL of 1200 at game time 5000, expiresAt is 6200.
        int ttl = Math.max(1, ttlTicks);
        // A caster holds at most one pending choice at a time.
        SESSIONS.values().removeIf(s -> s.caster().equals(caster.m_20148_()));
        ServerLevel level = caster.m_284548_();
        Session session = new Session(UUID.randomUUID(), caster.m_20148_(), corpse.m_20148_(),
                level.m_46472_(), spell, List.copyOf(kinds), level.m_46467_() + ttl);
        SESSIONS.put(session.nonce(), session);
        // The session is registered even when caster.f_8906_ is null; only the packet is skipped.
        if (caster.f_8906_ != null) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> caster), buildPacket(caster, corpse, session, ttl));
        }
        return session.nonce();
    }

    @Nullable
    public static Session pending(@Nullable UUID nonce) {
        return nonce == null ? null : SESSIONS.get(nonce);
    }

    @Nullable
    public static UUID pendingNonceFor(java.util.UUID caster) {
        // Linear scan. Since open keeps one session per caster, the first match is the only one.
        for (Session s : SESSIONS.values()) {
            if (s.caster().equals(caster)) return s.nonce();
        }
        return null;
    }

    public static Answer answer(ServerPlayer player, @Nullable UUID nonce, int choice) {
        Session session = nonce == null ? null : SESSIONS.get(nonce);
        if (session == null) {
            return Answer.REJECTED_UNKNOWN;
        }
        // The owner check comes before removal, so a reply from another player cannot use up the
        // caster's session.
        if (!session.caster().equals(player.m_20148_())) {
            TeldavoCultivationMod.LOGGER.warn("[reroll1617] {} answered someone else's corpse choice {}; ignored", player.m_36316_().getName(), nonce);
            return Answer.REJECTED_NOT_OWNER;
        }
        // From here every outcome is final: even a bad or expired reply has already used up the
        // session, so the nonce cannot be retried.
        SESSIONS.remove(nonce);
        ServerLevel level = player.m_284548_();
        // A caster who has since changed dimension counts as expired. So does one who replies
        // after expiresAt, even inside the sweep's grace second.
        if (!level.m_46472_().equals(session.dimension()) || level.m_46467_() > session.expiresAt()) {
            CorpseRerollService.tell(player, "expired");
            return Answer.REJECTED_EXPIRED;
        }
        if (choice == CANCEL) {
            CorpseRerollService.tell(player, "cancelled");
            return Answer.CANCELLED;
        }
        CorpseAptitudeSnapshot.Kind kind = CorpseRerollRules.kindFromWire(choice);
        // An ordinal that does not decode, or a kind the session never offered, is rejected. The
        // player is told "expired".
        if (kind == null || !session.kinds().contains(kind)) {
            TeldavoCultivationMod.LOGGER.warn("[reroll1617] {} sent corpse choice {} not offered by session {}",
                    player.m_36316_().getName(), choice, nonce);
            CorpseRerollService.tell(player, "expired");
            return Answer.REJECTED_NOT_OFFERED;
        }
        // The corpse is looked up in the player's current level, which the dimension check has
        // already matched to the session's.
        Entity entity = level.m_8791_(session.corpse());
        if (!(entity instanceof CorpseEntity corpse) || !corpse.m_6084_()) {
            CorpseRerollService.tell(player, "interrupted.corpse", session.spell().displayName());
            return Answer.REJECTED_CORPSE_GONE;
        }
        if (!player.m_6084_() || player.m_20280_(corpse) > 64.0D) {
            CorpseRerollService.tell(player, "too_far");
            return Answer.REJECTED_TOO_FAR;
        }
        // The switch covers every settle result, so each one maps to exactly one Answer.
        return switch (CorpseRerollService.settle(player, corpse, kind, session.spell())) {
            case SUCCESS -> Answer.SETTLED;
            case ALREADY_STOLEN -> Answer.ALREADY_STOLEN;
            case NOT_AVAILABLE -> Answer.NOT_AVAILABLE;
        };
    }

    /**
     * Each row carries the kind's ordinal as its id, and answer decodes that id back with
     * kindFromWire. Rows follow session.kinds() order.
     */
    private static OpenCorpseChoicePacket buildPacket(ServerPlayer caster, CorpseEntity corpse,
                                                      Session session, int ttlTicks) {
        // Without capability data, every current value shows the "none" text.
        CultivationData data = CultivationCapability.get(caster).orElse(null);
        CorpseAptitudeSnapshot snapshot = corpse.snapshot();
        List<OpenCorpseChoicePacket.Row> rows = new ArrayList<>(session.kinds().size());
        for (CorpseAptitudeSnapshot.Kind kind : session.kinds()) {
            rows.add(new OpenCorpseChoicePacket.Row(kind.ordinal(),
                    Component.m_237115_(CorpseRerollRules.kindLabelKey(kind)),
                    currentValue(data, kind),
                    corpseValue(snapshot, kind)));
        }
        // An empty stored name falls back to the corpse's owner display name.
        Component name = snapshot.displayName().isEmpty()
                ? corpse.getOwnerDisplayName()
                : StoredNameResolver.display(snapshot.displayName());
        return new OpenCorpseChoicePacket(session.nonce(), corpse.m_19879_(), name, session.spell().displayName(), ttlTicks, rows);
    }

    /**
     * Shows what the caster already has. Null bloodline or origin shows "none", and a bloodline is
     * named for the caster's realm.
     */
    private static Component currentValue(@Nullable CultivationData data, CorpseAptitudeSnapshot.Kind kind) {
        if (data == null) {
            return none();
        }
        return switch (kind) {
            case SPIRIT_ROOT -> AptitudePresentation.root(data.getSpiritRoot());
            case PHYSIQUE -> AptitudePresentation.physique(data.getPhysique());
            case BLOODLINE -> {
                BeastLineage line = data.getBloodline();
                yield line == null ? none() : line.bloodlineName(data.getRealm());
            }
            case ORIGIN -> data.getInnateOrigin() == null ? none() : data.getInnateOrigin().displayName();
        };
    }

    /**
     * Same as currentValue, but reads the corpse's snapshot, so the bloodline is named for the
     * corpse's realm.
     */
    private static Component corpseValue(CorpseAptitudeSnapshot snapshot, CorpseAptitudeSnapshot.Kind kind) {
        return switch (kind) {
            case SPIRIT_ROOT -> AptitudePresentation.root(snapshot.spiritRoot());
            case PHYSIQUE -> AptitudePresentation.physique(snapshot.physique());
            case BLOODLINE -> {
                BeastLineage line = snapshot.bloodline();
                yield line == null ? none() : line.bloodlineName(snapshot.realm());
            }
            case ORIGIN -> snapshot.innateOrigin() == null ? none() : snapshot.innateOrigin().displayName();
        };
    }

    private static Component none() {
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value.none");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, and nothing happens when no session is pending.
        if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) {
            return;
        }
        // Sweep expired sessions once per second, with one second of grace.
        if (event.getServer().m_129921_() % 20 != 0) {
            return;
        }
        // Time comes from event.getServer().m_129783_(). A session with expiresAt 6200 is removed
        // at the first sweep where the time passes 6220.
        long now = event.getServer().m_129783_().m_46467_();
        SESSIONS.values().removeIf(s -> now > s.expiresAt() + 20L);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // A reconnecting caster cannot answer a nonce from before the logout.
        java.util.UUID id = event.getEntity().m_20148_();
        SESSIONS.values().removeIf(s -> s.caster().equals(id));
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only server levels matter. Sessions bound to the unloaded dimension are dropped.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ResourceKey<Level> key = level.m_46472_();
        SESSIONS.values().removeIf(s -> s.dimension().equals(key));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SESSIONS.clear();
    }
}
