/*
 * Holds the fixed constants and geometry for dongtian slots. Islands sit on a 1024×1024 grid of
 * slots spaced 512 blocks apart, with each centre at y 97. The island radius grows with realm rank
 * and with the highest qi layer reached, up to 160.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class DongtianRules {
    public static final int BIND_TICKS=100,TRAVEL_TICKS=60,STRIDE=512,COLUMNS=1024,MAX_SLOTS=COLUMNS*COLUMNS;
    public static final int FLOOR_Y=96,MAX_RADIUS=160,MAX_GUESTS=64,TERRAIN_RADIUS=128,TERRAIN_CHUNKS=256;
    /**
     * This array pairs index by index with QI_RADII, so each qi threshold unlocks the radius at
     * the same index.
     */
    private static final long[] QI_LAYERS={14,50,100,500,1000,5000,10000};
    private static final int[] QI_RADII={16,32,48,72,96,128,160};
    public static final int[] MINUTES={10,30,120,24*60,0};
    public static final double NPC_CHANCE=0.0001,BEAST_CHANCE=0.0001,CHEST_CHANCE=0.00005;
    private DongtianRules(){}
    public static boolean isDongtian(Level level){return level!=null&&level.m_46472_().equals(ModDimensions.SMALL_DONGTIAN);}
    public static int radius(Realm realm){
        // Ranks below 2 get radius 8, the top ranks get 160, and the rest get 16 × (rank - 1), so
        // rank 4 gives 48.
        if(realm==null||realm.majorRank()<2)return 8;
        if(realm==Realm.LOOSE_IMMORTAL||realm.majorRank()>=Realm.TRUE_IMMORTAL.majorRank())return 160;
        return 16*(realm.majorRank()-1);
    }
    public static int radius(CultivationData data){
        int result=radius(data.getRealm());
        long highest=data.progression().highestQiLayer();
        // The qi radius can only raise the realm radius. Example: a highest layer of 600 passes
        // 14, 50, 100 and 500, which gives at least 72.
        for(int index=0;index<QI_LAYERS.length;index++)if(highest>=QI_LAYERS[index])result=Math.max(result,QI_RADII[index]);
        return result;
    }
    public static boolean rareRealm(Realm realm){return realm!=null&&realm.majorRank()>=Realm.BODY_INTEGRATION.majorRank();}
    /**
     * Example: slot 1025 is column 1, row 1, so its centre is (512, 97, 512).
     */
    public static BlockPos center(int slot){if(slot<0||slot>=MAX_SLOTS)throw new IllegalArgumentException("Dongtian slot out of range");
        return new BlockPos(slot%COLUMNS*STRIDE,FLOOR_Y+1,slot/COLUMNS*STRIDE);}
    public static boolean inside(int slot,int radius,double x,double z){BlockPos c=center(slot);
        // Tests a half-open square of side 2×radius, and a radius of zero or less is never inside.
        return radius>0&&x>=c.m_123341_()-radius&&x<c.m_123341_()+radius&&z>=c.m_123343_()-radius&&z<c.m_123343_()+radius;}
    /**
     * Rounds to the nearest slot centre, so x=300 gives floor(556/512) = 1. Positions off the grid
     * return -1.
     */
    public static int slotAt(double x,double z){int column=(int)Math.floor((x+STRIDE/2.0)/STRIDE),row=(int)Math.floor((z+STRIDE/2.0)/STRIDE);
        return column>=0&&column<COLUMNS&&row>=0&&row<COLUMNS?row*COLUMNS+column:-1;}
}
