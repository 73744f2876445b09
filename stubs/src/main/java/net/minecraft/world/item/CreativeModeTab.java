// Stand-in for Minecraft's CreativeModeTab: one tab of the creative inventory.
package net.minecraft.world.item;

public class CreativeModeTab {
    private final net.minecraft.network.chat.Component title;
    private final java.util.function.Supplier<ItemStack> icon;
    private final DisplayItemsGenerator displayItems;
    private final java.util.List<net.minecraft.resources.ResourceLocation> tabsBefore;
    private final java.util.List<net.minecraft.resources.ResourceLocation> tabsAfter;

    private CreativeModeTab(Builder builder) {
        this.title = builder.title;
        this.icon = builder.icon;
        this.displayItems = builder.displayItems;
        this.tabsBefore = java.util.List.copyOf(builder.tabsBefore);
        this.tabsAfter = java.util.List.copyOf(builder.tabsAfter);
    }

    /** Forge: a builder for a mod's tab. */
    public static Builder builder() {
        return new Builder();
    }

    /** Host use: the stacks the tab lists, in order (its display generator run once). */
    public java.util.List<ItemStack> displayItems() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        if (displayItems != null) {
            displayItems.accept(new ItemDisplayParameters(), (stack, visibility) -> out.add(stack));
        }
        return out;
    }

    /** Who sees a listed stack: the tab, the search tab, or both. */
    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    /** What the display generator is given (the enabled features and permissions; nothing here). */
    public static class ItemDisplayParameters {
    }

    /** Where a tab's display generator puts its stacks. */
    @FunctionalInterface
    public interface Output {
        /** accept(stack, visibility) */
        void m_246267_(ItemStack stack, TabVisibility visibility);

        /** accept(stack): the stack, shown in the tab and in search. */
        default void m_246342_(ItemStack stack) {
            m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        /** accept(item): one of the item, shown in the tab and in search. */
        default void m_246326_(net.minecraft.world.level.ItemLike item) {
            m_246267_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    /** Fills a tab with its stacks. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Builds a tab. */
    public static class Builder {
        private net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component.m_237119_();
        private java.util.function.Supplier<ItemStack> icon;
        private DisplayItemsGenerator displayItems;
        private final java.util.List<net.minecraft.resources.ResourceLocation> tabsBefore = new java.util.ArrayList<>();
        private final java.util.List<net.minecraft.resources.ResourceLocation> tabsAfter = new java.util.ArrayList<>();

        /** title */
        public Builder m_257941_(net.minecraft.network.chat.Component title) {
            this.title = title;
            return this;
        }

        /** icon */
        public Builder m_257737_(java.util.function.Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator displayItems) {
            this.displayItems = displayItems;
            return this;
        }

        /** Forge: the tabs this one comes after. */
        public Builder withTabsBefore(net.minecraft.resources.ResourceLocation... tabs) {
            tabsBefore.addAll(java.util.Arrays.asList(tabs));
            return this;
        }

        /** Forge: the tabs this one comes before. */
        public Builder withTabsAfter(net.minecraft.resources.ResourceLocation... tabs) {
            tabsAfter.addAll(java.util.Arrays.asList(tabs));
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
