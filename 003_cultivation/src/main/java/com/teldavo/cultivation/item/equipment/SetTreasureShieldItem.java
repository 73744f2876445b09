/*
 * Defines a shield treasure whose tier, attack bonus and spell bonus are fixed when it is
 * constructed and are read back through the TieredWeapon and ActiveTreasureEquipment accessors.
 * Holding it in the main hand adds an attack damage modifier that is built once in the
 * constructor. On the server, using it first drops rapid repeats from the same player. It then
 * either dismisses the orbiting shields tracked by UnbreakableShieldOrbitHandler or, when none
 * remain, hands the use to ActiveTreasureUseHelper. The tooltip takes its stat rows from the
 * ItemStack overloads in TreasureStatTooltips.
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
     * Constant UUID, so every instance builds its damage modifier with the same identity.
     */
    private static final UUID ATTACK_DAMAGE_UUID = UUID.fromString("59811bc4-eed0-45d5-8ff6-4acd80946ca0");
    private static final String DISMISSED_MESSAGE_KEY = "message.teldavo_cultivation.treasure.shield_dismissed";

    private final Multimap<Attribute, AttributeModifier> modifiers;
    private final ItemTier tier;
    private final double attackDamageBonus;
    private final int spellBonusPct;

    public SetTreasureShieldItem() {
        // Default configuration: HIGH tier, 896 durability, +5.0 attack damage and a spell bonus
        // of 20.
        this(ItemTier.HIGH, 896, 5.0D, 20);
    }

    public SetTreasureShieldItem(ItemTier tier, int durability, double attackDamageBonus, int spellBonusPct) {
        // The durability and the rarity that ArtifactTierScaling derives from the tier go into the
        // properties chain before the private constructor runs.
        this(tier, new Item.Properties().m_41487_(1).m_41503_(durability).m_41497_(ArtifactTierScaling.rarity(tier)).m_41486_(), attackDamageBonus, spellBonusPct);
    }

    private SetTreasureShieldItem(ItemTier tier, Item.Properties properties, double attackDamageBonus, int spellBonusPct) {
        super(properties);
        this.tier = tier;
        this.attackDamageBonus = attackDamageBonus;
        this.spellBonusPct = spellBonusPct;
        // The map is immutable and built once, so the attack bonus is fixed here; with the default
        // constructor the main hand gets an ADDITION of 5.0.
        modifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(
                        ATTACK_DAMAGE_UUID,
                        "Unbreakable shield strike",
                        attackDamageBonus,
                        AttributeModifier.Operation.ADDITION
                ))
                .build();
    }

    @Override
    public ItemTier tier() {
        return tier;
    }

    @Override
    public QiElement element() {
        return QiElement.EARTH;
    }

    @Override
    public double equipmentAttackDamage() {
        return attackDamageBonus;
    }

    @Override
    public int spellBonusPct() {
        return spellBonusPct;
    }

    @Override
    public TreasureAbility activeAbility() {
        return TreasureAbility.UNBREAKABLE_SHIELD_BASTION;
    }

    @Override
    public TreasureAbility leftClickAbility() {
        // This item has no left-click ability, so callers receive null.
        return null;
    }

    @Override
    @NotNull
    public Multimap<Attribute, AttributeModifier> m_7167_(@NotNull EquipmentSlot slot) {
        // Only the main hand carries the bonus; every other slot falls back to the parent's
        // modifiers.
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.m_7167_(slot);
    }

    /**
     * Upper bound on the tick gap; because the check uses <=, a repeat exactly 6 ticks later is
     * still ignored.
     */
    private static final int HELD_REENTRY_GAP_TICKS = 6;
    /**
     * Shared by every instance of this class and keyed by player UUID; ConcurrentHashMap permits
     * access from more than one thread.
     */
    private static final Map<UUID, Long> LAST_USE_TICK = new ConcurrentHashMap<>();

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResultHolder.m_19096_(stack);
        }

        // Ignore a repeated use by the same player within a few ticks of the previous one.
        long now = serverLevel.m_7654_().m_129783_().m_46467_();
        // put stores the new tick before the check, so even an ignored use refreshes the stamp:
        // uses at ticks 100, 105, 110 and 117 act, ignore, ignore, then act.
        Long previous = LAST_USE_TICK.put(player.m_20148_(), now);
        if (previous != null && now - previous <= HELD_REENTRY_GAP_TICKS) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // While any shields remain, using the item recalls them instead of casting again; a failed
        // dismiss returns the same result as an ignored repeat and sends no message.
        if (UnbreakableShieldOrbitHandler.remainingShields(player) > 0) {
            if (!UnbreakableShieldOrbitHandler.dismiss(serverLevel, player)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            player.m_5661_(Component.m_237110_(DISMISSED_MESSAGE_KEY, stack.m_41786_()), true);
            return InteractionResultHolder.m_19090_(stack);
        }

        // Reached only when no shields remain; the use is delegated to ActiveTreasureUseHelper
        // with this item passed as the equipment.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Rows come in a fixed order: identity, description key, shield equipment stats, bastion
        // stats, cast cost, then the two hint keys. The stat and cost rows use the stack
        // overloads, so their values come from the stack rather than the bare tier.
        tooltip.add(TooltipUtils.treasureIdentityLine(tier, element()));
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".tooltip"));
        TreasureStatTooltips.appendShieldEquipment(tooltip, this, stack);
        TreasureStatTooltips.append(tooltip, TreasureAbility.UNBREAKABLE_SHIELD_BASTION, stack);
        TreasureStatTooltips.appendCastCost(tooltip, TreasureAbility.UNBREAKABLE_SHIELD_BASTION, stack);
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.treasure.use_hint"));
        tooltip.add(Component.m_237115_("item.teldavo_cultivation.unbreakable_shield.recall_hint"));
    }
}
