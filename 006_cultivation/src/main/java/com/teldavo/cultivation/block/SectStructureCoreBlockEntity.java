/*
 * Holds one construction bench's job: the owning sect, the plan kind being built, the site and
 * orientation, a paid build order, and a survey of the blueprint. Each step call reconciles
 * ownership and checks that the site lies within the sect's claims. It then lets the order
 * dispatch work and compares up to a budget of blueprint positions with the world, keeping
 * per-index results in two bit sets and reporting the outcome to SectSavedData. Choosing,
 * cancelling and owner changes reset the survey, bump the revision and notify
 * SectConstructionMonitor, while blockChanged rewinds the survey to a single broken position.
 * Clients receive only the plan selection, identity and revision; the order and treasury flag are
 * saved but not sent.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectBuildOrder;
import com.teldavo.cultivation.cultivation.sect.SectConstructionMonitor;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SectStructureCoreBlockEntity extends BlockEntity {
    /**
     * Random per bench and saved, so saved data can match a construction record to this exact
     * bench and not only to its position.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * Empty means no sect is chosen; cancel resets it to empty.
     */
    private String sect = "";
    private SectConstructionPlan.Kind kind;
    /**
     * Increased on every change of selection, order or owner.
     */
    private long revision;
    /**
     * Game time before which a finished survey is not restarted.
     */
    private long nextSurvey;
    /**
     * Next blueprint index to check; it equals the plan size once a pass has finished.
     */
    private int cursor;
    /**
     * Bit i is set once blueprint index i has been checked in the current pass, and the matched
     * set holds whether it fit.
     */
    private final BitSet checked = new BitSet();
    private final BitSet matched = new BitSet();
    private boolean complete;
    private boolean sleeping;
    /**
     * One of select, survey, sleeping, outside, incomplete or complete, as set by the methods
     * below.
     */
    private String state = "select";
    private SectBuildOrder order;
    /**
     * Set when a treasury order finishes, so the next complete survey hands the treasury over
     * exactly once.
     */
    private boolean finishTreasury;
    /**
     * Null until a site is chosen; until then, site and facing fall back to the bench's own
     * position and block facing.
     */
    private BlockPos site;
    private Direction orientation;

    public SectStructureCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECT_STRUCTURE_CORE.get(), pos, state);
    }

    public UUID identity() { return identity; }
    public String sect() { return sect; }
    public long revision() { return revision; }
    public SectConstructionPlan.Kind kind() { return kind; }
    public boolean complete() { return complete; }
    public String status() { return state; }
    public BlockPos site() { return site == null ? f_58858_ : site; }

    public Direction facing() {
        return orientation != null ? orientation : m_58900_().m_61143_(SectStructureCoreBlock.f_54117_);
    }

    public SectConstructionPlan plan() {
        return kind == null ? null : SectConstructionPlan.get(kind);
    }

    public int checked() { return checked.cardinality(); }
    public int matched() { return matched.cardinality(); }
    public SectBuildOrder order() { return order; }

    public void startOrder(SectBuildOrder paid) {
        order = paid;
        // Bumping the revision and marking the entity changed records the new order.
        revision++;
        changed();
    }

    public void finishOrder() {
        // Releases the order before dropping it; the survey then restarts from index 0 so the
        // finished build is checked afresh.
        if (order != null) order.release();
        finishTreasury = kind == SectConstructionPlan.Kind.TREASURY;
        order = null;
        revision++;
        invalidate();
        nextSurvey = 0;
        changed();
    }

    public void choose(String selectedSect, SectConstructionPlan.Kind selectedKind) {
        // Keeps the current site and facing, which fall back to the bench position and block
        // facing when none is stored.
        choose(selectedSect, selectedKind, site(), facing());
    }

    public void choose(String selectedSect, SectConstructionPlan.Kind selectedKind,
                       BlockPos selectedSite, Direction selectedFacing) {
        // Stored as an immutable copy, so a mutable position passed in cannot move the site later.
        site = selectedSite.m_7949_();
        orientation = selectedFacing;
        nextSurvey = 0;
        sect = selectedSect;
        kind = selectedKind;
        revision++;
        invalidate();
        changed();
        SectConstructionMonitor.watch(this);
    }

    public void reconcileOwner() {
        if (!(f_58857_ instanceof ServerLevel server) || sect.isEmpty()) return;
        SectSavedData data = SectSavedData.get(server);
        String successor = data.diplomacy.successor(sect);
        // Ownership moves only when the sect has a different successor and saved data already
        // lists this bench's identity at this position under that successor; otherwise a razed or
        // dissolved sect cancels the job.
        if (!successor.equals(sect) && data.constructionIdentityMatches(successor, server, f_58858_, identity)) {
            sect = successor;
            revision++;
            invalidate();
            changed();
            SectConstructionMonitor.watch(this);
        } else if (data.diplomacy.razed(sect) || data.isSectDissolved(sect)) {
            cancel();
        }
    }

    public void cancel() {
        // A pending order is refunded through the server level before being dropped.
        if (order != null && f_58857_ instanceof ServerLevel server) {
            order.refund(server, this);
            order = null;
        }
        finishTreasury = false;
        if (f_58857_ instanceof ServerLevel server && !sect.isEmpty()) {
            // The claim is released while sect still holds the old name, before the fields are
            // cleared below.
            SectSavedData.get(server).releaseConstruction(sect, f_58858_, identity);
        }
        kind = null;
        site = null;
        orientation = null;
        sect = "";
        revision++;
        invalidate();
        state = "select";
        changed();
        SectConstructionMonitor.watch(this);
    }

    /**
     * Discards all survey progress; the state returns to select without a plan, or to survey with
     * one.
     */
    private void invalidate() {
        complete = false;
        sleeping = false;
        cursor = 0;
        checked.clear();
        matched.clear();
        state = kind == null ? "select" : "survey";
    }

    public void sleeping() {
        invalidate();
        sleeping = true;
        state = "sleeping";
    }

    /** Re-checks one changed position of the blueprint without restarting the whole survey. */
    public void blockChanged(BlockPos changed, BlockState observed) {
        SectConstructionPlan plan = plan();
        if (plan == null) return;
        // A negative index means the changed position lies outside the blueprint.
        int index = plan.indexAt(site(), facing(), changed);
        if (index < 0) return;
        // A block that still matches changes nothing, and a newly matching block waits for the
        // next full pass.
        if (plan.matchesAt(index, facing(), observed)) return;
        checked.clear(index); matched.clear(index);
        // Rewinds the cursor so the next step resumes at this index even after a finished pass.
        // With a 500-entry plan and the cursor at 500, a break at index 42 sets the cursor to 42,
        // and the next step rechecks from 42 onward without waiting for nextSurvey.
        cursor = Math.min(cursor, index);
        complete = false; state = "incomplete";
        // Saved data is told at once that the construction is no longer complete.
        if (f_58857_ instanceof ServerLevel server) SectSavedData.get(server).updateConstruction(sect, f_58858_, identity, false);
    }

    public void step(int budget) {
        // Ownership is reconciled first, so a transfer or cancel applies before this step surveys.
        reconcileOwner();
        if (!(f_58857_ instanceof ServerLevel server) || m_58901_() || kind == null) return;
        SectSavedData data = SectSavedData.get(server);
        SectConstructionPlan plan = plan();
        // Both the bench's own block and the full rotated plan bounds must be claimed by the sect
        // in this dimension; otherwise the step ends with state outside and saved data marks the
        // construction incomplete.
        if (!data.constructionClaims(sect, server.m_46472_().m_135782_().toString(), new AABB(f_58858_))
                || !data.constructionClaims(sect, server.m_46472_().m_135782_().toString(), plan.bounds(site(), facing()))) {
            complete = false; state = "outside"; data.updateConstruction(sect, f_58858_, identity, false); return;
        }
        // The order gets to work on every step, even while the survey is waiting.
        if (order != null) order.dispatch(server, this, data);
        long gameTime = server.m_46467_();
        // A finished pass restarts from index 0 with cleared bits only once game time reaches
        // nextSurvey.
        if (cursor >= plan.size()) {
            if (gameTime < nextSurvey) return;
            cursor = 0; checked.clear(); matched.clear();
        }
        sleeping = false;
        int checkedThisTick = 0;
        // At most budget positions are compared per call, and the cursor keeps the place between
        // calls.
        while (checkedThisTick < budget && cursor < plan.size()) {
            BlockPos target = plan.world(site(), facing(), cursor);
            // Chunk coordinates are block coordinates shifted right by 4, so x -17 gives chunk -2.
            // An unloaded chunk stops the pass without advancing the cursor, so it resumes at the
            // same index later.
            if (server.m_7726_().m_7131_(target.m_123341_() >> 4, target.m_123343_() >> 4) == null) {
                complete = false; state = "sleeping"; sleeping = true; return;
            }
            boolean ok = plan.matchesAt(cursor, facing(), server.m_8055_(target));
            checked.set(cursor); matched.set(cursor, ok);
            // A mismatch is reported at once rather than at the end of the pass.
            if (!ok) {
                complete = false;
                data.updateConstruction(sect, f_58858_, identity, false);
            }
            checkedThisTick++;
            cursor++;
        }
        if (cursor >= plan.size()) {
            // Complete only if every index was checked and every one matched in this pass.
            complete = checked.cardinality() == plan.size() && matched.cardinality() == plan.size();
            state = complete ? "complete" : "incomplete";
            // Saved data has the last word: its returned value replaces the local result, and the
            // state is set again from it.
            complete = data.updateConstruction(sect, f_58858_, identity, complete);
            state = complete ? "complete" : "incomplete";
            // The next full pass starts 200 game ticks later.
            nextSurvey = gameTime + 200;
            if (complete && finishTreasury) {
                // The flag is cleared and the entity marked changed before the treasury is handed
                // over, so the hand-over runs once per finished order.
                finishTreasury = false; m_6596_(); data.finishBuiltTreasury(server, this);
            }
            if (complete && kind == SectConstructionPlan.Kind.MINING) {
                // A finished mining plan looks for the marker at blueprint cell 10,1,10 and the
                // toolbox at 13,1,13, both mapped to world positions through the site and facing.
                int markerIndex = plan.index(10, 1, 10);
                if (markerIndex >= 0 && server.m_7702_(plan.world(site(), facing(), markerIndex)) instanceof SectMiningMarkerBlockEntity marker) {
                    marker.adoptBlueprintRotation(SectConstructionPlan.rotation(facing()));
                    BlockPos toolboxPos = plan.world(site(), facing(), plan.index(13, 1, 13));
                    // A toolbox already set on the marker is kept; a new one is linked only if the
                    // block entity there is a container.
                    if (marker.toolbox == null && server.m_7702_(toolboxPos) instanceof Container) {
                        marker.toolbox = toolboxPos;
                        marker.m_6596_();
                    }
                }
            }
        } else {
            state = "survey";
        }
    }

    private void changed() {
        m_6596_();
        // Sends the unchanged state as both old and new, so clients receive this block entity's
        // update tag.
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override public void onLoad() {
        // The bit sets and cursor are not saved, so a loaded bench always starts a fresh survey
        // and registers with the monitor.
        super.onLoad(); invalidate(); SectConstructionMonitor.watch(this);
    }

    @Override public void m_7651_() {
        // Releases the order without refunding it and drops the bench from the monitor.
        if (order != null) order.release();
        SectConstructionMonitor.forget(this);
        super.m_7651_();
    }

    private void writePlan(CompoundTag data) {
        // Schema version 3 is written with every tag.
        data.m_128405_("Schema", 3);
        // Site and Rotation are written only together, and load reads Rotation only when Site is
        // present.
        if (site != null) {
            data.m_128356_("Site", site.m_121878_());
            data.m_128405_("Rotation", facing().m_122416_());
        }
        data.m_128362_("Identity", identity);
        data.m_128359_("Sect", sect); data.m_128359_("Kind", kind == null ? "" : kind.id);
        data.m_128356_("Revision", revision);
    }

    @Override protected void m_183515_(CompoundTag data) {
        super.m_183515_(data); writePlan(data);
        // The order and the treasury flag go only into the saved tag, not into the client update
        // tag.
        if (order != null) data.m_128365_("BuildOrder", order.save());
        if (finishTreasury) data.m_128379_("FinishTreasury", true);
    }

    @Override public void m_142466_(CompoundTag data) {
        super.m_142466_(data);
        // Loading can replace state on a live entity, so any existing order is released first.
        if (order != null) order.release();
        site = data.m_128441_("Site") ? BlockPos.m_122022_(data.m_128454_("Site")) : null;
        // Rotation is stored as the horizontal index of the facing.
        orientation = site == null ? null : Direction.m_122407_(data.m_128451_("Rotation"));
        // A tag without an identity gets a new random one.
        identity = data.m_128403_("Identity") ? data.m_128342_("Identity") : UUID.randomUUID();
        sect = data.m_128461_("Sect"); kind = SectConstructionPlan.Kind.byId(data.m_128461_("Kind"));
        // Negative revisions load as 0, and the survey restarts because progress is not stored.
        revision = Math.max(0, data.m_128454_("Revision")); invalidate();
        order = kind == null || !data.m_128441_("BuildOrder") ? null
                : SectBuildOrder.load(data.m_128469_("BuildOrder"), plan().size());
        // The treasury flag survives only for a treasury plan.
        finishTreasury = kind == SectConstructionPlan.Kind.TREASURY && data.m_128471_("FinishTreasury");
    }

    @Override public CompoundTag m_5995_() {
        // The client update tag carries only the plan fields, identity and revision.
        CompoundTag data = new CompoundTag(); writePlan(data); return data;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // The client applies the received tag through the same load path, which leaves the order
        // empty since the tag carries none.
        if (packet.m_131708_() != null) m_142466_(packet.m_131708_());
    }

    @Override public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
