/*
 * Tracks frost mirror armor entities on the client and draws their world visuals and the local
 * player's screen overlay. Join, leave and tick events keep ACTIVE_VISUALS and FLASHED_BREAK_IDS
 * in step with the current ClientLevel, and ensureLevel wipes both when that level changes.
 * facts() turns each armor and its owner into a renderer Facts record, which is used by the two
 * world render passes and by factsForLayer. queueBreakFlash sets a pending flag that the next
 * renderOverlay call draws once and then clears.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.FrostMirrorArmorVisualRenderer;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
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
public final class FrostMirrorArmorVisualHandler {
    private static final int BREAK_FLASH_RGB = 0xF4FDFF;
    /**
     * Shifted into the top byte of the ARGB fill colour, so the flash is only partly opaque.
     */
    private static final int BREAK_FLASH_ALPHA = 58;
    /**
     * Divisor for the remaining absorption, so 60 or more remaining reads as a full pool of 1.0.
     */
    private static final float SPEC_ABSORPTION_POOL = 60.0F;
    /**
     * Kept in join order with the oldest at index 0, which is the entry dropped when the cap is
     * reached.
     */
    private static final List<FrostMirrorArmorEntity> ACTIVE_VISUALS = new ArrayList<>();
    /**
     * Holds the m_19879_ values of armors whose break flash has been queued, so each one flashes
     * only once.
     */
    private static final Set<Integer> FLASHED_BREAK_IDS = new HashSet<>();
    private static ClientLevel currentLevel;
    /**
     * Is -1 whenever no flash is pending; renderOverlay draws only when this matches the local
     * player's m_19879_.
     */
    private static int localBreakFlashOwnerId = -1;
    private static boolean localBreakFlashPending;

    /**
     * The gui argument is ignored; drawing depends only on static state and the Minecraft
     * instance.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
        renderOverlay(graphics, partialTick, width, height);

    private FrostMirrorArmorVisualHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level)
                || !(event.getEntity() instanceof FrostMirrorArmorEntity armor)) {
            return;
        }
        ensureLevel(level);
        // Removing the armor first means a second join of the same entity moves it to the end
        // instead of adding a duplicate.
        ACTIVE_VISUALS.remove(armor);
        // Evicts the oldest entries until there is room for one more, and forgets their flash ids
        // so the set does not keep stale ids.
        while (ACTIVE_VISUALS.size() >= FrostMirrorArmorVisualRenderer.MAX_ACTIVE_VISUALS) {
            FrostMirrorArmorEntity removed = ACTIVE_VISUALS.remove(0);
            FLASHED_BREAK_IDS.remove(removed.m_19879_());
        }
        ACTIVE_VISUALS.add(armor);
        // An armor that is already broken when it reaches the client can still queue its flash.
        queueBreakFlash(armor);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Leave events from another level are ignored, because the lists only hold entries for
        // currentLevel.
        if (!(event.getLevel() instanceof ClientLevel level) || level != currentLevel) {
            return;
        }
        if (event.getEntity() instanceof FrostMirrorArmorEntity armor) {
            ACTIVE_VISUALS.remove(armor);
            FLASHED_BREAK_IDS.remove(armor.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Having no level drops every visual and any pending flash.
            clear();
            return;
        }
        // Runs before the phase check, so a level switch clears state at either tick phase.
        ensureLevel(level);
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Drops armors for which m_213877_ is true or whose level is no longer the current one,
        // and forgets their flash ids.
        ACTIVE_VISUALS.removeIf(armor -> {
            boolean remove = armor.m_213877_() || armor.m_9236_() != level;
            if (remove) {
                FLASHED_BREAK_IDS.remove(armor.m_19879_());
            }
            return remove;
        });
        // Re-checked every tick so an armor that becomes broken after joining still queues a
        // flash; FLASHED_BREAK_IDS limits it to once.
        for (FrostMirrorArmorEntity armor : ACTIVE_VISUALS) {
            queueBreakFlash(armor);
        }
    }

    /**
     * Returns null when there is no level, no entity, or no armor whose owner id matches the
     * entity's m_19879_.
     */
    public static FrostMirrorArmorVisualRenderer.Facts factsForLayer(LivingEntity entity, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || entity == null || ACTIVE_VISUALS.isEmpty()) {
            return null;
        }
        FrostMirrorArmorEntity armor = visualForOwner(entity.m_19879_());
        return armor == null ? null : facts(level, armor, entity, partialTick);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Both passes draw after translucent blocks, and nothing is set up while no armor is
        // tracked.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || ACTIVE_VISUALS.isEmpty()) {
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
        FrostMirrorArmorVisualRenderer.View view = view(minecraft, camera);
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // The pose is shifted by the negative camera position so the renderer can emit vertices in
        // world coordinates; the pop at the end balances this push.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        var pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        VertexConsumer cutout = buffers.m_6299_(FrostMirrorArmorVisualRenderer.CUTOUT_TYPE);
        // Iterates a snapshot of the list. Facts are rebuilt separately for the cutout pass and
        // the glow pass.
        for (FrostMirrorArmorEntity armor : List.copyOf(ACTIVE_VISUALS)) {
            WorldFrame frame = worldFrame(level, armor, event.getPartialTick(), cameraPosition);
            if (frame != null) {
                FrostMirrorArmorVisualRenderer.renderWorldCutout(cutout, matrix, normal, frame.facts(), view, frame.lod());
            }
        }
        // Finishes the cutout batch before the glow buffer is requested, so all cutout geometry is
        // drawn before any glow.
        buffers.m_109912_(FrostMirrorArmorVisualRenderer.CUTOUT_TYPE);

        VertexConsumer glow = buffers.m_6299_(FrostMirrorArmorVisualRenderer.GLOW_TYPE);
        for (FrostMirrorArmorEntity armor : List.copyOf(ACTIVE_VISUALS)) {
            WorldFrame frame = worldFrame(level, armor, event.getPartialTick(), cameraPosition);
            if (frame != null) {
                FrostMirrorArmorVisualRenderer.renderWorldGlow(glow, matrix, normal, frame.facts(), view, frame.lod());
            }
        }
        buffers.m_109912_(FrostMirrorArmorVisualRenderer.GLOW_TYPE);
        poseStack.m_85849_();
    }

    private static WorldFrame worldFrame(ClientLevel level, FrostMirrorArmorEntity armor,
            float partialTick, Vec3 cameraPosition) {
        // The owner may be absent on the client; facts() then places the visual at the armor
        // itself.
        Entity owner = level.m_6815_(armor.getOwnerId());
        FrostMirrorArmorVisualRenderer.Facts facts = facts(level, armor, owner, partialTick);
        if (facts == null) {
            return null;
        }
        double distanceSqr = cameraPosition.m_82557_(facts.position());
        // Visuals more than 96 blocks from the camera are skipped (distances are squared).
        if (distanceSqr > 96.0D * 96.0D) {
            return null;
        }
        // Detail drops with distance: 20 blocks gives 400, so lod 0; 40 gives 1600, above 1024, so
        // lod 1; 70 gives 4900, above 4096, so lod 2.
        int lod = distanceSqr > 64.0D * 64.0D ? 2 : distanceSqr > 32.0D * 32.0D ? 1 : 0;
        return new WorldFrame(facts, lod);
    }

    private static FrostMirrorArmorVisualRenderer.Facts facts(ClientLevel level, FrostMirrorArmorEntity armor,
            Entity owner, float partialTick) {
        if (armor == null || armor.m_213877_() || armor.m_9236_() != level) {
            return null;
        }
        boolean active = armor.isActivePhase();
        // Broken is only tested once the active phase is over, so an armor in its active phase is
        // always drawn as ACTIVE.
        boolean broken = !active && isBroken(armor);
        FrostMirrorArmorVisualRenderer.Phase phase = active
                ? FrostMirrorArmorVisualRenderer.Phase.ACTIVE
                : broken ? FrostMirrorArmorVisualRenderer.Phase.BROKEN
                : FrostMirrorArmorVisualRenderer.Phase.EXPIRED;
        // A broken armor ignores its owner's freeze state, because it no longer follows the owner.
        boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(armor)
                || (!broken && owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner));
        // A zero partial tick stops the position, yaw and ages between ticks while frozen.
        float animationPartial = frozen ? 0.0F : partialTick;
        // While intact and with an owner present, the visual sits on the owner and takes the
        // owner's velocity; otherwise it stays at the armor with zero velocity.
        boolean followOwner = !broken && owner != null;
        Vec3 position = followOwner
                ? interpolatedPosition(owner, animationPartial)
                : interpolatedPosition(armor, animationPartial);
        Vec3 velocity = followOwner ? owner.m_20184_() : Vec3.f_82478_;
        // Without an owner, a 0.6 by 1.8 size is used.
        float ownerWidth = owner == null ? 0.6F : owner.m_20205_();
        float ownerHeight = owner == null ? 1.8F : owner.m_20206_();
        float yaw;
        if (followOwner && owner instanceof LivingEntity living) {
            yaw = Mth.m_14189_(animationPartial, living.f_20884_, living.f_20883_);
        } else if (followOwner) {
            yaw = Mth.m_14189_(animationPartial, owner.f_19859_, owner.m_146908_());
        } else {
            yaw = Mth.m_14189_(animationPartial, armor.f_19859_, armor.m_146908_());
        }
        float radians = yaw * ((float) Math.PI / 180.0F);
        // Built from the yaw in radians with y set to 0, so the forward vector always lies in the
        // horizontal plane.
        Vec3 bodyForward = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        int seed = armor.getVisualSeed();
        // A zero seed or an owner id of 0 or less means there is nothing to draw, so null is
        // returned.
        if (seed == 0 || armor.getOwnerId() <= 0) {
            return null;
        }
        // The partial tick goes to activeAge while active and to releaseAge afterwards, so only
        // the running clock moves smoothly.
        float activeAge = armor.getActiveAge() + (active ? animationPartial : 0.0F);
        float releaseAge = armor.getReleaseAge() + (active ? 0.0F : animationPartial);
        // The remaining absorption over 60 is passed to m_14036_ with bounds 0 and 1; for example,
        // 30 remaining gives 0.5.
        float damagePool = Mth.m_14036_(armor.getRemainingAbsorption() / SPEC_ABSORPTION_POOL, 0.0F, 1.0F);
        return new FrostMirrorArmorVisualRenderer.Facts(
                armor.m_19879_(), armor.getOwnerId(), position, velocity, bodyForward,
                ownerWidth, ownerHeight, activeAge, releaseAge, damagePool,
                armor.getLastHitActiveAge(), armor.getHitSequence(), seed, phase);
    }

    private static boolean isBroken(FrostMirrorArmorEntity armor) {
        // String.valueOf turns a null reason into "null", which contains none of the three
        // markers, so the armor counts as not broken.
        String reason = String.valueOf(armor.getReleaseReason());
        return reason.contains("BROKEN") || reason.contains("SHATTER") || reason.contains("DEPLETED");
    }

    /**
     * An active-phase armor owned by the id wins at once; otherwise the one with the largest
     * m_19879_ among the rest is chosen, or null if none match.
     */
    private static FrostMirrorArmorEntity visualForOwner(int ownerId) {
        FrostMirrorArmorEntity best = null;
        for (FrostMirrorArmorEntity armor : ACTIVE_VISUALS) {
            if (armor.getOwnerId() != ownerId || armor.m_213877_()) {
                continue;
            }
            if (armor.isActivePhase()) {
                return armor;
            }
            if (best == null || armor.m_19879_() > best.m_19879_()) {
                best = armor;
            }
        }
        return best;
    }

    private static void queueBreakFlash(FrostMirrorArmorEntity armor) {
        // Queues only in the first tick or two after a break (releaseAge 0 or 1), and only once
        // per armor.
        if (!isBroken(armor) || armor.getReleaseAge() > 1
                || FLASHED_BREAK_IDS.contains(armor.m_19879_())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the player who owns the armor gets the screen flash.
        if (minecraft.f_91074_ == null
                || minecraft.f_91074_.m_19879_() != armor.getOwnerId()) {
            return;
        }
        FLASHED_BREAK_IDS.add(armor.m_19879_());
        localBreakFlashPending = true;
        localBreakFlashOwnerId = armor.getOwnerId();
    }

    private static void renderOverlay(GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // When any guard condition fails, the pending flash is dropped rather than kept for later.
        if (level == null || minecraft.f_91074_ == null
                || minecraft.m_91288_() != minecraft.f_91074_
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || minecraft.f_91066_.f_92062_) {
            localBreakFlashPending = false;
            localBreakFlashOwnerId = -1;
            return;
        }

        if (localBreakFlashPending && minecraft.f_91074_.m_19879_() == localBreakFlashOwnerId) {
            // Fills the whole screen once with the flash colour, then clears the flag so the flash
            // lasts a single frame.
            graphics.m_280509_(0, 0, width, height, (BREAK_FLASH_ALPHA << 24) | BREAK_FLASH_RGB);
            localBreakFlashPending = false;
            localBreakFlashOwnerId = -1;
        }

        FrostMirrorArmorEntity armor = visualForOwner(minecraft.f_91074_.m_19879_());
        // The frost edge is drawn only while the player's armor is in its active phase.
        if (armor == null || !armor.isActivePhase()) {
            return;
        }
        boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(armor)
                || TimeStasisClientEffects.isEntityVisuallyFrozen(minecraft.f_91074_);
        float age = armor.getActiveAge() + (frozen ? 0.0F : partialTick);
        // The sine term varies between -1 and 1, so pulse ranges from 0.60 to 0.80 and 72 times
        // pulse rounds to between 43 and 58 before the m_14045_ call with 24 and 76.
        float pulse = 0.70F + Mth.m_14031_(age * 0.13F + armor.getVisualSeed() * 0.001F) * 0.10F;
        int edgeAlpha = Mth.m_14045_(Math.round(72.0F * pulse), 24, 76);
        int color = (edgeAlpha << 24) | 0xD8F7FF;
        // The core is 28 alpha stronger than the edge, for example 43 gives 71, passed to m_14045_
        // with 0 and 112.
        int coreAlpha = Mth.m_14045_(edgeAlpha + 28, 0, 112);
        int coreColor = (coreAlpha << 24) | 0xF7FEFF;
        // Because the seed is mixed with a value taken from age divided by 3, the shard pattern
        // changes as age advances.
        drawEdgeFrost(graphics, width, height, color, coreColor, armor.getVisualSeed() ^ Mth.m_14143_(age / 3.0F));
    }

    private static void drawEdgeFrost(GuiGraphics graphics, int width, int height,
            int color, int coreColor, int seed) {
        // On a 1920 by 1080 screen, width / 6 is 320, so depth is 116, and spacing is 135. A
        // 90-pixel-wide screen gets the minimum depth of 18.
        int depth = Math.max(18, Math.min(width / 6, 116));
        int spacing = Math.max(22, height / 8);
        // side -1 draws shards on the left edge and side 1 on the right, with seven shards on each
        // side.
        for (int side = -1; side <= 1; side += 2) {
            for (int shard = 0; shard < 7; shard++) {
                int hash = mix32(seed ^ (shard * 0x45D9F3B) ^ (side < 0 ? 0x31 : 0x73));
                // Each shard is offset 0 to 15 pixels below its slot. Its length is 52 to 83
                // percent of depth, for example 60 to 96 when depth is 116, and its thickness is 3
                // to 6.
                int y = 22 + shard * spacing + (hash & 0x0F);
                int length = depth * (52 + ((hash >>> 8) & 0x1F)) / 100;
                int thickness = 3 + ((hash >>> 14) & 0x3);
                // Four segments step inward by a quarter of the length and down by 3 pixels. Steps
                // 2 and 3 are one pixel thinner, and the outermost step uses the core colour.
                for (int step = 0; step < 4; step++) {
                    int inset = step * length / 4;
                    int segmentThickness = Math.max(1, thickness - step / 2);
                    // On the right side the segment's own width is subtracted so the shard grows
                    // inward from the screen edge.
                    int x0 = side < 0 ? inset : width - inset - segmentThickness;
                    graphics.m_280509_(x0, y + step * 3, x0 + segmentThickness,
                            Math.min(height, y + 18 + step * 3), step == 0 ? coreColor : color);
                }
            }
        }
        // Two strips, 2 pixels tall, in the top corners; at a width of 1920 each is 88 pixels
        // wide.
        int topFrost = Math.max(28, Math.min(width / 9, 88));
        graphics.m_280509_(0, 0, topFrost, 2, coreColor);
        graphics.m_280509_(width - topFrost, 0, width, 2, coreColor);
    }

    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        // Each axis is interpolated by partialTick between the entity's stored previous coordinate
        // and its current one.
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }

    private static FrostMirrorArmorVisualRenderer.View view(Minecraft minecraft, Camera camera) {
        Vec3 back = toVec3(camera.m_253058_()).m_82541_();
        // The camera's second axis is negated before normalising, so the View gets the right-hand
        // direction the renderer expects.
        Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
        Vec3 up = toVec3(camera.m_253028_()).m_82541_();
        boolean firstPerson = minecraft.f_91074_ != null
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        // -1 stands for no local player.
        int playerId = minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_();
        return new FrostMirrorArmorVisualRenderer.View(camera.m_90583_(), back, right, up, firstPerson, playerId);
    }

    private static Vec3 toVec3(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * The first level seen is adopted without clearing; any later, different level wipes all
     * tracked state before it is adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
            return;
        }
        if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_VISUALS.clear();
        FLASHED_BREAK_IDS.clear();
        // Setting currentLevel to null makes the next ensureLevel adopt its level without clearing
        // again.
        currentLevel = null;
        localBreakFlashPending = false;
        localBreakFlashOwnerId = -1;
    }

    private static int mix32(int value) {
        // Xor-shift and multiply rounds spread the bits of the input, so the same seed always
        // yields the same shard layout and nearby seeds yield different ones.
        int x = value;
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x;
    }

    /**
     * Pairs a visual's Facts with its distance detail level, where 0 is the nearest and most
     * detailed and 2 the farthest.
     */
    private record WorldFrame(FrostMirrorArmorVisualRenderer.Facts facts, int lod) {
    }
}
