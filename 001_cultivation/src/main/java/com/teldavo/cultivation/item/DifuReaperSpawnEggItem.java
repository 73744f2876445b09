/*
 * Spawn egg that, when used on a block, builds a WanderingCultivatorEntity by hand and spawns it
 * beside that block. Before adding the entity, it passes m_6518_ a tag with forcedDifuReaper set
 * to true. All spawning happens only on a ServerLevel, and the egg is used up only after the
 * entity is successfully added. Use in the air spawns nothing, and the tooltip appends an effect
 * section after the parent's lines.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeSpawnEggItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Spawn egg for Difu Reaper encounters. */
public class DifuReaperSpawnEggItem extends ForgeSpawnEggItem {

    public DifuReaperSpawnEggItem(int bgColor, int hlColor, Item.Properties props) {
        // The parent receives the WANDERING_CULTIVATOR supplier. The reaper variant comes only
        // from the tag set in m_6225_.
        super(ModEntities.WANDERING_CULTIVATOR, bgColor, hlColor, props);
    }

    @Override
    @NotNull
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // The client side, or any level that is not a ServerLevel, returns early, and m_19078_
        // receives the f_46443_ flag.
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }

        BlockPos spawnPos = context.m_8083_().m_121945_(context.m_43719_());
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(serverLevel);
        // If m_20615_ returns null, the result is FAIL and the egg is not used up.
        if (reaper == null) return InteractionResult.FAIL;
        // Adding 0.5 to x and z centres the entity on the block. The yaw is a random fraction
        // times 360 and the pitch is 0.
        reaper.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D,
                serverLevel.m_213780_().m_188501_() * 360f, 0f);
        // The tag reaches m_6518_ as its last argument, with SPAWN_EGG as the spawn type.
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("forcedDifuReaper", true);
        reaper.m_6518_(serverLevel, serverLevel.m_6436_(spawnPos),
                MobSpawnType.SPAWN_EGG, null, tag);
        reaper.m_21530_();
        // When m_7967_ returns false, the stack is left untouched and FAIL is returned.
        if (!serverLevel.m_7967_(reaper)) {
            return InteractionResult.FAIL;
        }

        Player player = context.m_43723_();
        // The egg is used up only when there is a player whose f_35937_ is false; a null player
        // leaves the stack as is.
        if (player != null && !player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                     @NotNull InteractionHand hand) {
        // Use in the air returns the held stack through m_19098_ without spawning anything.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // The parent's tooltip lines come first, then the effect section.
        super.m_7373_(stack, level, tooltip, flag);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.statsLine(
                Component.m_237115_("tooltip.teldavo_cultivation.spawn_egg_soul_reaper")));
    }
}
