/*
 * Builds, for one instant of the effect's timeline, a flat list of Primitive records (spheres,
 * camera-facing planes, tubes and point-grid sheets) for a renderer to draw. No state is kept
 * between calls, so the same arguments give the same list. sample splits time into a travelling
 * vortex phase and, once fired and past duration, an impact splash around the target; impact
 * replays only the splash. Random-looking values come from rnd with fixed integer seeds, so each
 * particle keeps its look from frame to frame.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

public final class BaisheVortexEffect {
    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x+b.x, y+b.y, z+b.z); }
        public V sub(V b) { return new V(x-b.x, y-b.y, z-b.z); }
        public V mul(double s) { return new V(x*s, y*s, z*s); }
        public double len() { return Math.sqrt(x*x+y*y+z*z); }
        /**
         * Divides by at least 1e-5, so a zero vector stays zero instead of becoming NaN.
         */
        public V norm() { return mul(1.0/Math.max(1.0e-5, len())); }
        public double dot(V b) { return x*b.x+y*b.y+z*b.z; }
        public V cross(V b) { return new V(y*b.z-z*b.y, z*b.x-x*b.z, x*b.y-y*b.x); }
    }
    public record Point(V p, double r) {}
    /**
     * type is "sphere", "plane", "tube" or "sheet"; center is null for tubes and sheets, and
     * points is empty for spheres and planes. For sheets, width and height carry the grid column
     * and row counts, and points hold (nx+1)*(ny+1) entries stored row by row.
     */
    public record Primitive(String type, int kind, double alpha, double age, double seed, V center, double radius, double width, double height, String mode, double rotation, List<Point> points) {}

    public static double clamp(double v){ return Math.max(0, Math.min(1, v)); }
    /**
     * Smoothstep on the clamped input, e.g. 0.5 gives 0.25*(3-1)=0.5.
     */
    public static double smooth(double v){ v=clamp(v); return v*v*(3-2*v); }
    // Deterministic pseudo-random value in [0,1) for an integer seed.
    static double rnd(int i){ double v=Math.sin(i*127.1+104729)*43758.5453; return v-Math.floor(v); }
    /**
     * Each emitter skips the primitive when alpha is 0.002 or less.
     */
    static void ball(List<Primitive> out,V p,double r,double a,double t,double s,int k){ if(a>.002) out.add(new Primitive("sphere",k,a,t,s,p,r,0,0,"",0,List.of())); }
    static void plane(List<Primitive> out,V p,double w,double h,int k,double a,double t,double s,String mode,double rotation){ if(a>.002) out.add(new Primitive("plane",k,a,t,s,p,0,w,h,mode,rotation,List.of())); }
    static void tube(List<Primitive> out,List<Point> pts,int k,double a,double t,double s){ if(a>.002) out.add(new Primitive("tube",k,a,t,s,null,0,0,0,"",0,pts)); }
    /**
     * Grows 3 rad per second plus an eased extra 1.5 rad over the first 1.8 s, so
     * spin(1.8)=5.4+1.5=6.9.
     */
    public static double spin(double t){ return 3*t+1.5*smooth(t/1.8); }
    /**
     * Rotates n about the Y axis by a, then tilts it about the Z axis by a fixed 0.35 rad.
     */
    public static V rotate(V n,double a){ double c=Math.cos(a),s=Math.sin(a),x=n.x*c+n.z*s,z=n.z*c-n.x*s,tilt=.35; return new V(x*Math.cos(tilt)-n.y*Math.sin(tilt),x*Math.sin(tilt)+n.y*Math.cos(tilt),z); }

    private static void orb(List<Primitive> out,V p,double r,double a,double t,double s,int k,double rotation){ if(a>.002) out.add(new Primitive("sphere",k,a,t,s,p,r,0,0,"",rotation,List.of())); }
    public static List<Primitive> sample(double t,V from,V to,V target,boolean fired){ return sample(t,from,to,target,fired,3.05); }

    /**
     * t=1.8+age with duration 1.8 makes et equal age, and from and to both at launch aim the axis
     * from launch to target.
     */
    public static List<Primitive> impact(double age,V target,V launch) {
        if (age < 0) return List.of();
        return sample(1.8 + age, launch, launch, target, true, 1.8);
    }
    private static void mist(List<Primitive> out,V p,double size,double a,double t,double seed){ plane(out,p,size,size*.75,17,a,t,seed,"camera",seed*6.28); }
    private static void drop(List<Primitive> out,V p,V vel,double r,double a,double t,double seed){
        if(a<=.002) return; V dir=vel.len()<1.0e-6?new V(0,0,-1):vel.norm(); double length=r*(2.2+Math.min(.5,vel.len()*.004));
        // Seven points run from 0.45 of the length ahead of p to 0.55 behind it; the radius
        // follows sin^0.65, thins slightly toward the tail and stays at least 0.015, and faster
        // drops stretch up to 2.7 times r.
        ArrayList<Point> pts=new ArrayList<>(); for(int i=0;i<=6;i++){ double u=i/6.0; pts.add(new Point(p.add(dir.mul((.45-u)*length)),Math.max(.015,Math.pow(Math.sin(u*Math.PI),.65)*(1-.15*u)*r))); } tube(out,pts,16,a,t,seed);
    }
    public static List<Primitive> sample(double t,V from,V to,V target,boolean fired,double duration) {
        // Non-finite t, t below 0.08, or t at or above 6.4 gives an empty list.
        ArrayList<Primitive> out=new ArrayList<>(); if(!Double.isFinite(t)||t<.08||t>=6.4) return out;
        // dir falls back to -Z when to and target coincide, and side to +X when dir is vertical;
        // up = side × dir completes the frame.
        V axis=target.sub(to); V dir=axis.len()<1.0e-6?new V(0,0,-1):axis.norm(); V side=Math.hypot(dir.x,dir.z)<1.0e-5?new V(1,0,0):new V(-dir.z,0,dir.x).norm(); V up=side.cross(dir);
        if(t<duration || !fired){
            // Charge (t<1.8) grows the radius to 36 at from and fades in over 0.25 s. Afterwards
            // the hub moves from to along axis: with duration 3.05, t=2.425 gives
            // q=0.625/1.25=0.5, the midpoint. When not fired this branch runs past duration, alpha
            // fades between t=4 and 4.5, and q above 1 carries the hub beyond target.
            boolean charge=t<1.8; double q=(t-1.8)/Math.max(.001,duration-1.8); double r=charge?36*smooth((t-.08)/1.6):36; double a=charge?smooth((t-.08)/.25):(fired?1:1-smooth((t-4)/.5)); double rot=spin(t); V hub=charge?from:to.add(axis.mul(q));
            orb(out,hub,r,a,t,.2,13,rot);
            // Three latitude layers of six bands, each band an 11 by 9 point grid wrapped just
            // outside radius r and swept around with time.
            if(r>.5) for(int layer=0;layer<3;layer++) for(int band=0;band<6;band++){int nx=10,ny=8;ArrayList<Point> p=new ArrayList<>();for(int j=0;j<=ny;j++)for(int i=0;i<=nx;i++){double q2=(band+i/(double)nx)/6.0,v=j/(double)ny,ang=q2*4.9+layer*2.39996+t*1.65,env=Math.pow(Math.sin(q2*Math.PI),.7),sweep=q2*16-t*3.4+layer*2,filament=(.1+.6*env)*(.87+.13*Math.sin(sweep)),lat=-.48+layer*.45+.28*Math.sin(q2*4.2+layer)+.075*Math.sin(sweep*.65)+(v-.5)*filament,ridge=Math.sin(v*Math.PI),forward=Math.pow(v,3)*env,rad=r*(1.035+.075*ridge+.085*forward+.028*Math.sin(sweep+v*5)*ridge),a2=ang+.055*Math.sin(v*Math.PI*1.6)*env; p.add(new Point(hub.add(rotate(new V(Math.cos(a2)*Math.cos(lat),Math.sin(lat),Math.sin(a2)*Math.cos(lat)),.35).mul(rad)),0));}
                double a2=a*.9*smooth(r/8.0);if(a2>.002)out.add(new Primitive("sheet",19,a2,t,layer*.37,null,0,nx,ny,"",band/6.0,p));}
            // Fifteen streaks cycle over the surface with period 1/0.85 s, fading in over the
            // first 0.14 of a cycle and out after 0.56.
            if(r>5) for(int i=0;i<15;i++){double travel=t*.85+i*.61803399,local=travel-Math.floor(travel),flow=smooth(local/.14)*(1-smooth((local-.56)/.44));if(flow<.003)continue;double ang=t*1.65+i*2.39996+local*.4,lat=-.6+i%3*.55+.1*Math.sin(i+local*5);V dir2=rotate(new V(Math.cos(ang)*Math.cos(lat),Math.sin(lat),Math.sin(ang)*Math.cos(lat)),.35),tan=rotate(new V(-Math.sin(ang),.12*Math.cos(local*4+i),Math.cos(ang)),.35),hp=hub.add(dir2.mul(r*(1.075+local*.16)).add(tan.mul(local*2)));ArrayList<Point> p=new ArrayList<>();double length=(.22+rnd(i+2101)*.3)*smooth(r/20);for(int j=0;j<=6;j++){double q2=j/6.0;p.add(new Point(hp.add(tan.mul((.5-q2)*length*5)),Math.max(.012,Math.pow(Math.sin(q2*Math.PI),.7)*length)));}tube(out,p,20,a*flow*.72,t,i*.13);}
            // Spray planes are emitted 48 per second and live 0.24 s, mist 28 per second living
            // 0.28 s. Each id seeds its own rnd values and stays anchored 35 units behind where
            // the hub was at emission, so it does not follow the hub.
            if(!charge&&a>.002){double age=t-1.8; for(int i=0;i<10;i++){int id=(int)Math.floor(age*48)-i;if(id<0)continue;double ta=age-id/48.0; if(ta>.24)continue;int k=id+701;V p=to.add(axis.mul((id/48.0)/Math.max(.001,duration-1.8)));V pos=p.add(dir.mul(-35-ta*16)).add(side.mul((rnd(k)-.5)*19)).add(up.mul((rnd(k+9)-.5)*17-ta*ta*35));plane(out,pos,2+rnd(k+2)*3,3+rnd(k+3)*3,15,a*(1-smooth(ta/.24))*.6,ta,rnd(k),"camera",rnd(k)*6.28);}for(int i=0;i<6;i++){int id=(int)Math.floor(age*28)-i;if(id<0)continue;double ta=age-id/28.0; if(ta>.28)continue;int k=id+1201;V p=to.add(axis.mul((id/28.0)/Math.max(.001,duration-1.8)));V pos=p.add(dir.mul(-36-ta*9)).add(side.mul((rnd(k)-.5)*17)).add(up.mul((rnd(k+8)-.5)*13));mist(out,pos,9+ta*40,a*(1-smooth(ta/.28))*.34,ta,rnd(k));}}
            return out;
        }
        // Impact splash around the target point.
        double et=t-duration; if(!fired||et<0||et>=2.6)return out; int impactStart=out.size(); if(et<.18)orb(out,target,36+et*80,1-smooth(et/.18),et*5,.2,14,spin(duration)+et*1.6);
        // grow=1-exp(-6et) pushes the base radius from 34 toward 94; fade runs from et 0.18 to
        // 1.48.
        final int cx=112,cy=14; ArrayList<Point> crown=new ArrayList<>(); double grow=1-Math.exp(-et*6),base=34+60*grow,fade=1-smooth((et-.18)/1.3);
        // The rim (v^5) rises into lobes that flatten over 1.5 s, the last quarter of v droops
        // inward, and the whole crown sinks by 20et².
        for(int j=0;j<=cy;j++)for(int i=0;i<=cx;i++){double u=i/(double)cx,v=j/(double)cy,t2=u*Math.PI*2,lobe=.55+.28*Math.sin(t2*5+.4)+.17*Math.sin(t2*9-1.1),free=Math.pow(v,5),droop=Math.max(0,(v-.76)/.24),rad=base*(.1+.9*v)+(4*Math.sin(t2*7)+2*Math.sin(t2*13))*free-8*Math.sin(droop*Math.PI*.5),y=-20+Math.sin(v*Math.PI)*12+free*(15+34*lobe)*(1-smooth(et/1.5))-et*et*20;crown.add(new Point(target.add(new V(Math.cos(t2)*rad,y,Math.sin(t2)*rad)),0));}
        if(fade*.9>.002)out.add(new Primitive("sheet",18,fade*.9,et,.37,null,0,cx,cy,"",0,crown));
        // head is 36 plus the integral of speed*exp(-1.8et), so it levels off at 36+speed/1.8.
        for(int k=0;k<6;k++){double ang=k*2.39996+(rnd(k+301)-.5)*.5,lat=k%3==0?.6+rnd(k+302)*.6:-.3+rnd(k+302)*.65,width=.25+rnd(k+303)*.24,speed=100+rnd(k+304)*40,maxAge=1.1+rnd(k+305)*.55,life=1-smooth((et-.16)/(maxAge-.16));if(life<.003)continue;int nx=12,ny=6;ArrayList<Point> p=new ArrayList<>();double head=36+speed*(1-Math.exp(-et*1.8))/1.8,len=9+et*13;for(int j=0;j<=ny;j++)for(int i=0;i<=nx;i++){double u=i/(double)nx,v=j/(double)ny,a=ang+(u-.5)*width*(.32+v*.85),l=lat+(v-.5)*.5,dist=head-(1-v)*len+(Math.sin(u*13+k)*2+Math.sin(u*22-k)*1.1)*v,y=Math.sin(l)*dist+Math.sin(v*Math.PI)*(12+rnd(k+307)*12)-et*et*29;p.add(new Point(target.add(new V(Math.cos(a)*Math.cos(l)*dist,y,Math.sin(a)*Math.cos(l)*dist)),0));}out.add(new Primitive("sheet",15,life*.83,et,rnd(k+306),null,0,nx,ny,"",0,p));}
        // Droplets come in 12 groups of 8 (k=i/8) that reuse the jet direction seeds rnd(k+301)
        // and rnd(k+302). vel is the exact time derivative of pos (speed*drag and 16-72ta), which
        // drop uses for orientation.
        for(int i=0;i<96;i++){int k=i/8;double lag=.02+rnd(i+401)*.16,ta=et-lag;if(ta<0)continue;double ang=k*2.39996+(rnd(k+301)-.5)*.5+(rnd(i+402)-.5)*.48,lat=(k%3==0?.6+rnd(k+302)*.6:-.3+rnd(k+302)*.65)+(rnd(i+403)-.5)*.32;V dir2=new V(Math.cos(ang)*Math.cos(lat),Math.sin(lat),Math.sin(ang)*Math.cos(lat));double speed=65+rnd(i+404)*90,drag=Math.exp(-ta*1.6),maxAge=1.1+rnd(i+405)*.85,life=1-smooth((ta-.25)/(maxAge-.25));V pos=target.add(dir2.mul(30+rnd(i+406)*6+speed*(1-drag)/1.6)).add(new V(0,ta*16-ta*ta*36,0)),vel=dir2.mul(speed*drag).add(new V(0,16-ta*72,0));drop(out,pos,vel,.35+rnd(i+407)*1.1,life*.94,ta,rnd(i+408));}
        // Fourteen puffs on golden-angle headings, fading in over 0.1 s and out over a life of 1.3
        // to 2.4 s.
        for(int i=0;i<14;i++){double ang=i*2.39996,dist=13+(24+rnd(i+501)*28)*(1-Math.exp(-et*2)),y=(rnd(i+502)-.3)*dist-et*et*10;V p=target.add(new V(Math.cos(ang)*dist,y,Math.sin(ang)*dist));double life=1.3+rnd(i+503)*1.1,a=smooth(et/.1)*(1-smooth(et/life));mist(out,p,24+et*24,a*.25,et,rnd(i+504));}
        // Expand everything added for the impact outward from the target; tubes keep their shape and move with their middle point.
        double stab=1+2*smooth(et/.24),mistExpand=1+.5*smooth(et/.24); for(int i=impactStart;i<out.size();i++){Primitive q=out.get(i);V c=q.center()==null?null:target.add(q.center().sub(target).mul(stab));ArrayList<Point> pts=new ArrayList<>();V crownPivot=q.type().equals("tube")?q.points().get(3).p():target;for(Point p:q.points())pts.add(new Point(target.add(crownPivot.sub(target).mul(stab)).add(p.p().sub(crownPivot).mul(q.type().equals("tube")?1:stab)).add(new V(0,q.kind()==18?(20+et*et*20)*(stab-1):0,0)),p.r()));out.set(i,new Primitive(q.type(),q.kind(),q.alpha(),q.age(),q.seed(),c,q.type().equals("sphere")?q.radius()*stab:q.radius(),q.type().equals("plane")?q.width()*mistExpand:q.width(),q.type().equals("plane")?q.height()*mistExpand:q.height(),q.mode(),q.rotation(),pts));}return out;
    }
}
