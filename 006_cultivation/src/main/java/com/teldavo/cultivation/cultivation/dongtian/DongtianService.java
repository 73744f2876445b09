/*
 * Runs the server-side flow for travelling into and out of per-owner dongtian islands, for binding
 * the mirror item to a player and for issuing guest passes. begin starts a held-item channel with
 * a boss-bar progress display, and tick advances it. A finished channel either binds the mirror or
 * hands off to a journey, which resolves a target and point, waits for island terrain and chunk
 * tickets, plays a short visual, searches for a safe landing and teleports. Grants go from
 * openGrant, which stores a prompt per owner, to grantAction, which consumes it. tick also
 * enforces admission, build rights and boundary warnings for players already inside, while logout
 * and clear drop the per-player state held in the four static maps.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.item.DongtianPassItem;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.network.DongtianBoundsPacket;
import com.teldavo.cultivation.network.DongtianGrantPromptPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncCultivationDataPacket;
import com.teldavo.cultivation.network.TransportVisualPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.transport.TransportRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class DongtianService {
    /**
     * Channels in progress, keyed by the channelling player's UUID; entries leave through
     * cancelChannel or the offline check in tick.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Journeys in progress, keyed by the travelling player's UUID; each holds chunk tickets and an
     * arrival reservation that must go through release when it ends.
     */
    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();
    /**
     * At most one open grant prompt per owner UUID; a new openGrant replaces the previous one, so
     * only the latest nonce is accepted.
     */
    private static final Map<UUID, Prompt> PROMPTS = new HashMap<>();
    /**
     * Wall-clock millisecond time of each player's last boundary warning, used to throttle that
     * message.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    /**
     * nonce must match the client's reply, mirror is a copy compared against the held stack on
     * reply, and expires is in overworld game ticks.
     */
    private record Prompt(UUID nonce, UUID guest, InteractionHand hand, ItemStack mirror, long expires) {}

    /**
     * State of one channel; stack is the held instance, compared by identity each tick, and
     * snapshot is a copy used to detect changes to it.
     */
    private static final class Channel {
        final InteractionHand hand; final ItemStack stack, snapshot; final UUID owner; final boolean bind, exit;
        final ResourceKey<Level> origin; final ServerBossEvent bar; int ticks;
        Channel(ServerPlayer p, InteractionHand h, ItemStack s, UUID o, boolean b, boolean e) {
            // origin lets tick cancel the channel if the player changes dimension; the bar is
            // shown to the channelling player only.
            hand = h; stack = s; snapshot = stack.m_41777_(); owner = o; bind = b; exit = e; origin = p.m_9236_().m_46472_();
            bar = new ServerBossEvent(Component.m_237115_(b ? "dongtian.channel.bind" : "dongtian.channel.travel"),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            bar.m_6543_(p);
        }
    }

    /**
     * State of one teleport journey; ticket identifies its chunk tickets and arrival reservation.
     */
    private static final class Journey {
        final UUID owner, ticket = UUID.randomUUID(); final boolean exit; final ResourceKey<Level> origin; final Vec3 from; final float yaw, pitch;
        /**
         * target stays null until resolved, warm is the chunk holding tickets, and visualStarted
         * is -1 until the visual packet has been sent.
         */
        ServerLevel target; BlockPos point; ChunkPos warm; int age; int visualStarted = -1;
        /**
         * buildProgress starts at -1 so the first progress reading always counts as a change and
         * resets age.
         */
        long buildProgress = -1; boolean fallback; Vec3 visualOrigin;
        Journey(ServerPlayer p, UUID o, boolean e) {
            owner = o; exit = e; origin = p.m_9236_().m_46472_(); from = p.m_20182_(); yaw = p.m_146908_(); pitch = p.m_146909_();
        }
    }

    private DongtianService() {}

    /**
     * Builds a translation key under the "dongtian." prefix and sends it to the player with the
     * given arguments.
     */
    public static void message(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("dongtian." + key, args), true);
    }
    private static void send(ServerPlayer player, Object packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
    /**
     * Travel needs the shared transport check, a dimension other than DIFU, and cultivation data
     * outside soul state and both tribulations; a player without cultivation data is refused.
     */
    private static boolean usable(ServerPlayer player) {
        return TransportRuntime.usable(player) && !player.m_9236_().m_46472_().equals(ModDimensions.DIFU)
                && CultivationCapability.get(player).map(c -> !c.isSoulState() && !c.isInTribulation() &&
                !c.isLooseImmortalTribulationActive()).orElse(false);
    }

    /**
     * A pass is valid only when its Owner, Guest and Grant tags exist, Guest matches the
     * traveller, and the owner's island still holds a grant for that guest with the same id that
     * is valid at now.
     */
    public static boolean validPass(ItemStack stack, UUID guest, DongtianSavedData d, long now) {
        if (!(stack.m_41720_() instanceof DongtianPassItem) || !stack.m_41782_()) return false;
        CompoundTag t = stack.m_41783_();
        if (!t.m_128403_("Owner") || !t.m_128403_("Guest") || !t.m_128403_("Grant") ||
                !guest.equals(t.m_128342_("Guest"))) return false;
        DongtianSavedData.Island i = d.find(t.m_128342_("Owner"));
        DongtianSavedData.Grant g = i == null ? null : i.guests.get(guest);
        return g != null && g.id().equals(t.m_128342_("Grant")) && g.valid(now);
    }

    /**
     * Returns true when a channel was started; refusals send a message and return false, except an
     * ongoing journey, which returns false silently.
     */
    public static boolean begin(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        if (JOURNEYS.containsKey(player.m_20148_())) return false;
        if (!usable(player)) { message(player, "unavailable"); return false; }
        DongtianSavedData d = DongtianSavedData.get(player.f_8924_);
        // exit is true when the player already stands in a dongtian, so the channel leads back out
        // rather than in.
        boolean exit = DongtianRules.isDongtian(player.m_9236_()), bind = false; UUID owner;
        if (stack.m_41720_() instanceof DongXuLingJianItem) {
            // An unowned mirror means a binding channel; binding is refused from inside a
            // dongtian.
            owner = DongXuLingJianItem.owner(stack); bind = owner == null;
            if (owner != null && !owner.equals(player.m_20148_())) { message(player, "wrong_owner"); return false; }
            if (bind && exit) { message(player, "unavailable"); return false; }
            // After the checks the owner is always the user, so an unbound mirror is bound to
            // whoever channels it.
            owner = player.m_20148_();
            if (!exit && !ImmortalForce.canUse(player, stack)) { player.m_5661_(ImmortalForce.itemRefusal(stack), true); return false; }
        } else {
            // Passes are checked against wall-clock time, matching the millisecond expiry written
            // in grantAction.
            if (!validPass(stack, player.m_20148_(), d, System.currentTimeMillis())) { message(player,"invalid_pass"); return false; }
            owner = stack.m_41783_().m_128342_("Owner");
        }
        // Replacing a previous channel first hides its boss bar.
        cancelChannel(player, false);
        CHANNELS.put(player.m_20148_(), new Channel(player, hand, stack, owner, bind, exit));
        // Entry channels start island preparation at once so terrain can generate during the
        // channel; a new island is allocated only for a binding with at least 100 qi.
        if (!exit) {
            CultivationData c = CultivationCapability.get(player).orElse(null);
            DongtianSavedData.Island i = d.find(owner);
            if (i == null && bind && c != null && c.getCurrentQi() >= 100L) i = d.allocate(owner);
            if (i != null) {
                if (owner.equals(player.m_20148_()) && c != null) d.grow(i, DongtianRules.radius(c));
                DongtianPreparation.request(i);
            }
        }
        return true;
    }

    /**
     * Without interruption only the channel ends; with it, any journey is also dropped and
     * released, each sending its own interrupted message.
     */
    public static void cancelChannel(ServerPlayer player, boolean interrupted) {
        Channel c = CHANNELS.remove(player.m_20148_()); if (c != null) { c.bar.m_7706_(); player.m_5810_(); if (interrupted) message(player,"interrupted"); }
        if (interrupted) { Journey j = JOURNEYS.remove(player.m_20148_()); if (j != null) { release(j); message(player,"interrupted"); } }
    }

    /**
     * Frees the journey's chunk tickets and arrival reservation; clearing warm makes the next pass
     * in tick place new tickets after a fallback changes the target.
     */
    private static void release(Journey j) {
        if (j.target != null && j.warm != null) DongtianPreparation.tickets(j.target, j.warm, j.ticket, false);
        DongtianArrival.release(j.ticket);
        j.warm = null;
    }

    /**
     * Does nothing while a journey exists, so repeated triggers cannot reset its age or ticket.
     */
    private static void startJourney(ServerPlayer player, UUID owner, boolean exit) {
        if (JOURNEYS.containsKey(player.m_20148_())) return;
        player.m_6915_(); JOURNEYS.put(player.m_20148_(), new Journey(player, owner, exit)); message(player, "preparing");
    }

    /**
     * Starts an immediate return journey with no channel, and only from inside a dongtian.
     */
    public static boolean returnFromArray(ServerPlayer player) {
        if (!DongtianRules.isDongtian(player.m_9236_()) || !usable(player)) return false;
        cancelChannel(player, false); startJourney(player, player.m_20148_(), true); return true;
    }

    /**
     * The owner must hold their own bound mirror, be usable, and share a level with a different
     * guest within squared distance 36, that is six blocks.
     */
    public static void openGrant(ServerPlayer owner, ServerPlayer guest, InteractionHand hand) {
        ItemStack mirror = owner.m_21120_(hand);
        if (!owner.m_20148_().equals(DongXuLingJianItem.owner(mirror)) || owner == guest ||
                !usable(owner) || owner.m_9236_() != guest.m_9236_() || owner.m_20280_(guest) > 36) {
            message(owner,"wrong_owner"); return;
        }

        // The random nonce ties the client's reply to this particular prompt.
        UUID nonce = UUID.randomUUID();
        // The prompt stays open for one minute of game time.
        PROMPTS.put(owner.m_20148_(), new Prompt(nonce, guest.m_20148_(), hand, mirror.m_41777_(),
                owner.f_8924_.m_129783_().m_46467_() + 20 * 60));
        send(owner, new DongtianGrantPromptPacket(nonce, guest.m_36316_().getName()));
    }

    /**
     * type 0 dismisses, 1 issues a pass and 2 revokes; the prompt is removed before validation, so
     * each nonce is accepted at most once.
     */
    public static void grantAction(ServerPlayer owner, UUID nonce, int type, boolean build, int minuteIndex) {
        Prompt p = PROMPTS.get(owner.m_20148_()); if (p == null || !p.nonce.equals(nonce)) return; PROMPTS.remove(owner.m_20148_());
        if (type == 0) return;
        ServerPlayer guest = owner.f_8924_.m_6846_().m_11259_(p.guest);
        // Everything is rechecked because up to a minute may have passed, including that the same
        // unchanged mirror is still in the original hand.
        if (type < 1 || type > 2 || minuteIndex < 0 || minuteIndex >= DongtianRules.MINUTES.length ||
                !usable(owner) || p.expires < owner.f_8924_.m_129783_().m_46467_() || guest == null || !guest.m_6084_() ||
                owner.m_9236_() != guest.m_9236_() || owner.m_20280_(guest) > 36 ||
                !ItemStack.m_41728_(p.mirror, owner.m_21120_(p.hand)) || !owner.m_20148_().equals(DongXuLingJianItem.owner(owner.m_21120_(p.hand)))) {
            message(owner,"unavailable"); return;
        }

        DongtianSavedData d = DongtianSavedData.get(owner.f_8924_); DongtianSavedData.Island i = d.find(owner.m_20148_());
        if (i == null) return;
        if (type == 2) { d.revoke(i, guest.m_20148_()); message(owner,"revoked"); return; }

        // A negative slot means the guest has no free inventory slot, and no grant is recorded
        // then.
        int slot = guest.m_150109_().m_36062_();
        if (slot < 0) { message(owner,"guest_inventory_full"); return; }
        // For example, 30 minutes gives now plus 1,800,000 ms.
        long minutes = DongtianRules.MINUTES[minuteIndex];
        // Zero minutes means the grant never expires.
        long expires = minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60_000;
        // A null grant means the island's guest limit was reached.
        DongtianSavedData.Grant g = d.grant(i, guest.m_20148_(), guest.m_36316_().getName(), build, expires);
        if (g == null) { message(owner,"guest_limit"); return; }
        // The pass carries the Owner, Guest and Grant tags that validPass later checks, plus
        // names, build flag and expiry.
        ItemStack pass = new ItemStack(ModItems.DONGTIAN_PASS.get()); CompoundTag t = pass.m_41784_();
        t.m_128362_("Owner", owner.m_20148_()); t.m_128359_("OwnerName", owner.m_36316_().getName());
        t.m_128362_("Guest", guest.m_20148_()); t.m_128359_("GuestName", g.name()); t.m_128362_("Grant", g.id());
        t.m_128379_("Build", build); t.m_128356_("Expires", expires); guest.m_150109_().m_6836_(slot, pass); guest.f_36095_.m_38946_();
        message(owner,"issued"); message(guest,"received", owner.m_5446_());
    }

    // Searches square rings around the point, then up and down, for a free two-block space over a sturdy floor.
    private static Vec3 safeLanding(ServerPlayer player, ServerLevel level, BlockPos around, UUID owner) {
        DongtianSavedData.Island island = owner == null ? null :
                DongtianSavedData.get(player.f_8924_).find(owner);
        // Rings grow from r = 0 to 6 and only cells with Chebyshev distance r are visited; r = 1
        // yields the 8 cells around the centre.
        for (int r = 0; r <= 6; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
            // Heights are tried as 0, then +1 and -1 up to ±12, so nearer heights win.
            for (int y = 0; y <= 12; y++) for (int sign : y == 0 ? new int[]{1} : new int[]{1, -1}) {
                BlockPos p = around.m_7918_(x, y * sign, z); if (level.m_151570_(p) || !level.m_6857_().m_61937_(p)) continue;
                // The landing cell itself must lie within one block less than the island radius.
                if (island != null && !DongtianRules.inside(island.slot, island.radius - 1,
                        p.m_123341_() + .5, p.m_123343_() + .5)) continue;
                if (!level.m_6425_(p).m_76178_() || !level.m_6425_(p.m_7494_()).m_76178_()) continue;
                if (!level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) continue;
                // The player's box is moved so its base sits at the candidate point.
                Vec3 v = new Vec3(p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5); AABB box = player.m_20191_().m_82383_(
                        v.m_82546_(player.m_20182_()));
                // For islands both corners of the box must stay within the radius; exits skip the
                // island test.
                if (island == null || (DongtianRules.inside(island.slot, island.radius,
                        box.f_82288_, box.f_82290_) && DongtianRules.inside(island.slot,
                        island.radius, box.f_82291_, box.f_82293_))) {
                    // A candidate is rejected unless its chunks are loaded and the box collides
                    // with nothing.
                    if (!residentBox(level, box) || !level.m_45756_(player, box)) continue;
                    return v;
                }
            }
        }
        return null;
    }

    // True when every chunk under the box, with a one-block margin, is already loaded.
    private static boolean residentBox(ServerLevel level, AABB box) {
        // Shifting the floored coordinate right by 4 gives the chunk index; a box from x 15.2 to
        // 16.0 checks blocks 14 to 17, chunks 0 and 1.
        for (int x = Mth.m_14107_(box.f_82288_ - 1) >> 4; x <= Mth.m_14107_(box.f_82291_ + 1) >> 4; x++)
            for (int z = Mth.m_14107_(box.f_82290_ - 1) >> 4; z <= Mth.m_14107_(box.f_82293_ + 1) >> 4; z++)
                if (level.m_7726_().m_7131_(x, z) == null) return false;
        return true;
    }

    /**
     * Runs each server tick: helper runtimes first, then prompts, channels, journeys and finally
     * players inside dongtians.
     */
    public static void tick(MinecraftServer server) {
        DongtianClimateRuntime.expire(server.m_129783_().m_46467_());
        DongtianArrival.tick();
        DongtianPreparation.tick(server);
        DongtianSavedData d = DongtianSavedData.get(server); long now = System.currentTimeMillis();
        // Prompts are dropped once game time passes their expiry or the owner is offline.
        PROMPTS.entrySet().removeIf(e -> e.getValue().expires < server.m_129783_().m_46467_() ||
                server.m_6846_().m_11259_(e.getKey()) == null);

        // Keys are copied because cancelChannel removes entries while the loop runs.
        for (UUID id : new ArrayList<>(CHANNELS.keySet())) {
            Channel c = CHANNELS.get(id); ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) { c.bar.m_7706_(); CHANNELS.remove(id); continue; }
            // The channel survives only while the player keeps using the same stack instance,
            // unchanged, in the same hand and dimension.
            if (!usable(p) || !p.m_6117_() || p.m_7655_() != c.hand || p.m_21120_(c.hand) != c.stack ||
                    !ItemStack.m_41728_(c.snapshot, c.stack) || !p.m_9236_().m_46472_().equals(c.origin)) { cancelChannel(p,false); continue; }
            CultivationData cap = CultivationCapability.get(p).orElseThrow();
            // Entry and binding cost one qi per tick; exiting is free.
            if (!c.exit && !cap.consumeQi(1)) { cancelChannel(p,false); message(p,"no_qi"); continue; }
            // Binding takes 100 ticks and travel 60; after the increment, tick 30 of 60 shows 0.5
            // on the bar.
            int total = c.bind ? 100 : 60; c.bar.m_142711_(Math.min(1, (float) ++c.ticks / total));
            // Qi totals are sent to the client every 10 ticks while they drain.
            if (c.ticks % 10 == 0) send(p, new SyncCultivationDataPacket(cap));
            if (c.ticks < total) continue;
            cancelChannel(p,false);
            if (c.bind) {
                DongtianSavedData.Island i = d.allocate(id); d.grow(i, DongtianRules.radius(cap)); DongtianPreparation.request(i);
                // Binding writes the owner tags onto the held mirror stack.
                c.stack.m_41784_().m_128362_("DongtianOwner", id); c.stack.m_41784_().m_128359_("DongtianOwnerName", p.m_36316_().getName());
                p.f_36095_.m_38946_(); message(p,"bound"); continue;
            }
            // The pass is checked again because it may have expired or been revoked while
            // channelling.
            if (!c.exit && !(c.stack.m_41720_() instanceof DongXuLingJianItem) && !validPass(c.stack, id, d, now)) { message(p,"invalid_pass"); continue; }
            startJourney(p, c.owner, c.exit);
        }

        for (UUID id : new ArrayList<>(JOURNEYS.keySet())) {
            Journey j = JOURNEYS.get(id); ServerPlayer p = server.m_6846_().m_11259_(id);
            // Aborts when the player is gone, dead, moved dimension, in soul state or out of time:
            // 12000 ticks (ten minutes) while waiting for an island target, otherwise 1200 ticks.
            if (p == null || !p.m_6084_() || !p.m_9236_().m_46472_().equals(j.origin) || ++j.age > (j.target == null && !j.exit ? 20 * 60 * 10 : 20 * 60) ||
                    CultivationCapability.get(p).map(CultivationData::isSoulState).orElse(true)) { release(j); JOURNEYS.remove(id); if (p != null) message(p,"unavailable"); continue; }
            // Admission is rechecked each tick, so revoking a guest stops a journey already under
            // way.
            if (!j.exit && !d.admitted(j.owner,id,now)) { release(j); JOURNEYS.remove(id); message(p,"invalid_pass"); continue; }

            if (j.target == null) {
                // Exits aim at the stored return point; a missing, dongtian, DIFU or inner-world
                // dimension falls back to the overworld spawn.
                if (j.exit) {
                    DongtianSavedData.ReturnPoint previous = d.returnPoint(id);
                    ResourceLocation dimension = previous == null ? null :
                            ResourceLocation.m_135820_(previous.dimension());
                    j.target = dimension == null ? null :
                            server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
                    if (j.target == null || DongtianRules.isDongtian(j.target) ||
                            j.target.m_46472_().equals(ModDimensions.DIFU) ||
                            j.target.m_46472_().equals(ModDimensions.INNER_WORLD)) fallback(j, server);
                    else j.point = BlockPos.m_274561_(previous.x(), previous.y(), previous.z());
                } else {
                    // A journey to an island that no longer exists is dropped.
                    DongtianSavedData.Island i = d.find(j.owner); if (i == null) { JOURNEYS.remove(id); continue; }
                    if (j.owner.equals(id)) CultivationCapability.get(p).ifPresent(c -> d.grow(i, DongtianRules.radius(c)));
                    DongtianPreparation.request(i);
                    // Entry waits until terrain is ready and the radius has reached at least 8.
                    if (!i.terrainReady() || i.radius < 8) {
                        // Any build progress resets the timeout while the island is generated.
                        long progress = DongtianPreparation.progress();
                        if (j.buildProgress != progress) {
                            j.buildProgress = progress;
                            j.age = 0;
                        }
                        if (p.f_19797_ % 100 == 0) message(p,"preparing");
                        continue;
                    }
                    // Once ready the island centre is the target point and age restarts the
                    // one-minute budget.
                    j.target = server.m_129880_(ModDimensions.SMALL_DONGTIAN);
                    j.point = DongtianRules.center(i.slot);
                    j.age = 0;
                }
            }
            if (j.target == null) { JOURNEYS.remove(id); message(p,"unavailable"); continue; }
            // An out-of-border or out-of-height point lets an exit fall back once; any other case
            // ends the journey.
            if (!j.target.m_6857_().m_61937_(j.point) || j.target.m_151570_(j.point)) {
                if (j.exit && !j.fallback) {
                    release(j);
                    fallback(j, server);
                    continue;
                }
                release(j);
                JOURNEYS.remove(id); message(p,"no_landing"); continue;
            }
            // Entry also waits for the arrival helper to report ready for this ticket.
            if (!j.exit && !DongtianArrival.ready(server, j.ticket, d.find(j.owner))) continue;
            // Tickets are added once for the target chunk and renewed every 40 ticks until
            // arrival.
            if (j.warm == null) { j.warm = new ChunkPos(j.point); DongtianPreparation.tickets(j.target,j.warm,j.ticket,true); }
            if (j.age % 40 == 0) DongtianPreparation.tickets(j.target,j.warm,j.ticket,true);
            if (!DongtianPreparation.ready(j.target,j.warm)) continue;
            // Exits pass no owner, so the landing search ignores island bounds.
            Vec3 land = safeLanding(p, j.target,j.point,j.exit ? null : j.owner);
            if (land == null) { if (j.exit && !j.fallback) { release(j); fallback(j,server); continue; } release(j); JOURNEYS.remove(id); message(p,"no_landing"); continue; }
            // The visual starts once per target; fallback resets it so it replays.
            if (j.visualStarted < 0) { j.visualStarted = j.age; j.visualOrigin = p.m_20182_();
                ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), new TransportVisualPacket(p.m_19879_())); }
            // Moving more than two blocks (squared distance 4) from where the visual began cancels
            // the journey.
            if (p.m_20182_().m_82557_(j.visualOrigin) > 4) { release(j); JOURNEYS.remove(id); message(p,"interrupted"); continue; }
            // The teleport happens 12 ticks after the visual starts.
            if (j.age - j.visualStarted < 12) continue;
            DongtianSavedData.ReturnPoint old = d.returnPoint(id);
            // On a normal exit the exact stored position is preferred to the searched spot when
            // its chunks are loaded, the box is clear, the block is free of fluid and the floor
            // below is sturdy.
            if (j.exit && !j.fallback && old != null) {
                Vec3 exact = new Vec3(old.x(), old.y(), old.z()); AABB box = p.m_20191_().m_82383_(exact.m_82546_(p.m_20182_()));
                if (residentBox(j.target, box) && j.target.m_45756_(p,box) && j.target.m_6425_(BlockPos.m_274446_(exact)).m_76178_() &&
                        j.target.m_8055_(BlockPos.m_274446_(exact).m_7495_()).m_60783_(j.target,BlockPos.m_274446_(exact).m_7495_(),Direction.UP)) land = exact;
            }
            // Entering records where the player stood, so a later exit can return there.
            if (!j.exit) d.rememberReturn(id, new DongtianSavedData.ReturnPoint(j.origin.m_135782_().toString(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_(), j.owner));
            float yaw = j.exit && old != null ? old.yaw() : j.yaw;
            float pitch = j.exit && old != null ? old.pitch() : j.pitch;
            p.m_8999_(j.target, land.f_82479_, land.f_82480_, land.f_82481_, yaw, pitch);
            if (!j.exit) {
                DongtianSavedData.Island arrived = d.find(j.owner);
                send(p, new DongtianBoundsPacket(DongtianRules.center(arrived.slot), arrived.radius));
                DongtianClimateRuntime.sync(p, arrived);
            }
            // Fall distance and motion are cleared so the arrival is not affected by prior
            // movement.
            p.f_19789_ = 0; p.m_20256_(Vec3.f_82478_);
            // Success is judged by whether the player's level is now the target; a consumed return
            // point is then forgotten.
            if (p.m_9236_() == j.target) {
                if (j.exit) d.forgetReturn(id);
                message(p,j.exit ? (j.fallback ? "returned_fallback" : "returned") : "entered");
            } else if (!j.exit) {
                // The teleport failed, so restore the previous return point.
                if (old == null) d.forgetReturn(id);
                else d.rememberReturn(id,old);
            }
            release(j); JOURNEYS.remove(id);
        }

        // Players inside a dongtian must map through their return point to an island that still
        // admits them.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!DongtianRules.isDongtian(p.m_9236_())) continue;
            DongtianSavedData.ReturnPoint previous = d.returnPoint(p.m_20148_());
            DongtianSavedData.Island i = previous == null ? null : d.find(previous.island());
            // Unadmitted players start a return journey unless dead or in soul state.
            if (i == null || !d.admitted(i.owner,p.m_20148_(),now)) {
                p.m_6915_();
                if (p.m_6084_() && !CultivationCapability.get(p).map(CultivationData::isSoulState).orElse(true))
                    startJourney(p, p.m_20148_(), true);
                continue;
            }
            if (i.owner.equals(p.m_20148_())) { CultivationCapability.get(p).ifPresent(c -> d.grow(i, DongtianRules.radius(c))); DongtianPreparation.request(i); }
            // Non-builders have any menu other than their own inventory closed.
            if (!d.builder(i,p.m_20148_(),now) && p.f_36096_ != p.f_36095_) p.m_6915_();
            // edge is the distance at which the box touches the boundary; radius 16 and width 0.6
            // give 15.62.
            BlockPos center = DongtianRules.center(i.slot); double edge = i.radius - p.m_20205_() / 2 - .08;
            // A horizontal collision near the edge warns at most once every two seconds.
            if (p.f_19862_ && (Math.abs(p.m_20185_() - center.m_123341_()) >= edge || Math.abs(p.m_20189_() - center.m_123343_()) >= edge) &&
                    now - WARNED.getOrDefault(p.m_20148_(),0L) > 2000) { message(p,"boundary"); WARNED.put(p.m_20148_(),now); }
            // Falling below y 1 starts a return journey instead of letting the player fall
            // further.
            if (p.m_20186_() < 1) startJourney(p, p.m_20148_(), true);
            // Bounds and climate are resent every 20 ticks.
            if (p.f_19797_ % 20 == 0) {
                send(p, new DongtianBoundsPacket(center, i.radius));
                DongtianClimateRuntime.sync(p, i);
            }
        }
    }
    /**
     * Targets the overworld spawn and marks fallback so it is tried only once.
     */
    private static void fallback(Journey j, MinecraftServer server) {
        j.target = server.m_129783_(); j.point = j.target.m_220360_(); j.fallback = true;
        j.visualStarted = -1; j.visualOrigin = null;
    }

    /**
     * Outside dongtians building is always allowed; inside, only server players holding builder
     * rights may build, and only within the island radius.
     */
    public static boolean canBuild(Player player, BlockPos pos) {
        if (!DongtianRules.isDongtian(player.m_9236_())) return true;
        if (!(player instanceof ServerPlayer sp)) return false;
        DongtianSavedData d = DongtianSavedData.get(sp.f_8924_); DongtianSavedData.ReturnPoint previous = d.returnPoint(player.m_20148_());
        DongtianSavedData.Island i = previous == null ? null : d.find(previous.island());
        return i != null && DongtianRules.inside(i.slot, i.radius, pos.m_123341_() + .5, pos.m_123343_() + .5) &&
                d.builder(i, player.m_20148_(), System.currentTimeMillis());
    }

    /**
     * Drops every piece of per-player state, releasing tickets held by a journey.
     */
    public static void logout(ServerPlayer player) {
        DongtianClimateRuntime.logout(player.m_20148_()); cancelChannel(player, false);
        Journey j = JOURNEYS.remove(player.m_20148_()); if (j != null) release(j); PROMPTS.remove(player.m_20148_()); WARNED.remove(player.m_20148_());
    }
    /**
     * Hides all bars and releases all journeys before clearing every map.
     */
    public static void clear(MinecraftServer server) {
        DongtianClimateRuntime.clear(); for (Channel c : CHANNELS.values()) c.bar.m_7706_(); CHANNELS.clear();
        for (Journey j : JOURNEYS.values()) release(j);
        JOURNEYS.clear(); PROMPTS.clear(); WARNED.clear(); DongtianPreparation.clear(server);
    }
}
