/*
 * Draws and spawns client-side effects for four equipment abilities from a Facts snapshot, the age
 * of the effect in ticks and a level-of-detail index. render picks a per-ability routine by spec,
 * and that routine splits age into phases using the *_END constants. Each routine builds its
 * shapes from camera-facing ribbons and quads that pass through emitRibbon or emitQuad. Those two
 * methods check crosshair visibility through View and spend one unit of a per-call Budget.
 * emitParticles is a separate path that spawns world particles and reports how many it used.
 * Shapes are oriented by a Basis derived from the start-to-end direction.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TreasureAbilityVisualClientRules;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityVisualSpec;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side rendering of equipment-ability visuals.
 *
 * <p>Geometry that would crowd the first-person view is culled through
 * {@link TreasureAbilityVisualClientRules}.</p>
 */
public final class TreasureAbilityVisualRenderer {
    /**
     * Phase boundaries measured in ticks of age. For each ability, age below the first constant is
     * the wind-up, age up to the second is the main motion, and age after it fades out toward the
     * spec duration. For example, the gale dash gathers during 0–5, travels during 5–18, then
     * fades.
     */
    public static final int GALE_GATHER_END = 5;
    public static final int GALE_DASH_END = 18;
    public static final int REND_WINDUP_END = 4;
    public static final int REND_CLAW_END = 13;
    public static final int BASTION_RAISE_END = 10;
    public static final int BASTION_LOCK_END = 24;
    public static final int BASH_CHARGE_END = 4;
    public static final int BASH_IMPACT_END = 13;
    /**
     * Repeat counts for the shapes each routine draws in a loop.
     */
    public static final int GALE_RIBBON_COUNT = 2;
    public static final int REND_CLAW_COUNT = 3;
    public static final int BASTION_PANEL_COUNT = 6;
    public static final int BASTION_RING_COUNT = 2;
    public static final int BASH_PANEL_SIDES = 8;
    public static final double FIRST_PERSON_NEAR_CLIP_DISTANCE_BLOCKS = 0.70D;
    /**
     * Fragments in the deflection burst, spaced evenly around a circle, so 6 gives 60-degree
     * steps.
     */
    public static final int DEFLECTION_FRAGMENT_COUNT = 6;
    /**
     * Caps the particles one guard-hit call may spawn. It is also the number of ticks (0 to 7) in
     * which guard-hit particles appear, and the number of angular steps they take around their
     * spiral.
     */
    public static final int GUARD_HIT_PARTICLE_LIMIT = 8;
    /**
     * Tick at which the guard-hit ripple arc starts. It is also the length of the ramp over which
     * the guard-hit panel fades in.
     */
    public static final int GUARD_HIT_RIPPLE_START = 2;

    /**
     * Reference vertical used by basis to derive a right vector. A forward vector parallel to it
     * needs the fallback there.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);

    /**
     * Inputs for one effect instance. start and end anchor every shape, and targetPoint is read
     * only for a deflected gale dash. seed feeds the particle hash, so the same facts at the same
     * tick scatter particles identically.
     */
    public record Facts(
            UUID ownerUuid,
            int ownerEntityId,
            @Nullable UUID targetUuid,
            int targetEntityId,
            TreasureAbilityVisualSpec spec,
            TreasureAbilityVisualPacket.Outcome outcome,
            Vec3 start,
            Vec3 end,
            @Nullable Vec3 targetPoint,
            int seed) {}

    /**
     * Camera frame for one frame of drawing. emitRibbon falls back to look (reversed) when the
     * camera sits on a ribbon's midpoint, and to right when the ribbon points straight at the
     * camera.
     */
    public record View(
            Vec3 cameraPosition,
            Vec3 look,
            Vec3 right,
            Vec3 up,
            boolean firstPerson,
            int localPlayerId) {
        /**
         * Delegates to the client rules with the first-person flag, the local player id, the owner
         * id and the camera position. Whole shapes and each of their segments are tested by their
         * center or midpoint, so geometry near the first-person camera can vanish piece by piece.
         */
        public boolean crosshairSafe(Vec3 point, int ownerId) {
            return TreasureAbilityVisualClientRules.worldPointVisible(
                    firstPerson,
                    localPlayerId,
                    ownerId,
                    cameraPosition,
                    point);
        }
    }

    private TreasureAbilityVisualRenderer() {}

    /**
     * Draws one frame of an effect into the consumer. A fresh Budget sized from the spec's
     * geometry budget is made on each call, so each effect per frame is capped on its own. Once
     * that budget is spent, later pieces are dropped without notice, so the drawing order inside
     * each routine decides what survives.
     */
    public static void render(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            @Nullable Facts facts,
            View view,
            float age,
            int lod) {
        // visualDuration accepts null, so it can run before the null check that follows.
        int duration = visualDuration(facts);
        // Age is accepted in the half-open range [0, duration). An age equal to the duration draws
        // nothing, which avoids a last frame at zero alpha.
        if (facts == null || duration <= 0 || age < 0.0F || age >= duration) {
            return;
        }
        Budget budget = new Budget(facts.spec().geometryBudget());
        // The switch has no default branch, so a new spec constant draws nothing here and fails to
        // compile in emitParticles until it gets a case in both places.
        switch (facts.spec()) {
            case AZURE_DRAGON_GALE_DASH -> renderGaleDash(
                    consumer, matrix, normal, facts, view, age, lod, budget);
            case AZURE_DRAGON_REND -> renderRend(
                    consumer, matrix, normal, facts, view, age, lod, budget);
            case UNBREAKABLE_SHIELD_BASTION -> renderBastion(
                    consumer, matrix, normal, facts, view, age, lod, budget);
            case UNBREAKABLE_SHIELD_BASH -> renderShieldBash(
                    consumer, matrix, normal, facts, view, age, lod, budget);
        }
    }

    /**
     * Spawns particles for the current age and returns how many it spawned. On every path the
     * result is at most remainingBudget, which lets the caller subtract it from a budget shared
     * across effects. It returns 0 when level or facts is null, when the budget is not positive,
     * or when age is outside the visual duration.
     */
    public static int emitParticles(
            ClientLevel level,
            @Nullable Facts facts,
            float age,
            int lod,
            int remainingBudget) {
        if (level == null || facts == null || remainingBudget <= 0
                || age < 0.0F || age >= visualDuration(facts)) {
            return 0;
        }
        // A bastion guard hit and a deflected gale dash each have their own particle patterns and
        // skip the generic scatter below. The guard-hit pattern spawns one particle per call,
        // bounded by both the limit and the budget.
        if (isGuardHit(facts)) {
            return emitGuardHitParticles(
                    level,
                    facts,
                    age,
                    Math.min(GUARD_HIT_PARTICLE_LIMIT, remainingBudget));
        }
        if (isGaleDeflected(facts)) {
            return emitGaleDeflectedParticles(
                    level,
                    facts,
                    age,
                    lod,
                    remainingBudget);
        }
        // Base particle count per spec at full detail. The bastion drops from 6 to 2 once its lock
        // phase has ended.
        int baseCount = switch (facts.spec()) {
            case AZURE_DRAGON_GALE_DASH -> 7;
            case AZURE_DRAGON_REND -> 5;
            case UNBREAKABLE_SHIELD_BASTION -> age < BASTION_LOCK_END ? 6 : 2;
            case UNBREAKABLE_SHIELD_BASH -> 5;
        };
        // Each LOD level halves the count by a right shift, with a floor of 1, and a negative lod
        // is treated as 0. For example, the gale dash gives 7 at lod 0, 3 at lod 1 and 1 at lod 2.
        int desired = Math.max(1, baseCount >> Math.max(0, lod));
        // Deflected outcomes halve the count but keep at least 2. A base of 5 becomes 2, and a
        // lod-reduced count of 1 rises to 2. A deflected gale dash returned earlier, so this
        // branch affects the other specs.
        if (facts.outcome() == TreasureAbilityVisualPacket.Outcome.DEFLECTED) {
            desired = Math.max(2, desired / 2);
        }
        int count = Math.min(desired, remainingBudget);
        Vec3 direction = direction(facts.start(), facts.end());
        Basis basis = basis(direction);
        // Age is reduced to an integer tick, so every call within the same tick produces the same
        // hashes and the same particle positions.
        int tick = Mth.m_14143_(age);
        for (int index = 0; index < count; index++) {
            // Mixes the seed, the tick and the particle index so each particle gets distinct but
            // repeatable values. along, angle and radius each come from a differently xored copy
            // of this hash, so they vary independently.
            int hash = facts.seed()
                    ^ (tick * 0x6D2B79F5)
                    ^ (index * 0x045D9F3B);
            float along = hash01(hash);
            float angle = hash01(hash ^ 0x2C9277B5) * 6.2831855F;
            // Radius falls between 0.18 and 0.73 blocks from the center line.
            float radius = 0.18F + hash01(hash ^ 0x51ED270B) * 0.55F;
            Vec3 center = particleCenter(facts, age, along);
            // The offset lies in the plane spanned by right and up, so particles form a ring
            // around the travel direction rather than along it.
            Vec3 offset = basis.right().m_82490_(Mth.m_14089_(angle) * radius)
                    .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle) * radius));
            Vec3 point = center.m_82549_(offset);
            ParticleOptions particle = particle(facts, index);
            // Velocity pushes outward from the ring and forward along the direction, faster the
            // further along the path. An extra 0.012 is added upward on the vertical component.
            Vec3 velocity = offset.m_82490_(0.018D)
                    .m_82549_(direction.m_82490_(0.012D + along * 0.018D));
            level.m_7106_(particle,
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    velocity.f_82479_,
                    velocity.f_82480_ + 0.012D,
                    velocity.f_82481_);
        }
        return count;
    }

    /**
     * The gather phase draws two short helices in front of a raised start point. Their length
     * grows from 0.45 to 1.0 and their radius from 0.30 to 0.55, and they use half the segments.
     * After that, two helices stretch from the start toward a head interpolated to the end. When
     * the dash is deflected, a deflection overlay replaces the arrival ring and wings.
     */
    private static void renderGaleDash(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod,
            Budget budget) {
        Basis basis = basis(direction(facts.start(), facts.end()));
        // Helix resolution by LOD is 22, 15 or 9 points per helix. Each helix segment costs two
        // budget units, because an outer ribbon and a core ribbon are drawn.
        int segments = lodSegments(lod, 22, 15, 9);
        if (age < GALE_GATHER_END) {
            float progress = smooth(age / GALE_GATHER_END);
            Vec3 gather = facts.start().m_82520_(0.0D, 0.9D, 0.0D);
            // The two ribbons start half a turn apart (π radians), so they twist around the path
            // on opposite sides.
            for (int ribbon = 0; ribbon < GALE_RIBBON_COUNT; ribbon++) {
                renderHelix(
                        consumer,
                        matrix,
                        normal,
                        gather,
                        gather.m_82549_(basis.forward().m_82490_(0.45D + progress * 0.55D)),
                        basis,
                        ribbon * 3.1415927F,
                        0.30F + progress * 0.25F,
                        facts.spec().primaryRgb(),
                        facts.spec().accentRgb(),
                        alpha(0.72F * progress),
                        segments / 2,
                        view,
                        facts.ownerEntityId(),
                        budget);
            }
            return;
        }
        // travel eases from 0 to 1 across the dash phase. At age 11.5, (11.5 − 5) / 13 = 0.5, and
        // smoothing 0.5 gives 0.5, so the head is halfway to the end.
        float travel = age < GALE_DASH_END
                ? smooth((age - GALE_GATHER_END) / (GALE_DASH_END - GALE_GATHER_END))
                : 1.0F;
        Vec3 shownEnd = lerp(facts.start(), facts.end(), travel).m_82520_(0.0D, 0.85D, 0.0D);
        Vec3 shownStart = facts.start().m_82520_(0.0D, 0.85D, 0.0D);
        float fade = age < GALE_DASH_END
                ? 1.0F
                : fade(age, GALE_DASH_END, facts.spec().durationTicks());
        for (int ribbon = 0; ribbon < GALE_RIBBON_COUNT; ribbon++) {
            renderHelix(
                    consumer,
                    matrix,
                    normal,
                    shownStart,
                    shownEnd,
                    basis,
                    ribbon * 3.1415927F + age * 0.18F,
                    0.52F,
                    ribbon == 0 ? facts.spec().primaryRgb() : facts.spec().secondaryRgb(),
                    facts.spec().accentRgb(),
                    alpha(0.78F * fade),
                    segments,
                    view,
                    facts.ownerEntityId(),
                    budget);
        }
        // Deflection returns before the arrival effects, so a deflected dash shows no ring or
        // wings at the end point.
        if (rejected(facts)) {
            renderDeflection(consumer, matrix, normal, facts, view, age, GALE_GATHER_END, GALE_DASH_END, budget);
            return;
        }
        if (age >= GALE_DASH_END) {
            Vec3 arrival = facts.end().m_82520_(0.0D, 0.08D, 0.0D);
            // The arrival ring sits just above the ground at the end point and widens by 0.12
            // blocks per tick after the dash ends, while fading with the rest.
            renderGroundRing(
                    consumer,
                    matrix,
                    normal,
                    arrival,
                    0.70F + (age - GALE_DASH_END) * 0.12F,
                    0.055F,
                    facts.spec().primaryRgb(),
                    alpha(0.70F * fade),
                    lodSegments(lod, 16, 11, 7),
                    view,
                    facts.ownerEntityId(),
                    budget);
            renderWindWings(
                    consumer,
                    matrix,
                    normal,
                    facts.end().m_82520_(0.0D, 1.0D, 0.0D),
                    basis,
                    age,
                    facts.spec().accentRgb(),
                    alpha(0.58F * fade),
                    view,
                    facts.ownerEntityId(),
                    budget);
        }
    }

    /**
     * During wind-up, three short claw strokes grow forward from the start at heights 0.24 apart,
     * spread sideways by −0.12, 0 and +0.12. Afterwards, unless the strike was deflected, three
     * curved claws sweep across a point about 0.95 above the end. A ring in the facing plane
     * expands once the sweep completes.
     */
    private static void renderRend(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod,
            Budget budget) {
        Vec3 center = facts.end().m_82520_(0.0D, 0.95D, 0.0D);
        Basis basis = basis(direction(facts.start(), facts.end()));
        // Claw resolution by LOD is 11, 8 or 5 segments. Each drawn segment costs two budget
        // units.
        int segments = lodSegments(lod, 11, 8, 5);
        if (age < REND_WINDUP_END) {
            float progress = smooth(age / REND_WINDUP_END);
            for (int claw = 0; claw < REND_CLAW_COUNT; claw++) {
                Vec3 root = facts.start().m_82520_(0.0D, 0.65D + claw * 0.24D, 0.0D);
                emitRibbon(
                        consumer,
                        matrix,
                        normal,
                        root,
                        root.m_82549_(basis.forward().m_82490_(0.40D + progress * 0.55D))
                                .m_82549_(basis.right().m_82490_((claw - 1) * 0.12D)),
                        0.025F,
                        facts.spec().primaryRgb(),
                        alpha(0.64F * progress),
                        view,
                        facts.ownerEntityId(),
                        budget);
            }
            return;
        }
        // The deflection check comes after the wind-up branch, so the wind-up strokes are still
        // shown for a deflected strike.
        if (rejected(facts)) {
            renderDeflection(consumer, matrix, normal, facts, view, age, REND_WINDUP_END, REND_CLAW_END, budget);
            return;
        }
        // progress drives how many segments renderClaw reveals, so the claws sweep from one side
        // to the other over the claw phase.
        float progress = age < REND_CLAW_END
                ? smooth((age - REND_WINDUP_END) / (REND_CLAW_END - REND_WINDUP_END))
                : 1.0F;
        float fade = age < REND_CLAW_END
                ? 1.0F
                : fade(age, REND_CLAW_END, facts.spec().durationTicks());
        for (int claw = 0; claw < REND_CLAW_COUNT; claw++) {
            // claw − 1 gives vertical offsets −1, 0 and +1, which stack the claws 0.28 apart. The
            // middle claw uses the secondary color.
            renderClaw(
                    consumer,
                    matrix,
                    normal,
                    center,
                    basis,
                    claw - 1,
                    progress,
                    claw == 1 ? facts.spec().secondaryRgb() : facts.spec().primaryRgb(),
                    facts.spec().accentRgb(),
                    alpha(0.88F * fade),
                    segments,
                    view,
                    facts.ownerEntityId(),
                    budget);
        }
        if (age >= REND_CLAW_END) {
            renderPlaneRing(
                    consumer,
                    matrix,
                    normal,
                    center,
                    basis.right(),
                    basis.up(),
                    0.38F + (age - REND_CLAW_END) * 0.09F,
                    0.035F,
                    facts.spec().secondaryRgb(),
                    alpha(0.52F * fade),
                    segments,
                    view,
                    facts.ownerEntityId(),
                    budget);
        }
    }

    /**
     * Guard hits are diverted to their own shield-panel effect. Otherwise, helices rise around the
     * start point and grow taller and wider over the raise phase. A deflection overlay is added
     * when the outcome is deflected.
     */
    private static void renderBastion(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod,
            Budget budget) {
        if (isGuardHit(facts)) {
            renderBastionGuardHit(
                    consumer,
                    matrix,
                    normal,
                    facts,
                    view,
                    age,
                    lod,
                    budget);
            return;
        }
        Vec3 base = facts.start().m_82520_(0.0D, 0.03D, 0.0D);
        // rise goes from 0 to 1 over the first 10 ticks. Fading starts at the raise end rather
        // than the lock end, so the helices dim over the whole span from tick 10 to the duration.
        float rise = age < BASTION_RAISE_END ? smooth(age / BASTION_RAISE_END) : 1.0F;
        float fade = age < BASTION_RAISE_END
                ? 1.0F
                : fade(age, BASTION_RAISE_END, facts.spec().durationTicks());
        Basis basis = basis(direction(facts.start(), facts.end()));
        // LOD gives 3, 2 or 1 helices. They are spaced evenly in phase, at arc·2π/arcs, and all
        // spin at 0.30 radians per tick. The first uses the primary color and the rest use the
        // accent color.
        int arcs = lodSegments(lod, 3, 2, 1);
        for (int arc = 0; arc < arcs; arc++) {
            float phase = arc * 6.2831855F / arcs + age * 0.30F;
            renderHelix(
                    consumer,
                    matrix,
                    normal,
                    base.m_82520_(0.0D, 0.10D, 0.0D),
                    base.m_82520_(0.0D, 1.75D + rise * 0.55D, 0.0D),
                    basis,
                    phase,
                    0.34F + rise * 0.46F,
                    arc == 0 ? facts.spec().primaryRgb() : facts.spec().accentRgb(),
                    facts.spec().accentRgb(),
                    alpha(0.66F * fade),
                    lodSegments(lod, 14, 10, 6),
                    view,
                    facts.ownerEntityId(),
                    budget);
        }
        // The overlay is drawn after the helices, using the raise and lock ends as its phase
        // bounds, so it also appears during the raise phase at its starting size.
        if (rejected(facts)) {
            renderDeflection(consumer, matrix, normal, facts, view, age, BASTION_RAISE_END, BASTION_LOCK_END, budget);
        }
    }

    /**
     * Draws a rectangular shield panel 0.85 blocks in front of the start and 0.95 up. Its alpha is
     * appear × fade. After the ripple start, an arc ripples forward and outward from the panel.
     */
    private static void renderBastionGuardHit(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod,
            Budget budget) {
        Vec3 forward = direction(facts.start(), facts.end());
        Basis basis = basis(forward);
        Vec3 center = facts.start()
                .m_82549_(forward.m_82490_(0.85D))
                .m_82520_(0.0D, 0.95D, 0.0D);
        int duration = visualDuration(facts);
        // appear ramps from 0 to 1 over the first GUARD_HIT_RIPPLE_START ticks and then holds at
        // 1.
        float appear = smooth(Math.min(1.0F, age / GUARD_HIT_RIPPLE_START));
        // Fading starts at tick 5 and reaches zero at the duration. With a duration of 13, for
        // example, age 9 gives 1 − smooth(4 / 8) = 0.5. The denominator of at least 1 prevents
        // division by zero on short durations.
        float fade = 1.0F - smooth(
                Math.max(0.0F, age - 5.0F)
                        / Math.max(1.0F, duration - 5.0F));
        float energy = appear * fade;
        renderShieldPanel(
                consumer,
                matrix,
                normal,
                center,
                basis.right(),
                basis.up(),
                0.78F,
                0.98F,
                facts.spec().primaryRgb(),
                facts.spec().accentRgb(),
                alpha(0.92F * energy),
                view,
                facts.ownerEntityId(),
                budget);
        // Before the ripple start, only the panel is drawn.
        if (age < GUARD_HIT_RIPPLE_START) {
            return;
        }
        // progress spans the rest of the duration. The arc radius grows from 0.62 to 1.74, the arc
        // moves 0.42 forward, and its alpha falls to zero as progress reaches 1.
        float progress = smooth(
                (age - GUARD_HIT_RIPPLE_START)
                        / Math.max(1.0F, duration - GUARD_HIT_RIPPLE_START));
        renderFrontArc(
                consumer,
                matrix,
                normal,
                center.m_82549_(forward.m_82490_(0.04D)),
                basis,
                0.62F + progress * 1.12F,
                progress,
                facts.spec().accentRgb(),
                alpha(0.78F * (1.0F - progress)),
                lodSegments(lod, 10, 7, 5),
                view,
                facts.ownerEntityId(),
                budget);
    }

    /**
     * Builds an arch from segments + 1 points and joins consecutive points with ribbons. The angle
     * runs from −1.12 to +1.12 radians measured from up: sine gives the sideways offset and cosine
     * the height, so the arch peaks at the top and is flattened to 72 percent vertically.
     */
    private static void renderFrontArc(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Basis basis,
            float radius,
            float progress,
            int color,
            int alpha,
            int segments,
            View view,
            int ownerId,
            Budget budget) {
        Vec3 previous = null;
        for (int segment = 0; segment <= segments; segment++) {
            float t = segment / (float) segments;
            float angle = Mth.m_14179_(t, -1.12F, 1.12F);
            Vec3 point = center
                    .m_82549_(basis.right().m_82490_(Mth.m_14031_(angle) * radius))
                    .m_82549_(basis.up().m_82490_(Mth.m_14089_(angle) * radius * 0.72F))
                    .m_82549_(basis.forward().m_82490_(progress * 0.42D));
            if (previous != null) {
                emitRibbon(
                        consumer,
                        matrix,
                        normal,
                        previous,
                        point,
                        0.045F,
                        color,
                        alpha,
                        view,
                        ownerId,
                        budget);
            }
            previous = point;
        }
    }

    /**
     * During the charge phase, a disc grows in front of the start, with radius from 0.32 to 0.80.
     * When the bash is deflected, a deflection overlay replaces everything after the charge.
     * Otherwise, a disc at the end point grows from 0.45 to 1.37. After the impact phase, a ground
     * ring and radial shards are added while everything fades.
     */
    private static void renderShieldBash(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod,
            Budget budget) {
        Basis basis = basis(direction(facts.start(), facts.end()));
        if (age < BASH_CHARGE_END) {
            float progress = smooth(age / BASH_CHARGE_END);
            Vec3 center = facts.start().m_82520_(0.0D, 1.0D, 0.0D)
                    .m_82549_(basis.forward().m_82490_(0.55D));
            renderShieldDisc(
                    consumer,
                    matrix,
                    normal,
                    center,
                    basis.right(),
                    basis.up(),
                    0.32F + progress * 0.48F,
                    facts.spec().primaryRgb(),
                    facts.spec().accentRgb(),
                    alpha(0.74F * progress),
                    view,
                    facts.ownerEntityId(),
                    budget);
            return;
        }
        if (rejected(facts)) {
            renderDeflection(consumer, matrix, normal, facts, view, age, BASH_CHARGE_END, BASH_IMPACT_END, budget);
            return;
        }
        Vec3 center = facts.end().m_82520_(0.0D, 1.0D, 0.0D);
        float impact = age < BASH_IMPACT_END
                ? smooth((age - BASH_CHARGE_END) / (BASH_IMPACT_END - BASH_CHARGE_END))
                : 1.0F;
        float fade = age < BASH_IMPACT_END ? 1.0F
                : fade(age, BASH_IMPACT_END, facts.spec().durationTicks());
        renderShieldDisc(
                consumer,
                matrix,
                normal,
                center,
                basis.right(),
                basis.up(),
                0.45F + impact * 0.92F,
                facts.spec().primaryRgb(),
                facts.spec().accentRgb(),
                alpha(0.88F * fade),
                view,
                facts.ownerEntityId(),
                budget);
        if (age >= BASH_IMPACT_END) {
            renderGroundRing(
                    consumer,
                    matrix,
                    normal,
                    facts.end().m_82520_(0.0D, 0.05D, 0.0D),
                    0.75F + (age - BASH_IMPACT_END) * 0.14F,
                    0.065F,
                    facts.spec().secondaryRgb(),
                    alpha(0.70F * fade),
                    lodSegments(lod, 18, 12, 8),
                    view,
                    facts.ownerEntityId(),
                    budget);
            renderRadialShards(
                    consumer,
                    matrix,
                    normal,
                    center,
                    6 >> Math.min(lod, 1),
                    0.72F + (age - BASH_IMPACT_END) * 0.08F,
                    facts.spec().accentRgb(),
                    alpha(0.62F * fade),
                    view,
                    facts.ownerEntityId(),
                    budget);
        }
    }

    /**
     * Draws the shared deflection overlay, a diamond and a burst. Nothing is drawn when
     * deflectionPoint returns null, which happens for a gale dash without a target point. Before
     * middleEnd, the diamond grows from 0.44 to 1.06 at a fixed alpha. After middleEnd, it keeps
     * growing by 0.025 per tick while fading, and fragments spray outward.
     */
    private static void renderDeflection(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int firstEnd,
            int middleEnd,
            Budget budget) {
        Vec3 center = deflectionPoint(facts);
        if (center == null) {
            return;
        }
        // The basis comes from start to end even when the center is the gale target point, so the
        // diamond faces along the ability's path.
        Basis basis = basis(direction(facts.start(), facts.end()));
        if (age < middleEnd) {
            // Clamping age minus firstEnd at zero keeps the diamond at its starting size for
            // callers that invoke this before firstEnd, as the bastion does during its raise.
            float progress = smooth(Math.max(0.0F, age - firstEnd)
                    / Math.max(1.0F, middleEnd - firstEnd));
            renderDiamond(
                    consumer,
                    matrix,
                    normal,
                    center,
                    basis.right(),
                    basis.up(),
                    0.44F + progress * 0.62F,
                    facts.spec().secondaryRgb(),
                    facts.spec().accentRgb(),
                    alpha(0.86F),
                    view,
                    facts.ownerEntityId(),
                    budget);
            return;
        }
        float fade = fade(age, middleEnd, facts.spec().durationTicks());
        renderDiamond(
                consumer,
                matrix,
                normal,
                center,
                basis.right(),
                basis.up(),
                1.06F + (age - middleEnd) * 0.025F,
                facts.spec().secondaryRgb(),
                facts.spec().accentRgb(),
                alpha(0.42F * fade),
                view,
                facts.ownerEntityId(),
                budget);
        // Fragments are spaced at equal angles in the right/up plane. Each starts 0.48 from the
        // center, and its tip moves outward from 0.72 by 0.10 per tick after middleEnd.
        for (int fragment = 0; fragment < DEFLECTION_FRAGMENT_COUNT; fragment++) {
            float angle = 6.2831855F * fragment / DEFLECTION_FRAGMENT_COUNT;
            Vec3 direction = basis.right().m_82490_(Mth.m_14089_(angle))
                    .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle)));
            Vec3 start = center.m_82549_(direction.m_82490_(0.48D));
            Vec3 end = center.m_82549_(direction.m_82490_(0.72D + (age - middleEnd) * 0.10D));
            emitRibbon(
                    consumer,
                    matrix,
                    normal,
                    start,
                    end,
                    0.025F,
                    facts.spec().accentRgb(),
                    alpha(0.62F * fade),
                    view,
                    facts.ownerEntityId(),
                    budget);
        }
    }

    private static void renderBeam(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 start,
            Vec3 end,
            float radius,
            int outerColor,
            int coreColor,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        Vec3 direction = direction(start, end);
        Basis basis = basis(direction);
        emitRibbon(
                consumer,
                matrix,
                normal,
                start.m_82549_(basis.right().m_82490_(radius)),
                end.m_82549_(basis.right().m_82490_(radius)),
                radius,
                outerColor,
                alpha / 2,
                view,
                ownerId,
                budget);
        emitRibbon(
                consumer,
                matrix,
                normal,
                start.m_82549_(basis.up().m_82490_(radius * 0.45D)),
                end.m_82549_(basis.up().m_82490_(radius * 0.45D)),
                radius * 0.55F,
                outerColor,
                alpha / 2,
                view,
                ownerId,
                budget);
        emitRibbon(
                consumer,
                matrix,
                normal,
                start,
                end,
                radius * 0.34F,
                coreColor,
                alpha,
                view,
                ownerId,
                budget);
    }

    /**
     * Traces a helix along the straight line from start to end with 2.15 turns. Its radius is
     * scaled by an envelope of 0.42 at both ends rising to 1.0 in the middle through a sine. Each
     * of the segments between consecutive points is drawn twice: a wide outer ribbon at half
     * alpha, then a narrow core ribbon at full alpha. A segment therefore costs up to two budget
     * units.
     */
    private static void renderHelix(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 start,
            Vec3 end,
            Basis basis,
            float phase,
            float radius,
            int outerColor,
            int coreColor,
            int alpha,
            int segments,
            View view,
            int ownerId,
            Budget budget) {
        Vec3 previous = null;
        Vec3 delta = end.m_82546_(start);
        for (int segment = 0; segment <= segments; segment++) {
            float t = segment / (float) segments;
            float angle = phase + t * 6.2831855F * 2.15F;
            float envelope = 0.42F + Mth.m_14031_(3.1415927F * t) * 0.58F;
            Vec3 point = start
                    .m_82549_(delta.m_82490_(t))
                    .m_82549_(basis.right().m_82490_(Mth.m_14089_(angle) * radius * envelope))
                    .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle) * radius * envelope));
            if (previous != null) {
                emitRibbon(
                        consumer,
                        matrix,
                        normal,
                        previous,
                        point,
                        0.055F,
                        outerColor,
                        alpha / 2,
                        view,
                        ownerId,
                        budget);
                emitRibbon(
                        consumer,
                        matrix,
                        normal,
                        previous,
                        point,
                        0.020F,
                        coreColor,
                        alpha,
                        view,
                        ownerId,
                        budget);
            }
            previous = point;
        }
    }

    /**
     * Draws two mirrored wings for side −1 and +1. Each is two ribbons: root to elbow, then elbow
     * to tip. Both are swept back against forward. The elbow bobs 0.08 blocks with a sine of age ×
     * 0.25.
     */
    private static void renderWindWings(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Basis basis,
            float age,
            int color,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        for (int side = -1; side <= 1; side += 2) {
            Vec3 root = center.m_82549_(basis.right().m_82490_(side * 0.18D));
            Vec3 elbow = center.m_82549_(basis.right().m_82490_(side * 0.92D))
                    .m_82520_(0.0D, 0.38D + Mth.m_14031_(age * 0.25F) * 0.08D, 0.0D)
                    .m_82546_(basis.forward().m_82490_(0.22D));
            Vec3 tip = center.m_82549_(basis.right().m_82490_(side * 1.38D))
                    .m_82520_(0.0D, 0.04D, 0.0D)
                    .m_82546_(basis.forward().m_82490_(0.54D));
            emitRibbon(
                    consumer,
                    matrix,
                    normal,
                    root,
                    elbow,
                    0.045F,
                    color,
                    alpha,
                    view,
                    ownerId,
                    budget);
            emitRibbon(
                    consumer,
                    matrix,
                    normal,
                    elbow,
                    tip,
                    0.035F,
                    color,
                    alpha,
                    view,
                    ownerId,
                    budget);
        }
    }

    /**
     * Traces one claw arc. x runs from −1 to 1 across 1.12 blocks to each side. Height combines
     * the index offset, a tilt of x × 0.18 and a bulge of (1 − x²) × 0.24 that peaks at the
     * middle, and the ends curve back by 0.16 x².
     */
    private static void renderClaw(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Basis basis,
            int index,
            float progress,
            int outerColor,
            int coreColor,
            int alpha,
            int segments,
            View view,
            int ownerId,
            Budget budget) {
        Vec3 previous = null;
        // Only a prefix of the arc is drawn. t is still divided by the full segment count, so a
        // partial claw stops partway across instead of being squeezed. At progress 0.5 with 11
        // segments, roughly half the arc appears, ending near the middle.
        int visibleSegments = Math.max(1, Mth.m_14167_(segments * progress));
        for (int segment = 0; segment <= visibleSegments; segment++) {
            float t = segment / (float) segments;
            float x = -1.0F + t * 2.0F;
            Vec3 point = center
                    .m_82549_(basis.right().m_82490_(x * 1.12D))
                    .m_82549_(basis.up().m_82490_(index * 0.28D + x * 0.18D + (1.0F - x * x) * 0.24D))
                    .m_82549_(basis.forward().m_82490_(-0.16D * x * x));
            if (previous != null) {
                emitRibbon(
                        consumer,
                        matrix,
                        normal,
                        previous,
                        point,
                        0.060F,
                        outerColor,
                        alpha / 2,
                        view,
                        ownerId,
                        budget);
                emitRibbon(
                        consumer,
                        matrix,
                        normal,
                        previous,
                        point,
                        0.022F,
                        coreColor,
                        alpha,
                        view,
                        ownerId,
                        budget);
            }
            previous = point;
        }
    }

    /**
     * Skips the whole panel when its center fails the visibility test, and each piece is tested
     * again inside emitQuad and emitRibbon. right and up are normalized before scaling to the half
     * extents, so callers may pass vectors of any length. The panel is a fill quad at quarter
     * alpha, four edge ribbons, and two inner strokes from the left and right points up to the
     * upper middle.
     */
    private static void renderShieldPanel(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float halfWidth,
            float halfHeight,
            int fillColor,
            int edgeColor,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        if (!view.crosshairSafe(center, ownerId)) {
            return;
        }
        Vec3 r = right.m_82541_().m_82490_(halfWidth);
        Vec3 u = up.m_82541_().m_82490_(halfHeight);
        emitQuad(
                consumer,
                matrix,
                normal,
                center.m_82546_(r).m_82549_(u),
                center.m_82549_(r).m_82549_(u),
                center.m_82549_(r).m_82546_(u),
                center.m_82546_(r).m_82546_(u),
                fillColor,
                alpha / 4,
                view,
                ownerId,
                budget);
        emitRibbon(consumer, matrix, normal, center.m_82546_(r).m_82549_(u), center.m_82549_(r).m_82549_(u), 0.035F, edgeColor, alpha, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, center.m_82549_(r).m_82549_(u), center.m_82549_(r).m_82546_(u), 0.035F, edgeColor, alpha, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, center.m_82549_(r).m_82546_(u), center.m_82546_(r).m_82546_(u), 0.035F, edgeColor, alpha, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, center.m_82546_(r).m_82546_(u), center.m_82546_(r).m_82549_(u), 0.035F, edgeColor, alpha, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, center.m_82546_(r.m_82490_(0.55D)), center.m_82549_(u.m_82490_(0.62D)), 0.025F, edgeColor, alpha * 3 / 4, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, center.m_82549_(r.m_82490_(0.55D)), center.m_82549_(u.m_82490_(0.62D)), 0.025F, edgeColor, alpha * 3 / 4, view, ownerId, budget);
    }

    /**
     * Builds an octagon from BASH_PANEL_SIDES wedges. Each fill quad repeats its last corner, so
     * it covers the triangle from the center to two rim points, at a fifth of the alpha. A rim
     * ribbon follows each side, and a diamond at 48 percent of the radius is laid on top. At full
     * visibility one disc spends up to 21 budget units.
     */
    private static void renderShieldDisc(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float radius,
            int fillColor,
            int edgeColor,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        if (!view.crosshairSafe(center, ownerId)) {
            return;
        }
        Vec3 normalizedRight = right.m_82541_();
        Vec3 normalizedUp = up.m_82541_();
        for (int side = 0; side < BASH_PANEL_SIDES; side++) {
            float angle0 = 6.2831855F * side / BASH_PANEL_SIDES;
            float angle1 = 6.2831855F * (side + 1) / BASH_PANEL_SIDES;
            Vec3 point0 = center.m_82549_(normalizedRight.m_82490_(Mth.m_14089_(angle0) * radius))
                    .m_82549_(normalizedUp.m_82490_(Mth.m_14031_(angle0) * radius));
            Vec3 point1 = center.m_82549_(normalizedRight.m_82490_(Mth.m_14089_(angle1) * radius))
                    .m_82549_(normalizedUp.m_82490_(Mth.m_14031_(angle1) * radius));
            emitQuad(consumer, matrix, normal, center, point0, point1, point1, fillColor, alpha / 5, view, ownerId, budget);
            emitRibbon(consumer, matrix, normal, point0, point1, 0.045F, edgeColor, alpha, view, ownerId, budget);
        }
        renderDiamond(consumer, matrix, normal, center, normalizedRight, normalizedUp, radius * 0.48F, fillColor, edgeColor, alpha * 3 / 4, view, ownerId, budget);
    }

    /**
     * Places the four corners at ±up and ±right times the radius, using the vectors exactly as
     * given, so they should be unit length for a square diamond. The fill is at a fifth of the
     * alpha, with four edge ribbons.
     */
    private static void renderDiamond(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float radius,
            int fillColor,
            int edgeColor,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        if (!view.crosshairSafe(center, ownerId)) {
            return;
        }
        Vec3 top = center.m_82549_(up.m_82490_(radius));
        Vec3 rightPoint = center.m_82549_(right.m_82490_(radius));
        Vec3 bottom = center.m_82546_(up.m_82490_(radius));
        Vec3 leftPoint = center.m_82546_(right.m_82490_(radius));
        emitQuad(consumer, matrix, normal, top, rightPoint, bottom, leftPoint, fillColor, alpha / 5, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, top, rightPoint, 0.04F, edgeColor, alpha, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, rightPoint, bottom, 0.04F, edgeColor, alpha, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, bottom, leftPoint, 0.04F, edgeColor, alpha, view, ownerId, budget);
        emitRibbon(consumer, matrix, normal, leftPoint, top, 0.04F, edgeColor, alpha, view, ownerId, budget);
    }

    /**
     * Shards are spaced at equal horizontal angles and tilted upward, alternating between 0.18 and
     * 0.30 before normalization. Each runs from 28 percent of the radius out to the full radius.
     */
    private static void renderRadialShards(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            int count,
            float radius,
            int color,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        for (int shard = 0; shard < count; shard++) {
            float angle = 6.2831855F * shard / count;
            Vec3 direction = new Vec3(
                    Mth.m_14089_(angle),
                    0.18D + (shard & 1) * 0.12D,
                    Mth.m_14031_(angle)).m_82541_();
            emitRibbon(
                    consumer,
                    matrix,
                    normal,
                    center.m_82549_(direction.m_82490_(radius * 0.28D)),
                    center.m_82549_(direction.m_82490_(radius)),
                    0.030F,
                    color,
                    alpha,
                    view,
                    ownerId,
                    budget);
        }
    }

    /**
     * Approximates a horizontal circle at the center's height with one ribbon per segment. The
     * last segment's end angle is 2π, which closes the loop.
     */
    private static void renderGroundRing(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            float radius,
            float width,
            int color,
            int alpha,
            int segments,
            View view,
            int ownerId,
            Budget budget) {
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = 6.2831855F * segment / segments;
            float angle1 = 6.2831855F * (segment + 1) / segments;
            Vec3 start = center.m_82520_(Mth.m_14089_(angle0) * radius, 0.0D, Mth.m_14031_(angle0) * radius);
            Vec3 end = center.m_82520_(Mth.m_14089_(angle1) * radius, 0.0D, Mth.m_14031_(angle1) * radius);
            emitRibbon(consumer, matrix, normal, start, end, width, color, alpha, view, ownerId, budget);
        }
    }

    /**
     * Approximates a circle in the plane of right and up. It is round only when those vectors are
     * unit length and perpendicular, as the basis vectors passed from renderRend are.
     */
    private static void renderPlaneRing(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float radius,
            float width,
            int color,
            int alpha,
            int segments,
            View view,
            int ownerId,
            Budget budget) {
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = 6.2831855F * segment / segments;
            float angle1 = 6.2831855F * (segment + 1) / segments;
            Vec3 start = center.m_82549_(right.m_82490_(Mth.m_14089_(angle0) * radius))
                    .m_82549_(up.m_82490_(Mth.m_14031_(angle0) * radius));
            Vec3 end = center.m_82549_(right.m_82490_(Mth.m_14089_(angle1) * radius))
                    .m_82549_(up.m_82490_(Mth.m_14031_(angle1) * radius));
            emitRibbon(consumer, matrix, normal, start, end, width, color, alpha, view, ownerId, budget);
        }
    }

    /**
     * Every ribbon is a single quad centered on the segment and turned to face the camera. Ribbons
     * with no alpha, or shorter than about 1e-4 blocks (squared length below 1e-8), are skipped
     * before any budget is spent.
     */
    private static void emitRibbon(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 start,
            Vec3 end,
            float halfWidth,
            int color,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        if (alpha <= 0 || start.m_82557_(end) < 1.0E-8D) {
            return;
        }
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        // Visibility is tested before the budget claim, so pieces hidden near the first-person
        // camera do not use up the effect's budget.
        if (!view.crosshairSafe(midpoint, ownerId) || !budget.claim()) {
            return;
        }
        Vec3 delta = end.m_82546_(start).m_82541_();
        Vec3 toCamera = view.cameraPosition().m_82546_(midpoint);
        // side is the cross product of the segment direction and the direction to the camera, so
        // the quad's width lies across the line of sight. When the camera sits on the midpoint,
        // the reversed look vector stands in for the camera direction.
        Vec3 side = delta.m_82537_(toCamera.m_82556_() < 1.0E-8D
                ? view.look().m_82490_(-1.0D)
                : toCamera.m_82541_());
        // A segment pointing straight at the camera makes the cross product vanish, so the view's
        // right vector is used instead.
        if (side.m_82556_() < 1.0E-8D) {
            side = view.right();
        }
        side = side.m_82541_().m_82490_(halfWidth);
        emitQuadUnchecked(
                consumer,
                matrix,
                normal,
                start.m_82549_(side),
                end.m_82549_(side),
                end.m_82546_(side),
                start.m_82546_(side),
                color,
                alpha);
    }

    /**
     * Checks alpha, tests visibility at the average of the four corners, then claims one budget
     * unit before writing. Unlike emitRibbon, it does not reject degenerate shapes, which lets
     * renderShieldDisc pass a repeated corner.
     */
    private static void emitQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int color,
            int alpha,
            View view,
            int ownerId,
            Budget budget) {
        if (alpha <= 0) {
            return;
        }
        Vec3 center = a.m_82549_(b).m_82549_(c).m_82549_(d).m_82490_(0.25D);
        if (!view.crosshairSafe(center, ownerId) || !budget.claim()) {
            return;
        }
        emitQuadUnchecked(consumer, matrix, normal, a, b, c, d, color, alpha);
    }

    /**
     * Writes the corners in the order given, with no visibility or budget checks. Callers must do
     * those checks first and keep a consistent winding around the shape.
     */
    private static void emitQuadUnchecked(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int color,
            int alpha) {
        emitVertex(consumer, matrix, normal, a, color, alpha);
        emitVertex(consumer, matrix, normal, b, color, alpha);
        emitVertex(consumer, matrix, normal, c, color, alpha);
        emitVertex(consumer, matrix, normal, d, color, alpha);
    }

    /**
     * Unpacks a 0xRRGGBB color. Any upper byte is ignored, and alpha comes separately, clamped to
     * 0–255. The texture coordinate, overlay and light values are fixed, and the normal always
     * points up, so the shading does not vary with orientation.
     */
    private static void emitVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 point,
            int color,
            int alpha) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        consumer.m_252986_(
                        matrix,
                        (float) point.f_82479_,
                        (float) point.f_82480_,
                        (float) point.f_82481_)
                .m_6122_(red, green, blue, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Picks where along a column or path a particle sits for a hash value along in [0, 1]. The
     * gale dash follows its path, rising from 0.45 to 1.05. Rend and bash use a column above the
     * end from 0.55 to 1.55. The bastion uses a column above the start from 0.25 to 2.05.
     */
    private static Vec3 particleCenter(Facts facts, float age, float along) {
        return switch (facts.spec()) {
            case AZURE_DRAGON_GALE_DASH -> lerp(facts.start(), facts.end(), along)
                    .m_82520_(0.0D, 0.45D + along * 0.60D, 0.0D);
            case AZURE_DRAGON_REND, UNBREAKABLE_SHIELD_BASH -> facts.end()
                    .m_82520_(0.0D, 0.55D + along, 0.0D);
            case UNBREAKABLE_SHIELD_BASTION -> facts.start()
                    .m_82520_(0.0D, 0.25D + along * 1.80D, 0.0D);
        };
    }

    /**
     * Spawns at most one particle per call, only for ticks 0 through 7. The angle steps 45 degrees
     * per tick and the radius grows by 0.075 per tick from 0.44. The point creeps forward 0.035
     * per tick, so successive ticks trace a spiral in front of the shield. Colors alternate by
     * tick parity. It returns 1 when a particle is spawned and 0 otherwise.
     */
    private static int emitGuardHitParticles(
            ClientLevel level,
            Facts facts,
            float age,
            int remainingBudget) {
        int tick = Mth.m_14143_(age);
        if (remainingBudget <= 0 || tick < 0
                || tick >= GUARD_HIT_PARTICLE_LIMIT) {
            return 0;
        }
        Vec3 forward = direction(facts.start(), facts.end());
        Basis basis = basis(forward);
        float angle = tick * 6.2831855F / GUARD_HIT_PARTICLE_LIMIT;
        float radius = 0.44F + tick * 0.075F;
        Vec3 center = facts.start()
                .m_82549_(forward.m_82490_(0.92D))
                .m_82520_(0.0D, 0.95D, 0.0D);
        Vec3 point = center
                .m_82549_(basis.right().m_82490_(Mth.m_14089_(angle) * radius))
                .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle) * radius * 0.72F))
                .m_82549_(forward.m_82490_(tick * 0.035D));
        level.m_7106_(dust(
                        (tick & 1) == 0
                                ? facts.spec().accentRgb()
                                : facts.spec().primaryRgb(),
                        0.78F),
                point.f_82479_,
                point.f_82480_,
                point.f_82481_,
                forward.f_82479_ * 0.025D,
                forward.f_82480_ * 0.025D + 0.008D,
                forward.f_82481_ * 0.025D);
        return 1;
    }

    /**
     * Works only during the dash phase, ticks 5 to 18, and only when a target point exists. It
     * scatters 3, 2 or 1 particles, depending on LOD, in a ring 0.38 to 0.70 around the target.
     * The ring lies perpendicular to the start-to-target line, and each particle drifts outward at
     * 0.025.
     */
    private static int emitGaleDeflectedParticles(
            ClientLevel level,
            Facts facts,
            float age,
            int lod,
            int remainingBudget) {
        Vec3 targetPoint = facts.targetPoint();
        if (targetPoint == null || age < GALE_GATHER_END
                || age >= GALE_DASH_END || remainingBudget <= 0) {
            return 0;
        }
        int count = Math.min(
                remainingBudget,
                lod <= 0 ? 3 : lod == 1 ? 2 : 1);
        int tick = Mth.m_14143_(age);
        Basis basis = basis(direction(facts.start(), targetPoint));
        for (int index = 0; index < count; index++) {
            int hash = facts.seed()
                    ^ (tick * 0x6D2B79F5)
                    ^ (index * 0x045D9F3B);
            float angle = hash01(hash) * 6.2831855F;
            float radius = 0.38F + hash01(hash ^ 0x51ED270B) * 0.32F;
            Vec3 offset = basis.right().m_82490_(Mth.m_14089_(angle) * radius)
                    .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle) * radius));
            Vec3 point = targetPoint.m_82549_(offset);
            // The offset is normalized before scaling, so every particle drifts at the same speed
            // regardless of its radius.
            Vec3 velocity = offset.m_82541_().m_82490_(0.025D);
            level.m_7106_(
                    (index & 1) == 0
                            ? ParticleTypes.f_123797_
                            : dust(facts.spec().secondaryRgb(), 0.72F),
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    velocity.f_82479_,
                    velocity.f_82480_ + 0.008D,
                    velocity.f_82481_);
        }
        return count;
    }

    /**
     * Deflected outcomes take priority over the spec: even indices get a fixed particle type and
     * odd ones get secondary-colored dust. Otherwise, the index picks the variant. Gale and
     * bastion alternate by parity, rend gives index 1 the secondary color, and bash uses the plain
     * type only for index 0.
     */
    private static ParticleOptions particle(Facts facts, int index) {
        if (facts.outcome() == TreasureAbilityVisualPacket.Outcome.DEFLECTED) {
            return (index & 1) == 0 ? ParticleTypes.f_123797_
                    : dust(facts.spec().secondaryRgb(), 0.72F);
        }
        return switch (facts.spec()) {
            case AZURE_DRAGON_GALE_DASH -> (index & 1) == 0
                    ? ParticleTypes.f_123796_ : dust(facts.spec().primaryRgb(), 0.66F);
            case AZURE_DRAGON_REND -> dust(
                    index == 1 ? facts.spec().secondaryRgb()
                            : facts.spec().primaryRgb(),
                    0.72F);
            case UNBREAKABLE_SHIELD_BASTION -> dust(
                    (index & 1) == 0 ? facts.spec().primaryRgb()
                            : facts.spec().accentRgb(),
                    0.78F);
            case UNBREAKABLE_SHIELD_BASH -> index == 0
                    ? ParticleTypes.f_123797_
                    : dust(facts.spec().accentRgb(), 0.76F);
        };
    }

    /**
     * Converts a packed 0xRRGGBB color to 0–1 components. For example, 0xFF8000 becomes (1.0,
     * 0.502, 0.0).
     */
    private static DustParticleOptions dust(int color, float scale) {
        return new DustParticleOptions(
                new Vector3f(
                        ((color >> 16) & 0xFF) / 255.0F,
                        ((color >> 8) & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F),
                scale);
    }

    /**
     * True for a deflected outcome of any spec. The per-ability routines use it to switch to the
     * deflection overlay.
     */
    private static boolean rejected(Facts facts) {
        return facts.outcome() == TreasureAbilityVisualPacket.Outcome.DEFLECTED;
    }

    private static boolean isGuardHit(@Nullable Facts facts) {
        return facts != null
                && facts.spec()
                        == TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION
                && facts.outcome()
                        == TreasureAbilityVisualPacket.Outcome.GUARD_HIT;
    }

    private static boolean isGaleDeflected(@Nullable Facts facts) {
        return facts != null
                && facts.spec()
                        == TreasureAbilityVisualSpec.AZURE_DRAGON_GALE_DASH
                && facts.outcome()
                        == TreasureAbilityVisualPacket.Outcome.DEFLECTED;
    }

    /**
     * A deflected gale dash uses its target point, which may be null. Every other case uses a
     * point 1 block above the end.
     */
    @Nullable
    private static Vec3 deflectionPoint(Facts facts) {
        if (isGaleDeflected(facts)) {
            return facts.targetPoint();
        }
        return facts.end().m_82520_(0.0D, 1.0D, 0.0D);
    }

    /**
     * Length of the effect in ticks for the given spec and outcome, or 0 for null. Both render and
     * emitParticles use it as the upper bound on age.
     */
    public static int visualDuration(@Nullable Facts facts) {
        return facts == null
                ? 0
                : TreasureAbilityVisualClientRules.visualDuration(
                        facts.spec(),
                        facts.outcome());
    }

    /**
     * Builds an orthonormal frame. forward is normalized, falling back to +Z when it is near zero.
     * right is the cross product of forward and world up, falling back to +X when forward is
     * vertical. up is the cross product of right and forward. For forward (0, 0, 1), right is (−1,
     * 0, 0) and up is (0, 1, 0).
     */
    private static Basis basis(Vec3 forward) {
        Vec3 normalizedForward = forward.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
        Vec3 right = normalizedForward.m_82537_(WORLD_UP);
        if (right.m_82556_() < 1.0E-8D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(normalizedForward);
        if (up.m_82556_() < 1.0E-8D) {
            up = WORLD_UP;
        }
        return new Basis(normalizedForward, right, up.m_82541_());
    }

    /**
     * Unit vector from start to end. Coincident points give +Z, so basis and the offsets built on
     * it stay finite.
     */
    private static Vec3 direction(Vec3 start, Vec3 end) {
        Vec3 direction = end.m_82546_(start);
        return direction.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
    }

    /**
     * Progress is clamped to [0, 1], so the result never overshoots either endpoint.
     */
    private static Vec3 lerp(Vec3 start, Vec3 end, float progress) {
        return start.m_82549_(end.m_82546_(start).m_82490_(Mth.m_14036_(progress, 0.0F, 1.0F)));
    }

    /**
     * Maps lod to one of three values: near for 0 or below, middle for 1, far for anything higher.
     */
    private static int lodSegments(int lod, int near, int middle, int far) {
        return lod <= 0 ? near : lod == 1 ? middle : far;
    }

    /**
     * Smoothstep on a value clamped to [0, 1], computed as 3t² − 2t³. It eases in and out. For
     * example, 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Falls from 1 at fadeStart to 0 at duration, with easing. For example, age 20, start 18 and
     * duration 26 give 1 − smooth(0.25) ≈ 0.84. The denominator of at least 1 avoids division by
     * zero when duration is not past fadeStart.
     */
    private static float fade(float age, float fadeStart, float duration) {
        return 1.0F - smooth((age - fadeStart) / Math.max(1.0F, duration - fadeStart));
    }

    /**
     * Converts a 0–1 opacity to a clamped 0–255 integer. For example, 0.5 rounds 127.5 up to 128.
     */
    private static int alpha(float value) {
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    /**
     * Scrambles the bits with alternating xor-shifts and multiplications, so nearby inputs such as
     * consecutive ticks or indices give unrelated outputs.
     */
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * Keeps the low 16 bits of the mixed value and scales them to [0, 1], with both ends
     * reachable.
     */
    private static float hash01(int value) {
        return (mix32(value) & 0xFFFF) / 65535.0F;
    }

    /**
     * Three mutually perpendicular unit vectors as produced by basis. Most shapes place their
     * points as offsets along them.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {}

    /**
     * Per-render counter of drawable quads. Each ribbon or checked quad takes one unit, and a
     * negative starting value is treated as 0, so nothing is drawn.
     */
    private static final class Budget {
        private int remaining;

        private Budget(int remaining) {
            this.remaining = Math.max(0, remaining);
        }

        /**
         * Returns false without changing anything once the count reaches zero. Otherwise it takes
         * one unit and returns true.
         */
        private boolean claim() {
            if (remaining <= 0) {
                return false;
            }
            remaining--;
            return true;
        }
    }
}
