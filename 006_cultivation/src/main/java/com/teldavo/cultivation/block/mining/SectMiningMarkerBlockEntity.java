/*
 * Holds the state of one mining marker: shaft rotation, tier and width, target depth, dig cursor,
 * pause flag and status, owning sect, a leased worker, a toolbox position, and repair, floor,
 * danger and retreat bookkeeping. The server ticker runs about once every 100 ticks per marker.
 * Each run clamps the target depth, re-reads ownership from SectSavedData, drops a worker that is
 * no longer valid and pushes a block update when the client-visible summary changes. Disk saves
 * hold every field, while the update tag sends clients only tier, revision, width, target depth,
 * pause and status.
 */
package com.teldavo.cultivation.block.mining;

import com.teldavo.cultivation.cultivation.sect.SectMiningPlan;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SectMiningMarkerBlockEntity extends BlockEntity {
	public Rotation shaftRotation = Rotation.NONE;
	public int[] repairDepths = new int[0];
	public boolean reachedFloor;
	public int floorY;
	public int retreats;
	public long dangerUntil;
	public long dispatchUntil;
	/**
	 * -1 means no retreat day is recorded; loading restores -1 when the key is absent.
	 */
	public long retreatDay = -1;

	/**
	 * Kept between 1 and 5 by loading; maxWidth and upgradeCost depend on it.
	 */
	public int tier = 1;
	public int width = 32;
	public int targetY;
	public int cursor;
	public long revision;
	public boolean paused;
	public String sect = "";
	public String status = "ready";
	public UUID worker;
	public long lease;
	public BlockPos toolbox;
	/**
	 * The last summary sent to clients, so unchanged state sends no update.
	 */
	private String lastNotice = "";

	public SectMiningMarkerBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SECT_MINING_MARKER.get(), pos, state);
		// The default dig target is 16 blocks below the marker.
		targetY = pos.m_123342_() - 16;
	}

	public static void tick(Level ignoredLevel, BlockPos pos, BlockState state,
			SectMiningMarkerBlockEntity marker) {
		// Spreads markers across ticks: a marker runs only when game time mod 100 equals its
		// packed position mod 100. floorMod keeps a negative packed position in 0..99, so a value
		// of -7 runs on tick 93 of every 100.
		if (ignoredLevel.m_46467_() % 100 != Math.floorMod(pos.m_121878_(), 100)) {
			return;
		}
		ServerLevel level = (ServerLevel) ignoredLevel;
		// The target stays between 6 above the level's minimum build height and 2 below the
		// marker. With a minimum of -64 and a marker at y 10, the range is -58..8, so a stored 9
		// becomes 8.
		marker.targetY = Math.max(level.m_141937_() + 6,
				Math.min(pos.m_123342_() - 2, marker.targetY));

		SectSavedData data = SectSavedData.get(level);
		String owner = data.miningOwner(level, pos);
		// A change of owner, including to the empty string, also frees the worker and lease
		// because they belonged to the old sect.
		if (!marker.sect.equals(owner)) {
			marker.sect = owner;
			marker.worker = null;
			marker.lease = 0;
			marker.m_6596_();
		}
		if (!owner.isEmpty()) {
			data.registerMiningMarker(level, owner, pos);
		}
		// A worker that the saved data no longer reports as a living labour member of the owner
		// loses the lease.
		if (marker.worker != null && !data.laborMemberLiving(owner, marker.worker)) {
			marker.worker = null;
			marker.lease = 0;
			marker.m_6596_();
		}
		marker.syncNotice();
	}

	public int maxWidth() {
		// Tier 1 reads WIDTHS index 0, which relies on the 1..5 clamp applied while loading.
		return SectMiningPlan.WIDTHS.get(tier - 1);
	}

	public int upgradeCost() {
		// The cost doubles per tier: 16, 32, 64 and 128 for tiers 1 to 4, and 0 from tier 5 on.
		return tier >= 5 ? 0 : 16 << (tier - 1);
	}

	/**
	 * Succeeds when no one holds the lease or the same id already holds it, and renews the lease
	 * to 100 ticks after now. Another holder blocks it whatever its lease value.
	 */
	public boolean acquire(UUID id, long now) {
		if (worker != null && !worker.equals(id)) {
			return false;
		}
		worker = id;
		lease = now + 100;
		m_6596_();
		return true;
	}

	public void release(UUID id) {
		// Only the current holder can release; with no worker the equals check is false.
		if (id.equals(worker)) {
			worker = null;
			lease = 0;
			m_6596_();
		}
	}

	public void syncNotice() {
		// Only these fields make up the summary, so changing any of them triggers one block update
		// with flag 2, which sends the update packet to clients.
		String next = tier + ":" + width + ":" + targetY + ":" + paused + ":" + status;
		if (f_58857_ != null && !f_58857_.f_46443_ && !next.equals(lastNotice)) {
			lastNotice = next;
			f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
		}
	}

	@Override
	public CompoundTag m_5995_() {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("Tier", tier);
		tag.m_128356_("Revision", revision);
		tag.m_128405_("Width", width);
		tag.m_128405_("TargetY", targetY);
		tag.m_128379_("Paused", paused);
		tag.m_128359_("Status", status);
		return tag;
	}

	@Override
	public void handleUpdateTag(CompoundTag tag) {
		// Only tier is clamped here; the other values are taken as sent.
		tier = Math.max(1, Math.min(5, tag.m_128451_("Tier")));
		revision = tag.m_128454_("Revision");
		width = tag.m_128451_("Width");
		targetY = tag.m_128451_("TargetY");
		paused = tag.m_128471_("Paused");
		status = tag.m_128461_("Status");
	}

	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	@Override
	public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
		// The packet tag can be null, and then nothing changes.
		if (packet.m_131708_() != null) {
			handleUpdateTag(packet.m_131708_());
		}
	}

	@Override
	public AABB getRenderBoundingBox() {
		// The render box grows one block upward to cover the upper half.
		return new AABB(f_58858_).m_82363_(0, 1, 0);
	}

	public boolean contains(BlockPos position) {
		// A position counts when it is in the horizontal box from SectMiningPlan.inBox and between
		// targetY and two above the marker.
		return SectMiningPlan.inBox(f_58858_, width, shaftRotation, position)
				&& position.m_123342_() >= targetY && position.m_123342_() <= f_58858_.m_123342_() + 2;
	}

	public boolean adoptBlueprintRotation(Rotation rotation) {
		// The rotation can only change before digging starts (cursor 0), while no worker holds the
		// lease, and only to a different value. The revision bump records the new layout.
		if (cursor != 0 || worker != null || shaftRotation == rotation) {
			return false;
		}
		shaftRotation = rotation;
		revision++;
		m_6596_();
		return true;
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		sect = tag.m_128461_("Sect");
		// Tier is read before width because maxWidth depends on it. A width outside WIDTHS falls
		// back to 32; a listed width is capped at the tier's maximum.
		tier = Math.max(1, Math.min(5, tag.m_128451_("Tier")));
		revision = tag.m_128454_("Revision");
		width = SectMiningPlan.WIDTHS.contains(tag.m_128451_("Width"))
				? Math.min(maxWidth(), tag.m_128451_("Width"))
				: 32;
		targetY = tag.m_128441_("TargetY") ? tag.m_128451_("TargetY")
				: f_58858_.m_123342_() - 16;
		// Negative cursors load as 0.
		cursor = Math.max(0, tag.m_128451_("Cursor"));
		paused = tag.m_128471_("Paused");
		status = tag.m_128461_("Status");
		worker = tag.m_128403_("Worker") ? tag.m_128342_("Worker") : null;
		lease = tag.m_128454_("Lease");
		toolbox = tag.m_128441_("Toolbox") ? BlockPos.m_122022_(tag.m_128454_("Toolbox")) : null;
		shaftRotation = rotationOf(tag.m_128461_("ShaftRotation390"));
		// Keeps only depths in 0..384 and drops duplicates.
		repairDepths = Arrays.stream(tag.m_128465_("Repairs274"))
				.filter(v -> v >= 0 && v <= 384).distinct().toArray();
		reachedFloor = tag.m_128471_("FloorReached274");
		floorY = tag.m_128451_("FloorY274");
		dangerUntil = tag.m_128454_("DangerUntil274");
		dispatchUntil = tag.m_128454_("DispatchUntil274");
		retreatDay = tag.m_128441_("RetreatDay274") ? tag.m_128454_("RetreatDay274") : -1;
		retreats = tag.m_128451_("Retreats274");
	}

	public static Rotation rotationOf(String name) {
		// Matches enum names exactly; an empty or unknown name gives NONE.
		for (Rotation rotation : Rotation.values()) {
			if (rotation.name().equals(name)) {
				return rotation;
			}
		}
		return Rotation.NONE;
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128385_("Repairs274", repairDepths);
		tag.m_128379_("FloorReached274", reachedFloor);
		tag.m_128405_("FloorY274", floorY);
		tag.m_128356_("DangerUntil274", dangerUntil);
		tag.m_128356_("DispatchUntil274", dispatchUntil);
		tag.m_128356_("RetreatDay274", retreatDay);
		tag.m_128405_("Retreats274", retreats);
		tag.m_128405_("Schema", 2);
		tag.m_128359_("Sect", sect);
		tag.m_128405_("Tier", tier);
		tag.m_128356_("Revision", revision);
		tag.m_128405_("Width", width);
		tag.m_128405_("TargetY", targetY);
		tag.m_128405_("Cursor", cursor);
		tag.m_128379_("Paused", paused);
		tag.m_128359_("Status", status);
		// Worker and toolbox are written only when set, which matches the key checks that guard
		// their reads.
		if (worker != null) tag.m_128362_("Worker", worker);
		tag.m_128356_("Lease", lease);
		if (toolbox != null) tag.m_128356_("Toolbox", toolbox.m_121878_());
		// NONE is not written, because loading turns a missing key into NONE anyway.
		if (shaftRotation != Rotation.NONE) {
			tag.m_128359_("ShaftRotation390", shaftRotation.name());
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Packet m_58483_() {
		return getUpdatePacket();
	}
}
