package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.weapon.DuanchenItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.tianku.BannerNatal;
import com.teldavo.cultivation.tianku.SoulBannerItem;
import com.teldavo.cultivation.tianku.YinluoSetEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Weapon-based spell damage multipliers and spell qi cost reductions.
 *
 * <p>Match rules: a weapon boosts a spell when
 * <ul>
 *   <li>the spell is a sword spell and the weapon is a sword,</li>
 *   <li>the spell element matches the weapon element via {@link SpellElement#matchingQi()}
 *       (element-less spells match pure weapons, wood-fire spells match wood or fire weapons),</li>
 *   <li>the weapon is Duanchen and the spell is on the demonic path, or</li>
 *   <li>the weapon is a soul banner and the spell matches the Yinluo set.</li>
 * </ul></p>
 */
public final class WeaponBonusHelper {

    private WeaponBonusHelper() {}

    /**
     * Spell damage multiplier from the held weapon (or the natal sword for natal sword arts),
     * the natal banner bonus and the Meng Po staff.
     */
    public static double spellDamageMultiplier(LivingEntity caster, Spell spell) {
        if (caster == null || spell == null) return 1.0;
        // Natal sword arts take the natal sword instead of the main hand. If the stack has no
        // TieredWeapon item, the weapon part is 1.0.
        ItemStack hand = spell.isNatalSwordArt()
                ? natalSwordFor(caster) : caster.m_21205_();
        // A Duanchen the caster cannot wield gives no bonus
        double bonus = hand.m_41720_() instanceof DuanchenItem && !ImmortalForce.canUse(caster, hand)
                ? 1.0 : stackSpellMultiplier(hand, spell);
        double bannerBonus = BannerNatal.spellBonus(caster, spell);
        // When a natal banner bonus applies, the held soul banner's own multiplier is dropped
        if (bannerBonus > 0 && hand.m_41720_() instanceof SoulBannerItem) bonus = 1.0;
        if (spell.isNatalSwordArt()) return bonus + bannerBonus;       // Natal sword arts ignore the Meng Po staff
        // Otherwise the better of the held weapon and the Meng Po staff applies
        return Math.max(bonus, stackSpellMultiplier(MengPoStaffRules.equipped(caster), spell)) + bannerBonus;
    }

    /** Spell multiplier granted by a single weapon stack. */
    private static double stackSpellMultiplier(ItemStack hand, Spell spell) {
        if (hand.m_41720_() instanceof TieredWeapon tw) {
            boolean sword = spell.isSwordSpell() && tw.isSwordWeapon();
            boolean match = matchesElement(spell.element(), tw.element());
            // Duanchen boosts demonic-path spells
            boolean duanchen = tw instanceof DuanchenItem && spell.hasPath(SpellPath.DEMONIC_PATH);
            // Soul banner boosts spells matched by the Yinluo set
            boolean banner = tw instanceof SoulBannerItem
                    && YinluoSetEffects.matches(spell);
            // Any one matching rule grants the weapon's full percentage once. Several matches do
            // not add up.
            boolean apply = sword || match || duanchen || banner;
            if (!apply) return 1.0;
            // spellBonusPct 25 gives a multiplier of 1.25.
            return 1.0 + tw.spellBonusPct(hand) / 100.0;
        }
        return 1.0;
    }

    // === Spell qi cost ===
    /** Qi cost multiplier from the largest reduction among both hands and the Meng Po staff. */
    public static double spellQiCostMultiplier(LivingEntity caster) {
        int pct = spellQiCostReductionPct(caster);
        // Zero or negative reductions mean no change. A reduction of 30 gives 0.7, and 100 or more
        // is clamped to 0.0, so the cost is free.
        if (pct <= 0) return 1.0;
        return Math.max(0.0, 1.0 - pct / 100.0);
    }

    /** Qi cost reduction (%): the maximum of main hand, off hand and Meng Po staff, not stacked. */
    public static int spellQiCostReductionPct(LivingEntity caster) {
        if (caster == null) return 0;
        int mainHand = spellQiCostReductionPct(caster.m_21205_());
        int offHand = spellQiCostReductionPct(caster.m_21206_());
        // The best source wins, without adding. Main 20, off hand 30 and staff 10 give 30.
        return Math.max(Math.max(mainHand, offHand),
                spellQiCostReductionPct(MengPoStaffRules.equipped(caster)));
    }

    private static int spellQiCostReductionPct(ItemStack s) {
        if (s == null || s.m_41619_()) return 0;
        if (s.m_41720_() instanceof TieredWeapon tw) {
            // Negative weapon values are clamped to 0, so a weapon can never raise the cost.
            return Math.max(0, tw.spellQiCostReductionPct(s));
        }
        return 0;
    }

    // === Natal sword ===
    /** Natal sword of the entity, or an empty stack if it has none. */
    public static ItemStack natalSwordFor(LivingEntity caster) {
        // Maids keep their natal treasure in their own cultivation data
        MaidCultivationState maid = MaidCultivationAccess.find(caster);
        // Maids are checked before players and use their own data instead of the player
        // capability.
        if (maid != null) return maid.data().getNatalTreasure();
        if (caster instanceof Player p) {
            return CultivationCapability.get(p)
                    .map(CultivationData::getNatalTreasure)
                    .orElse(ItemStack.f_41583_);
        }
        // Wandering cultivators resolve their sword from the NPC rules
        if (caster instanceof WanderingCultivatorEntity npc) {
            return NatalSwordNpcRules.resolveSword(npc);
        }
        // Any other entity has no natal sword and gets the empty stack.
        return ItemStack.f_41583_;
    }

    /** Whether the spell element matches the weapon element. */
    private static boolean matchesElement(SpellElement spellEl, QiElement weaponEl) {
        if (spellEl == null || weaponEl == null) return false;
        if (spellEl == SpellElement.NONE) {
            // Element-less spells match pure weapons
            return weaponEl == QiElement.PURE;
        }
        // Wood-fire spells match both wood and fire weapons
        if (spellEl == SpellElement.WOOD_FIRE) {
            return weaponEl == QiElement.WOOD || weaponEl == QiElement.FIRE;
        }
        QiElement match = spellEl.matchingQi();
        // An element with no matching qi never matches any weapon.
        return match != null && match == weaponEl;
    }
}
