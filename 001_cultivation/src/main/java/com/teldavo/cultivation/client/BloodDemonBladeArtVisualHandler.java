/*
 * Drives the client-side visuals of blood demon blade art entities along two separate paths that
 * share no state. On each client tick the handler scans loaded entities for blade arts owned by
 * the local player and records per entity, as a bitmask, which red flashes have been queued. It
 * pushes slash indices 2 and 3 into a bounded FIFO that advanceFlash plays one pulse at a time. At
 * the translucent-blocks render stage every blade art within range, whoever owns it, is turned
 * into renderer facts, sorted by distance, capped and drawn in one batch. The overlay tints the
 * whole screen with the active pulse's alpha, and a missing level or player, or a level switch,
 * clears all flash state.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.BloodDemonBladeArtVisualRenderer;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.util.BloodDemonBladeArtFlashLogic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 血魔斩残影分发端：剑气渲染与闭合红闪是两条独立 owner。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodDemonBladeArtVisualHandler {
    /** 红闪程序资源；不读取外部图片，像素发射完全由 alpha 时间线控制。 */
    private static final int FLASH_RGB = 0x710A18;
    /**
     * Upper bound on tracked entities; trimObservedControllers evicts the earliest inserted
     * entries beyond it.
     */
    private static final int MAX_TRACKED_CONTROLLERS = 64;
    /**
     * Pending flashes beyond this are refused by queueFlash, not dropped from the front.
     */
    private static final int MAX_PENDING_FLASHES = 16;
    /**
     * Squared distances: 1024 is 32 units, 4096 is 64 units and 9216 is 96 units, used as LOD 0
     * limit, LOD 1 limit and the draw cutoff.
     */
    private static final double DETAILED_SQR = 1024.0D;
    private static final double COARSE_SQR = 4096.0D;
    private static final double TOTAL_SQR = 9216.0D;

    /**
     * Keyed by entity id in insertion order; the stored UUID lets a reused id with a different
     * entity start again from an empty mask.
     */
    private static final Map<Integer, ObservedController> OBSERVED_CONTROLLERS = new LinkedHashMap<>();
    /**
     * FIFO of slash indices waiting to become the active pulse.
     */
    private static final ArrayDeque<Integer> PENDING_FLASHES = new ArrayDeque<>();
    /**
     * Remembered only to detect a level change in ensureLevel.
     */
    private static ClientLevel currentLevel;
    /**
     * At most one pulse plays at a time; null means nothing is showing.
     */
    private static FlashPulse activeFlash;
    /**
     * Ignores the gui and partial tick arguments; the flash timeline runs on System.nanoTime, not
     * game ticks.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) ->
            renderOverlay(graphics, screenWidth, screenHeight);

    private BloodDemonBladeArtVisualHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        // Without a level or player all flash state is reset, including currentLevel, so the next
        // level starts fresh.
        if (level == null || player == null) {
            clearFlashState();
            return;
        }
        // Runs in both tick phases before the phase check, so a level switch clears state even on
        // the start phase.
        ensureLevel(level);
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Set<Integer> liveLocalControllers = new HashSet<>();
        for (Entity entity : level.m_104735_()) {
            // Only blade arts still present whose owner UUID and owner entity id both match the
            // local player can trigger flashes.
            if (!(entity instanceof BloodDemonBladeArtEntity art)
                    || art.m_213877_()
                    || art.ownerUuid() == null
                    || !art.ownerUuid().equals(player.m_20148_())
                    || art.ownerEntityId() != player.m_19879_()) {
                continue;
            }
            int entityId = art.m_19879_();
            UUID entityUuid = art.m_20148_();
            liveLocalControllers.add(entityId);
            ObservedController previous = OBSERVED_CONTROLLERS.get(entityId);
            // An id now held by a different UUID is treated as a new entity with sequence 0 and
            // empty mask.
            if (previous == null || !previous.entityUuid().equals(entityUuid)) {
                previous = new ObservedController(entityUuid, 0, 0);
            }
            int newMask = BloodDemonBladeArtFlashLogic.newlyConfirmedFlashMask(
                    previous.flashedMask(),
                    art.resolutionSequence(),
                    art.lastSlashIndex());
            int queuedMask = 0;
            // Bit 1 maps to slash 2 and bit 2 to slash 3; a bit whose flash could not be queued is
            // left out of the stored mask, so it is not recorded as shown.
            if ((newMask & 1) != 0 && queueFlash(2)) {
                queuedMask |= 1;
            }
            if ((newMask & 2) != 0 && queueFlash(3)) {
                queuedMask |= 2;
            }
            // The stored sequence never moves backward: previous 3 and current 2 keep 3.
            OBSERVED_CONTROLLERS.put(entityId, new ObservedController(
                    entityUuid,
                    Math.max(previous.resolutionSequence(), art.resolutionSequence()),
                    previous.flashedMask() | queuedMask));
        }
        // Entries for entities no longer seen this tick are dropped, so the map only holds live
        // local blade arts before trimming.
        OBSERVED_CONTROLLERS.entrySet().removeIf(entry -> !liveLocalControllers.contains(entry.getKey()));
        trimObservedControllers();
        // Advancing on ticks lets pulses expire and promote even when the overlay is not drawn.
        advanceFlash(System.nanoTime());
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        final Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        List<Frame> frames = new ArrayList<>();
        // 本地与他人都走同一个远近预算。
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof BloodDemonBladeArtEntity art) || art.m_213877_()) {
                continue;
            }
            // Range is measured from the camera to the entity's anchor, while the drawn anchor
            // below is interpolated separately.
            double distanceSqr = cameraPos.m_82557_(art.anchor());
            if (distanceSqr > TOTAL_SQR) {
                continue;
            }
            boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(art);
            Entity sourceEntity = art.ownerEntityId() == 0 ? null : level.m_6815_(art.ownerEntityId());
            if (sourceEntity != null) {
                // 发放者停滞时，剑气也一同冻结画面。
                frozen |= TimeStasisClientEffects.isEntityVisuallyFrozen(sourceEntity);
            }
            // A frozen art uses partial 0, so both its age and its interpolated position stop at
            // the tick value instead of moving between ticks.
            float animationPartial = frozen ? 0.0F : event.getPartialTick();
            float activeAge = art.activeAge() + animationPartial;
            // 剑气跟随发放者本人的插值位置（身体中部）；否则使用自身位置。
            Vec3 anchor = sourceEntity instanceof LivingEntity source
                    && art.ownerUuid() != null
                    && art.ownerUuid().equals(source.m_20148_())
                    && !source.m_213877_()
                    ? new Vec3(
                            Mth.m_14139_(animationPartial, source.f_19790_, source.m_20185_()),
                            Mth.m_14139_(animationPartial, source.f_19791_, source.m_20186_()),
                            Mth.m_14139_(animationPartial, source.f_19792_, source.m_20189_()))
                            .m_82520_(0.0D, source.m_20206_() * 0.5D, 0.0D)
                    : new Vec3(
                            Mth.m_14139_(animationPartial, art.f_19790_, art.m_20185_()),
                            Mth.m_14139_(animationPartial, art.f_19791_, art.m_20186_()),
                            Mth.m_14139_(animationPartial, art.f_19792_, art.m_20189_()));
            // Facts bundle everything the renderer needs per blade art, so the render loop below
            // touches no entity.
            BloodDemonBladeArtVisualRenderer.Facts facts = new BloodDemonBladeArtVisualRenderer.Facts(
                    art.m_19879_(),
                    art.ownerEntityId(),
                    anchor,
                    art.direction(),
                    activeAge,
                    art.visualSeed(),
                    art.slashCount());
            frames.add(new Frame(facts, lod(distanceSqr), distanceSqr));
        }
        // Sorting by distance then entity id gives a stable order when distances tie.
        frames.sort(Comparator.comparingDouble(Frame::distanceSqr)
                .thenComparingInt(frame -> frame.facts().entityId()));
        // Keeps only the 24 nearest frames; farther ones are not drawn at all.
        if (frames.size() > 24) {
            frames.subList(24, frames.size()).clear();
        }
        // Returning here avoids pushing the pose stack or fetching a buffer when nothing is in
        // range.
        if (frames.isEmpty()) {
            return;
        }

        BloodDemonBladeArtVisualRenderer.View view = view(minecraft, camera);
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        poseStack.m_85836_();
        // Translating by the negated camera position makes the world-space anchors camera-relative
        // for the matrix taken next.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // One consumer of the renderer's material type is shared by all frames, so they land in a
        // single batch.
        VertexConsumer material = buffers.m_6299_(BloodDemonBladeArtVisualRenderer.MATERIAL_TYPE);
        // 最远先渲染；同距离时 entityId 负责稳定排序。
        for (int i = frames.size() - 1; i >= 0; i--) {
            Frame frame = frames.get(i);
            BloodDemonBladeArtVisualRenderer.render(material, matrix, normal, frame.facts(), view, frame.lod());
        }
        // Flushes only this material type before the pose is popped; the pop must pair with the
        // push above.
        buffers.m_109912_(BloodDemonBladeArtVisualRenderer.MATERIAL_TYPE);
        poseStack.m_85849_();
    }

    /**
     * Example: distanceSqr 2000 is above 1024 but not above 4096, giving 1; 5000 gives 2; exactly
     * 1024 still gives 0.
     */
    private static int lod(double distanceSqr) {
        if (distanceSqr > COARSE_SQR) {
            return 2;
        }
        if (distanceSqr > DETAILED_SQR) {
            return 1;
        }
        return 0;
    }

    private static BloodDemonBladeArtVisualRenderer.View view(Minecraft minecraft, Camera camera) {
        // The second camera vector is negated to get right; each axis falls back to a fixed unit
        // axis if its length is near zero.
        Vec3 forward = normalized(toVec3(camera.m_253058_()), new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 right = normalized(toVec3(camera.m_252775_()).m_82490_(-1.0D), new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 up = normalized(toVec3(camera.m_253028_()), new Vec3(0.0D, 1.0D, 0.0D));
        // True only when the camera entity is the local player and the camera type check passes.
        boolean localFirstPerson = minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        return new BloodDemonBladeArtVisualRenderer.View(
                camera.m_90583_(),
                forward,
                right,
                up,
                localFirstPerson,
                minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_());
    }

    private static Vec3 normalized(Vec3 value, Vec3 fallback) {
        // Compares squared length against 1e-8, so vectors shorter than 1e-4 use the fallback.
        return value.m_82556_() < 1.0E-8D ? fallback : value.m_82541_();
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static void renderOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        long now = System.nanoTime();
        // Advancing here as well keeps the pulse timing frame-accurate between ticks.
        advanceFlash(now);
        if (activeFlash == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The pulse keeps running while these checks fail; it is only hidden, not paused or
        // restarted.
        if (minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || minecraft.m_91288_() != minecraft.f_91074_
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || minecraft.f_91066_.f_92062_) {
            return;
        }
        // Clamped at 0 in case the clock reads earlier than the pulse start.
        long elapsedMillis = Math.max(0L, (now - activeFlash.startNanos()) / 1_000_000L);
        int alpha = BloodDemonBladeArtFlashLogic.alpha(activeFlash.slashIndex(), elapsedMillis);
        if (alpha > 0) {
            // Alpha sits in the top byte over the fixed color: alpha 128 gives 0x80710A18.
            graphics.m_280509_(0, 0, screenWidth, screenHeight, (alpha << 24) | FLASH_RGB);
        }
    }

    /**
     * Returns false when 16 are already pending, which tells the caller not to mark that slash as
     * flashed.
     */
    private static boolean queueFlash(int slashIndex) {
        if (PENDING_FLASHES.size() >= MAX_PENDING_FLASHES) {
            return false;
        }
        PENDING_FLASHES.addLast(slashIndex);
        return true;
    }

    /**
     * Expires the current pulse once its slash's duration has elapsed, then promotes the next
     * queued slash, which starts timing at nowNanos.
     */
    private static void advanceFlash(long nowNanos) {
        if (activeFlash != null) {
            long elapsedMillis = Math.max(0L, (nowNanos - activeFlash.startNanos()) / 1_000_000L);
            if (elapsedMillis >= BloodDemonBladeArtFlashLogic.durationMillis(activeFlash.slashIndex())) {
                activeFlash = null;
            }
        }
        if (activeFlash == null && !PENDING_FLASHES.isEmpty()) {
            activeFlash = new FlashPulse(PENDING_FLASHES.removeFirst(), nowNanos);
        }
    }

    /**
     * A different level instance wipes all flash state before the new level is recorded.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clearFlashState();
            currentLevel = level;
        }
    }

    /**
     * LinkedHashMap.put on an existing key keeps its position, so the entry removed is the one
     * first inserted.
     */
    private static void trimObservedControllers() {
        while (OBSERVED_CONTROLLERS.size() > MAX_TRACKED_CONTROLLERS) {
            Integer oldest = OBSERVED_CONTROLLERS.keySet().iterator().next();
            OBSERVED_CONTROLLERS.remove(oldest);
        }
    }

    /**
     * Shared reset for level loss and level switch; pending and active pulses are dropped, not
     * finished.
     */
    private static void clearFlashState() {
        OBSERVED_CONTROLLERS.clear();
        PENDING_FLASHES.clear();
        activeFlash = null;
        currentLevel = null;
    }

    /**
     * One drawable blade art with its chosen LOD and the squared distance used for sorting.
     */
    private record Frame(BloodDemonBladeArtVisualRenderer.Facts facts, int lod, double distanceSqr) {
    }

    /**
     * Per entity: the UUID guarding against id reuse, the highest sequence seen and the bits of
     * flashes already queued.
     */
    private record ObservedController(UUID entityUuid, int resolutionSequence, int flashedMask) {
    }

    /**
     * The slash index selects duration and alpha curve; startNanos anchors elapsed time.
     */
    private record FlashPulse(int slashIndex, long startNanos) {
    }

}
