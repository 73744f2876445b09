/*
 * Earth-element treasure shield that adds attack damage while held in the main hand. On the
 * server, using it either starts its Unbreakable Shield Bastion ability through
 * ActiveTreasureUseHelper or, when shields are already orbiting, dismisses them. A static
 * per-player map of last-use ticks, shared by every instance, ignores any use that arrives within
 * six ticks of the previous one. The tooltip lists identity, description, shield stats, ability
 * values, cast cost and usage hints.
 */
package com.teldavo.cultivation.item.equipment;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SetTreasureShieldItem extends ShieldItem implements TieredWeapon, ActiveTreasureEquipment {
    /**
     * A constant id for the main-hand attack modifier, shared by every instance of this item.
     */
    private static final UUID ATTACK_DAMAGE_UUID = UUID.fromString("59811bc4-eed0-45d5-8ff6-4acd80946ca0");

    private static final String DISMISSED_MESSAGE_KEY =
            "message.teldavo_cultivation.treasure.shield_dismissed";

    /**
     * Built once in the constructor and returned only for the main-hand slot.
     */
    private final Multimap<Attribute, AttributeModifier> modifiers;
    private final ItemTier tier;
    private final double attackDamageBonus;
    private final int spellBonusPct;

    /**
     * The defaults are HIGH tier, 896 durability, +5.0 attack damage and a 20 percent spell bonus.
     */
    public SetTreasureShieldItem() {
        this(ItemTier.HIGH, 896, 5.0D, 20);
    }

    public SetTreasureShieldItem(ItemTier tier, int durability, double attackDamageBonus, int spellBonusPct) {
        // Stacks are limited to one, durability is set, and rarity follows the tier through
        // ArtifactTierScaling.
        this(tier, new Item.Properties().m_41487_(1).m_41503_(durability)
                .m_41497_(ArtifactTierScaling.rarity(tier)).m_41486_(), attackDamageBonus, spellBonusPct);
    }

    private SetTreasureShieldItem(ItemTier tier, Item.Properties properties, double attackDamageBonus, int spellBonusPct) {
        super(properties);
        this.tier = tier;
        this.attackDamageBonus = attackDamageBonus;
        this.spellBonusPct = spellBonusPct;
        // The modifier adds attackDamageBonus to attack damage as a flat ADDITION, for example
        // +5.0 with the defaults.
        modifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(ATTACK_DAMAGE_UUID,
                        "Unbreakable shield strike", attackDamageBonus, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override public ItemTier tier() { return tier; }
    @Override public QiElement element() { return QiElement.EARTH; }
    @Override public double equipmentAttackDamage() { return attackDamageBonus; }
    @Override public int spellBonusPct() { return spellBonusPct; }
    @Override public TreasureAbility activeAbility() { return TreasureAbility.UNBREAKABLE_SHIELD_BASTION; }
    /**
     * The shield has no left-click ability.
     */
    @Override public TreasureAbility leftClickAbility() { return null; }

    @Override @NotNull public Multimap<Attribute, AttributeModifier> m_7167_(@NotNull EquipmentSlot slot) {
        // Other slots fall through to ShieldItem's own modifiers.
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.m_7167_(slot);
    }

    /** Last server game time at which each player used this shield. */
    private static final Map<UUID, Long> LAST_USE_TICK = new ConcurrentHashMap<>();

    /** Uses arriving within this many ticks of the previous one are ignored. */
    private static final int HELD_REENTRY_GAP_TICKS = 6;

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client, or in a level that is not a ServerLevel, it returns at once with the
        // stack and does nothing.
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) return InteractionResultHolder.m_19096_(stack);
        long now = serverLevel.m_7654_().m_129783_().m_46467_();
        // The tick is stored even when the use is then ignored, so a held use keeps pushing the
        // window forward. For example, with a previous use at 100, a use at 104 is ignored (4 <=
        // 6) and stored, while a use at 111 goes through.
        Long previous = LAST_USE_TICK.put(player.m_20148_(), now);
        if (previous != null && now - previous <= HELD_REENTRY_GAP_TICKS) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // The number of shields orbiting the player decides between dismissing and activating.
        int orbiting = UnbreakableShieldOrbitHandler.remainingShields(player);
        if (orbiting > 0) {
            // Shields already orbiting: using the item again dismisses them.
            if (!UnbreakableShieldOrbitHandler.dismiss(serverLevel, player)) {
                // If dismiss reports failure, no message is sent and the use ends there.
                return InteractionResultHolder.m_19100_(stack);
            }
            // The player gets a message with the stack's name as its argument.
            player.m_5661_(Component.m_237110_(DISMISSED_MESSAGE_KEY,
                    new Object[]{stack.m_41786_()}), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        // With no shields orbiting, activation is handed to the shared treasure helper.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                  @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The tooltip lines are added in a fixed order: identity, item description, shield stats,
        // ability values, cast cost, then the use and recall hints.
        tooltip.add(TooltipUtils.treasureIdentityLine(tier, element()));
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".tooltip"));
        TreasureStatTooltips.appendShieldEquipment(tooltip, this);
        TreasureStatTooltips.append(tooltip, TreasureAbility.UNBREAKABLE_SHIELD_BASTION, tier);
        TreasureStatTooltips.appendCastCost(tooltip, TreasureAbility.UNBREAKABLE_SHIELD_BASTION);
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.treasure.use_hint"));
        tooltip.add(Component.m_237115_("item.teldavo_cultivation.unbreakable_shield.recall_hint"));
    }
}
