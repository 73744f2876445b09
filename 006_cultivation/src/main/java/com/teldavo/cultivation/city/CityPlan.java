/*
 * Builds a seeded, block-grid city layout and serialises it as JSON. The `create` overloads place
 * walls, avenues, a palace and neighbourhoods. Each area is recursively cut into house lots, and
 * every lot gets one building whose front door reaches a road. Housing is then repacked and
 * restyled, and roads are furnished with lamps and plants. The whole plan is turned a random
 * quarter turn, the road mask is rasterised and alley props are scattered. Everything shares one
 * `Random` seeded by `seed`, so reordering any step changes all later draws and the whole layout.
 * Style, decor and alley choices use separate generators derived from the same seed.
 */
package com.teldavo.cultivation.city;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public final class CityPlan {
    /**
     * Fixed edge length of the large city; the static `rotate` uses it, while instance code uses
     * `size`, which varies with `CitySize`.
     */
    public static final int SIZE = 416;
    /**
     * Axis-aligned rectangle with inclusive corners, so a rectangle from 5 to 7 has width 3;
     * `intersects` counts shared edge cells as overlap, and `pad(n)` grows every side by n.
     */
    public record Rect(int x0,int z0,int x1,int z1){public int width(){return x1-x0+1;}public int depth(){return z1-z0+1;}
        public boolean contains(int x,int z){return x>=x0&&x<=x1&&z>=z0&&z<=z1;}public boolean intersects(Rect b){return x0<=b.x1&&x1>=b.x0&&z0<=b.z1&&z1>=b.z0;}public Rect pad(int n){return new Rect(x0-n,z0-n,x1+n,z1+n);}}
    /**
     * A placed asset: (x,z) is always the minimum corner of its rotated footprint, and odd `turns`
     * swap the catalogue width and depth; `asset` must resolve in `AssetCatalog.ALL`.
     */
    public record Piece(String asset,int x,int z,int turns,String role){
        public int width(){var a=AssetCatalog.ALL.get(asset);return turns%2==0?a.width():a.depth();}
        public int depth(){var a=AssetCatalog.ALL.get(asset);return turns%2==0?a.depth():a.width();}
        public Rect bounds(){return new Rect(x,z,x+width()-1,z+depth()-1);}}
    /**
     * `size` is copied from `kind.blocks` and bounds every grid loop, clamp and rotation in the
     * instance.
     */
    public final long seed;public final CitySize kind;public final int size;
    public final List<Piece> pieces;public final List<Rect> roads,parcels;
    public final List<Rect> avenues=new ArrayList<>(),streets=new ArrayList<>(),districtStreets=new ArrayList<>();
    /**
     * When true, packing leaves out the smithy (`DARK_HOMES`); it is also part of the `capacity`
     * cache key, so both variants are memoised separately.
     */
    private boolean darkLots;
    /**
     * Number of buildings removed by `repackHousing`, kept so callers can compare the first and
     * second packing passes.
     */
    public int priorBuildingCount;
    /**
     * Lots that each receive exactly one building; `frontBuildings` and `zoneHousing` walk this
     * list.
     */
    public final List<Rect> plots=new ArrayList<>();
    /**
     * Two lots split by a one-block gap with no road; `vertical` means the cut runs along z, so
     * the lots sit side by side in x.
     */
    public record TightPair(Rect first,Rect second,boolean vertical){}public final List<TightPair> pairs=new ArrayList<>();
    /**
     * Path from a building front to the road cell it reaches; `rank` is 1 for a plain road, 2 for
     * a street and 3 for an avenue.
     */
    public record Frontage(Rect approach,int targetX,int targetZ,int rank){}public final List<Frontage> frontages=new ArrayList<>();
    public record HousingChoice(Rect lot,double cobbleChance,List<String> eligible,String selected){}
    public final List<HousingChoice> housingChoices=new ArrayList<>();
    public record AlleyProp(Piece piece,Piece house,int outward){}public final List<AlleyProp> alleyProps=new ArrayList<>();
    /**
     * Main generator; its draws are consumed in call order, so the step order in `create` is part
     * of the output.
     */
    private final Random random;
    private CityPlan(long seed){this(seed,CitySize.LARGE);}private CityPlan(long seed,CitySize kind){this.seed=seed;this.kind=kind;size=kind.blocks;random=new Random(seed);pieces=new ArrayList<>();roads=new ArrayList<>();parcels=new ArrayList<>();}
    public static CityPlan create(long seed){
        // The large city uses fixed coordinates: a ring of avenues at 18..26 and 389..397 just
        // inside the walls, with corner walls ending at 11.
        var p=new CityPlan(seed);p.walls();p.avenue(18,18,397,26);p.avenue(18,389,397,397);p.avenue(18,18,26,397);p.avenue(389,18,397,397);
        // Central cross avenues.
        p.avenue(203,0,211,35);p.avenue(203,170,211,415);p.avenue(0,203,415,211);
        // Avenues framing the palace precinct.
        p.avenue(166,25,174,186);p.avenue(241,25,249,186);p.avenue(166,178,249,186);p.avenue(166,25,249,33);p.add("palace",177,36,0,"palace");
        // Neighbourhood rectangles start at 28, and their inner roads extend 4 blocks outward so
        // they overlap the bordering avenues.
        p.neighbourhood(new Rect(28,28,163,201));p.neighbourhood(new Rect(251,28,387,201));
        p.neighbourhood(new Rect(28,213,201,387));p.neighbourhood(new Rect(213,213,387,387));
        p.avenue(177,170,238,179);
        // Pairs whose lots cannot both face a road are dissolved before buildings are placed;
        // otherwise `frontBuildings` would throw for them.
        p.validatePairs();p.frontBuildings();
        // Lamps and gardens from this planning pass are discarded; streetscape() dresses the roads later.
        p.lamps();p.greens();
        // The rotation is drawn here, after `greens` has consumed draws. Dropping the discarded
        // lamp and garden pass would therefore change the rotation and every lot split after it.
        int rotation=p.random.nextInt(4);
        p.pieces.removeIf(piece->piece.role.equals("lamp")||piece.role.equals("garden"));
        // Rotation must come after all placement, because lot, road and lamp code works in
        // unrotated coordinates (for example the fixed z threshold in `cobbleChance`).
        p.repackHousing();p.zoneHousing();p.streetscape();p.unifiedLamps();
        p.rotateAll(rotation);
        // The paving mask is built from the rotated roads and must exist before `alleyObjects`,
        // which tests cells through `roadAt`.
        p.preparePaving();
        p.alleyObjects();
        return p;
    }
    /**
     * Non-large sizes use coordinates derived from `size`, with `m` the midpoint; the large size
     * delegates to the fixed layout.
     */
    public static CityPlan create(long seed,CitySize kind){
        if(kind==CitySize.LARGE)return create(seed);
        var p=new CityPlan(seed,kind);p.compactWalls();
        int n=p.size,m=n/2;
        p.avenue(18,18,n-19,26);p.avenue(18,n-27,n-19,n-19);p.avenue(18,18,26,n-19);p.avenue(n-27,18,n-19,n-19);p.avenue(0,m-5,n-1,m+3);p.avenue(m-5,0,m+3,27);
        // With a palace, `px` puts a 62-wide precinct left of centre, framed by avenues at px-11
        // and px+64. The four neighbourhoods fill the quadrants around it.
        if(kind.hasPalace()){int px=m-31;p.add("palace",px,28,0,"palace");p.avenue(px-11,25,px-3,m+3);p.avenue(px+64,25,px+72,m+3);p.avenue(px-11,25,px+72,27);p.avenue(m-5,m-5,m+3,n-1);
            p.neighbourhood(new Rect(28,28,px-14,m-7));p.neighbourhood(new Rect(px+75,28,n-29,m-7));p.neighbourhood(new Rect(28,m+5,m-7,n-29));p.neighbourhood(new Rect(m+5,m+5,n-29,n-29));p.avenue(px,162,px+61,m-1);}
        else{p.avenue(m-5,0,m+3,n-1);p.block(new Rect(28,28,m-7,m-7));p.block(new Rect(m+5,28,n-29,m-7));p.block(new Rect(28,m+5,m-7,n-29));p.block(new Rect(m+5,m+5,n-29,n-29));}
        // Unlike the large city, there is no discarded lamp and greens pass here, so the rotation
        // draw sits after repacking.
        p.validatePairs();p.frontBuildings();p.repackHousing();p.zoneHousing();p.streetscape();p.unifiedLamps();p.rotateAll(p.random.nextInt(4));p.preparePaving();p.alleyObjects();return p;
    }
    /**
     * Wall segments are 20 blocks apart in two runs per side, from 22 up to the gate and from
     * gate+52 to the far corner. For size 256: gate=102, steps=(256-96)/40=4, runs cover 22..101
     * and 154..233, and the corner sits at east=234.
     */
    private void compactWalls(){
        String pre=kind.lowWalls()?"low_":"";int east=size-22,south=size-12,gate=(size-52)/2;
        add(pre+"wall_corner",0,0,1,"wall");add(pre+"wall_corner",east,0,2,"wall");add(pre+"wall_corner",east,east,3,"wall");add(pre+"wall_corner",0,east,0,"wall");
        int steps=(size-96)/40;
        // `i%3==random.nextInt(3)` makes roughly one segment in three a pier. Subtracting depth
        // from 12 makes every outer wall end on row or column 11, whatever the asset depth.
        for(int s=0;s<4;s++){for(int start:new int[]{22,gate+52})for(int i=0;i<steps;i++){var id=pre+(i%3==random.nextInt(3)?"wall_pier":"wall_plain");int pos=start+i*20;int depth=AssetCatalog.ALL.get(id).depth();switch(s){case 0->add(id,pos,12-depth,2,"wall");case 1->add(id,south,pos,3,"wall");case 2->add(id,pos,south,0,"wall");default->add(id,12-depth,pos,1,"wall");}}
            // The south side (s==2) always gets a tower gate; the `||` short-circuits, so no
            // boolean is drawn for that side.
            var id=pre+(s==2||random.nextBoolean()?"gate_tower":"gate_plain");switch(s){case 0->add(id,gate,2,2,"gate");case 1->add(id,south,gate,3,"gate");case 2->add(id,gate,south,0,"gate");default->add(id,2,gate,1,"gate");}}
    }
    /**
     * `road` silently drops inverted rectangles, such as an empty approach; `avenue` and `street`
     * also record the rectangle in their own lists.
     */
    private void road(int x0,int z0,int x1,int z1){if(x0<=x1&&z0<=z1)roads.add(new Rect(x0,z0,x1,z1));}private void avenue(int x0,int z0,int x1,int z1){var r=new Rect(x0,z0,x1,z1);roads.add(r);avenues.add(r);}private void street(int x0,int z0,int x1,int z1){var r=new Rect(x0,z0,x1,z1);roads.add(r);streets.add(r);}private void add(String id,int x,int z,int t,String role){pieces.add(new Piece(id,x,z,t,role));}
    private void walls(){add("wall_corner",0,0,1,"wall");add("wall_corner",394,0,2,"wall");add("wall_corner",394,394,3,"wall");add("wall_corner",0,394,0,"wall");
        // Same pattern as `compactWalls`, hard-coded for 416: 8 segments from 22 reach the gate at
        // 182, and 8 from 234 reach the corner at 394.
        for(int side=0;side<4;side++){for(int start:new int[]{22,234})for(int i=0;i<8;i++){var id=i%3==random.nextInt(3)?"wall_pier":"wall_plain";int p=start+i*20;int depth=AssetCatalog.ALL.get(id).depth();
            switch(side){case 0->add(id,p,12-depth,2,"wall");case 1->add(id,404,p,3,"wall");case 2->add(id,p,404,0,"wall");default->add(id,12-depth,p,1,"wall");}}
            var id=side==2||random.nextBoolean()?"gate_tower":"gate_plain";switch(side){case 0->add(id,182,2,2,"gate");case 1->add(id,404,182,3,"gate");case 2->add(id,182,404,0,"gate");default->add(id,2,182,1,"gate");}}}
    /**
     * The list sizes are recorded so that everything this call appends can be turned afterwards
     * without touching earlier entries.
     */
    private void neighbourhood(Rect r){int pc=pieces.size(),rc=roads.size(),ac=avenues.size(),sc=streets.size(),bc=parcels.size(),plc=plots.size(),pc2=pairs.size(),dc=districtStreets.size();
        // When `swap` is set, the layout is drawn in a local frame at the origin with width and
        // depth exchanged. `localTurn` then maps it back into `r` with a quarter turn.
        boolean swap=random.nextBoolean();Rect logical=swap?new Rect(0,0,r.depth()-1,r.width()-1):r;
        // Staggered cross: a horizontal band at z (middle ±8), a northern avenue at x0 (middle
        // ±6), and a southern avenue at x1, offset 8..17 blocks to either side.
        int lanes=9,z=logical.z0+logical.depth()/2+random.nextInt(17)-8,x0=logical.x0+logical.width()/2-lanes/2+random.nextInt(13)-6,x1=x0+(random.nextBoolean()?1:-1)*(8+random.nextInt(10));
        // The district street runs inside rows z+2..z+6 of the 9-wide jog avenue and continues
        // past both area edges.
        street(logical.x0-4,z+2,logical.x1+4,z+6);districtStreets.add(streets.get(streets.size()-1));avenue(x0,logical.z0-4,x0+lanes-1,z+lanes-1);avenue(x1,z,x1+lanes-1,logical.z1+4);avenue(Math.min(x0,x1),z,Math.max(x0,x1)+lanes-1,z+lanes-1);
        // The four blocks are the quadrants left around the three avenues, so each block stops one
        // lane-width short of them.
        block(new Rect(logical.x0,logical.z0,x0-1,z-1));block(new Rect(x0+lanes,logical.z0,logical.x1,z-1));block(new Rect(logical.x0,z+lanes,x1-1,logical.z1));block(new Rect(x1+lanes,z+lanes,logical.x1,logical.z1));
        // A piece is turned by mapping its bounds and adding one turn, so its minimum-corner
        // anchor stays valid after the width and depth swap.
        if(swap){for(int i=pc;i<pieces.size();i++){var p=pieces.get(i);var b=p.bounds();pieces.set(i,new Piece(p.asset,r.x0+r.width()-1-b.z1,r.z0+b.x0,(p.turns+1)%4,p.role));}
            for(int i=rc;i<roads.size();i++)roads.set(i,localTurn(roads.get(i),r));for(int i=ac;i<avenues.size();i++)avenues.set(i,localTurn(avenues.get(i),r));for(int i=sc;i<streets.size();i++)streets.set(i,localTurn(streets.get(i),r));for(int i=dc;i<districtStreets.size();i++)districtStreets.set(i,localTurn(districtStreets.get(i),r));for(int i=bc;i<parcels.size();i++)parcels.set(i,localTurn(parcels.get(i),r));
            // A quarter turn exchanges the axes, so each pair's `vertical` flag is inverted.
            for(int i=plc;i<plots.size();i++)plots.set(i,localTurn(plots.get(i),r));for(int i=pc2;i<pairs.size();i++){var p=pairs.get(i);pairs.set(i,new TightPair(localTurn(p.first,r),localTurn(p.second,r),!p.vertical));}}}
    /**
     * The one-block inset keeps lots off the surrounding roads. `localTurn` sends local (x,z) to
     * (r.x0+width-1-z, r.z0+x).
     */
    private void block(Rect r){var inset=new Rect(r.x0+1,r.z0+1,r.x1-1,r.z1-1);parcels.add(inset);lots(inset,0);}private Rect localTurn(Rect b,Rect r){return new Rect(r.x0+r.width()-1-b.z1,r.z0+b.x0,r.x0+r.width()-1-b.z0,r.z0+b.x1);}
    /**
     * Each parcel tries up to 100 random positions for 1 or 2 gardens, which must stay one block
     * clear of any piece and must not touch a road.
     */
    private void greens(){for(Rect r:parcels){int placed=0;int want=1+random.nextInt(2);for(int tries=0;tries<100&&placed<want;tries++){
        String id=random.nextBoolean()?"flower_corner":"grass_pocket";var a=AssetCatalog.ALL.get(id);if(r.width()<a.width()||r.depth()<a.depth())continue;
        var p=new Piece(id,r.x0+random.nextInt(r.width()-a.width()+1),r.z0+random.nextInt(r.depth()-a.depth()+1),0,"garden");var b=p.bounds();
        if(pieces.stream().anyMatch(o->o.bounds().pad(1).intersects(b))||roads.stream().anyMatch(o->o.intersects(b)))continue;
        pieces.add(p);placed++;}}
        // Grass pockets are spaced every 43 blocks in the band just inside the walls (x or z at 14
        // or 399), skipped wherever they would overlap a piece or road.
        for(int side=0;side<4;side++)for(int offset=34;offset<380;offset+=43){int x=side==0?14:side==1?399:offset,z=side==2?14:side==3?399:offset;var p=new Piece("grass_pocket",x,z,side<2?0:1,"garden");var box=p.bounds();if(pieces.stream().noneMatch(o->o.bounds().intersects(box))&&roads.stream().noneMatch(o->o.intersects(box)))pieces.add(p);}}
    /**
     * `CAPACITY` is static and concurrent, so memoised results are shared by every plan and
     * thread. Keys depend only on dimensions and `darkLots`.
     */
    private static final List<String> HOMES=List.of("house","brewery","smithy","teahouse");private static final List<String> DARK_HOMES=List.of("house","brewery","teahouse");private List<String> packingHomes(){return darkLots?DARK_HOMES:HOMES;}private static final Map<Integer,Integer> CAPACITY=new ConcurrentHashMap<>();
    public static final int PALACE_CLEARANCE=64,OUTER_BAND=80;private boolean[] roadMask;
    /**
     * Largest total home footprint area that fits in w×d, trying one home in either orientation or
     * any split into two parts of at least 15 separated by a 3-block road. For w=33, the only cut
     * is c=15, giving capacity(15,d)+capacity(15,d). Anything under 15 on a side returns 0. The
     * key assumes d<512.
     */
    private int capacity(int w,int d){if(w<15||d<15)return 0;int key=w*512+d+(darkLots?1<<20:0);Integer cached=CAPACITY.get(key);if(cached!=null)return cached;int best=0;for(var id:packingHomes()){var a=AssetCatalog.ALL.get(id);if(a.width()<=w&&a.depth()<=d||a.depth()<=w&&a.width()<=d)best=Math.max(best,a.width()*a.depth());}for(int c=15;c<=w-18;c++)best=Math.max(best,capacity(c,d)+capacity(w-c-3,d));for(int c=15;c<=d-18;c++)best=Math.max(best,capacity(w,c)+capacity(w,d-c-3));CAPACITY.put(key,best);return best;}
    /**
     * Like `capacity` without splitting: the footprint area of the largest single home that fits
     * either way round.
     */
    private int singleArea(int w,int d){int best=0;for(var id:packingHomes()){var a=AssetCatalog.ALL.get(id);if(a.width()<=w&&a.depth()<=d||a.depth()<=w&&a.width()<=d)best=Math.max(best,a.width()*a.depth());}return best;}
    /**
     * A lot in a tight pair only accepts a building flush with the edge that faces its partner, so
     * the two homes sit across the one-block gap. Only the first matching pair is checked; lots
     * outside pairs always pass.
     */
    private boolean pairFits(Piece p,Rect lot){var b=p.bounds();for(var pair:pairs){var other=pair.first.equals(lot)?pair.second:pair.second.equals(lot)?pair.first:null;if(other==null)continue;if(pair.vertical)return other.x0>lot.x0?b.x1==lot.x1:b.x0==lot.x0;return other.z0>lot.z0?b.z1==lot.z1:b.z0==lot.z0;}return true;}
    /**
     * A lot whose capacity is 0 is dropped silently, so no plot is created for it.
     */
    private record Division(boolean vertical,int cut,int gap,int area){}private void lots(Rect r,int depth){lots(r,depth,true);}private void lots(Rect r,int depth,boolean allowPair){int w=r.width(),d=r.depth();int best=capacity(w,d);if(best==0)return;
        List<Piece> singles=new ArrayList<>();for(String id:packingHomes())for(int t=0;t<4;t++){var p=new Piece(id,0,0,t,"building");if(p.width()<=w&&p.depth()<=d&&p.width()*p.depth()>=best*0.9)singles.add(p);}
        // If a single home orientation reaches 90% of the lot's capacity, the whole rectangle
        // becomes one plot.
        if(!singles.isEmpty()){plots.add(r);return;}
        List<Division> pairOptions=new ArrayList<>();int pairMin=0;
        // A tight-pair cut leaves one empty column at x0+c, each half holding one home and the sum
        // reaching 98% of capacity. `pairMin` ends up as the best such sum.
        for(int c=15;c<=w-16;c++){int a=singleArea(c,d),b=singleArea(w-c-1,d);if(a>0&&b>0&&a+b>=best*0.98){pairOptions.add(new Division(true,c,1,a+b));pairMin=Math.max(pairMin,a+b);}}
        for(int c=15;c<=d-16;c++){int a=singleArea(w,c),b=singleArea(w,d-c-1);if(a>0&&b>0&&a+b>=best*0.98){pairOptions.add(new Division(false,c,1,a+b));pairMin=Math.max(pairMin,a+b);}}
        // Only cuts within 98% of the best pair sum are kept, and one is chosen at random; the gap
        // cell gets no road.
        final int pairThreshold=pairMin;pairOptions.removeIf(c->c.area<pairThreshold*0.98);if(allowPair&&!pairOptions.isEmpty()){var c=pairOptions.get(random.nextInt(pairOptions.size()));Rect a,b;if(c.vertical){int cut=r.x0+c.cut;a=new Rect(r.x0,r.z0,cut-1,r.z1);b=new Rect(cut+1,r.z0,r.x1,r.z1);}else{int cut=r.z0+c.cut;a=new Rect(r.x0,r.z0,r.x1,cut-1);b=new Rect(r.x0,cut+1,r.x1,r.z1);}
            plots.add(a);plots.add(b);pairs.add(new TightPair(a,b,c.vertical));return;}
        // A top-level split may use a 3- or 5-wide gap, while deeper splits use only 3.
        List<Division> options=new ArrayList<>();int maxGap=depth==0?5:3;
        for(int gap=3;gap<=maxGap;gap+=2){for(int c=15;c<=w-15-gap;c++){int a=capacity(c,d),b=capacity(w-c-gap,d),sum=a+b;if(a>0&&b>0&&sum>=best*0.95)options.add(new Division(true,c,gap,sum));}
            for(int c=15;c<=d-15-gap;c++){int a=capacity(w,c),b=capacity(w,d-c-gap),sum=a+b;if(a>0&&b>0&&sum>=best*0.95)options.add(new Division(false,c,gap,sum));}}
        // Gaps of 5 become streets and gaps of 3 plain roads; either extends `street` blocks past
        // both lot ends to meet the surrounding road. Both halves recurse with depth+1. If no cut
        // keeps 95% of capacity, lot generation fails with an exception.
        if(options.isEmpty())throw new IllegalStateException("unfillable lot "+r);var c=options.get(random.nextInt(options.size()));int street=depth==0?5:3;if(c.vertical){int cut=r.x0+c.cut;if(c.gap>=4)street(cut,r.z0-street,cut+c.gap-1,r.z1+street);else road(cut,r.z0-street,cut+c.gap-1,r.z1+street);lots(new Rect(r.x0,r.z0,cut-1,r.z1),depth+1,allowPair);lots(new Rect(cut+c.gap,r.z0,r.x1,r.z1),depth+1,allowPair);}
        else{int cut=r.z0+c.cut;if(c.gap>=4)street(r.x0-street,cut,r.x1+street,cut+c.gap-1);else road(r.x0-street,cut,r.x1+street,cut+c.gap-1);lots(new Rect(r.x0,r.z0,r.x1,cut-1),depth+1,allowPair);lots(new Rect(r.x0,cut+c.gap,r.x1,r.z1),depth+1,allowPair);}}
    private record Facing(Piece piece,Rect approach,int tx,int tz,int rank,int distance){}
    /**
     * The walk starts one cell outside the front side picked by `turns`: 0 faces -z, 1 +x, 2 +z, 3
     * -x. The midpoint rounds up.
     */
    private Facing facing(Piece p,List<Rect> network){var b=p.bounds();int x=(b.x0+b.x1+1)/2,z=(b.z0+b.z1+1)/2,dx=0,dz=0;switch(p.turns){case 0->{z=b.z0-1;dz=-1;}case 1->{x=b.x1+1;dx=1;}case 2->{z=b.z1+1;dz=1;}case 3->{x=b.x0-1;dx=-1;}}
        // At each of the first 20 steps, a 3-cell strip across the walking direction must lie
        // entirely on network roads.
        for(int d=0;d<20;d++){int px=x+dx*d,pz=z+dz*d;Rect cross=dx==0?new Rect(px-1,pz,px+1,pz):new Rect(px,pz-1,px,pz+1);boolean ok=true;for(int cx=cross.x0;cx<=cross.x1;cx++)for(int cz=cross.z0;cz<=cross.z1;cz++){boolean hit=false;for(var road:network)if(road.contains(cx,cz)){hit=true;break;}if(!hit)ok=false;}
            // The first step that passes decides the result; the avenue check runs last and
            // overrides the street rank. An approach crossing any plot other than the building's
            // own lot returns null rather than walking further.
            if(!ok)continue;int rank=1;for(var road:streets)if(road.contains(px,pz)){rank=2;break;}for(var road:avenues)if(road.contains(px,pz)){rank=3;break;}var approach=dx==0?new Rect(x-1,Math.min(z,pz),x+1,Math.max(z,pz)):new Rect(Math.min(x,px),z-1,Math.max(x,px),z+1);if(plots.stream().anyMatch(l->!l.contains(b.x0,b.z0)&&l.intersects(approach)))return null;return new Facing(p,approach,px,pz,rank,d);}
        return null;}
    /**
     * Score = rank*1000 - distance*10. Since distance is at most 19 (-190), a higher rank always
     * wins. Without `consumeTies`, the first best candidate is kept and the main generator is not
     * drawn.
     */
    private Facing selectFacing(Rect r,List<Rect> network,boolean consumeTies){int required=capacity(r.width(),r.depth());int bestScore=Integer.MIN_VALUE;Facing best=null;for(var id:packingHomes())for(int t=0;t<4;t++){var shape=new Piece(id,0,0,t,"building");int w=shape.width(),d=shape.depth();if(w>r.width()||d>r.depth()||w*d<required*0.9)continue;
        for(int corner=0;corner<4;corner++){int x=(corner&1)==0?r.x0:r.x1-w+1,z=(corner&2)==0?r.z0:r.z1-d+1;var candidate=new Piece(id,x,z,t,"building");if(!pairFits(candidate,r))continue;var f=facing(candidate,network);if(f==null)continue;int score=f.rank*1000-f.distance*10;if(score>bestScore||(score==bestScore&&consumeTies&&random.nextBoolean())){bestScore=score;best=f;}}}
        return best;}
    /**
     * A copy is iterated because pairs are removed inside the loop; the `false` keeps these checks
     * from consuming random draws.
     */
    private void validatePairs(){for(var pair:new ArrayList<>(pairs)){if(selectFacing(pair.first,roads,false)!=null&&selectFacing(pair.second,roads,false)!=null)continue;
        // A failed pair is re-lotted as the bounding box of both halves, which covers the gap.
        // Depth 2 limits gaps to 3, and pairs are disabled so no new pair forms.
        plots.remove(pair.first);plots.remove(pair.second);pairs.remove(pair);Rect a=pair.first,b=pair.second;lots(new Rect(Math.min(a.x0,b.x0),Math.min(a.z0,b.z0),Math.max(a.x1,b.x1),Math.max(a.z1,b.z1)),2,false);}}
    /**
     * The network is snapshotted first, so approach roads added here never count as roads for
     * later plots. A plot without any facing placement throws.
     */
    private void frontBuildings(){List<Rect> network=new ArrayList<>(roads);for(Rect r:plots){Facing best=selectFacing(r,network,true);if(best==null)throw new IllegalStateException("no street-facing placement "+r);pieces.add(best.piece);var a=best.approach;road(a.x0,a.z0,a.x1,a.z1);frontages.add(new Frontage(a,best.tx,best.tz,best.rank));}}
    /**
     * Roads shrink back to avenues plus district streets, discarding lot cuts and approaches. With
     * `darkLots` set, every parcel is re-lotted without the smithy, so this pass draws afresh from
     * the main generator.
     */
    private void repackHousing(){priorBuildingCount=(int)pieces.stream().filter(p->p.role.equals("building")).count();pieces.removeIf(p->p.role.equals("building"));frontages.clear();roads.clear();roads.addAll(avenues);roads.addAll(districtStreets);streets.clear();streets.addAll(districtStreets);plots.clear();pairs.clear();darkLots=true;for(Rect r:parcels)lots(r,0);validatePairs();frontBuildings();}
    /**
     * A lot is never cobbled within 64 blocks of the palace. Otherwise `edge` measures how far the
     * lot lies from the inner wall lines at 22 and size-23. For example, a lot spanning x 30..60
     * gives 60-22=38, within the 80 band.
     */
    private boolean cobbleAllowed(Rect lot){Optional<Piece> palace=pieces.stream().filter(p->p.role.equals("palace")).findFirst();if(palace.isPresent()&&lot.intersects(palace.get().bounds().pad(PALACE_CLEARANCE)))return false;int edge=Math.min(Math.min(lot.x1-22,size-23-lot.x0),Math.min(lot.z1-22,size-23-lot.z0));return edge<=OUTER_BAND;}
    /**
     * The 213 threshold is in unrotated coordinates and does not scale with `size`.
     */
    private double cobbleChance(Rect lot){if(!cobbleAllowed(lot))return 0;double cz=(lot.z0+lot.z1)/2.0;return cz>=213?0.94:0.55;}
    /**
     * The tail of `roads` holds exactly the approaches appended by the last `frontBuildings` call,
     * one per frontage, so removing that many entries restores the pre-approach network.
     */
    private void zoneHousing(){roads.subList(roads.size()-frontages.size(),roads.size()).clear();frontages.clear();pieces.removeIf(p->p.role.equals("building"));List<Rect> network=new ArrayList<>(roads);Random style=new Random(seed^0x484f5553494e47L);
        // A `LinkedHashMap` keeps `HOMES` order, which fixes the order of the weighted pick below.
        for(var lot:plots){double cobble=cobbleChance(lot);Map<String,Facing> candidates=new LinkedHashMap<>();int required=capacity(lot.width(),lot.depth());
            // Smithies are considered only where cobble is possible, even though repacking sized
            // lots without them.
            for(String id:HOMES){if(id.equals("smithy")&&cobble==0)continue;Facing best=null;int bestScore=Integer.MIN_VALUE;int ties=0;Set<Piece> tried=new HashSet<>();
                // The 68% area threshold is looser than packing's 90%, so smaller homes can
                // compete on larger lots.
                for(int t=0;t<4;t++){var shape=new Piece(id,0,0,t,"building");int w=shape.width(),d=shape.depth();if(w>lot.width()||d>lot.depth()||w*d<required*0.68)continue;
                    // `tried` drops duplicate placements, such as two corners giving the same cell
                    // when the footprint spans the lot. Equal scores use reservoir sampling: the
                    // k-th tie replaces the choice with probability 1/k.
                    for(int corner=0;corner<4;corner++){int x=(corner&1)==0?lot.x0:lot.x1-w+1,z=(corner&2)==0?lot.z0:lot.z1-d+1;var candidate=new Piece(id,x,z,t,"building");if(!tried.add(candidate)||!pairFits(candidate,lot))continue;Facing f=facing(candidate,network);if(f==null)continue;int score=f.rank*1000-f.distance*10;if(score>bestScore){bestScore=score;best=f;ties=1;}else if(score==bestScore){ties++;if(style.nextInt(ties)==0)best=f;}}}
                if(best!=null)candidates.put(id,best);}
            // Candidates are cut to the best rank and then to within 3 blocks of the nearest. The
            // smithy weighs `cobble`, and the other homes share 1-cobble equally; with cobble 0.94
            // and house, brewery and smithy left, each non-smithy gets 0.03. An empty candidate
            // set throws `NoSuchElementException` here.
            int topRank=candidates.values().stream().mapToInt(f->f.rank).max().orElseThrow();candidates.values().removeIf(f->f.rank<topRank);int near=candidates.values().stream().mapToInt(f->f.distance).min().orElseThrow();candidates.values().removeIf(f->f.distance>near+3);int nonSmithy=(int)candidates.keySet().stream().filter(id->!id.equals("smithy")).count();double total=(candidates.containsKey("smithy")?cobble:0)+(nonSmithy>0?1-cobble:0);double pick=style.nextDouble()*total;Facing chosen=null;
            // If rounding leaves `pick` non-negative after every subtraction, the last entry is
            // chosen.
            for(var e:candidates.entrySet()){chosen=e.getValue();pick-=e.getKey().equals("smithy")?cobble:(1-cobble)/nonSmithy;if(pick<0)break;}
            if(chosen==null)throw new IllegalStateException("no zoned housing candidate "+lot);pieces.add(chosen.piece);var a=chosen.approach;road(a.x0,a.z0,a.x1,a.z1);frontages.add(new Frontage(a,chosen.tx,chosen.tz,chosen.rank));housingChoices.add(new HousingChoice(lot,cobble,List.copyOf(candidates.keySet()),chosen.piece.asset));}}
    private void lamps(){List<Rect> arteries=new ArrayList<>(avenues);arteries.addAll(streets);
        // Only arteries at least 40 long and 5 wide get lamps: every 22 blocks starting 8 in, on
        // both sides.
        for(Rect r:arteries){if(Math.max(r.width(),r.depth())<40||Math.min(r.width(),r.depth())<5)continue;if(r.width()>r.depth()){for(int x=r.x0+8;x<r.x1-4;x+=22)for(int z:new int[]{r.z0-3,r.z1+1})lamp(x,z);}else for(int z=r.z0+8;z<r.z1-4;z+=22)for(int x:new int[]{r.x0-3,r.x1+1})lamp(x,z);}}
    /**
     * Lamps are kept at least 14 blocks from the low edges and stop where x+2 or z+2 passes 401;
     * any overlap with a piece or road cancels the lamp.
     */
    private void lamp(int x,int z){var p=new Piece("lamp",x,z,0,"lamp");var b=p.bounds();if(x<14||z<14||x+2>401||z+2>401||pieces.stream().anyMatch(o->o.bounds().intersects(b))||roads.stream().anyMatch(o->o.intersects(b)))return;pieces.add(p);}
    /**
     * The piece is centred on `along` and set just outside the road on the chosen side, with turns
     * fixed by road direction and side. It is rejected within 14 blocks of the plan edge, on any
     * piece or road, or within one block of an approach.
     */
    private boolean furnishing(String id,String role,Rect road,int along,boolean positive){boolean horizontal=road.width()>road.depth();int turns=horizontal?(positive?0:2):(positive?3:1);var a=AssetCatalog.ALL.get(id);int w=turns%2==0?a.width():a.depth(),d=turns%2==0?a.depth():a.width();int x=horizontal?along-w/2:(positive?road.x1+1:road.x0-w),z=horizontal?(positive?road.z1+1:road.z0-d):along-d/2;var p=new Piece(id,x,z,turns,role);var b=p.bounds();if(b.x0<14||b.z0<14||b.x1>size-15||b.z1>size-15)return false;if(pieces.stream().anyMatch(o->o.bounds().intersects(b))||roads.stream().anyMatch(o->o.intersects(b))||frontages.stream().anyMatch(f->f.approach.pad(1).intersects(b)))return false;
        // The neck is the strip between a pair's facing edges over their shared span, so
        // furnishings never fill the gap between tight-pair homes.
        for(var pair:pairs){Rect l=pair.first,r=pair.second;Rect neck=pair.vertical?new Rect(Math.min(l.x1,r.x1)+1,Math.max(l.z0,r.z0),Math.max(l.x0,r.x0)-1,Math.min(l.z1,r.z1)):new Rect(Math.max(l.x0,r.x0),Math.min(l.z1,r.z1)+1,Math.min(l.x1,r.x1),Math.max(l.z0,r.z0)-1);if(neck.intersects(b))return false;}
        // Returns true only when the piece was added, letting callers stop at the first offset or
        // asset that fits.
        if(pieces.stream().filter(o->o.role.equals("lamp")||o.role.equals("garden")).anyMatch(o->o.bounds().pad(1).intersects(b)))return false;pieces.add(p);return true;}
    /**
     * `decor` is independent of the main generator, so furnishing choices do not shift lot or
     * rotation draws.
     */
    private void streetscape(){Random decor=new Random(seed^0x535452454554L);List<Rect> network=new ArrayList<>(avenues);network.addAll(streets);
        for(int i=0;i<network.size();i++){Rect r=network.get(i);boolean major=i<avenues.size(),horizontal=r.width()>r.depth();if(Math.max(r.width(),r.depth())<28)continue;int start=horizontal?r.x0:r.z0,end=horizontal?r.x1:r.z1,spacing=major?24:20;
            // Lamps are tried at offsets 0, ±2 and ±4 around each slot, avenues preferring the
            // double lamp. These lamps are later swapped out by `unifiedLamps`, but the gardens
            // placed here already kept a one-block gap from them.
            for(int along=start+7;along<end-6;along+=spacing)for(boolean side:new boolean[]{false,true}){boolean lamp=false;for(String id:major?List.of("street_lamp_double","street_lamp_slim"):List.of("street_lamp_slim")){for(int offset:new int[]{0,-2,2,-4,4})if(furnishing(id,"lamp",r,along+offset,side)){lamp=true;break;}if(lamp)break;}
                // Garden items go halfway between lamp slots, in shuffled order, with
                // `hedge_strip` appended last as the fallback.
                var candidates=new ArrayList<>(major?List.of("street_tree","street_bench","flower_trough"):List.of("flower_trough","street_bench"));Collections.shuffle(candidates,decor);candidates.add("hedge_strip");for(String id:candidates)if(furnishing(id,"garden",r,along+spacing/2,side))break;}}}
    /**
     * All lamps are replaced by one asset, with offsets widened to ±6. Avenues come first in
     * `network`, so `i<avenues.size()` marks major roads.
     */
    private void unifiedLamps(){pieces.removeIf(p->p.role.equals("lamp"));List<Rect> network=new ArrayList<>(avenues);network.addAll(streets);
        for(int i=0;i<network.size();i++){Rect r=network.get(i);boolean horizontal=r.width()>r.depth();if(Math.max(r.width(),r.depth())<28)continue;int start=horizontal?r.x0:r.z0,end=horizontal?r.x1:r.z1,spacing=i<avenues.size()?24:20;
            for(int along=start+7;along<end-6;along+=spacing)for(boolean side:new boolean[]{false,true})for(int offset:new int[]{0,-2,2,-4,4,-6,6})if(furnishing("street_lamp","lamp",r,along+offset,side))break;}}
    /**
     * Quarter turns about the fixed 416 grid: turn 1 maps (0,0) to (415,0). Only `turn&3` matters,
     * so negative and large turns wrap.
     */
    public static int[] rotate(int x,int z,int turn){return switch(turn&3){case 1->new int[]{SIZE-1-z,x};case 2->new int[]{SIZE-1-x,SIZE-1-z};case 3->new int[]{z,SIZE-1-x};default->new int[]{x,z};};}
    public int[] rotatePoint(int x,int z,int turn){return switch(turn&3){case 1->new int[]{size-1-z,x};case 2->new int[]{size-1-x,size-1-z};case 3->new int[]{z,size-1-x};default->new int[]{x,z};};}
    /**
     * After rotation, a rectangle's corners swap roles, so min and max rebuild a normalised
     * rectangle.
     */
    private Rect rotated(Rect r,int turn){int[] a=rotatePoint(r.x0,r.z0,turn),b=rotatePoint(r.x1,r.z1,turn);return new Rect(Math.min(a[0],b[0]),Math.min(a[1],b[1]),Math.max(a[0],b[0]),Math.max(a[1],b[1]));}
    /**
     * Pieces are re-anchored at the minimum corner of their turned bounds. Pair flags flip on odd
     * turns, while housing eligibility and frontage ranks are unchanged.
     */
    private void rotateAll(int turn){pieces.replaceAll(p->{var b=rotated(p.bounds(),turn);return new Piece(p.asset,b.x0,b.z0,(p.turns+turn)%4,p.role);});roads.replaceAll(r->rotated(r,turn));parcels.replaceAll(r->rotated(r,turn));plots.replaceAll(r->rotated(r,turn));districtStreets.replaceAll(r->rotated(r,turn));pairs.replaceAll(t->new TightPair(rotated(t.first,turn),rotated(t.second,turn),turn%2==0?t.vertical:!t.vertical));housingChoices.replaceAll(h->new HousingChoice(rotated(h.lot,turn),h.cobbleChance,h.eligible,h.selected));frontages.replaceAll(f->{int[] d=rotatePoint(f.targetX,f.targetZ,turn);return new Frontage(rotated(f.approach,turn),d[0],d[1],f.rank);});avenues.replaceAll(r->rotated(r,turn));streets.replaceAll(r->rotated(r,turn));}
    /**
     * The zone in front of a building: 5 blocks either side of its front edge and 2 past its
     * sides, chosen by `turns` as in `facing`.
     */
    public static Rect facade(Piece p){var b=p.bounds();return switch(p.turns()){case 0->new Rect(b.x0-2,b.z0-5,b.x1+2,b.z0+5);case 1->new Rect(b.x1-5,b.z0-2,b.x1+5,b.z1+2);case 2->new Rect(b.x0-2,b.z1-5,b.x1+2,b.z1+5);default->new Rect(b.x0-5,b.z0-2,b.x0+5,b.z1+2);};}
    /**
     * A separate seeded generator keeps prop choices from affecting the main stream.
     */
    private void alleyObjects(){Random rng=new Random(seed^0x414c4c455950524fL);var homes=pieces.stream().filter(p->p.role.equals("building")).toList();var forbiddenFronts=homes.stream().map(CityPlan::facade).toList();
        List<String> ids=List.of("alley_chest","alley_barrel","alley_hay","alley_hay_stack","alley_barrel_fern","alley_composter","alley_cauldron","alley_firewood");List<Rect> reserved=new ArrayList<>();
        // About 18% of homes get no props; the others try for 1 to 3, using that asset's anchor
        // list in shuffled order.
        for(var home:homes){if(rng.nextDouble()<.18)continue;var candidates=new ArrayList<>(AssetCatalog.ALLEY_ANCHORS.get(home.asset));Collections.shuffle(candidates,rng);int remaining=1+rng.nextInt(3);var asset=AssetCatalog.ALL.get(home.asset);
            // Anchors are in unturned asset coordinates and are turned into the placed footprint
            // the same way the footprint itself turns.
            for(var anchor:candidates){int rx=anchor.x(),rz=anchor.z();switch(home.turns){case 1->{int old=rx;rx=asset.depth()-1-rz;rz=old;}case 2->{rx=asset.width()-1-rx;rz=asset.depth()-1-rz;}case 3->{int old=rx;rx=rz;rz=asset.width()-1-old;}default->{}}
            // `side` is the anchor's outward direction after the home's turns; `box` reserves the
            // prop cell plus two cells outward.
            int x=home.x+rx,z=home.z+rz,side=(anchor.side()+home.turns)%4,dx=side==1?1:side==3?-1:0,dz=side==2?1:side==0?-1:0;var box=new Rect(Math.min(x,x+dx*2),Math.min(z,z+dz*2),Math.max(x,x+dx*2),Math.max(z,z+dz*2));
            // A prop is rejected within 27 blocks of the edge, on a road, in a facade zone, beside
            // an approach, where its box hits a piece other than its own home, in a reserved box,
            // or within 3 blocks of another prop.
            if(x<27||z<27||x>size-28||z>size-28||roadAt(x,z)||forbiddenFronts.stream().anyMatch(r->r.intersects(new Rect(x,z,x,z)))||frontages.stream().anyMatch(f->f.approach.pad(1).intersects(new Rect(x,z,x,z)))||pieces.stream().anyMatch(o->o!=home&&o.bounds().intersects(box))||reserved.stream().anyMatch(r->r.intersects(new Rect(x,z,x,z)))||alleyProps.stream().anyMatch(o->o.piece.bounds().pad(3).intersects(new Rect(x,z,x,z))))continue;
            // The distance to a road is the sum of the per-axis gaps to its rectangle, 0 when
            // inside. A prop is kept only if some road is within 7.
            boolean alley=false;for(var r:roads){int d=Math.max(r.x0-x,Math.max(0,x-r.x1))+Math.max(r.z0-z,Math.max(0,z-r.z1));if(d<=7){alley=true;break;}}if(!alley)continue;String id=ids.get(rng.nextInt(ids.size()));var piece=new Piece(id,x,z,side,"alley");pieces.add(piece);alleyProps.add(new AlleyProp(piece,home,side));reserved.add(box);if(--remaining==0)break;}}}
    /**
     * Rectangles are clipped to the grid. After this, `roadAt` reads only the mask and ignores
     * later road edits.
     */
    private void preparePaving(){roadMask=new boolean[size*size];for(Rect r:roads)for(int z=Math.max(0,r.z0);z<=Math.min(size-1,r.z1);z++)for(int x=Math.max(0,r.x0);x<=Math.min(size-1,r.x1);x++)roadMask[z*size+x]=true;}
    /**
     * Values index `paving_palette` in `json`: off-road cells return 3, road edges 2, and interior
     * cells a per-cell hash of seed, x and z. The hash picks 0, 1, 3 or 4 from its low two bits.
     */
    public int pavingAt(int x,int z){if(!roadAt(x,z))return 3;if(roadAt(x-1,z)&&roadAt(x+1,z)&&roadAt(x,z-1)&&roadAt(x,z+1)){long h=seed^(long)x*0x9E3779B97F4A7C15L^(long)z*-3335678366873096957L;h=(h^(h>>>30))*0xBF58476D1CE4E5B9L;h=(h^(h>>>27))*0x94D049BB133111EBL;return switch((int)((h^(h>>>31))&3)){case 0->0;case 1->1;case 2->3;default->4;};}
        return 2;}
    /**
     * With the mask built, out-of-grid cells are never road; before that, the rectangles are
     * scanned with no bounds check.
     */
    public boolean roadAt(int x,int z){if(roadMask!=null)return x>=0&&z>=0&&x<size&&z<size&&roadMask[z*size+x];for(Rect r:roads)if(r.contains(x,z))return true;return false;}
    private static String rectsJson(List<Rect> rects){var out=new StringJoiner(",","[","]");for(var r:rects)out.add("["+r.x0+","+r.z0+","+r.x1+","+r.z1+"]");return out.toString();}
    /**
     * `indexOf` returns the first piece equal to the prop or home, linking props to pieces by
     * position in the `pieces` array.
     */
    public String json(){StringJoiner alleys=new StringJoiner(",","[","]");for(var p:alleyProps)alleys.add("{\"piece_index\":"+pieces.indexOf(p.piece)+",\"house_index\":"+pieces.indexOf(p.house)+",\"outward\":"+p.outward+"}");StringJoiner housing=new StringJoiner(",","[","]");for(var h:housingChoices){StringJoiner e=new StringJoiner(",","[","]");for(var id:h.eligible)e.add("\""+id+"\"");housing.add("{\"lot\":"+rectsJson(List.of(h.lot))+",\"cobble_chance\":"+h.cobbleChance+",\"eligible\":"+e+",\"selected\":\""+h.selected+"\"}");}
        StringJoiner ps=new StringJoiner(","),rs=new StringJoiner(","),bs=new StringJoiner(",");
        for(var p:pieces)ps.add(String.format(Locale.ROOT,"{\"asset\":\"%s\",\"x\":%d,\"z\":%d,\"turns\":%d,\"role\":\"%s\"}",p.asset,p.x,p.z,p.turns,p.role));
        for(var r:roads)rs.add(String.format(Locale.ROOT,"[%d,%d,%d,%d]",r.x0,r.z0,r.x1,r.z1));
        for(var r:parcels)bs.add(String.format(Locale.ROOT,"[%d,%d,%d,%d]",r.x0,r.z0,r.x1,r.z1));
        // Paving is written as one string per z row, one digit per x.
        StringJoiner paving=new StringJoiner(",");for(int z=0;z<size;z++){StringBuilder row=new StringBuilder("\"");for(int x=0;x<size;x++)row.append(pavingAt(x,z));paving.add(row.append("\"").toString());}
        StringJoiner fronts=new StringJoiner(",","[","]");for(var f:frontages)fronts.add("{\"approach\":"+rectsJson(List.of(f.approach))+",\"target\":["+f.targetX+","+f.targetZ+"],\"rank\":"+f.rank+"}");StringJoiner pairJson=new StringJoiner(",","[","]");for(var p:pairs)pairJson.add("{\"lots\":"+rectsJson(List.of(p.first,p.second))+",\"vertical\":"+p.vertical+"}");
        return "{\"alley_props\":"+alleys+",\"housing_choices\":"+housing+",\"paving_palette\":[\"minecraft:stone\",\"minecraft:andesite\",\"minecraft:polished_andesite\",\"minecraft:stone_bricks\",\"minecraft:cracked_stone_bricks\"],\"tight_pairs\":"+pairJson+",\"avenues\":"+rectsJson(avenues)+",\"streets\":"+rectsJson(streets)+",\"frontages\":"+fronts+",\"paving\":["+paving+"],\"seed\":"+seed+",\"size\":"+size+",\"pieces\":["+ps+"],\"roads\":["+rs+"],\"parcels\":["+bs+"]}";}
    /**
     * Defaults to a fixed seed and the large size. The optional second argument must be an exact
     * `CitySize` constant name, or `valueOf` throws.
     */
    public static void main(String[] args)throws Exception{long seed=args.length>0?Long.parseLong(args[0]):20261029L;System.out.println(create(seed,args.length>1?CitySize.valueOf(args[1]):CitySize.LARGE).json());}}
