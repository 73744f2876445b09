/*
 * Gives dongtian islands their own time of day and weather on both server and client, and runs the
 * owner's climate-editing prompt. On the server, callers open a scope with enter before ticking
 * something at a position and close it with leave; localTime and precipitation then answer from
 * that scope's island climate. On the client, clientSync stores the last packet's state and
 * clientTick ramps rain and thunder toward it each tick. open issues a one-time nonce that apply
 * must echo back before the climate is changed and re-sent to players in the island's slot.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.network.DongtianClimatePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraftforge.network.PacketDistributor;

public final class DongtianClimateRuntime {

    /**
     * One open scope: the level it was entered for and that island's climate, which may be null.
     */
    private record Scope(Level level, DongtianClimate climate) {
    }

    /**
     * Per-thread stack, so nested enters (for example, a block tick inside a player tick) each
     * restore the outer scope when they leave.
     */
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Client state from the last sync packet. clientAnchor is the level game time when the packet
     * arrived, and rain and thunder with their old values are the ramped levels used for
     * partial-tick interpolation.
     */
    private static Level clientLevel;
    private static long clientTime;
    private static long clientAnchor;
    private static boolean clientCycle;
    private static boolean clientRain;
    private static boolean clientThunder;
    private static float rain;
    private static float oldRain;
    private static float thunder;
    private static float oldThunder;

    /**
     * Finds the island containing the block's centre and advances its climate to the current game
     * time, seeded with the two halves of the owner UUID XORed together. When advance reports a
     * change, the saved data is marked dirty. Returns null outside a dongtian level or when no
     * island is there.
     */
    public static DongtianClimate at(ServerLevel level, BlockPos pos) {
        if (!DongtianRules.isDongtian(level)) {
            return null;
        }
        DongtianSavedData data = DongtianSavedData.get(level.m_7654_());
        DongtianSavedData.Island island = data.at(
            pos.m_123341_() + 0.5,
            pos.m_123343_() + 0.5
        );
        if (island == null) {
            return null;
        }
        if (island.climate.advance(level.m_46467_(),
            island.owner.getMostSignificantBits() ^ island.owner.getLeastSignificantBits())) {
            data.m_77762_();
        }
        return island.climate;
    }

    /**
     * A scope is pushed even when at returns null, so the matching leave always has one entry to
     * pop.
     */
    public static void enter(ServerLevel level, BlockPos pos) {
        if (DongtianRules.isDongtian(level)) {
            SCOPES.get().push(new Scope(level, at(level, pos)));
        }
    }

    /**
     * Must get a level that enter pushed for; a non-dongtian level pushes nothing and pops
     * nothing.
     */
    public static void leave(ServerLevel level) {
        if (DongtianRules.isDongtian(level)) {
            Deque<Scope> scopes = SCOPES.get();
            if (!scopes.isEmpty()) {
                scopes.pop();
            }
            if (scopes.isEmpty()) {
                SCOPES.remove();
            }
        }
    }

    /**
     * Only the innermost scope counts, and only if it belongs to exactly this level instance;
     * otherwise the result is null.
     */
    private static DongtianClimate scope(Level level) {
        Deque<Scope> scopes = SCOPES.get();
        return scopes.isEmpty() || scopes.peek().level != level ? null : scopes.peek().climate;
    }

    /**
     * Null means no local time applies. On the client, the synced time is advanced by game ticks
     * since the packet while cycling: time 6000 received at game time 100 reads 6150 at 250. Any
     * other client level gets a fixed 18000. On the server, the time comes from the current
     * scope's climate.
     */
    public static Long localTime(Level level) {
        if (!DongtianRules.isDongtian(level)) {
            return null;
        }
        if (level.f_46443_) {
            return level == clientLevel
                ? clientTime + (clientCycle ? Math.max(0L, level.m_46467_() - clientAnchor) : 0L)
                : 18000L;
        }
        DongtianClimate climate = scope(level);
        return climate == null ? null : climate.time(level.m_46467_());
    }

    /**
     * On the client, returns the ramped level interpolated by the partial tick; storm multiplies
     * thunder by rain, so thunder never shows without rain. On the server, the scope's climate
     * gives exactly 1 or 0, or null when there is no scope.
     */
    public static Float precipitation(Level level, float partial, boolean storm) {
        if (!DongtianRules.isDongtian(level)) {
            return null;
        }
        if (level.f_46443_) {
            if (level != clientLevel) {
                return 0.0F;
            }
            return storm
                ? Mth.m_14179_(partial, oldThunder, thunder) * Mth.m_14179_(partial, oldRain, rain)
                : Mth.m_14179_(partial, oldRain, rain);
        }
        DongtianClimate climate = scope(level);
        return climate == null ? null : (storm ? climate.thundering() : climate.raining()) ? 1.0F : 0.0F;
    }

    /**
     * Derives sky darkness in 0..11 from local time and weather, with missing precipitation
     * counted as zero. Brightness is 0.5 plus twice the clamped cosine of the celestial angle:
     * angle 0 gives 1.0 and darkness 0, while angle 0.5 gives 0 and darkness 11. Full rain and
     * full thunder each scale brightness by 11/16, so at angle 0 both together give (1 - 121/256)
     * * 11, truncated to 5.
     */
    public static Integer darkness(Level level) {
        Long time = localTime(level);
        if (time == null) {
            return null;
        }
        float celestial = level.m_6042_().m_63904_(time);
        float rainLevel = Optional.ofNullable(precipitation(level, 1.0F, false)).orElse(0.0F);
        float thunderLevel = Optional.ofNullable(precipitation(level, 1.0F, true)).orElse(0.0F);
        double brightness = 0.5 + 2.0 * Mth.m_14008_(Math.cos(celestial * Math.PI * 2.0), -0.25, 0.25);
        brightness *= 1.0 - rainLevel * 5.0F / 16.0;
        brightness *= 1.0 - thunderLevel * 5.0F / 16.0;
        return (int) ((1.0 - brightness) * 11.0);
    }

    /**
     * Moving to a new level resets the ramps to zero, so weather fades in rather than carrying
     * over from the previous level.
     */
    public static void clientSync(Level level, DongtianClimatePacket packet) {
        if (level == null || !DongtianRules.isDongtian(level)) {
            return;
        }
        if (clientLevel != level) {
            oldRain = rain = oldThunder = thunder = 0.0F;
        }
        clientLevel = level;
        clientTime = packet.time();
        // Anchoring to the current game time lets localTime advance the synced time locally
        // without further packets.
        clientAnchor = level.m_46467_();
        clientCycle = packet.cycling();
        clientRain = packet.rain();
        clientThunder = packet.thunder();
    }

    /**
     * Meant to run each client tick for the current level; a different level discards the synced
     * state. Each tick moves rain and thunder 0.01 toward their targets, so a full fade takes 100
     * ticks.
     */
    public static void clientTick(Level level) {
        if (level != clientLevel) {
            clientLevel = null;
            oldRain = rain = oldThunder = thunder = 0.0F;
            return;
        }
        oldRain = rain;
        oldThunder = thunder;
        rain = Mth.m_14036_(rain + (clientRain ? 0.01F : -0.01F), 0.0F, 1.0F);
        thunder = Mth.m_14036_(thunder + (clientThunder ? 0.01F : -0.01F), 0.0F, 1.0F);
    }

    /**
     * Pending climate edit: the nonce sent to the client, the hand and a copy of the mirror held
     * when it opened, the island slot, and the overworld game time after which it lapses.
     */
    private record Prompt(UUID nonce, InteractionHand hand, ItemStack mirror, int slot, long expires) {
    }

    /**
     * One prompt per player UUID; a new open replaces the earlier prompt.
     */
    private static final Map<UUID, Prompt> PROMPTS = new HashMap<>();

    /**
     * Returns the island under the player only when the player is alive, in a dongtian level, owns
     * that island and stands inside its radius.
     */
    private static DongtianSavedData.Island own(ServerPlayer player) {
        if (!player.m_6084_() || !DongtianRules.isDongtian(player.m_9236_())) {
            return null;
        }
        DongtianSavedData data = DongtianSavedData.get(player.f_8924_);
        DongtianSavedData.Island island = data.at(player.m_20185_(), player.m_20189_());
        return island == null || !island.owner.equals(player.m_20148_())
            || !DongtianRules.inside(island.slot, island.radius, player.m_20185_(), player.m_20189_())
            ? null : island;
    }

    /**
     * Requires the player's own island and a mirror whose owner is the player; otherwise it sends
     * the owner-only message and returns false. It cancels channelling and closes any open
     * container, then stores a prompt valid for 1200 ticks and sends the climate along with its
     * nonce.
     */
    public static boolean open(ServerPlayer player, InteractionHand hand) {
        DongtianSavedData.Island island = own(player);
        ItemStack mirror = player.m_21120_(hand);
        if (island == null || !player.m_20148_().equals(DongXuLingJianItem.owner(mirror))) {
            DongtianService.message(player, "climate.owner_only");
            return false;
        }
        DongtianService.cancelChannel(player, false);
        player.m_6915_();
        UUID nonce = UUID.randomUUID();
        PROMPTS.put(player.m_20148_(), new Prompt(
            nonce,
            hand,
            mirror.m_41777_(),
            island.slot,
            player.f_8924_.m_129783_().m_46467_() + 1_200L
        ));
        send(player, island, nonce);
        return true;
    }

    public static void apply(ServerPlayer player, UUID nonce, boolean cycle, int time, int weather) {
        // Removing the prompt first makes it single-use: even a rejected reply consumes it.
        Prompt prompt = PROMPTS.remove(player.m_20148_());
        DongtianSavedData.Island island = own(player);
        // Rejects silently unless the nonce matches, the player is still on the same owned island
        // before expiry, time is in 0..23999, weather is in 0..3, and the same hand still holds an
        // item matching the snapshot and owned by the player.
        if (prompt == null || !prompt.nonce.equals(nonce) || island == null || island.slot != prompt.slot
            || prompt.expires < player.f_8924_.m_129783_().m_46467_()
            || time < 0 || time >= 24000 || weather < 0 || weather > 3
            || !ItemStack.m_41728_(prompt.mirror, player.m_21120_(prompt.hand))
            || !player.m_20148_().equals(DongXuLingJianItem.owner(player.m_21120_(prompt.hand)))) {
            return;
        }
        island.climate.configure(player.m_284548_().m_46467_(), cycle, time, weather);
        DongtianSavedData.get(player.f_8924_).m_77762_();
        // Re-sends to every player in the same level whose position falls in the island's slot,
        // the editor included.
        for (ServerPlayer viewer : player.f_8924_.m_6846_().m_11314_()) {
            if (viewer.m_9236_() == player.m_9236_()
                && DongtianRules.slotAt(viewer.m_20185_(), viewer.m_20189_()) == island.slot) {
                send(viewer, island, null);
            }
        }
        DongtianService.message(player, "climate.saved");
    }

    public static void sync(ServerPlayer player, DongtianSavedData.Island island) {
        send(player, island, null);
    }

    /**
     * Reads the climate at the island's centre, which also advances it, and sends it to this
     * player only. Nothing is sent unless the player's own level is a dongtian level. A null
     * prompt marks a plain sync.
     */
    private static void send(ServerPlayer player, DongtianSavedData.Island island, UUID prompt) {
        DongtianClimate climate = at(player.m_284548_(), DongtianRules.center(island.slot));
        if (climate != null) {
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new DongtianClimatePacket(island.owner, climate.time(player.m_9236_().m_46467_()), climate.cycling,
                    climate.weather, climate.raining(), climate.thundering(), prompt));
        }
    }

    /**
     * Drops prompts whose expiry time is before now; apply checks expiry as well.
     */
    public static void expire(long now) {
        PROMPTS.entrySet().removeIf(entry -> entry.getValue().expires < now);
    }

    public static void logout(UUID id) {
        PROMPTS.remove(id);
    }

    /**
     * Clears every prompt, but only the calling thread's scope stack.
     */
    public static void clear() {
        PROMPTS.clear();
        SCOPES.remove();
    }

    /**
     * Wraps a block-entity ticker so that its tick runs inside a climate scope at the block's
     * position; the finally block makes leave run even if the tick throws. The other methods
     * delegate to the wrapped ticker unchanged.
     */
    public record ScopedBlockTicker(ServerLevel level, TickingBlockEntity original) implements TickingBlockEntity {
        @Override
        public void m_142224_() {
            enter(level, original.m_142689_());
            try {
                original.m_142224_();
            } finally {
                leave(level);
            }
        }

        @Override
        public boolean m_142220_() {
            return original.m_142220_();
        }

        @Override
        public BlockPos m_142689_() {
            return original.m_142689_();
        }

        @Override
        public String m_142280_() {
            return original.m_142280_();
        }
    }
}
