// Stand-in for Minecraft's Item: one kind of item, built from its properties.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** The properties an item is built with. */
    public static class Properties {
        /** maxStackSize */
        int maxStackSize = 64;

        /** stacksTo */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** rarity */
        net.minecraft.world.item.Rarity rarity = net.minecraft.world.item.Rarity.COMMON;
        /** fireResistant */
        boolean fireResistant;
        /** maxDamage */
        int maxDamage;

        /** rarity */
        public Properties m_41497_(net.minecraft.world.item.Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /** fireResistant */
        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        /** durability: the item can be damaged this much and stacks to one. */
        /** food */
        net.minecraft.world.food.FoodProperties food;

        /** food: makes the item edible. */
        public Properties m_41489_(net.minecraft.world.food.FoodProperties food) {
            this.food = food;
            return this;
        }

        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }
    }

    /** use: what right-clicking with this item does; a plain item passes and leaves the stack as it was. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return use(level, player, hand);
    }

    /** use (readable name; m_7203_ comes here, so overriding either works). */
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // As in the game, a food starts being eaten when the player may eat it (else the use fails).
        if (m_41472_()) {
            if (player.m_36391_(properties.food.m_38747_())) {
                player.m_6672_(hand);
                return net.minecraft.world.InteractionResultHolder.m_19096_(player.m_21120_(hand));
            }
            return net.minecraft.world.InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        return net.minecraft.world.InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return properties.maxStackSize;
    }

    /** appendHoverText: the lines an item adds to its tooltip (a plain item adds none). */
    public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level,
            java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        appendHoverText(stack, level, tooltip, flag);
    }

    /** appendHoverText (readable name; m_7373_ comes here). */
    public void appendHoverText(ItemStack stack, net.minecraft.world.level.Level level,
            java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
    }

    /** isEnchantable: a plain item is enchantable when it stacks to one and can be damaged. */
    public boolean m_8120_(ItemStack stack) {
        return m_41459_() == 1 && stack.m_41763_();
    }

    /** getEnchantmentValue: a plain item has none. */
    public int m_6473_() {
        return 0;
    }

    /** getDescriptionId: the translation key "item.<namespace>.<path>" of the item's registry id. */
    public String m_5524_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getDescriptionId(stack): the translation key for this stack (the item's own key unless an item says so). */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getUseDuration: how many ticks the item can be used for (a plain item can't be held in use). */
    public int m_8105_(ItemStack stack) {
        // A food is eaten over 32 ticks.
        return m_41472_() ? 32 : 0;
    }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) {
        return m_41472_() ? UseAnim.EAT : UseAnim.NONE;
    }

    /** finishUsingItem: what is left once the use time has run out (a food is eaten). */
    public ItemStack m_5922_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
        if (m_41472_() && !(user instanceof net.minecraft.world.entity.player.Player player && player.m_150110_().f_35937_)) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /** releaseUsing: the user let go before the use time ran out. */
    public void m_5551_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user, int timeLeft) {
    }

    /** getName: the stack's display name, its translated description id. */
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
        return getName(stack);
    }

    /** getName (readable name; m_7626_ comes here). */
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        return net.minecraft.network.chat.Component.m_237115_(m_5671_(stack));
    }

    /** useOn: using the item on a block; a plain item passes. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        return useOn(context);
    }

    /** useOn (readable name; m_6225_ comes here). */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** interactLivingEntity: using the item on a creature; a plain item passes. */
    public net.minecraft.world.InteractionResult m_6880_(ItemStack stack, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return interactLivingEntity(stack, player, target, hand);
    }

    /** interactLivingEntity (readable name; m_6880_ comes here). */
    public net.minecraft.world.InteractionResult interactLivingEntity(ItemStack stack, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** isFoil: whether the stack glints. */
    public boolean m_5812_(ItemStack stack) {
        return isFoil(stack);
    }

    /** isFoil (readable name; m_5812_ comes here). */
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    /** getDefaultInstance: a stack of one of this item. */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** Forge: registers the client-side hooks of this item (none by default). */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
    }

    /** onUseTick: called each tick while the item is held in use (a plain item does nothing). */
    public void m_5929_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user, ItemStack stack, int remainingUseDuration) {
    }

    /** inventoryTick: called each tick for a stack in an inventory (a plain item does nothing). */
    public void m_6883_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity holder, int slot, boolean selected) {
    }

    /** getDefaultAttributeModifiers: the modifiers the item gives in a slot (a plain item gives none). */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(
            net.minecraft.world.entity.EquipmentSlot slot) {
        return com.google.common.collect.ImmutableMultimap.of();
    }

    /** Forge: the stack-aware attribute modifiers; by default the item's own. */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(
            net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        return m_7167_(slot);
    }

    /** Forge: the tag sent to clients with the stack; by default the stack's own tag. */
    public net.minecraft.nbt.CompoundTag getShareTag(ItemStack stack) {
        return stack.m_41783_();
    }

    /** Forge: called before the block's own use when the item is used on a block; PASS lets it go on. */
    public net.minecraft.world.InteractionResult onItemUseFirst(ItemStack stack, net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Forge: whether the player may drop the stack. */
    public boolean onDroppedByPlayer(ItemStack stack, net.minecraft.world.entity.player.Player player) {
        return true;
    }

    /** Forge: true stops the block from being broken with this item. */
    public boolean onBlockStartBreak(ItemStack stack, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return false;
    }

    /** Forge: true cancels the player's attack on the target. */
    public boolean onLeftClickEntity(ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) {
        return false;
    }

    /** Forge: the damage actually applied to the stack (by default the amount asked). */
    public <T extends net.minecraft.world.entity.LivingEntity> int damageItem(ItemStack stack, int amount, T entity, java.util.function.Consumer<T> onBroken) {
        return amount;
    }

    /** Forge: the armour texture of a worn stack; null means the default. */
    public String getArmorTexture(ItemStack stack, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EquipmentSlot slot, String type) {
        return null;
    }

    /** getMaxDamage: the durability set in the properties (0 when the item can't be damaged). */
    public int m_41462_() {
        return properties.maxDamage;
    }

    /** isEdible: the item has food properties. */
    public boolean m_41472_() {
        return properties.food != null;
    }

    /** getFoodProperties: the item's food, or null. */
    public net.minecraft.world.food.FoodProperties m_41473_() {
        return properties.food;
    }

    /** Forge: the food of a stack for an eater (by default the item's own). */
    public net.minecraft.world.food.FoodProperties getFoodProperties(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        return m_41473_();
    }

    /** getDescription: the item's name. */
    public net.minecraft.network.chat.Component m_41466_() {
        return net.minecraft.network.chat.Component.m_237115_(m_5524_());
    }

    /** getDescription (readable name) */
    public net.minecraft.network.chat.Component getDescription() {
        return m_41466_();
    }

    /** getMaxStackSize (readable name) */
    public int getMaxStackSize() {
        return m_41459_();
    }

    /** getRarity: the rarity set in the properties (common by default). */
    public Rarity m_41460_(ItemStack stack) {
        return properties.rarity == null ? Rarity.COMMON : properties.rarity;
    }

    /** hasCraftingRemainingItem: a plain item leaves nothing behind in a recipe. */
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return false;
    }

    /** getCraftingRemainingItem: what stays in the grid after crafting (nothing for a plain item). */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return ItemStack.f_41583_;
    }

    /** getDestroySpeed: how fast the item breaks the block (1 for a plain item). */
    public float m_8102_(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return 1.0F;
    }

    /** isCorrectToolForDrops: whether the block drops when broken with the item (a plain item is not a tool). */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return false;
    }

    /** Forge: whether the stack may be worn in the slot by the entity (armour goes in its own slot). */
    public boolean canEquip(ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.entity.Entity entity) {
        return !(this instanceof ArmorItem armor) || armor.m_40402_() == slot;
    }

    /** Forge: whether the item can do the tool action (swords can sword-dig; a plain item can do none). */
    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) {
        return this instanceof SwordItem && action == net.minecraftforge.common.ToolActions.SWORD_DIG;
    }

    /**
     * getPlayerPOVHitResult: the block the player looks at within reach (5 blocks), seeing fluids as
     * the mode says; a miss when nothing is in reach.
     */
    protected static net.minecraft.world.phys.BlockHitResult m_41435_(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.level.ClipContext.Fluid fluid) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(5.0D));
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end,
                net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }

    /** BASE_ATTACK_DAMAGE_UUID: the id of the attack-damage modifier an item gives in the main hand. */
    protected static final java.util.UUID f_41374_ = java.util.UUID.nameUUIDFromBytes("item.base_attack_damage".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /** BASE_ATTACK_SPEED_UUID: the id of the attack-speed modifier an item gives in the main hand. */
    protected static final java.util.UUID f_41375_ = java.util.UUID.nameUUIDFromBytes("item.base_attack_speed".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /** BY_BLOCK: the item form of each block, filled as block items are made. */
    public static final java.util.Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.concurrent.ConcurrentHashMap<>();

    /** hurtEnemy: called when this item strikes a living target; true when the hit counts as a use. */
    public boolean m_7579_(ItemStack stack, net.minecraft.world.entity.LivingEntity target,
                           net.minecraft.world.entity.LivingEntity attacker) {
        return false;
    }

    /** Forge's doesSneakBypassUse: whether a sneaking click with this item still reaches the block's use (no by default). */
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
                                      net.minecraft.world.entity.player.Player player) {
        return false;
    }
}
