/*
 * Two client event handlers turn spell state reported by the server into visuals. At the
 * after-particles render stage, a shell is drawn around each active Time Stasis domain through
 * DomainSphereShellRenderer, and the buffers are flushed once. On every SPARK_INTERVAL-th game
 * tick, the rendered entities are scanned: each spirit-locked one gets a particle at its
 * mid-height, and each hooking entity gets seven particles strung toward its hooked target. Both
 * handlers read only the packet classes' static queries.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.renderer.DomainSphereShellRenderer;
import com.teldavo.cultivation.network.SoulHookVisualPacket;
import com.teldavo.cultivation.network.SpiritLockVisualPacket;
import com.teldavo.cultivation.network.TimeStasisDomainPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the spell states the server reports to the client: an open Time Stasis domain as its
 * sphere shell (TimeStasisDomainPacket.activeDomains, in the shell's time-stasis style), a
 * spirit-locked body (SpiritLockVisualPacket.isActive) with particles at it, and a soul hook
 * (SoulHookVisualPacket.hookedTarget) as a line of particles from caster to target.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SpellStateVisuals {
    /** The shell frames the domain is drawn with (the domain shell atlas, tinted by the style). */
    private static final ResourceLocation DOMAIN_SHELL =
            new ResourceLocation("teldavo_cultivation", "textures/entity/spell/permafrost_domain/ice_domain_shell_atlas.png");
    /**
     * This must stay a power of two, because the frame index is taken with the mask DOMAIN_FRAMES
     * - 1, which only wraps to 0..DOMAIN_FRAMES-1 for powers of two.
     */
    private static final int DOMAIN_FRAMES = 8;
    /** Client ticks between two particle bursts of a lock or a hook. */
    static final int SPARK_INTERVAL = 4;

    private SpellStateVisuals() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // Game time plus the partial tick gives a smoothly advancing age for the shell animation.
        float age = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        for (TimeStasisDomainPacket.Domain domain : TimeStasisDomainPacket.activeDomains()) {
            // The push and pop around each domain keep one domain's translation from carrying over
            // to the next.
            pose.m_85836_();
            // The translation is the domain centre minus the camera position, so the shell is
            // placed relative to the viewer.
            pose.m_85837_(domain.x() - camera.f_82479_, domain.y() - camera.f_82480_, domain.z() - camera.f_82481_);
            // The frame advances every two ticks. At age 37.6, (int) age / 2 = 18, and 18 & 7 = 2.
            DomainSphereShellRenderer.render(pose, buffers, DOMAIN_SHELL, domain.radius(),
                    ((int) age / 2) & (DOMAIN_FRAMES - 1), DOMAIN_FRAMES, age,
                    DomainSphereShellRenderer.Style.timeStasis(0.35F, 0.5F));
            pose.m_85849_();
        }
        // The batched shell geometry is flushed once, after all domains are drawn.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Particles spawn only in the END phase and only on game ticks divisible by
        // SPARK_INTERVAL, which caps how often bursts repeat.
        if (event.phase != TickEvent.Phase.END || level == null || level.m_46467_() % SPARK_INTERVAL != 0) return;
        for (Entity entity : level.m_104735_()) {
            if (SpiritLockVisualPacket.isActive(entity.m_19879_())) {
                level.m_7106_(ParticleTypes.f_123809_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5D,
                        entity.m_20189_(), 0.0D, 0.0D, 0.0D);
            }
            // The hooked id is looked up among the level's entities. When nothing is found the
            // result is null and no line is drawn, and an entity hooked to itself is skipped.
            Entity target = level.m_6815_(SoulHookVisualPacket.hookedTarget(entity.m_19879_()));
            if (target != null && target != entity) {
                Vec3 from = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
                Vec3 to = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
                // i runs from 1 to 7, so the particles sit at eighths of the way between the two
                // mid-heights, and neither end point gets a particle.
                for (int i = 1; i < 8; i++) {
                    Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(i / 8.0D));
                    level.m_7106_(ParticleTypes.f_123746_, at.f_82479_, at.f_82480_, at.f_82481_, 0.0D, 0.0D, 0.0D);
                }
            }
        }
    }
}
