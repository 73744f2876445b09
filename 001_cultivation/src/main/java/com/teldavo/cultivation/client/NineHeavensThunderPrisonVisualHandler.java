/*
 * Each frame, after translucent blocks, gathers thunder prison domain and strike entities from the
 * client level and turns each visible one into a frame holding render facts, a detail level and a
 * squared distance. It then hands these frames to the visual renderer in a fixed series of passes.
 * Culling tests a padded box against the frustum and a squared distance cap, then keeps only the
 * nearest 8 domains and 32 strikes. A domain's frozen state reaches its strikes through a UUID set
 * that is filled before any strike is built. Within every pass, frames are drawn from farthest to
 * nearest.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.NineHeavensThunderPrisonVisualRenderer;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client bridge responsible for cheap bounds culling, detached per-entity LOD, and ordered GPU submission.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class NineHeavensThunderPrisonVisualHandler {
    /**
     * Margin added below and above a domain's vertical bounds and to the top of each strike's box,
     * so glow that reaches slightly past the shape is not culled early.
     */
    private static final double DOMAIN_CULL_PADDING = 0.75D;
    /**
     * Horizontal half-width of a strike's cull box, giving a 9.5-unit square footprint around the
     * locked position.
     */
    private static final double STRIKE_CULL_RADIUS = 4.75D;
    private NineHeavensThunderPrisonVisualHandler() {}
    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        // Every other stage of this event returns at once, so the effects are drawn exactly once
        // per frame, over translucent geometry.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) return;
        Camera camera = event.getCamera();
        SceneFrames scene = collectFrames(level, camera.m_90583_(), event.getFrustum(), event.getPartialTick());
        // With nothing left after culling, the pose and buffer work is skipped entirely.
        if (scene.domains().isEmpty() && scene.strikes().isEmpty()) return;
        renderScene(event, minecraft, camera, scene);
    }

    private static SceneFrames collectFrames(final ClientLevel level, final Vec3 cameraPosition, final Frustum frustum, final float partialTick) {
        List<NineHeavensThunderPrisonEntity> domainEntities = new ArrayList<>();
        List<NineHeavensThunderStrikeEntity> strikeEntities = new ArrayList<>();
        // Entities rejected by the first check are skipped; the rest are split by type so that all
        // domains are handled before any strike.
        for (Entity entity : level.m_104735_()) {
            if (entity.m_213877_()) continue;
            if (entity instanceof NineHeavensThunderPrisonEntity domain) domainEntities.add(domain);
            else if (entity instanceof NineHeavensThunderStrikeEntity strike) strikeEntities.add(strike);
        }
        // Built from every domain entity, including ones culled later, so a strike keeps its
        // domain's frozen state even when the domain itself is off screen.
        Set<UUID> frozenDomains = new HashSet<>();
        List<DomainFrame> domains = new ArrayList<>();
        for (NineHeavensThunderPrisonEntity domain : domainEntities) {
            if (domain.isVisuallyHeld() || TimeStasisClientEffects.isEntityVisuallyFrozen(domain)) frozenDomains.add(domain.m_20148_());
            DomainFrame frame = domainFrame(domain, cameraPosition, frustum, partialTick);
            if (frame != null) domains.add(frame);
        }
        List<StrikeFrame> strikes = new ArrayList<>();
        for (NineHeavensThunderStrikeEntity strike : strikeEntities) {
            StrikeFrame frame = strikeFrame(strike, cameraPosition, frustum, partialTick, frozenDomains);
            if (frame != null) strikes.add(frame);
        }
        // Sorted nearest first, with entity id breaking ties so two frames at equal distance keep
        // the same order from frame to frame.
        domains.sort(Comparator.comparingDouble(DomainFrame::distanceSqr).thenComparingInt(frame -> frame.facts().entityId()));
        strikes.sort(Comparator.comparingDouble(StrikeFrame::distanceSqr).thenComparingInt(frame -> frame.facts().entityId()));
        // Trimming after the sort drops the farthest entries; for example, 10 visible domains
        // leave the nearest 8.
        trim(domains, 8);
        trim(strikes, 32);
        return new SceneFrames(domains, strikes);
    }

    private static void renderScene(final RenderLevelStageEvent event, final Minecraft minecraft, final Camera camera, final SceneFrames scene) {
        List<DomainFrame> domains = scene.domains();
        List<StrikeFrame> strikes = scene.strikes();
        Vec3 cameraPosition = camera.m_90583_();
        NineHeavensThunderPrisonVisualRenderer.View view = view(minecraft, camera);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // The pose is pushed and then translated by the negated camera position, so facts given in
        // world coordinates render relative to the camera; the finally block pops it even if a
        // pass throws, keeping the stack balanced.
        pose.m_85836_();
        try {
            pose.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            Matrix3f normal = pose.m_85850_().m_252943_();
            // Columns, ground sparks and cage run before strike runes and impacts, and each pass
            // is ended for its own render type before the next one opens.
            renderColumnAndCagePasses(buffers, matrix, normal, domains, strikes, view);
            renderStrikePasses(buffers, matrix, normal, strikes, view);
        } finally {
            pose.m_85849_();
        }
    }

    private static void renderColumnAndCagePasses(final MultiBufferSource.BufferSource buffers, final Matrix4f matrix, final Matrix3f normal,
                                                  final List<DomainFrame> domains, final List<StrikeFrame> strikes,
                                                  final NineHeavensThunderPrisonVisualRenderer.View view) {
        // The column pass is shared by domains and strikes, so it runs when either list has
        // entries, even with no domains.
        if (!domains.isEmpty() || !strikes.isEmpty()) {
            VertexConsumer columns = buffers.m_6299_(NineHeavensThunderPrisonVisualRenderer.LIGHTNING_COLUMN_GLOW);
            renderColumnsFarToNear(columns, matrix, normal, domains, strikes, view);
            buffers.m_109912_(NineHeavensThunderPrisonVisualRenderer.LIGHTNING_COLUMN_GLOW);
        }
        if (domains.isEmpty()) return;
        VertexConsumer groundSparks = buffers.m_6299_(NineHeavensThunderPrisonVisualRenderer.IMPACT_GLOW);
        // Walking the nearest-first list backwards draws far domains before near ones, so nearer
        // translucent glow lands on top.
        for (int index = domains.size() - 1; index >= 0; index--) {
            DomainFrame frame = domains.get(index);
            NineHeavensThunderPrisonVisualRenderer.renderDomainGroundSparks(groundSparks, matrix, normal, frame.facts(), view, frame.lod());
        }
        buffers.m_109912_(NineHeavensThunderPrisonVisualRenderer.IMPACT_GLOW);
        // The cage and the ambient ionization write into the same consumer, interleaved per domain
        // in far-to-near order.
        VertexConsumer cage = buffers.m_6299_(NineHeavensThunderPrisonVisualRenderer.PRISON_CAGE_GLOW);
        for (int index = domains.size() - 1; index >= 0; index--) {
            DomainFrame frame = domains.get(index);
            NineHeavensThunderPrisonVisualRenderer.renderPrisonCage(cage, matrix, normal, frame.facts(), view, frame.lod());
            NineHeavensThunderPrisonVisualRenderer.renderAmbientIonization(cage, matrix, normal, frame.facts(), view, frame.lod());
        }
        buffers.m_109912_(NineHeavensThunderPrisonVisualRenderer.PRISON_CAGE_GLOW);
    }

    private static void renderStrikePasses(final MultiBufferSource.BufferSource buffers, final Matrix4f matrix, final Matrix3f normal,
                                           final List<StrikeFrame> strikes, final NineHeavensThunderPrisonVisualRenderer.View view) {
        // Runes are drawn for every strike before any impact, so all impacts layer over all runes
        // whatever the distances.
        if (strikes.isEmpty()) return;
        VertexConsumer runes = buffers.m_6299_(NineHeavensThunderPrisonVisualRenderer.THUNDER_RUNE_GLOW);
        for (int index = strikes.size() - 1; index >= 0; index--) {
            StrikeFrame frame = strikes.get(index);
            NineHeavensThunderPrisonVisualRenderer.renderStrikeRune(runes, matrix, normal, frame.facts(), view, frame.lod());
        }
        buffers.m_109912_(NineHeavensThunderPrisonVisualRenderer.THUNDER_RUNE_GLOW);
        VertexConsumer impacts = buffers.m_6299_(NineHeavensThunderPrisonVisualRenderer.IMPACT_GLOW);
        for (int index = strikes.size() - 1; index >= 0; index--) {
            StrikeFrame frame = strikes.get(index);
            NineHeavensThunderPrisonVisualRenderer.renderStrikeImpact(impacts, matrix, normal, frame.facts(), view, frame.lod());
        }
        buffers.m_109912_(NineHeavensThunderPrisonVisualRenderer.IMPACT_GLOW);
    }

    private static DomainFrame domainFrame(final NineHeavensThunderPrisonEntity domain, final Vec3 cameraPosition,
                                           final Frustum frustum, final float partialTick) {
        Vec3 center = domain.center();
        // Fixed horizontal half-width of a domain's cull box around its center.
        double radius = 36.75D;
        // Vertical range is center minus 2.75 up to center plus 18.75, since the max picks 18 and
        // the padding of 0.75 is added at both ends.
        AABB bounds = new AABB(center.f_82479_ - radius, center.f_82480_ + -2.0D - DOMAIN_CULL_PADDING,
            center.f_82481_ - radius, center.f_82479_ + radius,
            center.f_82480_ + Math.max(18.0D, 16.0D) + DOMAIN_CULL_PADDING,
            center.f_82481_ + radius);
        if (!frustum.m_113029_(bounds)) return null;
        // Distance is measured to the nearest point of the box, not to the center, so a camera
        // inside the box gets 0 and the finest detail.
        double distanceSqr = distanceToBoundsSqr(cameraPosition, bounds);
        // 331776 is 576 squared, so a domain whose box is more than 576 units away is dropped.
        if (distanceSqr > 331776.0D) return null;
        boolean frozen = domain.isVisuallyHeld() || TimeStasisClientEffects.isEntityVisuallyFrozen(domain);
        // A frozen domain gets no partial tick, so its animation stops on whole ticks and does not
        // jitter between frames.
        float animationPartial = frozen ? 0.0F : partialTick;
        boolean active = domain.isActivePhase();
        // Only one age advances by the partial tick: activeAge while active, releaseAge otherwise;
        // the other stays on its tick value.
        float activeAge = domain.activeAge() + (active ? animationPartial : 0.0F);
        float releaseAge = domain.releaseAge() + (active ? 0.0F : animationPartial);
        // A zero visual seed is swapped for a fixed constant so the renderer never receives 0.
        int seed = domain.visualSeed() == 0 ? 0x4E485450 : domain.visualSeed();
        NineHeavensThunderPrisonVisualRenderer.DomainFacts facts = new NineHeavensThunderPrisonVisualRenderer.DomainFacts(
            domain.m_19879_(), center, activeAge, releaseAge, seed, active);
        return new DomainFrame(facts, lod(distanceSqr), distanceSqr);
    }

    private static StrikeFrame strikeFrame(final NineHeavensThunderStrikeEntity strike, final Vec3 cameraPosition,
                                           final Frustum frustum, final float partialTick, final Set<UUID> frozenDomains) {
        Vec3 position = strike.lockedPosition();
        // The box runs from 0.25 below the locked position to 16.75 above it, using the domain
        // padding on top.
        AABB bounds = new AABB(position.f_82479_ - STRIKE_CULL_RADIUS, position.f_82480_ - 0.25D,
            position.f_82481_ - STRIKE_CULL_RADIUS, position.f_82479_ + STRIKE_CULL_RADIUS,
            position.f_82480_ + 16.0D + DOMAIN_CULL_PADDING, position.f_82481_ + STRIKE_CULL_RADIUS);
        if (!frustum.m_113029_(bounds)) return null;
        double distanceSqr = distanceToBoundsSqr(cameraPosition, bounds);
        if (distanceSqr > 331776.0D) return null;
        UUID domainId = strike.domainUuid();
        // A strike is frozen when it is held, caught in stasis, or tied to a domain UUID found in
        // the frozen set; a null domain UUID skips the set lookup.
        boolean frozen = strike.isVisuallyHeld() || TimeStasisClientEffects.isEntityVisuallyFrozen(strike)
            || (domainId != null && frozenDomains.contains(domainId));
        // Strikes carry only an active age, which stops advancing while frozen.
        float activeAge = strike.activeAge() + (frozen ? 0.0F : partialTick);
        int seed = strike.visualSeed() == 0 ? 0x4E485453 : strike.visualSeed();
        NineHeavensThunderPrisonVisualRenderer.StrikeFacts facts = new NineHeavensThunderPrisonVisualRenderer.StrikeFacts(
            strike.m_19879_(), position, activeAge, seed, strike.threatTier(), strike.sequence(), strike.resolved(), strike.hitCount());
        return new StrikeFrame(facts, lod(distanceSqr), distanceSqr);
    }

    private static void renderColumnsFarToNear(final VertexConsumer consumer, final Matrix4f matrix, final Matrix3f normal,
                                               final List<DomainFrame> domains, final List<StrikeFrame> strikes,
                                               final NineHeavensThunderPrisonVisualRenderer.View view) {
        // Merges the two nearest-first lists from their far ends, so columns of both kinds come
        // out in one global far-to-near order.
        int domainIndex = domains.size() - 1;
        int strikeIndex = strikes.size() - 1;
        while (domainIndex >= 0 || strikeIndex >= 0) {
            // A domain is taken when strikes are exhausted or when it is at least as far as the
            // current strike, so ties draw the domain first.
            boolean renderDomain = strikeIndex < 0 || (domainIndex >= 0
                && domains.get(domainIndex).distanceSqr() >= strikes.get(strikeIndex).distanceSqr());
            if (renderDomain) {
                DomainFrame frame = domains.get(domainIndex--);
                NineHeavensThunderPrisonVisualRenderer.renderPrisonColumns(consumer, matrix, normal, frame.facts(), view, frame.lod());
            } else {
                StrikeFrame frame = strikes.get(strikeIndex--);
                NineHeavensThunderPrisonVisualRenderer.renderStrikeColumn(consumer, matrix, normal, frame.facts(), view, frame.lod());
            }
        }
    }

    /**
     * Detail is 0 up to 64 units (4096 is 64 squared), 1 up to 192 units (36864 is 192 squared)
     * and 2 beyond; a distanceSqr of 5000 gives 1.
     */
    private static int lod(final double distanceSqr) {
        return distanceSqr > 36864.0D ? 2
            : distanceSqr > 4096.0D ? 1 : 0;
    }

    private static NineHeavensThunderPrisonVisualRenderer.View view(final Minecraft minecraft, final Camera camera) {
        Vec3 look = toVec3(camera.m_253058_()).m_82541_();
        // The second camera vector is scaled by -1 before normalizing, so the renderer's right
        // vector points opposite to it.
        Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
        Vec3 up = toVec3(camera.m_253028_()).m_82541_();
        // The first-person flag is true only when the camera entity is the same object as the
        // player field checked earlier and the options check also passes.
        boolean firstPerson = minecraft.m_91288_() == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_();
        return new NineHeavensThunderPrisonVisualRenderer.View(camera.m_90583_(), look, right, up, firstPerson);
    }

    private static Vec3 toVec3(final Vector3f value) { return new Vec3(value.x(), value.y(), value.z()); }

    /**
     * Sums the squared per-axis gaps to the box; a point at x 10 against a box spanning 0 to 5
     * gives dx 5, and an axis inside its range gives 0.
     */
    private static double distanceToBoundsSqr(final Vec3 point, final AABB bounds) {
        double dx = axisDistance(point.f_82479_, bounds.f_82288_, bounds.f_82291_);
        double dy = axisDistance(point.f_82480_, bounds.f_82289_, bounds.f_82292_);
        double dz = axisDistance(point.f_82481_, bounds.f_82290_, bounds.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double axisDistance(final double value, final double minimum, final double maximum) {
        return value < minimum ? minimum - value : value > maximum ? value - maximum : 0.0D;
    }

    /**
     * Clears the tail view in place, so the caller's list is shortened without being copied.
     */
    private static <T> void trim(final List<T> values, final int limit) {
        if (values.size() > limit) values.subList(limit, values.size()).clear();
    }

    /**
     * Frames pair the renderer facts with the detail level and the distance used for both sorting
     * and far-to-near drawing.
     */
    private record DomainFrame(NineHeavensThunderPrisonVisualRenderer.DomainFacts facts, int lod, double distanceSqr) {}
    private record StrikeFrame(NineHeavensThunderPrisonVisualRenderer.StrikeFacts facts, int lod, double distanceSqr) {}
    private record SceneFrames(List<DomainFrame> domains, List<StrikeFrame> strikes) {}
}
