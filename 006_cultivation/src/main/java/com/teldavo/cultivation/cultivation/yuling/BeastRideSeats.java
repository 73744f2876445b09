/*
 * Places riders on cultivation beasts. local gives a mount-local seat per bloodline, taken from a
 * pose class, an animated rig or a fixed offset, and scales some of them for wandering
 * cultivators, Xuanyuan Longgui and babies. position turns that seat into a world point by
 * pitching Taotie seats, rotating by yaw and lowering by 0.35. dismount searches the ground around
 * the mount for a spot where the rider's standing box fits.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.cultivation.beast.BaisheRidePose;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.qinglong.QinglongPose;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Riding seat positions for cultivation beasts. */
public final class BeastRideSeats {
    private BeastRideSeats() {
    }

    /** Seat offset in the mount's local frame, before body yaw is applied. */
    public static Vec3 local(Entity pet) {
        // Entities that are not CultivatorLike, or that have no bloodline, get a zero offset.
        if (pet instanceof CultivatorLike cultivator
                && cultivator.bloodline() != null) {
            BeastLineage lineage = cultivator.bloodline();
            if (lineage == BeastLineage.QINGLONG
                    && pet instanceof LivingEntity qinglong) {
                return QinglongPose.seat(qinglong)
                        .m_82546_(pet.m_20182_())
                        .m_82524_((float) Math.toRadians(qinglong.f_20883_));
            }
            if (lineage == BeastLineage.BAISHE) {
                return BaisheRidePose.local(pet);
            }
            int mowu = MowuRules.stage(lineage);
            if (mowu >= 0) {
                return BeastRidePose.local(pet, mowu);
            }
            if (JiangshiRules.family(lineage)) {
                return new Vec3(0, 1.62, 0.23);
            }
            // Any bloodline not handled above and not listed here throws instead of returning a
            // default seat.
            Vec3 seat = switch (lineage) {
                case XUAN_WU -> new Vec3(0, 0.72, 0.1);
                case XUAN_TING -> new Vec3(0, 1.9, 0.35);
                case SHUANG_YA -> new Vec3(0, 0.98, 0.18);
                case TAI_BEI -> new Vec3(0, 0.72, 0.08);
                // Jinyu uses the animated phoenix rig, and its result still goes through the
                // scaling below like the fixed seats.
                case JIN_YU -> BeastRidePose.local(pet, -1);
                case XUAN_YUAN -> new Vec3(0, 1.85, 0.45);
                case JIAO_REN -> new Vec3(0, 2.25, 0.3);
                case QINGXIAO_YULIN -> new Vec3(0, 2.8, 0.4);
                case QINGQIU_FOX -> new Vec3(0, 0.76, 0.18);
                case HUANGSHULANG -> new Vec3(0, 0.64, 0.1);
                case MAOYAO -> new Vec3(0, 0.68, 0.1);
                case TAOTIE -> new Vec3(0, 2.35, 0.1);
                case TAOTIE_KING -> new Vec3(0, 5.1, 0.2);
                case SHIYUAN_GUYAN -> new Vec3(0, 32, 1);
                default -> throw new IllegalStateException("Missing beast seat: " + lineage);
            };
            // Wandering cultivators use their bloodline's render scale (except Maoyao and
            // Huangshulang); Xuanyuan Longgui seats are scaled down.
            if (pet instanceof WanderingCultivatorEntity
                    && lineage != BeastLineage.MAOYAO
                    && lineage != BeastLineage.HUANGSHULANG) {
                seat = seat.m_82490_(BeastFormRenderRules.renderScale(lineage));
            } else if (pet instanceof XuanyuanLongguiEntity) {
                seat = seat.m_82490_(0.8);
            }
            // Baby mounts of some lineages use a fraction of the adult seat.
            if (pet instanceof AgeableMob baby && baby.m_6162_()) {
                // Example: a baby Taotie seat of (0, 2.35, 0.1) becomes (0, 1.2925, 0.055);
                // lineages not listed keep the full seat.
                seat = seat.m_82490_(switch (lineage) {
                    case SHUANG_YA, TAOTIE, TAOTIE_KING -> 0.55;
                    case TAI_BEI, JIN_YU, XUAN_YUAN, QINGXIAO_YULIN -> 0.60;
                    default -> 1;
                });
            }
            return seat;
        }
        return Vec3.f_82478_;
    }

    public static Vec3 position(Entity pet) {
        // Shiyuan Guyan takes its seat from the posed flank_00 point, with (0, 7.65, 18) as the
        // default, mapped to the world by position, yaw and body scale.
        if (pet instanceof ShiyuanGuyanEntity abyss) {
            return ShiyuanPose.world(abyss.pose(0.0F).point("flank_00",
                            new Vec3(0, 7.65, 18)),
                    pet.m_20182_(), pet.m_146908_(), abyss.bodyScale())
                    .m_82520_(0, -0.35, 0);
        }
        Vec3 local = local(pet);
        if (pet instanceof TaotieEntity taotie) {
            // Taotie seats tilt with climbing about a pivot height, 0.66 for babies and 1.2 for
            // adults: shift down, rotate about X, shift back.
            double pivot = taotie.m_6162_() ? 0.66 : 1.2;
            local = local.m_82520_(0, -pivot, 0)
                    .m_82496_((float) Math.toRadians(taotie.climbPitch(1.0F)))
                    .m_82520_(0, pivot, 0);
        }
        // Living mounts turn the seat by body yaw, others by entity yaw; the 0.35 drop applies to
        // every seat.
        double yaw = Math.toRadians(pet instanceof LivingEntity living ? living.f_20883_ : pet.m_146908_());
        return pet.m_20182_()
                .m_82549_(local.m_82524_((float) -yaw))
                .m_82520_(0, -0.35, 0);
    }

    /**
     * Finds a solid, unobstructed landing point around the mount, falling back to the
     * rider's current position when none is found.
     */
    public static Vec3 dismount(Entity pet, LivingEntity rider) {
        // Only a server level searches; elsewhere the rider stays where they are.
        if (!(pet.m_9236_() instanceof ServerLevel level)) {
            return rider.m_20182_();
        }
        // The first ring sits half the mount's width plus one block out, e.g. 2 for a 2-wide
        // mount, and each later ring adds one block.
        double distance = pet.m_20205_() * 0.5 + 1.0;
        for (int ring = 0; ring < 3; ring++) {
            for (int step = 0; step < 8; step++) {
                // Eight directions 45 degrees apart, starting from the mount's yaw; inner rings
                // are tried first and the first fit wins.
                double angle = step * Math.PI / 4 + Math.toRadians(pet.m_146908_());
                double x = pet.m_20185_() + Math.sin(angle) * (distance + ring);
                double z = pet.m_20189_() + Math.cos(angle) * (distance + ring);
                BlockPos column = BlockPos.m_274561_(x, pet.m_20186_(), z);
                // Columns in unloaded chunks are skipped.
                if (!level.m_46805_(column)) {
                    continue;
                }
                // Scans from three blocks above the mount down to twelve below, so the highest
                // usable floor in a column wins.
                for (int dy = 3; dy >= -12; dy--) {
                    BlockPos floor = BlockPos.m_274561_(x, pet.m_20186_() + dy, z);
                    BlockState state = level.m_8055_(floor);
                    VoxelShape shape = state.m_60812_(level, floor);
                    // A floor needs a non-empty collision shape and no fluid; the rider stands on
                    // top of that shape.
                    if (shape.m_83281_() || !state.m_60819_().m_76178_()) {
                        continue;
                    }
                    Vec3 candidate = new Vec3(x, floor.m_123342_()
                            + shape.m_83297_(Direction.Axis.Y), z);
                    AABB box = rider.m_6972_(Pose.STANDING).m_20393_(candidate);
                    // The standing box must pass BeastRiding.resident, lie inside the world
                    // border, hit no collisions and contain no liquid.
                    if (BeastRiding.resident(level, box)
                            && level.m_6857_().m_61935_(box)
                            && level.m_45756_(rider, box)
                            && !level.m_46855_(box)) {
                        return candidate;
                    }
                }
            }
        }
        // When all 24 columns fail, the rider's current position is returned.
        return rider.m_20182_();
    }
}
