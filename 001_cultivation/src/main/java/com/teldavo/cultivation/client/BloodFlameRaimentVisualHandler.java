/*
 * Tracks blood flame raiment entities on the client, draws them into the world each frame, and
 * shows a brief red screen flash when the local player's own raiment ignites. Join and leave
 * events keep a capped list of live raiments and a set of entity ids that have already flashed.
 * The client tick prunes entries that were removed or belong to another level, and it queues the
 * flash. The level-stage pass builds a Frame for each raiment, with interpolated position,
 * distance LOD, facing and ages, and passes it to the renderer twice: once into a cutout buffer
 * and once into a glow buffer. All state is static and tied to one client level, and losing or
 * switching the level wipes it.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.BloodFlameRaimentVisualRenderer;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodFlameRaimentVisualHandler {
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    private static final RenderType CUTOUT_TYPE = RenderType.m_110458_(WHITE_TEXTURE);
    private static final RenderType GLOW_TYPE = RenderType.m_234338_(WHITE_TEXTURE);
    /**
     * Combined with IGNITION_FLASH_RGB into one ARGB colour when the flash is drawn.
     */
    private static final int IGNITION_FLASH_ALPHA = 0x2A;
    private static final int IGNITION_FLASH_RGB = 0xC92F1F;
    /**
     * Ordered oldest first; on join, entries are evicted from the front to keep the size under the
     * renderer's MAX_ACTIVE_VISUALS.
     */
    private static final List<BloodFlameRaimentEntity> ACTIVE_VISUALS = new ArrayList<>();
    /**
     * Ids of raiments whose ignition flash has already been queued, so each tracked raiment
     * flashes once; an id is dropped whenever its raiment leaves the list.
     */
    private static final Set<Integer> FLASHED_ENTITY_IDS = new HashSet<>();
    /**
     * Level that the tracked state belongs to; ensureLevel compares it by identity.
     */
    private static ClientLevel currentLevel;
    /**
     * Pending-flash state; false, -1 and Long.MIN_VALUE are the cleared values restored by
     * clearPendingFlash.
     */
    private static boolean localFlashPending;
    private static int localFlashOwnerId = -1;
    private static long localFlashGameTime = Long.MIN_VALUE;

    private BloodFlameRaimentVisualHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level) || !(event.getEntity() instanceof BloodFlameRaimentEntity raiment)) {
            return;
        }
        ensureLevel(level);
        // Removing first makes a rejoining raiment move to the back instead of appearing twice.
        ACTIVE_VISUALS.remove(raiment);
        // Evicts the oldest entries until there is room for one more, and forgets their flash ids
        // so they could flash again if they rejoin while still fresh.
        while (ACTIVE_VISUALS.size() >= BloodFlameRaimentVisualRenderer.MAX_ACTIVE_VISUALS) {
            BloodFlameRaimentEntity removed = ACTIVE_VISUALS.remove(0);
            FLASHED_ENTITY_IDS.remove(removed.m_19879_());
        }
        ACTIVE_VISUALS.add(raiment);
        // A raiment that arrives within its first active ticks can queue the flash at once.
        queueLocalFlashIfFresh(level, raiment);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel) || !(event.getEntity() instanceof BloodFlameRaimentEntity raiment)) {
            return;
        }
        ACTIVE_VISUALS.remove(raiment);
        FLASHED_ENTITY_IDS.remove(raiment.m_19879_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level loaded, all tracked state and any pending flash are dropped.
        if (level == null) {
            clear();
            return;
        }
        // The level check runs in both tick phases, so a level swap clears state even at START;
        // pruning and flash queuing run only at END.
        ensureLevel(level);
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ACTIVE_VISUALS.removeIf(visual -> {
            boolean remove = visual.m_213877_() || visual.m_9236_() != level;
            if (remove) {
                FLASHED_ENTITY_IDS.remove(visual.m_19879_());
            }
            return remove;
        });
        // Rechecked every tick because a raiment that joined before activating can become fresh
        // later.
        for (BloodFlameRaimentEntity raiment : ACTIVE_VISUALS) {
            queueLocalFlashIfFresh(level, raiment);
        }
        // An unconsumed flash expires once more than one game tick has passed: queued at time T,
        // it survives T and T+1 and is cleared when the difference reaches 2.
        if (localFlashPending && level.m_46467_() - localFlashGameTime > 1L) {
            clearPendingFlash();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE_VISUALS.isEmpty()) {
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
        BloodFlameRaimentVisualRenderer.View view = view(minecraft, camera);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // The pose is translated by the negated camera position so the renderer can emit world
        // coordinates; the matching pop closes the method.
        pose.m_85836_();
        pose.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        // Cutout geometry is batched and flushed completely before the glow batch begins, so glow
        // is drawn after the cutout pass.
        VertexConsumer cutout = buffers.m_6299_(CUTOUT_TYPE);
        // Iterates a snapshot of the list, and each Frame is rebuilt per pass rather than cached.
        for (BloodFlameRaimentEntity raiment : List.copyOf(ACTIVE_VISUALS)) {
            Frame frame = frame(level, raiment, event.getPartialTick(), cameraPosition);
            if (frame == null) {
                continue;
            }
            BloodFlameRaimentVisualRenderer.renderCutout(cutout, matrix, normal, frame.facts(), view, frame.lod());
        }
        buffers.m_109912_(CUTOUT_TYPE);

        VertexConsumer glow = buffers.m_6299_(GLOW_TYPE);
        for (BloodFlameRaimentEntity raiment : List.copyOf(ACTIVE_VISUALS)) {
            Frame frame = frame(level, raiment, event.getPartialTick(), cameraPosition);
            if (frame == null) {
                continue;
            }
            BloodFlameRaimentVisualRenderer.renderGlow(glow, matrix, normal, frame.facts(), view, frame.lod());
        }
        buffers.m_109912_(GLOW_TYPE);
        pose.m_85849_();
    }

    /**
     * Returns null when the raiment should not be drawn: removed, in another level, more than 96
     * blocks from the camera, with a zero visual seed or with a negative owner id.
     */
    private static Frame frame(ClientLevel level, BloodFlameRaimentEntity raiment, float partialTick, Vec3 cameraPosition) {
        if (raiment == null || raiment.m_213877_() || raiment.m_9236_() != level) {
            return null;
        }
        // When the owner is loaded, it supplies the position, height and facing; otherwise the
        // raiment's own values are used.
        Entity owner = level.m_6815_(raiment.getOwnerId());
        boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(raiment)
            || (owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner));
        // A frozen raiment or owner renders at partial 0, its previous-tick state, and its ages do
        // not advance within the tick.
        float animationPartial = frozen ? 0.0F : partialTick;
        Vec3 position = owner == null ? interpolatedPosition(raiment, animationPartial) : interpolatedPosition(owner, animationPartial);
        double distanceSqr = cameraPosition.m_82557_(position);
        if (distanceSqr > 96.0D * 96.0D) {
            return null;
        }
        // Example: at 50 blocks distanceSqr is 2500, which is above 32² = 1024 but not above 64² =
        // 4096, so lod is 1.
        int lod = distanceSqr > 64.0D * 64.0D ? 2 : distanceSqr > 32.0D * 32.0D ? 1 : 0;
        // Falls back to 1.8 when the owner is missing or not a LivingEntity.
        float ownerHeight = owner instanceof LivingEntity living ? living.m_20206_() : 1.8F;
        float yaw;
        if (owner instanceof LivingEntity living) {
            // Living owners interpolate between the two living-specific yaw fields; other owners
            // and the raiment itself use previous and current yaw.
            yaw = Mth.m_14189_(animationPartial, living.f_20884_, living.f_20883_);
        } else if (owner != null) {
            yaw = Mth.m_14189_(animationPartial, owner.f_19859_, owner.m_146908_());
        } else {
            yaw = Mth.m_14189_(animationPartial, raiment.f_19859_, raiment.m_146908_());
        }
        float yawRadians = yaw * 0.017453292F;
        // Horizontal facing vector: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));
        int visualSeed = raiment.getVisualSeed();
        if (visualSeed == 0 || raiment.getOwnerId() < 0) {
            return null;
        }
        boolean activePhase = raiment.isActivePhase();
        // Only the current phase's age gains the partial tick; for example, active with age 5 and
        // partial 0.4 gives 5.4 while releaseAge stays whole.
        float activeAge = raiment.getActiveAge() + (activePhase ? animationPartial : 0.0F);
        float releaseAge = raiment.getReleaseAge() + (activePhase ? 0.0F : animationPartial);
        BloodFlameRaimentVisualRenderer.Facts facts = new BloodFlameRaimentVisualRenderer.Facts(
            raiment.m_19879_(),
            raiment.getOwnerId(),
            position,
            ownerHeight,
            forward,
            activeAge,
            releaseAge,
            raiment.getBurnPulseCount(),
            raiment.getHealAmount(),
            visualSeed,
            activePhase
        );
        return new Frame(facts, lod);
    }

    /**
     * Blends each coordinate between the previous-tick and current values; partial 0 returns the
     * previous-tick position.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
    }

    /**
     * Normalizes the three camera axes, flipping the second so it serves as the right vector.
     */
    private static BloodFlameRaimentVisualRenderer.View view(Minecraft minecraft, Camera camera) {
        Vec3 look = toVec3(camera.m_253058_()).m_82541_();
        Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
        Vec3 up = toVec3(camera.m_253028_()).m_82541_();
        // First person requires the local player to be the camera entity and the camera-type check
        // to pass.
        boolean firstPerson = minecraft.f_91074_ != null
            && minecraft.m_91288_() == minecraft.f_91074_
            && minecraft.f_91066_.m_92176_().m_90612_();
        int localPlayerId = minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_();
        return new BloodFlameRaimentVisualRenderer.View(camera.m_90583_(), look, right, up, firstPerson, localPlayerId);
    }

    /**
     * Queues only during active ages 0 and 1, once per raiment id, and only for a raiment the
     * local player owns; a newer flash overwrites a pending one.
     */
    private static void queueLocalFlashIfFresh(ClientLevel level, BloodFlameRaimentEntity raiment) {
        if (!raiment.isActivePhase() || raiment.getActiveAge() > 1 || FLASHED_ENTITY_IDS.contains(raiment.m_19879_())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_19879_() != raiment.getOwnerId()) {
            return;
        }
        FLASHED_ENTITY_IDS.add(raiment.m_19879_());
        localFlashPending = true;
        localFlashOwnerId = raiment.getOwnerId();
        localFlashGameTime = level.m_46467_();
    }

    /**
     * Consumes the pending flash on the first overlay call; it is drawn only if the local player
     * still owns it and is the first-person camera, the options flag f_92062_ is unset, and at
     * most one tick has passed.
     */
    private static void renderOverlay(GuiGraphics graphics, int width, int height) {
        if (!localFlashPending) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        boolean render = level != null
            && minecraft.f_91074_ != null
            && minecraft.f_91074_.m_19879_() == localFlashOwnerId
            && minecraft.m_91288_() == minecraft.f_91074_
            && minecraft.f_91066_.m_92176_().m_90612_()
            && !minecraft.f_91066_.f_92062_
            && level.m_46467_() - localFlashGameTime <= 1L;
        // Cleared before drawing, so the flash lasts one frame even when render is false.
        clearPendingFlash();
        if (render) {
            // Produces ARGB 0x2AC92F1F, a fill with alpha 42 out of 255.
            graphics.m_280509_(0, 0, width, height, (IGNITION_FLASH_ALPHA << 24) | IGNITION_FLASH_RGB);
        }
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * A different level object clears all state before the new level is adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_VISUALS.clear();
        FLASHED_ENTITY_IDS.clear();
        currentLevel = null;
        clearPendingFlash();
    }

    private static void clearPendingFlash() {
        localFlashPending = false;
        localFlashOwnerId = -1;
        localFlashGameTime = Long.MIN_VALUE;
    }

    /**
     * Adapts renderOverlay to the overlay signature; gui and partialTick are ignored.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) ->
        renderOverlay(graphics, screenWidth, screenHeight);

    /**
     * Pairs renderer facts with a distance LOD: 0 within 32 blocks, 1 within 64 and 2 within 96.
     */
    private record Frame(BloodFlameRaimentVisualRenderer.Facts facts, int lod) {
    }
}
