package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The formation compass: sneak-use on a formation core plate locks the compass to that plate,
 * then use on a formation flag links the flag to the locked plate.
 */
public class FormationCompassItem extends Item {
    /** Packed position of the locked plate in the stack's tag. */
    public static final String TAG_CORE = "LockedCore";
    /** Dimension id of the locked plate. */
    public static final String TAG_DIMENSION = "LockedDimension";

    public FormationCompassItem(Item.Properties properties) {
        super(properties);
    }

    /** A sneaking click still reaches the plate's or portal's use, which locks the compass there. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level, BlockPos pos, Player player) {
        return true;
    }

    /** Locks the compass to this plate and tells the player. */
    public static void lockCore(ItemStack stack, Level level, BlockPos pos, Player player,
                                FormationCorePlateBlockEntity core) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128356_(TAG_CORE, pos.m_121878_());
        tag.m_128359_(TAG_DIMENSION, level.m_46472_().m_135782_().toString());
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.formation_compass.locked",
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_130940_(ChatFormatting.GOLD), true);
    }

    /** The locked plate's position, or null when the compass is not locked in this level. */
    @Nullable
    public static BlockPos lockedCore(ItemStack stack, Level level) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_CORE)) return null;
        if (!level.m_46472_().m_135782_().toString().equals(tag.m_128461_(TAG_DIMENSION))) return null;
        return BlockPos.m_122022_(tag.m_128454_(TAG_CORE));
    }

    /** Links the flag at {@code flagPos} to the locked plate; returns the plate's answer. */
    public static FormationCorePlateBlockEntity.LinkFlagResult tryLinkFlag(ItemStack stack, Level level, BlockPos flagPos,
                                                                           Player player, FormationFlagBlock flag) {
        BlockPos corePos = lockedCore(stack, level);
        if (corePos == null || !(level.m_7702_(corePos) instanceof FormationCorePlateBlockEntity core)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.formation_compass.no_core")
                    .m_130940_(ChatFormatting.RED), true);
            return FormationCorePlateBlockEntity.LinkFlagResult.NOT_A_FLAG;
        }
        FormationCorePlateBlockEntity.LinkFlagResult result = core.linkFlag(flagPos, flag);
        String key = "message.teldavo_cultivation.formation_compass.link." + result.name().toLowerCase(java.util.Locale.ROOT);
        player.m_5661_(Component.m_237115_(key).m_130940_(
                result == FormationCorePlateBlockEntity.LinkFlagResult.SUCCESS ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        return result;
    }
}
