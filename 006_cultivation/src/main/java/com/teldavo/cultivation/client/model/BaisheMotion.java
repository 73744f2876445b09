/*
 * Drives the serpent form's head and its 48 spine parts directly from computed frames, plus its
 * jaw and forked tongue. Each apply method asks a solver for one row per part, writes the rows
 * with one sign convention and sets the jaw angle from degrees. Bite contacts and constrict plans
 * are cached and rebuilt only when their inputs change. Parts are looked up by name once, so the
 * root must contain head, spine_01 to spine_48, and head's jaw and tongue children.
 */
package com.teldavo.cultivation.client.model;

import com.teldavo.cultivation.cultivation.beast.BaisheAerial;
import com.teldavo.cultivation.cultivation.beast.BaisheBite;
import com.teldavo.cultivation.cultivation.beast.BaisheConstrict;

import java.util.Locale;

import net.minecraft.client.model.geom.ModelPart;

/** Poses the serpent head, spine, jaw and tongue. */
public final class BaisheMotion {
    /**
     * Slot 0 is the head and slots 1 to 48 are the spines, the same row order the solver frames
     * use.
     */
    private final ModelPart[] parts=new ModelPart[49];
    private final ModelPart tongue,left,right;
    private BaisheBite.Solution cachedContact;private final ModelPart jaw;

    public BaisheMotion(ModelPart root){
        parts[0]=root.m_171324_("head");
        for(int i=1;i<=48;i++)parts[i]=root.m_171324_(String.format(Locale.ROOT,"spine_%02d",i));
        jaw=parts[0].m_171324_("jaw");tongue=parts[0].m_171324_("tongue");
        left=tongue.m_171324_("tongue_l");right=tongue.m_171324_("tongue_r");
    }

    /**
     * These start as NaN, and because NaN never equals itself, a NaN target resolves a new contact
     * on every call.
     */
    private double lastX=Double.NaN,lastY=Double.NaN,lastZ=Double.NaN;
    private BaisheConstrict.Plan constrictPlan;

    /** Solves the contact once per target. */
    public void applyBite(double seconds,double targetX,double targetY,double targetZ){
        // The contact is re-solved only when the target moves, so a stationary target reuses one
        // solution across the whole bite.
        if(cachedContact==null||targetX!=lastX||targetY!=lastY||targetZ!=lastZ){
            cachedContact=BaisheBite.contactSolve(.45,targetX,targetY,targetZ);
            lastX=targetX;lastY=targetY;lastZ=targetZ;
        }
        double[][] frame=BaisheBite.poseFor(seconds,cachedContact);
        // Loops over frame.length and writes only the first six values, leaving each part's
        // f_233553_ to f_233555_ as they were.
        for(int i=0;i<frame.length;i++){
            ModelPart part=parts[i];
            part.f_104200_=(float)-frame[i][0];
            part.f_104201_=(float)-frame[i][1];
            part.f_104202_=(float)frame[i][2];
            part.f_104203_=(float)-frame[i][3];
            part.f_104204_=(float)-frame[i][4];
            part.f_104205_=(float)frame[i][5];
        }
    }

    /** Places the tongue by extension and gives the branches their rest fork. */
    public void setTongue(double extension,double seconds){
        double e=Math.max(0,Math.min(1,extension));
        // Extension is clamped to [0, 1] and slides the tongue between -5.0 when retracted and
        // -14.5 when fully out; 0.5 gives -9.75.
        tongue.f_104202_=(float)(-14.5+9.5*(1-e));
        // Sets f_233553_ to f_233555_ to 1 and f_104203_ to f_104205_ to 0, so values left by
        // earlier poses do not carry over.
        tongue.f_233553_=tongue.f_233554_=tongue.f_233555_=1;
        tongue.f_104203_=tongue.f_104204_=tongue.f_104205_=0;
        // The branches fork by -16 and 16 degrees on f_104204_, about ±0.279 radians.
        left.f_104203_=0;left.f_104204_=(float)Math.toRadians(-16);
        right.f_104203_=0;right.f_104204_=(float)Math.toRadians(16);
    }

    /** Bite pose driven by both attack and locomotion time. */
    public void applyMovingBite(double attackSeconds,double locomotionSeconds,
            double targetX,double targetY,double targetZ){
        double[][] frame=BaisheBite.movingPose(attackSeconds,locomotionSeconds,
                targetX,targetY,targetZ);
        // Unlike applyBite, this always writes 49 rows of nine values, so the frame must have at
        // least that many.
        for(int i=0;i<=48;i++){ ModelPart part=parts[i];
            part.f_104200_=(float)-frame[i][0];
            part.f_104201_=(float)-frame[i][1];
            part.f_104202_=(float)frame[i][2];
            part.f_104203_=(float)-frame[i][3];
            part.f_104204_=(float)-frame[i][4];
            part.f_104205_=(float)frame[i][5];
            part.f_233553_=(float)frame[i][6];
            part.f_233554_=(float)frame[i][7];
            part.f_233555_=(float)frame[i][8];
        }
        // The jaw angle arrives in degrees and is negated on f_104203_, with the other two axes
        // zeroed.
        jaw.f_104203_=(float)-Math.toRadians(
                BaisheBite.movingJaw(attackSeconds));
        jaw.f_104204_=jaw.f_104205_=0;
    }

    public void applyAirSnatch(double seconds,double targetHeightUnits,
            double targetRangeUnits){
        // The pitch toward the target is derived from height and range, then passed together with
        // the height to the frame solver.
        double[][] frame=BaisheAerial.frame(seconds,
                BaisheAerial.pitch(targetHeightUnits,targetRangeUnits),
                targetHeightUnits);
        for(int i=0;i<=48;i++){ModelPart part=parts[i];
            part.f_104200_=(float)-frame[i][0];
            part.f_104201_=(float)-frame[i][1];
            part.f_104202_=(float)frame[i][2];
            part.f_104203_=(float)-frame[i][3]; part.f_104204_=(float)-frame[i][4];
            part.f_104205_=(float)frame[i][5];
            part.f_233553_=(float)frame[i][6];part.f_233554_=(float)frame[i][7];
            part.f_233555_=(float)frame[i][8];}
        jaw.f_104203_=(float)-Math.toRadians(BaisheAerial.jaw(seconds));
        jaw.f_104204_=jaw.f_104205_=0;
    }
    /** Constrict pose, written into the shared spine frames. */
    public void applyConstrict(String clip,double seconds,double width,
            double depth,double height,String releaseSource,
            double sourceSeconds){applyConstrict(clip,seconds,width,depth,height,
                releaseSource,sourceSeconds,null);}
    public void applyConstrict(String clip,double seconds,double width,
            double depth,double height,String releaseSource,double sourceSeconds,
            double[][] human){
        // The plan is rebuilt only when width, depth or height differs exactly from the cached
        // plan, so repeated calls with the same box reuse it.
        if(constrictPlan==null||constrictPlan.width()!=width
                ||constrictPlan.depth()!=depth||constrictPlan.height()!=height)
            constrictPlan=BaisheConstrict.plan(width,depth,height);
        BaisheConstrict.Result result=BaisheConstrict.result(constrictPlan,
                clip,seconds,releaseSource,sourceSeconds);
        // A supplied human frame is blended in only during the first 0.3 seconds of
        // constrict_enter; otherwise the solver's frame is used as it stands.
        double[][] frame=human!=null&&clip.equals("constrict_enter")&&seconds<.3
                ?BaisheConstrict.blendEntry(human,result,seconds):result.frame();
        for(int i=0;i<=48;i++){ModelPart part=parts[i];
            part.f_104200_=(float)-frame[i][0];
            part.f_104201_=(float)-frame[i][1];
            part.f_104202_=(float)frame[i][2];
            part.f_104203_=(float)-frame[i][3];part.f_104204_=(float)-frame[i][4];
            part.f_104205_=(float)frame[i][5];
            part.f_233553_=(float)frame[i][6];part.f_233554_=(float)frame[i][7];
            part.f_233555_=(float)frame[i][8];}
        jaw.f_104203_=(float)-Math.toRadians(result.jaw());
        // The tongue is fully retracted, at -5.0, throughout constriction.
        jaw.f_104204_=jaw.f_104205_=0; setTongue(0,seconds);
    }
}
