/*
 * Builds, validates and uses spell-book stacks whose NBT holds a custom spell definition, a schema
 * version, a creator name and an icon model-data value. create writes all four tags and then
 * rereads the stack through readDefinition, so a book that cannot round-trip comes back empty.
 * Every other path (display name, the boolean override, use and tooltip) goes through
 * readDefinition, which rejects a wrong schema, wrong tag types or a bad creator name. Using the
 * book on the server asks CustomSpellMutationService to learn the definition, and the stack
 * changes only on a LEARNED result. normalizeCreatorName is the single rule for creator names,
 * both when writing and when reading.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellIconResolver;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellMutationService;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphElement;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Server-generated item whose exact authored tree is stored in NBT. */
public final class CustomSpellBookItem extends Item {
    /**
     * create looks the item up by this id and returns empty if whatever is registered here is not
     * a CustomSpellBookItem.
     */
    public static final ResourceLocation REGISTRY_ID =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "custom_spell_book");
    /**
     * Limit in chars on the trimmed creator name, checked both at creation and on every read.
     */
    public static final int MAX_CREATOR_NAME_LENGTH = 16;
    /**
     * Only stacks carrying exactly this value are read, so a higher or lower schema makes the book
     * inert.
     */
    private static final int CURRENT_ITEM_SCHEMA = 1;
    private static final String TAG_ITEM_SCHEMA = "ItemSchemaVersion";
    private static final String TAG_DEFINITION = "Definition";
    private static final String TAG_CREATOR_NAME = "CreatorName";
    private static final String TAG_CUSTOM_MODEL_DATA = "CustomModelData";

    public CustomSpellBookItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Creates a schema-bearing personal spell-book item from server-normalized definition state.
     * Returns empty for null/corrupt definitions or an invalid creator stamp.
     */
    public static ItemStack create(CustomSpellDefinition definition, String creatorName) {
        // Every failure here returns the empty constant f_41583_ rather than throwing.
        if (definition == null) return ItemStack.f_41583_;
        final String safeCreatorName;
        try {
            // The stored name is the trimmed one, so " ab " is written as "ab"; an invalid name
            // turns into an empty result.
            safeCreatorName = normalizeCreatorName(creatorName);
        } catch (IllegalArgumentException ignored) {
            return ItemStack.f_41583_;
        }
        Item registered = ForgeRegistries.ITEMS.getValue(REGISTRY_ID);
        if (!(registered instanceof CustomSpellBookItem)) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(registered);
        CompoundTag root = stack.m_41784_();
        root.m_128405_(TAG_ITEM_SCHEMA, CURRENT_ITEM_SCHEMA);
        root.m_128365_(TAG_DEFINITION, CustomSpellBook.encodeDefinition(definition));
        root.m_128359_(TAG_CREATOR_NAME, safeCreatorName);
        // Icon value comes from the primary manifestation glyph's element, or 0 when there is
        // none.
        root.m_128405_(TAG_CUSTOM_MODEL_DATA, modelDataFor(definition));
        // Round-trip check: if the encoded definition does not decode, or readDefinition rejects
        // anything else, the caller gets empty instead of an unusable book.
        return readDefinition(stack).isPresent() ? stack : ItemStack.f_41583_;
    }

    /**
     * Derives the custom-model-data icon value from the element of the definition's primary
     * manifestation glyph; 0 when there is none.
     */
    public static int modelDataFor(CustomSpellDefinition definition) {
        return CustomSpellIconResolver.primaryManifestation(definition)
                .map(glyph -> modelDataFor(glyph.element())).orElse(0);
    }

    /** Maps an element to its custom-model-data value; 0 for null. */
    public static int modelDataFor(TalismanGlyphElement element) {
        // METAL through LIGHTNING map to 1 to 7 in order, NONE to 8, SPACE to 9 and TIME to 10;
        // because this switch expression covers every constant, a new enum constant fails to
        // compile until it gets a case.
        if (element == null) return 0;
        return switch (element) {
            case NONE -> 8;
            case METAL -> 1;
            case WOOD -> 2;
            case WATER -> 3;
            case FIRE -> 4;
            case EARTH -> 5;
            case ICE -> 6;
            case LIGHTNING -> 7;
            case SPACE -> 9;
            case TIME -> 10;
        };
    }

    /**
     * Reads and re-normalizes both spell-book layers. Missing/future schemas, a malformed definition,
     * or an empty/oversized creator stamp make the item inert (empty).
     */
    public static Optional<CustomSpellDefinition> readDefinition(ItemStack stack) {
        // Null stacks and stacks of any other item type are rejected before any tag is touched.
        if (stack == null || !(stack.m_41720_() instanceof CustomSpellBookItem)) return Optional.empty();
        CompoundTag root = stack.m_41783_();
        // Tag type ids: 3 = int, 10 = compound, 8 = string.
        if (root == null
                || !root.m_128425_(TAG_ITEM_SCHEMA, 3)
                || root.m_128451_(TAG_ITEM_SCHEMA) != CURRENT_ITEM_SCHEMA
                || !root.m_128425_(TAG_DEFINITION, 10)
                || !root.m_128425_(TAG_CREATOR_NAME, 8)) {
            return Optional.empty();
        }
        try {
            // Only validates; the normalized value is discarded, and readCreatorName later returns
            // the stored string as it is.
            normalizeCreatorName(root.m_128461_(TAG_CREATOR_NAME));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        // Whether the definition itself is accepted, and how it is re-normalized, is decided by
        // CustomSpellBook.decodeDefinition.
        return CustomSpellBook.decodeDefinition(root.m_128469_(TAG_DEFINITION));
    }

    /** Immutable creator stamp; empty when the item is corrupt or future-schema. */
    public static Optional<String> readCreatorName(ItemStack stack) {
        // The name is read only after full validation, so the tag is known to exist and hold a
        // string of the right kind.
        return readDefinition(stack).isEmpty()
                ? Optional.empty()
                : Optional.of(stack.m_41783_().m_128461_(TAG_CREATOR_NAME));
    }

    @Override
    @NotNull
    public Component m_7626_(@NotNull ItemStack stack) {
        // Readable books show the definition's display name inside a translated template;
        // unreadable ones fall back to the base item name.
        return readDefinition(stack)
                .map(definition -> (Component) Component.m_237110_(
                        "item.teldavo_cultivation.custom_spell_book.named",
                        definition.displayName()))
                .orElseGet(() -> super.m_7626_(stack));
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // True exactly when readDefinition succeeds.
        return readDefinition(stack).isPresent();
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(
            @NotNull Level level,
            @NotNull Player player,
            @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Nothing happens on the client; reading and learning run only on the server.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.m_19098_(stack);
        CustomSpellDefinition definition = readDefinition(stack).orElse(null);
        // Invalid book: red status message, the m_36335_ call with 10, and the stack left
        // unchanged.
        if (definition == null) {
            serverPlayer.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.custom_spell_book.invalid")
                    .m_130940_(ChatFormatting.RED), true);
            serverPlayer.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19096_(stack);
        }
        // The result alone decides what happens to the book: any outcome other than LEARNED keeps
        // it and plays no sound.
        CultivationData.CustomSpellLearnResult result =
                CustomSpellMutationService.learn(serverPlayer, definition);
        if (result == CultivationData.CustomSpellLearnResult.LEARNED) {
            level.m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
            // The book is consumed only once learned; creative mode keeps it.
            if (!serverPlayer.m_150110_().f_35937_) stack.m_41774_(1);
        }
        // Runs for every readable book, whatever the learn result was.
        serverPlayer.m_36335_().m_41524_(this, 10);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(
            @NotNull ItemStack stack,
            @Nullable Level level,
            @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        // Base lines come first, then either a single warning or the full description.
        super.m_7373_(stack, level, tooltip, flag);
        CustomSpellDefinition definition = readDefinition(stack).orElse(null);
        if (definition == null) {
            tooltip.add(TooltipUtils.warningLine(Component.m_237115_(
                    "tooltip.teldavo_cultivation.custom_spell_book.invalid")));
            return;
        }
        // Mode line shows the translated use mode, gold for ACTIVE and aqua for any other mode.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.custom_spell_book.kind",
                Component.m_237115_("gui.teldavo_cultivation.talisman.mode."
                        + definition.useMode().serializedName()))
                .m_130940_(definition.useMode() == TalismanUseMode.ACTIVE
                        ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.custom_spell_book.section_plan");
        // Glyph ids missing from TalismanGlyphCatalog are skipped silently, so the list can be
        // shorter than the plan.
        for (ResourceLocation glyphId : definition.plan().glyphs()) {
            TalismanGlyphCatalog.find(glyphId).ifPresent(glyph ->
                    tooltip.add(TooltipUtils.bulletLine(
                            Component.m_237115_(glyph.displayNameKey()))));
        }
        // Creation cost is derived from the compiled definition's qi cost through
        // SpellBalanceTable.
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.custom_spell_book.creation_qi",
                SpellBalanceTable.customSpellCreationQiCost(definition.compile().qiCost()))));
        readCreatorName(stack).ifPresent(name -> tooltip.add(TooltipUtils.descriptionLine(
                Component.m_237110_("tooltip.teldavo_cultivation.custom_spell_book.creator", name))));
        // Only passive spells show a cast cost, taken from the same compiled qi cost.
        if (definition.useMode() == TalismanUseMode.PASSIVE) {
            tooltip.add(TooltipUtils.hintLine(Component.m_237110_(
                    "tooltip.teldavo_cultivation.custom_spell.passive_equipped",
                    SpellBalanceTable.customSpellCastQiCost(definition.compile().qiCost()))));
        }
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.custom_spell_book.use_hint")));
    }

    /**
     * Examples: null becomes "" and throws; "  abc  " returns "abc"; 17 chars after trimming
     * throws; any ISO control char such as a tab inside the name throws. Callers turn the
     * exception into an empty result.
     */
    private static String normalizeCreatorName(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.isEmpty() || normalized.length() > MAX_CREATOR_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid custom-spell creator name length");
        }
        for (int index = 0; index < normalized.length(); index++) {
            if (Character.isISOControl(normalized.charAt(index))) {
                throw new IllegalArgumentException("Invalid custom-spell creator name");
            }
        }
        return normalized;
    }
}
