/*
 * Draws the blood-domain formation around its entity from a single shared atlas texture, choosing
 * a path by state: an active timeline, or one of three short release animations.
 * renderAfterTranslucent is the entry point; the renderer's regular entity pass draws nothing.
 * Every active and release path builds its pieces from the same helpers: each piece is placed
 * inside a paired pose-stack call, then drawn as a textured square through drawRegionTinted.
 * Placement, size, glyph choice and timing come from hash01 over the entity's visual seed, so the
 * layout repeats identically every frame. Ages are tick counts plus partial tick, which keeps
 * motion continuous between ticks.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.util.HeavenRefiningBloodAmbientGlyphRules;
import com.teldavo.cultivation.util.HeavenRefiningBloodFormationVisualRules;
import com.teldavo.cultivation.util.HeavenRefiningBloodGlyphRainRules;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class HeavenRefiningBloodFormationRenderer
        extends EntityRenderer<SeaOfOverwhelmingBloodEntity> {
    /**
     * Number of drifting motes in the active and finale states, and also the number of glyphs in
     * the opening character rain.
     */
    public static final int ACTIVE_MOTE_COUNT = 40;
    /**
     * Number of splatter fragments thrown out when the formation is broken or drawn inward when it
     * is cancelled.
     */
    public static final int RELEASE_FRAGMENT_COUNT = 24;
    /**
     * Ticks between milestone characters; renderMilestoneCharacter shows one after each full
     * multiple of this, from the first to the fifth.
     */
    private static final int MILESTONE_TICKS = 1_020;
    private static final ResourceLocation FORMATION_ATLAS = texture("blood11_formation_atlas.png");
    /**
     * Pixel width and height of the atlas; every UV below is a pixel coordinate divided by this,
     * so one 128-pixel glyph cell spans 0.0625 in UV.
     */
    private static final float ATLAS_SIZE = 2048.0F;

    public HeavenRefiningBloodFormationRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            @NotNull SeaOfOverwhelmingBloodEntity entity,
            float yaw,
            float partialTick,
            @NotNull PoseStack pose,
            @NotNull MultiBufferSource buffers,
            int packedLight
    ) {
        // Drawing happens in renderAfterTranslucent.
    }

    /**
     * Picks exactly one animation: the active timeline while the entity is active, otherwise the
     * animation matching its release reason; any other reason draws nothing.
     */
    public void renderAfterTranslucent(
            @NotNull SeaOfOverwhelmingBloodEntity entity,
            float partialTick,
            @NotNull PoseStack pose,
            @NotNull MultiBufferSource buffers
    ) {
        if (entity.isActivePhase()) {
            renderActive(entity, pose, buffers, partialTick);
        } else if (entity.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.BROKEN) {
            renderBroken(entity, pose, buffers, partialTick);
        } else if (entity.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.EXPIRED) {
            renderFinale(entity, pose, buffers, partialTick);
        } else if (entity.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.CANCELLED) {
            renderCancelled(entity, pose, buffers, partialTick);
        }
    }

    /**
     * Runs the active timeline. At a given age each layer is either skipped or drawn: splatters
     * before 12 ticks, ground from 8, the descending seal from 20 to 44, opening rain inside its
     * own window, and the mote and calligraphy layers only from 60. The shell, glyph rain and
     * boundary splash are always called and decide visibility themselves.
     */
    private void renderActive(
            SeaOfOverwhelmingBloodEntity entity,
            PoseStack pose,
            MultiBufferSource buffers,
            float partialTick
    ) {
        float age = entity.activeAge() + partialTick;
        float radius = 64.0F;
        float milestone = HeavenRefiningBloodShellRenderer.milestonePulse(age);
        VertexConsumer ink = buffers.m_6299_(
                RenderType.m_234338_(FORMATION_ATLAS));
        if (age < 12.0F) renderOpeningSplatters(entity, pose, ink, age);
        if (age >= 8.0F) {
            // The ground grows over 28 ticks after it appears: at age 22 the input is 0.5, so the
            // smoothstep gives 0.5 and the ground radius is 32 of the full 64.
            float groundGrowth = smooth((age - 8.0F) / 28.0F);
            renderGround(pose, ink, radius * groundGrowth,
                    0.78F + milestone * 0.22F, age);
        }
        if (age >= 20.0F && age < 44.0F) {
            float seal = smooth((age - 20.0F) / 24.0F);
            renderArraySeal(pose, ink, seal);
        }
        // The shell receives the camera position and the entity's interpolated position, in
        // addition to the same radius and age used by the other layers.
        HeavenRefiningBloodShellRenderer.renderActive(pose, buffers, radius, age,
                f_114476_.f_114358_.m_90583_(), entity.m_20318_(partialTick));
        renderOpeningCharacterRain(entity, pose, ink, age);
        if (age >= 60.0F) {
            renderMotes(entity, pose, ink, age, 1.0F, ACTIVE_MOTE_COUNT);
            renderLivingCalligraphy(entity, pose, ink, age, partialTick);
            renderAmbientCalligraphy(entity, pose, ink, age);
            renderMilestoneCharacter(pose, ink, age);
        }
        renderGlyphRain(entity, pose, ink, age, partialTick);
        renderBoundarySplash(entity, pose, ink, age);
    }

    /**
     * Three opening splatters fade out over the first 12 ticks; each sits 5 to 18 blocks from the
     * centre at a hashed angle, with a size from 8 to 16 and its index as the splatter frame.
     */
    private static void renderOpeningSplatters(
            SeaOfOverwhelmingBloodEntity entity,
            PoseStack pose,
            VertexConsumer ink,
            float age
    ) {
        float alpha = 1.0F - smooth(age / 12.0F);
        for (int i = 0; i < 3; i++) {
            double angle = hash01(entity.visualSeed(), i, 7) * Math.PI * 2.0;
            double distance = 5.0 + hash01(entity.visualSeed(), i, 11) * 13.0;
            pose.m_85836_();
            pose.m_85837_(
                    Math.cos(angle) * distance,
                    0.08,
                    Math.sin(angle) * distance
            );
            // The -90 degree turn about the X axis lays the vertical quad flat on the ground; the
            // same turn is used for every floor decal in this class.
            pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            float scale = 8.0F + (float) hash01(entity.visualSeed(), i, 17) * 8.0F;
            pose.m_85841_(scale, scale, scale);
            drawSplatterQuad(pose, ink, i, alpha);
            pose.m_85849_();
        }
    }

    /**
     * Animates the opening seal. An upright seal glyph drops from 26 blocks to 1.8 while its scale
     * multiplier shrinks from 8 to 1, and a flat ripple underneath spreads from 18 to 52 blocks as
     * it fades. At progress 0.5, for example, the seal is at 13.9 blocks with scale 31.5, and the
     * ripple has size 35 and alpha 0.21.
     */
    private void renderArraySeal(PoseStack pose, VertexConsumer ink, float progress) {
        pose.m_85836_();
        pose.m_85837_(0.0, Mth.m_14179_(progress, 26.0F, 1.8F), 0.0);
        pose.m_252781_(f_114476_.m_253208_());
        float scale = 7.0F * Mth.m_14179_(progress, 8.0F, 1.0F);
        pose.m_85841_(scale, scale, scale);
        drawGlyph(pose, ink, 1, 1, 0.96F, HeavenRefiningBloodFormationVisualRules.DIM);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0.0, 0.1, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        float ripple = 18.0F + progress * 34.0F;
        pose.m_85841_(ripple, ripple, ripple);
        drawGlyph(pose, ink, 1, 0, 0.42F * (1.0F - progress),
                HeavenRefiningBloodFormationVisualRules.DIM);
        pose.m_85849_();
    }

    /**
     * Draws count motes that fall steadily and wrap around. Each has a fixed hashed angle, a
     * distance of 4 to 58 blocks, a start height and a fall speed of 0.018 to 0.040 blocks per
     * tick.
     */
    private void renderMotes(
            SeaOfOverwhelmingBloodEntity entity,
            PoseStack pose,
            VertexConsumer ink,
            float age,
            float alpha,
            int count
    ) {
        for (int i = 0; i < count; i++) {
            double angle = hash01(entity.visualSeed(), i, 23) * Math.PI * 2.0;
            double distance = 4.0 + hash01(entity.visualSeed(), i, 29) * 54.0;
            double baseY = 2.0 + hash01(entity.visualSeed(), i, 31) * 52.0;
            // Fall distance wraps every 54 blocks so the mote loops forever instead of sinking
            // away.
            double fall = (age * (0.018 + hash01(entity.visualSeed(), i, 37) * 0.022))
                    % 54.0;
            pose.m_85836_();
            pose.m_85837_(
                    Math.cos(angle) * distance,
                    2.0 + ((baseY - fall + 54.0) % 54.0),
                    Math.sin(angle) * distance
            );
            pose.m_252781_(f_114476_.m_253208_());
            float scale = 0.22F + (float) hash01(entity.visualSeed(), i, 41) * 0.34F;
            pose.m_85841_(scale, scale * 2.2F, scale);
            drawMoteQuad(pose, ink, alpha);
            pose.m_85849_();
        }
    }

    /**
     * Shows a large glyph for the first 40 ticks after each 1020-tick milestone, for milestones 1
     * through 5 only, using glyph columns 10 to 14. Example: at age 2060, completed is 2 and local
     * is 20, so the pulse is sin(pi/2) = 1, the scale is 18, and column 11 is drawn at full 0.96
     * alpha.
     */
    private void renderMilestoneCharacter(PoseStack pose, VertexConsumer ink, float age) {
        int completed = Mth.m_14143_(age / MILESTONE_TICKS);
        if (completed < 1 || completed > 5) return;
        float local = age - completed * MILESTONE_TICKS;
        if (local < 0.0F || local >= 40.0F) return;
        float pulse = Mth.m_14031_((float) Math.PI * local / 40.0F);
        pose.m_85836_();
        pose.m_85837_(0.0, 12.0, 0.0);
        pose.m_252781_(f_114476_.m_253208_());
        float scale = 13.0F + pulse * 5.0F;
        pose.m_85841_(scale, scale, scale);
        drawGlyph(pose, ink, 9 + completed, 1, 0.96F * pulse,
                HeavenRefiningBloodFormationVisualRules.DIM);
        pose.m_85849_();
    }

    /**
     * Draws two counter-rotating ground rings and the centre blood mark. The outer ring spans
     * twice the radius and turns backwards once every 800 ticks; the inner ring spans 1.12 times
     * the radius and turns forwards once every 640 ticks.
     */
    private static void renderGround(
            PoseStack pose,
            VertexConsumer ink,
            float radius,
            float alpha,
            float age
    ) {
        float outerRotation = -(age * 360.0F / 800.0F);
        float innerRotation = age * 360.0F / 640.0F;
        pose.m_85836_();
        // The rings and centre layers sit at slightly different small heights (0.06, 0.075, 0.092,
        // 0.098), so these coplanar flat layers stay in a fixed order instead of overlapping at
        // the same depth.
        pose.m_85837_(0.0, 0.06, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(outerRotation));
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        pose.m_85841_(radius * 2.0F, radius * 2.0F, radius * 2.0F);
        drawGroundQuad(pose, ink, alpha * 0.82F,
                HeavenRefiningBloodFormationVisualRules.DIM);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0.0, 0.075, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(innerRotation));
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        pose.m_85841_(radius * 1.12F, radius * 1.12F, radius * 1.12F);
        drawGroundQuad(pose, ink, alpha, HeavenRefiningBloodFormationVisualRules.DIM);
        pose.m_85849_();

        renderStaticCenterBlood(pose, ink, radius, alpha);
    }

    /**
     * Draws the centre mark as a faint larger glow from row 0 under a solid row-1 glyph, with both
     * taken from the configured centre column.
     */
    private static void renderStaticCenterBlood(
            PoseStack pose,
            VertexConsumer ink,
            float radius,
            float alpha
    ) {
        pose.m_85836_();
        pose.m_85837_(0.0, 0.092, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        // The size has a floor of 3.8 so the mark stays visible while the ground is still growing.
        // At the full radius of 64, 64 * 0.19 = 12.16 is used instead, before the configured
        // multiplier is applied.
        float scale = Math.max(3.8F, radius * 0.19F) * HeavenRefiningBloodFormationVisualRules.CENTER_BLOOD_SCALE_MULTIPLIER;
        pose.m_85841_(scale * 1.12F, scale * 1.12F, scale * 1.12F);
        drawGlyph(pose, ink, HeavenRefiningBloodFormationVisualRules.CENTER_BLOOD_GLYPH_COLUMN, 0, alpha * 0.18F,
                HeavenRefiningBloodFormationVisualRules.FULL);
        pose.m_85849_();
        pose.m_85836_();
        pose.m_85837_(0.0, 0.098, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        pose.m_85841_(scale, scale, scale);
        drawGlyph(pose, ink, HeavenRefiningBloodFormationVisualRules.CENTER_BLOOD_GLYPH_COLUMN, 1, alpha * 0.9F,
                HeavenRefiningBloodFormationVisualRules.FULL);
        pose.m_85849_();
    }

    /**
     * Runs glyphs down the bodies of nearby living entities that the visual rules accept as
     * targets, judged by comparing each candidate's UUID with the owner's. The total number of
     * glyphs is capped by the global calligraphy budget, and each target gets at most two slots.
     */
    private void renderLivingCalligraphy(
            SeaOfOverwhelmingBloodEntity formation,
            PoseStack pose,
            VertexConsumer ink,
            float age,
            float partialTick
    ) {
        double radius = 64.0;
        // The box query is only a coarse first cut; the filter then keeps candidates that are
        // alive, not removed, accepted by the rules and within a true 64-block sphere, compared as
        // squared distances.
        AABB bounds = new AABB(formation.center(), formation.center()).m_82400_(radius);
        List<LivingEntity> living = formation.m_9236_().m_6443_(
                LivingEntity.class,
                bounds,
                candidate -> candidate.m_6084_()
                        && !candidate.m_213877_()
                        && HeavenRefiningBloodFormationVisualRules.isCalligraphyTarget(
                                candidate.m_20148_(), formation.ownerUuid())
                        && candidate.m_20182_().m_82557_(formation.center())
                                <= radius * radius);
        // The query result is sorted by entity id so the rotation below walks a stable order from
        // frame to frame.
        living.sort(Comparator.comparingInt(Entity::m_19879_));
        if (living.isEmpty()) return;
        int budget = HeavenRefiningBloodFormationVisualRules.GLOBAL_CALLIGRAPHY_BUDGET;
        // The first target served shifts by one every 68 ticks, so when the budget is smaller than
        // the crowd, different entities take turns receiving glyphs.
        int start = Math.floorMod(Mth.m_14143_(age / 68.0F), living.size());
        for (int offset = 0; offset < living.size() && budget > 0; offset++) {
            LivingEntity target = living.get((start + offset) % living.size());
            for (int slot = 0; slot < 2 && budget > 0; slot++) {
                // Each target and slot gets its own hashed phase offset between 0 and 67 ticks, so
                // the two slots and the different targets do not start their cycles together.
                int phase = (int) (hash01(formation.visualSeed() ^ target.m_19879_(), slot, 71) * 68.0);
                float shifted = age + phase;
                int cycle = Mth.m_14143_(shifted / 68.0F);
                float local = shifted - cycle * 68;
                // A glyph is visible only in the first 48 ticks of its 68-tick cycle; skipped
                // slots use continue, which jumps past the budget decrement, so they don't use up
                // budget.
                if (local >= 48.0F) continue;
                float progress = local / 48.0F;
                // The glyph fades in over 5 ticks and out over the last 11. At local 2 the alpha
                // is 0.4; at local 40 it is min(1, 8/11), about 0.73.
                float alpha = Math.min(1.0F, local / 5.0F)
                        * Math.min(1.0F, (48.0F - local) / 11.0F);
                Vec3 targetPosition = target.m_20318_(partialTick).m_82546_(formation.center());
                // The sideways offset changes every cycle because the salt includes the cycle
                // number; its width is at least 0.45 blocks or 0.9 times the target's width.
                double lateral = (hash01(formation.visualSeed() ^ target.m_19879_(), slot, cycle + 73) - 0.5)
                        * Math.max(0.45, target.m_20205_() * 0.9);
                // The glyph descends from 0.42 blocks above the target's height to 0.53 blocks
                // below its feet. At progress 1 the result is h + 0.42 - (h + 0.95) = -0.53,
                // whatever the height.
                double y = target.m_20206_() + 0.42 - progress * (target.m_20206_() + 0.95);
                pose.m_85836_();
                pose.m_85837_(targetPosition.f_82479_ + lateral, targetPosition.f_82480_ + y,
                        targetPosition.f_82481_ - lateral * 0.35);
                pose.m_252781_(f_114476_.m_253208_());
                float scale = 0.72F + (float) hash01(formation.visualSeed(), target.m_19879_(), slot + 79) * 0.26F;
                pose.m_85841_(scale, scale, scale);
                // XOR-ing the cycle into the seed gives each cycle a new glyph, drawn from columns
                // 0 to 9.
                int column = (int) (hash01(formation.visualSeed() ^ cycle, target.m_19879_(),
                        slot + 83) * 10.0);
                drawDescendingGlyphLayers(pose, ink, column, alpha * 0.92F,
                        HeavenRefiningBloodFormationVisualRules.DIM);
                pose.m_85849_();
                budget--;
            }
        }
    }

    /**
     * Draws ambient glyphs for the current wave and the previous one, so the glyphs of a finished
     * wave can play out while the next wave starts. Both waves together are capped at 8 glyphs.
     * Timing, placement, alpha and glyph choice all come from the ambient rules; this method only
     * sets the size and draws.
     */
    private void renderAmbientCalligraphy(
            SeaOfOverwhelmingBloodEntity formation,
            PoseStack pose,
            VertexConsumer ink,
            float age
    ) {
        int wave = HeavenRefiningBloodAmbientGlyphRules.waveIndex(age);
        // A negative wave index means no wave has begun yet.
        if (wave < 0) return;
        int first = Math.max(0, wave - 1);
        int budget = 8;
        for (int waveIndex = first; waveIndex <= wave && budget > 0; waveIndex++) {
            // The count is clamped to the budget left over after the previous wave; slots outside
            // their 78-tick life skip the decrement and so leave budget free.
            int count = Math.min(budget,
                    HeavenRefiningBloodAmbientGlyphRules.glyphCount(formation.visualSeed(), waveIndex));
            for (int slot = 0; slot < count; slot++) {
                float local = age - HeavenRefiningBloodAmbientGlyphRules.waveStartAge(waveIndex)
                        - HeavenRefiningBloodAmbientGlyphRules.birthOffsetTicks(slot);
                if (local < 0.0F || local >= 78.0F) continue;
                Vec3 offset = HeavenRefiningBloodAmbientGlyphRules.position(
                        formation.visualSeed(), waveIndex, slot, 64.0, local);
                float alpha = HeavenRefiningBloodAmbientGlyphRules.alpha(local);
                pose.m_85836_();
                pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
                pose.m_252781_(f_114476_.m_253208_());
                float scale = 0.78F + (float) hash01(formation.visualSeed(),
                        waveIndex * 7 + slot, 149) * 0.22F;
                pose.m_85841_(scale, scale, scale);
                int column = HeavenRefiningBloodAmbientGlyphRules.glyphColumn(
                        formation.visualSeed(), waveIndex, slot);
                drawDescendingGlyphLayers(pose, ink, column, alpha,
                        HeavenRefiningBloodFormationVisualRules.DIM);
                pose.m_85849_();
                // In the last 8 of a glyph's 78 ticks, three small dots scatter outward near the
                // ground from its horizontal position. Example: at local 74 the scatter is 0.5, so
                // the dots are 0.45 blocks out with alpha 0.275.
                float scatterStart = 70.0F;
                if (local >= scatterStart) {
                    float scatter = (local - scatterStart) / 8.0F;
                    float scatterAlpha = 1.0F - scatter;
                    for (int dot = 0; dot < 3; dot++) {
                        double angle = hash01(formation.visualSeed() ^ waveIndex,
                                slot * 3 + dot, 151) * Math.PI * 2.0;
                        pose.m_85836_();
                        pose.m_85837_(offset.f_82479_ + Math.cos(angle) * scatter * 0.9,
                                0.18 + dot * 0.08,
                                offset.f_82481_ + Math.sin(angle) * scatter * 0.9);
                        pose.m_252781_(f_114476_.m_253208_());
                        pose.m_85841_(0.1F, 0.18F, 0.1F);
                        drawMoteQuad(pose, ink, scatterAlpha * 0.55F);
                        pose.m_85849_();
                    }
                }
                budget--;
            }
        }
    }

    /**
     * Plays the opening burst of character rain. Each of the 40 glyphs is born at tick 10, 11 or
     * 12 and lives for a lifetime supplied by the rules. Its alpha follows sin(pi * progress),
     * peaking at half its life. Nothing is drawn from age 60 onward, the age at which the steady
     * mote and calligraphy layers begin.
     */
    private void renderOpeningCharacterRain(
            SeaOfOverwhelmingBloodEntity formation,
            PoseStack pose,
            VertexConsumer ink,
            float age
    ) {
        if (age < 0.0F || age >= 60.0F) return;
        for (int i = 0; i < ACTIVE_MOTE_COUNT; i++) {
            // The hash is below 1, so hash * 3 truncates to 0, 1 or 2.
            int birth = 10 + (int) (hash01(formation.visualSeed(), i, 89) * 3.0);
            int lifetime = HeavenRefiningBloodFormationVisualRules.openingRainLifetime(formation.visualSeed(), i);
            float local = age - birth;
            if (local < 0.0F || local >= lifetime) continue;
            float progress = local / lifetime;
            double angle = hash01(formation.visualSeed(), i, 97) * Math.PI * 2.0;
            double distance = 5.0 + hash01(formation.visualSeed(), i, 101) * 54.0;
            double y = 2.0 + hash01(formation.visualSeed(), i, 103) * 48.0;
            pose.m_85836_();
            pose.m_85837_(Math.cos(angle) * distance, y, Math.sin(angle) * distance);
            pose.m_252781_(f_114476_.m_253208_());
            float scale = 0.58F + (float) hash01(formation.visualSeed(), i, 107) * 0.82F;
            pose.m_85841_(scale, scale, scale);
            float alpha = Mth.m_14031_((float) Math.PI * progress);
            int column = (int) (hash01(formation.visualSeed(), i, 109) * 10.0);
            drawDescendingGlyphLayers(pose, ink, column, alpha,
                    HeavenRefiningBloodFormationVisualRules.DIM);
            pose.m_85849_();
        }
    }

    /**
     * Draws the targeted glyph rain from the facts the entity carries, unpacked again each frame.
     * For each fact the rules give a phase; pending and finished slots are skipped. The other
     * phases are a miss splash on the ground, a descending glyph, a bloom on hit, or a fading rise
     * afterwards.
     */
    private void renderGlyphRain(
            SeaOfOverwhelmingBloodEntity formation,
            PoseStack pose,
            VertexConsumer ink,
            float age,
            float partialTick
    ) {
        List<HeavenRefiningBloodGlyphRainRules.GlyphFact> facts =
                HeavenRefiningBloodGlyphRainRules.unpack(formation.glyphRainFacts());
        for (int slot = 0; slot < facts.size(); slot++) {
            HeavenRefiningBloodGlyphRainRules.GlyphFact fact = facts.get(slot);
            HeavenRefiningBloodGlyphRainRules.VisualPhase phase =
                    HeavenRefiningBloodGlyphRainRules.phase(fact, slot, age);
            if (phase == HeavenRefiningBloodGlyphRainRules.VisualPhase.PENDING
                    || phase == HeavenRefiningBloodGlyphRainRules.VisualPhase.DONE) {
                continue;
            }
            // If the outcome marks the target as lost, or the id no longer resolves to a living
            // entity, the glyph uses the fact's initial landing point with an assumed height of 1
            // block.
            LivingEntity target = fact.outcome()
                    == HeavenRefiningBloodGlyphRainRules.Outcome.LOST_TARGET
                    ? null
                    : formation.m_9236_().m_6815_(fact.targetEntityId()) instanceof
                            LivingEntity living ? living : null;
            Vec3 targetPosition = target == null
                    ? HeavenRefiningBloodGlyphRainRules.initialLanding(fact)
                    : target.m_20318_(partialTick);
            double targetHeight = target == null ? 1.0 : target.m_20206_();
            Vec3 glyph = HeavenRefiningBloodGlyphRainRules
                    .position(fact, slot, age, targetPosition, targetHeight)
                    .m_82546_(formation.center());
            // A miss leaves a splatter at the original landing point that grows by 0.12 per tick
            // from 1.1 and fades over 8 ticks after the resolve age.
            if (phase == HeavenRefiningBloodGlyphRainRules.VisualPhase.MISS_SPLASH) {
                Vec3 landing = HeavenRefiningBloodGlyphRainRules.initialLanding(fact)
                        .m_82546_(formation.center());
                pose.m_85836_();
                pose.m_85837_(landing.f_82479_, landing.f_82480_ + 0.05, landing.f_82481_);
                pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                float local = age - fact.resolvedAge();
                float scale = 1.1F + local * 0.12F;
                pose.m_85841_(scale, scale, scale);
                drawSplatterQuad(pose, ink, Math.floorMod(fact.glyphColumn(), 4),
                        1.0F - local / 8.0F);
                pose.m_85849_();
                continue;
            }
            pose.m_85836_();
            pose.m_85837_(glyph.f_82479_, glyph.f_82480_, glyph.f_82481_);
            pose.m_252781_(f_114476_.m_253208_());
            float resolvedLocal = Math.max(0.0F, age - fact.resolvedAge());
            float scale = 1.35F;
            float alpha;
            HeavenRefiningBloodFormationVisualRules.GlyphTint tint;
            // While descending, the tint blends from DIM to FULL as the descent progresses, and
            // the rules supply the alpha.
            if (phase == HeavenRefiningBloodGlyphRainRules.VisualPhase.DESCENDING) {
                float descent = HeavenRefiningBloodGlyphRainRules
                        .descentProgress(fact, slot, age);
                alpha = HeavenRefiningBloodGlyphRainRules
                        .descentAlpha(fact, slot, age);
                tint = HeavenRefiningBloodFormationVisualRules.lerpTint(
                        HeavenRefiningBloodFormationVisualRules.DIM,
                        HeavenRefiningBloodFormationVisualRules.FULL,
                        descent);
            } else if (phase == HeavenRefiningBloodGlyphRainRules.VisualPhase.HIT_BLOOM) {
                alpha = 1.0F;
                // The bloom lasts 4 ticks after resolving: the scale starts at 1.35 + 0.55 = 1.9
                // and shrinks back to 1.35.
                float bloom = 1.0F - resolvedLocal / 4.0F;
                scale += bloom * 0.55F;
                tint = HeavenRefiningBloodFormationVisualRules.FULL;
            } else {
                // After the bloom the glyph fades over 8 ticks, growing by 0.16 per tick. Because
                // the 0.1-per-tick lift is applied after the rotation, it moves along the glyph's
                // own up axis.
                float local = resolvedLocal - 4.0F;
                alpha = 1.0F - local / 8.0F;
                scale += local * 0.16F;
                pose.m_85837_(0.0, local * 0.1, 0.0);
                tint = HeavenRefiningBloodFormationVisualRules.FULL;
            }
            pose.m_85841_(scale, scale, scale);
            drawDescendingGlyphLayers(pose, ink, fact.glyphColumn(), alpha, tint);
            pose.m_85849_();
        }
    }

    /**
     * Shows a floor splatter for 10 ticks after the entity records a boundary impact. It grows
     * from scale 7 to 12 as it fades, and its frame is picked from the seed plus the impact age.
     */
    private static void renderBoundarySplash(
            SeaOfOverwhelmingBloodEntity entity,
            PoseStack pose,
            VertexConsumer ink,
            float age
    ) {
        float local = age - entity.boundaryImpactAge();
        if (local < 0.0F || local >= 10.0F) return;
        Vec3 offset = entity.boundaryImpactPosition().m_82546_(entity.center());
        pose.m_85836_();
        pose.m_85837_(offset.f_82479_, offset.f_82480_ + 0.08, offset.f_82481_);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        float scale = 7.0F + local * 0.5F;
        pose.m_85841_(scale, scale, scale);
        // floorMod keeps the frame in 0 to 3 even if the sum is negative or has overflowed.
        drawSplatterQuad(pose, ink, Math.floorMod(entity.visualSeed() + entity.boundaryImpactAge(), 4),
                1.0F - local / 10.0F);
        pose.m_85849_();
    }

    /**
     * Plays the 30-tick break animation. The ground keeps turning from its active angle, because
     * the active age is added to the release age, and fades out. Meanwhile 24 fragments fly
     * outward across a sphere starting at radius 64.
     */
    private static void renderBroken(
            SeaOfOverwhelmingBloodEntity entity,
            PoseStack pose,
            MultiBufferSource buffers,
            float partialTick
    ) {
        float age = entity.releaseAge() + partialTick;
        if (age >= 30.0F) return;
        float alpha = 1.0F - smooth(age / 30.0F);
        VertexConsumer ink = buffers.m_6299_(
                RenderType.m_234338_(FORMATION_ATLAS));
        renderGround(pose, ink, 64.0F, 0.68F * alpha, entity.activeAge() + age);
        for (int i = 0; i < RELEASE_FRAGMENT_COUNT; i++) {
            double azimuth = hash01(entity.visualSeed(), i, 47) * Math.PI * 2.0;
            // The elevation ranges from -90 to +90 degrees, so the fragments spread over the whole
            // sphere, above and below the centre.
            double elevation = (hash01(entity.visualSeed(), i, 53) - 0.5) * Math.PI;
            // Each fragment has its own outward speed of 0.35 to 1.35 blocks per tick; at age 20
            // the fragments lie between 71 and 91 blocks from the centre.
            double radius = 64.0 + age * (0.35 + hash01(entity.visualSeed(), i, 59));
            pose.m_85836_();
            pose.m_85837_(
                    Math.cos(azimuth) * Math.cos(elevation) * radius,
                    Math.sin(elevation) * radius,
                    Math.sin(azimuth) * Math.cos(elevation) * radius
            );
            pose.m_252781_(Axis.f_252436_.m_252977_((float) (age * 8.0 + i * 29.0)));
            pose.m_85841_(2.0F, 4.0F, 2.0F);
            drawSplatterQuad(pose, ink, Math.floorMod(i, 4), alpha);
            pose.m_85849_();
        }
    }

    /**
     * Plays the expiry finale in three stages. For ticks 0 to 30 the shell and ground collapse
     * while a central mote grows. For ticks 30 to 50 a large glyph flares and fades. For ticks 50
     * to 80 the motes fall at 2.8 times speed. After 80 nothing is drawn.
     */
    private void renderFinale(
            SeaOfOverwhelmingBloodEntity entity,
            PoseStack pose,
            MultiBufferSource buffers,
            float partialTick
    ) {
        float age = entity.releaseAge() + partialTick;
        VertexConsumer ink = buffers.m_6299_(
                RenderType.m_234338_(FORMATION_ATLAS));
        if (age < 30.0F) {
            float collapse = smooth(age / 30.0F);
            // The radius shrinks smoothly from 64 to 1; at age 15 the collapse is 0.5, so the
            // radius is 32.5.
            float radius = Mth.m_14179_(collapse, 64.0F, 1.0F);
            // Whether the camera is inside is decided by comparing squared distances, which avoids
            // a square root; the answer is passed on to the shell drawer.
            boolean cameraInside = f_114476_.f_114358_.m_90583_()
                    .m_82557_(entity.center()) < radius * radius;
            DomainSphereShellRenderer.renderFormation(pose, buffers,
                    HeavenRefiningBloodShellRenderer.texture(), radius,
                    HeavenRefiningBloodFormationVisualRules.shellFrame(
                            entity.activeAge() + age), 8,
                    age * 0.125F,
                    DomainSphereShellRenderer.Style.blood(0.18F * (1.0F - collapse), 0.0F),
                    cameraInside, 14, 36);
            renderGround(pose, ink, 64.0F, 0.75F * (1.0F - collapse),
                    entity.activeAge() + age);
            pose.m_85836_();
            pose.m_85837_(0.0, 5.0 - collapse * 3.0, 0.0);
            pose.m_252781_(f_114476_.m_253208_());
            pose.m_85841_(1.2F + collapse * 2.8F, 1.8F + collapse * 4.0F, 1.0F);
            drawMoteQuad(pose, ink, collapse);
            pose.m_85849_();
        } else if (age < 50.0F) {
            float hit = (age - 30.0F) / 20.0F;
            pose.m_85836_();
            pose.m_85837_(0.0, 11.0, 0.0);
            pose.m_252781_(f_114476_.m_253208_());
            // The glyph's scale follows a sine arc, from 19 up to 31 at age 40 and back down to 19
            // at 50, while its alpha smoothly drops to zero.
            float scale = 19.0F + Mth.m_14031_((float) Math.PI * hit) * 12.0F;
            pose.m_85841_(scale, scale, scale);
            drawGlyph(pose, ink, 3, 1, 1.0F - smooth(hit),
                    HeavenRefiningBloodFormationVisualRules.DIM);
            pose.m_85849_();
        } else if (age < 80.0F) {
            renderMotes(entity, pose, ink, age * 2.8F, 0.86F, ACTIVE_MOTE_COUNT);
        }
    }

    /**
     * Plays the 20-tick cancel animation. The shell and ground shrink by up to 22% (64 to 49.92)
     * as they fade. Fragments are drawn inward to 18% of their starting distance while their
     * hashed heights sink with the alpha.
     */
    private void renderCancelled(
            SeaOfOverwhelmingBloodEntity entity,
            PoseStack pose,
            MultiBufferSource buffers,
            float partialTick
    ) {
        float age = entity.releaseAge() + partialTick;
        float duration = 20.0F;
        if (age >= duration) return;
        float progress = smooth(age / duration);
        float alpha = 1.0F - progress;
        float radius = 64.0F * (1.0F - progress * 0.22F);
        boolean cameraInside = f_114476_.f_114358_.m_90583_()
                .m_82557_(entity.center()) < radius * radius;
        DomainSphereShellRenderer.renderFormation(pose, buffers,
                HeavenRefiningBloodShellRenderer.texture(), radius,
                HeavenRefiningBloodFormationVisualRules.shellFrame(
                        entity.activeAge() + age), HeavenRefiningBloodFormationVisualRules.SHELL_FRAME_COUNT,
                age * HeavenRefiningBloodFormationVisualRules.SHELL_VISUAL_SPEED,
                DomainSphereShellRenderer.Style.blood(0.20F * alpha, 0.0F),
                cameraInside, HeavenRefiningBloodFormationVisualRules.FORMATION_SHELL_LATITUDES, HeavenRefiningBloodFormationVisualRules.FORMATION_SHELL_LONGITUDES);
        VertexConsumer ink = buffers.m_6299_(RenderType.m_234338_(FORMATION_ATLAS));
        renderGround(pose, ink, radius, 0.72F * alpha, entity.activeAge() + age);
        for (int i = 0; i < RELEASE_FRAGMENT_COUNT; i++) {
            double angle = hash01(entity.visualSeed(), i, 113) * Math.PI * 2.0;
            double startRadius = 8.0 + hash01(entity.visualSeed(), i, 127) * 52.0;
            double inward = startRadius * (1.0 - progress * 0.82);
            pose.m_85836_();
            pose.m_85837_(
                    Math.cos(angle) * inward,
                    0.4 + hash01(entity.visualSeed(), i, 131) * 18.0 * alpha,
                    Math.sin(angle) * inward
            );
            pose.m_252781_(Axis.f_252436_.m_252977_((float) (i * 31.0 - age * 7.0)));
            pose.m_85841_(1.0F + progress, 2.4F + progress * 1.6F, 1.0F);
            drawSplatterQuad(pose, ink, Math.floorMod(i, 4), alpha * 0.78F);
            pose.m_85849_();
        }
    }

    /**
     * Draws the charging ring shown while channelling, separate from the entity. One glyph is
     * added every 20 charging ticks, up to 10, evenly spaced on a 3.2-block circle starting at -90
     * degrees. Glyph i always uses column i, and all glyphs face the given orientation.
     */
    public static void renderChannel(
            PoseStack pose,
            MultiBufferSource buffers,
            Quaternionf cameraOrientation,
            int chargingTicks,
            float partialTick
    ) {
        float age = Math.max(0.0F, chargingTicks + partialTick);
        VertexConsumer ink = buffers.m_6299_(RenderType.m_234338_(FORMATION_ATLAS));
        int visible = Mth.m_14045_(Mth.m_14143_(age / 20.0F), 0, 10);
        for (int i = 0; i < visible; i++) {
            double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / 10.0;
            pose.m_85836_();
            pose.m_85837_(Math.cos(angle) * 3.2, 0.25 + Math.sin(i * 1.7) * 0.18,
                    Math.sin(angle) * 3.2);
            pose.m_252781_(cameraOrientation);
            pose.m_85841_(1.55F, 1.55F, 1.55F);
            boolean newest = i == visible - 1;
            // Ticks since the newest glyph appeared; glyph k appears when age reaches 20 * (k +
            // 1). Example: at age 45 two glyphs show, local is 5, and the newest is drawn from row
            // 0 at alpha 0.82. Once the count is capped at 10, local only grows, so row 1 is used.
            float local = age - visible * 20.0F;
            int row = newest && local < 8.0F ? 0 : 1;
            float alpha = newest && row == 0 ? 0.62F + local * 0.04F : 0.96F;
            drawGlyph(pose, ink, i, row, alpha, HeavenRefiningBloodFormationVisualRules.DIM);
            pose.m_85849_();
        }
    }

    /**
     * Maps a column and row to one 128-pixel cell of the atlas and draws it as a unit square.
     */
    private static void drawGlyph(
            PoseStack pose,
            VertexConsumer ink,
            int column,
            int row,
            float alpha,
            HeavenRefiningBloodFormationVisualRules.GlyphTint tint
    ) {
        float cell = 128.0F / ATLAS_SIZE;
        drawRegionTinted(pose, ink, column * cell, row * cell,
                (column + 1) * cell, (row + 1) * cell, alpha,
                tint.red(), tint.green(), tint.blue());
    }

    /** Draws a faint enlarged glow copy of the glyph behind the solid one. */
    private static void drawDescendingGlyphLayers(
            PoseStack pose,
            VertexConsumer ink,
            int column,
            float solidAlpha,
            HeavenRefiningBloodFormationVisualRules.GlyphTint tint
    ) {
        // The glow alpha is capped at 0.22 so the enlarged backing layer stays faint even at full
        // solid alpha; it is drawn first so the solid glyph lands over it.
        float glowAlpha = Math.min(0.22F, solidAlpha * HeavenRefiningBloodFormationVisualRules.DESCENDING_GLYPH_GLOW_ALPHA_MULTIPLIER);
        drawGlyphScaled(pose, ink, column, 1, glowAlpha, tint, HeavenRefiningBloodFormationVisualRules.DESCENDING_GLYPH_GLOW_SCALE);
        drawGlyph(pose, ink, column, 1, solidAlpha, tint);
    }

    private static void drawGlyphScaled(
            PoseStack pose,
            VertexConsumer ink,
            int column,
            int row,
            float alpha,
            HeavenRefiningBloodFormationVisualRules.GlyphTint tint,
            float geometryScale
    ) {
        float cell = 128.0F / ATLAS_SIZE;
        drawRegionTinted(pose, ink, column * cell, row * cell,
                (column + 1) * cell, (row + 1) * cell, alpha,
                tint.red(), tint.green(), tint.blue(), geometryScale);
    }

    private static void drawGroundQuad(
            PoseStack pose,
            VertexConsumer ink,
            float alpha,
            HeavenRefiningBloodFormationVisualRules.GlyphTint tint
    ) {
        // The ground art is the 1024-pixel square from pixel (0, 256) to (1024, 1280) of the
        // 2048-pixel atlas.
        drawRegionTinted(pose, ink, 0.0F, 0.125F, 0.5F, 0.625F, alpha,
                tint.red(), tint.green(), tint.blue());
    }

    /**
     * Splatter frames are four 256-pixel cells in a row starting at pixel (1024, 256); floorMod
     * makes any frame number, including a negative one, wrap to 0 to 3.
     */
    private static void drawSplatterQuad(PoseStack pose, VertexConsumer ink, int frame, float alpha) {
        int safe = Math.floorMod(frame, 4);
        float u0 = (1_024.0F + safe * 256.0F) / ATLAS_SIZE;
        float u1 = (1_280.0F + safe * 256.0F) / ATLAS_SIZE;
        drawRegionTinted(pose, ink, u0, 256.0F / ATLAS_SIZE, u1, 512.0F / ATLAS_SIZE, alpha,
                1.0F, 1.0F, 1.0F);
    }

    private static void drawMoteQuad(PoseStack pose, VertexConsumer ink, float alpha) {
        drawRegionTinted(pose, ink, 1_024.0F / ATLAS_SIZE, 512.0F / ATLAS_SIZE,
                1_088.0F / ATLAS_SIZE, 576.0F / ATLAS_SIZE, alpha, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Convenience overload that draws at the unit size of 1.
     */
    private static void drawRegionTinted(
            PoseStack pose,
            VertexConsumer consumer,
            float u0,
            float v0,
            float u1,
            float v1,
            float alpha,
            float red,
            float green,
            float blue
    ) {
        drawRegionTinted(pose, consumer, u0, v0, u1, v1, alpha, red, green, blue, 1.0F);
    }

    /**
     * Emits one square of side geometryScale centred on the current pose origin in the local XY
     * plane at z = 0. The vertices run counter-clockwise from bottom-left, and the bottom vertices
     * use v1, so the texture is upright. Scaling and orientation come entirely from the pose set
     * up by the caller.
     */
    private static void drawRegionTinted(
            PoseStack pose,
            VertexConsumer consumer,
            float u0,
            float v0,
            float u1,
            float v1,
            float alpha,
            float red,
            float green,
            float blue,
            float geometryScale
    ) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        float half = geometryScale * 0.5F;
        vertex(consumer, matrix, normal, -half, -half, u0, v1, alpha, red, green, blue);
        vertex(consumer, matrix, normal, half, -half, u1, v1, alpha, red, green, blue);
        vertex(consumer, matrix, normal, half, half, u1, v0, alpha, red, green, blue);
        vertex(consumer, matrix, normal, -half, half, u0, v0, alpha, red, green, blue);
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float u,
            float v,
            float alpha
    ) {
        vertex(consumer, matrix, normal, x, y, u, v, alpha, 1.0F, 1.0F, 1.0F);
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float u,
            float v,
            float alpha,
            float red,
            float green,
            float blue
    ) {
        // Each vertex gets the tint and alpha, the default overlay, the constant light value
        // 0xF000F0, and a normal of +Z transformed by the pose's normal matrix.
        consumer.m_252986_(matrix, x, y, 0.0F)
                .m_85950_(red, green, blue, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    /**
     * Smoothstep 3t² - 2t³ on a value first clamped to 0..1: 0.25 gives 0.15625, 0.5 gives 0.5,
     * and any input at or beyond the ends gives exactly 0 or 1.
     */
    private static float smooth(float value) {
        float safe = Mth.m_14036_(value, 0.0F, 1.0F);
        return safe * safe * (3.0F - 2.0F * safe);
    }

    /**
     * Deterministic hash of seed, index and salt into [0, 1). The same inputs always give the same
     * value, so hashed layouts stay still between frames. Different salts give unrelated values
     * for the same index, which lets each attribute of an element vary independently.
     */
    private static double hash01(int seed, int index, int salt) {
        long value = seed * -7_046_029_254_386_353_131L
                + index * -4_658_895_280_553_007_687L + salt;
        value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
        value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
        value ^= value >>> 31;
        // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly, giving a value at
        // least 0 and strictly below 1.
        return (value >>> 11) * 0x1.0p-53;
    }

    private static ResourceLocation texture(String file) {
        return new ResourceLocation(
                "teldavo_cultivation",
                "textures/entity/spell/sea_of_overwhelming_blood/" + file
        );
    }

    /**
     * Culls against a cube of half-width 76 around the entity, wider than the 64-block formation
     * radius, so the formation is still drawn whenever part of it may be in view.
     */
    @Override
    public boolean m_5523_(
            @NotNull SeaOfOverwhelmingBloodEntity entity,
            @NotNull Frustum frustum,
            double x,
            double y,
            double z
    ) {
        double radius = 76.0;
        return frustum.m_113029_(new AABB(
                entity.m_20185_() - radius, entity.m_20186_() - radius, entity.m_20189_() - radius,
                entity.m_20185_() + radius, entity.m_20186_() + radius, entity.m_20189_() + radius));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(
            @NotNull SeaOfOverwhelmingBloodEntity entity
    ) {
        return FORMATION_ATLAS;
    }
}
