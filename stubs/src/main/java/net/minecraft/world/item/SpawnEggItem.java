// Stand-in for Minecraft's SpawnEggItem: an item that spawns a creature where it is used.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }

    /** getType: the entity type the egg spawns (none for a plain egg here) */
    public EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag tag) {
        return null;
    }

    /**
     * useOn: on the server, the egg's creature is made in the clicked block when it has no collision shape, else beside
     * the clicked face, at the block's centre; a mob is finalized with the SPAWN_EGG reason, and the egg is used up.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.m_43722_();
        BlockPos clicked = context.m_8083_();
        BlockState state = level.m_8055_(clicked);
        BlockPos pos = state.m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_121945_(context.m_43719_());
        EntityType<?> type = m_43228_(stack.m_41783_());
        Entity entity = type == null ? null : type.m_20615_(server);
        if (entity == null) {
            return InteractionResult.CONSUME;
        }
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, server.m_213780_().m_188501_() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.f_20885_ = mob.m_146908_();
            mob.f_20883_ = mob.m_146908_();
            mob.m_6518_(server, server.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, null);
        }
        if (server.m_7967_(entity)) {
            stack.m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}
