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
        return m_41619_() ? Items.f_41852_ : item;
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

    /** getHoverName: the display name (its custom name if it has one, else the item's name for the stack, getName) */
    public net.minecraft.network.chat.Component m_41786_() {
        if (m_41788_()) return net.minecraft.network.chat.Component.m_237113_(m_41737_("display").m_128461_("Name"));
        return m_41619_() ? net.minecraft.network.chat.Component.m_237113_("Air") : m_41720_().m_7626_(this);
    }

    /** matches: same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return !a.m_41619_() && !b.m_41619_() && a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    /** isDamageableItem: the item has durability. */
    public boolean m_41763_() {
        return !m_41619_() && item.m_41462_() > 0;
    }

    /** EMPTY (readable name) */
    public static final ItemStack EMPTY = f_41583_;

    /** getDamageValue: the wear on the stack, kept in the tag under "Damage". */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41619_() ? 0 : item.m_41462_();
    }

    /**
     * hurtAndBreak: wears the stack by the amount (as the item allows); when it is worn through,
     * onBroken runs with the entity and the stack shrinks by one.
     */
    public <T extends net.minecraft.world.entity.LivingEntity> void m_41622_(int amount, T entity, java.util.function.Consumer<T> onBroken) {
        if (!m_41763_() || amount <= 0) return;
        int applied = item.damageItem(this, amount, entity, onBroken);
        int damage = m_41773_() + Math.max(0, applied);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        } else {
            m_41721_(damage);
        }
    }

    /** getAttributeModifiers: the item's modifiers for the slot. */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_41638_(
            net.minecraft.world.entity.EquipmentSlot slot) {
        return m_41619_() ? com.google.common.collect.ImmutableMultimap.of() : item.getAttributeModifiers(slot, this);
    }

    /** isEdible */
    public boolean m_41614_() {
        return !m_41619_() && item.m_41472_();
    }

    /** Forge: the food of this stack for the eater, or null. */
    public net.minecraft.world.food.FoodProperties getFoodProperties(net.minecraft.world.entity.LivingEntity entity) {
        return m_41619_() ? null : item.getFoodProperties(this, entity);
    }

    /** finishUsingItem */
    public ItemStack m_41671_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
        return m_41619_() ? this : item.m_5922_(this, level, user);
    }

    /** use */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_41682_(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return item.m_7203_(level, player, hand);
    }

    /** getUseDuration */
    public int m_41779_() {
        return m_41619_() ? 0 : item.m_8105_(this);
    }

    /** getDestroySpeed */
    public float m_41691_(net.minecraft.world.level.block.state.BlockState state) {
        return m_41619_() ? 1.0F : item.m_8102_(this, state);
    }

    /** isCorrectToolForDrops */
    public boolean m_41735_(net.minecraft.world.level.block.state.BlockState state) {
        return !m_41619_() && item.isCorrectToolForDrops(this, state);
    }

    /** addTagElement: puts the element into the tag under the key. */
    public void m_41700_(String key, net.minecraft.nbt.Tag element) {
        m_41784_().m_128365_(key, element);
    }

    /** getTagElement: the named compound of the tag, or null. */
    public net.minecraft.nbt.CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** removeTagKey */
    public void m_41749_(String key) {
        if (tag != null) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    /** setHoverName: a custom name, kept in the tag's display compound (null clears it). */
    public ItemStack m_41714_(net.minecraft.network.chat.Component name) {
        if (name == null) {
            m_41787_();
        } else {
            m_41698_("display").m_128359_("Name", name.getString());
        }
        return this;
    }

    /** resetHoverName: drops the custom name. */
    public void m_41787_() {
        net.minecraft.nbt.CompoundTag display = m_41737_("display");
        if (display != null) {
            display.m_128473_("Name");
            if (display.m_128456_()) m_41749_("display");
        }
    }

    /** getDescriptionId */
    public String m_41778_() {
        return m_41619_() ? "block.minecraft.air" : item.m_5671_(this);
    }

    /** hasFoil */
    public boolean m_41790_() {
        return !m_41619_() && item.m_5812_(this);
    }

    /** getRarity */
    public Rarity m_41791_() {
        return m_41619_() ? Rarity.COMMON : item.m_41460_(this);
    }

    /** getTags: the item tags the item is in. */
    public java.util.stream.Stream<net.minecraft.tags.TagKey<Item>> m_204131_() {
        return m_41619_() ? java.util.stream.Stream.empty() : net.minecraft.tags.TagKey.tagsOf(item);
    }

    // Readable names used by newer callers.

    /** isEmpty */
    public boolean isEmpty() {
        return m_41619_();
    }

    /** getItem */
    public Item getItem() {
        return m_41720_();
    }

    /** getCount */
    public int getCount() {
        return m_41613_();
    }

    /** setCount */
    public void setCount(int count) {
        m_41764_(count);
    }

    /** grow */
    public void grow(int amount) {
        m_41769_(amount);
    }

    /** shrink */
    public void shrink(int amount) {
        m_41774_(amount);
    }

    /** copy */
    public ItemStack copy() {
        return m_41777_();
    }

    /** copyWithCount */
    public ItemStack copyWithCount(int count) {
        return m_255036_(count);
    }

    /** getMaxStackSize */
    public int getMaxStackSize() {
        return m_41741_();
    }

    /** hasTag */
    public boolean hasTag() {
        return m_41782_();
    }

    /** getTag */
    public net.minecraft.nbt.CompoundTag getTag() {
        return m_41783_();
    }

    /** getOrCreateTag */
    public net.minecraft.nbt.CompoundTag getOrCreateTag() {
        return m_41784_();
    }

    /** Forge: the tag sent to clients with the stack. */
    public net.minecraft.nbt.CompoundTag getShareTag() {
        return m_41619_() ? null : item.getShareTag(this);
    }

    /** getHoverName */
    public net.minecraft.network.chat.Component getHoverName() {
        return m_41786_();
    }

    /** save */
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag out) {
        return m_41739_(out);
    }

    /** Forge: the stack saved to a new tag. */
    public net.minecraft.nbt.CompoundTag serializeNBT() {
        return m_41739_(new net.minecraft.nbt.CompoundTag());
    }

    /** of */
    public static ItemStack of(net.minecraft.nbt.CompoundTag in) {
        return m_41712_(in);
    }

    /** isSameItemSameTags */
    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return m_150942_(a, b);
    }

    /** Forge: whether the stack may be worn in the slot by the entity. */
    public boolean canEquip(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.entity.Entity entity) {
        return !m_41619_() && item.canEquip(this, slot, entity);
    }

    /** Forge: whether a recipe leaves something behind for this stack. */
    public boolean hasCraftingRemainingItem() {
        return !m_41619_() && item.hasCraftingRemainingItem(this);
    }

    /** Forge: what a recipe leaves behind for this stack. */
    public ItemStack getCraftingRemainingItem() {
        return m_41619_() ? f_41583_ : item.getCraftingRemainingItem(this);
    }

    /** Forge: whether the stack's item can do the tool action. */
    public boolean canPerformAction(net.minecraftforge.common.ToolAction action) {
        return !m_41619_() && item.canPerformAction(this, action);
    }

    /** is(item) (readable name of m_150930_) */
    public boolean is(Item item) {
        return m_150930_(item);
    }

    /** hasCustomHoverName: whether the stack carries a custom name in its display compound */
    public boolean m_41788_() {
        net.minecraft.nbt.CompoundTag display = m_41737_("display");
        return display != null && display.m_128441_("Name");
    }

    /** split (readable name) */
    public ItemStack split(int amount) {
        return m_41620_(amount);
    }

    /** enchant: adds the enchantment at the level to this stack */
    public void m_41663_(net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
        java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> map =
                new java.util.LinkedHashMap<>(net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(this));
        map.put(enchantment, level);
        net.minecraft.world.item.enchantment.EnchantmentHelper.m_44865_(map, this);
    }

    /** Forge's areCapsCompatible: whether both stacks carry equal capability data (the stand-in stacks carry none) */
    public boolean areCapsCompatible(ItemStack other) {
        return true;
    }

    /** useOn: uses this stack on a block (the item decides) */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext context) {
        return m_41720_().m_6225_(context);
    }

    // Forge capabilities of the stack: the providers mods attach through AttachCapabilitiesEvent<ItemStack>,
    // gathered once, the first time the stack is asked (an empty stack has none).
    private java.util.List<net.minecraftforge.common.capabilities.ICapabilityProvider> capabilityProviders;

    /** Forge: asks each attached provider in turn. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        if (capabilityProviders == null) {
            capabilityProviders = new java.util.ArrayList<>();
            if (!m_41619_()) {
                net.minecraftforge.event.AttachCapabilitiesEvent<ItemStack> event =
                        new net.minecraftforge.event.AttachCapabilitiesEvent<>(ItemStack.class, this);
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
                capabilityProviders.addAll(event.getCapabilities().values());
            }
        }
        for (net.minecraftforge.common.capabilities.ICapabilityProvider provider : capabilityProviders) {
            net.minecraftforge.common.util.LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) {
                return found;
            }
        }
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    /** Forge: getCapability without a side. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap) {
        return getCapability(cap, null);
    }

    /** Forge's doesSneakBypassUse: an empty stack lets a sneaking click through to the block; else its item decides. */
    public boolean doesSneakBypassUse(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
                                      net.minecraft.world.entity.player.Player player) {
        return m_41619_() || m_41720_().doesSneakBypassUse(this, level, pos, player);
    }
}
