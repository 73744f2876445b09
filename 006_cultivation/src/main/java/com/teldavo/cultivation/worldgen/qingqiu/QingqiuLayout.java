/*
 * Builds a settlement plan from a seed, and the same seed, flags and sizes always give the same
 * plan. Landmark lots are placed first: a shrine, four gated arms and one bridge for an ancestral
 * site, or a single gate and bridge for a village. A shuffled list of houses is then fitted into
 * shuffled road-side slots. Positions are worked out in a local frame whose road runs toward
 * negative z, then turned by quarter turns with rotate, and bounds turns a lot's size from the
 * caller's function into a world rectangle. create returns null when any house finds no slot
 * without overlap.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

public final class QingqiuLayout {
    public static final int RESERVED_ANCESTRAL_RADIUS = 140;
    public static final int RESERVED_VILLAGE_RADIUS = 90;
    public static final int COMPACT_GATE = 96;
    public static final int COMPACT_BRIDGE = 70;
    public static final int COMPACT_NEAR = 34;
    public static final int COMPACT_FAR = 54;

    public record Size(int x, int z) {}
    public record Point(int x, int z) {}
    /**
     * turns is the lot's facing in quarter turns, and roadX/roadZ is the point on the road axis
     * beside the lot.
     */
    public record Lot(String name, int x, int z, int turns, int roadX, int roadZ) {}
    public record Arm(int turns, int gateDistance, boolean bridge) {}
    public record Layout(List<Lot> lots, List<Arm> arms, int villageTurns, boolean compact) {
        public Layout(List<Lot> lots, List<Arm> arms, int villageTurns) { this(lots, arms, villageTurns, false); }
    }
    public record Rectangle(int minX, int minZ, int maxX, int maxZ) {
        public boolean intersects(Rectangle other, int gap) {
            // Edges are inclusive and each side is widened by gap; with gap 3, maxX 10 does not
            // meet other.minX 14 (13 < 14) but does meet other.minX 13.
            return minX-gap <= other.maxX && maxX+gap >= other.minX && minZ-gap <= other.maxZ && maxZ+gap >= other.minZ;
        }
    }
    private record Slot(int side,int distance,int turns) {}
    private QingqiuLayout() {}

    public static Point rotate(int x,int z,int turns) {
        // floorMod maps negative turns, so -1 acts like 3; for example turns 1 takes (0,-10) to
        // (10,0).
        return switch (Math.floorMod(turns,4)) { case 1->new Point(-z,x); case 2->new Point(-x,-z); case 3->new Point(z,-x); default->new Point(x,z); };
    }
    public static Rectangle bounds(Lot lot,Size size) {
        int minX=Integer.MAX_VALUE,minZ=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxZ=Integer.MIN_VALUE;
        // The corners are -size/2 and size-1-size/2, so an odd width 5 spans -2..2 and an even
        // width 4 spans -2..1; the lot's rotated corners give the min and max after its position
        // is added.
        for(int x:new int[]{-size.x()/2,size.x()-1-size.x()/2})for(int z:new int[]{-size.z()/2,size.z()-1-size.z()/2}){Point p=rotate(x,z,lot.turns());minX=Math.min(minX,p.x()+lot.x());maxX=Math.max(maxX,p.x()+lot.x());minZ=Math.min(minZ,p.z()+lot.z());maxZ=Math.max(maxZ,p.z()+lot.z());}
        return new Rectangle(minX,minZ,maxX,maxZ);
    }

    public static Layout create(long seed,boolean ancestral,Function<String,Size> sizes) {
        return create(seed, ancestral, false, sizes);
    }

    public static Layout create(long seed,boolean ancestral,boolean compact,Function<String,Size> sizes) {
        // SplitMix64-style scramble of the seed
        long mixed=(seed^(seed>>>30))*0xbf58476d1ce4e5b9L;mixed=(mixed^(mixed>>>27))*0x94d049bb133111ebL;Random random=new Random(mixed^(mixed>>>31));
        List<Lot> lots=new ArrayList<>();List<Arm> arms=new ArrayList<>();List<Slot> slots=new ArrayList<>();
        // villageTurns is drawn first even when it goes unused, and every later draw depends on
        // this order, so moving any random call changes all layouts for existing seeds.
        int villageTurns=random.nextInt(4);
        // The ancestral path puts the shrine at the origin; the other path puts the gate at 72 and
        // the bridge at 45 along villageTurns, with six slots at along -18, 10 and 38 on each
        // side.
        if(ancestral){
            lots.add(new Lot("shrine",0,0,0,0,0));
            int bridgeArm=random.nextInt(4);
            for(int turn=0;turn<4;turn++){
                // The gate distance is 118..124, or 96..102 when compact.
                int distance=(compact?COMPACT_GATE:118)+random.nextInt(7);Point gate=rotate(0,-distance,turn);
            lots.add(new Lot("mountain_gate",gate.x(),gate.z(),turn,gate.x(),gate.z()));
            arms.add(new Arm(turn,distance,turn==bridgeArm));
                if(turn==bridgeArm){Point bridge=rotate(0,compact?-COMPACT_BRIDGE:-84,turn);lots.add(new Lot("bridge",bridge.x(),bridge.z(),turn,bridge.x(),bridge.z()));}
                // Each arm adds four slots (two sides times two distances), so an ancestral site
                // has 16 slots for its 11 houses.
                for(int side:new int[]{-1,1})for(int distanceAlong:compact?new int[]{COMPACT_NEAR,COMPACT_FAR}:new int[]{40,65})slots.add(new Slot(side,distanceAlong,turn));
            }}
        else {Point gate=rotate(0,-72,villageTurns),bridge=rotate(0,-45,villageTurns);lots.add(new Lot("mountain_gate",gate.x(),gate.z(),villageTurns,gate.x(),gate.z()));lots.add(new Lot("bridge",bridge.x(),bridge.z(),villageTurns,bridge.x(),bridge.z()));for(int side:new int[]{-1,1})for(int z:new int[]{-18,10,38})slots.add(new Slot(side,-z,villageTurns));}

        // A village has exactly six houses for its six slots, so every slot must end up filled.
        List<String> houses=new ArrayList<>(ancestral?List.of("warehouse_house","medium_house","medium_house","medium_house","medium_house","small_house","small_house","small_house","small_house","pavilion","pavilion"):List.of("warehouse_house","medium_house","small_house","small_house","small_house","pavilion"));
        Collections.shuffle(houses,random);Collections.shuffle(slots,random);
        // Each house cycles through the remaining slots for up to twelve rounds, jittering the
        // lateral offset (24 or 26, ±3) and the along distance (±3) on every try. It faces turns+1
        // on side -1 or turns+3 on side 1, and keeps 3 blocks clear of every placed lot. A used
        // slot is removed, and one house that never fits makes the whole layout null.
        for(String name:houses){Lot chosen=null;int selected=-1;for(int attempt=0;attempt<slots.size()*12&&chosen==null;attempt++){int index=attempt%slots.size();Slot slot=slots.get(index);int lateral=(ancestral?24:26)+random.nextInt(7)-3,along=-slot.distance()+random.nextInt(7)-3;Point at=rotate(slot.side()*lateral,along,slot.turns());Point road=rotate(0,along,slot.turns());Lot candidate=new Lot(name,at.x(),at.z(),(slot.turns()+(slot.side()<0?1:3))%4,road.x(),road.z());Rectangle bounds=bounds(candidate,sizes.apply(name));boolean overlap=false;for(Lot other:lots)if(bounds.intersects(bounds(other,sizes.apply(other.name())),3)){overlap=true;break;}if(!overlap){chosen=candidate;selected=index;}}if(chosen==null)return null;lots.add(chosen);slots.remove(selected);}
        // compact is recorded only for ancestral layouts.
        return new Layout(List.copyOf(lots),List.copyOf(arms),villageTurns,ancestral && compact);
    }
}
