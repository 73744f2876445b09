/*
 * Poses the Lamia rig each frame: a 48-segment spine under a humanoid upper body that comes from
 * QingqiuRig. m_6973_ picks one clip by layered precedence: locomotion state, then a running
 * authored animation, spell playback, death and finally an active action. It poses that clip
 * through poseAction and may then overwrite the spine and upper body with a computed bite,
 * air-snatch or constrict frame via applyHybrid. Locomotion clip changes are cross-faded by
 * capturing every part's nine values into previous, reposing and mixing. The authoredArms flag is
 * reset on every m_6973_ call and decides between that blend and resetting the root height to 31.
 */
package com.teldavo.cultivation.client.model;

import com.teldavo.cultivation.client.BaisheActions;
import com.teldavo.cultivation.client.BaisheLamiaMotion;
import com.teldavo.cultivation.client.BaisheSpellVisuals;
import com.teldavo.cultivation.client.BeastFormAnimState;
import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.BaisheActionState;
import com.teldavo.cultivation.cultivation.beast.BaisheAnimations;
import com.teldavo.cultivation.cultivation.beast.BaisheBite;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaAerial;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaConstrict;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaRetarget;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Baishe Lamia model: 48 spines, Qingqiu torso/arms. */
public final class BaisheLamiaModel extends QingqiuRig {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_lamia"), "main");
    private final List<ModelPart> all;
    private final float[][] previous;
    /**
     * Sized 49 so that slots 1 to 48 match the spine_NN suffixes; slot 0 stays null.
     */
    private final ModelPart[] spine=new ModelPart[49];
    /**
     * Holds upper_root's f_104202_ after each locomotion clip is posed at time zero, captured once
     * in the constructor; locomotionPose uses the difference from idle's value to keep the root
     * steady across clip changes.
     */
    private final Map<String,Float> waistOrigins=new HashMap<>();
    public boolean authoredArms;

    public BaisheLamiaModel(ModelPart baked){
        super(baked,"baishe_lamia","baishe_lamia");
        BaisheAtlasBindings.lamia(baked);
        all=m_142109_().m_171331_().toList();
        // One row of nine floats per part, in the same order as all, used as scratch space by both
        // cross-fades.
        previous=new float[all.size()][9];
        for(int i=1;i<=48;i++)spine[i]=part(String.format(Locale.ROOT,"spine_%02d",i));
        // Posing each clip here also leaves the model in the swim pose at time zero until the
        // first animation call.
        for(String c:new String[]{"idle","slither","fast_slither","swim"}){
            poseAction(c,0); waistOrigins.put(c,part("upper_root").f_104202_);}
    }
    /**
     * Converts seconds to ticks at 20 per second and clamps negatives to 0, so 1.5 seconds poses
     * tick 30.
     */
    public void poseAction(String clip,float seconds){pose(clip,Math.max(0,seconds)*20,511,Float.NaN);}
    /** Poses a constrict clip, then applies the retargeted coil frame. */
    public void poseConstrict(BaisheLamiaConstrict.Plan plan,String clip,
            double seconds,String releaseSource,double sourceSeconds){
        // The base clip is posed first so that parts applyHybrid does not write keep the clip's
        // values; it writes only the spines, upper_root, torso, human_head, the arms and the
        // forearms.
        poseAction(clip,(float)seconds);
        BaisheLamiaConstrict.Result r=BaisheLamiaConstrict.result(
                plan,clip,seconds,releaseSource,sourceSeconds);
        applyHybrid(BaisheLamiaRetarget.adapt(r.frame(),clip,seconds,
                r.progress(),releaseSource,sourceSeconds));
    }
    /** Poses the upward air snatch toward the given height and distance. */
    public void poseAir(double seconds,double altitudeUnits,double distanceUnits){
        poseAction("air_snatch",(float)seconds);
        applyHybrid(BaisheLamiaRetarget.adapt(BaisheLamiaAerial.frame(seconds,
                BaisheLamiaAerial.pitch(altitudeUnits,distanceUnits),
                altitudeUnits),"air_snatch",seconds,0.0,"constrict_hold",0));
    }

    /**
     * Copies each spine's nine values from the computed pose, negating indices 0, 1, 3 and 4 and
     * keeping 2, 5, 6, 7 and 8. upper_root takes the waist values with the same signs and turns
     * only about its second axis, by the pose yaw.
     */
    private void applyHybrid(BaisheLamiaRetarget.Pose pose){
        for(int i=1;i<=48;i++){
            ModelPart s=spine[i]; double[] v=pose.body()[i];
            s.f_104200_=(float)-v[0]; s.f_104201_=(float)-v[1];
            s.f_104202_=(float)v[2];
            s.f_104203_=(float)-v[3]; s.f_104204_=(float)-v[4];
            s.f_104205_=(float)v[5];
            s.f_233553_=(float)v[6];s.f_233554_=(float)v[7];
            s.f_233555_=(float)v[8];
        }
        ModelPart r=part("upper_root");
        r.f_104200_=(float)-pose.waist()[0]; r.f_104201_=(float)-pose.waist()[1];
        r.f_104202_=(float)pose.waist()[2]; rotation("upper_root",
                new double[]{0,pose.yaw(),0});
        rotation("torso",pose.torso()); rotation("human_head",pose.head());
        rotation("arm_r",pose.armR()); rotation("arm_l",pose.armL());
        rotation("forearm_r",pose.elbowR()); rotation("forearm_l",pose.elbowL());
    }
    private void rotation(String name,double[] r){
        // Pose angles arrive in degrees and become radians with the first two axes negated, so 90
        // on the first axis writes about -1.571.
        ModelPart p=part(name); p.f_104203_=(float)-Math.toRadians(r[0]);
        p.f_104204_=(float)-Math.toRadians(r[1]);
        p.f_104205_=(float)Math.toRadians(r[2]);
    }
    /**
     * Blends with smoothstep over 0.18 seconds: elapsed 0.045 gives u = 0.25 and a weight of
     * 0.0625 × 2.5 ≈ 0.156, and elapsed at or past 0.18 gives the pure to-pose. previous must be
     * filled before the second poseAction overwrites the parts.
     */
    public void transition(String from,float fromSeconds,String to,float toSeconds,float elapsed){
        poseAction(from,fromSeconds);
        for(int i=0;i<all.size();i++){ModelPart p=all.get(i);float[]s=previous[i];
            s[0]=p.f_104200_;s[1]=p.f_104201_;s[2]=p.f_104202_;s[3]=p.f_104203_;s[4]=p.f_104204_;s[5]=p.f_104205_;s[6]=p.f_233553_;s[7]=p.f_233554_;s[8]=p.f_233555_;}
        poseAction(to,toSeconds);
        float u=Math.max(0,Math.min(1,elapsed/.18f));u=u*u*(3-2*u);
        for(int i=0;i<all.size();i++){ModelPart p=all.get(i);float[]s=previous[i];
            p.f_104200_=mix(s[0],p.f_104200_,u);p.f_104201_=mix(s[1],p.f_104201_,u);p.f_104202_=mix(s[2],p.f_104202_,u);p
                    .f_104203_=angle(s[3],p.f_104203_,u);p.f_104204_=angle(s[4],p.f_104204_,u);p.f_104205_=angle(s[5],p.f_104205_,u);p.f_233553_=mix(s[6],p.f_233553_,u);p.f_233554_=mix(s[7],p.f_233554_,u);p.f_233555_=mix(s[8],p.f_233555_,u);}
    }
    private static float mix(float a,float b,float u){return a+(b-a)*u;}
    /** Interpolates along the shortest arc between two angles. */
    private static float angle(float a,float b,float u){return a+(float)Math.atan2(Math.sin(b-a),Math.cos(b-a))*u;}
    /** Offsets the root by each clip's waist origin so clip changes do not jump. */
    private void locomotionPose(String clip,float seconds){
        poseAction(clip,seconds);
        float height=waistOrigins.getOrDefault(clip,part("upper_root").f_104202_);
        // Sets the root height to 31 plus idle's waist origin minus this clip's. If idle's were 10
        // and swim's 6, the root would sit at 35. A clip missing from the map falls back to
        // upper_root's current value.
        m_142109_().f_104202_=31.0f+waistOrigins.get("idle")-height;
    }
    /** Blends locomotion clip changes over 0.18 seconds. */
    private void locomotion(BaisheLamiaMotion.Frame frame){
        // From 0.18 seconds of blend onward the target clip is posed alone; this early return also
        // keeps u below 1 further down, since that clamp has no upper bound.
        if(frame.blendSeconds()>=.18f){locomotionPose(frame.to(),frame.seconds());return;}
        locomotionPose(frame.from(),frame.fromSeconds());
        for(int i=0;i<all.size();i++){ModelPart p=all.get(i);float[]s=previous[i];
            s[0]=p.f_104200_;s[1]=p.f_104201_;s[2]=p.f_104202_;s[3]=p.f_104203_;
            s[4]=p.f_104204_;s[5]=p.f_104205_;s[6]=p.f_233553_;
            s[7]=p.f_233554_;s[8]=p.f_233555_;}
        locomotionPose(frame.to(),frame.seconds());
        float u=Math.max(0,frame.blendSeconds()/.18f);u=u*u*(3-2*u);
        for(int i=0;i<all.size();i++){ModelPart p=all.get(i);float[]s=previous[i];
            p.f_104200_=mix(s[0],p.f_104200_,u);p.f_104201_=mix(s[1],p.f_104201_,u);
            p.f_104202_=mix(s[2],p.f_104202_,u);p.f_104203_=angle(s[3],p.f_104203_,u);
            p.f_104204_=angle(s[4],p.f_104204_,u);p.f_104205_=angle(s[5],p.f_104205_,u);
            p.f_233553_=mix(s[6],p.f_233553_,u);p.f_233554_=mix(s[7],p.f_233554_,u);
            p.f_233555_=mix(s[8],p.f_233555_,u);}
    }

    @Override public void m_6973_(LivingEntity entity,float limb,float amount,float age,float yaw,float pitch){
        // The part of age beyond the entity's f_19797_, clamped to [0, 1]; it is used as the
        // sub-tick offset for authored animations, spells and actions.
        float partial=Math.max(0,Math.min(1,age-entity.f_19797_));
        LivingEntity source=entity;
        // Prefers the LivingEntity this lookup returns when its m_20148_ matches the entity's, so
        // locomotion state and motion sampling read that instance.
        Entity live=entity.m_9236_().m_6815_(entity.m_19879_());
        if(live instanceof LivingEntity l&&l.m_20148_().equals(entity.m_20148_()))source=l;
        // The default clip comes from locomotion: swim when m_20072_ is true; otherwise
        // fast_slither or slither (chosen by m_20142_) once amount exceeds 0.1; otherwise idle.
        String clip=source.m_20072_()?"swim":amount>.1f?source.m_20142_()?"fast_slither":"slither":"idle";
        float seconds=age/20.0f;
        authoredArms=false;
        BeastFormAnimState animation=BeastFormClient
                .animationFor(entity,BeastLineage.BAISHE);
        // Ticks the shared animation state with the current game time before its track id and
        // start time are read.
        animation.tickClientOncePerTick(entity.m_9236_().m_46467_());
        int animationId=animation.animationTrackNetworkId();
        float animationTick=entity.m_9236_().m_46467_()
                -animation.animationStartGameTime()+partial;
        // An authored clip overrides locomotion only if it is non-looping and the elapsed ticks
        // fall in [0, duration). A clip started 12.5 ticks ago with a 40-tick duration plays at
        // 0.625 seconds.
        if(!BaisheAnimations.looping(animationId)
                &&animationTick>=0&&animationTick<BaisheAnimations.duration(animationId)){
            clip=BaisheAnimations.name(animationId);
            seconds=animationTick/20.0f;
            authoredArms=true;
        }
        // Each later source overrides the earlier ones (spell playback, then death, then an active
        // action), and whichever applies also sets authoredArms.
        BaisheSpellVisuals.Playback spell=BaisheSpellVisuals.playback(entity.m_20148_(),partial);
        if(spell!=null){
            clip=spell.clip(); seconds=spell.ticks()/20.0f;authoredArms=true;
        }
        // While f_20919_ is positive, the death clip plays at that value divided by 20.
        if(entity.f_20919_>0){
            clip="death";seconds=entity.f_20919_/20.0f;authoredArms=true;
        }
        // Base pose for the chosen clip; an action below may pose again on top of it.
        poseAction(clip,seconds);
        BaisheActions.Entry action=BaisheActions.get(entity);
        if(action!=null){
            BaisheActionState state=action.state;double t=action.ticks(entity,partial)/20.0;
            authoredArms=true;
            clip=BaisheAnimations.name(state.phase());
            if(state.phase()==BaisheAnimations.BITE||state.phase()==BaisheAnimations.MOVING_BITE){
                // Strike toward the aimed point.
                poseAction(clip,(float)t);
                // A moving bite samples locomotion at the state's locomotionSeconds plus the
                // attack time, so the body keeps travelling while it strikes; a plain bite uses
                // the entry's own bite.
                double[][] p=state.phase()==BaisheAnimations.MOVING_BITE?BaisheBite.movingPose(t,state.locomotionSeconds()+t,
                        state.aim().f_82479_,state.aim().f_82480_,state.aim().f_82481_):BaisheBite.fullPose(t,action.bite());
                applyHybrid(BaisheLamiaRetarget.strike(p,clip,t,new double[]{
                        state.aim().f_82479_,state.aim().f_82480_,state.aim().f_82481_}));}
            else if(state.phase()==BaisheAnimations.AIR_SNATCH){
                // Altitude comes from the aim's second component and distance from its negated
                // third component.
                poseAir(t,state.aim().f_82480_,-state.aim().f_82481_);}
            else {
                // Any phase other than the two bites and the air snatch is handled as a constrict
                // clip.
                poseConstrict(action.lamiaCoil(),clip,t,
                        BaisheAnimations.name(state.releaseSource()),
                        state.sourceSeconds());}}
        // Without an override the locomotion clip is blended. Otherwise the locomotion motion is
        // interrupted and the root returns to the fixed height 31, dropping the per-clip waist
        // offset.
        if(!authoredArms)locomotion(BaisheLamiaMotion.sample(source,clip,age/20.0f,partial));
        else{BaisheLamiaMotion.interrupt(source);m_142109_().f_104202_=31.0f;}
    }
}
