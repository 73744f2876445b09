package com.teldavo.cultivation.technology;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Meditating on a cushion over a powered gathering array draws qi orbs from farther away. */
class GatheringArrayTest {
    private static TechBlockEntity place(Launcher host, BlockPos pos, String id) {
        host.level.m_7731_(pos, TechContent.BLOCKS.get(id).get().m_49966_(), 3);
        return assertInstanceOf(TechBlockEntity.class, host.level.m_7702_(pos));
    }

    /** How far an orb released 17 blocks east of the chest has come toward it after its float and 10 more ticks. */
    private static double driftTowardPlayer(Launcher host, Vec3 chest) {
        // Bare ground: a cultivator the world placed near here would take the orb first.
        host.level.m_45976_(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity.class, new net.minecraft.world.phys.AABB(chest, chest)
                .m_82400_(com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer.MAX_ATTRACTION_RADIUS + 17.0D))
                .forEach(net.minecraft.world.entity.Entity::m_146870_);
        QiOrbEntity orb = new QiOrbEntity(host.level, chest.f_82479_ + 17.0D, chest.f_82480_, chest.f_82481_, QiElement.PURE);
        host.level.m_7967_(orb);
        try {
            host.tick(40);
            return chest.f_82479_ + 17.0D - orb.m_20185_();
        } finally {
            orb.m_146870_();
        }
    }

    @Test
    void aPoweredArrayUnderTheCushionWidensTheOrbPullBySixBlocks() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(42_300, 70, 20), reservoirPos = core.m_122029_(), array = core.m_122024_();
        BlockPos cushion = array.m_7494_();
        Vec3 start = host.player.m_20182_();
        try {
            // The chunks around the network are loaded first, as a player's arrival loads them: a neighbouring chunk's load
            // makes the network rebuild, which would leave it unpowered for some ticks of the orb's flight.
            for (int x = -1; x <= 2; x++) for (int z = -1; z <= 1; z++) host.level.m_6325_((core.m_123341_() >> 4) + x, (core.m_123343_() >> 4) + z);
            host.tick(1);
            place(host, core, "taichu_machine_core");
            place(host, reservoirPos, "low_qiankun_reservoir").addQi(500L);
            place(host, array, "juling_array_stone_1");
            host.level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
            host.tick(60);
            host.level.m_8055_(cushion).m_60664_(host.level, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(cushion), Direction.UP, cushion, false));
            // The seated player is put on the cushion's seat by the next tick.
            host.tick(1);
            CultivationCapability.get(host.player).ifPresent(data -> data.setCurrentQi(0L));
            Vec3 chest = PlayerQiConsumer.wrap(host.player).position();
            // 17 blocks off: beyond the base reach of 14, inside 14 + 6. A pulled orb flies toward the player.
            assertTrue(driftTowardPlayer(host, chest) > 2.0D, "the array widens the pull");

            host.level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
            host.tick(60);
            assertEquals(0.0D, driftTowardPlayer(host, chest), 0.01D, "an unpowered array adds nothing");
        } finally {
            host.player.m_8127_();
            for (BlockPos p : new BlockPos[]{core, reservoirPos, array, cushion}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            host.tick(1);
            host.player.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        }
    }
}
