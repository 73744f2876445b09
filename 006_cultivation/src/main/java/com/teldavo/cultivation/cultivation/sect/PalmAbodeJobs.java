/*
 * Keeps a saved, per-level queue of palm abode construction jobs and builds them block by block
 * over time. commission checks a player's request (item, job limits, actor state and facing,
 * height and border, overlap, core state, loaded chunks, territory, then every plan block) and
 * appends a job tag holding owner, kind, sect, site, facing and an optional core link, then takes
 * one payment item. tick walks the queue under a shared time and block budget, resumes each job
 * from its stored Cursor, and places or skips plan entries. A job is removed once its cursor
 * reaches the plan size, and each change to a job tag marks the data dirty.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationMovementGuard;
import com.teldavo.cultivation.cultivation.dongtian.DongtianService;
import com.teldavo.cultivation.cultivation.tower.TowerRuntime;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.PalmAbodeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

public final class PalmAbodeJobs extends SavedData {
    /**
     * Each entry is one job's tag, read through the keys Owner, Kind, Sect, Site, Facing, Cursor,
     * Previous, Notified and the optional Core and CoreId; insertion order means older jobs get
     * the tick budget first.
     */
    private final List<CompoundTag> jobs = new ArrayList<>();

    public static PalmAbodeJobs get(ServerLevel level) {
        // Returns the level's job data stored under teldavo_palm_abodes, built through load when
        // saved data exists or as an empty instance otherwise.
        return level.m_8895_().m_164861_(PalmAbodeJobs::load, PalmAbodeJobs::new, "teldavo_palm_abodes");
    }

    public static PalmAbodeJobs load(CompoundTag tag) {
        PalmAbodeJobs data = new PalmAbodeJobs();
        // Type id 10 restricts the read to compound entries of the Jobs list.
        for (Tag raw : tag.m_128437_("Jobs", 10)) {
            CompoundTag n = (CompoundTag) raw;
            SectConstructionPlan.Kind kind = SectConstructionPlan.Kind.byId(n.m_128461_("Kind"));
            // Drops jobs with an unknown kind, no owner UUID, or a cursor outside 0 to plan size;
            // a cursor equal to the size is kept and finishes on the next tick, and a missing
            // Cursor reads as 0.
            if (kind != null && n.m_128403_("Owner") && n.m_128451_("Cursor") >= 0
                    && n.m_128451_("Cursor") <= SectConstructionPlan.get(kind).size()) data.jobs.add(n.m_6426_());
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        jobs.forEach(n -> list.add(n.m_6426_()));
        tag.m_128365_("Jobs", list);
        return tag;
    }

    /**
     * True when a job is tied to this core by both its packed position and its identity UUID; jobs
     * without CoreId never match.
     */
    public boolean busy(BlockPos core, UUID identity) {
        return jobs.stream().anyMatch(n -> n.m_128403_("CoreId") && n.m_128454_("Core") == core.m_121878_()
                && n.m_128342_("CoreId").equals(identity));
    }

    /**
     * Rebuilds each job's footprint from its stored kind, site and facing and reports whether the
     * candidate box intersects any of them.
     */
    public boolean overlaps(AABB bounds) {
        return jobs.stream().anyMatch(n -> bounds.m_82381_(plan(n).bounds(site(n), facing(n))));
    }

    /**
     * These decoders read the stored fields back; load keeps only jobs whose Kind resolves, so
     * loaded jobs always yield a plan.
     */
    private static SectConstructionPlan plan(CompoundTag n) { return SectConstructionPlan.get(SectConstructionPlan.Kind.byId(n.m_128461_("Kind"))); }
    private static BlockPos site(CompoundTag n) { return BlockPos.m_122022_(n.m_128454_("Site")); }
    private static Direction facing(CompoundTag n) { return Direction.m_122407_(n.m_128451_("Facing")); }
    /**
     * Shared by commission and tick, so a block is judged replaceable the same way when a job is
     * requested and when it is built.
     */
    public static boolean replaceable(SectSavedData data, ServerLevel level, BlockPos pos, BlockState actual, boolean foundation) {
        return SectConstructionReplacement.canReplace(level, pos, actual);
    }

    /**
     * Returns a result key; only palm_started queues a job and spends payment, and every other key
     * returns before anything changes.
     */
    public String commission(ServerPlayer player, SectConstructionPlan.Kind kind, BlockPos site, Direction facing, ItemStack payment, SectStructureCoreBlockEntity core) {
        if (!(payment.m_41720_() instanceof PalmAbodeItem item) || !item.accepts(kind)) return "palm_item";
        // Caps the queue at 16 jobs and each owner at 2; for example, a player with two pending
        // jobs gets limit even when those are the only jobs queued.
        if (jobs.size() >= 16 || jobs.stream().filter(n -> n.m_128342_("Owner").equals(player.m_20148_())).count() >= 2) return "limit";
        ServerLevel level = player.m_284548_();
        SectSavedData data = SectSavedData.get(level);
        SectConstructionPlan plan = SectConstructionPlan.get(kind);
        AABB bounds = plan.bounds(site, facing);
        if (!actorAllowed(player) || facing.m_122434_() == Direction.Axis.Y) return "denied";
        // Bounds are half-open, so the far corner is checked at max minus 1; a footprint whose max
        // edge lands exactly on the border still counts as inside.
        if (bounds.f_82289_ < level.m_141937_() || bounds.f_82292_ > level.m_151558_()
                || !level.m_6857_().m_61937_(BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_))
                || !level.m_6857_().m_61937_(BlockPos.m_274561_(bounds.f_82291_ - 1, bounds.f_82292_ - 1, bounds.f_82293_ - 1))) return "outside";
        // Rejects footprints that touch another queued palm job or other construction that
        // SectSavedData knows of in this dimension, passing the core position when there is one.
        if (overlaps(bounds) || data.palmConstructionOverlap(level.m_46472_().m_135782_().toString(), bounds,
                core == null ? null : core.m_58899_())) return "overlap";
        // For a core-linked request, stale means the core already has an order, is complete, or
        // lies inside the footprint it would build.
        if (core != null && (core.order() != null || core.complete() || bounds.m_82381_(new AABB(core.m_58899_())))) return "stale";
        // Every chunk under the footprint must be loaded and buildable by the player
        for (int x = (int) Math.floor(bounds.f_82288_) >> 4; x <= ((int) Math.ceil(bounds.f_82291_) - 1 >> 4); x++)
            for (int z = (int) Math.floor(bounds.f_82290_) >> 4; z <= ((int) Math.ceil(bounds.f_82293_) - 1 >> 4); z++) {
                // A null chunk lookup means the chunk is not loaded, so the request fails with
                // sleeping instead of loading it.
                if (level.m_7726_().m_7131_(x, z) == null) return "sleeping";
                // Territory is sampled once per chunk, at its centre column and the site's height.
                BlockPos p = new BlockPos(x * 16 + 8, site.m_123342_(), z * 16 + 8);
                if (!data.territoryAllowsBuild(level.m_46472_().m_135782_().toString(), p, player)) return "denied";
            }
        // needs stays false when every plan block already matches, which gives complete instead of
        // a job.
        boolean needs = false;
        // Entities are fetched once for the whole footprint and then filtered per block below.
        var occupants = level.m_6249_((Entity) null, bounds, SectConstructionReplacement::occupant);
        for (int i = 0; i < plan.size(); i++) {
            BlockPos pos = plan.world(site, facing, i);
            BlockState actual = level.m_8055_(pos);
            BlockState wanted = plan.state(i, facing);
            // Permissions are checked before the match test, so even blocks that are already
            // correct must be buildable by this player with this item.
            if (!positionAllowed(player, pos) || !player.m_36204_(pos, Direction.UP, payment)) return "denied";
            if (plan.matchesAt(i, facing, actual)) continue;
            needs = true;
            // The last argument marks foundation blocks, those at local height 0 in the plan.
            if (!replaceable(data, level, pos, actual, plan.local(i).m_123342_() == 0)) return "site_protected";
            // An entity blocks a cell only when the wanted block has a non-empty collision shape
            // and the entity's box intersects that cell.
            if (!wanted.m_60812_(level, pos).m_83281_() && occupants.stream().anyMatch(e -> e.m_20191_().m_82381_(new AABB(pos)))) return "palm_occupied";
        }
        if (!needs) return "complete";
        // No Cursor is written, so a new job reads back as cursor 0.
        CompoundTag n = new CompoundTag();
        n.m_128362_("Owner", player.m_20148_());
        n.m_128359_("Kind", kind.id);
        n.m_128359_("Sect", data.constructionSect(player));
        n.m_128356_("Site", site.m_121878_());
        n.m_128405_("Facing", facing.m_122416_());
        if (core != null) { n.m_128356_("Core", core.m_58899_().m_121878_()); n.m_128362_("CoreId", core.identity()); }
        jobs.add(n); m_77762_();
        // Payment is taken after the job is queued and only when the player lacks the
        // instant-build ability; the inventory is then marked changed and the open menu resynced
        // so the client sees the new count.
        if (!player.m_150110_().f_35937_) payment.m_41774_(1);
        player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
        return "palm_started";
    }

    private static boolean actorAllowed(ServerPlayer player) {
        return player.m_6084_() && player.m_36326_()
                && !player.m_5833_()
                && !TowerRuntime.isTower(player.m_9236_())
                && !IceShellRestraintHandler.isRestrained(player)
                && !TimeStasisHandler.isEntityStopped(player);
    }

    private static boolean positionAllowed(ServerPlayer player, BlockPos pos) {
        return player.m_284548_().m_7966_(player, pos)
                && DongtianService.canBuild(player, pos)
                && !FormationMovementGuard.deniesTerrain(player.m_284548_(), pos, player);
    }

    /**
     * All jobs share one budget of about 3 ms and 2048 block steps per call, and whatever is left
     * over waits for later calls.
     */
    public void tick(ServerLevel level) {
        // Shared per-tick limits across all jobs: about 3 ms and 2048 block steps
        long deadline = System.nanoTime() + 3_000_000L; int budget = 2048;
        SectSavedData data = SectSavedData.get(level);
        var it = jobs.iterator();
        while (it.hasNext() && budget > 0) {
            CompoundTag n = it.next();
            SectConstructionPlan plan = plan(n); BlockPos site = site(n); Direction facing = facing(n);
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(n.m_128342_("Owner"));
            // Jobs whose owner is offline, in another level or currently unable to act are skipped
            // without progress and stay queued.
            if (owner == null || owner.m_284548_() != level || !actorAllowed(owner)) continue;
            // A core-linked job waits while the core's chunk is unloaded, so an absent block
            // entity is not mistaken for a missing core.
            if (n.m_128403_("CoreId") && level.m_7726_().m_7131_(BlockPos.m_122022_(n.m_128454_("Core")).m_123341_() >> 4, BlockPos.m_122022_(n.m_128454_("Core")).m_123343_() >> 4) == null) continue;
            var block = n.m_128403_("CoreId") && level.m_46805_(BlockPos.m_122022_(n.m_128454_("Core")))
                    ? level.m_7702_(BlockPos.m_122022_(n.m_128454_("Core"))) : null;
            // If the block entity at Core is gone or has another identity, the job continues
            // unlinked: no treasury boxes are recorded and completion goes through
            // palmBuildingFinished.
            SectStructureCoreBlockEntity core = block instanceof SectStructureCoreBlockEntity c && c.identity().equals(n.m_128342_("CoreId")) ? c : null;
            int cursor = n.m_128451_("Cursor"); boolean blocked = false;
            // budget-- is tested before the time check, so every attempt costs one unit, including
            // skips over matching blocks, and any exit leaves cursor where the next call resumes.
            while (cursor < plan.size() && budget-- > 0 && System.nanoTime() < deadline) {
                BlockPos pos = plan.world(site, facing, cursor); BlockState wanted = plan.state(cursor, facing);
                // Chunk loading, territory and position rights are checked again for each block at
                // build time, and any failure stops this job for this pass.
                if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) { blocked = true; break; }
                if (!data.territoryAllowsBuild(level.m_46472_().m_135782_().toString(), pos, owner)
                        || !positionAllowed(owner, pos)) { blocked = true; break; }
                BlockState actual = level.m_8055_(pos);
                // Task-board followers and blocks that already match are skipped without placing,
                // and the cursor is stored on every step so progress is saved.
                if (plan.taskBoardFollower(cursor) || plan.matchesAt(cursor, facing, actual)) { cursor++; n.m_128405_("Cursor", cursor); m_77762_(); continue; }
                // Unlike commission, occupants are queried for just this block's cell.
                if (!replaceable(data, level, pos, actual, plan.local(cursor).m_123342_() == 0)
                        || (!wanted.m_60812_(level, pos).m_83281_() && !level.m_6249_((Entity) null, new AABB(pos),
                        SectConstructionReplacement::occupant).isEmpty())) { blocked = true; break; }
                // A task-board anchor places the board through SectTaskBoards with a callback that
                // applies the same territory and position checks to each cell it touches.
                ServerPlayer actor = owner; boolean placed = plan.taskBoardAnchor(cursor)
                        ? SectTaskBoards.placeStructureBoard(level, data, n.m_128461_("Sect"), pos, wanted, owner,
                                p -> data.territoryAllowsBuild(level.m_46472_().m_135782_().toString(), p, actor)
                                        && positionAllowed(actor, p))
                        : SectConstructionReplacement.place(level, data, n.m_128461_("Sect"), pos, wanted, owner);
                if (!placed) { blocked = true; break; }
                // Only core-linked jobs record each placed block with the core.
                if (core != null) data.rememberBuiltTreasuryBox(core, pos, wanted);
                cursor++; n.m_128405_("Cursor", cursor); m_77762_();
            }
            // Notify once when a job stays stuck at the same cursor
            if (blocked && cursor < plan.size() && cursor == n.m_128451_("Previous") && !n.m_128471_("Notified")) {
                owner.m_5661_(Component.m_237110_("palm_abode.paused", site.m_123341_(), site.m_123342_(), site.m_123343_()), false);
                n.m_128379_("Notified", true);
                m_77762_();
            }
            // Any cursor movement clears Notified, so a later stall can notify again.
            if (cursor != n.m_128451_("Previous")) {
                n.m_128405_("Previous", cursor);
                n.m_128379_("Notified", false);
            }
            // On completion a linked core finishes its order, or else SectSavedData records the
            // finished building; the job is removed through the iterator so the loop goes on to
            // the next job.
            if (cursor >= plan.size()) {
                if (core != null) core.finishOrder();
                if (core == null) data.palmBuildingFinished(level, owner, plan, site, facing);
                owner.m_5661_(Component.m_237110_("palm_abode.finished", Component.m_237115_("sect_construction.kind." + plan.kind.id)), false);
                it.remove(); m_77762_();
            }
        }
    }
}
