/*
 * Keeps a client-side list of short-lived blink strike visuals, draws them in the world each
 * frame, and shows a one-frame screen tint for the caster. onBlink records an entry and, when the
 * caster is the local player, arms a pending flash. onClientTick prunes expired entries and stale
 * flashes. onRenderLevelStage rebuilds a Frame for each entry and hands it to
 * ThunderBlinkVisualRenderer with a distance-based detail level. Frames take live data from the
 * matching ThunderBlinkStrikeEntity where they can and otherwise use the values stored by onBlink.
 * All state is static and is wiped whenever the client level object changes or becomes null.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.ThunderBlinkVisualRenderer;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ThunderBlinkVisualHandler {
    /**
     * Age limit shared by the onBlink rejection, tick expiry and the render filter; an entry whose
     * age reaches 40 is never drawn.
     */
    public static final int VISUAL_DURATION_TICKS = 40;

    private static final ResourceLocation WHITE_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    private static final RenderType RENDER_TYPE = RenderType.m_234338_(WHITE_TEXTURE);
    /**
     * Cap on stored entries; onBlink evicts from index 0, the oldest insertion, until there is
     * room.
     */
    private static final int MAX_ACTIVE_EVENTS = 64;
    /**
     * These limits are squared so they compare directly with the squared distances in lod: within
     * 32 units gives detail 0, up to 64 gives 1, up to 96 gives 2, and beyond 96 the entry is
     * skipped.
     */
    private static final double NEAR_LOD_DISTANCE_SQR = 32 * 32;
    private static final double MID_LOD_DISTANCE_SQR = 64 * 64;
    private static final double MAX_RENDER_DISTANCE_SQR = 96 * 96;
    /**
     * Packed into the top byte by renderOverlay: 42 << 24 | 0xE7DEFF gives 0x2AE7DEFF, a faint
     * tint over the whole screen.
     */
    private static final int OVERLAY_ALPHA = 42;
    private static final int OVERLAY_RGB = 0xE7DEFF;

    /**
     * Kept in insertion order, oldest first, so eviction from index 0 removes the oldest entry;
     * rendering walks a copy.
     */
    private static final List<BlinkVisual> ACTIVE_EVENTS = new ArrayList<>();
    /**
     * The level that the stored entries belong to; it is read only to detect a switch to another
     * level.
     */
    private static ClientLevel currentLevel;
    /**
     * The three flash fields are set together in onBlink and reset together by clearPendingFlash;
     * renderOverlay uses the caster id and the tick to check that the flash still applies.
     */
    private static boolean localFlashPending;
    private static int localFlashCasterId = -1;
    private static long localFlashGameTime = Long.MIN_VALUE;

    /**
     * Adapts the overlay callback; only the graphics and the screen size are passed on.
     */
    public static final IGuiOverlay OVERLAY = (ForgeGui gui, GuiGraphics graphics, float partialTick,
        int screenWidth, int screenHeight
    ) -> renderOverlay(graphics, screenWidth, screenHeight);

    private ThunderBlinkVisualHandler() {
    }

    /**
     * Drops calls with no level, a zero seed or non-finite endpoints, and entries that are already
     * too old; for example, startGameTime 100 arriving when m_46467_ reads 140 gives age 40, so
     * the entry is dropped. ensureLevel runs before the add, so the new entry is never stored
     * beside entries from a previous level.
     */
    public static void onBlink(int controllerId, int casterId, Vec3 start, Vec3 end,
        int visualSeed, long startGameTime
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || visualSeed == 0 || !isFinite(start) || !isFinite(end)) {
            return;
        }
        ensureLevel(level);
        if (level.m_46467_() - startGameTime >= VISUAL_DURATION_TICKS) {
            return;
        }
        // Removes the oldest entries until the list is below the cap, so after the add it holds at
        // most 64.
        while (ACTIVE_EVENTS.size() >= MAX_ACTIVE_EVENTS) {
            ACTIVE_EVENTS.remove(0);
        }
        ACTIVE_EVENTS.add(new BlinkVisual(
            controllerId, casterId, start, end, visualSeed, startGameTime));
        // The flash is armed only when the local player is the caster, and it records the tick of
        // this call rather than startGameTime.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == casterId) {
            localFlashPending = true;
            localFlashCasterId = casterId;
            localFlashGameTime = level.m_46467_();
        }
    }

    /**
     * A null level clears everything in both tick phases, and ensureLevel also runs in both
     * phases; pruning happens only at END.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ACTIVE_EVENTS.removeIf(visual -> expired(level, visual));
        // A flash that renderOverlay never consumed lasts at most one extra tick; armed at tick
        // 200, it is cleared at the end of tick 202.
        if (localFlashPending && level.m_46467_() - localFlashGameTime > 1L) {
            clearPendingFlash();
        }
    }

    /**
     * Draws only at AFTER_TRANSLUCENT_BLOCKS and skips all setup when no entries are stored.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
            || ACTIVE_EVENTS.isEmpty()
        ) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        ensureLevel(level);

        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        ThunderBlinkVisualRenderer.View view = view(minecraft, camera);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RENDER_TYPE);
        pose.m_85836_();
        // Offsetting by the negative camera position lets the renderer receive world coordinates
        // in Facts while the vertices end up relative to the camera.
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        // Iterates a snapshot, so changes to ACTIVE_EVENTS while rendering cannot disturb the
        // loop.
        for (BlinkVisual visual : List.copyOf(ACTIVE_EVENTS)) {
            Frame frame = frame(level, visual, event.getPartialTick());
            // Rechecked here because this age includes the partial tick and can come from the live
            // controller, so it can differ from the age the tick pruning saw.
            if (frame == null || frame.age() < 0.0F || frame.age() >= VISUAL_DURATION_TICKS) {
                continue;
            }
            int lod = lod(frame.facts(), cameraPos);
            if (lod < 0) {
                continue;
            }
            ThunderBlinkVisualRenderer.render(
                consumer, matrix, normal, frame.facts(), view, frame.age(), lod);
        }

        pose.m_85849_();
        buffers.m_109912_(RENDER_TYPE);
    }

    /**
     * When the controller exists and its effect is active, its age and owner replace the stored
     * values; its endpoints replace them only if finite, and its seed only if nonzero. Otherwise
     * the age is derived from the stored start: level 105, start 100 and partial 0.4 give 5.4, and
     * negative results clamp to 0.
     */
    private static Frame frame(ClientLevel level, BlinkVisual visual, float partialTick) {
        ThunderBlinkStrikeEntity controller = controller(level, visual.controllerId());
        int casterId = visual.casterId();
        Vec3 start = visual.start();
        Vec3 end = visual.end();
        int seed = visual.visualSeed();
        float age;
        if (controller != null && controller.isEffectActive()) {
            Entity owner = level.m_6815_(controller.ownerEntityId());
            // While the controller or its owner is frozen, the partial tick is dropped so the
            // animation holds still between ticks.
            boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(controller)
                || owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner);
            age = controller.activeAge() + (frozen ? 0.0F : partialTick);
            casterId = controller.ownerEntityId();
            start = isFinite(controller.start()) ? controller.start() : start;
            end = isFinite(controller.end()) ? controller.end() : end;
            seed = controller.visualSeed() == 0 ? seed : controller.visualSeed();
        } else {
            age = Math.max(0.0F, (float) (level.m_46467_() - visual.startGameTime()) + partialTick);
        }

        // A missing caster uses the end point as its position, and any caster that is not a
        // LivingEntity gets a height of 1.8.
        Entity caster = level.m_6815_(casterId);
        Vec3 casterPosition = caster == null ? end : caster.m_20318_(partialTick);
        float casterHeight = caster instanceof LivingEntity living ? living.m_20206_() : 1.8F;
        ThunderBlinkVisualRenderer.Facts facts = new ThunderBlinkVisualRenderer.Facts(
            visual.controllerId(), casterId, start, end, casterPosition, casterHeight, seed);
        return new Frame(age, facts);
    }

    /**
     * A controller that is present but inactive ends the entry at once; otherwise the age at
     * partial 0 decides, so an entry without a controller lasts until 40 ticks after its stored
     * start.
     */
    private static boolean expired(ClientLevel level, BlinkVisual visual) {
        ThunderBlinkStrikeEntity controller = controller(level, visual.controllerId());
        if (controller != null && !controller.isEffectActive()) {
            return true;
        }
        return frame(level, visual, 0.0F).age() >= VISUAL_DURATION_TICKS;
    }

    private static ThunderBlinkStrikeEntity controller(ClientLevel level, int entityId) {
        Entity entity = level.m_6815_(entityId);
        return entity instanceof ThunderBlinkStrikeEntity controller ? controller : null;
    }

    /**
     * The right vector is the negated, normalized result of m_252775_. firstPerson needs the local
     * player to be the m_91288_ entity and m_90612_ to pass, and localPlayerId is -1 when there is
     * no player.
     */
    private static ThunderBlinkVisualRenderer.View view(Minecraft minecraft, Camera camera) {
        Vec3 forward = toVec3(camera.m_253058_()).m_82541_();
        Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0).m_82541_();
        Vec3 up = toVec3(camera.m_253028_()).m_82541_();
        boolean firstPerson = minecraft.f_91074_ != null
            && minecraft.m_91288_() == minecraft.f_91074_
            && minecraft.f_91066_.m_92176_().m_90612_();
        int localPlayerId = minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_();
        return new ThunderBlinkVisualRenderer.View(
            camera.m_90583_(), forward, right, up, firstPerson, localPlayerId);
    }

    /**
     * Uses the nearest of start, end and caster position, so a strike stays detailed if any part
     * of it is close; squared distances of 5000, 900 and 2000 give 900, which means detail 0.
     */
    private static int lod(ThunderBlinkVisualRenderer.Facts facts, Vec3 cameraPosition) {
        double distance = Math.min(
            cameraPosition.m_82557_(facts.start()), cameraPosition.m_82557_(facts.end()));
        distance = Math.min(distance, cameraPosition.m_82557_(facts.casterPosition()));
        if (distance > MAX_RENDER_DISTANCE_SQR) return -1;
        if (distance > MID_LOD_DISTANCE_SQR) return 2;
        return distance > NEAR_LOD_DISTANCE_SQR ? 1 : 0;
    }

    /**
     * Consumes the flash on its first call whether or not it draws, so the tint appears at most
     * once per blink. Drawing needs the same caster as the local player, that player as the
     * m_91288_ entity, m_90612_ true, f_92062_ false, and no more than one tick since the flash
     * was armed.
     */
    private static void renderOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (!localFlashPending) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        boolean shouldRender = level != null
            && minecraft.f_91074_ != null
            && minecraft.f_91074_.m_19879_() == localFlashCasterId
            && minecraft.m_91288_() == minecraft.f_91074_
            && minecraft.f_91066_.m_92176_().m_90612_()
            && !minecraft.f_91066_.f_92062_
            && level.m_46467_() - localFlashGameTime <= 1L;
        clearPendingFlash();
        if (shouldRender) {
            graphics.m_280509_(0, 0, screenWidth, screenHeight,
                (OVERLAY_ALPHA << 24) | OVERLAY_RGB);
        }
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static boolean isFinite(Vec3 value) {
        return value != null
            && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    /**
     * Adopts the first level it sees; a different level object drops everything stored for the old
     * one.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    /**
     * Resets both the entry list and the level, so the next ensureLevel call adopts whatever level
     * it receives.
     */
    private static void clear() {
        ACTIVE_EVENTS.clear();
        currentLevel = null;
        clearPendingFlash();
    }

    private static void clearPendingFlash() {
        localFlashPending = false;
        localFlashCasterId = -1;
        localFlashGameTime = Long.MIN_VALUE;
    }

    /**
     * Values exactly as given to onBlink; frame falls back to them when the controller is missing
     * or inactive.
     */
    private record BlinkVisual(int controllerId, int casterId, Vec3 start, Vec3 end,
        int visualSeed, long startGameTime
    ) {
    }

    private record Frame(float age, ThunderBlinkVisualRenderer.Facts facts) {
    }
}
