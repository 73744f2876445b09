package com.teldavo.cultivation.util;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.AttributeGrowth;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDaoBonusHelper;
import com.teldavo.cultivation.cultivation.GoldenCoreDaoBonusHelper;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.companion.HarmonyArts;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.LingyunSetEffects;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.WeaponBonusHelper;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.tianku.YinluoSetEffects;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Spell damage scaling. A spell's base damage is multiplied by its caster's damage multiplier:
 * the realm damage factor times three buckets (see {@link SpellBalanceTable#bucket}):
 * <ul>
 *   <li>aptitude: spirit root (or bloodline resonance) and physique for the spell's element, technique element factor,
 *       innate origin, relic accessories, Yinluo technique set, harmony arts;</li>
 *   <li>cultivation: spell power points, foundation dao, golden core, loose-immortal level,
 *       weapon, blood path modifiers;</li>
 *   <li>status: low-health blood art, Blood Flame Raiment;</li>
 * </ul>
 * then armour-set factors, realm pressure, Wu rules and the server's global spell damage
 * multiplier. Cultivator NPCs use the same shape with their own realm, root, physique and
 * technique; other casters only get the realm factor and the global multiplier.
 */
public final class SpellScalingHelper {
    private SpellScalingHelper() {
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 1.0D;
    }

    private static QiElement qiOf(Spell spell) {
        QiElement qi = spell == null || spell.element() == null ? null : spell.element().matchingQi();
        return qi == null ? QiElement.PURE : qi;
    }

    private static boolean fiveElementChaosArt(CultivationData data) {
        return data.getRealm().ordinal() >= Realm.NASCENT_SOUL.ordinal()
                && data.getEquippedTechniqueIds().contains(Technique.FIVE_ELEMENT_CHAOS_ART.id());
    }

    private static double cultivationBucket(Player player, CultivationData data, Spell spell, boolean withWeapon) {
        return SpellBalanceTable.bucket(
                AttributeGrowth.spellMultiplier(ZhenyuanBonusHelper.totalSpellPower(data)),
                FoundationDaoBonusHelper.spellDamageMultiplier(data.getFoundationDao(), spell, data.getRace()),
                GoldenCoreDaoBonusHelper.spellDamageMultiplier(data.getGoldenCoreDao(), spell, data.getRace()),
                LooseImmortalBonusHelper.spellDamageMultiplierForLevel(data.getLooseImmortalTribulations()),
                withWeapon ? WeaponBonusHelper.spellDamageMultiplier(player, spell) : 1.0D,
                BloodPathModifierHelper.damageMultiplier(player, spell));
    }

    /** The spirit root's factor, or the bloodline resonance for a rootless demon or half-demon. */
    private static double rootFactor(CultivationData data, QiElement element, boolean chaosArt) {
        if (SpiritRootBonusHelper.usesBloodlineResonance(data)) {
            return SpiritRootBonusHelper.bloodlineElementMultiplier(data, element);
        }
        return SpiritRootBonusHelper.spellElementMultiplier(data.getSpiritRoot(), data.getPhysique(), element, chaosArt);
    }

    /** A player's spell damage multiplier (without the server's global multiplier). */
    public static double playerDamageMultiplier(Player player, Spell spell) {
        CultivationData data = player == null ? null : CultivationCapability.get(player).orElse(null);
        if (data == null || spell == null) return 1.0D;
        QiElement qi = qiOf(spell);
        Technique.Bonus bonus = data.getAggregatedTechniqueBonus();
        boolean chaosArt = fiveElementChaosArt(data);
        double spirit = rootFactor(data, qi, chaosArt);
        double technique = bonus.spellMultFor(qi);
        if (spell == Spell.BUDDHA_FIRE_LOTUS) {
            // Counts as both wood and fire: each factor is the mean of the two elements.
            spirit = (rootFactor(data, QiElement.WOOD, chaosArt) + rootFactor(data, QiElement.FIRE, chaosArt)) / 2.0D;
            technique = (bonus.spellMultFor(QiElement.WOOD) + bonus.spellMultFor(QiElement.FIRE)) / 2.0D;
        }
        spirit *= PhysiqueBonusHelper.spellDamageMultiplier(data.getPhysique(), spell);
        double aptitude = SpellBalanceTable.bucket(
                spirit,
                technique,
                InnateOriginRules.spellMultiplier(player, spell),
                RelicAccessoryRules.spellMultiplier(player, spell),
                YinluoSetEffects.techniqueMultiplier(player, spell),
                HarmonyArts.damageMultiplier(player, spell));
        double cultivation = cultivationBucket(player, data, spell, true);
        double status = SpellBalanceTable.bucket(
                BloodCultivationArtHandler.lowHealthSpellOffenseMultiplier(player, spell),
                BloodFlameRaimentHandler.spellDamageMultiplier(player));
        double result = SpellBalanceTable.realmDamageFactor(
                data.getRealm(), data.getQiLayer(), data.getLooseImmortalTribulations())
                * SpellBalanceTable.combineBuckets(aptitude, cultivation, status)
                * AdvancedArmorSetEffectService.linghuSpellMultiplier(player, spell)
                * LingyunSetEffects.spellMultiplier(player, spell)
                * YinluoSetEffects.spellMultiplier(player, spell)
                * RealmPressureHandler.outgoingDamageMultiplier(player)
                * WuCultivationRules.outgoingSpellMultiplier(player);
        // The player's spell damage slider scales the bonus over 1 (a factor below 1 keeps its
        // full strength); the own Myriad domain's +10% on blood spells and an active Dharma Body's
        // +30% (its game test) stand outside it.
        double domain = BloodPathModifierHelper.activeDomainDamageMultiplier(player, spell);
        double own = result / domain;
        double scale = data.bonusCategoryScale(com.teldavo.cultivation.cultivation.CultivationBonusCategory.SPELL_DAMAGE);
        double dharma = player instanceof net.minecraft.server.level.ServerPlayer server
                ? com.teldavo.cultivation.event.DharmaBodyManifestationHandler.spellDamageMultiplier(server) : 1.0D;
        return finite((own >= 1.0D ? 1.0D + scale * (own - 1.0D) : own) * domain * dharma);
    }

    /** The technique factor of an NPC's spell (its aggregated technique bonus for the element). */
    public static double npcTechniqueMultiplierForGameTest(WanderingCultivatorEntity npc, Spell spell) {
        return npc == null ? 1.0D : finite(npc.getAggregatedTechniqueBonus().spellMultFor(qiOf(spell)));
    }

    /**
     * The root and physique factor of an NPC for an element; a demon or half-demon NPC without a
     * root resonates with its bloodline instead.
     */
    public static double npcSpellElementMultiplierForGameTest(WanderingCultivatorEntity npc, QiElement element) {
        if (npc == null) return 1.0D;
        QiElement qi = element == null ? QiElement.PURE : element;
        boolean rootless = npc.getSpiritRoot() == null || npc.getSpiritRoot() == SpiritRoot.NONE;
        if (rootless && npc.bloodline() != null
                && SpiritRootBonusHelper.bloodlineResonanceRoot(npc.bloodline()) != SpiritRoot.NONE) {
            return finite(SpiritRootBonusHelper.bloodlineElementMultiplier(npc.race(), npc.bloodline(), qi));
        }
        return finite(SpiritRootBonusHelper.spellElementMultiplier(npc.getSpiritRoot(), npc.getPhysique(), qi, false));
    }

    /** A cultivator NPC's spell damage multiplier (without the server's global multiplier). */
    public static double npcDamageMultiplier(WanderingCultivatorEntity npc, Spell spell) {
        if (npc == null || spell == null) return 1.0D;
        double spirit = npcSpellElementMultiplierForGameTest(npc, qiOf(spell))
                * PhysiqueBonusHelper.spellDamageMultiplier(npc.getPhysique(), spell);
        double aptitude = SpellBalanceTable.bucket(
                spirit,
                npcTechniqueMultiplierForGameTest(npc, spell),
                InnateOriginRules.spellMultiplier(npc, spell),
                RelicAccessoryRules.spellMultiplier(npc, spell));
        double cultivation = SpellBalanceTable.bucket(
                FoundationDaoBonusHelper.spellDamageMultiplier(npc.getFoundationDao(), spell, npc.race()),
                GoldenCoreDaoBonusHelper.spellDamageMultiplier(npc.getGoldenCoreDao(), spell, npc.race()),
                LooseImmortalBonusHelper.spellDamageMultiplierForLevel(npc.getLooseImmortalTribulations()),
                WeaponBonusHelper.spellDamageMultiplier(npc, spell),
                BloodPathModifierHelper.damageMultiplier(npc, spell));
        double result = SpellBalanceTable.realmDamageFactor(npc)
                * SpellBalanceTable.combineBuckets(aptitude, cultivation)
                * RealmPressureHandler.outgoingDamageMultiplier(npc)
                * WuCultivationRules.outgoingSpellMultiplier(npc)
                * com.teldavo.cultivation.event.DharmaBodyManifestationHandler.spellDamageMultiplier(npc);
        return finite(result);
    }

    /** The damage multiplier of any caster, including the server's global spell damage multiplier. */
    public static double damageMultiplier(@Nullable LivingEntity caster, Spell spell) {
        double mult;
        if (caster instanceof Player player) {
            mult = playerDamageMultiplier(player, spell);
        } else if (caster instanceof WanderingCultivatorEntity npc) {
            mult = npcDamageMultiplier(npc, spell);
        } else if (caster != null) {
            mult = finite(SpellBalanceTable.realmDamageFactor(caster));
        } else {
            mult = 1.0D;
        }
        return finite(mult * ModCommonConfig.spellDamageGlobalMultiplier());
    }

    public static double scaledDamageDouble(@Nullable LivingEntity caster, Spell spell, double baseDamage) {
        return baseDamage * damageMultiplier(caster, spell);
    }

    public static float scaledDamageFloat(@Nullable LivingEntity caster, Spell spell, float baseDamage) {
        return (float) scaledDamageDouble(caster, spell, baseDamage);
    }

    public static float scaledDamageFloat(@Nullable LivingEntity caster, Spell spell, int baseDamage) {
        return scaledDamageFloat(caster, spell, (float) baseDamage);
    }

    /** The spell's own base damage, scaled and rounded; never below 0. */
    public static int scaledDamage(@Nullable LivingEntity caster, Spell spell) {
        double scaled = scaledDamageDouble(caster, spell, spell.damage());
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, Math.round(scaled)));
    }

    /** The bonus over base damage in percent (multiplier 1.35 gives 35), capped. */
    public static int powerBonusPercent(@Nullable LivingEntity caster, Spell spell) {
        long pct = Math.round((damageMultiplier(caster, spell) - 1.0D) * 100.0D);
        return (int) Math.max(0L, Math.min(SpellBalanceTable.POWER_BONUS_PERCENT_CAP, pct));
    }

    /**
     * The factor a lightning weapon's rider damage gets from the weapon: the cultivation bucket
     * with the weapon over the bucket without it, so it adds nothing once other cultivation
     * sources dominate. 1.0 for non-players.
     */
    public static double lightningWeaponRiderMultiplier(@Nullable LivingEntity caster) {
        if (!(caster instanceof Player player)) return 1.0D;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return 1.0D;
        double with = cultivationBucket(player, data, Spell.LIGHTNING_ARC, true);
        double without = cultivationBucket(player, data, Spell.LIGHTNING_ARC, false);
        return without <= 0.0D ? 1.0D : finite(with / without);
    }
}
