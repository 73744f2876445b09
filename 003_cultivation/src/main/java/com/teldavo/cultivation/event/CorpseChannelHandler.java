package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.reroll.CorpseChoiceSession;
import com.teldavo.cultivation.cultivation.reroll.CorpseRerollRules;
import com.teldavo.cultivation.cultivation.reroll.CorpseRerollService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Server-authoritative lifecycle of the "read a corpse" channel.
 *
 * The channel is a hybrid: it ticks like a charged spell (qi drains, interruptions matter)
 * but completes by opening a choice instead of firing. It therefore rides the existing charge
 * state (chargingSpellId + chargingTicks) for the HUD and client sync, while its own
 * bookkeeping tracks the qi cost and the tick budget.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CorpseChannelHandler {

    private CorpseChannelHandler() {
    }

    private static final DustParticleOptions BLOOD_FOG =
            new DustParticleOptions(new Vector3f(0.42f, 0.02f, 0.04f), 1.35f);
    private static final DustParticleOptions BLOOD_THREAD =
            new DustParticleOptions(new Vector3f(0.78f, 0.05f, 0.08f), 0.9f);

    /**
     * The re-check runs on ticks 0, 5, 10 and so on. The tick is read before its increment, so the
     * first tick of a channel always re-checks.
     */
    private static final int RECHECK_INTERVAL_TICKS = 5;

    /**
     * Fixed for the life of a channel. tickChannel compares spell by identity, so a different
     * Spell instance counts as no channel.
     */
    private static final class ChannelState {
        final ResourceKey<Level> dimension;
        final UUID corpseUuid;
        final Spell spell;
        /** Where the channel began; leaving this radius means the player walked out of it. */
        final Vec3 anchor;
        final long totalCost;
        final int totalTicks;

        ChannelState(ResourceKey<Level> dimension, UUID corpseUuid, Spell spell, Vec3 anchor,
                     long totalCost, int totalTicks) {
            this.dimension = dimension;
            this.corpseUuid = corpseUuid;
            this.spell = spell;
            this.anchor = anchor;
            this.totalCost = totalCost;
            this.totalTicks = totalTicks;
        }
    }

    /** Open channels keyed by player UUID. */
    private static final Map<UUID, ChannelState> CHANNELS = new ConcurrentHashMap<>();

    /**
     * Null-tolerant. This is true exactly while CHANNELS has an entry for the player, whatever the
     * player's charge state says.
     */
    public static boolean isChanneling(ServerPlayer player) {
        return player != null && CHANNELS.containsKey(player.m_20148_());
    }

    /**
     * Open a channel after the prerequisite, corpse and cost checks. Returns true when the
     * channel took.
     */
    public static boolean beginChannel(ServerPlayer player, CultivationData data, Spell spell) {
        // These refusals send no message: null input, or a spell that is not a corpse channel
        // spell.
        if (player == null || data == null || spell == null || !spell.isCorpseChannelSpell()) {
            return false;
        }

        // A blocker shows its own message, and nothing is opened or charged.
        Optional<Component> blocker = SpellPrerequisites.castBlocker(data, spell);
        if (blocker.isPresent()) {
            player.m_5661_(blocker.get(), true);
            return false;
        }

        CorpseEntity corpse = resolveCorpse(player);
        if (corpse == null) {
            tell(player, "no_corpse", spell.displayName());
            return false;
        }
        // A player cannot channel their own corpse.
        if (player.m_20148_().equals(corpse.getOwnerUuid())) {
            tell(player, "own_corpse");
            return false;
        }

        // A snapshot that is not known refuses the channel before the cost is even computed.
        CorpseAptitudeSnapshot snapshot = corpse.snapshot();
        if (!snapshot.known()) {
            tell(player, "unknown");
            return false;
        }

        // Check before charging: a body with nothing to read should cost nothing.
        if (CorpseRerollRules.availableKindsFor(data, snapshot, spell).isEmpty()) {
            tell(player, "nothing", spell.displayName());
            return false;
        }

        // Apply the qi cost modifiers so the payments total exactly this figure
        // rather than the raw qiCost.
        long total = Math.max(0L, TechniqueBonusHelper.applySpellQiCostMultiplier(player, spell, spell.qiCost()));
        // The whole total must be on hand up front, even though it is paid per tick. If qi falls
        // later, tickChannel stops with interrupted.qi.
        if (data.getCurrentQi() < total) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cast.no_qi",
                    new Object[]{spell.displayNameForRealm(data.getRealm())}), true);
            return false;
        }

        // The anchor is the player's starting position, not the corpse's.
        ChannelState state = new ChannelState(
                player.m_284548_().m_46472_(),
                corpse.m_20148_(),
                spell,
                player.m_20182_(),
                total,
                CorpseRerollRules.channelTicks(spell));
        // put replaces any earlier channel for this player, and the old one ends without a
        // message.
        CHANNELS.put(player.m_20148_(), state);

        // Reuse the charge state so HUD and sync work unchanged.
        data.clearCharging();
        data.setChargingSpellId(spell.id());
        data.setChargedQi(0L);
        CapabilityEvents.syncToClient(player);

        tell(player, "started", spell.displayName(), corpse.getOwnerDisplayName());
        player.m_284548_().m_6263_(null, corpse.m_20185_(), corpse.m_20186_(), corpse.m_20189_(),
                SoundEvents.f_215740_, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    /** Per-tick advance of the channel for the given charging spell. */
    public static void tickChannel(ServerPlayer player, CultivationData data, Spell spell) {
        ChannelState state = CHANNELS.get(player.m_20148_());
        // A tracked channel for a different spell is treated as stale, the same as no channel.
        if (state == null || state.spell != spell) {
            // No matching channel: drop the charge state without a message.
            CHANNELS.remove(player.m_20148_());
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }

        ServerLevel level = player.m_284548_();
        // Re-resolve every tick: the corpse may have despawned or be in another dimension.
        CorpseEntity corpse = !level.m_46472_().equals(state.dimension)
                ? null
                : level.m_8791_(state.corpseUuid) instanceof CorpseEntity found && found.m_6084_() ? found : null;

        // A missing or dead corpse, a dead player, or a corpse out of reach all give the same
        // corpse message.
        if (corpse == null || !player.m_6084_() || !withinReach(player, corpse)) {
            stop(player, data, "interrupted.corpse", spell);
            return;
        }
        // Drift is measured from the start position, not from the last tick. Small steps add up
        // until the value passes 1.0.
        if (player.m_20182_().m_82557_(state.anchor) > 1.0) {
            stop(player, data, "interrupted.moved", spell);
            return;
        }

        // The pre-increment count: 0 on the first call, totalTicks - 1 on the last. It is the
        // index passed to qiPaymentAtTick.
        int tick = data.getChargingTicks();

        // Periodically re-check that the corpse still has something to read.
        if (tick % RECHECK_INTERVAL_TICKS == 0
                && CorpseRerollRules.availableKindsFor(data, corpse.snapshot(), spell).isEmpty()) {
            stop(player, data, "nothing", spell);
            return;
        }

        // Pay this tick's share of qi up front, so an interrupted channel keeps what it spent
        // and a drained player cannot keep channeling for free.
        long payment = CorpseRerollRules.qiPaymentAtTick(state.totalCost, tick, state.totalTicks);
        // A tick with no payment skips the qi check, so a player with no qi carries on through it.
        if (payment > 0L) {
            // Each payment is checked on its own, not against the remaining total. A player who
            // comes up short later is stopped then, and earlier payments stay spent.
            if (data.getCurrentQi() < payment) {
                stop(player, data, "interrupted.qi", spell);
                return;
            }
            data.setCurrentQi(data.getCurrentQi() - payment);
            // chargedQi tracks the qi paid so far. Neither stop nor complete gives any of it back.
            data.addChargedQi(payment);
        }

        // The increment comes after the payment. With totalTicks 40, ticks 0 to 39 pay, and the
        // call that brings the count to 40 completes.
        data.incrementChargingTicks();
        // Effects use the post-increment count: particles every 2nd tick, sound every 20th. A
        // 40-tick channel plays the sound at 20 and again at 40, just before completing.
        if (data.getChargingTicks() % 2 == 0) {
            spawnConvergence(level, player, corpse, data.getChargingTicks());
        }
        if (data.getChargingTicks() % 20 == 0) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_215762_, SoundSource.PLAYERS, 0.7f, 0.7f);
        }

        // This returns before the final sync because complete syncs after clearing the charge.
        if (data.getChargingTicks() >= state.totalTicks) {
            complete(player, data, state, corpse);
            return;
        }
        // Every tick that keeps running syncs, so the client's charge progress moves.
        CapabilityEvents.syncToClient(player);
    }

    /** The player let go. Whatever was paid stays paid. */
    public static void releaseChannel(ServerPlayer player, CultivationData data, Spell spell) {
        // A release with no tracked channel just clears the charge, with no message.
        if (!CHANNELS.containsKey(player.m_20148_())) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }
        stop(player, data, "interrupted.released", spell);
    }

    private static void complete(ServerPlayer player, CultivationData data, ChannelState state, CorpseEntity corpse) {
        // The channel is removed and cleared before the choice opens, so a later tick or release
        // cannot act on a finished channel.
        CHANNELS.remove(player.m_20148_());
        data.clearCharging();
        CapabilityEvents.syncToClient(player);

        // These spells skip the availability re-read below.
        if (CorpseRerollRules.settlesWithoutChoice(state.spell)) {
            // Spells without a choice settle immediately.
            CorpseRerollService.devour(player, corpse);
            return;
        }

        // Re-read here because the last periodic check can be up to RECHECK_INTERVAL_TICKS - 1
        // ticks old.
        List<CorpseAptitudeSnapshot.Kind> kinds = CorpseRerollRules.availableKindsFor(
                data, corpse.snapshot(), state.spell);
        if (kinds.isEmpty()) {
            // Availability may have changed during the channel. Say so.
            tell(player, "nothing", state.spell.displayName());
            // The full cost is already paid at this point and is not returned.
            return;
        }

        CorpseChoiceSession.open(player, corpse, state.spell, kinds);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0f, 0.7f);
    }

    /**
     * Shared exit for interruptions. Removing the entry first means no later tick finds this
     * state. The reason doubles as the message key.
     */
    private static void stop(ServerPlayer player, CultivationData data, String reason, Spell spell) {
        CHANNELS.remove(player.m_20148_());
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
        tell(player, reason, spell.displayName());
        player.m_284548_().m_8767_(ParticleTypes.f_123762_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                8, 0.25, 0.3, 0.25, 0.01);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11937_, SoundSource.PLAYERS, 0.4f, 0.8f);
    }

    /**
     * Death, disconnect, or dimension change forfeits the channel without refunding qi that was
     * already spent, and without a message.
     *
     * @param sync whether to resync the client afterwards; false on log-out.
     */
    private static void dropSilently(ServerPlayer player, boolean sync) {
        // Acts only for players with a tracked channel.
        if (CHANNELS.remove(player.m_20148_()) == null) {
            return;
        }
        CultivationCapability.get(player).ifPresent(data -> {
            Spell spell = Spell.byId(data.getChargingSpellId());
            // Clears the charge only when it belongs to a corpse channel spell, so an unrelated
            // charge is kept.
            if (spell != null && spell.isCorpseChannelSpell()) {
                data.clearCharging();
            }
        });
        // No sync on log-out, since the client is leaving.
        if (sync) {
            CapabilityEvents.syncToClient(player);
        }
    }

    // ===== geometry and feedback =====

    /**
     * The nearest living corpse along the player's line of sight, within 4 blocks and not
     * behind a solid block. Resolved on the server only.
     */
    @Nullable
    public static CorpseEntity resolveCorpse(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        // The ray runs 4 blocks from the eye, the same limit that withinReach uses.
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(4.0));

        // Aim stops at solid blocks in resident chunks.
        BlockHitResult block = ChunkResidency.residentClip(level, eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        // On a miss the ray keeps its full length. On a block hit it is cut at the hit point,
        // which puts corpses behind the block out of range.
        Vec3 limit = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();

        CorpseEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CorpseEntity candidate : level.m_6443_(CorpseEntity.class,
                new AABB(eye, limit).m_82400_(1.0), Entity::m_6084_)) {
            // Each box is grown by 0.3 to make aiming forgiving. The ray must still cross it.
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.3).m_82371_(eye, limit);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = eye.m_82557_(hit.get());
            // The nearest crossing wins. On a tie the first candidate found is kept.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        // Null when the ray crosses no corpse box.
        return best;
    }

    /** Closest approach between the eye and the corpse's collision box, within 4 blocks. */
    private static boolean withinReach(ServerPlayer player, CorpseEntity corpse) {
        Vec3 eye = player.m_146892_();
        AABB box = corpse.m_20191_();
        // Clamping the eye into the box gives the box's closest point. The offset is zero on any
        // axis where the eye already lies within the box.
        double dx = eye.f_82479_ - Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_);
        double dy = eye.f_82480_ - Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_);
        double dz = eye.f_82481_ - Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_);
        // 16.0 is 4 squared, so this tests 4 blocks without a square root. Offsets 2, 2, 2 sum to
        // 12 and pass; 3, 3, 0 sum to 18 and fail.
        return dx * dx + dy * dy + dz * dz <= 16.0;
    }

    /** The corpse's qi drawn up to the reader: a few points around the body converging on the player. */
    private static void spawnConvergence(ServerLevel level, ServerPlayer player, CorpseEntity corpse, int ticks) {
        Vec3 source = corpse.m_20191_().m_82399_();
        Vec3 sink = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.6, 0.0);
        Vec3 toward = sink.m_82546_(source);
        double length = toward.m_82553_();
        // Avoids dividing by a near-zero length when the source and sink coincide.
        if (length < 1.0e-4) {
            return;
        }
        Vec3 dir = toward.m_82490_(1.0 / length);

        for (int i = 0; i < 4; i++) {
            // Four points a quarter turn apart on a circle of radius 0.6, rotating 0.35 radians
            // per tick.
            double angle = ticks * 0.35 + i * (Math.PI / 2.0);
            double x = source.f_82479_ + Math.cos(angle) * 0.6;
            double z = source.f_82481_ + Math.sin(angle) * 0.6;
            // Count 0 makes a directed particle: the offsets give the direction, the last
            // argument the speed.
            level.m_8767_(BLOOD_FOG, x, source.f_82480_ + 0.1, z,
                    0, dir.f_82479_, dir.f_82480_ + 0.05, dir.f_82481_, 0.35);
        }

        // A thread of beads arching from the corpse to the player, moving along with the ticks.
        int beads = 5;
        // phase cycles 0.0 to 0.9 over 10 ticks. With phase 0.5 the beads sit at t = 0.1, 0.3,
        // 0.5, 0.7, 0.9, and the sine arch peaks at 0.35 at the midpoint.
        double phase = (ticks % 10) / 10.0;
        for (int i = 0; i < beads; i++) {
            double t = (i + phase) / beads;
            Vec3 point = source.m_82549_(toward.m_82490_(t));
            level.m_8767_(BLOOD_THREAD, point.f_82479_, point.f_82480_ + Math.sin(t * Math.PI) * 0.35,
                    point.f_82481_, 1, 0.04, 0.04, 0.04, 0.0);
        }
    }

    /**
     * Keys get the prefix message.teldavo_cultivation.corpse_reroll. The keys own_corpse and
     * unknown pass no arguments.
     */
    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.corpse_reroll." + key, args), true);
    }

    // ===== housekeeping =====

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Drops tracked channels whose player is no longer charging a corpse channel spell.
        if (event.phase != TickEvent.Phase.END || CHANNELS.isEmpty()) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player) || !CHANNELS.containsKey(player.m_20148_())) {
            return;
        }
        CultivationCapability.get(player).ifPresent(data -> {
            Spell charging = data.isCharging() ? Spell.byId(data.getChargingSpellId()) : null;
            // Drops only the entry. It neither touches the charge state nor sends a message.
            if (charging == null || !charging.isCorpseChannelSpell()) {
                CHANNELS.remove(player.m_20148_());
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dropSilently(player, false);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dropSilently(player, true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dropSilently(player, true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties the channel map only; player data is left as it is.
        CHANNELS.clear();
    }
}
