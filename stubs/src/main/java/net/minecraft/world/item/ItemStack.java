// Stand-in for Minecraft's ItemStack: an item with a count (and the EMPTY stack).
package net.minecraft.world.item;

import java.util.Optional;
import java.util.List;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    /** getUseAnimation: the animation the item shows while this stack is used. */
    public UseAnim m_41780_() {
        return m_41720_().m_6164_(this);
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    // The stack's NBT tag (null when it has none), saved with the item id and count.
    private net.minecraft.nbt.CompoundTag tag;

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag */
    public net.minecraft.nbt.CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public net.minecraft.nbt.CompoundTag m_41784_() {
        if (tag == null) {
            tag = new net.minecraft.nbt.CompoundTag();
        }
        return tag;
    }

    /** getOrCreateTagElement: the named child compound of the tag, made when missing */
    public net.minecraft.nbt.CompoundTag m_41698_(String key) {
        net.minecraft.nbt.CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) {
            root.m_128365_(key, new net.minecraft.nbt.CompoundTag());
        }
        return root.m_128469_(key);
    }

    /** split: takes up to the amount off this stack into a new stack */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        if (taken > 0) {
            count -= taken;
        }
        return part;
    }

    /** is(item) */
    public boolean m_150930_(Item other) {
        return !m_41619_() && item == other;
    }

    /** setTag */
    public void m_41751_(net.minecraft.nbt.CompoundTag tag) {
        this.tag = tag;
    }

    /** copy */
    public ItemStack m_41777_() {
        return m_255036_(count);
    }

    /** copyWithCount */
    public ItemStack m_255036_(int newCount) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** isSameItem: same item, tags ignored */
    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() || a.m_41619_() && b.m_41619_();
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() && b.m_41619_();
        }
        return a.item == b.item && java.util.Objects.equals(a.m_41782_() ? a.tag : null, b.m_41782_() ? b.tag : null);
    }

    /** save: writes "id" (the item's registry name), "Count" and, when present, "tag" */
    public net.minecraft.nbt.CompoundTag m_41739_(net.minecraft.nbt.CompoundTag out) {
        net.minecraft.resources.ResourceLocation id = item == null ? null
                : net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** of: reads a stack written by save; unknown items give EMPTY */
    public static ItemStack m_41712_(net.minecraft.nbt.CompoundTag in) {
        Item found = in.m_128441_("id")
                ? net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(in.m_128461_("id")))
                : null;
        if (found == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(found, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) {
            stack.tag = in.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    /** grow */
    public void m_41769_(int amount) {
        this.count += amount;
    }

    /** shrink */
    public void m_41774_(int amount) {
        this.count -= amount;
    }

    /** getMaxStackSize: the item's stack limit (64 for the empty stack). */
    public int m_41741_() {
        return item == null ? 64 : item.m_41459_();
    }

    /** is: whether the item is in the tag. */
    public boolean m_204117_(net.minecraft.tags.TagKey<Item> tag) {
        return !m_41619_() && tag.contains(item);
    }

    /** getTooltipLines: the hover name (the item adds nothing more here) */
    public List<net.minecraft.network.chat.Component> m_41651_(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.TooltipFlag flag) {
        List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        lines.add(m_41786_());
        return lines;
    }

    /** getTooltipImage: extra tooltip content (none here) */
    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> m_150921_() {
        return Optional.empty();
    }

    /** getHoverName: the display name (the item's class name here; no language files) */
    public net.minecraft.network.chat.Component m_41786_() {
        return net.minecraft.network.chat.Component.m_237113_(m_41619_() ? "Air" : m_41720_().getClass().getSimpleName());
    }

    /** matches: same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return !a.m_41619_() && !b.m_41619_() && a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    /** isDamageableItem: the stand-in items have no durability, so no stack can be damaged. */
    public boolean m_41763_() {
        return false;
    }

    /** EMPTY (readable name) */
    public static final ItemStack EMPTY = f_41583_;
}
