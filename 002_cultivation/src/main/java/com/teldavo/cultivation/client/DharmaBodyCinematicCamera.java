/*
 * Takes over the client camera while the local Dharma body presentation is active and hands it
 * back afterwards. The presentation callbacks and onClientTick engage, advance or restore a phase
 * machine held in static fields. The phases run IDLE, then INTRO_OVERVIEW with a forced
 * third-person back view, then AUTO_RETURN, which glides the camera to the eye over ages 120 to
 * 144, then FREE_CONTROL. The viewport handlers read that shared state every frame to place and
 * aim the camera, widen the FOV, hide the hand and set the body and aura alpha. Engage must run
 * before the per-frame work has any effect, and restore resets every field.
 */
package com.teldavo.cultivation.client;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cinematic camera ownership while the local Dharma body presentation plays.
 * <p>
 * The camera frames the body from behind or in front, then returns to first
 * person, and gives the previous camera type back when the presentation ends.
 * Camera type changes made by the player release the cinematic ownership.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaBodyCinematicCamera {
    /**
     * Offsets from the feet for the back view, multiplied by the presentation scale; at scale 2
     * the camera sits 44 behind and 56 above.
     */
    public static final float CAMERA_BACK_DISTANCE = 22.0F;
    public static final float CAMERA_BACK_UP_DISTANCE = 28.0F;
    /**
     * Front-view offsets are measured from the navel rather than the feet, and are also multiplied
     * by the presentation scale.
     */
    public static final float CAMERA_FRONT_DISTANCE = 31.0F;
    public static final float CAMERA_FRONT_UP_DISTANCE = 17.0F;
    public static final float CAMERA_FRONT_FOCUS_HEIGHT = 1.0F;
    /**
     * Distance along the view vector used as the back-view aim point when the hit result is a miss
     * or lies within 1.0 of the eye.
     */
    public static final float CAMERA_MISS_AIM_DISTANCE = 64.0F;
    public static final float CAMERA_TARGET_FOV = 80.0F;
    /**
     * The intro blend input is age divided by 18, so age 9 gives 0.5 before smoothing; auto-return
     * starts at age 120 and completes at 144.
     */
    public static final int CAMERA_BLEND_TICKS = 18;
    public static final int AUTO_RETURN_START_TICK = 120;
    public static final int AUTO_RETURN_TICKS = 24;

    /**
     * Number of consecutive ticks without an active presentation that are tolerated; the restore
     * happens on the 41st.
     */
    private static final int TRANSIENT_SYNC_GRACE_TICKS = 40;
    private static final double CAMERA_CLIP_RADIUS = 0.10D;
    /**
     * Distance kept back from the nearest hit when a clip shortens the camera ray.
     */
    private static final double CAMERA_WALL_CLEARANCE = 0.32D;
    private static final float NORMAL_BODY_ALPHA_MULTIPLIER = 1.0F;
    /**
     * Alpha multipliers used when collisions pull the camera in close.
     */
    private static final float CLIPPED_BODY_ALPHA_MULTIPLIER = 0.72F;
    private static final float CLIPPED_AURA_ALPHA_MULTIPLIER = 0.58F;

    /**
     * previousCameraType is what restore puts back; null means the player's camera type is left as
     * it is.
     */
    private static boolean engaged;
    private static CameraType previousCameraType;
    /**
     * latestPresentationAge is refreshed both per tick and per frame, and it drives the blend, the
     * FOV and the auto-return progress.
     */
    private static int missingPresentationTicks;
    private static float latestPresentationAge;
    private static float currentBlend;
    /**
     * Fraction of the requested camera distance currently allowed; 1 means no pull-in.
     */
    private static float smoothedCollisionRatio = 1.0F;
    private static float bodyAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
    private static float auraAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
    /**
     * Camera type seen on the last frame, used to detect a switch and reset smoothing and alpha.
     */
    private static CameraType lastCinematicCameraType;
    private static CameraPhase phase = CameraPhase.IDLE;
    /**
     * The type the cinematic last forced; a different current type during an owning phase means
     * the player took over.
     */
    private static CameraType expectedCameraType;
    /**
     * Pose captured when auto-return starts, which is the starting point of the glide.
     */
    private static Vec3 autoReturnStartPosition;
    private static float autoReturnStartYaw;
    private static float autoReturnStartPitch;
    /**
     * Last pose written to the camera by either cinematic path, so auto-return can start from it
     * without a jump.
     */
    private static Vec3 lastAppliedPosition;
    private static float lastAppliedYaw;
    private static float lastAppliedPitch;

    private DharmaBodyCinematicCamera() {
    }

    /**
     * Engages without advancing the phase, because the phase checks only run from onClientTick.
     * The call is ignored when either the player or the level is null.
     */
    public static void onAuthoritativeActivation(float presentationAgeTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        engage(minecraft, presentationAgeTicks);
        missingPresentationTicks = 0;
        latestPresentationAge = safeAge(presentationAgeTicks);
    }

    public static void onAuthoritativeDeactivation() {
        restore(Minecraft.m_91087_());
    }

    /**
     * Follows the local presentation state every client tick.  A short gap in
     * the presentation is tolerated before the camera is restored.
     */
    public static void onClientTick(boolean localPresentationActive, float presentationAgeTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a player or level, or when the m_6084_ check on the player fails, the camera is
        // restored at once with no grace period.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91074_.m_6084_()) {
            restore(minecraft);
            return;
        }
        if (localPresentationActive) {
            engage(minecraft, presentationAgeTicks);
            missingPresentationTicks = 0;
            latestPresentationAge = safeAge(presentationAgeTicks);
            updateCameraPhase(minecraft);
        } else if (engaged) {
            // Counts only while engaged; after 40 missing ticks nothing has happened yet, and the
            // 41st restores.
            missingPresentationTicks++;
            if (missingPresentationTicks > TRANSIENT_SYNC_GRACE_TICKS) {
                restore(minecraft);
            }
        }
    }

    public static void onLevelUnavailable() {
        restore(Minecraft.m_91087_());
    }

    /**
     * Returns the stored multiplier only while engaged and while the m_91288_ entity is the local
     * player; otherwise it returns 1.0, so other views are unaffected.
     */
    public static float localBodyAlphaMultiplier() {
        Minecraft minecraft = Minecraft.m_91087_();
        return engaged && minecraft.f_91074_ != null && minecraft.m_91288_() == minecraft.f_91074_
                ? bodyAlphaMultiplier : NORMAL_BODY_ALPHA_MULTIPLIER;
    }

    public static float localAuraAlphaMultiplier() {
        Minecraft minecraft = Minecraft.m_91087_();
        return engaged && minecraft.f_91074_ != null && minecraft.m_91288_() == minecraft.f_91074_
                ? auraAlphaMultiplier : NORMAL_BODY_ALPHA_MULTIPLIER;
    }

    public static boolean isEngaged() {
        return engaged;
    }

    /**
     * Lowest priority lets other handlers change the angles first; their offsets relative to the
     * Camera rotation are kept below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ClientLevel level = minecraft.f_91073_;
        if (!engaged || player == null || level == null || minecraft.m_91288_() != player) {
            return;
        }

        CameraType currentType = minecraft.f_91066_.m_92176_();
        // Recording a type switch before the takeover check resets collision smoothing, so the new
        // view does not inherit the old pull-in.
        handleCameraTypeTransition(currentType);
        if (playerTookOverCamera(currentType)) {
            releaseCameraOwnership();
        }

        float partialTick = Mth.m_14036_((float) event.getPartialTick(), 0.0F, 1.0F);
        float age = DharmaBodyClientEffects.localPresentationAge(partialTick);
        // A negative age from the client effects falls back to the last known age plus this
        // frame's partial tick.
        if (age < 0.0F) {
            age = latestPresentationAge + partialTick;
        }
        latestPresentationAge = safeAge(age);

        // Auto-return runs whatever the current camera type is, because the type has already been
        // set to first person.
        if (phase == CameraPhase.AUTO_RETURN) {
            renderAutoReturn(event, minecraft, player, level, partialTick);
            return;
        }

        // First person keeps the vanilla camera.
        if (currentType == CameraType.FIRST_PERSON) {
            bodyAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
            auraAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
            return;
        }

        // Age 9 gives an input of 0.5 and age 18 or later gives 1, after which the camera fully
        // follows the cinematic target.
        currentBlend = DharmaBodyAnimationTimeline.smootherstep(latestPresentationAge / (float) CAMERA_BLEND_TICKS);

        Vec3 feet = interpolatedPosition(player, partialTick);
        // The yaw interpolated for this frame is converted to radians to build a horizontal facing
        // direction with no pitch.
        float alive = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        float aliveRadians = alive * 0.017453292F;
        Vec3 horizontalForward = new Vec3(-Mth.m_14031_(aliveRadians), 0.0D, Mth.m_14089_(aliveRadians));

        Vec3 eye = feet.m_82520_(0.0D, player.m_20192_(), 0.0D);
        Vec3 view = player.m_20252_(partialTick);
        Vec3 missedAim = eye.m_82549_(view.m_82490_(CAMERA_MISS_AIM_DISTANCE));
        Vec3 entityAim = missedAim;
        // The back view aims at what the player targets, unless the hit result is a miss or lies
        // within the 1.0 threshold of the eye; in those cases the point 64 ahead along the view is
        // used.
        if (minecraft.f_91077_ != null && minecraft.f_91077_.m_6662_() != HitResult.Type.MISS
                && minecraft.f_91077_.m_82450_().m_82557_(eye) > 1.0D) {
            entityAim = minecraft.f_91077_.m_82450_();
        }
        // Clipping is measured from a point 0.35 above the eye.
        Vec3 clipFocus = eye.m_82520_(0.0D, 0.35D, 0.0D);

        // The front view orbits the body's navel, scaled with the presentation.
        boolean frontCamera = currentType == CameraType.THIRD_PERSON_FRONT;
        DharmaBodyClientEffects.LocalPresentationTransform localTransform =
                DharmaBodyClientEffects.localPresentationTransform(partialTick);
        // Without a presentation transform, the front view orbits the feet at scale 1.
        Vec3 navel = localTransform == null ? feet : localTransform.navel();
        float cameraPresentationScale = localTransform == null ? 1.0F : localTransform.presentationScale();
        Vec3 desired = frontCamera
                ? navel.m_82549_(horizontalForward.m_82490_(CAMERA_FRONT_DISTANCE * cameraPresentationScale))
                    .m_82520_(0.0D, CAMERA_FRONT_UP_DISTANCE * cameraPresentationScale, 0.0D)
                : feet.m_82546_(horizontalForward.m_82490_(CAMERA_BACK_DISTANCE * cameraPresentationScale))
                    .m_82520_(0.0D, CAMERA_BACK_UP_DISTANCE * cameraPresentationScale, 0.0D);
        Vec3 aim = frontCamera
                ? navel.m_82520_(0.0D, CAMERA_FRONT_FOCUS_HEIGHT * cameraPresentationScale, 0.0D)
                : entityAim;

        Camera camera = event.getCamera();
        // The floor keeps the later division from being by zero when the target coincides with the
        // focus.
        double requestedDistance = Math.max(0.000001D, desired.m_82554_(clipFocus));
        Vec3 collisionSafe = clipCamera(level, player, clipFocus, desired);

        // Collisions pull the camera in immediately while free space is
        // recovered gradually.  A tight framing fades the body and aura.
        float collisionRatio = (float) Mth.m_14008_(collisionSafe.m_82554_(clipFocus) / requestedDistance, 0.0D, 1.0D);
        if (collisionRatio < smoothedCollisionRatio) {
            smoothedCollisionRatio = collisionRatio;
        } else {
            smoothedCollisionRatio = Mth.m_14179_(0.12F, smoothedCollisionRatio, collisionRatio);
        }
        // The target is placed along the focus-to-desired line by the smoothed ratio, not by the
        // raw clip.
        Vec3 clearanceSafe = clipFocus.m_165921_(desired, smoothedCollisionRatio);
        // A ratio of 0.24 or below gives 0 and the full clipped alpha (0.72 body, 0.58 aura); a
        // ratio of 0.94 or above gives 1 and normal alpha.
        float wallClearance = DharmaBodyAnimationTimeline.smootherstep(Mth.m_14036_((smoothedCollisionRatio - 0.24F) / 0.70F, 0.0F, 1.0F));
        bodyAlphaMultiplier = Mth.m_14179_(wallClearance, CLIPPED_BODY_ALPHA_MULTIPLIER, NORMAL_BODY_ALPHA_MULTIPLIER);
        auraAlphaMultiplier = Mth.m_14179_(wallClearance, CLIPPED_AURA_ALPHA_MULTIPLIER, NORMAL_BODY_ALPHA_MULTIPLIER);

        // Blending from the camera position by currentBlend eases the cut in during the intro. The
        // blended point may cross a wall, so it is clipped again.
        Vec3 position = camera.m_90583_().m_165921_(clearanceSafe, currentBlend);
        position = clipCamera(level, player, clipFocus, position);

        Vec3 toAim = aim.m_82546_(position);
        double horizontal = Math.sqrt(toAim.f_82479_ * toAim.f_82479_ + toAim.f_82481_ * toAim.f_82481_);
        // When the aim coincides with the camera no direction can be derived, so the frame is left
        // unchanged.
        if (toAim.m_82556_() <= 1.0E-8D || !Double.isFinite(horizontal)) {
            return;
        }

        // Keep any offset already applied on top of the camera rotation, such
        // as view shake, and add it to the cinematic aim.
        float vanillaYaw = camera.m_90590_();
        float vanillaPitch = camera.m_90589_();
        float perspectiveYaw = Mth.m_14177_(event.getYaw() - vanillaYaw);
        float perspectivePitch = event.getPitch() - vanillaPitch;
        // The angles come from the aim vector, converted from radians to degrees, with the extra
        // offsets added back.
        float targetYaw = (float) (Mth.m_14136_(-toAim.f_82479_, toAim.f_82481_) * 57.2957763671875D) + perspectiveYaw;
        float targetPitch = (float) (Mth.m_14136_(-toAim.f_82480_, horizontal) * 57.2957763671875D) + perspectivePitch;
        float appliedYaw = Mth.m_14189_(currentBlend, event.getYaw(), targetYaw);
        float appliedPitch = Mth.m_14179_(currentBlend, event.getPitch(), targetPitch);

        // Both the camera pose and the event angles are set, and the pose is remembered for a
        // later auto-return.
        camera.m_90581_(position);
        camera.m_90572_(appliedYaw, appliedPitch);
        rememberAppliedCamera(position, appliedYaw, appliedPitch);
        event.setYaw(appliedYaw);
        event.setPitch(appliedPitch);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!engaged || minecraft.f_91074_ == null || minecraft.m_91288_() != minecraft.f_91074_) {
            return;
        }
        if (phase == CameraPhase.AUTO_RETURN) {
            // returnBlend falls from 1 at age 120 to 0 at age 144, fading the widened FOV out
            // along with the glide.
            float returnBlend = 1.0F - autoReturnProgress(latestPresentationAge);
            // The FOV only ever widens: a base FOV above 80 stays as it is.
            double cinematicFov = Math.max(event.getFOV(), CAMERA_TARGET_FOV);
            event.setFOV(Mth.m_14139_(returnBlend, event.getFOV(), cinematicFov));
            return;
        }
        // First person outside auto-return keeps the unmodified FOV, which matches the angle
        // handler.
        if (minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
            return;
        }
        double cinematicFov = Math.max(event.getFOV(), CAMERA_TARGET_FOV);
        event.setFOV(Mth.m_14139_(currentBlend, event.getFOV(), cinematicFov));
    }

    /**
     * During the glide the camera is still away from the eye, so the first-person hand is hidden
     * until auto-return finishes.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (engaged && phase == CameraPhase.AUTO_RETURN
                && minecraft.f_91074_ != null && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
            event.setCanceled(true);
        }
    }

    /**
     * Repeated calls while engaged do nothing, so the previous camera type is captured only once.
     */
    private static void engage(Minecraft minecraft, float presentationAgeTicks) {
        if (engaged) {
            return;
        }
        engaged = true;
        missingPresentationTicks = 0;
        bodyAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
        auraAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
        latestPresentationAge = safeAge(presentationAgeTicks);
        // Example: an activation at age 130 takes this branch and plays no glide, while an
        // activation at age 50 starts the intro and stores the current type for restore.
        if (latestPresentationAge >= AUTO_RETURN_START_TICK) {
            // Engaging after the intro has passed skips it and leaves the
            // player's camera type untouched.
            phase = CameraPhase.FREE_CONTROL;
            previousCameraType = null;
            expectedCameraType = null;
            lastCinematicCameraType = minecraft.f_91066_.m_92176_();
        } else {
            phase = CameraPhase.INTRO_OVERVIEW;
            previousCameraType = minecraft.f_91066_.m_92176_();
            expectedCameraType = CameraType.THIRD_PERSON_BACK;
            setCameraType(minecraft, expectedCameraType);
            lastCinematicCameraType = expectedCameraType;
        }
    }

    private static void restore(Minecraft minecraft) {
        // The saved type is put back only while this class still owns it; after a player takeover
        // previousCameraType is null, so the player's choice stays.
        if (engaged && previousCameraType != null && minecraft != null) {
            setCameraType(minecraft, previousCameraType);
        }
        engaged = false;
        previousCameraType = null;
        missingPresentationTicks = 0;
        latestPresentationAge = 0.0F;
        currentBlend = 0.0F;
        smoothedCollisionRatio = 1.0F;
        bodyAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
        auraAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
        lastCinematicCameraType = null;
        phase = CameraPhase.IDLE;
        expectedCameraType = null;
        autoReturnStartPosition = null;
        lastAppliedPosition = null;
    }

    /**
     * Resetting smoothing to 1 drops any pull-in left from the previous view, and alpha returns to
     * normal until the next frame recomputes it.
     */
    private static void handleCameraTypeTransition(CameraType currentType) {
        if (currentType == lastCinematicCameraType) {
            return;
        }
        lastCinematicCameraType = currentType;
        smoothedCollisionRatio = 1.0F;
        bodyAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
        auraAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
    }

    private static void updateCameraPhase(Minecraft minecraft) {
        CameraType current = minecraft.f_91066_.m_92176_();
        // The takeover check runs before any phase advance, so a player switch during the intro
        // cancels the auto-return.
        if (playerTookOverCamera(current)) {
            releaseCameraOwnership();
            return;
        }
        // The intro ends at age 120 by starting the glide, and the glide ends at age 144 by
        // forcing first person.
        if (phase == CameraPhase.INTRO_OVERVIEW && latestPresentationAge >= AUTO_RETURN_START_TICK) {
            beginAutoReturn(minecraft);
        } else if (phase == CameraPhase.AUTO_RETURN
                && latestPresentationAge >= AUTO_RETURN_START_TICK + AUTO_RETURN_TICKS) {
            setCameraType(minecraft, CameraType.FIRST_PERSON);
            finishCinematicOwnership();
        }
    }

    private static void beginAutoReturn(Minecraft minecraft) {
        Camera camera = minecraft.f_91063_.m_109153_();
        // The glide starts from the last applied cinematic pose when one exists, and otherwise
        // from the Camera's current pose.
        autoReturnStartPosition = lastAppliedPosition != null ? lastAppliedPosition : camera.m_90583_();
        autoReturnStartYaw = lastAppliedPosition != null ? lastAppliedYaw : camera.m_90590_();
        autoReturnStartPitch = lastAppliedPosition != null ? lastAppliedPitch : camera.m_90589_();
        phase = CameraPhase.AUTO_RETURN;
        expectedCameraType = CameraType.FIRST_PERSON;
        setCameraType(minecraft, expectedCameraType);
    }

    /**
     * Clearing previousCameraType means restore will not change the camera type later.
     */
    private static void releaseCameraOwnership() {
        phase = CameraPhase.FREE_CONTROL;
        previousCameraType = null;
        expectedCameraType = null;
        autoReturnStartPosition = null;
    }

    /**
     * previousCameraType is kept and first person is expected, so restore still puts the old type
     * back. If the player leaves first person, playerTookOverCamera treats that as a takeover and
     * the old type is not restored.
     */
    private static void finishCinematicOwnership() {
        phase = CameraPhase.FREE_CONTROL;
        expectedCameraType = CameraType.FIRST_PERSON;
        autoReturnStartPosition = null;
    }

    /**
     * True only when a type is expected, the current type differs from it, and the phase still
     * owns the camera: intro, auto-return, or free control with a saved type to restore.
     */
    private static boolean playerTookOverCamera(CameraType current) {
        return expectedCameraType != null && current != expectedCameraType
                && (phase == CameraPhase.INTRO_OVERVIEW || phase == CameraPhase.AUTO_RETURN
                || (phase == CameraPhase.FREE_CONTROL && previousCameraType != null));
    }

    private static void renderAutoReturn(ViewportEvent.ComputeCameraAngles event, Minecraft minecraft, LocalPlayer player,
            ClientLevel level, float partialTick) {
        // Without a captured start pose the glide cannot run, so ownership is released and the
        // frame is left unchanged.
        if (autoReturnStartPosition == null) {
            releaseCameraOwnership();
            return;
        }
        Camera camera = event.getCamera();
        Vec3 feet = interpolatedPosition(player, partialTick);
        Vec3 firstPersonDestination = feet.m_82520_(0.0D, player.m_20192_(), 0.0D);
        float progress = autoReturnProgress(latestPresentationAge);

        // The target is the interpolated eye, and clipping outward from the eye keeps the gliding
        // camera out of walls between it and the player.
        Vec3 position = autoReturnStartPosition.m_165921_(firstPersonDestination, progress);
        position = clipCamera(level, player, firstPersonDestination, position);
        // The angles move from the start pose toward the event's own angles, so at progress 1 the
        // view matches the player's.
        float yaw = Mth.m_14189_(progress, autoReturnStartYaw, event.getYaw());
        float pitch = Mth.m_14179_(progress, autoReturnStartPitch, event.getPitch());
        bodyAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;
        auraAlphaMultiplier = NORMAL_BODY_ALPHA_MULTIPLIER;

        camera.m_90581_(position);
        camera.m_90572_(yaw, pitch);
        rememberAppliedCamera(position, yaw, pitch);
        event.setYaw(yaw);
        event.setPitch(pitch);
    }

    /**
     * Age 120 gives an input of 0, age 132 gives 0.5, and age 144 or later gives 1, before
     * smoothing.
     */
    private static float autoReturnProgress(float age) {
        return DharmaBodyAnimationTimeline.smootherstep(Mth.m_14036_(
                (age - AUTO_RETURN_START_TICK) / (float) AUTO_RETURN_TICKS, 0.0F, 1.0F));
    }

    private static void rememberAppliedCamera(Vec3 position, float yaw, float pitch) {
        lastAppliedPosition = position;
        lastAppliedYaw = yaw;
        lastAppliedPitch = pitch;
    }

    private static void setCameraType(Minecraft minecraft, CameraType target) {
        // A null client or an unchanged type does nothing, so repeated calls have no effect.
        if (minecraft == null || minecraft.f_91066_.m_92176_() == target) {
            return;
        }
        CameraType previous = minecraft.f_91066_.m_92176_();

        // Switching between first and third person refreshes the entity post effect.
        minecraft.f_91066_.m_92157_(target);
        // The m_90612_ flag decides whether the m_109106_ call receives the m_91288_ entity or
        // null, and the call is made only when that flag flips.
        if (previous.m_90612_() != target.m_90612_()) {
            minecraft.f_91063_.m_109106_(target.m_90612_() ? minecraft.m_91288_() : null);
        }
        minecraft.f_91060_.m_109826_();
    }

    /**
     * Returns desired when no ray hits, and otherwise a point on the focus-to-desired line backed
     * off 0.32 from the nearest hit. A degenerate or non-finite segment returns the focus.
     */
    private static Vec3 clipCamera(ClientLevel level, LocalPlayer player, Vec3 focus, Vec3 desired) {
        Vec3 delta = desired.m_82546_(focus);
        double length = delta.m_82553_();
        if (length <= 1.0E-6D || !Double.isFinite(length)) {
            return focus;
        }
        Vec3 direction = delta.m_82490_(1.0D / length);
        double allowed = length;

        // Eight rays from the corners of a small box keep the camera clear of walls.
        for (int mask = 0; mask < 8; mask++) {
            // The low three bits of mask pick the sign on each axis, giving the eight corners of a
            // cube 0.20 wide.
            double signX = (mask & 1) == 0 ? -CAMERA_CLIP_RADIUS : CAMERA_CLIP_RADIUS;
            double signY = (mask & 2) == 0 ? -CAMERA_CLIP_RADIUS : CAMERA_CLIP_RADIUS;
            double signZ = (mask & 4) == 0 ? -CAMERA_CLIP_RADIUS : CAMERA_CLIP_RADIUS;
            Vec3 offset = new Vec3(signX, signY, signZ);
            Vec3 rayStart = focus.m_82549_(offset);
            ClipContext context = new ClipContext(rayStart, desired.m_82549_(offset),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
            HitResult hit = level.m_45547_(context);
            if (hit.m_6662_() != HitResult.Type.MISS) {
                allowed = Math.min(allowed, rayStart.m_82554_(hit.m_82450_()));
            }
        }
        if (allowed >= length) {
            return desired;
        }
        // Example: a length of 20 with the nearest hit at 5 yields a point 4.68 from the focus; a
        // hit nearer than 0.32 leaves the camera at the focus.
        return focus.m_82549_(direction.m_82490_(Math.max(0.0D, allowed - CAMERA_WALL_CLEARANCE)));
    }

    private static Vec3 interpolatedPosition(LocalPlayer player, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, player.f_19790_, player.m_20185_()),
                Mth.m_14139_(partialTick, player.f_19791_, player.m_20186_()),
                Mth.m_14139_(partialTick, player.f_19792_, player.m_20189_()));
    }

    /**
     * Non-finite ages become 0 and all others are kept within 0 to 1e6, so arithmetic on ages
     * stays finite.
     */
    private static float safeAge(float value) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }
        return Mth.m_14036_(value, 0.0F, 1.0E6F);
    }

    /**
     * IDLE while disengaged, INTRO_OVERVIEW while the forced back view is shown, AUTO_RETURN
     * during the glide, and FREE_CONTROL once the player controls the type.
     */
    private enum CameraPhase {
        IDLE, INTRO_OVERVIEW, AUTO_RETURN, FREE_CONTROL
    }
}
