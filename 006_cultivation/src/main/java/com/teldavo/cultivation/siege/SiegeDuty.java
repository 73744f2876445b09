/*
 * Short-lived, memory-only orders that send a wandering cultivator to operate a manual siege
 * machine. assign stores the position, the machine identity and a 60-tick expiry. Both seeking and
 * approach revalidate the order through machine and drop it once any check fails. approach paths
 * to the operator station and mounts within 1.5 blocks, steering by hand along the trebuchet's
 * rear lane. The weak keys let unloaded entities be collected without explicit cleanup.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** 修士前往操作攻城机关的临时职责；只存于内存，按实体弱引用保存，不写入存档。 */
public final class SiegeDuty {
    private record Assignment(BlockPos pos, UUID machine, long expires) {}
    private static final Map<WanderingCultivatorEntity, Assignment> DUTIES = new WeakHashMap<>();

    public static void assign(WanderingCultivatorEntity cultivator, SiegeBlockEntity machine) {
        // The expiry is fixed at 60 ticks from now and never extended, so mounting must happen
        // within three seconds.
        DUTIES.put(cultivator, new Assignment(machine.m_58899_(), machine.identity, cultivator.m_9236_().m_46467_() + 60));
    }
    public static boolean seeking(WanderingCultivatorEntity cultivator) { return machine(cultivator) != null; }

    /** 职责仍然有效时返回目标机关，否则清除职责。 */
    private static SiegeBlockEntity machine(WanderingCultivatorEntity cultivator) {
        // Duties exist only on the server, so client-side calls always see none.
        if (!(cultivator.m_9236_() instanceof ServerLevel)) return null;
        Assignment assignment = DUTIES.get(cultivator);
        if (assignment == null) return null;
        // The duty is dropped on expiry, when the cultivator fails its state checks, or when the
        // chunk is not resident. It is also dropped if the block entity is gone, is a different
        // machine, is spirit-powered, already has a seat, or refuses this cultivator.
        if (!(cultivator.m_9236_() instanceof ServerLevel level) || assignment.expires < level.m_46467_()
                || !cultivator.m_6084_() || cultivator.m_21525_() || cultivator.m_20159_()
                || cultivator.isCombatActionSuppressedByControl()
                || !ChunkResidency.isResident(level, assignment.pos)
                || !(level.m_7702_(assignment.pos) instanceof SiegeBlockEntity machine)
                || !assignment.machine.equals(machine.identity) || machine.kind().spirit
                || machine.seat() != null || !machine.permits(cultivator)) {
            DUTIES.remove(cultivator); return null;
        }
        return machine;
    }

    public static void approach(WanderingCultivatorEntity cultivator) {
        SiegeBlockEntity machine = machine(cultivator); if (machine == null) return;
        Vec3 target = machine.station();
        // 2.25 is a squared distance, so 1.5 blocks; a successful mount clears the duty and stops
        // navigation.
        if (cultivator.m_20238_(target) < 2.25 && machine.mount(cultivator)) {
            DUTIES.remove(cultivator); cultivator.m_21573_().m_26573_(); return;
        }
        if (machine.kind() == SiegeKind.TREBUCHET) {
            // 在投石机局部坐标中引导修士沿后方通道登上操作位
            Direction facing = machine.m_58900_().m_61143_(SiegeBlock.FACING);
            Vec3 center = Vec3.m_82539_(machine.m_58899_());
            // Moves the cultivator into the machine's local frame, centred on the block and
            // rotated by its facing, so the lane checks below use fixed coordinates.
            Vec3 local = cultivator.m_20182_().m_82546_(center).m_82524_((float) -Math.toRadians(180F - facing.m_122435_()));
            // The steering applies only while the cultivator is below local height 1.45, that is,
            // not yet up on the platform.
            if (local.f_82480_ < 1.45) {
                // On the narrow centre lane at z 7.2 to 10.4, it walks straight to the seat point
                // with no pathfinding and jumps when blocked on the ground.
                if (Math.abs(local.f_82479_) < 0.16 && local.f_82481_ > 7.2 && local.f_82481_ < 10.4) {
                    Vec3 seat = center.m_82549_(SiegeStructure.rotate(new Vec3(0, 1.5, 7.4), facing));
                    cultivator.m_21573_().m_26573_();
                    cultivator.m_21566_().m_6849_(seat.f_82479_, seat.f_82480_, seat.f_82481_, 1.0);
                    if (cultivator.f_19862_ && cultivator.m_20096_()) cultivator.m_21569_().m_24901_();
                    return;
                }
                // In the wider area at z 9 to 12 it first lines up at the lane entrance at z 10.2.
                if (Math.abs(local.f_82479_) < 2.0 && local.f_82481_ >= 9.0 && local.f_82481_ <= 12.0) {
                    Vec3 front = center.m_82549_(SiegeStructure.rotate(new Vec3(0, 0, 10.2), facing));
                    cultivator.m_21573_().m_26573_();
                    cultivator.m_21566_().m_6849_(front.f_82479_, front.f_82480_, front.f_82481_, 1.0);
                    if (cultivator.f_19862_ && cultivator.m_20096_()) cultivator.m_21569_().m_24901_();
                    return;
                }
                // Elsewhere it paths to ground level 10 blocks along local z instead of to the
                // raised station.
                target = center.m_82549_(SiegeStructure.rotate(new Vec3(0, 0, 10), facing));
            }
        }
        // Speed 1.1 is used for both the station and the trebuchet approach point.
        cultivator.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 1.1);
    }
    private SiegeDuty() {}
}
