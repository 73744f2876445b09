/*
 * Spawn egg for WANDERING_CULTIVATOR that builds the entity by hand when used on a block on the
 * server, so that it can pass a forcedDifuReaper flag as spawn data during m_6518_. It snapshots
 * the name reservation keys after that step and releases them if the level refuses to add the
 * entity. Using it in the air does nothing, and the tooltip adds one effect line.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Set;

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

/**
 * Spawn egg that places a wandering cultivator finalized with the {@code forcedDifuReaper} flag.
 * If the entity cannot be added to the world, its provisional name reservations are released.
 */
public class DifuReaperSpawnEggItem extends ForgeSpawnEggItem {
    public DifuReaperSpawnEggItem(int bgColor, int hlColor, Item.Properties props) {
        super(ModEntities.WANDERING_CULTIVATOR, bgColor, hlColor, props);
    }

    @Override
    @NotNull
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // The client gets m_19078_(true); a server-side level that is not a ServerLevel gets
        // m_19078_(false) and spawns nothing.
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // The entity goes in the block next to the clicked face, centred with +0.5 on x and z,
        // with a random yaw from 0 to 360 and pitch 0.
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        WanderingCultivatorEntity entity = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(serverLevel);
        // If entity creation returns null, the egg is kept.
        if (entity == null) return InteractionResult.FAIL;
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                serverLevel.m_213780_().m_188501_() * 360f, 0f);
        // Extra data passed to m_6518_ with the SPAWN_EGG spawn type.
        CompoundTag forcedData = new CompoundTag();
        forcedData.m_128379_("forcedDifuReaper", true);
        entity.m_6518_(serverLevel, serverLevel.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, forcedData);
        // The snapshot is taken after m_6518_ and before the add attempt, so a failed add releases
        // exactly these keys.
        Set<String> provisionalNameKeys = CultivatorNameSavedData.reservationKeysSnapshot(entity);
        entity.m_21530_();

        // On a failed add, reservations are released, the entity is discarded unless m_213877_
        // says it already was, and the egg is kept.
        if (!serverLevel.m_7967_(entity)) {
            CultivatorNameSavedData.get(serverLevel)
                    .releaseProvisionalReservations(serverLevel.m_7654_(), provisionalNameKeys);
            if (!entity.m_213877_()) entity.m_146870_();
            return InteractionResult.FAIL;
        }
        Player player = context.m_43723_();
        // The egg is used up only after a successful add, and not when there is no player or the
        // player's f_35937_ flag is set.
        if (player != null && !player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(
            @NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        // Using it in the air returns m_19098_ with the stack unchanged, so the base egg's in-air
        // path never runs.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.statsLine(
                Component.m_237115_("tooltip.teldavo_cultivation.spawn_egg_soul_reaper")));
    }
}
