/*
 * Reposes a humanoid model's parts to follow the lamia rig while an entity is in half form, or is
 * casting in human form, and undoes that afterwards. apply saves each part's pose in SAVED,
 * animates rig, builds a torso matrix from rig parts and writes translations and ZYX Euler angles
 * back onto the model. reset puts the saved poses back and drops hidden marks and elbow bends.
 * HIDDEN lists parts that renderers skip through hidden, and ELBOWS holds per-arm bends bound to
 * MeditationLimbMesh and used by hand. All state is static and weakly keyed, and posing needs
 * reload to have set rig first.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.BaisheLamiaModel;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BaisheHalfPose {
    /**
     * Each saved array is indexed like the array parts returns for the same model, so reset can
     * restore each pose to the part it came from.
     */
    private static final Map<HumanoidModel<?>, PartPose[]> SAVED = new WeakHashMap<>();
    private static final Set<ModelPart> HIDDEN = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<ModelPart, Quaternionf> ELBOWS = new WeakHashMap<>();
    /**
     * Null until reload runs; apply still hides legs but poses nothing while it is null.
     */
    private static BaisheLamiaModel rig;
    /**
     * Nesting counter: exits clamp at zero, so an unmatched firstPerson(false) cannot leave it
     * negative, and any depth above zero makes apply do nothing.
     */
    private static int firstPersonDepth;
    private BaisheHalfPose() {}
    public static void reload(EntityModelSet models) {
        // Clearing first restores every model posed by the old rig before the new one replaces it.
        clear(); rig = new BaisheLamiaModel(models.m_171103_(BaisheLamiaModel.LAYER));
    }
    public static void clear() {
        // Iterates over a copy because reset removes entries from SAVED.
        for (HumanoidModel<?> m : new ArrayList<>(SAVED.keySet())) reset(m);
        HIDDEN.clear(); ELBOWS.clear(); firstPersonDepth = 0; BaisheSkins.reload(); BaisheLamiaMotion.clear();
    }
    public static boolean active(LivingEntity entity) {
        // Spectators, and wandering cultivators in soul state or heart demon trial, never count as
        // half form.
        if (entity.m_5833_() || entity instanceof WanderingCultivatorEntity npc && (npc.isNpcSoulState() || npc.isHeartDemonTrial())) return false;
        // The local player reads its own capability; other entities need a cache entry with both
        // halfForm and humanForm set, and no entry means inactive.
        if (entity == Minecraft.m_91087_().f_91074_) return CultivationCapability.get((Player)entity).map(BaisheForms::half).orElse(false);
        var state = ClientRaceFormCache.get(entity.m_20148_());
        return state != null && state.halfForm() && state.humanForm();
    }
    public static boolean hidesArmor(LivingEntity actor, EquipmentSlot slot) {
        return (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) && active(actor);
    }
    public static boolean hidden(ModelPart part) { return part != null && HIDDEN.contains(part); }
    public static void firstPerson(boolean enter) {
        firstPersonDepth = enter ? firstPersonDepth + 1 : Math.max(0, firstPersonDepth-1);
    }
    /**
     * Player models add five parts after the shared seven (12 against 7), and this order is what
     * the SAVED indexes rely on.
     */
    private static ModelPart[] parts(HumanoidModel<?> m) {
        if (m instanceof PlayerModel<?> player) return new ModelPart[]{m.f_102810_,m.f_102808_,m.f_102809_,m.f_102811_,m.f_102812_,m.f_102813_,m.f_102814_,
            player.f_103378_,player.f_103375_,player.f_103374_,player.f_103377_,player.f_103376_};
        return new ModelPart[]{m.f_102810_,m.f_102808_,m.f_102809_,m.f_102811_,m.f_102812_,m.f_102813_,m.f_102814_};
    }
    public static void reset(HumanoidModel<?> m) {
        PartPose[] old = SAVED.remove(m); ModelPart[] parts = parts(m);
        for (int i=0;i<parts.length;i++) {
            ModelPart p = parts[i]; if (p == null) continue;
            // Binding null detaches the elbow bend from the mesh; parts with no saved pose keep
            // their current pose.
            HIDDEN.remove(p); if (ELBOWS.remove(p) != null) MeditationLimbMesh.bind(p,null);
            if (old != null && old[i] != null) p.m_171322_(old[i]);
        }
    }
    /**
     * Hiding follows half alone, but posing also runs for human form while BaisheSpellVisuals.busy
     * holds, so a casting human gets rig arms with its legs still drawn.
     */
    public static void apply(HumanoidModel<?> m, LivingEntity a) {
        boolean half = active(a);
        var identity = ClientRaceFormCache.get(a.m_20148_());
        boolean human = a == Minecraft.m_91087_().f_91074_ ? BaisheForms.human(a) : identity != null && identity.humanForm();
        boolean humanCast = human && BaisheSpellVisuals.busy(a.m_20148_());
        if (firstPersonDepth > 0) return; if (half) hide(m);
        if (rig == null || !half && !humanCast) return;
        // Poses are captured before anything is overwritten, so reset can undo this pass.
        ModelPart[] parts = parts(m); PartPose[] saved = new PartPose[parts.length];
        for (int i=0;i<parts.length;i++) if (parts[i] != null) saved[i] = parts[i].m_171308_();
        SAVED.put(m, saved); float pt = Minecraft.m_91087_().m_91296_();
        rig.m_6973_(a,a.f_267362_.m_267590_(pt),a.f_267362_.m_267711_(pt),a.f_19797_+pt,0,0);
        // Each rig part contributes a translation followed by its ZYX rotation, chained root, then
        // upper_root, then torso.
        Matrix4f torso = matrix(rig.m_142109_()).mul(matrix(rig.part("upper_root"))).mul(matrix(rig.part("torso")));
        // Outside half form the rig's placement is dropped: the torso sits 12 units below
        // f_102810_'s own pivot and only the rig torso's rotation is kept.
        if (!half) torso = new Matrix4f().translation(m.f_102810_.f_104200_,m.f_102810_.f_104201_+12f,m.f_102810_.f_104202_).mul(rotation(rig.part("torso")));
        // Moving back up 12 in the rotated frame returns the pivot to f_102810_'s original
        // position when the rotation is identity.
        Matrix4f neck = new Matrix4f(torso).translate(0,-12f,0); set(m.f_102810_,neck);
        Matrix4f head = new Matrix4f(neck);
        // With authored arms the rig's human_head rotation replaces the head angles; otherwise the
        // model's own head angles are applied on top of the neck.
        if (rig.authoredArms) head.mul(rotation(rig.part("human_head")));
        else head.rotateZYX(m.f_102808_.f_104205_,m.f_102808_.f_104204_,m.f_102808_.f_104203_);
        set(m.f_102808_,head); m.f_102809_.m_104315_(m.f_102808_);
        // Without authored arms, holding an item in either hand, using an item or a positive
        // f_102608_ keeps the model's own arm rotation instead of the rig's.
        boolean hostArms = !rig.authoredArms && (!a.m_21205_().m_41619_() || !a.m_21206_().m_41619_() || a.m_6117_() || m.f_102608_ > 0);
        // The two arms take mirrored sideways offsets: plus or minus 1, or plus or minus 0.5 when
        // the skin model name is "slim".
        boolean slim = a instanceof AbstractClientPlayer p && "slim".equals(p.m_108564_());
        arm(m.f_102811_,torso,rig.part("arm_l"),rig.part("forearm_l"),hostArms,slim?.5f:1f);
        arm(m.f_102812_,torso,rig.part("arm_r"),rig.part("forearm_r"),hostArms,slim?-.5f:-1f);
        if (m instanceof PlayerModel<?> player) {
            player.f_103378_.m_104315_(m.f_102810_); player.f_103374_.m_104315_(m.f_102812_); player.f_103375_.m_104315_(m.f_102811_);
            // The overlay arm parts share the base arms' bend quaternions.
            copyBend(m.f_102812_,player.f_103374_); copyBend(m.f_102811_,player.f_103375_);
        }
    }
    private static Matrix4f rotation(ModelPart p) { return new Matrix4f().rotateZYX(p.f_104205_,p.f_104204_,p.f_104203_); }
    private static Matrix4f matrix(ModelPart p) { return new Matrix4f().translation(p.f_104200_,p.f_104201_,p.f_104202_).mul(rotation(p)); }
    private static void set(ModelPart p, Matrix4f m) {
        // Angles are read back in the same ZYX order rotation uses, so set and matrix round-trip a
        // part's pose.
        Vector3f t = m.getTranslation(new Vector3f()); Vector3f r = m.getUnnormalizedRotation(new Quaternionf()).getEulerAnglesZYX(new Vector3f());
        p.m_104227_(t.x,t.y,t.z); p.m_171327_(r.x,r.y,r.z);
    }
    /**
     * The arm pivot sits at the rig source's offset in torso space; with host set it keeps its own
     * rotation and gets an identity bend, otherwise it takes the rig's arm and elbow rotations.
     */
    private static void arm(ModelPart p, Matrix4f torso, ModelPart source, ModelPart elbow, boolean host, float center) {
        Matrix4f mat = new Matrix4f(torso).translate(source.f_104200_,source.f_104201_,source.f_104202_);
        mat.mul(host ? rotation(p) : rotation(source)).translate(center,0,0); set(p,mat);
        var bend = host ? new Quaternionf() : new Quaternionf().rotationZYX(elbow.f_104205_,elbow.f_104204_,elbow.f_104203_);
        ELBOWS.put(p,bend); MeditationLimbMesh.bind(p,new MeditationLimbMesh.Bend(4f,bend));
    }
    private static void hide(HumanoidModel<?> m) {
        // Only the first two are null-checked; the player overlay parts are added unchecked.
        if (m.f_102813_!=null) HIDDEN.add(m.f_102813_); if (m.f_102814_!=null) HIDDEN.add(m.f_102814_);
        if (m instanceof PlayerModel<?> player) { HIDDEN.add(player.f_103377_); HIDDEN.add(player.f_103376_); }
    }
    /**
     * A missing source bend clears the target's only if it had one; otherwise both parts share the
     * same quaternion instance.
     */
    private static void copyBend(ModelPart from, ModelPart to) {
        Quaternionf bend = ELBOWS.get(from);
        if (bend == null) {
            if (ELBOWS.remove(to) != null) MeditationLimbMesh.copy(from,to);
            return;
        }
        ELBOWS.put(to,bend); MeditationLimbMesh.copy(from,to);
    }
    public static void copy(HumanoidModel<?> from, HumanoidModel<?> to) {
        // Clearing first keeps earlier marks on the target from outliving the source's current
        // state.
        HIDDEN.remove(to.f_102813_); HIDDEN.remove(to.f_102814_);
        if (to instanceof PlayerModel<?> player) {
            HIDDEN.remove(player.f_103377_); HIDDEN.remove(player.f_103376_);
        }
        if (hidden(from.f_102813_) || hidden(from.f_102814_)) hide(to);
        copyBend(from.f_102811_,to.f_102811_); copyBend(from.f_102812_,to.f_102812_);
    }
    public static void hand(HumanoidModel<?> m, HumanoidArm side, PoseStack pose) {
        Quaternionf bend = ELBOWS.get(side == HumanoidArm.RIGHT ? m.f_102811_ : m.f_102812_);
        // The bend pivots about a point 0.25 up: translate up, rotate, translate back.
        if (bend != null) { pose.m_85837_(0,.25,0); pose.m_252781_(bend); pose.m_85837_(0,-.25,0); }
    }
    public static void back(RenderLayer<?,?> layer, LivingEntity actor, PoseStack pose) {
        // The pose stack is changed only while active and when the layer's model is a
        // HumanoidModel.
        if (active(actor) && layer.m_117386_() instanceof HumanoidModel<?> human) human.f_102810_.m_104299_(pose);
    }
}
