/*
 * A block entity that runs one realm gate, a portal frame whose state is worked out from one input
 * slot and from the frame around the core block. Every 10 ticks it calls refresh(), staggered by
 * block position. refresh() rescans the frame at most every 20 ticks, then picks a status code and
 * an active flag through one branch per gate kind: Qingqiu, tower, arena, event gate, origin item
 * or link stone. While active, each tick sends living entities inside the region to
 * RealmGateTravel. Gates whose origin is 4 also try to spawn mowu from time to time. Slot edits,
 * toggling and purge closing all end in changed(), which forces a fresh scan and sends the new
 * state to clients.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.cultivation.arena.ArenaGates;
import com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.tower.TowerClaimGates;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.fumo.FumoPurgeService;
import com.teldavo.cultivation.manifestation.SecretRealmRuntime;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGates;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RealmGateCore extends BlockEntity implements MenuProvider {
    public CompoundTag ruinDescriptor = new CompoundTag();
    public CompoundTag qingqiuMarker = new CompoundTag();
    long nextPrepare;
    public UUID identity = UUID.randomUUID();
    public UUID owner;
    // net sync
    public boolean active, enabled;
    private boolean purgeClosed;
    public int status;
    public RealmGateRegion region;
    private boolean shapeValid;
    private long nextScan;
    public RealmGateIndex.Address destination, returnTo;
    private UUID registeredPair;
    private int registeredSide;
    private boolean loading;
    /**
     * One-slot input. Any change drops the current link-stone claim and works out enabled again
     * from the new item; the claim is only made again by the next refresh.
     */
    public final SimpleContainer inventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            // load() sets this flag while it restores the slot, so reading saved data neither
            // releases a claim nor triggers changed().
            if (loading)
                return;
            unregister();
            int origin = origin();
            // Qingqiu gates use their own origin rule. Other gates are enabled by an origin item,
            // or by a return address whose world matches the world of the slot's origin index.
            enabled = QingqiuGates.handles(RealmGateCore.this)
                    ? QingqiuGates.correctOrigin(RealmGateCore.this)
                    : SectWorldOriginItem.isOrigin(m_8020_(0))
                    || returnTo != null && origin >= 0
                    && returnTo.world().equals(RealmGateContent.WORLDS.get(origin));
            changed();
        }

        @Override
        public int m_6893_() {
            return 1;
        }
    };

    /**
     * Returns true only on a server, for an enabled gate that links to Mojie. It then suppresses
     * this gate's purge source, disables it and marks it purge-closed.
     */
    public boolean closeForPurge() {
        if (!(f_58857_ instanceof ServerLevel server)
                || !enabled
                || !MojieIncursion.linksMojie(this))
            return false;

        MojieIncursion.get(server).suppressPurgeSource(identity, true);
        purgeClosed = true;
        enabled = false;
        changed();
        return true;
    }

    public boolean canToggle(Player player) {
        // Editors can always toggle. Any non-spectator may also reopen a generated gate once a
        // purge has closed it.
        return canEdit(player) || purgeClosed && generated() && !player.m_5833_();
    }

    public void toggle(Player player) {
        if (!canToggle(player))
            return;

        // The first player to toggle an ungenerated, unowned gate becomes its owner.
        if (!generated() && owner == null)
            owner = player.m_20148_();

        enabled = !enabled;
        // Toggling in either direction clears the purge closure, so refresh() no longer forces the
        // gate off.
        purgeClosed = false;
        changed();
    }

    public Component statusText() {
        // Purge closure overrides the numeric status key.
        return text(purgeClosed ? "status_purge_closed" : "status_" + status);
    }

    public boolean contains(AABB box) {
        return region != null && region.intersects(f_58858_, box);
    }

    /**
     * Checks a ring one cell wider than the region on every side. Example: u from 0 to 2 checks u
     * from -1 to 3. Off the server, or with no region, it reports true.
     */
    public boolean shapeResident() {
        if (!(f_58857_ instanceof ServerLevel l) || region == null)
            return true;
        for (int u = region.minU() - 1; u <= region.maxU() + 1; u++)
            for (int v = region.minV() - 1; v <= region.maxV() + 1; v++)
                if (!ChunkResidency.isResident(l, region.at(f_58858_, u, v)))
                    return false;
        return true;
    }

    public void recheck() {
        // Resetting nextScan makes the refresh below rescan the frame at once, skipping the
        // 20-tick throttle.
        nextScan = 0;
        refresh();
    }

    public RealmGateCore(BlockPos p, BlockState s) {
        super(RealmGateContent.ENTITY.get(), p, s);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel) {
            QingqiuGates.loaded(this);
            RealmGateWarm.loaded(this);
        }
    }

    public static Component text(String key, Object... args) {
        return Component.m_237110_("realm_gate.teldavo_cultivation." + key, args);
    }

    public Direction facing() {
        return m_58900_().m_61143_(RealmGateBlock.FACING);
    }

    public boolean generated() {
        return m_58900_().m_61143_(RealmGateBlock.GENERATED);
    }

    public boolean canEdit(Player p) {
        // Editing rules are checked in order: Qingqiu gates admit any non-spectator, then a
        // non-null tower verdict wins, then ordinary gates must be ungenerated and owned by this
        // player, unowned, or edited in creative mode.
        if (QingqiuGates.handles(this))
            return !p.m_5833_();
        Boolean tower = TowerClaimGates.canEdit(this, p);
        if (tower != null)
            return tower;
        return !generated() && (owner == null || owner.equals(p.m_20148_()) || p.m_7500_())
                && !p.m_5833_();
    }

    public RealmGateIndex.Address address() {
        return new RealmGateIndex.Address(f_58857_.m_46472_(), f_58858_, identity);
    }

    public int origin() {
        return RealmGateContent.origin(inventory.m_8020_(0));
    }

    public void unregister() {
        // Releases the claim on the server index only if one is recorded. The local record and the
        // tower claim are cleared in every case.
        if (f_58857_ instanceof ServerLevel l && registeredPair != null)
            RealmGateIndex.get(l.m_7654_()).release(registeredPair, registeredSide, identity);
        registeredPair = null;
        TowerClaimGates.released(this);
    }

    public void changed() {
        m_6596_();
        // Only the server rescans and sends a block update; on a client this just marks the entity
        // dirty.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            recheck();
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public void refresh() {
        if (!(f_58857_ instanceof ServerLevel l))
            return;
        // If the frame's chunks are not all loaded, the state stays as it is, so a partly loaded
        // frame does not switch an enabled gate off.
        if (enabled && !purgeClosed && region != null && !shapeResident())
            return;
        int oldStatus = status;
        boolean was = active;
        boolean regionChanged = false;
        active = false;
        if (purgeClosed)
            enabled = false;
        // Detection uses the known region's axis, or the facing axis if no region is known.
        // Between scans shapeValid keeps the result of the last scan.
        if (enabled && l.m_46467_() >= nextScan) {
            nextScan = l.m_46467_() + 20;
            var found = RealmGateRegion.detect(l, f_58858_,
                    region == null ? facing().m_122434_() : region.axis());
            shapeValid = found != null;
            if (found != null && !found.equals(region)) {
                region = found;
                regionChanged = true;
            }
        }

        if (TowerClaimGates.handles(this)) {
            // Detection only runs while the gate is enabled, so a disabled gate with an empty slot
            // and a known region runs it here to tell the tower code whether the frame still
            // stands.
            TowerClaimGates.refresh(this, shapeValid
                    || !enabled && inventory.m_8020_(0).m_41619_() && region != null
                    && RealmGateRegion.detect(l, f_58858_, region.axis()) != null);
        } else if (ArenaGates.handles(this)) {
            ArenaGates.refresh(this, shapeValid);
        } else if (QingqiuGates.handles(this)) {
            active = enabled && shapeValid && QingqiuGates.correctOrigin(this);
            // Example: enabled with a valid frame but the wrong origin gives status 2; all three
            // checks passing gives 3.
            status = !enabled ? 0 : !shapeValid ? 1 : !active ? 2 : 3;
        } else if (!enabled) {
            status = 0;
        } else if (SecretRealmRuntime.eventGate(this)) {
            active = shapeValid && SecretRealmRuntime.gateActive(this);
            status = active ? 3 : 7;
        } else if (!RealmGateContent.WORLDS.contains(l.m_46472_())) {
            status = 7;
        } else if (!shapeValid) {
            status = 1;
        } else if (returnTo != null) {
            active = true;
            status = 3;
        } else if (origin() >= 0) {
            if (RealmGateContent.WORLDS.get(origin()).equals(f_58857_.m_46472_()))
                status = 6;
            else {
                active = true;
                status = 3;
            }
        } else if (RealmLinkStoneItem.pair(inventory.m_8020_(0)) != null) {
            ItemStack s = inventory.m_8020_(0);
            UUID pair = RealmLinkStoneItem.pair(s);
            int side = RealmLinkStoneItem.side(s);
            // A failed claim gives status 5. A successful claim is recorded for unregister() and
            // is active (3) only once the other side has registered; until then it waits at 4.
            if (RealmGateIndex.get(l.m_7654_()).claim(pair, side, address())) {
                registeredPair = pair;
                registeredSide = side;
                active = RealmGateIndex.get(l.m_7654_()).peer(pair, side) != null;
                status = active ? 3 : 4;
            } else
                status = 5;
        } else
            status = 2;

        // When a gate opens and MojieIncursion reports it open to Mojie, its purge source is
        // suppressed no longer.
        if (!was && active && MojieIncursion.openToMojie(this))
            MojieIncursion.get(l).suppressPurgeSource(identity, false);
        // The ACTIVE block property is written only while the core block is still in place, so a
        // removed core is never put back.
        if (was != active && l.m_8055_(f_58858_).m_60713_(RealmGateContent.CORE.get()))
            l.m_7731_(f_58858_, m_58900_().m_61124_(RealmGateBlock.ACTIVE, active), 3);
        if (regionChanged || oldStatus != status || was != active) {
            m_6596_();
            l.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public RealmGateIndex.Address target() {
        // Targets are tried in this order: Qingqiu, tower, arena, return address, origin, link
        // stone. An origin gate gives its destination only when it lies in the origin's world;
        // otherwise it gives null. The link-stone case needs a server level.
        if (QingqiuGates.handles(this))
            return QingqiuGates.target(this);
        if (TowerClaimGates.handles(this))
            return TowerClaimGates.target(this);
        if (ArenaGates.handles(this))
            return ArenaGates.target(this);
        if (returnTo != null)
            return returnTo;
        if (origin() >= 0)
            return destination != null
                    && destination.world().equals(RealmGateContent.WORLDS.get(origin()))
                    ? destination : null;
        ItemStack s = inventory.m_8020_(0);
        UUID pair = RealmLinkStoneItem.pair(s);
        return pair == null ? null
                : RealmGateIndex.get(((ServerLevel) f_58857_).m_7654_()).peer(pair,
                RealmLinkStoneItem.side(s));
    }

    public static void tick(Level world, BlockPos pos, BlockState state, RealmGateCore b) {
        if (!(world instanceof ServerLevel l))
            return;
        // Example: a position whose packed value is 7 mod 10 refreshes on game ticks 7, 17, 27 and
        // so on, which spreads gates over the ticks.
        if (l.m_46467_() % 10 == Math.floorMod(pos.m_121878_(), 10))
            b.refresh();
        if (!b.active || b.region == null)
            return;
        if (l.m_46467_() % 20 == Math.floorMod(pos.m_121878_(), 20))
            FumoPurgeService.observeGate(l, b);
        RealmGateTravel.prepare(b);
        // Takes live, non-spectator entities inside the region that neither ride nor carry another
        // entity. It stops after the first accepted travel request, so at most one entity leaves
        // per tick.
        for (LivingEntity e : l.m_6443_(LivingEntity.class, b.region.bounds(pos),
                v -> b.contains(v.m_20191_()) && v.m_6084_() && !v.m_5833_()
                        && !v.m_20159_() && !v.m_20160_()))
            if (RealmGateTravel.request(b, e))
                break;
        // Origin 4 gates outside Mojie try to spawn only when the game time mod 200 equals the
        // position's residue mod 10, once every 200 ticks.
        if (b.origin() == 4 && !l.m_46472_().equals(ModDimensions.MOJIE)
                && l.m_46467_() % 200 == Math.floorMod(pos.m_121878_(), 10))
            b.trySpawn();
    }

    public boolean trySpawn() {
        if (!(f_58857_ instanceof ServerLevel l) || !(active && origin() == 4
                && !l.m_46472_().equals(ModDimensions.MOJIE)
                && l.m_46791_() != Difficulty.PEACEFUL
                && l.m_46469_().m_46207_(GameRules.f_46134_)))
            return false;
        // Spawning needs a player within 64 blocks and room in the server-wide spawn budget.
        if (l.m_45924_(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), 64.0,
                false) == null
                || !RealmGateTravel.spawnBudget(l.m_7654_()))
            return false;
        // Local cap on living mowu around the gate
        if (l.m_6443_(MowuEntity.class, new AABB(f_58858_).m_82400_(96.0),
                LivingEntity::m_6084_).size() >= 24)
            return false;
        // Rescans before spawning so a frame broken since the last refresh cannot spawn.
        recheck();
        if (!active || region == null)
            return false;
        var exits = region.cells();
        // For a horizontal portal the cells are sorted by squared distance from the centre, so
        // spawns start at the middle. Example: u from 0 to 2 puts the centre at u 1.0.
        if (region.axis() == Direction.Axis.Y) {
            exits = new ArrayList<>(exits);
            double centerU = (region.minU() + region.maxU()) * 0.5, centerV = (region.minV() + region.maxV()) * 0.5;
            exits.sort(Comparator.comparingDouble(c -> (c.u() - centerU) * (c.u() - centerU)
                    + (c.v() - centerV) * (c.v() - centerV)));
        }
        // Twelve attempts at four heights each. Cell index i/2 walks each cell twice: an even i
        // places 3 blocks along the normal, an odd i places -3. On a horizontal portal the offset
        // is 0.
        for (int i = 0; i < 12; i++) {
            for (int y : new int[]{1, 0, -1, -2}) {
                var cell = exits.get(i / 2 % exits.size());
                BlockPos p = region.at(f_58858_, cell.u(), cell.v())
                        .m_5484_(region.normal(),
                                region.axis() == Direction.Axis.Y ? 0 : i % 2 == 0 ? 3 : -3)
                        .m_6630_(y);
                // A spot is skipped unless its 3-chunk halo is loaded, the block below has a
                // sturdy top face, and the spot holds no fluid.
                if (!ChunkResidency.isHaloResident(l, p, 3)
                        || !l.m_8055_(p.m_7495_()).m_60783_(l, p.m_7495_(), Direction.UP)
                        || !l.m_8055_(p).m_60819_().m_76178_())
                    continue;
                MowuEntity m = MowuArts.create(l, Vec3.m_82539_(p),
                        new MowuArts.DeathRealm(Realm.MORTAL, SubStage.EARLY, 0), null);
                if (m != null && l.m_45786_(m)) {
                    // The cooldown is stored as overworld game time plus 200, presumably to keep
                    // the new mowu from using the gate again at once.
                    m.getPersistentData().m_128356_("RealmGateCooldown", l.m_7654_().m_129783_().m_46467_() + 200L);
                    m.m_146922_(facing().m_122435_());
                    if (l.m_7967_(m)) {
                        MojieIncursion.arrived(this, m);
                        l.m_8767_(ParticleTypes.f_123762_, p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                                p.m_123343_() + 0.5, 14, 0.5, 0.5, 0.5, 0.02);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Component m_5446_() {
        return text("title");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
        return new RealmGateMenu(id, inv, this);
    }

    @Override
    protected void m_183515_(CompoundTag n) {
        super.m_183515_(n);
        // Optional data is written only when present. The Qingqiu marker is written as a copy;
        // identity, the flags, the status and the slot are always written.
        if (!qingqiuMarker.m_128456_())
            n.m_128365_("Qingqiu363", qingqiuMarker.m_6426_());
        if (purgeClosed)
            n.m_128379_("PurgeClosed", true);
        if (!ruinDescriptor.m_128456_())
            n.m_128365_("Ruin193", ruinDescriptor);
        if (region != null)
            n.m_128365_("Region187", region.save());
        n.m_128362_("Identity", identity);
        if (owner != null)
            n.m_128362_("Owner", owner);
        n.m_128379_("Enabled", enabled);
        n.m_128379_("Active", active);
        n.m_128405_("Status", status);
        n.m_128365_("Input", inventory.m_8020_(0).m_41739_(new CompoundTag()));
        if (destination != null)
            n.m_128365_("Destination", destination.save());
        if (returnTo != null)
            n.m_128365_("Return", returnTo.save());
    }

    @Override
    public void m_142466_(CompoundTag n) {
        super.m_142466_(n);
        qingqiuMarker = n.m_128469_("Qingqiu363").m_6426_();
        purgeClosed = n.m_128471_("PurgeClosed");
        ruinDescriptor = n.m_128469_("Ruin193").m_6426_();
        region = RealmGateRegion.read(n.m_128469_("Region187"));
        // Detection results are not saved, so the next refresh rescans the frame.
        shapeValid = false;
        nextScan = 0;
        // Without a saved identity the random identity from construction is kept.
        if (n.m_128403_("Identity"))
            identity = n.m_128342_("Identity");
        owner = n.m_128403_("Owner") ? n.m_128342_("Owner") : null;
        enabled = n.m_128471_("Enabled");
        active = n.m_128471_("Active");
        status = n.m_128451_("Status");
        loading = true;
        inventory.m_6836_(0, ItemStack.m_41712_(n.m_128469_("Input")));
        loading = false;
        // The pair and side are rebuilt from the stone in the slot, so unregister() can release
        // them after a reload.
        registeredPair = RealmLinkStoneItem.pair(inventory.m_8020_(0));
        registeredSide = RealmLinkStoneItem.side(inventory.m_8020_(0));
        destination = RealmGateIndex.Address.read(n.m_128469_("Destination"));
        returnTo = RealmGateIndex.Address.read(n.m_128469_("Return"));
    }

    @Override
    public CompoundTag m_5995_() {
        // Clients get the full saved data through both the chunk update tag and the block-entity
        // update packet below.
        return m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // With no region the box is just the core block; otherwise it is the region widened by one
        // block.
        return region == null ? new AABB(f_58858_) : region.bounds(f_58858_).m_82400_(1.0);
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
