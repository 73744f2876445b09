/*
 * Pure vector math for the homing orbs. A seeded hash gives each of the 32 slots a spiral layout
 * point, height, radius and timing, and steer advances one orb by one step, speeding it up and
 * turning it toward a target.
 */
package com.teldavo.cultivation.cultivation.beast;

/** Deterministic, domain-independent Bai She spawn and tracking-flight vectors. */
public final class BaisheHomingMotion {
    public record V(double x,double y,double z){
        /**
         * A near-zero vector normalises to (0,0,-1) instead of dividing by zero.
         */
        public V add(V o){return new V(x+o.x,y+o.y,z+o.z);} public V sub(V o){return new V(x-o.x,y-o.y,z-o.z);} public V mul(double s){return new V(x*s,y*s,z*s);} public double len(){return Math.sqrt(x*x+y*y+z*z);} public V norm(){double l=len();return l<1e-9?new V(0,0,-1):mul(1/l);} }
    public record Slot(int id,V ground,V position,double radius,double release,double start,double seed){}
    public record Step(V position,V velocity){}

    /**
     * A fractional sine hash in [0,1); the same i and seed always give the same value.
     */
    public static double rnd(int i,int seed){double x=Math.sin((i*127.1)+seed)*43758.5453;return x-Math.floor(x);}
    public static Slot slot(int i,int seed){
        // Successive slots turn about 2.4 radians, which spreads them on a spiral of radius 5.5 to
        // 9, raised 3 to 7.5.
        if(i<0||i>=32)throw new IllegalArgumentException("orb index"); double angle=i*2.39996323, r=5.5+3.5*rnd(i+11,seed), x=Math.cos(angle)*r, z=Math.sin(angle)*r;
        return new Slot(i,new V(x,0,z),new V(x,3+4.5*rnd(i+89,seed),z),.45+.15*rnd(i+71,seed),3.15+i*.05,.16+rnd(i+191,seed)*.55,rnd(i+57,seed));
    }

    public static Step steer(V position,V velocity,V target,double age,double dt){
        if(dt<=0||dt>0.051)throw new IllegalArgumentException("dt must be fixed 20 TPS or smaller");
        // Speed climbs from 18 toward 26 as age grows.
        double launch=1-Math.exp(-age*9.0), speed=18.0+8.0*launch;
        V desired=target==null?velocity.norm().mul(speed):target.sub(position).norm().mul(speed);
        // With no target the heading is kept. Otherwise the turn rate stays low before age 0.12;
        // after that, dt 0.05 gives 1-exp(-0.225)≈0.20 of the gap per step.
        double rate=target==null?1:1-Math.exp(-dt*(age<.12?1.2:4.5));
        V blended=velocity.add(desired.sub(velocity).mul(rate)).norm().mul(speed);
        return new Step(position.add(blended.mul(dt)),blended);
    }
    private BaisheHomingMotion(){}
}
