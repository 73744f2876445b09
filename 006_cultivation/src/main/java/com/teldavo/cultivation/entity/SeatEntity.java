/*
 * A seat entity with no collisions that holds a rider on a cushion or jiangshi coffin block. It
 * sits half a block below the block's centre, and cushionPosition recovers that block from the
 * entity's own position. The rider's height and the dismount height are both measured from that
 * block. Each server tick the seat discards itself when it has no passengers. It also ejects its
 * riders and discards itself once that block is neither a CushionBlock nor a JiangshiCoffinBlock.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.block.JiangshiCoffinBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivatorView;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

/**
 * 坐垫骑乘实体：无碰撞的“椅子”，把骑乘者固定在坐垫或僵尸棺材上方。
 * 没有骑乘者或下方方块不再是坐垫/棺材时自毁。
 */
public class SeatEntity extends Entity {

    /**
     * Entity y is block y minus 0.5, and cushionPosition subtracts this again: a block at y=64
     * puts the seat at 63.5, and 63.5+0.5 gives back 64.
     */
    private static final double SEAT_Y_OFFSET = -0.5D;
    private static final double RIDER_SURFACE_LIFT = 0.125D;

    public SeatEntity(EntityType<?> type, Level level) {
        super((EntityType<SeatEntity>) type, level);
        // Sets the no-physics flag, the same field SharedBurrow stores as "noPhysics", so the seat
        // ignores block collisions.
        this.f_19794_ = true;
    }

    public SeatEntity(Level level, BlockPos pos) {
        this(ModEntities.SEAT.get(), level);
        // Adding 0.5 to x and z centres the seat on the block.
        this.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + SEAT_Y_OFFSET, pos.m_123343_() + 0.5D);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Passenger and block checks run only on the server, so a client copy never removes
        // itself.
        if (m_9236_().m_5776_()) {
            return;
        }

        // 无骑乘者 → 自毁
        if (this.m_20197_().isEmpty()) {
            this.m_146870_();
            return;
        }

        BlockPos cushionPos = cushionPosition();
        // Both block types count as a seat, so any other block at that position, air included,
        // ends the seat.
        if (!(m_9236_().m_8055_(cushionPos).m_60734_() instanceof CushionBlock)
                && !(m_9236_().m_8055_(cushionPos).m_60734_() instanceof JiangshiCoffinBlock)) {
            // 垫块已不在 → 弹出骑乘者，再自毁
            this.m_20153_();
            this.m_146870_();
        }
    }

    public BlockPos cushionPosition() {
        // Converting the doubles to a BlockPos floors them, so any seat y from 63.5 up to just
        // under 64.5 maps to block 64.
        return BlockPos.m_274561_(m_20185_(), m_20186_() - SEAT_Y_OFFSET, m_20189_());
    }

    // 不可被选中、不可被推动，骑乘者不额外偏移
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public double m_6048_() { return 0.0D; }

    /**
     * 按座位方块和骑乘者类型决定骑乘者在垫面上方的抬升高度。
     */
    @Override
    protected void m_19956_(@NotNull Entity passenger, @NotNull Entity.MoveFunction callback) {
        double riderPaddingY;
        // The coffin test comes first, so a maid on a coffin gets 0.3, not 0.375.
        boolean jiangShi = m_9236_().m_8055_(cushionPosition()).m_60734_() instanceof JiangshiCoffinBlock;
        if (jiangShi) {
            riderPaddingY = 0.3D;
        } else if (passenger instanceof com.teldavo.cultivation.compat.maid.MaidCultivatorView) {
            riderPaddingY = 0.375D;
        } else {
            riderPaddingY = RIDER_SURFACE_LIFT;
        }
        // The y works out to block y plus padding: a plain rider on a cushion at y=64 is placed at
        // 64.125.
        callback.m_20372_(passenger,
                this.m_20185_(),
                this.m_20186_() - SEAT_Y_OFFSET + riderPaddingY,
                this.m_20189_());
    }

    /**
     * 下坐位置的高度锚定在垫面上方 0.05 处，水平位置沿用默认结果。
     */
    @Override
    @NotNull
    public Vec3 m_7688_(@NotNull LivingEntity passenger) {
        Vec3 base = super.m_7688_(passenger);
        // The dismount y is block y + 0.05 (64.05 for a block at 64), whatever height the default
        // gave.
        return new Vec3(base.f_82479_, this.m_20186_() - SEAT_Y_OFFSET + 0.05D, base.f_82481_);
    }

    /**
     * The seat has no synced data and reads or writes nothing extra to NBT; its state comes
     * entirely from its position.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(@NotNull CompoundTag tag) {}
    @Override protected void m_7380_(@NotNull CompoundTag tag) {}

    /** 使用 Forge 的实体生成包。 */
    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** 仅当有非玩家骑乘者时才保存。 */
    @Override
    public boolean m_142391_() {
        // A seat that holds only players is not saved with the chunk, but one carrying a maid or
        // other non-player rider is.
        return super.m_142391_() && this.m_20197_().stream().anyMatch(p -> !(p instanceof Player));
    }

    public static boolean isSeat(Entity e) {
        return e instanceof SeatEntity;
    }
}
