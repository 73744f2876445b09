/*
 * Holds engine-independent contact logic for homing orbs: a one-shot claim flag and a swept
 * sphere-versus-box test.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.ArrayList;
import java.util.Collections;

/** Domain-independent Bai She one-shot contact rules. */
public final class BaisheHomingRules {
    public static final double PROJECTILE_RADIUS = 0.6;
    public static final double SPLASH_RADIUS = 0.0;
    public static final double SPAWN_OFFSET = 0.0;

    /**
     * claim returns true only on its first call, and cancel spends the flag without claiming.
     */
    public static final class Cast { private boolean spent; public boolean claim(){if(spent)return false;spent=true;return true;} public boolean spent(){return spent;} public void cancel(){spent=true;} }

    /**
     * Sums the squared gap on every axis, which is zero inside the box.
     */
    public static double distanceSquared(double[] p,double[] min, double[] max){ double distance=0; for(int i=0;i<3;i++){double outside=Math.max(min[i]-p[i],Math.max(0,p[i]-max[i]));distance+=outside*outside;} return distance;}

    /** Earliest contact time in [0,1] of a sphere of the given radius swept against the box, or positive infinity. */
    public static double sweep(double[] from,double[] to,double[] min,double[] max,double radius){
        // Splits the step where the centre crosses a face plane, so each axis stays below, inside
        // or above the box for a whole interval and the squared distance is one quadratic in t.
        ArrayList<Double> boundaries=new ArrayList<>(); boundaries.add(0.0); boundaries.add(1.0); double[] delta=new double[3];
        for(int i=0;i<3;i++){ delta[i]=to[i]-from[i]; if(Math.abs(delta[i])>1e-12) for(double edge:new double[]{min[i],max[i]}){double t=(edge-from[i])/delta[i]; if(t>0&&t<1)boundaries.add(t);} }
        Collections.sort(boundaries);
        for(int i=0;i<boundaries.size()-1;i++){
            double start=boundaries.get(i), end=boundaries.get(i+1), mid=(start+end)*.5;
            double a=0,b=0,c=-radius*radius;
            // Axes outside the box add (offset + delta·t)², and axes inside add nothing.
            for(int axis=0;axis<3;axis++){ double value=from[axis]+delta[axis]*mid, offset; if(value<min[axis])offset=from[axis]-min[axis]; else if(value>max[axis])offset=from[axis]-max[axis]; else continue; a+=delta[axis]*delta[axis]; b+=2*delta[axis]*offset; c+=offset*offset; }
            // Contact already holds at the start of the interval.
            if(a*start*start+b*start+c<=1e-9) return start;
            // The smaller root is first entry. Example: from x=-2 to 2 with box [-0.5,0.5] and
            // radius 0.5 gives a=16, b=-12 and c=2, so t=(12-4)/32=0.25 and the centre is at -1.
            double disc=b*b-4*a*c; if(a>1e-12&&disc>=-1e-9){double t=(-b-Math.sqrt(Math.max(0,disc)))/(2*a); if(t>=start-1e-9&&t<=end+1e-9)return Math.max(start,Math.min(end,t));}
        }
        return Double.POSITIVE_INFINITY;
    }

    private BaisheHomingRules(){}
}
