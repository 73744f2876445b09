/*
 * Bends a Jiangshi's arms toward the entity it is gripping, on top of whatever clip was already
 * posed. Grip start and target come from the source's persistent data, and reach fades in and out
 * over a 30-tick cycle. A few passes of two-joint rotation move each hand tip toward a point near
 * the target.
 */
package com.teldavo.cultivation.client.model.jiangshi;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class JiangshiGripPose {
    private JiangshiGripPose(){}
    /**
     * Must run after the clip pose, because it rotates the arm angles that pose set.
     */
    static void apply(JiangshiModel model, LivingEntity source, float partial){
        CompoundTag data=source.getPersistentData();
        if(!data.m_128441_("JiangshiGripStart343")) return;
        var target=source.m_9236_().m_6815_(data.m_128451_("JiangshiGripTarget343"));
        // Stops unless the target is a living entity within a squared distance of 16, i.e. 4
        // blocks.
        if(!(target instanceof LivingEntity living)||source.m_20280_(target)>16) return;
        float age=source.m_9236_().m_46467_()-data.m_128454_("JiangshiGripStart343")+partial,phase=age%30;
        // Reach ramps up over phase 3 to 6 and down over 24 to 27; at phase 4.5 the envelope is
        // 0.5, and at phase 1 it is zero, leaving the clip untouched.
        float envelope=Mth.m_14036_(Math.min((phase-3)/3,(27-phase)/3),0,1); if(envelope<=0) return;
        Vec3 delta=living.m_20318_(partial).m_82546_(source.m_20318_(partial));
        PoseStack space=new PoseStack(); space.m_252781_(Axis.f_252436_.m_252977_(180-Mth.m_14189_(partial,source.f_20884_,source.f_20883_)));space.m_85841_(-1,-1,1);space.m_85837_(0,-1.501,0);space.m_252781_(Axis.f_252436_.m_252977_(180));
        // Inverting this chain maps the world offset to the target into the space that path's arm
        // matrices use.
        var root=new Matrix4f(space.m_85850_().m_252922_()).invert(); Vector3f targetLocal=root.transformPosition(new Vector3f((float)delta.f_82479_,(float)delta.f_82480_,(float)delta.f_82481_));
        for(String side:new String[]{"l","r"}){
            // The hand tip sits 0.1 along the hand's Z; the lateral offset is min(0.45, width ×
            // 0.42), positive for the left arm: width 0.6 gives 0.252.
            Vector3f hand=path(model,side,2).transformPosition(new Vector3f(0,0,.1f));float lateral=Math.min(.45f,living.m_20205_()*.42f)*(side.equals("l")?1:-1);
            float upper=Mth.m_14036_(hand.y,targetLocal.y-living.m_20206_()+.15f,targetLocal.y-living.m_20206_()*.55f);Vector3f wanted=new Vector3f(targetLocal.x+lateral,upper,targetLocal.z-.06f);
            // Each call caps the hand's move at 0.4 units, then scales that move by the envelope:
            // a move of length 1 shrinks to 0.4, and to 0.2 at envelope 0.5.
            Vector3f step=new Vector3f(wanted).sub(hand);float limit=step.length();if(limit>.4f)step.mul(.4f/limit);wanted.set(hand).add(step.mul(envelope));
            // Forearm first, then upper arm, three times over; each joint rotates so the
            // recomputed tip points at the goal, and the rotation is folded back into the part's
            // Euler angles.
            for(int iteration=0;iteration<3;iteration++)for(int joint=1;joint>=0;joint--){ModelPart part=model.part((joint==0?"arm_":"forearm_")+side);Matrix4f local=new Matrix4f(path(model,side,joint)).invert();Vector3f end=path(model,side,2).transformPosition(new Vector3f(0,0,.1f));Vector3f from=local.transformPosition(end).normalize(),to=local.transformPosition(new Vector3f(wanted));if(to.lengthSquared()<1e-7f)continue;to.normalize();Quaternionf rotation=new Quaternionf().rotationTo(from,to);Quaternionf next=new Quaternionf().rotationZYX(part.f_104205_,part.f_104204_,part.f_104203_).mul(rotation);Vector3f euler=next.getEulerAnglesZYX(new Vector3f());part.f_104203_=euler.x;part.f_104204_=euler.y;part.f_104205_=euler.z;}
        }
    }
    /**
     * Depth 0 is the upper arm's frame, 1 the forearm's and 2 the hand's.
     */
    private static Matrix4f path(JiangshiModel model,String side,int depth){PoseStack p=new PoseStack();model.transformPath(p,"body","chest","arm_"+side);if(depth>=1)model.part("forearm_"+side).m_104299_(p);if(depth>=2)model.part("hand_"+side).m_104299_(p);return new Matrix4f(p.m_85850_().m_252922_());}
}
