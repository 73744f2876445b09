/*
 * Keeps a short client-side list of spell cast visuals and draws each one for a few ticks at its
 * origin, turned to face its direction. onCast checks the input, repairs the direction and seed,
 * and adds the visual to a shared static list. The tick handler removes expired entries, and the
 * render handler draws the rest after translucent blocks. All three call ensureLevel first, so
 * visuals from a previous level are dropped before use.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.VerdantBindModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class VerdantBindCastVisualHandler {
    /**
     * Lifetime of each visual in ticks; onCast, the tick cleanup and the render filter all compare
     * ages against it.
     */
    public static final int DURATION_TICKS = 8;

    private static final int MAX_ACTIVE_CASTS = 64;
    /**
     * Kept squared so it compares directly with the squared camera distance: 72 * 72 = 5184.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 72.0D * 72.0D;
    private static final int NON_ZERO_SEED_FALLBACK = 1447184718;
    private static final List<CastVisual> ACTIVE_CASTS = new ArrayList<>();

    private static ClientLevel currentLevel;

    private VerdantBindCastVisualHandler() {
    }

    public static void onCast(
            int casterId,
            Vec3 fallbackOrigin,
            Vec3 direction,
            int visualSeed,
            long startGameTime
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !isFinite(fallbackOrigin)) {
            return;
        }

        Vec3 safeDirection = safeDirection(direction);
        // Zero is swapped for a fixed constant, so a stored seed is never zero.
        int safeSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;

        // Ignore casts that are already over or start too far in the future.
        long age = level.m_46467_() - startGameTime;
        // With level time 100: start 95 gives age 5 and is kept; start 92 gives age 8 and is
        // dropped; start 108 gives age -8 and is kept, while 109 gives -9 and is dropped.
        if (age >= DURATION_TICKS || age < -DURATION_TICKS) {
            return;
        }
        ensureLevel(level);

        // Evicts from the front, the oldest added, so the list holds at most 64 after the add.
        while (ACTIVE_CASTS.size() >= MAX_ACTIVE_CASTS) {
            ACTIVE_CASTS.remove(0);
        }
        ACTIVE_CASTS.add(new CastVisual(casterId, fallbackOrigin, safeDirection, safeSeed, startGameTime));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Checked before the phase test, so a missing level clears state in either phase.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);

        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Uses the whole-tick age with no partial tick; a cast started at 100 is removed on the
        // end phase once time reaches 108.
        ACTIVE_CASTS.removeIf(visual -> age(level, visual, 0.0F) >= DURATION_TICKS);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE_CASTS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        ensureLevel(level);

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = minecraft.m_91269_()
                .m_110104_();

        for (CastVisual visual : ACTIVE_CASTS) {
            float age = age(level, visual, event.getPartialTick());
            // Adding the partial tick makes age fractional for smooth animation. Casts with a
            // negative age are skipped but stay in the list until their start time passes.
            if (age < 0.0F || age >= DURATION_TICKS || cameraPosition.m_82557_(visual.fallbackOrigin()) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }

            // The push and pop around each visual keep its translation and rotation from carrying
            // over to the next visual.
            poseStack.m_85836_();
            Vec3 relativeOrigin = visual.fallbackOrigin().m_82546_(cameraPosition);
            poseStack.m_85837_(relativeOrigin.f_82479_, relativeOrigin.f_82480_, relativeOrigin.f_82481_);
            // Rotates the model's +Z axis onto the cast direction, which safeDirection has already
            // repaired.
            poseStack.m_252781_(alignForwardTo(visual.direction()));

            int light = LevelRenderer.m_109541_(level, BlockPos.m_274446_(visual.fallbackOrigin()));
            VerdantBindModel.renderCastFlourish(poseStack, buffers, age, visual.visualSeed(), light);

            poseStack.m_85849_();
        }

        // Runs once after the loop, even when every visual was skipped.
        VerdantBindModel.endCastBatches(buffers);
    }

    private static Quaternionf alignForwardTo(Vec3 direction) {
        return new Quaternionf().rotationTo(
                new Vector3f(0.0F, 0.0F, 1.0F),
                new Vector3f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_)
        );
    }

    private static float age(ClientLevel level, CastVisual visual, float partialTick) {
        return (float) (level.m_46467_() - visual.startGameTime()) + partialTick;
    }

    private static Vec3 safeDirection(Vec3 direction) {
        // Null or non-finite input, or a value under the 1e-8 threshold, falls back to (0, 0, 1),
        // the same axis alignForwardTo rotates from.
        if (!isFinite(direction) || direction.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return direction.m_82541_();
    }

    private static boolean isFinite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
    }

    // Drops all pending visuals when the client switches to another level.
    private static void ensureLevel(ClientLevel level) {
        // Levels are compared by reference; the first call only records the level.
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_CASTS.clear();
        // Resetting this lets the next ensureLevel adopt a level without clearing again.
        currentLevel = null;
    }

    /**
     * fallbackOrigin serves as the draw anchor, the distance check point and the light sample
     * position.
     */
    private record CastVisual(
            int casterId,
            Vec3 fallbackOrigin,
            Vec3 direction,
            int visualSeed,
            long startGameTime
    ) {
    }
}
