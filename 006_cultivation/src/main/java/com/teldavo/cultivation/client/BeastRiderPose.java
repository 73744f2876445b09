/*
 * Tilts a rider's rendered model to follow the climb pitch of a mounted TaotieEntity. before, at
 * lowest priority, records the rider in TILTED and opens a pose entry that rotates about a point
 * 0.35 blocks up. after closes that entry only for riders it removes from TILTED, so each opened
 * entry is closed exactly once.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.entity.TaotieEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastRiderPose {
    /**
     * Compared by identity. A rider is present only between its before and after calls, and add
     * returning false keeps a second before call from opening another entry.
     */
    private static final Set<LivingEntity> TILTED = Collections.newSetFromMap(new IdentityHashMap<>());
    private BeastRiderPose() {}
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity rider = event.getEntity();
        if (!(rider.m_20202_() instanceof TaotieEntity pet) || !BeastRiding.mounted(pet)) return;
        float angle = pet.climbPitch(event.getPartialTick());
        // Only a positive climb pitch tilts; zero or negative leaves the rider unrecorded, so
        // after leaves the stack alone.
        if (angle <= 0F || !TILTED.add(rider)) return;
        float yaw = Mth.m_14189_(event.getPartialTick(), pet.f_20884_, pet.f_20883_);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(0D, 0.35D, 0D);
        // Turning by -yaw, pitching, then turning back by yaw tips the model about an axis set by
        // the pet's interpolated yaw rather than a fixed world axis.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-angle));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_85837_(0D, -0.35D, 0D);
    }
    @SubscribeEvent
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        if (TILTED.remove(event.getEntity())) event.getPoseStack().m_85849_();
    }
}
