/*
 * Computes positions, directions and scales for Moyuan sword visuals as pure functions of a sword
 * index and elapsed time t. formation places 24 ring swords and, above index 23, orbiting swords
 * whose orbit parameters come from a deterministic hash. launch orders 48 stations into shuffled
 * cycles, and stationScale uses that order to hide a station's sword briefly after it is launched.
 * The only shared state is the shuffle cache, which launch guards by being synchronized.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class MoyuanSwordPaths {
    public record Sword(Vec3 position, Vec3 direction, double scale) {}
    public record Launch(int id, int station, double time) {}
    private static final Map<Integer, int[]> ORDERS = new LinkedHashMap<>();
    private static double smooth(double x) { return MoyuanHeaven.smooth(x); }
    /**
     * Mixes the integers into a value in [0, 1) by dividing the unsigned 32-bit result by 2^32.
     * The same inputs always give the same value, so orbits and shuffles repeat across calls.
     */
    private static double hash(int a, int b, int seed) { int x=(a+1)*374761393^(b+seed)*668265263; x=(x^x>>>13)*1274126177; return Integer.toUnsignedLong(x^x>>>16)/4_294_967_296D; }
    private static double hash(int a, int b) { return hash(a,b,40017); }

    public static Sword formation(int i, double t, boolean air) {
        // Ring swords expand their radius from 30 to 160 while t runs from 1.20 to 1.85, stacked
        // on three heights by i % 3. Their fade-in is staggered by 0.013 per index. The direction
        // returned is the analytic derivative of the position, normalized. In ground mode the
        // inclination is clamped to 0.82. The height also passes through a softplus, so it stays
        // above 22 without a hard edge, and the vertical speed is scaled by the matching sigmoid.
        if (i < 24) { double expand=smooth((t-1.20)/.65); double r=30+130*expand; double age=Math.max(0,t-1.85); double a=i*Math.PI*2/24+Math.min(t,1.20)*.7+.36*(age-.4*(1-Math.exp(-age/.4))); return new Sword(new Vec3(Math.cos(a)*r,28+i%3*3+Math.sin(t*2+i)*.7,Math.sin(a)*r),new Vec3(0,1,0),smooth((t-.32-i*.013)/.20)); }
        int j=i-24; double phase=hash(j,1)*Math.PI*2; double axis=j*2.399963229728653; double radius=66+hash(j,2)*30; double ellipse=.76+hash(j,3)*.20; double inclination=(.65+hash(j,4)*.70)*(j%2==1?1:-1); double omega=(.95+hash(j,6)*.40)*1.65; double precession=(hash(j,7)-.5)*.07; double breathing=3+hash(j,8)*3; double elapsed=Math.max(0,t-1.85); double age=elapsed*2.4; double u=phase+age*omega+.12*Math.sin(.73*age+phase); double du=omega+.0876*Math.cos(.73*age+phase); double c=axis+age*precession; double r=radius+breathing*Math.sin(age*.61+phase)+2*Math.sin(age*1.13+axis); double dr=breathing*.61*Math.cos(age*.61+phase)+2.26*Math.cos(age*1.13+axis); double x=r*Math.cos(u), z=r*ellipse*Math.sin(u), dx=dr*Math.cos(u)-r*du*Math.sin(u), dz=ellipse*(dr*Math.sin(u)+r*du*Math.cos(u)); double incline=air?inclination:Math.signum(inclination)*Math.min(.82,Math.abs(inclination)); double ci=Math.cos(incline), si=Math.sin(incline), rawY=28+z*si+3*Math.sin(age*.41+axis), rawDY=dz*si+1.23*Math.cos(age*.41+axis), groundU=(rawY-22)/12; double py=air?rawY:22+12*Math.log1p(Math.exp(groundU)), dy=air?rawDY:rawDY/(1+Math.exp(-groundU)), zz=z*ci, dzz=dz*ci, cs=Math.cos(c), sn=Math.sin(c), ox=2.4*Math.sin(age*.27+phase), oz=2.4*Math.cos(age*.23+axis), px=cs*x-sn*zz, pz=sn*x+cs*zz; Vec3 v=new Vec3(cs*dx-sn*dzz-precession*pz+.648*Math.cos(age*.27+phase),dy,sn*dx+cs*dzz+precession*px-.552*Math.sin(age*.23+axis)); return new Sword(new Vec3((px+ox)*1.25,28+(py-28)*1.25,(pz+oz)*1.25),v.m_82541_(),smooth((elapsed-j*.012)/.30)); }
    public static Vec3 guard(int i,double t){double a=i*Math.PI*2/12+t*.85,r=24+10*smooth((t-.32)/1.15);return new Vec3(Math.cos(a)*r,24,Math.sin(a)*r);}
    /**
     * Stations form three layers of 16, chosen by i / 16, with radii 32, 49 and 66. The vertical
     * swing is full in the air and 30% on the ground.
     */
    public static Vec3 station(int i,boolean air){int layer=i/16,j=i%16;double a=j*Math.PI*2/16+layer*.16,r=layer==0?32:layer==1?49:66;return new Vec3(Math.cos(a)*r,24+Math.sin(a)*r*(air?1:.30),layer==0?8:layer==1?30:52);}

    /**
     * Within a cycle, a Fisher–Yates shuffle seeded by the cycle number makes each of the 48
     * stations launch exactly once. Once 8 cycles are cached, the earliest inserted is dropped.
     * For example, n = 50 gives cycle 1, position 2, and time ≈ 1.85 + 1.667 = 3.517 plus under
     * 0.008 of jitter.
     */
    public static synchronized Launch launch(int n) {
        int cycle = n / 48, j = n % 48;
        var order = ORDERS.get(cycle);
        if (order == null) { order=new int[48]; for(int i=0;i<order.length;i++) order[i]=i; for(int i=order.length-1;i>0;i--){int k=(int)(hash(i,cycle,46017)*(i+1));int t=order[i];order[i]=order[k];order[k]=t;} if(ORDERS.size()>=8)ORDERS.remove(ORDERS.keySet().iterator().next()); ORDERS.put(cycle,order); }
        return new Launch(n, order[j], 1.85 + n / 30.0 + hash(n, 81, 46017) * .008);
    }

    public static double stationScale(int i, double time) {
        // Scans the last 19 launches up to the current time; the last matching launch sets the
        // age. An age of 10 means no recent launch, so the scale is full. Before 1.85, last is
        // negative and the loop does not run.
        double age = 10; int last = (int) Math.floor((time - 1.85) * 30); for (int n = Math.max(0, last - 18); n <= last; n++) { var e = launch(n); if (e.station == i && e.time <= time) age = time - e.time; }
        // Each station fades in at 0.38 + 0.27 per layer + 0.012 per slot (station 17 starts at
        // 0.662). It shows nothing for 0.04 after a launch, then regrows over 0.18.
        return smooth((time - (.38 + i / 16 * .27 + i % 16 * .012)) / .28) * (age < .04 ? 0 : smooth((age - .04) / .18));
    }
}
