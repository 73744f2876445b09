package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Kunlun sacred tree: a controller entity standing at its anchor for its owner. While it
 * lives it answers root-strike requests (a root lashes the nearest living thing the owner looks
 * at within {@link #ROOT_STRIKE_RANGE} blocks, at most {@link #MAX_ACTIVE_STRIKES} per
 * {@link #STRIKE_WINDOW_TICKS} ticks). Ending it is a cleanup: it records why it was released,
 * gives back what it placed (its placement ledger) and is then removed. This version places no
 * blocks of its own, so its ledger stays empty.
 */
public class KunlunSacredTreeEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    protected int maxLifetime = 2400;
    protected final java.util.Set<UUID> struck = new java.util.HashSet<>();

    public void attachCarriedEvolutions(@Nullable TalismanCarriedEvolutions carried) {
        this.carriedEvolutions = carried;
    }

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public void setOwnerUuid(@Nullable UUID owner) {
        this.ownerUuid = owner;
    }

    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        if (ownerUuid == null) return null;
        Entity entity = level.m_8791_(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    public float damage() {
        return damage;
    }

    /** A reflecting spell turns this entity back: new owner, damage scaled (never below 0), new velocity. */
    public void applySpellReflection(LivingEntity newOwner, Vec3 velocity, float damageMultiplier) {
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8) return;
        this.ownerUuid = newOwner.m_20148_();
        this.damage = Math.max(0.0F, damage * Math.max(0.0F, damageMultiplier));
        struck.clear();
        m_20256_(velocity);
    }

    @Override
    protected void m_8097_() {
    }

    /** Living entities (not the owner, not struck before) touching the box swept from {@code from} to {@code to}. */
    protected List<LivingEntity> targetsAlong(Vec3 from, Vec3 to, double reach) {
        AABB box = new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_).m_82400_(reach);
        return m_9236_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && (Entity) e != this
                && (ownerUuid == null || !ownerUuid.equals(e.m_20148_())) && !struck.contains(e.m_20148_()));
    }

    /** Deals this entity's spell damage once to a target; true when the hit was taken. */
    protected boolean strike(ServerLevel level, LivingEntity target, float amount) {
        struck.add(target.m_20148_());
        LivingEntity owner = getOwnerEntity(level);
        float outgoing = carriedEvolutions == null ? amount : carriedEvolutions.modifyOutgoingDamage(target, amount);
        return target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), outgoing);
    }

    protected void saveCommon(CompoundTag tag) {
        if (ownerUuid != null) tag.m_128362_("owner", ownerUuid);
        tag.m_128350_("damage", damage);
        tag.m_128405_("lifetime", lifetime);
        tag.m_128405_("maxLifetime", maxLifetime);
        if (carriedEvolutions != null) tag.m_128365_("CarriedEvolutions", carriedEvolutions.save());
    }

    protected void loadCommon(CompoundTag tag) {
        if (tag.m_128403_("owner")) ownerUuid = tag.m_128342_("owner");
        damage = tag.m_128457_("damage");
        lifetime = tag.m_128451_("lifetime");
        if (tag.m_128441_("maxLifetime")) maxLifetime = tag.m_128451_("maxLifetime");
        carriedEvolutions = tag.m_128441_("CarriedEvolutions")
                ? TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions")) : null;
    }

    public static final double ROOT_STRIKE_RANGE = 16.0D;
    public static final int MAX_ACTIVE_STRIKES = 3;
    public static final int STRIKE_WINDOW_TICKS = 40;

    public enum ReleaseReason { DISMISSED, REPLACED, OWNER_LOST, EXPIRED, LEGACY_MIGRATION, TEST_CLEANUP }

    public enum RootStrikeRequestResult { ACCEPTED, LIMIT_REACHED, NO_TARGET, SOURCE_UNAVAILABLE }

    private net.minecraft.core.BlockPos anchor = net.minecraft.core.BlockPos.f_121853_;
    private long seedTicket;
    private int algorithmSeed;
    private String sectId = "";
    private long generation;
    private long predecessorGeneration;
    @Nullable private UUID predecessorController;
    @Nullable private ReleaseReason releaseReason;
    private final java.util.ArrayDeque<Long> strikeTimes = new java.util.ArrayDeque<>();
    private final java.util.Map<Long, net.minecraft.world.level.block.state.BlockState> ledger = new java.util.LinkedHashMap<>();

    public KunlunSacredTreeEntity(EntityType<? extends KunlunSacredTreeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.damage = 12.0F;
    }

    /** Binds the tree to its owner, anchor, seed ticket, algorithm seed, sect, generation and predecessor. */
    public void configure(LivingEntity owner, net.minecraft.core.BlockPos anchor, long seedTicket, int algorithmSeed,
                          @Nullable String sectId, long generation, @Nullable UUID predecessorController) {
        this.ownerUuid = owner == null ? null : owner.m_20148_();
        this.anchor = anchor.m_7949_();
        this.seedTicket = seedTicket;
        this.algorithmSeed = algorithmSeed;
        this.sectId = sectId == null ? "" : sectId;
        this.generation = generation;
        this.predecessorController = predecessorController;
        m_6034_(anchor.m_123341_() + 0.5D, anchor.m_123342_(), anchor.m_123343_() + 0.5D);
    }

    /** Takes over from the tree it replaces: its generation follows the predecessor's. */
    public void acceptPredecessor(long predecessorGeneration, @Nullable UUID predecessorController) {
        this.predecessorGeneration = predecessorGeneration;
        this.predecessorController = predecessorController;
        this.generation = Math.max(generation, predecessorGeneration + 1L);
    }

    public java.util.Optional<UUID> ownerUuid() {
        return java.util.Optional.ofNullable(ownerUuid);
    }

    public long generation() {
        return generation;
    }

    public long seedTicket() {
        return seedTicket;
    }

    public net.minecraft.core.BlockPos anchor() {
        return anchor;
    }

    public String sectId() {
        return sectId;
    }

    public boolean isCleaning() {
        return releaseReason != null;
    }

    @Nullable
    public ReleaseReason releaseReason() {
        return releaseReason;
    }

    /** A living tree that is not already cleaning up can be dismissed by its owner. */
    public boolean isDismissable() {
        return !isCleaning() && !m_213877_();
    }

    /** Starts the cleanup; the first reason given is kept. */
    public void beginCleanup(ReleaseReason reason) {
        if (releaseReason == null) releaseReason = reason == null ? ReleaseReason.DISMISSED : reason;
    }

    /** Blocks the tree placed and still answers for. */
    public int ledgerSize() {
        return ledger.size();
    }

    /** Whether the state at pos is one this tree placed and still owns. */
    public boolean ownsCurrentPlacedState(@Nullable net.minecraft.core.BlockPos pos,
                                          @Nullable net.minecraft.world.level.block.state.BlockState state) {
        if (pos == null || state == null) return false;
        return state.equals(ledger.get(pos.m_121878_()));
    }

    /** Drops ledger entries whose block no longer holds what the tree placed. */
    public void reconcileDurablePlacementClaims(ServerLevel level) {
        ledger.entrySet().removeIf(e -> !e.getValue().equals(level.m_8055_(net.minecraft.core.BlockPos.m_122022_(e.getKey()))));
    }

    /** Finishes a running cleanup at once (game tests). */
    public void drainLoadedCleanupForGameTest() {
        if (!isCleaning()) return;
        finishCleanup();
    }

    private void finishCleanup() {
        if (m_9236_() instanceof ServerLevel level) {
            for (java.util.Map.Entry<Long, net.minecraft.world.level.block.state.BlockState> e : ledger.entrySet()) {
                net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_122022_(e.getKey());
                if (e.getValue().equals(level.m_8055_(pos))) {
                    level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        ledger.clear();
        m_146870_();
    }

    /**
     * A root lashes the nearest living thing within range in front of the player: refused while
     * the tree cleans up or the player is not its owner, limited to a few strikes per window.
     */
    public RootStrikeRequestResult requestRootStrike(ServerLevel level, @Nullable net.minecraft.server.level.ServerPlayer player, Vec3 look) {
        if (isCleaning() || m_213877_() || player == null || ownerUuid == null || !ownerUuid.equals(player.m_20148_())) {
            return RootStrikeRequestResult.SOURCE_UNAVAILABLE;
        }
        long now = level.m_46467_();
        while (!strikeTimes.isEmpty() && now - strikeTimes.peekFirst() >= STRIKE_WINDOW_TICKS) strikeTimes.pollFirst();
        if (strikeTimes.size() >= MAX_ACTIVE_STRIKES) return RootStrikeRequestResult.LIMIT_REACHED;
        Vec3 eye = player.m_146892_();
        Vec3 dir = look == null || look.m_82556_() < 1.0E-8 ? player.m_20154_() : look.m_82541_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        AABB area = new AABB(m_20182_(), m_20182_()).m_82400_(ROOT_STRIKE_RANGE);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area, e -> e.m_6084_() && e != player)) {
            Vec3 to = e.m_20182_().m_82546_(eye);
            double dist = to.m_82553_();
            if (dist < 1.0E-6 || e.m_20238_(m_20182_()) > ROOT_STRIKE_RANGE * ROOT_STRIKE_RANGE) continue;
            double cos = (to.f_82479_ * dir.f_82479_ + to.f_82480_ * dir.f_82480_ + to.f_82481_ * dir.f_82481_) / dist;
            if (cos < 0.8D) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        if (best == null) return RootStrikeRequestResult.NO_TARGET;
        strikeTimes.addLast(now);
        struck.remove(best.m_20148_());
        strike(level, best, damage);
        return RootStrikeRequestResult.ACCEPTED;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel)) return;
        if (isCleaning()) {
            finishCleanup();
            return;
        }
        if (++lifetime >= maxLifetime) beginCleanup(ReleaseReason.EXPIRED);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128356_("anchor", anchor.m_121878_());
        tag.m_128356_("ticket", seedTicket);
        tag.m_128405_("seed", algorithmSeed);
        tag.m_128359_("sect", sectId);
        tag.m_128356_("generation", generation);
        tag.m_128356_("predecessorGeneration", predecessorGeneration);
        if (predecessorController != null) tag.m_128362_("predecessor", predecessorController);
        if (releaseReason != null) tag.m_128359_("release", releaseReason.name());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        anchor = net.minecraft.core.BlockPos.m_122022_(tag.m_128454_("anchor"));
        seedTicket = tag.m_128454_("ticket");
        algorithmSeed = tag.m_128451_("seed");
        sectId = tag.m_128461_("sect");
        generation = tag.m_128454_("generation");
        predecessorGeneration = tag.m_128454_("predecessorGeneration");
        predecessorController = tag.m_128403_("predecessor") ? tag.m_128342_("predecessor") : null;
        releaseReason = null;
        for (ReleaseReason r : ReleaseReason.values()) if (r.name().equals(tag.m_128461_("release"))) releaseReason = r;
    }

}
