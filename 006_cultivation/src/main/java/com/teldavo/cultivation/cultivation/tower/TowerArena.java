/*
 * Builds a 65 by 65 arena, 18 blocks tall, around a center. local maps a flat placement index to a
 * relative position, and state gives the block for each relative position. The floor is an octagon
 * made from a square of radius 29 clipped by a diamond, with patterned floor rings, eight pillars
 * and a gate at the exit spot.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TowerArena {
    public static final int RADIUS = 32;
    public static final int MIN_Y = 77;
    public static final int HEIGHT = 18;
    public static final int SIZE = 65 * 65 * HEIGHT;
    private TowerArena() {}
    /**
     * The index runs X first, then Z, then Y in layers of 4225. For example, index 4290 gives x
     * 0-32 = -32, y 77+1 = 78 and z 66%65-32 = -31.
     */
    public static BlockPos local(int index) { return new BlockPos(index % 65 - RADIUS, MIN_Y + index / 4225, (index / 65) % 65 - RADIUS); }
    public static BlockPos arrival(BlockPos center) { return new BlockPos(center.m_123341_(), 80, center.m_123343_() - 20); }
    public static BlockPos exit(BlockPos center) { return new BlockPos(center.m_123341_(), 80, center.m_123343_() - 25); }
    /**
     * A position is inside when max(|x|,|z|) is at most 29 and |x|+|z| is at most 48. The gate at
     * (0,80,-25) matches exit(). Pillars stand at (±20,±20), (0,±28) and (±28,0), up to y 86.
     */
    public static BlockState state(BlockPos p) { int x=p.m_123341_(),z=p.m_123343_(),y=p.m_123342_(); int a=Math.abs(x),b=Math.abs(z),r=Math.max(a,b),sum=a+b; boolean inside=r<=29 && sum<=48; boolean edge=inside&&(r==29||sum>=47); if(!inside) return Blocks.f_50016_.m_49966_(); if(y<79) return Blocks.f_152589_.m_49966_(); if(y==79) return (edge||r==22||sum==35)?Blocks.f_50379_.m_49966_():(((a==b&&r<16)||r<3)?Blocks.f_50737_.m_49966_():((x+z&3)==0?Blocks.f_50387_.m_49966_():Blocks.f_50222_.m_49966_())); if(x==0&&z==-25&&y==80) return ModBlocks.DEMON_TOWER_GATE.get().m_49966_(); boolean pillar=((a==20&&b==20)||(a==0&&b==28)||(a==28&&b==0)); if(pillar&&y<=86) return (y==86?Blocks.f_50386_: y==80||y==85?Blocks.f_50225_:Blocks.f_152555_).m_49966_(); if(edge&&y==80) return Blocks.f_152592_.m_49966_(); return Blocks.f_50016_.m_49966_(); }
}
