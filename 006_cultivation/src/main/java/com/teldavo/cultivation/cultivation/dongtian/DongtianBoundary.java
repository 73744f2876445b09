/*
 * Works out the square area an entity may occupy in the dongtian dimension and turns leaving it
 * into extra collision walls and refused block writes. On the server, bounds looks up the island
 * in saved data, preferring the return point of the entity or of its pilot. On the client it uses
 * the bounds sent through clientSync, or else a square of radius 8 around the slot under the
 * entity. collisions adds the walls to the normal shapes, and writable decides whether a block may
 * be changed.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** 动洞边界判定：服务端按存档中的岛屿，客户端按同步的边界或默认半径。 */
public final class DongtianBoundary {
    /**
     * The synced bounds apply only while clientLevel is the level being queried.
     */
    private static Level clientLevel;
    private static Bounds clientBounds;

    private DongtianBoundary() {}

    public record Bounds(BlockPos center, int radius) {
        /**
         * Tests only X and Z, so height is never limited. The whole box must lie inside, and edges
         * exactly on the border count as inside.
         */
        public boolean contains(AABB box) {
            return box.f_82288_ >= center.m_123341_() - radius && box.f_82291_ <= center.m_123341_() + radius
                && box.f_82290_ >= center.m_123343_() - radius && box.f_82293_ <= center.m_123343_() + radius;
        }
    }

    public static void clientSync(Level level, BlockPos center, int radius) {
        clientLevel = level;
        // The radius is clamped to 0..160, so 200 becomes 160 and -5 becomes 0.
        clientBounds = new Bounds(center, Math.max(0, Math.min(160, radius)));
    }

    public static void clientClear(Level level) {
        // Clears only when the levels match, so unloading an older level cannot wipe bounds synced
        // for a newer one.
        if (clientLevel == level) { clientLevel = null; clientBounds = null; }
    }

    /**
     * Returns null outside the dongtian dimension, and callers treat null as no limit.
     */
    public static Bounds bounds(Level level, Entity entity, AABB box) {
        if (!DongtianRules.isDongtian(level)) return null;
        if (level instanceof ServerLevel server) {
            DongtianSavedData data = DongtianSavedData.get(server.m_7654_());
            DongtianSavedData.Island island = null;
            if (entity != null && entity.m_9236_() == level) {
                // When m_6688_ returns an entity, that pilot's UUID picks the return point, so a
                // ridden entity follows its rider's island.
                Entity pilot = entity.m_6688_();
                UUID id = (pilot != null ? pilot : entity).m_20148_();
                var back = data.returnPoint(id);
                if (back != null) island = data.find(back.island());
                // Falls back to the island under the entity when there is no return point or its
                // island cannot be found.
                if (island == null) {
                    island = data.at(entity.m_20185_(), entity.m_20189_());
                }
            } else {
                var c = box.m_82399_();
                island = data.at(c.f_82479_, c.f_82481_);
            }
            // With no island, a zero-radius square at the origin leaves any box away from the
            // origin outside, so walls are added around the entity.
            return island == null ? new Bounds(BlockPos.f_121853_, 0)
                : new Bounds(DongtianRules.center(island.slot), island.radius);
        }
        if (clientLevel == level && clientBounds != null) return clientBounds;
        // Without synced bounds, the client uses the slot under the entity or under the box
        // center; a negative slot falls back to the origin.
        int slot = DongtianRules.slotAt(entity == null ? box.m_82399_().f_82479_ : entity.m_20185_(),
            entity == null ? box.m_82399_().f_82481_ : entity.m_20189_());
        return new Bounds(slot < 0 ? BlockPos.f_121853_ : DongtianRules.center(slot), 8);
    }

    public static Iterable<VoxelShape> collisions(Level level, Entity entity, AABB box, Iterable<VoxelShape> original) {
        Bounds area = bounds(level, entity, box);
        if (area == null || area.contains(box)) return original;
        List<VoxelShape> walls = new ArrayList<>(4);
        // 墙体只覆盖碰撞箱附近，上下各多留 2 格。
        double loX = area.center.m_123341_() - area.radius, hiX = area.center.m_123341_() + area.radius;
        double loZ = area.center.m_123343_() - area.radius, hiZ = area.center.m_123343_() + area.radius;
        double lowY = box.f_82289_ - 2, highY = box.f_82292_ + 2;
        // A wall is added only on each side the box crosses, and it reaches one block past the
        // box. A box with minimum X 95 and loX 100 gets a wall from X 94 to 100.
        if (box.f_82288_ < loX) walls.add(Shapes.m_83064_(new AABB(box.f_82288_ - 1, lowY, box.f_82290_ - 1, loX, highY, box.f_82293_ + 1)));
        if (box.f_82291_ > hiX) walls.add(Shapes.m_83064_(new AABB(hiX, lowY, box.f_82290_ - 1, box.f_82291_ + 1, highY, box.f_82293_ + 1)));
        if (box.f_82290_ < loZ) walls.add(Shapes.m_83064_(new AABB(box.f_82288_ - 1, lowY, box.f_82290_ - 1, box.f_82291_ + 1, highY, loZ)));
        if (box.f_82293_ > hiZ) walls.add(Shapes.m_83064_(new AABB(box.f_82288_ - 1, lowY, hiZ, box.f_82291_ + 1, highY, box.f_82293_ + 1)));
        // Original shapes come first, and the walls follow in the same iterable.
        return Iterables.concat(original, walls);
    }

    public static boolean writable(Level level, BlockPos pos) {
        // Writes in other levels, on the client and while DongtianPreparation is writing are never
        // blocked.
        if (!(level instanceof ServerLevel server) || !DongtianRules.isDongtian(level) || DongtianPreparation.isWriting()) return true;
        DongtianSavedData.Island island = DongtianSavedData.get(server.m_7654_())
            .at(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        // Tests the block's center, so the block must belong to an island and lie within that
        // island's radius.
        return island != null && DongtianRules.inside(island.slot, island.radius, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
    }
}
