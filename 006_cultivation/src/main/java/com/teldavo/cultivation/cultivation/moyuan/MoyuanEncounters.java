/*
 * Persists the single Moyuan resident's state in one server-wide saved data: its home cushion in
 * Lingjie, its entity id, a saved traveler tag, a respawn cooldown and per-player favor debts.
 * Chunk loads in Lingjie register the first retreat seat found as home. Every 20 ticks the
 * overworld tick turns a legacy resident into a traveler tag and removes it, while the Lingjie
 * tick settles debts, upgrades the retreat once and, when every condition holds, spawns the
 * resident seated on the cushion. Data with an unrecognised schema is kept verbatim, and most
 * paths return early for it.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.lingjie.MoyuanRetreatStructure;
import com.teldavo.cultivation.worldgen.lingjie.MoyuanRetreatUpgrade;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MoyuanEncounters extends SavedData {
    private UUID actor;
    private BlockPos home;
    private long nextAttempt;
    private boolean legacy;
    private boolean upgradeRetreat;
    private CompoundTag outstanding = new CompoundTag();
    private CompoundTag traveler;
    private CompoundTag unknown;

    /**
     * Looked up through the server rather than the given level, so every dimension gets the same
     * instance.
     */
    public static MoyuanEncounters get(ServerLevel level) { return level.m_7654_().m_129783_().m_8895_().m_164861_(MoyuanEncounters::load, MoyuanEncounters::new, "teldavo_moyuan103"); }
    // Unknown schemas are kept verbatim and written back unchanged
    private static MoyuanEncounters load(CompoundTag tag) {
        MoyuanEncounters data = new MoyuanEncounters();
        // A missing Schema reads as 0, so it is also treated as unknown.
        int schema = tag.m_128451_("Schema"); if (schema < 1 || schema > 3) { data.unknown = tag.m_6426_(); return data; }
        data.actor = tag.m_128403_("Actor") ? tag.m_128342_("Actor") : null;
        data.home = tag.m_128425_("Home", 4) ? BlockPos.m_122022_(tag.m_128454_("Home")) : null;
        // Schema 1 had no Legacy flag, so any stored actor counts as legacy.
        data.legacy = schema == 1 ? data.actor != null : tag.m_128471_("Legacy");
        data.traveler = tag.m_128425_("Traveler", 10) ? tag.m_128469_("Traveler").m_6426_() : null;
        data.nextAttempt = tag.m_128454_("Next");
        // Older schemas always set the flag, so the retreat upgrade runs once after loading them.
        data.upgradeRetreat = schema < 3 || tag.m_128471_("UpgradeRetreat");
        data.outstanding = tag.m_128469_("FavorDebits").m_6426_();
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        // Returns a copy of the stored tag and ignores the one passed in.
        if (unknown != null) return unknown.m_6426_();
        tag.m_128405_("Schema", 3); tag.m_128356_("Next", nextAttempt);
        if (upgradeRetreat) tag.m_128379_("UpgradeRetreat", true);
        if (!outstanding.m_128456_()) tag.m_128365_("FavorDebits", outstanding.m_6426_());
        if (actor != null) tag.m_128362_("Actor", actor); if (home != null) tag.m_128356_("Home", home.m_121878_());
        if (legacy) tag.m_128379_("Legacy", true); if (traveler != null) tag.m_128365_("Traveler", traveler.m_6426_()); return tag;
    }
    public boolean occupied() { return actor != null; }
    public boolean ownsHome(long position) { return unknown == null && home != null && home.m_121878_() == position; }
    public void debitProperty(ServerPlayer player, long owner, int count) {
        if (count <= 0 || !ownsHome(owner)) return; String key = player.m_20149_();
        // Summed in a long and capped at 2,000,000 so the stored int cannot overflow; 1,999,990 +
        // 50 stores 2,000,000.
        long amount = outstanding.m_128451_(key) + (long) count; outstanding.m_128405_(key, (int) Math.min(2_000_000L, amount)); m_77762_();
        if (actor != null && player.m_284548_().m_8791_(actor) instanceof MoyuanEntity npc) settle(npc, player);
    }
    private void settle(MoyuanEntity npc, ServerPlayer player) {
        String key = player.m_20149_(); int amount = outstanding.m_128451_(key);
        // The debt is kept for a later attempt when the resident is dead or in soul state.
        if (amount <= 0 || !npc.m_6084_() || npc.isNpcSoulState()) return;
        int favor = npc.addFavorabilityToward(player, -amount); outstanding.m_128473_(key); m_77762_();
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.npc_favorability.theft", npc.getCultivatorName(), -amount, favor), true);
    }
    public void defeated(MoyuanEntity entity) {
        // Sets a 240,000-tick cooldown from current game time and clears the traveler, so the next
        // spawn is a fresh resident.
        if (actor == null || !actor.equals(entity.m_20148_()) || unknown != null) return; actor = null; traveler = null; legacy = false; nextAttempt = entity.m_9236_().m_46467_() + 240_000L; m_77762_();
    }
    @SubscribeEvent public static void discover(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != ModDimensions.LINGJIE
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        for (StructureStart start : chunk.m_6633_().values()) {
            if (start.m_73603_() && start.m_226861_() instanceof MoyuanRetreatStructure) {
                BlockPos seat = MoyuanRetreatStructure.seat(start.m_73602_().get(0).m_73547_());
                // Registration runs on the server thread. A load seen on another thread is queued
                // to it.
                if (level.m_7654_().m_18695_()) register(level, seat);
                else level.m_7654_().execute(() -> register(level, seat));
            }
        }
    }
    public static void register(ServerLevel level, BlockPos seat) {
        if (level.m_46472_() != ModDimensions.LINGJIE) return;
        MoyuanEncounters data = get(level);
        // The first seat recorded wins, and later retreats never replace it.
        if (data.unknown == null && data.home == null) { data.home = seat.m_7949_(); data.m_77762_(); }
    }
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46467_() % 20 != 0) return;
        if (level.m_46472_() == Level.f_46428_) get(level).stageLegacy(level);
        else if (level.m_46472_() == ModDimensions.LINGJIE) attemptEncounter(level);
    }
    private void stageLegacy(ServerLevel level) {
        if (!legacy || actor == null || !(level.m_8791_(actor) instanceof MoyuanEntity old)) return;
        if (old.m_21224_() || old.isNpcSoulState()) { defeated(old); return; }
        // Waits while the resident rides, is ridden or is awaiting reconciliation.
        if (old.m_20159_() || old.m_20160_() || old.isAwaitingDeathReceiptReconcile()) return;
        // The entity is snapshotted only once. nextAttempt 0 lets it be re-spawned in Lingjie at
        // once.
        if (traveler == null) { traveler = old.m_20240_(new CompoundTag()); nextAttempt = 0; m_77762_(); }
        old.m_146870_();
    }
    static void attemptEncounter(ServerLevel level) {
        if (level.m_46472_() != ModDimensions.LINGJIE || level.m_6907_().isEmpty()) return; MoyuanEncounters data = get(level);
        if (data.unknown != null || data.home == null) return;
        // Every player currently in Lingjie settles their debt while the resident is loaded.
        if (!data.outstanding.m_128456_() && data.actor != null && level.m_8791_(data.actor) instanceof MoyuanEntity npc)
            for (ServerPlayer player : level.m_6907_()) data.settle(npc, player);
        if (data.upgradeRetreat && MoyuanRetreatUpgrade.apply(level, data.home)) { data.upgradeRetreat = false; data.m_77762_(); }
        // By operator precedence, an existing resident blocks spawning unless a traveler is
        // waiting. Cooldown, config, the game rule and peaceful difficulty also block it.
        if (data.occupied() && data.traveler == null || level.m_46467_() < data.nextAttempt
                || !ModCommonConfig.moyuanNaturalEnabled() || !level.m_46469_().m_46207_(GameRules.f_46134_)
                || level.m_46791_() == Difficulty.PEACEFUL) return;
        Vec3 center = Vec3.m_82539_(data.home);
        // Needs a living, non-spectator player within 48 blocks of the home centre.
        Player visitor = level.m_5788_(center.f_82479_, center.f_82480_, center.f_82481_, 48, player -> player.m_6084_() && !player.m_5833_());
        // The home chunk must be loaded and within bounds. The cushion must still be there, on a
        // specific block whose top face is sturdy.
        if (visitor == null || level.m_7726_().m_7131_(data.home.m_123341_() >> 4, data.home.m_123343_() >> 4) == null
                || !level.m_6857_().m_61937_(data.home)
                || !(level.m_8055_(data.home).m_60734_() instanceof CushionBlock)
                || !level.m_8055_(data.home.m_7495_()).m_60713_(Blocks.f_50737_)
                || !level.m_8055_(data.home.m_7495_()).m_60783_(level, data.home.m_7495_(), Direction.UP)) return;
        // Skips the spawn while someone is sitting on this cushion.
        if (!level.m_6443_(SeatEntity.class, new AABB(data.home).m_82400_(.5), s -> s.m_20160_() && s.cushionPosition().equals(data.home)).isEmpty()) return;
        MoyuanEntity resident = ModEntities.MOYUAN.get().m_20615_(level); if (resident == null) return;
        // A traveler restores the earlier resident's saved state, which is why spawn setup below
        // runs only for a fresh resident.
        if (data.traveler != null) resident.m_20258_(data.traveler);
        // Places the resident on top of the cushion's collision shape.
        double top = level.m_8055_(data.home).m_60812_(level, data.home).m_83297_(Direction.Axis.Y);
        resident.m_7678_(center.f_82479_, center.f_82480_ + top, center.f_82481_, 0F, 0F); resident.m_20256_(Vec3.f_82478_);
        if (!level.m_45786_(resident) || level.m_46855_(resident.m_20191_())) return;
        if (data.traveler == null) resident.m_6518_(level, level.m_6436_(data.home), MobSpawnType.STRUCTURE, null, null);
        resident.setRetreat(data.home); if (!level.m_7967_(resident)) return;
        // A resident that cannot sit is removed at once, before its id is recorded.
        if (!resident.sitAtRetreat()) { resident.m_146870_(); return; }
        data.actor = resident.m_20148_(); data.legacy = false; data.traveler = null; data.m_77762_();
        visitor.m_5661_(Component.m_237115_("message.teldavo_cultivation.moyuan_omen"), false);
    }
}
