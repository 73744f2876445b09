/*
 * Lets beast combat code treat a wandering cultivator with a beast bloodline as a BeastCombatant.
 * The lineage is captured at construction, and almost every other query is forwarded to the npc as
 * it stands at call time. The int qi methods bridge to the npc's long qi, clamping reads and
 * deducting through deductQi. The two factories differ in their checks: of tests race and
 * bloodline, while forSpell asks BeastDivineAccess.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.event.BeastFormSyncHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * 妖兽血脉 NPC 的 {@link BeastCombatant} 视图，各项直接委托给 {@link WanderingCultivatorEntity}。
 */
public final class NpcBeastCombatant implements BeastCombatant {

    private final WanderingCultivatorEntity npc;
    /**
     * Read once at construction. beastLineage returns this value, not a fresh npc.bloodline().
     */
    private final BeastLineage lineage;

    private NpcBeastCombatant(WanderingCultivatorEntity npc, BeastLineage lineage) {
        this.npc = npc;
        this.lineage = lineage;
    }

    /** 仅妖兽血脉 NPC 有视图；否则 null。 */
    @Nullable
    public static NpcBeastCombatant of(@Nullable WanderingCultivatorEntity npc) {
        // Returns null when the npc is null, has no race, has a race without a bloodline, or has a
        // null bloodline.
        if (npc == null) return null;
        Race race = npc.race();
        BeastLineage lineage = npc.bloodline();
        if (race == null || !race.hasBloodline() || lineage == null) return null;
        return new NpcBeastCombatant(npc, lineage);
    }

    /** {@link BeastDivineAccess} 判定有资格时为指定法术创建视图，否则 null。 */
    public static NpcBeastCombatant forSpell(
            WanderingCultivatorEntity npc, Spell spell) {
        // Skips the race checks of of and takes npc.bloodline() as it is.
        return BeastDivineAccess.eligible(npc, spell)
                ? new NpcBeastCombatant(npc, npc.bloodline()) : null;
    }

    public WanderingCultivatorEntity npc() { return npc; }

    // CultivatorLike —— 直通既有字段
    @Override public LivingEntity asEntity() { return npc; }
    @Override public Mob asMob() { return npc; }
    @Override public Realm getRealm() { return npc.getRealm(); }
    @Override public SubStage getSubStage() { return npc.getSubStage(); }
    @Override public long combatQiLayer() { return npc.qiLayer(); }
    @Override public boolean isGenderMale() { return npc.isGenderMale(); }
    @Override public long currentQi() { return npc.getCurrentQi(); }
    @Override public long maxQi() { return npc.getMaxQi(); }
    @Override public float effectiveMaxHealth() { return npc.effectiveMaxHealth(); }
    @Override public int[] getZhenyuanAttrs() { return npc.getZhenyuanAttrs(); }
    @Override public int[] getEffectiveZhenyuanAttrs() { return npc.getEffectiveZhenyuanAttrs(); }
    @Override public Race race() { return npc.race(); }
    @Override public BeastLineage beastLineage() { return lineage; }
    @Override public int getLooseImmortalTribulations() { return npc.getLooseImmortalTribulations(); }

    // int 气接口：long 真元截断到 int 范围；消耗走 deductQi。
    @Override public int getCurrentQi() { return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, npc.getCurrentQi())); }
    @Override public int getMaxQi() { return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, npc.getMaxQi())); }
    /**
     * All or nothing: when qi is short, nothing is deducted. Non-positive amounts succeed without
     * deducting anything. The check uses the full long qi, not the clamped value.
     */
    @Override public boolean tryConsumeQi(int amount) {
        if (amount <= 0) return true;
        if (npc.getCurrentQi() < amount) return false;
        npc.deductQi(amount);
        return true;
    }
    // 按实际抽走量返回
    @Override public int drainQi(int amount) {
        if (amount <= 0) return 0;
        // With 30 qi and a request of 50, this deducts 30 and returns 30. With zero or negative qi
        // it returns 0 without deducting.
        long drained = Math.min(npc.getCurrentQi(), (long) amount);
        if (drained <= 0) return 0;
        npc.deductQi(drained);
        return (int) drained;
    }
    // 返回实际恢复量
    @Override public int restoreQi(int amount) {
        // Non-positive amounts return 0 without calling addQi.
        if (amount <= 0) return 0;
        return (int) npc.addQi(amount);
    }

    // 法术 —— 镜像 NpcSpellCaster
    @Override public boolean knowsSpell(Spell spell) {
        return NpcSpellCaster.knows(npc, spell);
    }
    @Override public int getBodyDefense() { return npc.getBodyDefense(); }

    @Override public boolean humanForm() { return npc.humanForm(); }

    // 无额外兽攻加成
    @Override public int beastAttackBonus() { return 0; }

    @Override public boolean isCastingPostureBlocked() {
        // Casting is blocked if any of these npc states holds: Baishe combat, combat channeling,
        // control suppression, trading freeze or soul state.
        return BaisheCombat.active(npc) || npc.isNpcCombatChanneling()
                || npc.isCombatActionSuppressedByControl() || npc.isTradingFreeze()
                || npc.isNpcSoulState();
    }

    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        // Only living attackers are passed on to the npc. A null or non-living attacker is
        // ignored.
        if (attacker instanceof LivingEntity living) {
            npc.m_6703_(living);
        }
    }

    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        // Whether a threat counts is decided entirely by BeastPlayerAttackRules.
        return BeastPlayerAttackRules
                .hostileToCaster(npc, threat);
    }

    /** 人形时不播放兽形法术动画。 */
    @Override
    public void playSpellAnimation(
            Spell spell) {
        if (npc.humanForm()) return;
        // The animation track is chosen from the lineage captured at construction together with
        // the spell.
        BeastFormSyncHandler.startAnimation(npc,
                BeastFormAnimationRules
                        .spellTrackId(lineage, spell));
    }
}
