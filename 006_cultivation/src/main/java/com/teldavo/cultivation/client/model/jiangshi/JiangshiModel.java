/*
 * Plays stage-specific Jiangshi clips on a rig built from that stage's pose.json and draws the
 * authored mesh over it. setupAnimFrom turns each frame's entity state into a track number and
 * clip time. It remembers per-entity air, turning and idle state across frames, then poses the
 * rig, applies grip reach and shows the talisman when the paper flag is set.
 */
package com.teldavo.cultivation.client.model.jiangshi;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.JiangshiSpecies;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.JiangshiEntity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class JiangshiModel extends QingqiuRig {
    /**
     * effectClip and effectTicks hold the last clip name and its time; corpsePose is true only
     * after a direct pose call.
     */
    private final JiangshiMesh mesh; private final int stage; private String effectClip="idle"; private float effectTicks; private boolean corpsePose;
    /**
     * Ages are animation ages; -1 means unset, and the -100 start keeps a fresh entity out of the
     * takeoff and landing windows.
     */
    private static final class AirPose { boolean airborne; float transition=-100; float yaw; float idleSince=-1; float wakeUntil=-1; boolean dormant; }
    /**
     * Weak keys let state go once an entity is no longer referenced.
     */
    private final Map<Entity,AirPose> airStates=new WeakHashMap<>();

    public JiangshiModel(int stage){
        super(bake(stage),"jiangshi/"+JiangshiSpecies.IDS[stage],"jiangshi/"+JiangshiSpecies.IDS[stage]); this.stage=stage;
        mesh=new JiangshiMesh(m_142109_(),"jiangshi/"+JiangshiSpecies.IDS[stage]);
    }
    private static ModelPart bake(int stage){
        ResourceLocation id=ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","jiangshi/"+JiangshiSpecies.IDS[stage]+"/pose.json");
        try(var reader=new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(id).m_215507_(),StandardCharsets.UTF_8)){
            var bones=JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("bones");MeshDefinition md=new MeshDefinition();ArrayList<PartDefinition> parts=new ArrayList<>();
            for(var element:bones){var b=element.getAsJsonObject();var pos=b.getAsJsonArray("position");var rot=b.getAsJsonArray("rotation");int parent=b.get("parent").getAsInt();var root=parent<0?md.m_171576_():parts.get(parent);float x=pos.get(0).getAsFloat(),y=-pos.get(1).getAsFloat()+(parent<0?24:0),z=-pos.get(2).getAsFloat();parts.add(root.m_171599_(b.get("name").getAsString(),CubeListBuilder.m_171558_(),PartPose.m_171423_(x,y,z,(float)Math.toRadians(rot.get(0).getAsDouble()),(float)-Math.toRadians(rot.get(1).getAsDouble()),(float)-Math.toRadians(rot.get(2).getAsDouble()))));}
            return LayerDefinition.m_171565_(md,16,16).m_171564_();
        } catch(IOException ex){throw new IllegalStateException("Missing Jiangshi rig "+id,ex);}
    }
    /**
     * Tracks below 3 are worked out here: 0 idle, 1 moving, 2 sprinting; from stage 4, leaving the
     * ground turns moving into 2 and standing into 24.
     */
    public void setupAnimFrom(BeastAnimationSource ridingOriginal,float limb,float amount,float age,float yaw,float pitch){BeastAnimationSource s=BeastRidingAnimations.wrap(ridingOriginal);int track=s.animationTrackNetworkId();if(track<3){track=s.animationMoving()?s.animationSprinting()?2:1:0;if(stage>=4&&!s.animationOwner().m_20096_())track=s.animationMoving()?2:24;}
        // Server tracks count game ticks since their start plus the frame fraction: game time
        // 1000, start 990, age 500.4, tick count 500 give 10.4.
        float time=track<3?age:Math.max(0,s.animationOwner().m_9236_().m_46467_()-s.animationStartGameTime()+(age-s.animationOwner().f_19797_));
        var motion=airStates.computeIfAbsent(s.animationOwner(),e->new AirPose());boolean air=stage>=4&&!s.animationOwner().m_20096_()&&!s.animationOwner().m_20069_();
        if(air!=motion.airborne){motion.airborne=air;motion.transition=age;}
        // Takeoff (20) holds 28 ticks and landing (21) 30. In the air, a turn above 1.2 degrees
        // per frame picks 27 or 26, and a fall faster than 0.1 picks 25.
        if(track<3||track==24){if(stage>=4&&age-motion.transition<(air?28:30))track=air?20:21;else if(air){float turn=Mth.m_14177_(s.animationOwner().m_146908_()-motion.yaw);track=Math.abs(turn)>1.2?(turn>0?27:26):s.animationOwner().m_20184_().f_82480_<-.1?25:(s.animationMoving()?2:24);}}
        // Stored after the turn check, which compares against the previous frame's yaw.
        motion.yaw=s.animationOwner().m_146908_();
        // A hit replaces the track unless draining; hurt time 7 at fraction 0.5 gives time 3.5.
        if(s.animationOwner() instanceof LivingEntity living&&living.f_20916_>0&&!living.m_21224_()&&!living.getPersistentData().m_128441_("JiangshiDraining173")){track=air?31:98;time=10-living.f_20916_+(age-living.f_19797_);}
        if(track==20||track==21)time=Math.max(0,age-motion.transition);
        // From stage 6, idling on the ground for over 100 ticks plays 34 for 72 ticks, then 33:
        // rest 130 gives 34 at 30, and rest 200 gives 33 at 28. Leaving dormancy opens a wake
        // window as long as clip 35.
        if(stage>=6&&track==0&&!air){if(motion.idleSince<0)motion.idleSince=age;float rest=age-motion.idleSince;if(rest>100){track=rest<172?34:33;time=rest<172?rest-100:rest-172;motion.dormant=true;}}else{motion.idleSince=-1;if(motion.dormant){motion.dormant=false;motion.wakeUntil=age+JiangshiSpecies.duration(stage,35);}}
        // The wake clip counts up from 0 and only replaces local tracks.
        if(stage>=6&&motion.wakeUntil>age&&track<3){track=35;time=JiangshiSpecies.duration(stage,35)-(motion.wakeUntil-age);}
        // At stage 7, track 7 passes into 37 after 52 ticks, and time restarts there.
        if(stage==7&&track==7&&time>52){track=37;time-=52;}
        // Only JiangshiEntity sources get these speed-ups.
        if(s.animationOwner() instanceof JiangshiEntity){if(track==3&&(stage==1||stage==7))time*=stage==1?2:2.7f;if(track==4&&stage==0)time*=1.3333334f;}
        // Non-looping clips hold their last frame, with time clamped to their length in ticks;
        // effectTime keeps the unclamped value.
        String name=stage>=4&&track==2&&!air?"prowl":JiangshiSpecies.clip(stage,track);float effectTime=time;if(!clip(name).f_232256_())time=Math.min(time,clip(name).f_232255_()*20);
        // Gripping overrides every other track: one bite per 30-tick cycle, matching
        // JiangshiGripPose's phase. At grip age 45 the clip plays at half its length.
        if(s.animationOwner().getPersistentData().m_128441_("JiangshiGripStart343")){name=JiangshiSpecies.BITE[stage];float gripAge=s.animationOwner().m_9236_().m_46467_()-s.animationOwner().getPersistentData().m_128454_("JiangshiGripStart343")+(age-s.animationOwner().f_19797_);time=(gripAge%30)/30*clip(name).f_232255_()*20;effectTime=time;}
        // Grip reach runs after pose, because it edits the posed angles. corpsePose is cleared
        // last, since pose has just set it.
        pose(name,time,511);if(s.animationOwner() instanceof LivingEntity gripping)JiangshiGripPose.apply(this,gripping,age-gripping.f_19797_);m_233393_("talisman").ifPresent(b->b.f_104207_=s.animationOwner().getPersistentData().m_128441_("JiangshiPaper173"));m_233393_("paper_tip").ifPresent(b->b.f_104207_=s.animationOwner().getPersistentData().m_128441_("JiangshiPaper173"));effectClip=name;effectTicks=clip(name).f_232256_()?time%(clip(name).f_232255_()*20):effectTime;corpsePose=false;}
    /**
     * Entities that are not animation sources just play idle at their age.
     */
    @Override public void m_6973_(LivingEntity e,float limb,float amount,float age,float yaw,float pitch){if(e instanceof BeastAnimationSource s)setupAnimFrom(s,limb,amount,age,yaw,pitch);else pose("idle",age,511);}
    /**
     * Both a direct call and a call from setupAnimFrom record the clip; only setupAnimFrom then
     * clears corpsePose.
     */
    @Override public void pose(String clip,float ticks,int mask){super.pose(clip,ticks,mask);corpsePose=true;effectClip=clip;effectTicks=ticks;}
    /**
     * Push and pop keep the half turn from reaching the caller's stack.
     */
    @Override public void m_7695_(PoseStack p,VertexConsumer b,int light,int overlay,float r,float g,float blue,float alpha){p.m_85836_();p.m_252781_(Axis.f_252436_.m_252977_(180));mesh.render(p,b,light,overlay,r,g,blue,alpha);p.m_85849_();}
}
