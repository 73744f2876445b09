/*
 * Draws the Shiyuan beast with five authored meshes, the original and four growth stages, posed
 * from a ShiyuanPose instead of the rig's keyframe clips. setupAnimFrom picks the stage from the
 * animation owner. It builds a pose either from the boss entity or from the owner's current track
 * and time. apply copies that pose into the selected mesh and onto the model parts. Both render
 * paths draw the selected mesh, so the parts only decide which meshes appear and at what Y scale.
 */
package com.teldavo.cultivation.client.model.shiyuan;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.ShiyuanGrowthClient;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.ShiyuanAnimations;
import com.teldavo.cultivation.cultivation.beast.ShiyuanFormPose;
import com.teldavo.cultivation.cultivation.beast.ShiyuanGrowth;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;
import com.teldavo.cultivation.event.ShiyuanBurrowHandler;

import java.util.Locale;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

public final class ShiyuanModel extends QingqiuRig {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "shiyuan_guyan"), "main");
    private final ShiyuanMesh original;
    /**
     * Meshes for stages 0 to 3, loaded from shiyuan_growth_0 through shiyuan_growth_3.
     */
    private final ShiyuanMesh[] growth = new ShiyuanMesh[4];
    /**
     * The mesh drawn by both render paths; always set together with selectedStage.
     */
    private ShiyuanMesh mesh;
    private int selectedStage = -1;

    /** Selected growth stage, or -1 when the original mesh is drawn. */
    public int selectedStage() { return selectedStage; }

    public void selectStage(int stage) {
        // Any negative stage means the original mesh; other values pass through
        // ShiyuanGrowth.safeStage before indexing growth.
        selectedStage = stage < 0 ? -1 : ShiyuanGrowth.safeStage(stage);
        mesh = selectedStage < 0 ? original : growth[selectedStage];
    }

    public ShiyuanModel(ModelPart baked) {
        super(baked, "shiyuan_guyan", "shiyuan_guyan");
        original = new ShiyuanMesh(m_142109_(), "shiyuan_guyan");
        mesh = original;
        for (var i = 0; i < growth.length; ++i) growth[i] = new ShiyuanMesh(m_142109_(), "shiyuan_growth_" + i);
    }

    public void apply(ShiyuanPose pose) {
        // Growth stage meshes keep the mouth open.
        if (selectedStage >= 0) ShiyuanFormPose.keepMouthOpen(pose);
        // The mesh keeps this pose and reads its matrices only when it draws.
        mesh.pose(pose);
        for (var i = 0; i < ShiyuanPose.BONES.size(); ++i) {
            var bone = ShiyuanPose.BONES.get(i);
            var part = part(bone.name());
            if (part == null) continue;
            var v = pose.positions[i];
            // Positions are scaled by 16 with X and Y negated, and root bones also get 24 added to
            // f_104201_: a root at (0.5, 1, 0) becomes (-8, 8, 0).
            part.f_104200_ = -v.x * 16F;
            part.f_104201_ = -v.y * 16F + (bone.parent() < 0 ? 24F : 0F);
            part.f_104202_ = v.z * 16F;
            // Angles come out in ZYX order; X and Y are negated to match the flipped position
            // axes.
            var r = pose.rotations[i].getEulerAnglesZYX(new Vector3f());
            part.f_104203_ = -r.x;
            part.f_104204_ = -r.y;
            part.f_104205_ = r.z;
            var scale = pose.scales[i];
            part.f_233553_ = scale.x;
            part.f_233554_ = scale.y;
            part.f_233555_ = scale.z;
        }
    }

    public void setupAnimFrom(BeastAnimationSource ridingOriginal, float limb, float amount, float age, float yaw, float pitch) {
        var source = BeastRidingAnimations.wrap(ridingOriginal);
        selectStage(ShiyuanGrowthClient.stage(source.animationOwner()));
        // The boss entity supplies its own pose, timed by age minus its f_19797_.
        if (source.animationOwner() instanceof ShiyuanGuyanEntity boss) { apply(boss.pose(age - boss.f_19797_)); return; }
        // A rider with an active burrow always gets burrow_swim. Time is game time since the track
        // started plus age minus f_19797_, clamped at 0: game time 1200, start 1100 and a 0.4
        // difference give 100.4.
        var pose = new ShiyuanPose(source.animationOwner() instanceof Player rider && ShiyuanBurrowHandler.active(rider)
                ? "burrow_swim" : ShiyuanAnimations.name(source.animationTrackNetworkId()),
                Math.max(0F, source.animationOwner().m_9236_().m_46467_() - source.animationStartGameTime() + (age - source.animationOwner().f_19797_)));
        if (source.animationTrackNetworkId() == ShiyuanAnimations.id("alert")
                || source.animationTrackNetworkId() == ShiyuanAnimations.id("burrow_swim")
                || (source.animationOwner() instanceof Player rider && ShiyuanBurrowHandler.active(rider))) {
            // These three cases get extra shaping from ShiyuanFormPose; every other track keeps
            // the plain track pose.
            ShiyuanFormPose.apply(pose, age, amount, yaw, pitch);
        } else {
            // Other tracks raise the root by a fixed offset.
            pose.positions[ShiyuanPose.index("root")].y += 49.9679F;
            // Called after the edit so the pose reflects the raised root before apply reads it.
            pose.rebuild();
        }
        apply(pose);
    }

    @Override public void m_6973_(LivingEntity owner, float limb, float amount, float age, float yaw, float pitch) {
        // Owners that are not animation sources take their stage straight from ShiyuanGrowthClient
        // and play the alert track at their age.
        if (owner instanceof BeastAnimationSource source) setupAnimFrom(source, limb, amount, age, yaw, pitch);
        else { selectedStage = ShiyuanGrowthClient.stage(owner); mesh = selectedStage < 0 ? original : growth[selectedStage]; apply(new ShiyuanPose("alert", age)); }
    }

    /**
     * Draws only the arm bones of the current mesh, or only arm {@code hand} when it is not negative,
     * by skipping every other bone for this pass.
     */
    public void renderArms(PoseStack pose, VertexConsumer vertices, int light, int overlay, float a, int hand) {
        for (var bone : ShiyuanPose.BONES) {
            var part = part(bone.name());
            // hand 2 keeps only bones starting with arm_02_; a negative hand keeps every arm_
            // bone.
            if (part != null) part.f_233556_ = !bone.name().startsWith(hand < 0 ? "arm_" : String.format(Locale.ROOT, "arm_%02d_", hand));
        }
        try {
            mesh.render(pose, vertices, light, overlay, 1F, 1F, 1F, a);
        } finally {
            // Runs in finally so every part's skip flag is cleared even if drawing throws, which
            // keeps later full renders complete.
            m_142109_().m_171331_().forEach(part -> part.f_233556_ = false);
        }
    }

    @Override public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {
        // Draws the selected mesh at the given colour, bypassing both the part tree and
        // QingqiuRig's authored mesh.
        mesh.render(pose, vertices, light, overlay, r, g, b, a);
    }
}
