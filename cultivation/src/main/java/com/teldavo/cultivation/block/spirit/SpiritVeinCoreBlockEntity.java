package com.teldavo.cultivation.block.spirit;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.util.QiStorageBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A spirit vein core: stores Qi, pulls free Qi orbs in (each orb adds the tier's orb gain), and
 * once a second hands up to its tier's supply to the emptiest Qi store (alchemy core, refining
 * core, formation core plate) within {@link #SUPPLY_RADIUS} blocks. Tier, capacity and rates come
 * from the block standing at the core's position, so a replaced block takes effect at once.
 */
public class SpiritVeinCoreBlockEntity extends BlockEntity implements IQiConsumer {
    /** Supply reach in blocks (the tooltip's fixed 16). */
    public static final int SUPPLY_RADIUS = 16;
    /** How far free Qi orbs are pulled in. */
    public static final double ATTRACT_RADIUS = 16.0D;

    private static final Map<ServerLevel, Set<SpiritVeinCoreBlockEntity>> LOADED = new WeakHashMap<>();

    private long currentQi;
    private boolean naturalSite = true;
    private int tickCount;

    public SpiritVeinCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPIRIT_VEIN_CORE.get(), pos, state);
    }

    /** The spirit vein cores currently loaded in this level. */
    public static synchronized List<SpiritVeinCoreBlockEntity> loaded(ServerLevel level) {
        Set<SpiritVeinCoreBlockEntity> set = LOADED.get(level);
        return set == null ? List.of() : new ArrayList<>(set);
    }

    private static synchronized void track(ServerLevel level, SpiritVeinCoreBlockEntity core, boolean add) {
        if (add) LOADED.computeIfAbsent(level, l -> Collections.newSetFromMap(new java.util.LinkedHashMap<>())).add(core);
        else {
            Set<SpiritVeinCoreBlockEntity> set = LOADED.get(level);
            if (set != null) set.remove(core);
        }
    }

    /**
     * The nearest loaded, unlocked core that still wants Qi and is closer than {@code maxDistSq}
     * (squared) and within its attract radius of {@code from}; null when there is none.
     */
    @Nullable
    public static IQiConsumer findNearestConsumer(ServerLevel level, Vec3 from, double maxDistSq) {
        SpiritVeinCoreBlockEntity best = null;
        double bestDist = maxDistSq;
        for (SpiritVeinCoreBlockEntity core : loaded(level)) {
            if (core.m_58901_() || !core.wantsMore() || !QiStorageBlocks.isUnlockedSpiritVeinCore(core)) continue;
            double dist = core.position().m_82557_(from);
            if (dist > core.attractRadius() * core.attractRadius()) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = core;
            }
        }
        return best;
    }

    /** The tier of the block at this position; the constructor's state when the level has none. */
    public SpiritVeinCoreTier tier() {
        BlockState state = f_58857_ != null ? f_58857_.m_8055_(m_58899_()) : null;
        if (state == null || !(state.m_60734_() instanceof SpiritVeinCoreBlock)) state = m_58900_();
        return state != null && state.m_60734_() instanceof SpiritVeinCoreBlock block ? block.tier() : SpiritVeinCoreTier.LOW;
    }

    public long getMaxQi() {
        return com.teldavo.cultivation.worldgen.NaturalStructureQi.capacity(this, tier().maxQi());
    }

    public Component maxQiText() {
        return Component.m_237113_(Long.toString(getMaxQi()));
    }

    public long getCurrentQi() {
        return currentQi;
    }

    public long getSupplyPerSecond() {
        return com.teldavo.cultivation.worldgen.NaturalStructureQi.supply(this, tier().supplyPerSecond());
    }

    /** Adds Qi up to capacity; returns the amount taken. */
    public long addQi(long amount) {
        long taken = Math.max(0L, Math.min(amount, getMaxQi() - currentQi));
        if (taken > 0L) {
            currentQi += taken;
            m_6596_();
        }
        return taken;
    }

    /** Takes up to {@code amount}; returns the amount given. */
    public long consumeQi(long amount) {
        long paid = Math.max(0L, Math.min(amount, currentQi));
        if (paid > 0L) {
            currentQi -= paid;
            m_6596_();
        }
        return paid;
    }

    // ---- IQiConsumer --------------------------------------------------------------------------

    @Override
    public Vec3 position() {
        return Vec3.m_82512_(m_58899_());
    }

    @Override
    public double attractRadius() {
        return ATTRACT_RADIUS;
    }

    @Override
    public boolean wantsMore() {
        return currentQi < getMaxQi();
    }

    /** Each orb point adds the tier's orb gain, up to capacity. */
    @Override
    public int receiveQi(QiElement element, int amount) {
        if (amount <= 0) return 0;
        long gained = addQi((long) amount * tier().orbGain());
        return (int) Math.min(Integer.MAX_VALUE, gained);
    }

    // ---- supply -------------------------------------------------------------------------------

    /**
     * The emptiest unlocked Qi store within the supply sphere that is not full; ties go to the
     * lowest z, then y, then x.
     */
    public Optional<BlockPos> lowestQiTargetPosForGameTest() {
        return Optional.ofNullable(lowestQiTarget()).map(BlockEntity::m_58899_);
    }

    @Nullable
    private BlockEntity lowestQiTarget() {
        if (f_58857_ == null) return null;
        BlockPos center = m_58899_();
        int r = SUPPLY_RADIUS;
        BlockEntity best = null;
        long bestQi = Long.MAX_VALUE;
        for (int dz = -r; dz <= r; dz++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (dx * dx + dy * dy + dz * dz > r * r || dx == 0 && dy == 0 && dz == 0) continue;
                    BlockEntity be = f_58857_.m_7702_(center.m_7918_(dx, dy, dz));
                    if (be == null || !QiStorageBlocks.isUnlockedStorageTarget(be)) continue;
                    long qi = currentQi(be);
                    if (qi < 0L || qi >= maxQi(be)) continue;
                    if (qi < bestQi) {
                        bestQi = qi;
                        best = be;
                    }
                }
            }
        }
        return best;
    }

    private static long currentQi(BlockEntity be) {
        if (be instanceof AlchemyCoreBlockEntity a) return a.getCurrentQi();
        if (be instanceof RefiningCoreBlockEntity r) return r.getCurrentQi();
        if (be instanceof FormationCorePlateBlockEntity f) return f.getCurrentQi();
        return -1L;
    }

    private static long maxQi(BlockEntity be) {
        if (be instanceof AlchemyCoreBlockEntity a) return a.getMaxQi();
        if (be instanceof RefiningCoreBlockEntity r) return r.getMaxQi();
        if (be instanceof FormationCorePlateBlockEntity f) return f.getMaxQi();
        return 0L;
    }

    private static long addQi(BlockEntity be, long amount) {
        if (be instanceof AlchemyCoreBlockEntity a) return a.addQi(amount);
        if (be instanceof RefiningCoreBlockEntity r) return r.addQi(amount);
        if (be instanceof FormationCorePlateBlockEntity f) return f.addQi(amount);
        return 0L;
    }

    /** Once a second: one supply pulse to the emptiest store in reach. */
    public void serverTick() {
        if (!(f_58857_ instanceof ServerLevel server)) return;
        flushOutputSignal(server);
        if (++tickCount % 20 != 0 || currentQi <= 0L) return;
        BlockEntity target = lowestQiTarget();
        if (target == null) return;
        long offer = Math.min(currentQi, getSupplyPerSecond());
        long taken = addQi(target, offer);
        if (taken > 0L) consumeQi(taken);
    }

    /** A core placed by an entity is no natural site. */
    public void clearNaturalSite() {
        naturalSite = false;
        m_6596_();
    }

    public boolean isNaturalSite() {
        return naturalSite;
    }

    /** The block was replaced by another: the core leaves the loaded list. */
    public void onBlockRemoved() {
        if (f_58857_ instanceof ServerLevel server) track(server, this, false);
    }

    @Override
    public void m_142339_(Level level) {
        super.m_142339_(level);
        if (level instanceof ServerLevel server) track(server, this, true);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel server) track(server, this, false);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("Qi", currentQi);
        tag.m_128379_("NaturalSite", naturalSite);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        currentQi = Math.max(0L, tag.m_128454_("Qi"));
        naturalSite = !tag.m_128441_("NaturalSite") || tag.m_128471_("NaturalSite");
    }

    /** A comparator update owed to a neighbour whose chunk was not resident when Qi changed. */
    private boolean outputSignalPending;

    /**
     * Marks the core dirty and syncs it without loading neighbours: vanilla setChanged would
     * update comparator neighbours and could load a chunk that is only ticketed. When a
     * horizontal neighbour's chunk is not resident, the update is owed and flushed by serverTick.
     */
    @Override
    public void m_6596_() {
        if (!(f_58857_ instanceof ServerLevel server)) {
            super.m_6596_();
            return;
        }
        server.m_151543_(m_58899_());
        BlockState state = m_58900_();
        server.m_7260_(m_58899_(), state, state, 3);
        outputSignalPending = true;
        flushOutputSignal(server);
    }

    private void flushOutputSignal(ServerLevel server) {
        if (!outputSignalPending) return;
        BlockPos pos = m_58899_();
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            if (server.m_7726_().m_7131_(side.m_123341_() >> 4, side.m_123343_() >> 4) == null) return;
        }
        outputSignalPending = false;
        server.m_46717_(pos, m_58900_().m_60734_());
    }

    public boolean outputSignalPendingForGameTest() {
        return outputSignalPending;
    }
}
