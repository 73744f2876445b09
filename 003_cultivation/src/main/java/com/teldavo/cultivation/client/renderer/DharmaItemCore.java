/*
 * Draws a sword entity's item model fitted onto a procedural blade, and measures that model once
 * per model and stack to get a width and depth profile along its length. prepare resolves the
 * stack's model and takes a Measurement from a small cache keyed by model identity, computing one
 * on a miss. It scales the result so the measured span fills 86% of the requested length, and pads
 * the profile into a Hull. render rotates the measured frame onto the blade's frame, anchors the
 * measured origin near the tip, and draws through wrappers that scale vertex alpha and reroute
 * glint layers. The cache is shared static state and is emptied whenever models finish baking.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.item.weapon.StormImbueState;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Dynamically baked FIXED item measurement plus authored hull projection. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DharmaItemCore {
    /**
     * Number of profile samples along the length; sample i sits at fraction i/64, so HULL_SAMPLES
     * - 1 is the divisor used when bucketing points.
     */
    private static final int HULL_SAMPLES = 65;
    /**
     * Fraction of the blade length that the item's measured span is scaled to; measure maps the
     * span onto t from TIP_INSET to TIP_INSET + LENGTH_SHARE, that is 0.08 to 0.94.
     */
    static final double LENGTH_SHARE = 0.86;
    /**
     * Fraction of blade length from the tip where the item starts; render anchors the origin there
     * and measure offsets hull samples by the same amount, so the drawn item and the hull agree.
     */
    static final double TIP_INSET = 0.08;
    /**
     * Keyed by model instance rather than equality, so a bucket only matches the exact object;
     * each bucket holds at most 16 stack measurements and the map at most 128 models.
     */
    private static final Map<BakedModel, List<CachedMeasurement>> CACHE = new IdentityHashMap<>();
    /**
     * Dedicated buffer source with fixed-size buffers for the three item layers and a small
     * fallback buffer; render passes each layer it used to m_109912_ after drawing.
     */
    private static final MultiBufferSource.BufferSource ITEM_BUFFERS = MultiBufferSource.m_109900_(
            Map.of(DharmaSkyMesh.ITEM, new BufferBuilder(32768), DharmaSkyMesh.ITEM_FADE, new BufferBuilder(32768),
                    DharmaSkyMesh.ITEM_GLINT, new BufferBuilder(16384)),
            new BufferBuilder(256));
    private DharmaItemCore() {
    }

    /**
     * Rebaking produces new model instances, so identity keys held here could never match again;
     * clearing also releases the old models.
     */
    @SubscribeEvent
    public static void modelsReloaded(final ModelEvent.BakingCompleted event) {
        CACHE.clear();
    }

    /**
     * Everything render needs: the measured frame (across, away, normal), the item-space point
     * placed at the tip, world units per item unit, and the padded hull.
     */
    public record Prepared(ItemStack stack, BakedModel model, Vec3 across, Vec3 away, Vec3 normal,
                           Vec3 origin, double scale, DharmaSkyMesh.Hull hull) {
    }

    /**
     * Scale-free output of measure: a frame of three perpendicular unit vectors, the origin, the
     * extent along away, and per-sample half-widths and half-depths measured from the centre line.
     */
    private record Measurement(Vec3 across, Vec3 away, Vec3 normal, Vec3 origin, double span,
                               double[] widths, double[] depths) {
    }

    private record CachedMeasurement(ItemStack stack, Measurement measurement) {
    }

    /**
     * Returns null for an empty stack or a length at or below 0.001. Example: length 2.0 and span
     * 0.5 give scale 2.0 * 0.86 / 0.5 = 3.44, and every sample gains 0.004 of width and 0.003 of
     * depth, so zero samples near the ends still get a small positive size.
     */
    @Nullable
    public static Prepared prepare(final Minecraft mc, final NatalSwordEntity entity, final double length) {
        final var stack = entity.swordStack();
        if (stack.m_41619_() || length <= 1.0E-3) return null;
        // The owner is resolved only when a level is loaded and the id maps to a living entity;
        // otherwise the model lookup gets null.
        final var owner = mc.f_91073_ == null ? null
                : mc.f_91073_.m_6815_(entity.ownerEntityId()) instanceof final LivingEntity candidate ? candidate : null;
        final var model = mc.m_91291_().m_174264_(stack, entity.m_9236_(), owner, entity.m_19879_());
        final var measurement = measurement(model, stack);
        final var scale = length * LENGTH_SHARE / measurement.span;
        final var right = new double[HULL_SAMPLES];
        final var up = new double[HULL_SAMPLES];
        for (int i = 0; i < HULL_SAMPLES; i++) {
            right[i] = measurement.widths[i] * scale + length * 0.002;
            up[i] = measurement.depths[i] * scale + length * 0.0015;
        }
        return new Prepared(stack, model, measurement.across, measurement.away, measurement.normal, measurement.origin, scale,
                new DharmaSkyMesh.Hull(right, up));
    }

    /**
     * Returns the cached measurement whose stack compares equal under ItemStack.m_150942_,
     * otherwise measures and stores a new entry.
     */
    private static Measurement measurement(final BakedModel model, final ItemStack stack) {
        final List<CachedMeasurement> samples = CACHE.get(model);
        if (samples != null) {
            for (final CachedMeasurement sample : samples) {
                if (ItemStack.m_150942_(sample.stack, stack)) {
                    return sample.measurement;
                }
            }
        }
        final var measured = measure(model, stack);
        var bucket = samples;
        if (bucket == null) {
            // Coarse cap: reaching 128 models drops every entry at once instead of evicting one.
            if (CACHE.size() >= 128) {
                CACHE.clear();
            }
            bucket = new ArrayList<>();
            CACHE.put(model, bucket);
        }
        // Each bucket is first-in first-out: the 17th distinct stack for a model evicts the
        // oldest.
        if (bucket.size() >= 16) {
            bucket.remove(0);
        }
        bucket.add(new CachedMeasurement(stack.m_41777_(), measured));
        return measured;
    }

    public static void render(final Minecraft mc, final PoseStack pose, final Prepared item,
                              final DharmaSkyMesh.Blade blade, final float alpha) {
        // Near-invisible draws are skipped; below 0.995 the fade layer is used and glint is turned
        // off, while fully opaque draws keep the plain layer and glint.
        if (alpha <= 0.005f) return;
        final boolean fading = alpha < 0.995f;
        final var type = fading ? DharmaSkyMesh.ITEM_FADE : DharmaSkyMesh.ITEM;
        // The anchor sits TIP_INSET of the blade length along the axis, matching where measure
        // starts hull sample t.
        final var tip = blade.at(0.0, blade.length() * TIP_INSET, 0.0);
        final var source = basis(item.across, item.away, item.normal);
        final var target = basis(blade.right(), blade.axis(), blade.normal());
        // The source basis is orthonormal, so its transpose is its inverse; the product maps
        // across to blade right, away to blade axis and normal to blade normal, and
        // setFromNormalized reads it as a pure rotation.
        final var rotation = target.mul(source.transpose());
        // Tip position, rotation, scale and negated origin are applied in that order, so a vertex
        // at the measured origin ends up exactly at the tip.
        pose.m_85836_();
        pose.m_85837_(tip.f_82479_, tip.f_82480_, tip.f_82481_);
        pose.m_252781_(new Quaternionf().setFromNormalized(rotation));
        pose.m_85841_((float) item.scale, (float) item.scale, (float) item.scale);
        pose.m_85837_(-item.origin.f_82479_, -item.origin.f_82480_, -item.origin.f_82481_);
        // The prepared model is passed in so the drawn geometry is the same model that was
        // measured; CoreBuffers routes every layer into ITEM_BUFFERS.
        mc.m_91291_().m_115143_(item.stack, ItemDisplayContext.FIXED, false, pose,
                new CoreBuffers(ITEM_BUFFERS, type, alpha, !fading), 15728880,
                OverlayTexture.f_118083_, item.model);
        pose.m_85849_();
        ITEM_BUFFERS.m_109912_(type);
        if (!fading) ITEM_BUFFERS.m_109912_(DharmaSkyMesh.ITEM_GLINT);
    }

    /**
     * Collects item-space points for the model's FIXED pose, picks a spine direction, builds a
     * frame around it, and profiles the points along that spine.
     */
    private static Measurement measure(final BakedModel original, final ItemStack stack) {
        final var fixed = new PoseStack();
        final var transformed = original.applyTransform(ItemDisplayContext.FIXED, fixed, false);
        // The -0.5 offset centres the unit block on the origin before the FIXED transform is
        // applied to the points.
        fixed.m_85837_(-0.5, -0.5, -0.5);
        final var matrix = new Matrix4f(fixed.m_85850_().m_252922_());
        final List<Vec3> raw = new ArrayList<>();
        // Reseeding to 42 before each quad query makes any random quad choice repeat identically,
        // so measurements of one model and stack never vary between calls.
        final var random = RandomSource.m_216335_(42L);
        for (final var pass : transformed.getRenderPasses(stack, true)) {
            for (final Direction direction : Direction.values()) {
                random.m_188584_(42L);
                for (final BakedQuad quad : pass.m_213637_(null, direction, random)) {
                    outline(quad, raw);
                }
            }
            random.m_188584_(42L);
            for (final BakedQuad quad : pass.m_213637_(null, null, random)) {
                outline(quad, raw);
            }
        }
        // A model with no quads gets four fixed points spanning the unit square's diagonal; their
        // z values equal 7.5/16 and 8.5/16, so generatedExtrusion accepts them when the model
        // check allows.
        if (raw.isEmpty()) {
            raw.add(new Vec3(0.05, 0.05, 15.0 / 32.0));
            raw.add(new Vec3(0.95, 0.95, 17.0 / 32.0));
            raw.add(new Vec3(0.4, 0.65, 15.0 / 32.0));
            raw.add(new Vec3(0.65, 0.4, 17.0 / 32.0));
        }
        // Flat one-pixel-deep items use the fixed (1,1,0) diagonal; other models use the dominant
        // direction of their points.
        var toward = generatedExtrusion(transformed, raw) ? new Vec3(1.0, 1.0, 0.0) : principalAxis(raw);
        // A registered sword carries its authored item-local spine.
        final var authored = StormImbueState.swordOf(stack);
        if (authored != null) {
            toward = new Vec3(authored.bladeProfile().axisX(), authored.bladeProfile().axisY(), 0.0);
        }
        // The spine is carried into item space and reversed, so away points opposite to toward,
        // and minUp below is the point farthest along toward.
        final var away = transformDirection(matrix, toward).m_82541_().m_82490_(-1.0);
        var face = transformDirection(matrix, new Vec3(0.0, 0.0, 1.0));
        // Removes face's component along away. When face is parallel to away, the cross product
        // with X, then with Y, supplies a perpendicular instead.
        var normal = face.m_82546_(away.m_82490_(face.m_82526_(away)));
        if (normal.m_82556_() < 1.0E-8) normal = away.m_82537_(new Vec3(1.0, 0.0, 0.0));
        if (normal.m_82556_() < 1.0E-8) normal = away.m_82537_(new Vec3(0.0, 1.0, 0.0));
        normal = normal.m_82541_();
        // away × normal completes a frame of three unit vectors, each perpendicular to the other
        // two.
        final var across = away.m_82537_(normal).m_82541_();
        final List<Vec3> points = new ArrayList<>(raw.size());
        double minRight = Double.POSITIVE_INFINITY;
        double maxRight = Double.NEGATIVE_INFINITY;
        double minUp = Double.POSITIVE_INFINITY;
        double maxUp = Double.NEGATIVE_INFINITY;
        double minNormal = Double.POSITIVE_INFINITY;
        double maxNormal = Double.NEGATIVE_INFINITY;
        for (final Vec3 point : raw) {
            final Vector3f position = matrix.transformPosition(new Vector3f((float) point.f_82479_, (float) point.f_82480_,
                    (float) point.f_82481_));
            final var item = new Vec3(position.x, position.y, position.z);
            // Frame coordinates: x across, y along away, z along normal.
            final var measured = new Vec3(item.m_82526_(across), item.m_82526_(away), item.m_82526_(normal));
            points.add(measured);
            minRight = Math.min(minRight, measured.f_82479_);
            maxRight = Math.max(maxRight, measured.f_82479_);
            minUp = Math.min(minUp, measured.f_82480_);
            maxUp = Math.max(maxUp, measured.f_82480_);
            minNormal = Math.min(minNormal, measured.f_82481_);
            maxNormal = Math.max(maxNormal, measured.f_82481_);
        }
        // Span is floored at 0.01 so the scale in prepare and the division below stay finite for
        // point sets with no extent along away.
        final var span = Math.max(0.01, maxUp - minUp);
        final var centerRight = (minRight + maxRight) * 0.5;
        final var centerNormal = (minNormal + maxNormal) * 0.5;
        // The origin is centred across and through the depth but sits at the lowest away
        // coordinate, which render places at the tip.
        final var origin = across.m_82490_(centerRight).m_82549_(away.m_82490_(minUp)).m_82549_(normal.m_82490_(centerNormal));
        final var widths = new double[HULL_SAMPLES];
        final var depths = new double[HULL_SAMPLES];
        for (final Vec3 point : points) {
            // Example: t runs from 0.08 at minUp to 0.94 at maxUp, so bucket = round(t * 64) gives
            // 5 and round(60.16) = 60. Each point also widens its two neighbours, so only samples
            // 4 to 61 can be written and the end samples stay zero.
            final var t = TIP_INSET + LENGTH_SHARE * (point.f_82480_ - minUp) / span;
            final var bucket = (int) Math.round(t * (HULL_SAMPLES - 1));
            for (int i = Math.max(0, bucket - 1); i <= Math.min(HULL_SAMPLES - 1, bucket + 1); i++) {
                // Half-extents from the centre line; the running maximum keeps the widest point
                // seen for each sample.
                widths[i] = Math.max(widths[i], Math.abs(point.f_82479_ - centerRight));
                depths[i] = Math.max(depths[i], Math.abs(point.f_82481_ - centerNormal));
            }
        }
        // Fill empty samples between measured ones by linear interpolation.
        bridgeGaps(widths);
        bridgeGaps(depths);
        return new Measurement(across, away, normal, origin, span, widths, depths);
    }

    /**
     * True only when m_7539_ is false and the points' z range is 7.5/16 to 8.5/16 within 0.001, a
     * slab one sixteenth deep centred at z = 0.5.
     */
    private static boolean generatedExtrusion(final BakedModel model, final List<Vec3> points) {
        if (model.m_7539_()) return false;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (final Vec3 point : points) {
            min = Math.min(min, point.f_82481_);
            max = Math.max(max, point.f_82481_);
        }
        return Math.abs(min - 7.5 / 16.0) < 0.001 && Math.abs(max - 8.5 / 16.0) < 0.001;
    }

    /**
     * The quad's int data holds four vertices of equal stride; ints 0 to 2 of each are position
     * floats and ints 4 and 5 texture coordinates.
     */
    private static void outline(final BakedQuad quad, final List<Vec3> output) {
        final int[] data = quad.m_111303_();
        final var stride = data.length / 4;
        final var p = new Vec3[4];
        final var u = new double[4];
        final var v = new double[4];
        for (int i = 0; i < 4; i++) {
            final var k = i * stride;
            p[i] = new Vec3(Float.intBitsToFloat(data[k]), Float.intBitsToFloat(data[k + 1]),
                    Float.intBitsToFloat(data[k + 2]));
            u[i] = Float.intBitsToFloat(data[k + 4]);
            v[i] = Float.intBitsToFloat(data[k + 5]);
        }
        final var sprite = quad.m_173410_();
        final var du1 = u[1] - u[0];
        final var dv1 = v[1] - v[0];
        final var du3 = u[3] - u[0];
        final var dv3 = v[3] - v[0];
        // Cross product of the UV edges from corner 0 to corners 1 and 3, which is the quad's UV
        // area when those edges span a parallelogram.
        final var determinant = du1 * dv3 - du3 * dv1;
        final var fullArea = (sprite.m_118410_() - sprite.m_118409_()) * (sprite.m_118412_() - sprite.m_118411_());
        // Quads covering under 95% of the sprite's UV area contribute only their corners; quads
        // spanning the whole sprite are traced pixel by pixel, so transparent margins don't widen
        // the outline.
        if (Math.abs(determinant) < Math.abs(fullArea) * 0.95) {
            for (final Vec3 point : p) {
                output.add(point);
            }
            return;
        }
        final var contents = sprite.m_245424_();
        final var frames = contents.m_245638_().toArray();
        for (int y = 0; y < contents.m_245330_(); y++) {
            for (int x = 0; x < contents.m_246492_(); x++) {
                boolean opaque = false;
                // A pixel counts as solid when m_245970_ is false for any animation frame.
                for (final var frame : frames) {
                    if (!contents.m_245970_(frame, x, y)) {
                        opaque = true;
                        break;
                    }
                }
                if (!opaque) continue;
                // corner & 1 and corner >> 1 select the pixel's four grid corners: corner 3 of
                // pixel (3, 5) samples grid point (4, 6).
                for (int corner = 0; corner < 4; corner++) {
                    final var sampleU = sprite.m_118409_()
                            + (sprite.m_118410_() - sprite.m_118409_()) * (x + (corner & 1)) / contents.m_246492_();
                    final var sampleV = sprite.m_118411_()
                            + (sprite.m_118412_() - sprite.m_118411_()) * (y + (corner >> 1)) / contents.m_245330_();
                    // Cramer's rule solves sample UV = uv0 + a * (uv1 - uv0) + b * (uv3 - uv0) for
                    // a and b, and the same weights then place the point between the quad's
                    // positions.
                    final var a = ((sampleU - u[0]) * dv3 - du3 * (sampleV - v[0])) / determinant;
                    final var b = (du1 * (sampleV - v[0]) - (sampleU - u[0]) * dv1) / determinant;
                    output.add(p[0].m_82549_(p[1].m_82546_(p[0]).m_82490_(a)).m_82549_(p[3].m_82546_(p[0]).m_82490_(b)));
                }
            }
        }
    }

    /**
     * Power iteration on the points' covariance, started on the normalised (1, 1, 0) diagonal; 24
     * rounds approach the direction of greatest spread. If the product vanishes, as when all
     * points coincide, the start direction is kept. measure adds points before calling, so the
     * mean never divides by zero.
     */
    private static Vec3 principalAxis(final List<Vec3> points) {
        var mean = Vec3.f_82478_;
        for (final Vec3 point : points) {
            mean = mean.m_82549_(point);
        }
        mean = mean.m_82490_(1.0 / points.size());
        double xx = 0;
        double xy = 0;
        double xz = 0;
        double yy = 0;
        double yz = 0;
        double zz = 0;
        for (final Vec3 raw : points) {
            final var point = raw.m_82546_(mean);
            xx += point.f_82479_ * point.f_82479_;
            xy += point.f_82479_ * point.f_82480_;
            xz += point.f_82479_ * point.f_82481_;
            yy += point.f_82480_ * point.f_82480_;
            yz += point.f_82480_ * point.f_82481_;
            zz += point.f_82481_ * point.f_82481_;
        }
        var axis = new Vec3(1.0, 1.0, 0.0).m_82541_();
        for (int i = 0; i < 24; i++) {
            final var next = new Vec3(
                    xx * axis.f_82479_ + xy * axis.f_82480_ + xz * axis.f_82481_,
                    xy * axis.f_82479_ + yy * axis.f_82480_ + yz * axis.f_82481_,
                    xz * axis.f_82479_ + yz * axis.f_82480_ + zz * axis.f_82481_);
            if (next.m_82556_() < 1.0E-12) break;
            axis = next.m_82541_();
        }
        // An eigenvector's sign is arbitrary; flipping it toward +(1, 1, 0) keeps the spine
        // oriented like the fixed diagonal used for flat items.
        if (axis.m_82526_(new Vec3(1.0, 1.0, 0.0)) < 0.0) {
            axis = axis.m_82490_(-1.0);
        }
        return axis;
    }

    /**
     * Linearly interpolates between each pair of positive samples. Example: [0, 2, 0, 0, 5]
     * becomes [0, 2, 3, 4, 5]; zeros before the first or after the last positive sample remain.
     */
    private static void bridgeGaps(final double[] samples) {
        var previous = -1;
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] <= 0.0) continue;
            if (previous >= 0) {
                for (int j = previous + 1; j < i; j++) {
                    final var t = (double) (j - previous) / (i - previous);
                    samples[j] = samples[previous] + (samples[i] - samples[previous]) * t;
                }
            }
            previous = i;
        }
    }

    /**
     * Uses only the matrix's linear part and ignores translation, as directions require.
     */
    private static Vec3 transformDirection(final Matrix4f matrix, final Vec3 point) {
        final var result = matrix.transformDirection(new Vector3f((float) point.f_82479_, (float) point.f_82480_,
                (float) point.f_82481_));
        return new Vec3(result.x, result.y, result.z);
    }

    /**
     * JOML's nine-value constructor fills the matrix column by column, so x, y and z become its
     * columns.
     */
    private static Matrix3f basis(final Vec3 x, final Vec3 y, final Vec3 z) {
        return new Matrix3f(
                (float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_,
                (float) y.f_82479_, (float) y.f_82480_, (float) y.f_82481_,
                (float) z.f_82479_, (float) z.f_82480_, (float) z.f_82481_);
    }

    /**
     * Glint layers go to ITEM_GLINT when glint is on and to NatalSwordGlow.NOOP otherwise; every
     * other requested layer is replaced by the chosen item layer and wrapped to scale alpha.
     */
    private record CoreBuffers(MultiBufferSource delegate, RenderType type, float alpha, boolean glint)
            implements MultiBufferSource {
        @Override
        @NotNull
        public VertexConsumer m_6299_(@NotNull final RenderType requested) {
            if (isGlint(requested)) {
                return glint ? delegate.m_6299_(DharmaSkyMesh.ITEM_GLINT) : NatalSwordGlow.NOOP;
            }
            return new Alpha(delegate.m_6299_(type), alpha);
        }
    }

    /**
     * Identity checks against seven RenderType values; any other type, ITEM_GLINT included, is not
     * treated as glint.
     */
    private static boolean isGlint(final RenderType type) {
        return type == RenderType.m_110490_() || type == RenderType.m_110487_()
                || type == RenderType.m_110493_() || type == RenderType.m_110496_()
                || type == RenderType.m_110499_() || type == RenderType.m_110481_()
                || type == RenderType.m_110484_();
    }

    /**
     * Scales alpha in both colour setters and in the full-vertex call and forwards everything else
     * unchanged; chaining methods return this so later calls stay wrapped. Integer alpha
     * truncates: 255 at multiplier 0.5 gives 127.
     */
    private record Alpha(VertexConsumer delegate, float multiplier) implements VertexConsumer {
        @Override
        @NotNull
        public VertexConsumer m_5483_(final double x, final double y, final double z) { delegate.m_5483_(x, y, z); return this; }
        @Override
        @NotNull
        public VertexConsumer m_6122_(final int r, final int g, final int b, final int a) { delegate.m_6122_(r, g, b, (int) (a * multiplier)); return this; }
        @Override
        @NotNull
        public VertexConsumer m_7421_(final float u, final float v) { delegate.m_7421_(u, v); return this; }
        @Override
        @NotNull
        public VertexConsumer m_7122_(final int u, final int v) { delegate.m_7122_(u, v); return this; }
        @Override
        @NotNull
        public VertexConsumer m_7120_(final int u, final int v) { delegate.m_7120_(u, v); return this; }
        @Override
        @NotNull
        public VertexConsumer m_5601_(final float x, final float y, final float z) { delegate.m_5601_(x, y, z); return this; }
        @Override
        public void m_5752_() { delegate.m_5752_(); }
        @Override
        public void m_7404_(final int r, final int g, final int b, final int a) { delegate.m_7404_(r, g, b, (int) (a * multiplier)); }
        @Override
        public void m_141991_() { delegate.m_141991_(); }
        @Override
        public void m_5954_(final float x, final float y, final float z, final float r, final float g, final float b,
                            final float a, final float u, final float v, final int overlay, final int light,
                            final float nx, final float ny, final float nz) {
            delegate.m_5954_(x, y, z, r, g, b, a * multiplier, u, v, overlay, light, nx, ny, nz); }
    }
}
