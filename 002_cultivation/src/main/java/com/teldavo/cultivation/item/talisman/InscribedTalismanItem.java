/*
 * A single-use, stackable talisman item whose stack tag carries an encoded talisman plan and an
 * optional explicit name. create emits a stack only when the plan compiles, while
 * createInertRecovery stores a plan tag as given. Every later read goes through
 * TalismanExecutor.prepare, and a stack that fails it shows as invalid and does nothing.
 * Right-click runs ACTIVE plans, and use on a block or a living entity runs ATTACH plans. All
 * three follow one server-side order: copy one talisman, take one from the held stack, execute on
 * the copy, put the item back on failure, and start a short cooldown on success.
 */
package com.teldavo.cultivation.item.talisman;

import com.teldavo.cultivation.client.InscribedTalismanClientExtension;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanCreationNamePolicy;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InscribedTalismanItem extends Item {
    /**
     * create and createInertRecovery look this id up again and build a stack only when the item
     * registered under it is this class.
     */
    public static final ResourceLocation REGISTRY_ID = new ResourceLocation(
        "teldavo_cultivation",
        "inscribed_talisman");
    /**
     * Tag key for the explicit name that the display name and the tooltip pass to
     * TalismanCreationNamePolicy.displayName.
     */
    private static final String TAG_EXPLICIT_NAME = "ExplicitName";

    public InscribedTalismanItem(Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new InscribedTalismanClientExtension());
    }

    public static ItemStack create(TalismanPlan plan) {
        return create(plan, "");
    }

    /**
     * Returns the empty stack for a null plan, for a plan whose compile result has no compiled
     * plan, or when the registry entry is not this item. The tag stores the plan as passed in, not
     * the compiled result.
     */
    public static ItemStack create(TalismanPlan plan, String explicitName) {
        if (plan == null) {
            return ItemStack.f_41583_;
        }
        TalismanCompileResult compileResult = TalismanCompiler.compile(plan);
        if (compileResult.compiledPlan().isEmpty()) {
            return ItemStack.f_41583_;
        }
        Item registered = ForgeRegistries.ITEMS.getValue(REGISTRY_ID);
        if (!(registered instanceof InscribedTalismanItem)) {
            return ItemStack.f_41583_;
        }
        ItemStack result = new ItemStack(registered);
        TalismanPlanCodec.write(result.m_41784_(), plan);
        result.m_41784_().m_128359_(TAG_EXPLICIT_NAME,
            TalismanCreationNamePolicy.normalizeExplicitName(explicitName));
        return result;
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        var prepared = TalismanExecutor.prepare(stack);
        if (prepared.isEmpty()) {
            return super.m_7626_(stack);
        }
        return Component.m_237110_("item.teldavo_cultivation.inscribed_talisman.named",
            TalismanCreationNamePolicy.displayName(explicitName(stack), prepared.get().plan()));
    }

    /**
     * Unlike create, this does no compiling and writes no explicit name. The result may therefore
     * fail preparation, in which case it shows as invalid and every use passes.
     */
    public static ItemStack createInertRecovery(CompoundTag encodedPlan) {
        Item registered = ForgeRegistries.ITEMS.getValue(REGISTRY_ID);
        if (!(registered instanceof InscribedTalismanItem)
            || encodedPlan == null
            || encodedPlan.m_128456_()) {
            return ItemStack.f_41583_;
        }
        ItemStack result = new ItemStack(registered);
        result.m_41784_().m_128365_("TalismanPlan", encodedPlan.m_6426_());
        return result;
    }

    /**
     * Only stacks whose compiled plan is ACTIVE do anything. The client returns early, and the
     * server consumes, executes, and then either restores the talisman or applies the cooldown.
     */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
        @NotNull Player player,
        @NotNull InteractionHand hand) {
        ItemStack source = player.m_21120_(hand);
        var prepared = TalismanExecutor.prepare(source);
        if (prepared.isEmpty() || prepared.get().compiled().useMode() != TalismanUseMode.ACTIVE) {
            return InteractionResultHolder.m_19098_(source);
        }
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(source);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The copy is taken before consuming because taking the last talisman empties the
            // source, and the copy must still hold the plan for execution and restoration; a stack
            // of 3 gives a copy of 1 and leaves 2.
            ItemStack executionCopy = oneTalismanCopy(source);
            boolean consumed = consumeBeforeExecution(serverPlayer, source);
            if (!TalismanExecutor.executeActive(serverPlayer, executionCopy)) {
                if (consumed) {
                    restoreConsumed(serverPlayer, hand, executionCopy);
                }
                // After a failed run the result wraps whatever is now in the hand, since
                // restoreConsumed may have refilled or replaced it.
                return InteractionResultHolder.m_19100_(serverPlayer.m_21120_(hand));
            }
            commitSuccessfulUse(serverPlayer);
            return InteractionResultHolder.m_19096_(source);
        }
        // A player that is not a ServerPlayer on the server side gets a failed result, and nothing
        // is consumed.
        return InteractionResultHolder.m_19100_(source);
    }

    /**
     * Use on a block applies only to ATTACH plans; the attach target is the clicked position and
     * face.
     */
    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
        Player player = context.m_43723_();
        ItemStack source = context.m_43722_();
        // Without a player there is nobody to consume from or restore to, so the use passes.
        if (player == null || !isMode(source, TalismanUseMode.ATTACH)) {
            return InteractionResult.PASS;
        }
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack executionCopy = oneTalismanCopy(source);
            boolean consumed = consumeBeforeExecution(serverPlayer, source);
            if (!TalismanExecutor.attachToBlock(serverPlayer,
                executionCopy,
                context.m_8083_(),
                context.m_43719_())) {
                if (consumed) {
                    // The hand is read from the context because this hook receives no hand
                    // parameter.
                    restoreConsumed(serverPlayer, context.m_43724_(), executionCopy);
                }
                return InteractionResult.FAIL;
            }
            commitSuccessfulUse(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }

    /**
     * Attaching to a living entity follows the same copy, consume, execute and restore order as
     * the block case, with the entity as the target.
     */
    @Override
    public @NotNull InteractionResult m_6880_(@NotNull ItemStack source,
        @NotNull Player player,
        @NotNull LivingEntity target,
        @NotNull InteractionHand hand) {
        if (!isMode(source, TalismanUseMode.ATTACH)) {
            return InteractionResult.PASS;
        }
        if (player.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack executionCopy = oneTalismanCopy(source);
            boolean consumed = consumeBeforeExecution(serverPlayer, source);
            if (!TalismanExecutor.attachToLiving(serverPlayer, executionCopy, target)) {
                if (consumed) {
                    restoreConsumed(serverPlayer, hand, executionCopy);
                }
                return InteractionResult.FAIL;
            }
            commitSuccessfulUse(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }

    /**
     * Returns true only when the stack prepares, so invalid or inert stacks get false.
     */
    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return TalismanExecutor.prepare(stack).isPresent();
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack,
        @Nullable Level level,
        @NotNull List<Component> tooltip,
        @NotNull TooltipFlag flag) {
        // After the default lines, a stack that cannot be prepared shows only the invalid warning.
        // Otherwise the name, mode, each glyph found in the catalog, the qi cost and the usage
        // notes follow, and glyph ids missing from the catalog are skipped.
        super.m_7373_(stack, level, tooltip, flag);
        var prepared = TalismanExecutor.prepare(stack);
        if (prepared.isEmpty()) {
            tooltip.add(TooltipUtils.warningLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.talisman.invalid")));
            return;
        }
        TalismanPlan plan = prepared.get().plan();
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
            "tooltip.teldavo_cultivation.talisman.authored_name",
            TalismanCreationNamePolicy.displayName(explicitName(stack), plan))));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(
            "gui.teldavo_cultivation.talisman.mode." + plan.useMode().serializedName())));
        for (ResourceLocation glyphId : plan.glyphs()) {
            TalismanGlyphCatalog.find(glyphId).ifPresent(definition -> tooltip.add(TooltipUtils.bulletLine(
                Component.m_237115_(definition.displayNameKey()))));
        }
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237110_(
            "tooltip.teldavo_cultivation.talisman.crafting_qi",
            prepared.get().compiled().qiCost())));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.talisman.single_use")
                .m_130940_(ChatFormatting.DARK_GRAY));
        if (prepared.get().compiled().useMode() == TalismanUseMode.ATTACH) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.talisman.attach_reclaim")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.talisman.stackable")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * A stack that cannot be prepared matches no mode.
     */
    private static boolean isMode(ItemStack stack, TalismanUseMode expected) {
        return TalismanExecutor.prepare(stack)
            .map(prepared -> prepared.compiled().useMode() == expected)
            .orElse(false);
    }

    /**
     * A missing tag or key yields an empty name, as does a stored name that normalization rejects
     * with IllegalArgumentException.
     */
    private static String explicitName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_EXPLICIT_NAME)) {
            return "";
        }
        try {
            return TalismanCreationNamePolicy.normalizeExplicitName(
                tag.m_128461_(TAG_EXPLICIT_NAME));
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * The copy always has a count of 1.
     */
    private static ItemStack oneTalismanCopy(ItemStack source) {
        ItemStack copy = source.m_41777_();
        copy.m_41764_(1);
        return copy;
    }

    /**
     * Returns whether one item was actually taken, so the caller restores one only then. Nothing
     * is taken when the player ability flag checked first is set or when the stack is already
     * empty. After shrinking, the inventory and open menu are marked changed.
     */
    private static boolean consumeBeforeExecution(ServerPlayer player, ItemStack source) {
        if (player.m_150110_().f_35937_) {
            return false;
        }
        if (source.m_41619_()) {
            return false;
        }
        source.m_41774_(1);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        return true;
    }

    /**
     * Puts the taken talisman back, preferring the same hand. An empty hand receives it, a
     * matching stack below its max size grows by one, and anything else goes to PlayerItemReturn.
     * For example, a stack shrunk from 3 to 2 grows back to 3.
     */
    private static void restoreConsumed(
        ServerPlayer player,
        InteractionHand hand,
        ItemStack executionCopy) {
        if (executionCopy.m_41619_()) {
            return;
        }
        ItemStack restored = oneTalismanCopy(executionCopy);
        ItemStack current = player.m_21120_(hand);
        if (current.m_41619_()) {
            player.m_21008_(hand, restored);
        } else if (ItemStack.m_150942_(current, restored)
            && current.m_41613_() < current.m_41741_()) {
            current.m_41769_(1);
        } else {
            PlayerItemReturn.deliverOrQueue(player, restored);
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    // Short item cooldown after a successful use.
    private void commitSuccessfulUse(ServerPlayer player) {
        // The 8-tick cooldown is set against this item rather than the stack, and only after
        // success, so a failed attempt can be retried at once.
        player.m_36335_().m_41524_(this, 8);
    }
}
