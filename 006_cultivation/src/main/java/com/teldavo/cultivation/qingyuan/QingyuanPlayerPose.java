/*
 * Bends the humanoid model's parts to follow an active Qingyuan cast or a held Qingzhu sword, and
 * draws that sword itself. apply saves the seven part poses into SAVED before changing them and
 * reset puts them back, so each apply that changes parts needs a later reset on the same model.
 * held uses the same cast lookup to place the weapon.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Third-person player pose: drives the humanoid model from the cast's host skeleton and places the
 * held weapon.
 */
public final class QingyuanPlayerPose {
    /**
     * Weak keys, so a model that is no longer used elsewhere can be collected along with its saved
     * poses.
     */
    private static final Map<HumanoidModel<?>, PartPose[]> SAVED = new WeakHashMap<>();
    private QingyuanPlayerPose() { }
    private static ModelPart[] parts(HumanoidModel<?> model){ return new ModelPart[]{model.f_102810_,model.f_102808_,model.f_102809_,model.f_102811_,model.f_102812_,model.f_102813_,model.f_102814_}; }
    public static void reset(HumanoidModel<?> model){ PartPose[] saved=SAVED.remove(model); if(saved==null) return; ModelPart[] parts=parts(model); for(int i=0;i<parts.length;i++) parts[i].m_171322_(saved[i]); }
    public static QingyuanCast animation(LivingEntity owner){ return QingyuanCombat.owned(owner).stream().filter(QingyuanCast::controlsBody).findFirst().orElse(null); }
    /**
     * Returns before saving anything when the checks fail or there is neither a cast nor a held
     * sword; a wings cast stands in when no cast controls the body.
     */
    public static void apply(HumanoidModel<?> model,LivingEntity owner){ if(!owner.m_9236_().f_46443_||owner.m_5833_()||!QingyuanClient.ready()) return; QingyuanCast cast=animation(owner); if(cast==null) cast=QingyuanCombat.owned(owner).stream().filter(c->c.originatingSpell()==Spell.QINGYUAN_WINGS).findFirst().orElse(null); boolean held=owner.m_21205_().m_41720_() instanceof QingzhuSwordItem; if(cast==null&&!held) return; ModelPart[] parts=parts(model); PartPose[] saved=new PartPose[parts.length]; for(int i=0;i<parts.length;i++) saved[i]=parts[i].m_171308_(); SAVED.put(model,saved);
 // Samples the host skeleton for the spell's index at bodyVisualAge and copies each bone named
 // like one of the six mapped parts onto that part through orient; bones with other names are
 // ignored.
 if(cast!=null&&QingyuanRules.index(cast.originatingSpell())!=4){ int index=QingyuanRules.index(cast.originatingSpell()); MoyuanPose.Rig rig=QingyuanPose.host(index); Matrix4f[] frame=QingyuanPose.frame(index,cast.bodyVisualAge(Minecraft.m_91087_().m_91296_())); Map<String,ModelPart> targets=Map.of("body",model.f_102810_,"head",model.f_102808_,"rightArm",model.f_102811_,"leftArm",model.f_102812_,"rightLeg",model.f_102813_,"leftLeg",model.f_102814_); for(int i=0;i<frame.length;i++) if(targets.containsKey(rig.bones().get(i).name())) orient(targets.get(rig.bones().get(i).name()),frame[i]); model.f_102809_.m_104315_(model.f_102808_); model.f_102608_=0f; }
 else if(cast!=null&&QingyuanRules.index(cast.originatingSpell())==4&&!owner.m_20096_()){ boolean sprint=owner.m_20142_(); model.f_102810_.f_104203_=(float)Math.toRadians(sprint?22.0:4.0); model.f_102808_.f_104203_=(float)Math.toRadians(sprint?-12.0:0.0); model.f_102811_.f_104203_=model.f_102812_.f_104203_=(float)Math.toRadians(sprint?-18.0:-6.0); model.f_102811_.f_104205_=(float)Math.toRadians(9.0); model.f_102812_.f_104205_=-model.f_102811_.f_104205_; model.f_102813_.f_104203_=(float)Math.toRadians(-9.0); model.f_102814_.f_104203_=(float)Math.toRadians(6.0); model.f_102809_.m_104315_(model.f_102808_); }
 else if(held){ Matrix4f[] frames=idle(owner); ModelPart arm=owner.m_5737_()==HumanoidArm.RIGHT?model.f_102811_:model.f_102812_; Vector3f end=frames[23].getTranslation(new Vector3f()),d=new Vector3f(end).sub(frames[21].getTranslation(new Vector3f())).normalize(); float x=-d.x,y=-d.y,z=d.z; arm.f_104203_=(float)Math.atan2(z,y); arm.f_104204_=0; arm.f_104205_=(float)Math.atan2(-x,Math.sqrt(y*y+z*z)); arm.m_104227_(-end.x*16-x*9,24-end.y*16-y*9,end.z*16-z*9); if(owner.m_5737_()==HumanoidArm.LEFT){arm.f_104200_=-arm.f_104200_;arm.f_104204_=-arm.f_104204_;arm.f_104205_=-arm.f_104205_;} } }
    private static Matrix4f[] idle(LivingEntity owner){ return MoyuanPose.sample(MoyuanPose.body(), owner.m_20096_() ? "idle" : "calm_flight", owner.f_19797_+Minecraft.m_91087_().m_91296_()); }
    /**
     * Skeleton units become model units at 16 per unit, with x negated and y measured down from
     * 24; negating the quaternion's x and y gives the rotation the same mirror.
     */
    private static void orient(ModelPart part,Matrix4f frame){ Vector3f p=frame.getTranslation(new Vector3f()); part.m_104227_(-p.x*16,24-p.y*16,p.z*16); Quaternionf q=frame.getNormalizedRotation(new Quaternionf()); q.set(-q.x,-q.y,q.z,q.w); Vector3f r=q.getEulerAnglesZYX(new Vector3f()); part.m_171327_(r.x,r.y,r.z); }
    /**
     * Returns false to leave the stack alone, and true without drawing while a sword cast runs.
     * Otherwise it draws between a push and a pop, so the pose stack ends where it started.
     */
    public static boolean held(LivingEntity owner,ItemStack stack,HumanoidArm arm,PoseStack pose,MultiBufferSource buffers,int light){ if(!(stack.m_41720_() instanceof QingzhuSwordItem)||arm!=owner.m_5737_()||!QingyuanClient.ready()) return false; QingyuanCast cast=animation(owner); if(cast!=null&&cast.originatingSpell()==Spell.QINGYUAN_SWORD) return true; pose.m_85836_(); pose.m_85837_(0,1.501,0); pose.m_85841_(-1,-1,1); if(owner.m_5737_()==HumanoidArm.LEFT) pose.m_85841_(-1,1,1); if(cast!=null&&QingyuanRules.index(cast.originatingSpell())!=4){ pose.m_252931_(QingyuanPose.bone(QingyuanRules.index(cast.originatingSpell()),cast.bodyVisualAge(Minecraft.m_91087_().m_91296_()),"rightArm")); pose.m_252880_(1f/16f,-10f/16f,-1f/16f); } else pose.m_252931_(idle(owner)[92]); QingyuanClient.drawWeapon(pose,buffers,light); pose.m_85849_(); return true; } }
