/*
 * Poses a 49-part serpent body for a player each frame from one of three sources. The first is a
 * named clip, taken from a pluggable resolver or from a spell playback. The second, used when no
 * clip applies, is a locomotion state stepped once per tick. The third is an optional
 * physical-action clip with procedural corrections from BaisheMotion on top. Per-entity motion,
 * mode and crossfade data sit in a weak map keyed by entity. setupAnimFrom must run before
 * rendering. Rendering samples every part position for an overhead anchor only between
 * beginOverheadCapture and endOverheadCapture.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BaisheActions;
import com.teldavo.cultivation.client.BaisheSpellVisuals;
import com.teldavo.cultivation.client.LongBodyOverheadAnchor;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.BaisheActionState;
import com.teldavo.cultivation.cultivation.beast.BaisheAnimations;
import com.teldavo.cultivation.cultivation.beast.BaishePlayerMotion;
import com.teldavo.cultivation.cultivation.beast.BaisheRidePose;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BaishePlayerModel extends HierarchicalModel<LivingEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe"), "main");

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/baishe/player.png");

    private final BaisheMotion motion;
    private final QingqiuRig rig;
    /**
     * Filled in constructor order from BaishePlayerMotion.NAMES; loops index this array and the
     * 49-row Entry arrays with the same i, so the sizes must agree.
     */
    private final ModelPart[] parts = new ModelPart[49];
    /**
     * Weak keys let an entry go once its entity is unreachable; forget and clear drop entries
     * explicitly.
     */
    private final Map<Entity, Entry> states = new WeakHashMap<>();
    /**
     * Non-null only between beginOverheadCapture and endOverheadCapture; while set, each render
     * call also samples part positions.
     */
    private LivingEntity overheadOwner;
    private Matrix4f overheadOrigin;
    /**
     * A null result means no clip, so the body falls back to the locomotion sampler.
     */
    private Function<BeastAnimationSource, Action> actionResolver = ignored -> null;

    public BaishePlayerModel(ModelPart baked) {
        this.rig = new QingqiuRig(baked, "baishe/player", "baishe_player");
        this.motion = new BaisheMotion(rig.m_142109_());
        for (int i = 0; i < parts.length; i++) parts[i] = rig.part(BaishePlayerMotion.NAMES[i]);
        // Looping tracks yield null so locomotion drives the body; one-shot tracks get elapsed
        // game ticks, e.g. start 100 and level time 130 give 30, clamped to 0 if the start lies
        // ahead.
        setActionResolver(source -> {
            int lifecycle = source.animationTrackNetworkId();
            if (BaisheAnimations.looping(lifecycle)) return null;
            float ticks = (float) Math.max(0L,
                    source.animationOwner().m_9236_().m_46467_() - source.animationStartGameTime());
            return new Action(BaisheAnimations.name(lifecycle), ticks, source.animationSequence());
        });
    }

    /**
     * Null is rejected here; a resolver signals no action by returning null instead.
     */
    public void setActionResolver(Function<BeastAnimationSource, Action> resolver) {
        this.actionResolver = Objects.requireNonNull(resolver);
    }

    public void clear() { states.clear(); }

    public void forget(Entity entity) { states.remove(entity); }

    @Override public ModelPart m_142109_() { return rig.m_142109_(); }

    /** 预览使用 idle 片段。 */
    public void posePreview(float angle) {
        rig.pose("idle", angle, 511, Float.NaN);
    }

    /** 死亡姿势：固定在 death 片段的第 56 tick，并下移到渲染原点。 */
    public void poseDeath() {
        rig.pose("death", 56.0F, 511, Float.NaN);
        for (ModelPart part : parts) part.f_104202_ += 31F;
    }

    /**
     * 由玩家渲染时的逐玩家 pose state 驱动。
     */
    public void setupAnimFrom(BeastAnimationSource source, float limb, float speed, float bob,
                              float yaw, float pitch) {
        Entity owner = source.animationOwner();
        Entry entry = states.computeIfAbsent(owner, ignored -> new Entry());
        // Fraction of the current tick, e.g. bob 120.4 with counter 120 gives 0.4, clamped to
        // 0..1.
        float partial = Math.max(0F, Math.min(1F, bob - owner.f_19797_));
        double bodyYaw = owner instanceof LivingEntity living ? living.f_20883_ : owner.m_146908_();
        // The motion state steps at most once per tick change; further frames in the same tick
        // only resample it with a new partial.
        if (entry.tick != owner.f_19797_) {
            // Seconds at 0.05 per tick; a 3-tick gap gives 0.15, later capped to 0.1.
            double dt = entry.tick == Integer.MIN_VALUE ? 0.05D : Math.max(0.05D, (owner.f_19797_ - entry.tick) * 0.05D);
            double dx = owner.m_20185_() - entry.lastX;
            double dz = owner.m_20189_() - entry.lastZ;
            double dy = owner.m_20186_() - entry.lastY;
            // Reset on first sight, a counter going backward, a gap over 5 ticks, a new level, or
            // a jump over 8 blocks (squared 64); deltas then come from the
            // f_19854_/f_19855_/f_19856_ values over one 0.05 s tick.
            boolean reset = entry.tick == Integer.MIN_VALUE || owner.f_19797_ < entry.tick
                    || owner.f_19797_ - entry.tick > 5 || entry.level != owner.m_9236_()
                    || dx * dx + dy * dy + dz * dz > 64.0D;
            if (reset) { dx = owner.m_20185_() - owner.f_19854_; dy = owner.m_20186_() - owner.f_19855_; dz = owner.m_20189_() - owner.f_19856_; dt = 0.05D; }
            dt = Math.min(0.1D, dt);
            double yawRad = Math.toRadians(bodyYaw);
            double cos = Math.cos(yawRad), sin = Math.sin(yawRad);
            // Projects the world delta into the body frame, e.g. yaw 0 and dz 0.2 over 0.05 s give
            // forward 4 and lateral 0.
            double forward = (-dx * sin + dz * cos) / dt;
            double lateral = (-dx * cos - dz * sin) / dt;
            // When m_20159_ is true, only horizontal speed is zeroed; vertical speed still reaches
            // the state.
            if (owner.m_20159_()) { forward = 0D; lateral = 0D; }
            BaishePlayerMotion.Input input = new BaishePlayerMotion.Input(
                    forward, lateral, dy / dt, -Math.toRadians(bodyYaw),
                    -Math.toRadians(yaw), -Math.toRadians(pitch),
                    owner.m_20096_(), owner.m_20142_(), owner.m_6144_(), owner.m_20072_(), reset);
            // Clearing hasLast and mode forces a mode change below that starts fully blended, so
            // no crossfade runs from a stale pose.
            if (reset) { entry.hasLast = false; entry.mode = ""; }
            entry.state.step(input, Math.min(0.1D, dt));
            // Stored so the next tick's delta and reset checks compare against this tick.
            entry.tick = owner.f_19797_; entry.level = owner.m_9236_(); entry.bodyYaw = bodyYaw;
            entry.lastX = owner.m_20185_(); entry.lastY = owner.m_20186_(); entry.lastZ = owner.m_20189_();
        }
        Action action = actionResolver.apply(source);
        double clock = bob / 20D;
        BaisheSpellVisuals.Playback spell = BaisheSpellVisuals.playback(owner.m_20148_(), partial);
        // A spell playback, when present, replaces whatever the resolver returned.
        if (spell != null) action = new Action(spell.clip(), spell.ticks(), spell.sequence());
        if (action == null) {
            // 无动作：面部循环，身体取运动状态采样，再按渲染朝向旋转修正。
            rig.pose("player_face", bob % 80F, 511, Float.NaN);
            entry.state.sampleInto(partial, entry.output);
            // wrapDegrees takes the short way round, e.g. 170 to -170 at partial 0.5 gives 180
            // rather than 0.
            double current = owner instanceof LivingEntity living
                    ? living.f_20884_ + wrapDegrees(living.f_20883_ - living.f_20884_) * partial : bodyYaw;
            double onset = entry.state.prev.yaw + (entry.state.now.yaw - entry.state.prev.yaw) * partial;
            // The state's interpolated yaw plus the render body yaw, both in radians, rotates the
            // sampled pose into render orientation.
            double turn = onset + Math.toRadians(current);
            double cos = Math.cos(turn), sin = Math.sin(turn);
            for (int i = 0; i < parts.length; i++) {
                double[] p = entry.output[i];
                double x = p[0], z = p[2];
                // Rotates each part's x/z about the vertical axis and adds the turn to its yaw
                // before write converts signs.
                p[0] = x * cos + z * sin;
                p[2] = -x * sin + z * cos;
                p[4] += turn;
                write(parts[i], p);
            }
        } else {
            rig.pose(action.clip, Math.max(0F, action.ticks), 511, Float.NaN);
        }
        // Posed after the clip or locomotion pose, so a physical action overrides it, then
        // per-phase corrections are layered on.
        BaisheActions.Entry physicalEntry = BaisheActions.get(owner);
        if (physicalEntry != null) {
            // 物理动作按阶段选择片段，并叠加对应的程序化修正。
            BaisheActionState physical = physicalEntry.state;
            // Seconds for the motion helpers; the clip itself is posed back in ticks.
            double physicalClock = physicalEntry.ticks(owner, partial) / 20D;
            String clip = BaisheAnimations.name(physical.phase());
            rig.pose(clip, (float) (physicalClock * 20D), 511, Float.NaN);
            switch (physical.phase()) {
                case BaisheAnimations.BITE -> motion.applyBite(physicalClock, physical.aim().f_82479_,
                        physical.aim().f_82480_, physical.aim().f_82481_);
                case BaisheAnimations.MOVING_BITE -> motion.applyMovingBite(physicalClock, physical.locomotionSeconds()
                        + physicalClock, physical.aim().f_82479_, physical.aim().f_82480_, physical.aim().f_82481_);
                case BaisheAnimations.AIR_SNATCH -> motion.applyAirSnatch(physicalClock, physical.aim().f_82480_, -physical.aim().f_82481_);
                // Every phase other than the three above is treated as constriction, using the
                // release source's clip name and time.
                default -> motion.applyConstrict(clip, physicalClock, physical.width(),
                        physical.depth(), physical.height(), BaisheAnimations.name(physical.releaseSource()),
                        physical.sourceSeconds());
            }
        }
        if (action != null || physicalEntry != null) {
            // 动画片段的原点与运动采样不同，统一下移到渲染原点。
            for (ModelPart part : parts) part.f_104202_ += 31F;
        }

        // Including the sequence means replaying the same clip still counts as a mode change.
        String mode = action == null ? "locomotion" : action.clip + ':' + action.sequence;
        if (!mode.equals(entry.mode)) {
            entry.mode = mode;
            // With a previous frame, its final pose becomes the crossfade start; otherwise
            // changedAt is backdated 0.2 s so blend is already 1.
            if (entry.hasLast) { entry.changedAt = clock; copy(entry.last, entry.from); }
            else entry.changedAt = clock - 0.2D;
        }
        // Linear 0..1 over 0.2 s, then smoothstep t²(3−2t), e.g. t 0.25 gives 0.15625.
        double blend = Math.max(0D, Math.min(1D, (clock - entry.changedAt) / 0.2D));
        blend *= blend * (3D - 2D * blend);
        for (int i = 0; i < parts.length; i++) {
            // Reads back the model's final values, whichever path set them, so output is reused as
            // scratch here.
            ModelPart part = parts[i]; double[] pose = entry.output[i]; read(part, pose);
            if (entry.hasLast && blend < 1D) {
                double[] from = entry.from[i];
                // Components 3 to 5 are rotations blended through the wrapped difference so
                // crossing ±π takes the short way; the rest blend linearly.
                for (int c = 0; c < 9; c++) pose[c] = from[c] + (c >= 3 && c < 6 ? wrap(pose[c] - from[c]) : pose[c] - from[c]) * blend;
                writeNative(part, pose);
            }
            // Keeps the blended pose, so a change mid-crossfade starts from what was actually
            // shown.
            System.arraycopy(pose, 0, entry.last[i], 0, 9);
        }
        entry.hasLast = true;
        // Runs after blending so the rider offset shifts the final pose.
        if (owner.m_20160_()) alignRider(owner, partial);
    }

    /** 平移整条身体，使骑乘点落在乘客期望的位置。 */
    private void alignRider(Entity owner, float partial) {
        // A fresh stack holds only the root and parts[6] transforms, locating a point 0.3 below
        // that part.
        PoseStack align = new PoseStack(); rig.m_142109_().m_104299_(align); parts[6].m_104299_(align);
        Vector3f belly = align.m_85850_().m_252922_().transformPosition(new Vector3f(0F, -0.3F, 0F));
        // Converts to entity-local space: y flipped about 1.5 and z negated.
        Vec3 current = new Vec3(belly.x, 1.5D - belly.y, -belly.z);
        double scale = owner instanceof LivingEntity livingOwner ? BaisheCombat.scale(livingOwner) : 1D;
        // Divided by the combat scale so the delta stays in unscaled model space.
        Vec3 wanted = BaisheRidePose.local(owner, partial).m_82490_(1D / scale);
        Vec3 delta = wanted.m_82546_(current);
        // The same delta, times 16 into part offset units, moves every part: x added, y and z
        // subtracted.
        for (ModelPart part : parts) {
            part.f_104200_ = (float) (part.f_104200_ + delta.f_82479_ * 16D);
            part.f_104201_ = (float) (part.f_104201_ - delta.f_82480_ * 16D); part.f_104202_ = (float) (part.f_104202_ - delta.f_82481_ * 16D);
        }
    }

    public record Action(String clip, float ticks, int sequence) {}

    /**
     * Per-entity data; each row of output, last and from holds the 9 values read and write use.
     */
    private static final class Entry {
        final BaishePlayerMotion.State state = new BaishePlayerMotion.State();
        /**
         * MIN_VALUE marks an entry never stepped.
         */
        int tick = Integer.MIN_VALUE; Object level;
        final double[][] output = new double[49][9];
        final double[][] last = new double[49][9], from = new double[49][9];
        boolean hasLast; String mode = ""; double changedAt, bodyYaw, lastX, lastY, lastZ;
    }

    static void copy(double[][] source, double[][] target) {
        for (int i = 0; i < 49; i++) System.arraycopy(source[i], 0, target[i], 0, 9);
    }
    /**
     * Maps any angle to -π..π via atan2, e.g. 3π/2 becomes -π/2.
     */
    static double wrap(double angle) { return Math.atan2(Math.sin(angle), Math.cos(angle)); }
    static double wrapDegrees(double angle) { return Math.toDegrees(wrap(Math.toRadians(angle))); }

    /**
     * Converts from the motion frame: x, y, x-rotation and y-rotation are negated; 6 to 8 go to
     * the f_233553_ fields unchanged.
     */
    static void write(ModelPart part, double[] p) {
        part.f_104200_ = (float) -p[0]; part.f_104201_ = (float) -p[1]; part.f_104202_ = (float) p[2];
        part.f_104203_ = (float) -p[3]; part.f_104204_ = (float) -p[4]; part.f_104205_ = (float) p[5];
        part.f_233553_ = (float) p[6]; part.f_233554_ = (float) p[7]; part.f_233555_ = (float) p[8];
    }

    static void read(ModelPart part, double[] p) {
        p[0] = part.f_104200_; p[1] = part.f_104201_; p[2] = part.f_104202_;
        p[3] = part.f_104203_; p[4] = part.f_104204_; p[5] = part.f_104205_;
        p[6] = part.f_233553_; p[7] = part.f_233554_; p[8] = part.f_233555_;
    }
    /**
     * Inverse of read with no sign changes, for values already in model convention.
     */
    static void writeNative(ModelPart part, double[] p) {
        part.f_104200_ = (float) p[0]; part.f_104201_ = (float) p[1]; part.f_104202_ = (float) p[2];
        part.f_104203_ = (float) p[3]; part.f_104204_ = (float) p[4]; part.f_104205_ = (float) p[5];
        part.f_233553_ = (float) p[6]; part.f_233554_ = (float) p[7]; part.f_233555_ = (float) p[8];
    }

    /**
     * Entities that are not a BeastAnimationSource leave the pose untouched.
     */
    @Override public void m_6973_(LivingEntity e, float limb, float speed, float bob, float yaw, float pitch) {
        if (e instanceof BeastAnimationSource source) setupAnimFrom(source, limb, speed, bob, yaw, pitch);
    }

    /** 记录本次渲染的主体与起始矩阵，供渲染时采样头顶锚点。 */
    public void beginOverheadCapture(LivingEntity owner, PoseStack pose) {
        // The matrix is copied so later pushes on the caller's stack do not alter the origin.
        overheadOwner = owner; overheadOrigin = new Matrix4f(pose.m_85850_().m_252922_());
    }
    public void endOverheadCapture() { overheadOwner = null; overheadOrigin = null; }

    public void captureOverhead(LivingEntity owner, Matrix4f captureOrigin, PoseStack pose) {
        if (!LongBodyOverheadAnchor.accepts(owner)) return;
        PoseStack scratch = new PoseStack();
        // Starts from the inverse of the origin times the current pose, so sampled points are
        // relative to the capture origin.
        scratch.m_85850_().m_252922_().set(captureOrigin).invert().mul(pose.m_85850_().m_252922_());
        rig.m_142109_().m_104299_(scratch);
        ArrayList<Vec3> points = new ArrayList<>(parts.length);
        for (ModelPart part : parts) {
            // Push and pop keep each part's transform from carrying into the next.
            scratch.m_85836_(); part.m_104299_(scratch);
            Vector3f p = scratch.m_85850_().m_252922_().transformPosition(new Vector3f());
            points.add(new Vec3(p.x, p.y, p.z)); scratch.m_85849_();
        }
        LongBodyOverheadAnchor.capture(owner, points, captureOrigin);
    }

    @Override public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay,
                                float red, float green, float blue, float alpha) {
        // 与渲染使用同一个 pose 采样节点位置。
        if (overheadOwner != null) captureOverhead(overheadOwner, overheadOrigin, pose);
        // Capture runs first, using the same pose the rig then renders with.
        rig.m_7695_(pose, vertices, light, overlay, red, green, blue, alpha);
    }
}
