/*
 * Adds a cultivator's bonuses to melee damage as it is being dealt. A server player's hit gets
 * flat attack bonuses from several sources, then spirit-root, dharma-body and crit multipliers,
 * then the realm, raiment, blood-art and beast multipliers. A summon's hit is credited to its
 * ruling actor. Wandering cultivator NPCs get a multiplier chain from their physique plus an
 * exorcism bonus. npcMeleeHostDamage repeats that NPC chain for hosts that are not living bodies,
 * so the two NPC paths must be changed together.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDaoBonusHelper;
import com.teldavo.cultivation.cultivation.GoldenCoreDaoBonusHelper;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 攻击面收口：近战伤害加成。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class AttackBonusHandler {

    private AttackBonusHandler() {
    }

    /**
     * 读取已倍率化的 amount，再叠加属性、功法、体质与道途的攻击加成及各项倍率。
     */
    public static void onLivingHurt(LivingHurtEvent event) {
        // Called by WuCultivationHandler before its incoming reduction: earlier listeners may
        // already have cancelled the event or rescaled the amount, so this works from what they left.
        if (event.isCanceled()) return;
        // Only the damage type checked here gets player bonuses; onNpcLivingHurt checks a
        // different type, so the two methods split hits by damage type.
        if (!event.getSource().m_276093_(DamageTypes.f_268464_)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        // If the attacker's soul state cannot ordinarily affect the target, the amount is left
        // exactly as received.
        if (!SoulStateHandler.canOrdinaryAffect(attacker, event.getEntity())) return;
        CultivationData data = CultivationCapability.get(attacker).orElse(null);
        double raimentMultiplier = BloodFlameRaimentHandler.meleeDamageMultiplier(attacker);

        // 近战加成类别被关闭时，只保留血焰法衣的倍率。
        if (data != null && !data.isBonusCategoryEnabled(CultivationBonusCategory.MELEE_DAMAGE)) {
            // With the category switched off, only the raiment multiplier applies; for example, 10
            // damage at raiment 1.2 becomes 12, and no flat bonus, crit or other multiplier is
            // added.
            if (raimentMultiplier != 1.0D) {
                event.setAmount((float) (event.getAmount() * raimentMultiplier));
            }
            return;
        }

        // A missing capability (data null) still runs the full chain, with base attack and base
        // crit counted as 0, so technique, physique and route bonuses apply.
        int baseBonus = data == null ? 0 : data.getAttack();
        int techAttack = TechniqueBonusHelper.attackBonus(attacker);
        int zhenyuanAttack = ZhenyuanBonusHelper.physiqueAttackBonus(attacker);
        int routeAttack = FoundationDaoBonusHelper.meleeDamageBonus(attacker)
                + GoldenCoreDaoBonusHelper.meleeDamageBonus(attacker)
                + LooseImmortalBonusHelper.meleeDamageBonus(attacker);
        int totalBonus = baseBonus + techAttack + zhenyuanAttack + routeAttack;
        float amount = event.getAmount();
        // Only a positive sum is added; a negative total leaves the amount unchanged rather than
        // lowering it.
        if (totalBonus > 0) {
            amount += totalBonus;
        }

        // 灵根 bonus：近战 × melee × sword 乘算
        double meleeMult = SpiritRootBonusHelper.meleeDamageMultiplier(attacker);
        double swordMult = SpiritRootBonusHelper.swordDamageMultiplier(attacker);
        // Flat bonuses are added before any multiplier, so the multipliers scale them too: 10 base
        // plus 5 bonus is 15, and melee 1.2 times sword 1.1 is 1.32, giving 19.8.
        double srMult = meleeMult * swordMult;
        if (srMult != 1.0D) {
            amount = (float) (amount * srMult);
        }

        double dharmaBodyMult = DharmaBodyManifestationHandler.meleeDamageMultiplier(attacker);
        if (dharmaBodyMult != 1.0D) {
            amount = (float) (amount * dharmaBodyMult);
        }

        // 暴击：critRate（上限 100）命中（nextInt(100) < critRate）时，近战伤害 ×1.5。
        int baseCrit = data == null ? 0 : data.getCritRate();
        int techCrit = TechniqueBonusHelper.critRateBonus(attacker);
        // The cap makes a total of 100 or more always crit, since nextInt(100) never reaches 100;
        // for example, 30 base plus 80 technique caps at 100, while a total of 0 or less never
        // crits.
        int critTotal = Math.min(100, baseCrit + techCrit);
        if (critTotal > 0 && ThreadLocalRandom.current().nextInt(100) < critTotal) {
            amount *= 1.5f;
        }

        // 境界压迫、血焰法衣与血修低血量倍率。
        amount = (float) (amount * RealmPressureHandler.outgoingDamageMultiplier(attacker));
        amount = (float) (amount * raimentMultiplier);
        amount = (float) (amount * BloodCultivationArtHandler.lowHealthOffenseMultiplier(attacker));
        amount *= BeastPlayerCombatHandler.pendingHitMultiplier(attacker);
        event.setAmount(amount);
    }

    /**
     * 非玩家近战伤害加成：先回溯召唤物的主人，再按玩家主人或修士 NPC 结算倍率。
     */
    public static void onNpcLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        if (!event.getSource().m_276093_(DamageTypes.f_268566_)) return;
        // Any living entity passes here; a summon is then swapped for its ruling actor, but only
        // on a ServerLevel, so elsewhere the summon itself stays the ruling actor.
        if (!(event.getSource().m_7639_() instanceof LivingEntity sourceActor)) return;
        LivingEntity rulingActor = sourceActor;
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            rulingActor = SummonOwnerRules.rulingActor(sourceActor, level);
        }
        // A player owner, or a player striking directly with this damage type, gets only the
        // blood-art low-health multiplier, and only when the melee category is enabled; the NPC
        // chain below is never reached.
        if (rulingActor instanceof ServerPlayer owner) {
            CultivationData data = CultivationCapability.get(owner).orElse(null);
            if (data != null && data.isBonusCategoryEnabled(CultivationBonusCategory.MELEE_DAMAGE)) {
                event.setAmount((float) (event.getAmount()
                        * BloodCultivationArtHandler.lowHealthOffenseMultiplier(owner)));
            }
            return;
        }
        if (rulingActor instanceof WanderingCultivatorEntity npc) {
            if (npc.isNpcSoulState()) return;
            if (!SoulStateHandler.canOrdinaryAffect(npc, event.getEntity())) return;
            // The multiplier starts from the physique's melee value and is multiplied step by
            // step, so any factor of 0 zeroes the whole hit.
            double multiplier = npc.getPhysique().bonus().meleeDmgMult();
            if (npc.m_21205_().m_41720_() instanceof SwordItem) {
                multiplier *= npc.getPhysique().bonus().swordSpellMult();
            }
            multiplier *= DharmaBodyManifestationHandler.meleeDamageMultiplier(npc);
            multiplier *= RealmPressureHandler.outgoingDamageMultiplier(npc);
            multiplier *= BloodFlameRaimentHandler.meleeDamageMultiplier(npc);
            multiplier *= BloodCultivationArtHandler.lowHealthOffenseMultiplier(npc);
            if (multiplier != 1.0D) {
                event.setAmount((float) (event.getAmount() * multiplier));
            }
            // The exorcism bonus is computed from the already-multiplied amount and added after
            // it, so the chain does not scale it; it is added even when the multiplier is exactly
            // 1.
            event.setAmount(event.getAmount() + ExorcismWeapon.heldExorcismBonus(npc, npc.m_21205_(), event.getEntity(), event.getAmount()));
        }
    }

    /**
     * An NPC's melee damage against a host that is no living body (a shield, a wall): the same
     * multipliers as its melee hits on bodies. A soul-state NPC gets none; the sword multiplier
     * stacks only when allowed and the NPC holds a SwordItem.
     */
    public static float npcMeleeHostDamage(WanderingCultivatorEntity npc, float base, boolean allowSword) {
        // A null or soul-state NPC gets base back unchanged, with no multiplier at all.
        if (npc == null || npc.isNpcSoulState()) return base;
        double multiplier = npc.getPhysique().bonus().meleeDmgMult();
        if (allowSword && npc.m_21205_().m_41720_() instanceof SwordItem) {
            multiplier *= npc.getPhysique().bonus().swordSpellMult();
        }
        multiplier *= DharmaBodyManifestationHandler.meleeDamageMultiplier(npc);
        multiplier *= RealmPressureHandler.outgoingDamageMultiplier(npc);
        multiplier *= BloodFlameRaimentHandler.meleeDamageMultiplier(npc);
        multiplier *= BloodCultivationArtHandler.lowHealthOffenseMultiplier(npc);
        // With melee 1.5, sword 1.2 and every handler multiplier at 1, a base of 4 returns 7.2;
        // passing allowSword false would return 6.
        return (float) (base * multiplier);
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
    }
}
