/*
 * Runs a player's solo fight against a sealed beast in the tower dimension. open shows a statue's
 * beast and stores a short-lived nonce dialog, and confirm checks that nonce before writing a
 * persistent session in the "preparing" phase. Each server tick, tick steps every session through
 * preparing, countdown, combat, loot and then returning or reset, with cleanup handed to
 * SealedTowerCleanup. Session state lives in SealedTowerData NBT, while dialogs, open debounce
 * ticks and chunk tickets sit in static maps keyed by player UUID that clear() empties.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.block.tower.SealedStatueBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.trial.InnerWorldPreparation;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SealedTowerViewPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Phase lengths are in ticks: COUNTDOWN before combat, LOOT_TIME after the kill, and COOLDOWN
 * before the same floor can be retried. MAX_JOBS caps how many sessions confirm will allow at
 * once.
 */
public final class SealedTowerRuntime {
    public static final int COUNTDOWN = 100;
    public static final int LOOT_TIME = 2400;
    public static final int COOLDOWN = 24000;
    public static final int MAX_JOBS = 24;
    public static final int OPEN_SPACING = 4;
    /**
     * expires is in overworld game time, so a dialog lapses 1200 ticks after open even if the
     * player stays.
     */
    private record Dialog(UUID nonce, ResourceKey<Level> dimension, BlockPos statue, SealedBeastProfile profile, long expires) {}
    private static final Map<UUID, Dialog> DIALOGS = new HashMap<>();
    private static final Map<UUID, Integer> OPEN_AT = new HashMap<>();
    private static final Map<UUID, TowerShortTickets> TICKETS = new HashMap<>();
    /**
     * Rotates the start of the per-tick session loop so the shared placement budget is not always
     * spent on the same player first.
     */
    private static int cursor;
    private SealedTowerRuntime() {}
    public static boolean owns(ServerPlayer p) { return SealedTowerData.get(p.f_8924_).active(p.m_20148_()); }
    /**
     * Players count only while they own an active session; other entities count only when
     * SealedBeastFactory marks them.
     */
    public static boolean isolatedActor(Entity e) { return e != null && TowerRuntime.isTower(e.m_9236_()) && e.m_9236_() instanceof ServerLevel && (e instanceof ServerPlayer p ? owns(p) : SealedBeastFactory.marked(e)); }
    /**
     * Both players and marked beasts resolve to the owning player's UUID, so the session owner and
     * their beast are frozen together while that session is in "countdown".
     */
    public static boolean frozen(Entity e) { if (e == null) return false; Level level = e.m_9236_(); if (!TowerRuntime.isTower(level) || !(level instanceof ServerLevel l)) return false; UUID owner; if (e instanceof ServerPlayer) owner = e.m_20148_(); else if (SealedBeastFactory.marked(e)) { CompoundTag marker = e.getPersistentData().m_128469_("SealedTower274"); owner = marker.m_128403_("Owner") ? marker.m_128342_("Owner") : null; } else return false; return owner != null && "countdown".equals(SealedTowerData.get(l.m_7654_()).phase(owner)); }
    /**
     * A beast may only fight the live player named as its Owner, in the same level, and only when
     * its Session tag matches the player's current session in "combat"; a leftover beast from an
     * older session fails the match.
     */
    public static boolean opponent(Entity body, LivingEntity target) { if (!(body.m_9236_() instanceof ServerLevel level) || !(target instanceof ServerPlayer player) || !player.m_6084_() || body.m_9236_() != player.m_9236_()) return false; CompoundTag marker = body.getPersistentData().m_128469_("SealedTower274"); if (!marker.m_128403_("Owner") || !player.m_20148_().equals(marker.m_128342_("Owner"))) return false; CompoundTag session = SealedTowerData.get(level.m_7654_()).session(player.m_20148_()); return marker.m_128403_("Session") && session.m_128403_("Session") && marker.m_128342_("Session").equals(session.m_128342_("Session")) && session.m_128461_("Phase").equals("combat"); }
    /**
     * Also rejects players who were hurt by, or last hurt, a mob within the last 100 ticks; a
     * missing cultivation capability is not treated as soul state.
     */
    public static boolean usable(ServerPlayer p) { return TransportRuntime.usable(p) && !TowerRuntime.pending(p.m_20148_()) && !InnerWorldPreparation.pending(p.m_20148_()) && !TowerRuntime.isTower(p.m_9236_()) && (p.m_21188_() == null || p.m_21213_()+100 < p.f_19797_) && (p.m_21214_() == null || p.m_21215_()+100 < p.f_19797_) && CultivationCapability.get(p).map(d -> !d.isSoulState()).orElse(true); }
    public static void open(ServerPlayer p, SealedStatueBlockEntity statue) {
        // Squared distance above 64 means more than 8 blocks from the statue.
        if (p.m_20238_(Vec3.m_82512_(statue.m_58899_())) > 64.0 || !p.m_6084_()) return;
        // Ignore repeated opens within a few ticks
        int tick = p.f_8924_.m_129921_(); Integer previous = OPEN_AT.get(p.m_20148_()); if (previous != null && (tick-previous) < OPEN_SPACING && tick >= previous) return; OPEN_AT.put(p.m_20148_(), tick);
        // A temporary beast is built only to read its stats and display data for the dialog.
        if (!statue.ensureProfile()) return; SealedBeastProfile profile = statue.profile(); Mob body = SealedBeastFactory.create(p.m_284548_(), statue.m_58899_(), profile); if (body == null) { message(p, "unavailable"); return; }
        CompoundTag n = SealedBeastFactory.stats(body); if (!statue.hasDisplay()) statue.display(SealedBeastFactory.display(body));
        // The nonce sent to the client must come back unchanged in confirm, so an old dialog
        // cannot start a session.
        Dialog dialog = new Dialog(UUID.randomUUID(), p.m_9236_().m_46472_(), statue.m_58899_(), profile, p.f_8924_.m_129783_().m_46467_() + 1200L); DIALOGS.put(p.m_20148_(), dialog); n.m_128362_("Nonce", dialog.nonce); n.m_128405_("Floor", profile.floor());
        // Cooldown is stored as an absolute game time, so remaining is clamped at zero once it has
        // passed; Ready repeats the checks confirm will make.
        long remaining = Math.max(0L, SealedTowerData.get(p.f_8924_).cooldown(p.m_20148_(), profile.floor()) - p.f_8924_.m_129783_().m_46467_()); n.m_128356_("Cooldown", remaining); n.m_128379_("Ready", usable(p) && remaining == 0L && !owns(p));
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SealedTowerViewPacket(n)); }
    public static boolean confirm(ServerPlayer p, UUID nonce) {
        Dialog d = DIALOGS.get(p.m_20148_()); long now = p.f_8924_.m_129783_().m_46467_(); SealedTowerData data = SealedTowerData.get(p.f_8924_);
        // The checks in open are repeated here because the player may have moved, changed
        // dimension or started another session since the dialog was shown.
        if (d == null || !d.nonce.equals(nonce) || d.expires < now || p.m_9236_().m_46472_() != d.dimension || !usable(p) || owns(p) || p.m_20238_(Vec3.m_82512_(d.statue)) > 64.0 || !ChunkResidency.isResident(p.m_284548_(), d.statue) || !data.compatible() || !TowerRuntime.ledger(p.f_8924_).knownSchema() || workingSessions(p.f_8924_) >= MAX_JOBS || data.cooldown(p.m_20148_(), d.profile.floor()) > now) return false;
        // Rejects a statue whose profile changed after the dialog opened.
        if (!(p.m_284548_().m_7702_(d.statue) instanceof SealedStatueBlockEntity statue) || !d.profile.equals(statue.profile())) return false;
        // The arena sits 4096 blocks out on both axes from the player's ledger center; both
        // corners of the 93-block footprint must be inside the world border.
        ServerLevel arena = p.f_8924_.m_129880_(ModDimensions.BATTLE_HISTORY); if (arena == null || !TowerTemplateBatchPlacer.ready()) return false; BlockPos origin = TowerRuntime.ledger(p.f_8924_).center(p.m_20148_()).m_7918_(4096,0,4096); if (!arena.m_6857_().m_61937_(origin) || !arena.m_6857_().m_61937_(origin.m_7918_(92,35,92))) return false;
        // The player's position, rotation and origin dimension are saved so the return step can
        // send them back; the new Session UUID also ties the spawned beast to this session.
        CompoundTag n = new CompoundTag(); n.m_128362_("Session", UUID.randomUUID()); n.m_128359_("Phase", "preparing"); n.m_128356_("Started", now); n.m_128365_("Profile", d.profile.save()); n.m_128359_("OriginDim", p.m_9236_().m_46472_().m_135782_().toString()); n.m_128347_("X", p.m_20185_()); n.m_128347_("Y", p.m_20186_()); n.m_128347_("Z", p.m_20189_()); n.m_128350_("Yaw", p.m_146908_()); n.m_128350_("Pitch", p.m_146909_()); n.m_128356_("Arena", origin.m_121878_()); n.m_128356_("Statue", d.statue.m_121878_()); data.put(p.m_20148_(), n); DIALOGS.remove(p.m_20148_()); message(p, "preparing"); return true; }
    /**
     * Sessions whose player is offline still count while PlayerReturned is set, so cleanup work is
     * included in the MAX_JOBS limit.
     */
    public static int workingSessions(MinecraftServer server) { SealedTowerData data = SealedTowerData.get(server); int working = 0; for (UUID id : data.players()) if (server.m_6846_().m_11259_(id) != null || data.session(id).m_128471_("PlayerReturned")) working++; return working; }
    public static void forgetDialog(UUID id) { DIALOGS.remove(id); OPEN_AT.remove(id); }
    public static boolean leave(ServerPlayer p) { if (!owns(p)) return false; abort(p.f_8924_, p.m_20148_(), false); return true; }
    /**
     * Loss is applied once per session. If the player's death corpse was recorded at or after
     * Started, its UUID is kept for the return step, otherwise the corpse is marked as already
     * returned. Aborting during preparation asks for a full reset because the arena may be partly
     * placed.
     */
    public static void abort(MinecraftServer server, UUID id, boolean loss) { SealedTowerData data = SealedTowerData.get(server); CompoundTag n = data.session(id); if (n.m_128456_()) return; if (loss && !n.m_128471_("Loss")) { n.m_128379_("Loss", true); ServerPlayer player = server.m_6846_().m_11259_(id); if (player != null && player.getPersistentData().m_128403_("EssenceDeathCorpse") && player.getPersistentData().m_128454_("EssenceDeathTick") >= n.m_128454_("Started")) n.m_128362_("ExpectedCorpse", player.getPersistentData().m_128342_("EssenceDeathCorpse")); else n.m_128379_("CorpseReturned", true); } if (n.m_128461_("Phase").equals("preparing")) n.m_128379_("FullReset", true); n.m_128359_("Phase", "returning"); data.m_77762_(); release(id); }
    /**
     * Moves every stored session into "returning" with a full reset and the template cursor back
     * at 0.
     */
    public static void restart(MinecraftServer server) { SealedTowerData data = SealedTowerData.get(server); for (UUID id : data.players()) { CompoundTag n = data.session(id); n.m_128359_("Phase", "returning"); n.m_128379_("FullReset", true); n.m_128405_("Cursor", 0); } data.m_77762_(); }
    public static void died(Entity entity) { died(entity, TowerRuntime.isTower(entity.m_9236_())); }
    /**
     * Player deaths inside the tower end their session as a loss. A beast death moves the session
     * to "loot" only if that beast is the recorded Enemy and the phase is "combat"; the loot
     * window is 2400 ticks.
     */
    static void died(Entity entity, boolean insideTower) { if (!insideTower || !(entity.m_9236_() instanceof ServerLevel l)) return; SealedTowerData data = SealedTowerData.get(l.m_7654_()); if (entity instanceof ServerPlayer p && data.active(p.m_20148_())) { abort(p.f_8924_, p.m_20148_(), true); return; } CompoundTag mark = entity.getPersistentData().m_128469_("SealedTower274"); if (!mark.m_128403_("Owner")) return; UUID owner = mark.m_128342_("Owner"); CompoundTag n = data.session(owner); if (!n.m_128403_("Enemy") || !n.m_128342_("Enemy").equals(entity.m_20148_()) || !n.m_128461_("Phase").equals("combat")) return; n.m_128359_("Phase", "loot"); n.m_128356_("Until", l.m_7654_().m_129783_().m_46467_() + 2400L); data.m_77762_(); }
    /**
     * Checks a point against the arena box, which spans 93 blocks on X and Z and 112 on Y from the
     * stored origin.
     */
    public static boolean within(CompoundTag n, double x, double y, double z) { BlockPos o = BlockPos.m_122022_(n.m_128454_("Arena")); return x>=o.m_123341_() && x<o.m_123341_()+93 && z>=o.m_123343_() && z<o.m_123343_()+93 && y>=o.m_123342_() && y<o.m_123342_()+112; }
    /**
     * Dialogs are purged each tick even when no sessions exist. One Budget is shared by all
     * sessions in the tick.
     */
    public static void tick(MinecraftServer server) { if (!DIALOGS.isEmpty()) DIALOGS.entrySet().removeIf(e -> e.getValue().expires < server.m_129783_().m_46467_()); SealedTowerData data = SealedTowerData.get(server); if (!data.hasSessions()) return; List<UUID> ids = data.players(); TowerTemplateBatchPlacer.Budget budget = new TowerTemplateBatchPlacer.Budget(); for (int i=0;i<ids.size();i++) { UUID id = ids.get(Math.floorMod(cursor+i, ids.size())); step(server, id, data.session(id), budget); } cursor++; }
    private static void step(MinecraftServer server, UUID id, CompoundTag n, TowerTemplateBatchPlacer.Budget budget) { ServerLevel level = server.m_129880_(ModDimensions.BATTLE_HISTORY); if (level == null) return; SealedTowerData data = SealedTowerData.get(server); ServerPlayer p = server.m_6846_().m_11259_(id); BlockPos origin = BlockPos.m_122022_(n.m_128454_("Arena")); String phase = n.m_128461_("Phase"); long now = server.m_129783_().m_46467_();
        if (phase.equals("preparing")) { prepare(server, id, p, n, level, origin, budget); return; }
        if (phase.equals("returning") || phase.equals("reset")) { SealedTowerCleanup.step(server, id, p, n, level, origin, budget); return; }
        // Outside preparation and cleanup, the player must be online, in the tower and inside the
        // arena box. Leaving is a plain abort, while death or soul state is a loss.
        if (p == null) { abort(server, id, false); return; } if (!TowerRuntime.isTower(p.m_9236_()) || !within(n,p.m_20185_(),p.m_20186_(),p.m_20189_())) { abort(server, id, false); return; } if (!p.m_6084_() || CultivationCapability.get(p).map(d -> d.isSoulState()).orElse(false)) { abort(server, id, true); return; }
        Entity enemy = n.m_128403_("Enemy") ? level.m_8791_(n.m_128342_("Enemy")) : null;
        // The player is pinned at offset (46,11,15) and the beast at the center (46,11,46). The
        // bar shows whole seconds rounded up, for example 45 ticks left gives (45+19)/20 = 3.
        // Combat starts only if the beast is loaded as a Mob; its AI is switched on and it targets
        // the player.
        if (phase.equals("countdown")) { hold(p, origin.m_7918_(46,11,15)); if (enemy instanceof Mob mob) hold(mob, origin.m_7918_(46,11,46)); if ((now % 20)==0) messageBar(p, "countdown", Math.max(0L, (n.m_128454_("Until") - now + 19) / 20)); if (now >= n.m_128454_("Until") && enemy instanceof Mob mob) { n.m_128359_("Phase", "combat"); mob.m_21557_(false); mob.m_6710_(p); mob.m_6703_(p); data.m_77762_(); } return; }
        // The beast is re-aimed at the player every 20 ticks. A dead beast is left for died() to
        // move into "loot", but an enemy that can't be found at all aborts the session.
        if (phase.equals("combat")) { if (enemy instanceof Mob mob && mob.m_6084_()) { if ((now%20)==0) { mob.m_6710_(p); mob.m_6703_(p); } return; } if (enemy == null) abort(server, id, false); return; }
        // When the loot window ends the player is returned with no loss.
        if (phase.equals("loot")) { if ((now%20)==0) messageBar(p, "loot", Math.max(0L, (n.m_128454_("Until") - now + 19) / 20)); if (now >= n.m_128454_("Until")) abort(server, id, false); return; }
    }
    private static void prepare(MinecraftServer server, UUID id, ServerPlayer p, CompoundTag n, ServerLevel level, BlockPos origin, TowerTemplateBatchPlacer.Budget budget) {
        // Preparation gives up if the player goes offline, stops being usable, leaves the origin
        // dimension, moves more than 8 blocks from the statue, or takes more than 2400 ticks.
        if (p == null || !usable(p) || p.m_9236_().m_46472_() != dimension(n) || p.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(n.m_128454_("Statue")))) > 64.0 || server.m_129783_().m_46467_() - n.m_128454_("Started") > 2400L) { abort(server, id, false); return; }
        // Place the arena template in budgeted batches before spawning the beast
        int cursor = n.m_128451_("Cursor"); TowerShortTickets tickets = tickets(id); if (cursor < 311364) { if (budget.spent() || !tickets.warm(level, origin.m_121955_(TowerTemplateBatchPlacer.local(cursor)))) return; n.m_128405_("Cursor", TowerTemplateBatchPlacer.step(level, origin, cursor, null, budget)); SealedTowerData.get(server).m_77762_(); if (n.m_128451_("Cursor") < 311364) return; }
        // The beast gets a UUID whose high bits come from the session UUID and is tagged with
        // Owner and Session so opponent() and died() can match it. It spawns with AI off at the
        // center facing yaw 180, and the player arrives 31 blocks away facing yaw 0, so they face
        // each other. Only after a successful spawn does the floor cooldown start, and the tickets
        // are then released.
        BlockPos center = origin.m_7918_(46,11,46); if (tickets.warm(level, center) && level.m_143340_(center) && ChunkResidency.isHaloResident(level, center, 32)) { SealedBeastProfile profile = SealedBeastProfile.load(n.m_128469_("Profile")); if (profile == null) { abort(server, id, false); return; } Mob enemy = SealedBeastFactory.create(level, center, profile); if (enemy == null) { message(p, "unavailable"); abort(server, id, false); return; } enemy.m_20084_(new UUID(n.m_128342_("Session").getMostSignificantBits(), enemy.m_20148_().getLeastSignificantBits())); enemy.getPersistentData().m_128469_("SealedTower274").m_128362_("Owner", id); enemy.getPersistentData().m_128469_("SealedTower274").m_128362_("Session", n.m_128342_("Session")); enemy.m_7678_(center.m_123341_()+.5,center.m_123342_(),center.m_123343_()+.5,180.0F,0.0F); enemy.m_21557_(true); if (level.m_45786_(enemy) && level.m_7967_(enemy)) { n.m_128362_("Enemy", enemy.m_20148_()); n.m_128359_("Phase", "countdown"); n.m_128356_("Until", server.m_129783_().m_46467_()+COUNTDOWN); n.m_128473_("Cursor"); SealedTowerData data = SealedTowerData.get(server); data.clearDirty(id); data.cooldown(id, profile.floor(), server.m_129783_().m_46467_()+COOLDOWN); data.m_77762_(); BlockPos at = origin.m_7918_(46,11,15); p.m_8999_(level, at.m_123341_()+.5,at.m_123342_(),at.m_123343_()+.5,0.0F,0.0F); p.f_19789_ = 0.0F; release(id); } else { abort(server, id, false); return; } }
    }
    /**
     * Clears motion and fall distance each tick. Players are moved through their network
     * connection, and other entities are moved by setting their position.
     */
    private static void hold(Entity e, BlockPos p) { e.m_20256_(Vec3.f_82478_); e.f_19789_ = 0.0F; if (e instanceof ServerPlayer player) player.f_8906_.m_9774_(p.m_123341_()+.5,p.m_123342_(),p.m_123343_()+.5,player.m_146908_(),player.m_146909_()); else e.m_6034_(p.m_123341_()+.5,p.m_123342_(),p.m_123343_()+.5); }
    /**
     * An unparsable OriginDim falls back to the overworld.
     */
    static ResourceKey<Level> dimension(CompoundTag n) { ResourceLocation id = ResourceLocation.m_135820_(n.m_128461_("OriginDim")); return id == null ? Level.f_46428_ : ResourceKey.m_135785_(Registries.f_256858_, id); }
    /**
     * Records block changes in the tower made on the server thread, except those made while the
     * template placer is writing.
     */
    public static void dirty(ServerLevel level, BlockPos pos) { if (!TowerRuntime.isTower(level) || TowerTemplateBatchPlacer.writing() || !level.m_7654_().m_18695_()) return; SealedTowerData.get(level.m_7654_()).markArenaWrite(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
    /**
     * Tickets are created on first use and live until release() or clear() closes them.
     */
    static TowerShortTickets tickets(UUID id) { return TICKETS.computeIfAbsent(id, TowerShortTickets::new); }
    static void release(UUID id) { TowerShortTickets ticket = TICKETS.remove(id); if (ticket != null) ticket.close(); }
    /**
     * message goes to chat and messageBar to the action bar, both under the
     * sealed_tower.teldavo_cultivation translation prefix.
     */
    private static void message(ServerPlayer p, String key, Object... args) { p.m_5661_(Component.m_237110_("sealed_tower.teldavo_cultivation."+key,args), false); }
    private static void messageBar(ServerPlayer p, String key, Object... args) { p.m_5661_(Component.m_237110_("sealed_tower.teldavo_cultivation."+key,args), true); }
    /**
     * Closes every open ticket before the maps are emptied.
     */
    public static void clear() { TICKETS.values().forEach(TowerShortTickets::close); TICKETS.clear(); DIALOGS.clear(); OPEN_AT.clear(); cursor=0; }
}
