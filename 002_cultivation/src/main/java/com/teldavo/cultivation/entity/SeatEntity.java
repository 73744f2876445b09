/*
 * Gives a cushion block a seat entity to ride: it sits half a block below the block's base, holds
 * its rider at the cushion surface and removes itself on the server once it has no rider or the
 * cushion is gone. It stores nothing in saved data.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public class SeatEntity extends Entity {

    /**
     * Seat height relative to the cushion's block position; the tick and rider code subtract it to
     * get back to the block's base.
     */
    private static final double SEAT_Y_OFFSET = -0.5;

    private static final double RIDER_SURFACE_LIFT = 0.125;

    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public SeatEntity(Level level, BlockPos pos) {
        this(ModEntities.SEAT.get(), level);
        // Example: a cushion at (10,64,-3) gives a seat at (10.5,63.5,-2.5).
        this.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + SEAT_Y_OFFSET, pos.m_123343_() + 0.5);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (m_9236_().m_5776_()) return;

        // A seat with no rider is removed at once.
        if (m_20197_().isEmpty()) {
            m_146870_();
            return;
        }

        // The seat sits below its cushion; remove it once the cushion block is gone
        BlockPos cushionPos = BlockPos.m_274561_(m_20185_(), m_20186_() - SEAT_Y_OFFSET, m_20189_());
        // For the example, y 63.5 + 0.5 = 64.0 maps back to block (10,64,-3); riders are ejected
        // before the seat is removed.
        if (!(m_9236_().m_8055_(cushionPos).m_60734_() instanceof CushionBlock)) {
            m_20153_();
            m_146870_();
        }
    }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public double m_6048_() { return 0.0; }

    @Override
    protected void m_19956_(@NotNull Entity passenger,
                          @NotNull MoveFunction callback) {
        // Rider sits at the block base plus 0.125, so at y 64.125 in the example.
        callback.m_20372_(passenger, m_20185_(),
                m_20186_() - SEAT_Y_OFFSET + RIDER_SURFACE_LIFT, m_20189_());
    }

    @Override
    public @NotNull Vec3 m_7688_(@NotNull LivingEntity passenger) {
        Vec3 base = super.m_7688_(passenger);
        // Dismount keeps the default x and z but sets y to the block base plus 0.05.
        return new Vec3(base.f_82479_, m_20186_() - SEAT_Y_OFFSET + 0.05, base.f_82481_);
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(@NotNull CompoundTag tag) {}
    @Override protected void m_7380_(@NotNull CompoundTag tag) {}

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_142391_() { return false; }

    public static boolean isSeat(Entity e) { return e instanceof SeatEntity; }
}
