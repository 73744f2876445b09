/*
 * Builds, as plain data, the primitives for the homing cast's water visuals: a spinning orb
 * wrapped in flowing sheets, drops rising from the ground toward a point in the air, and an impact
 * splash. Each public builder takes a time or age and returns Primitive records typed sphere,
 * sheet or tube, each with a kind number, alpha, age and seed for a renderer to consume. The class
 * has no fields, so identical inputs always yield identical output.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

/** Pure analytic water-sphere model for the Baishe homing cast. */
public final class BaisheHomingEffect {
    public record V(double x, double y, double z) {
        public V add(V b){return new V(x+b.x,y+b.y,z+b.z);} public V sub(V b){return new V(x-b.x,y-b.y,z-b.z);}
        public V mul(double s){return new V(x*s,y*s,z*s);} public double len(){return Math.sqrt(x*x+y*y+z*z);}
        /**
         * A length below 1e-5 is treated as 1e-5, so normalizing a zero vector returns zero rather
         * than NaN.
         */
        public V norm(){return mul(1/Math.max(1e-5,len()));} public double dot(V b){return x*b.x+y*b.y+z*b.z;}
        public V cross(V b){return new V(y*b.z-z*b.y,z*b.x-x*b.z,x*b.y-y*b.x);}
    }
    public record Point(V p,double r){}
    /**
     * Fields are used per type: spheres use center and radius; sheets store grid cells nx, ny in
     * width and height with (nx+1)(ny+1) row-major points; tubes use points whose r is the local
     * radius.
     */
    public record Primitive(String type,int kind,double alpha,double age,double seed,V center,double radius,double width,double height,String mode,double rotation,List<Point> points){}
    public static double clamp(double x){return Math.max(0,Math.min(1,x));}
    /**
     * Clamps to [0,1] then applies 3x²−2x³, so 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static double smooth(double x){x=clamp(x);return x*x*(3-2*x);}
    /**
     * Returns the fractional part of a scaled sine, a value in [0,1) that is fixed for each i, so
     * splash layouts stay stable across frames.
     */
    static double rnd(int i){double v=Math.sin(i*127.1+104729)*43758.5453;return v-Math.floor(v);}
    static void ball(List<Primitive> out,V p,double r,double alpha,double age,double seed,int kind){if(alpha>.002)out.add(new Primitive("sphere",kind,alpha,age,seed,p,r,0,0,"",0,List.of()));}
    static void plane(List<Primitive> out,V p,double w,double h,int kind,double alpha,double age,double seed,String mode,double rotation){if(alpha>.002)out.add(new Primitive("plane",kind,alpha,age,seed,p,0,w,h,mode,rotation,List.of()));}
    static void tube(List<Primitive> out,List<Point> pts,int kind,double alpha,double age,double seed){if(alpha>.002)out.add(new Primitive("tube",kind,alpha,age,seed,null,0,0,0,"",0,pts));}
    /**
     * Turns at a base rate of 3 per unit time, with an extra 1.5 eased in by t=1.8; at t=0.9 the
     * result is 2.7+0.75=3.45.
     */
    public static double spin(double t){return 3*t+1.5*smooth(t/1.8);}
    /**
     * Turns the vector about the y axis by a, then tilts it by a fixed 0.35 about the z axis.
     */
    public static V rotate(V n,double a){double c=Math.cos(a),s=Math.sin(a),x=n.x*c+n.z*s,z=n.z*c-n.x*s;return new V(x*Math.cos(.35)-n.y*Math.sin(.35),x*Math.sin(.35)+n.y*Math.cos(.35),z);}
    private static void orb(List<Primitive> out,V p,double r,double alpha,double age,double seed,int kind,double rotation){if(alpha>.002)out.add(new Primitive("sphere",kind,alpha,age,seed,p,r,0,0,"",rotation,List.of()));}
    /**
     * The core sphere is kind 13, rotated by spin(t). Orbs with r>.5 add 3 bands of 6 sheets, each
     * a 4×4 point grid of kind 19. u runs 0..1 across a band's six parts, and env tapers both
     * ends. Points sit slightly outside r. Sheet strength scales by smooth(r/8), so r=4 gives
     * 0.45×alpha.
     */
    public static List<Primitive> orb(double t,V p,double r,double alpha,double seed){ArrayList<Primitive>out=new ArrayList<>();if(alpha>.002)out.add(new Primitive("sphere",13,alpha,t,.2,p,r,18,10,"",spin(t),List.of()));if(r>.5)for(int k=0;k<3;k++)for(int part=0;part<6;part++){int nx=3,ny=3;ArrayList<Point>points=new ArrayList<>();for(int j=0;j<=ny;j++)for(int i=0;i<=nx;i++){double u=(part+(double)i/nx)/6,v=(double)j/ny,a=u*4.9+k*2.39996+t*1.65,env=Math.pow(Math.sin(u*Math.PI),.7),flow=u*16-t*3.4+k*2,width=(.10+.60*env)*(.87+.13*Math.sin(flow)),b=-.48+k*.45+.28*Math.sin(u*4.2+k)+.075*Math.sin(flow*.65)+(v-.5)*width,curl=Math.sin(v*Math.PI),crest=Math.pow(v,3)*env,radius=r*(1.035+.075*curl+.085*crest+.028*Math.sin(flow+v*5)*curl),aa=a+.055*Math.sin(v*Math.PI*1.6)*env;V n=rotate(new V(Math.cos(aa)*Math.cos(b),Math.sin(b),Math.sin(aa)*Math.cos(b)),.35);points.add(new Point(p.add(n.mul(radius)),0));}double strength=alpha*.90*smooth(r/8);if(strength>.002)out.add(new Primitive("sheet",19,strength,t,k*.37,null,0,nx,ny,"",part/6.0,points));}return out;}
    /**
     * Lays 7 points along the velocity direction, using −z when velocity is near zero, from 1.35r
     * ahead to 1.65r behind. The radius follows a sine bulge that narrows 15% toward the tail and
     * never falls below .012.
     */
    public static Primitive drop(V p,V vel,double r,double alpha,double age,double seed){V axis=vel.len()<1e-6?new V(0,0,-1):vel.norm();ArrayList<Point>p2=new ArrayList<>();for(int j=0;j<=6;j++){double u=j/6.0;p2.add(new Point(p.add(axis.mul((.45-u)*r*3)),Math.max(.012,Math.pow(Math.sin(u*Math.PI),.65)*(1-.15*u)*r)));}return new Primitive("tube",16,alpha,age,seed,null,0,0,0,"",0,p2);}
    /**
     * Four drops start .14 apart and last 1.2+.07k, and appear only while 0<u<1. Each drop spirals
     * from ground to air on a shrinking radius; k=0 at u=.5 has radius 3. Alpha fades in over the
     * first 8% and out over the last 15%.
     */
    public static List<Primitive> rise(double t,V ground,V air,double start,double seed){ArrayList<Primitive>out=new ArrayList<>();for(int k=0;k<4;k++){double delay=start+k*.14,duration=1.2+k*.07,u=(t-delay)/duration;if(u<=0||u>=1)continue;double a=seed*12+k*2.39996,rad=(1-u)*(6+k*1.2);V p=ground.add(air.sub(ground).mul(u)).add(new V(Math.cos(a+u*2)*rad,.4*Math.sin(u*Math.PI),Math.sin(a+u*2)*rad));out.add(drop(p,new V(0,1,0),1.4+k*.32,smooth(u/.08)*(1-smooth((u-.85)/.15)),t,seed));}return out;}
    /**
     * Returns nothing outside age 0..0.68. A growing flash sphere shows before .12. Three 9×5
     * sheets reach r+22·age, drop by 48·age² and fade out by .43. Twelve drops use rnd-based
     * speeds with gravity, staying fully opaque until .12 and fading to zero by .67.
     */
    public static List<Primitive> impact(double age,V p,double r,double seed){ArrayList<Primitive>out=new ArrayList<>();if(age<0||age>.68)return out;if(age<.12&&1-smooth(age/.12)>.002)out.add(new Primitive("sphere",14,1-smooth(age/.12),age,seed,p,r+age*16,16,10,"",age*3,List.of()));for(int k=0;k<3;k++){ArrayList<Point>pts=new ArrayList<>();int nx=8,ny=4;double az=k*2.39996+seed*5,reach=r+age*22,fade=1-smooth(age/.43);for(int j=0;j<=ny;j++)for(int i=0;i<=nx;i++){double u=(double)i/nx,v=(double)j/ny,a=az+(u-.5)*(.6+v*.35),d=reach*(.4+.6*v),y=Math.sin(v*Math.PI)*(r*.65)+v*(3+k*1.2)-age*age*48;pts.add(new Point(p.add(new V(Math.cos(a)*d,y,Math.sin(a)*d)),0));}if(fade*.72>.002)out.add(new Primitive("sheet",15,fade*.72,age,seed,null,0,nx,ny,"",0,pts));}for(int i=0;i<12;i++){double a=i*2.39996+seed*7,speed=14+rnd(i+301)*14,vy=10+rnd(i+307)*17;V vel=new V(Math.cos(a)*speed,vy-age*70,Math.sin(a)*speed),q=p.add(new V(Math.cos(a)*(r*.5+speed*age),vy*age-age*age*35,Math.sin(a)*(r*.5+speed*age)));out.add(drop(q,vel,.22+rnd(i+311)*.40,1-smooth((age-.12)/.55),age,seed));}return out;}
}
