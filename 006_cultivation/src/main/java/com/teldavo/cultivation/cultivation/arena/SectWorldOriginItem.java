/*
 * An arena or tower item that a sneaking player binds to their sect's management core by using it
 * on the core block. useOn screens the click on both sides and hands the server side to link. link
 * checks membership and core identity through SectSavedData, then writes SectId, SectName and Kind
 * into the stack's tag. sect, sectName, the display name and the tooltip all read those tag
 * entries back. sect reports a link only while the stored Kind matches the item's own kind.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.google.gson.JsonParseException;
import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.cultivation.sect.SectCoreService;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class SectWorldOriginItem extends Item {
    public enum Kind { ARENA, TOWER }
    /**
     * Fixed per item instance; it picks the tooltip hints and is written to the tag as Kind, which
     * sect compares against.
     */
    private final Kind kind;

    public SectWorldOriginItem(Kind kind) {
        // Every origin item stacks to one and shows as rare.
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    public static boolean isOrigin(ItemStack stack) {
        return stack.m_41720_() instanceof SectWorldOriginItem;
    }

    public static boolean isArena(ItemStack stack) {
        return stack.m_41720_() instanceof SectWorldOriginItem item && item.kind == Kind.ARENA;
    }

    /**
     * Returns the linked sect id, or an empty string when the stack is not an origin item, has no
     * tag, or its Kind entry differs from this item's kind. For example, a tower item whose tag
     * says ARENA reads as unlinked.
     */
    public static String sect(ItemStack stack) {
        if (!(stack.m_41720_() instanceof SectWorldOriginItem item) || !stack.m_41782_()) {
            return "";
        }

        CompoundTag tag = stack.m_41783_();
        return tag.m_128461_("Kind").equals(item.kind.name()) ? tag.m_128461_("SectId") : "";
    }

    /**
     * Malformed SectName JSON yields the "unknown" text, while a stack with no tag or a null parse
     * result falls through to "unlinked".
     */
    public static Component sectName(ItemStack stack) {
        if (stack.m_41782_()) {
            try {
                MutableComponent parsed = Component.Serializer.m_130701_(
                        stack.m_41783_().m_128461_("SectName"));
                if (parsed != null) {
                    return parsed;
                }
            } catch (JsonParseException | IllegalArgumentException ex) {
                return text("unknown");
            }
        }
        return text("unlinked");
    }

    /**
     * Every key gets the arena274 prefix, so link results such as "linked" double as translation
     * keys.
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.m_237110_("arena274." + key, args);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A linked stack uses the item's description id plus ".linked", with the sect name as
        // argument; an unlinked one keeps the normal name.
        return sect(stack).isEmpty()
                ? super.m_7626_(stack)
                : Component.m_237110_(m_5524_() + ".linked", sectName(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Towers get two extra lines after the shared ones, and the link hint appears only while
        // sect reports no link.
        lines.add(text(kind == Kind.ARENA ? "arena_hint" : "tower_hint").m_130940_(ChatFormatting.GRAY));
        lines.add(text("owner", sectName(stack)).m_130940_(ChatFormatting.AQUA));
        if (sect(stack).isEmpty()) {
            lines.add(text("link_hint").m_130940_(ChatFormatting.GRAY));
        }
        if (kind == Kind.TOWER) {
            lines.add(text("tower_members").m_130940_(ChatFormatting.GRAY));
            lines.add(text("tower_officers").m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // A click without sneaking returns PASS and is left to other handlers.
        if (player == null || !player.m_6144_()) {
            return InteractionResult.PASS;
        }

        BlockPos pos = context.m_8083_();
        // On the server, a click in a chunk that ChunkResidency does not report as resident fails
        // before the block state is read.
        if (context.m_43725_() instanceof ServerLevel level
                && !ChunkResidency.isResident(level, pos)) {
            return InteractionResult.FAIL;
        }
        var state = context.m_43725_().m_8055_(pos);
        if (!state.m_60713_(ModBlocks.SECT_CORE.get())) {
            return InteractionResult.PASS;
        }
        // The core is two blocks tall; always link against its lower half.
        if (state.m_61143_(SectCoreBlock.UPPER)) {
            pos = pos.m_7495_();
        }

        // The client reports success without further checks, so only the server runs link and
        // shows its result.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }

        String result = link(serverPlayer, pos, context.m_43722_());
        // The result key is shown as an action-bar message, and CONSUME is returned only for
        // "linked".
        player.m_5661_(text(result), true);
        return result.equals("linked") ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * Returns a status key instead of throwing: "invalid_core", "not_member", "other_sect" or
     * "linked". Only "linked" changes the stack, plays a sound and spawns particles. A stack of
     * another item, a non-sneaking or spectating player, or a core that SectCoreService rejects
     * never reaches saved data.
     */
    public String link(ServerPlayer player, BlockPos pos, ItemStack stack) {
        if (stack.m_41720_() != this
                || !player.m_6144_()
                || player.m_5833_()
                || !SectCoreService.valid(player, pos)) {
            return "invalid_core";
        }

        SectSavedData saved = SectSavedData.get(player.m_284548_());
        String id = saved.constructionSect(player);
        // The player's construction sect must exist, have the player's current level as its home
        // dimension, and have exactly this position as its management core.
        if (id.isEmpty() || !saved.isSectHomeDimension(id, player.m_284548_()) || !pos.equals(saved.managementCorePos(id))) {
            return "not_member";
        }

        CompoundTag tag = stack.m_41784_();
        // A stack that already carries a SectId may only be relinked to the same sect. Because
        // sect also compares Kind, a stack whose SectId matches but whose Kind differs is still
        // refused as another sect.
        if (tag.m_128441_("SectId") && (!id.equals(sect(stack)) || !tag.m_128461_("SectId").equals(id))) {
            return "other_sect";
        }

        // The snapshot read at this core must name the same sect id, or the core counts as
        // invalid.
        CompoundTag snapshot = saved.managementCoreSnapshot(player, pos);
        if (!id.equals(snapshot.m_128461_("Id"))) {
            return "invalid_core";
        }

        // Writing Kind together with SectId is what makes sect report the link. Relinking to the
        // same sect rewrites the name from the current snapshot as component JSON.
        tag.m_128359_("SectId", id);
        tag.m_128359_("SectName", Component.Serializer.m_130703_(SectNameGenerator.display(snapshot.m_128461_("Name"))));
        tag.m_128359_("Kind", kind.name());
        player.m_284548_().m_5594_(null, pos, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.7F, 1F);
        player.m_284548_().m_8767_(ParticleTypes.f_123809_, pos.m_123341_() + 0.5,
                pos.m_123342_() + 1.5, pos.m_123343_() + 0.5, 16, 0.35, 0.35, 0.35, 0.02);
        return "linked";
    }
}
