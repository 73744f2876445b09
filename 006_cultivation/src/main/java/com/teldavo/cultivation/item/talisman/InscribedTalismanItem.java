/*
 * Implements a single-use talisman item whose behaviour comes from a talisman plan stored in the
 * stack's NBT. The static factories compile or copy a plan into a new stack, and every instance
 * method first runs TalismanExecutor.prepare to decide whether the stack is usable. The air-use,
 * block-use and entity-use paths share one sequence: check the use mode, return success on the
 * client, then on the server copy one talisman, remove it from the hand, run the executor, give it
 * back on failure, and apply a cooldown on success. The name, enchant glint and tooltip are also
 * derived from the prepared plan.
 */
package com.teldavo.cultivation.item.talisman;

import com.teldavo.cultivation.client.InscribedTalismanClientExtension;
import com.teldavo.cultivation.cultivation.beast.JiangshiInteraction;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanCreationNamePolicy;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.transport.TransportPortalBlock;
import com.teldavo.cultivation.transport.TransportTalismanBinding;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Optional;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InscribedTalismanItem extends Item {
    /**
     * Used with the Forge item registry in both factories, so each one can check that the
     * looked-up item really is an InscribedTalismanItem before building a stack.
     */
    public static final ResourceLocation REGISTRY_ID = new ResourceLocation(
            "teldavo_cultivation",
            "inscribed_talisman"
    );
    /**
     * NBT key for the name typed when the talisman was made; it is stored normalized and
     * normalized again whenever it is read back.
     */
    private static final String TAG_EXPLICIT_NAME = "ExplicitName";

    public InscribedTalismanItem(Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new InscribedTalismanClientExtension());
    }

    /**
     * Uses an empty explicit name, so the display name comes from TalismanCreationNamePolicy and
     * the plan alone.
     */
    public static ItemStack create(TalismanPlan plan) {
        return create(plan, "");
    }

    /**
     * Returns EMPTY for a null plan, a plan whose compiled form is empty, or a chosen item that is
     * not an InscribedTalismanItem. A plan whose only glyph is BEAST_STORAGE becomes a
     * BEAST_TALISMAN stack, while BEAST_STORAGE plus any other glyph becomes the generic inscribed
     * talisman.
     */
    public static ItemStack create(TalismanPlan plan, String explicitName) {
        if (plan == null) return ItemStack.EMPTY;
        TalismanCompileResult compiled = TalismanCompiler.compile(plan);
        if (compiled.compiledPlan().isEmpty()) return ItemStack.EMPTY;
        Item item = plan.glyphs().size() == 1
                && plan.glyphs().contains(TalismanGlyphCatalog.BEAST_STORAGE)
                ? ModItems.BEAST_TALISMAN.get()
                : ForgeRegistries.ITEMS.getValue(REGISTRY_ID);
        if (!(item instanceof InscribedTalismanItem)) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        TalismanPlanCodec.write(stack.getOrCreateTag(), plan);
        stack.getOrCreateTag().putString(
                TAG_EXPLICIT_NAME,
                TalismanCreationNamePolicy.normalizeExplicitName(explicitName)
        );
        return stack;
    }

    @Override
    public @NotNull Component getName(@NotNull ItemStack stack) {
        Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepare(stack);
        if (prepared.isEmpty()) return super.getName(stack);
        return Component.translatable(
                "item.teldavo_cultivation.inscribed_talisman.named",
                TalismanCreationNamePolicy.displayName(
                        explicitName(stack),
                        prepared.get().plan()
                )
        );
    }

    /**
     * Puts a copy of a raw plan tag under "TalismanPlan" without compiling it or storing a name.
     * Whether the result is usable is left to TalismanExecutor.prepare at use time. The copy keeps
     * the new stack from sharing the caller's tag.
     */
    public static ItemStack createInertRecovery(CompoundTag plan) {
        Item item = ForgeRegistries.ITEMS.getValue(REGISTRY_ID);
        if (!(item instanceof InscribedTalismanItem) || plan == null || plan.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        stack.getOrCreateTag().put("TalismanPlan", plan.copy());
        return stack;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(
            @NotNull Level level,
            @NotNull Player player,
            @NotNull InteractionHand hand
    ) {
        ItemStack stack = player.getItemInHand(hand);
        Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepare(stack);
        // Only ACTIVE talismans act on air use; other modes and stacks that fail to prepare pass,
        // so the game can try other handling.
        if (prepared.isEmpty()
                || prepared.get().compiled().useMode() != TalismanUseMode.ACTIVE) {
            return InteractionResultHolder.pass(stack);
        }
        // The client only reports success for the hand swing, and all consumption and execution
        // happens on the server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        if (player instanceof ServerPlayer serverPlayer) {
            // The copy is taken before shrinking, because a hand holding exactly one talisman
            // becomes empty after the shrink, and the executor and restore step both need the full
            // tagged item. For example, a hand of 3 drops to 2, and on failure it returns to 3.
            ItemStack executed = oneTalismanCopy(stack);
            boolean consumed = consumeBeforeExecution(serverPlayer, stack);
            if (!TalismanExecutor.executeActive(serverPlayer, executed)) {
                if (consumed) restoreConsumed(serverPlayer, hand, executed);
                // Re-reads the hand because restoreConsumed may have placed a new stack into an
                // emptied hand, and returning the old reference would report an empty stack.
                return InteractionResultHolder.fail(serverPlayer.getItemInHand(hand));
            }
            commitSuccessfulUse(serverPlayer);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        // The portal check runs before any mode or validity check, so any inscribed talisman, even
        // one that does not prepare, forwards the click to the portal's own use handler with a hit
        // result rebuilt from the context.
        if (state.getBlock() instanceof TransportPortalBlock portal) {
            return portal.use(
                    state,
                    context.getLevel(),
                    context.getClickedPos(),
                    context.getPlayer(),
                    context.getHand(),
                    new BlockHitResult(
                            context.getClickLocation(),
                            context.getClickedFace(),
                            context.getClickedPos(),
                            context.isInside()
                    )
            );
        }
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // Block attachment needs a player to take the talisman from, and only ATTACH-mode
        // talismans take part.
        if (player == null || !isMode(stack, TalismanUseMode.ATTACH)) {
            return InteractionResult.PASS;
        }
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack executed = oneTalismanCopy(stack);
            boolean consumed = consumeBeforeExecution(serverPlayer, stack);
            // The executor receives the clicked position and face so it can attach the talisman to
            // that block side.
            if (!TalismanExecutor.attachToBlock(
                    serverPlayer,
                    executed,
                    context.getClickedPos(),
                    context.getClickedFace()
            )) {
                if (consumed) restoreConsumed(serverPlayer, context.getHand(), executed);
                return InteractionResult.FAIL;
            }
            commitSuccessfulUse(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }

    @Override
    public @NotNull InteractionResult interactLivingEntity(
            @NotNull ItemStack stack,
            @NotNull Player player,
            @NotNull LivingEntity entity,
            @NotNull InteractionHand hand
    ) {
        // Stacks matched by JiangshiInteraction.specialPaper stop here with FAIL, before the mode
        // check and before anything is consumed.
        if (JiangshiInteraction.specialPaper(stack)) return InteractionResult.FAIL;
        if (!isMode(stack, TalismanUseMode.ATTACH)) return InteractionResult.PASS;
        if (player.level().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack executed = oneTalismanCopy(stack);
            boolean consumed = consumeBeforeExecution(serverPlayer, stack);
            if (!TalismanExecutor.attachToLiving(serverPlayer, executed, entity)) {
                if (consumed) restoreConsumed(serverPlayer, hand, executed);
                return InteractionResult.FAIL;
            }
            commitSuccessfulUse(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }

    @Override
    public boolean isFoil(@NotNull ItemStack stack) {
        // Glints for any stack whose plan prepares, whatever its use mode.
        return TalismanExecutor.prepare(stack).isPresent();
    }

    @Override
    public void appendHoverText(
            @NotNull ItemStack stack,
            @Nullable Level level,
            @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag
    ) {
        super.appendHoverText(stack, level, tooltip, flag);
        Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepare(stack);
        // A stack that does not prepare shows only the invalid warning after the default lines.
        if (prepared.isEmpty()) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.translatable("tooltip.teldavo_cultivation.talisman.invalid")
            ));
            return;
        }
        TalismanPlan plan = prepared.get().plan();
        tooltip.add(TooltipUtils.statsLine(Component.translatable(
                "tooltip.teldavo_cultivation.talisman.authored_name",
                TalismanCreationNamePolicy.displayName(
                        explicitName(stack),
                        plan
                )
        )));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // The mode line's key is built from the plan's own use mode, while the attach-reclaim hint
        // further down checks the compiled use mode.
        tooltip.add(TooltipUtils.descriptionLine(Component.translatable(
                "gui.teldavo_cultivation.talisman.mode."
                        + plan.useMode().serializedName()
        )));
        // Glyph IDs unknown to TalismanGlyphCatalog add no line. A BOUND_TELEPORT glyph shows the
        // binding text derived from the plan instead of its generic name.
        for (ResourceLocation glyphId : plan.glyphs()) {
            TalismanGlyphCatalog.find(glyphId).ifPresent(definition ->
                    tooltip.add(TooltipUtils.bulletLine(
                            glyphId.equals(TalismanGlyphCatalog.BOUND_TELEPORT)
                                    ? TransportTalismanBinding.tooltip(plan)
                                    : Component.translatable(definition.displayNameKey())
                    )));
        }
        // The qi figure shown is the compiled result's qiCost.
        tooltip.add(TooltipUtils.descriptionLine(Component.translatable(
                "tooltip.teldavo_cultivation.talisman.crafting_qi",
                prepared.get().compiled().qiCost()
        )));
        tooltip.add(Component.translatable("tooltip.teldavo_cultivation.talisman.single_use")
                .withStyle(ChatFormatting.DARK_GRAY));
        if (prepared.get().compiled().useMode() == TalismanUseMode.ATTACH) {
            tooltip.add(Component.translatable(
                    "tooltip.teldavo_cultivation.talisman.attach_reclaim"
            ).withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable(
                "tooltip.teldavo_cultivation.talisman.stackable"
        ).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Returns false when the stack does not prepare, so invalid talismans never match any mode.
     */
    private static boolean isMode(ItemStack stack, TalismanUseMode mode) {
        return TalismanExecutor.prepare(stack)
                .map(prepared -> prepared.compiled().useMode() == mode)
                .orElse(false);
    }

    /**
     * Returns "" when there is no tag or no name key. An IllegalArgumentException from
     * normalization also yields "", so a bad stored name cannot break name or tooltip rendering.
     */
    private static String explicitName(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        if (tag == null || !tag.contains(TAG_EXPLICIT_NAME)) return "";
        try {
            return TalismanCreationNamePolicy.normalizeExplicitName(
                    tag.getString(TAG_EXPLICIT_NAME)
            );
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * A count-1 copy keeps the original tags, so it behaves as the same talisman when executed or
     * restored.
     */
    private static ItemStack oneTalismanCopy(ItemStack stack) {
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }
    private static boolean consumeBeforeExecution(
            ServerPlayer player,
            ItemStack stack
    ) {
        // Creative players (instabuild) lose nothing, and the false result tells the caller there
        // is nothing to restore on failure.
        if (player.getAbilities().instabuild) return false;
        if (stack.isEmpty()) return false;
        stack.shrink(1);
        // Marks the inventory changed and broadcasts the menu, so the client sees the reduced
        // count before execution runs.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    private static void restoreConsumed(
            ServerPlayer player,
            InteractionHand hand,
            ItemStack stored
    ) {
        // Gives back one talisman. An empty hand gets the copy directly. A hand holding the same
        // item with equal tags and room for more grows by one. Anything else, such as a full stack
        // of 64 or a different item swapped in, goes through PlayerItemReturn.deliverOrQueue.
        if (stored.isEmpty()) return;
        ItemStack restored = oneTalismanCopy(stored);
        ItemStack current = player.getItemInHand(hand);
        if (current.isEmpty()) {
            player.setItemInHand(hand, restored);
        } else if (ItemStack.isSameItemSameTags(current, restored)
                && current.getCount() < current.getMaxStackSize()) {
            current.grow(1);
        } else {
            PlayerItemReturn.deliverOrQueue(player, restored);
        }
        // Syncs the inventory again so the client sees the returned talisman.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    private void commitSuccessfulUse(ServerPlayer player) {
        // Only successful uses add the cooldown, which is 8 ticks on this item, while failed
        // attempts leave the player free to try again at once.
        player.getCooldowns().addCooldown(this, 8);
    }
}
