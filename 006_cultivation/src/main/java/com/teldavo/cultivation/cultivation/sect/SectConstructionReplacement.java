/*
 * Replaces one block at a sect construction site with a desired state and keeps what was there as
 * sect stock. place checks that the chunk is loaded, that canReplace allows the old block and that
 * occupied finds nothing in the way of a solid target. It then uses pairedPart to find the other
 * half of a two-part door or plant so both halves go together. Drops are collected before the
 * swap, and after the new state is written they go into the sect's labor storage inside the
 * treasury's serialized mutation. LAST_BREAK_EFFECT limits how often break effects play in each
 * level.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.event.SectTreasuryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public final class SectConstructionReplacement {
    /**
     * Game time of the last break effect in each level; weak keys let an unloaded level fall out
     * of the map.
     */
    private static final Map<ServerLevel, Long> LAST_BREAK_EFFECT=new WeakHashMap<>();

    private SectConstructionReplacement(){}

    /** True for air or any breakable block without a block entity that is not a sect core. */
    public static boolean canReplace(BlockGetter level,BlockPos pos,BlockState actual){
        return actual.m_60795_()||!actual.m_155947_()&&!(actual.m_60734_() instanceof SectCoreBlock)&&actual.m_60800_(level,pos)>=0f;
    }

    /**
     * Dropped items and experience orbs never count as occupants, so loose drops cannot block a
     * placement.
     */
    public static boolean occupant(Entity entity){
        return entity.m_6084_()&&!entity.m_5833_()&&!(entity instanceof ItemEntity)&&!(entity instanceof ExperienceOrb);
    }

    /**
     * Only a target with a non-empty collision shape can be blocked; then any occupant overlapping
     * the block's unit box blocks it, while shapeless targets never do.
     */
    public static boolean occupied(ServerLevel level,BlockPos pos,BlockState desired){
        return !desired.m_60812_(level,pos).m_83281_()&&!level.m_6249_(null,new AABB(pos),SectConstructionReplacement::occupant).isEmpty();
    }

    @Nullable
    private static BlockPos pairedPart(ServerLevel level,BlockPos pos,BlockState actual,BlockState desired){
        if(!(actual.m_60734_() instanceof DoorBlock)&&!(actual.m_60734_() instanceof DoublePlantBlock)) return null;
        DoubleBlockHalf half=actual.m_61143_(BlockStateProperties.f_61401_);
        if(desired.m_60713_(actual.m_60734_())&&desired.m_61143_(BlockStateProperties.f_61401_)==half) return null;
        BlockPos other=half==DoubleBlockHalf.LOWER?pos.m_7494_():pos.m_7495_();
        BlockState partner=level.m_8055_(other);
        return partner.m_60713_(actual.m_60734_())&&partner.m_61143_(BlockStateProperties.f_61401_)!=half?other:null;
    }

    public static boolean place(ServerLevel level,SectSavedData data,String sect,BlockPos pos,BlockState desired,@Nullable Entity actor){
        // pos>>4 turns block x and z into chunk coordinates (x=-17 gives chunk -2); an unloaded
        // chunk fails instead of being loaded.
        if(level.m_7726_().m_7131_(pos.m_123341_()>>4,pos.m_123343_()>>4)==null) return false;
        BlockState actual=level.m_8055_(pos);
        // An already matching state counts as success with no side effects.
        if(actual==desired) return true;
        if(!canReplace(level,pos,actual)||occupied(level,pos,desired)) return false;
        BlockPos otherPos=pairedPart(level,pos,actual,desired);
        BlockState other=otherPos==null?null:level.m_8055_(otherPos);
        ArrayList<ItemStack> drops=new ArrayList<>();
        // Drops are gathered only when the drop game rule is on; if the old block is an upper half
        // with a partner, loot is taken from the partner, otherwise from any non-air old block,
        // each time with an empty tool.
        if(level.m_46469_().m_46207_(GameRules.f_46136_)){
            if(other!=null&&actual.m_61143_(BlockStateProperties.f_61401_)==DoubleBlockHalf.UPPER) drops.addAll(Block.m_49874_(other,level,otherPos,null,actor,ItemStack.f_41583_));
            else if(!actual.m_60795_()) drops.addAll(Block.m_49874_(actual,level,pos,null,actor,ItemStack.f_41583_));
        }
        // If clearing the partner fails, the target is set back to its old state so no half is
        // left alone.
        if(!level.m_7731_(pos,desired,18)) return false;
        if(otherPos!=null&&!level.m_7731_(otherPos,Blocks.f_50016_.m_49966_(),18)){
            level.m_7731_(pos,actual,18);
            return false;
        }
        // Both cleared positions lose any record of a player having placed them.
        data.forgetJourneyPlayerPlacedBlock(level,pos);
        if(otherPos!=null) data.forgetJourneyPlayerPlacedBlock(level,otherPos);
        if(!actual.m_60795_()){
            long now=level.m_46467_();
            Long previous=LAST_BREAK_EFFECT.get(level);
            // Plays at most once per three game ticks per level; a time earlier than the stored
            // one also plays and resets the throttle.
            if(previous==null||now<previous||now-previous>=3L){
                level.m_46796_(2001,pos,Block.m_49956_(actual));
                LAST_BREAK_EFFECT.put(level,now);
            }
        }
        // Each saved drop is copied and offered to the storage handlers in order until it is used
        // up; whatever remains is spilled at the block's centre.
        if(!drops.isEmpty()) SectTreasuryHandler.runSerializedAuthorityMutation(level,data,sect,()->{
            List<IItemHandler> storage=data.laborStorage(level,sect);
            for(ItemStack drop:drops){
                ItemStack rest=drop.m_41777_();
                for(IItemHandler handler:storage){
                    if(rest.m_41619_()) break;
                    rest=SectStock.insert(handler,rest,false);
                }
                if(!rest.m_41619_()) Containers.m_18992_(level,pos.m_123341_()+.5,pos.m_123342_()+.5,pos.m_123343_()+.5,rest);
            }
            return true;
        });
        // Success means the block was written, wherever the drops ended up.
        return true;
    }
}
