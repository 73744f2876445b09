/*
 * Evaluates a player's natal sword art from CultivationData and the current game tick. It derives
 * the dedicated slot's state, ritual timing, severance and spell cast denials, and turns denials
 * into messages. Most checks are built from techniqueLearned, techniqueActive, the slot candidate
 * test and slotHasBoundSword, which compares the bond id in the slot item's NBT (via
 * NatalSwordItemData) with the bond id in the data. Long.MIN_VALUE as the ritual start tick means
 * no ritual was started. state, unboundReason and castDenial test conditions in a fixed order, and
 * the first match decides the result.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.util.GameTimeSentinel;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 本命剑口诀的规则判断。
 *
 * <p>围绕本命剑专属槽（{@link CultivationData#getNatalTreasure()}）与
 * {@link CultivationData#getNatalSwordBondId()} 展开：槽内是否是
 * {@link TreasureItemPredicate#isNatalSwordCandidate 候选剑}、是否已绑定、绑定的是不是同一把，
 * 据此给出状态、仪式进度与施术拒绝原因。
 */
public final class NatalSwordRules {
    /**
     * At the game's 20 ticks per second, the ritual lasts 5 seconds.
     */
    public static final int RITUAL_TICKS = 100;
    public static final int SEVERED_TICKS = 12000;

    /** 专属槽的当前状态，供 {@link #state} 动态判定。 */
    public enum State {
        UNBOUND,    // 未绑定且无仪式进行，或已绑定但槽里不是那把剑
        RITUAL,     // 未绑定，绑定仪式进行中
        BOUND,      // 已绑定、仍是槽里那把，且口诀已参悟并启用
        DORMANT,    // 已绑定、仍是槽里那把，但口诀未参悟或未启用
        SEVERED     // 处于断绝期内
    }

    /** UNBOUND 的具体原因，供前端给出可操作提示（先学口诀 / 启用口诀 / 往专属槽放剑）。 */
    public enum UnboundReason {
        NONE,                   // 无阻碍
        TECHNIQUE_NOT_LEARNED,  // 未参悟本命剑口诀
        TECHNIQUE_INACTIVE,     // 口诀已习得但未启用
        NO_SWORD,               // 专属槽为空
        NOT_A_SWORD             // 专属槽有物品但不是本命剑候选
    }

    /** {@link #castDenial} 的拒绝原因，供前端与 NPC 给出专属提示。 */
    public enum CastDenial {
        NONE,                   // 可施放
        TECHNIQUE_NOT_LEARNED,  // 未参悟
        TECHNIQUE_INACTIVE,     // 已习得但未启用
        NO_SWORD_IN_SLOT,       // 专属槽为空
        NOT_A_SWORD,            // 槽里有物品但不是本命剑候选
        RITUAL_IN_PROGRESS,     // 尚未绑定槽里的剑
        SEVERED,                // 处于断绝期内
        SWORD_AWAY,             // 绑定剑不在身边
        TIER_TOO_LOW,           // 术法品阶高于口诀当前品阶
        PAUSED,                 // 暂停中
        DISABLED;               // 被动术法已被停用

        /** 提示文本的翻译 key。 */
        public String key() {
            // For example, SWORD_AWAY gives
            // "message.teldavo_cultivation.natal_sword.deny.sword_away".
            return "message.teldavo_cultivation.natal_sword.deny." + name().toLowerCase(Locale.ROOT);
        }
    }

    private NatalSwordRules() {
    }

    // region 口诀

    public static boolean techniqueLearned(@Nullable CultivationData data) {
        return NatalSwordTechnique.learned(data);
    }

    /** 口诀是否已装备且满足装备前提。 */
    public static boolean techniqueActive(@Nullable CultivationData data) {
        // The art must be equipped and still meet its equip prerequisites; an equipped art whose
        // prerequisites are no longer met counts as inactive.
        return data != null
                && data.isTechniqueEquipped(Technique.NATAL_SWORD_ART.id())
                && TechniquePrerequisites.canEquip(data, Technique.NATAL_SWORD_ART);
    }

    // endregion

    // region 专属槽

    /** 专属槽当前物（只读引用）。 */
    public static ItemStack natalSlot(@Nullable CultivationData data) {
        // Null data gives the shared empty stack, so the slot checks need no null handling.
        return data == null ? ItemStack.f_41583_ : data.getNatalTreasure();
    }

    /** 槽内物品是否可作本命剑（{@link TreasureItemPredicate#isNatalSwordCandidate}）。 */
    public static boolean slotHasCandidate(@Nullable CultivationData data) {
        return TreasureItemPredicate.isNatalSwordCandidate(natalSlot(data));
    }

    /** 绑定 id 存在，且槽里那把剑的 NBT 绑定 id 与之相同。 */
    public static boolean slotHasBoundSword(@Nullable CultivationData data) {
        // Requires both a bond id in the data and the same id on the item now in the slot; a
        // different sword bound to another id fails.
        return data != null
                && data.getNatalSwordBondId() != null
                && NatalSwordItemData.hasBond(natalSlot(data), data.getNatalSwordBondId());
    }

    /** 是否处于断绝期内。 */
    public static boolean severed(@Nullable CultivationData data, long now) {
        // A zero margin is passed, so only the stored severed-until value decides the result.
        return data != null && GameTimeSentinel.withinInterval(data.getNatalSwordSeveredUntil(), now, 0L);
    }

    public static int severedRemainingSeconds(@Nullable CultivationData data, long now) {
        return data == null ? 0 : DemonFormRules.remainingSeconds(data.getNatalSwordSeveredUntil(), now);
    }

    /** 仪式在跑：未绑定、有仪式起始记录且尚未到点。 */
    public static boolean ritualRunning(@Nullable CultivationData data, long now) {
        // Once a bond id is set, a leftover ritual start tick is never reported as running.
        if (data == null || data.getNatalSwordBondId() != null) return false;
        long start = data.getNatalSwordRitualStartTick();
        return start != Long.MIN_VALUE && !GameTimeSentinel.due(start, now, RITUAL_TICKS);
    }

    /** 仪式已到点：有仪式起始记录且已过 {@link #RITUAL_TICKS}。 */
    public static boolean ritualDue(@Nullable CultivationData data, long now) {
        // Unlike ritualRunning, this does not require the player to be unbound, so a stale start
        // tick is reported as due even after binding.
        if (data == null) return false;
        long start = data.getNatalSwordRitualStartTick();
        return start != Long.MIN_VALUE && GameTimeSentinel.due(start, now, RITUAL_TICKS);
    }

    /** 距绑定仪式到点的剩余刻（0 = 已到点或无记录）。 */
    public static int ritualRemainingTicks(@Nullable CultivationData data, long now) {
        if (data == null) return 0;
        long start = data.getNatalSwordRitualStartTick();
        if (start == Long.MIN_VALUE) return 0;
        long elapsed = GameTimeSentinel.elapsed(start, now);
        // Elapsed 30 gives 70; elapsed 250 is capped at 100 and gives 0.
        return (int) Math.max(0, RITUAL_TICKS - Math.min(RITUAL_TICKS, elapsed));
    }

    /** 未绑定、口诀已参悟并启用、槽里有候选剑、不在断绝期，即可开始仪式。 */
    public static boolean ritualEligible(@Nullable CultivationData data, long now) {
        return data != null
                && data.getNatalSwordBondId() == null
                && techniqueLearned(data)
                && techniqueActive(data)
                && slotHasCandidate(data)
                && !severed(data, now);
    }

    /** UNBOUND 的具体原因：按口诀与本命剑槽状态区分。 */
    public static UnboundReason unboundReason(@Nullable CultivationData data) {
        // Checks run from technique to slot, so the first missing step is reported; severance and
        // bond state are not considered, and NONE means a ritual could start.
        if (!techniqueLearned(data)) return UnboundReason.TECHNIQUE_NOT_LEARNED;
        if (!techniqueActive(data)) return UnboundReason.TECHNIQUE_INACTIVE;
        ItemStack slot = natalSlot(data);
        if (slot.m_41619_()) return UnboundReason.NO_SWORD;
        if (!TreasureItemPredicate.isNatalSwordCandidate(slot)) return UnboundReason.NOT_A_SWORD;
        return UnboundReason.NONE;
    }

    /**
     * 动态状态机。优先级：断绝期 → SEVERED；已绑定 → 槽里是那把则 BOUND/DORMANT（口诀参悟并启用才 BOUND），
     * 否则 UNBOUND；未绑定 → 仪式进行中为 RITUAL，其余 UNBOUND。
     */
    public static State state(@Nullable CultivationData data, long now) {
        if (data == null) return State.UNBOUND;
        // Severance outranks every bond and ritual condition.
        if (severed(data, now)) return State.SEVERED;
        if (data.getNatalSwordBondId() != null) {
            // A bonded player whose slot holds some other item is UNBOUND, never RITUAL.
            return !slotHasBoundSword(data) ? State.UNBOUND
                    : techniqueLearned(data) && techniqueActive(data) ? State.BOUND : State.DORMANT;
        }
        return ritualRunning(data, now) ? State.RITUAL : State.UNBOUND;
    }

    // endregion

    // region 绑定关系

    /** 绑定关系悬空：绑定 id 存在但专属槽里没有那把绑定剑。 */
    public static boolean bondDangling(@Nullable CultivationData data) {
        // True exactly when state takes the bonded branch and returns UNBOUND, apart from
        // severance.
        return data != null && data.getNatalSwordBondId() != null && !slotHasBoundSword(data);
    }

    /** 绑定剑是否正离开：变化前的物品带该绑定 id，变化后的不带。 */
    public static boolean isBoundSwordLeaving(@Nullable ItemStack before, @Nullable ItemStack after, @Nullable UUID bondId) {
        if (bondId == null) {
            return false;
        }
        // Swapping the bound sword for one bound to a different id counts as leaving; two stacks
        // with the same id do not.
        return NatalSwordItemData.hasBond(before, bondId) && !NatalSwordItemData.hasBond(after, bondId);
    }

    // endregion

    // region 施术

    /**
     * 本命剑术法可否施放，及拒绝原因；非本命剑术法一律 NONE。
     * 依次检查口诀、断绝期、专属槽、绑定、暂停、品阶、被动停用与剑是否在身边。
     */
    public static CastDenial castDenial(@Nullable CultivationData data, @Nullable Spell spell, long now,
                                        boolean away, boolean paused) {
        // Null data or a spell that is not a natal sword art returns NONE, so callers apply no
        // restriction.
        if (data == null || spell == null || !spell.isNatalSwordArt()) return CastDenial.NONE;
        if (!techniqueLearned(data)) return CastDenial.TECHNIQUE_NOT_LEARNED;
        if (!techniqueActive(data)) return CastDenial.TECHNIQUE_INACTIVE;
        if (severed(data, now)) return CastDenial.SEVERED;
        ItemStack stack = natalSlot(data);
        if (stack.m_41619_()) return CastDenial.NO_SWORD_IN_SLOT;
        if (!TreasureItemPredicate.isNatalSwordCandidate(stack)) return CastDenial.NOT_A_SWORD;
        // At this point the slot holds a candidate; having no bond and having a different bound
        // sword both report RITUAL_IN_PROGRESS.
        if (data.getNatalSwordBondId() == null || !slotHasBoundSword(data)) return CastDenial.RITUAL_IN_PROGRESS;
        // Pause is checked after binding but before tier, so a paused player sees PAUSED rather
        // than TIER_TOO_LOW or DISABLED.
        if (paused) return CastDenial.PAUSED;
        // 术法品阶高于口诀当前品阶
        if (spell.tier().ordinal() > NatalSwordTechnique.tier(data).ordinal()) return CastDenial.TIER_TOO_LOW;
        // 被动术法被单独停用
        if (spell.type() == SpellType.PASSIVE && !data.isSpellUsable(spell)) return CastDenial.DISABLED;
        // 剑不在身边时只放行被动术法
        return away && spell.type() != SpellType.PASSIVE ? CastDenial.SWORD_AWAY : CastDenial.NONE;
    }

    /** 拒绝原因转为提示文本。 */
    public static Component denialMessage(CastDenial denial, @Nullable CultivationData data, long now) {
        return denialMessage(denial, data, now, null);
    }

    /** 拒绝原因转为提示文本；TIER_TOO_LOW 时传 spell 以展示其品阶，否则展示口诀当前品阶。 */
    public static Component denialMessage(CastDenial denial, @Nullable CultivationData data,
                                          long now, @Nullable Spell spell) {
        return switch (denial) {
            // Shows the spell's own tier when given; otherwise it falls back to the art's current
            // tier, or an empty argument when there is no data.
            case TIER_TOO_LOW -> Component.m_237110_(denial.key(), spell != null ? spell.tier().displayName()
                    : (data == null ? "" : NatalSwordTechnique.tier(data).displayName()));
            // The message argument is the number of whole seconds of severance left.
            case SEVERED -> Component.m_237110_(denial.key(), severedRemainingSeconds(data, now));
            default -> Component.m_237115_(denial.key());
        };
    }

    // endregion

    /** 本命剑口诀当前品阶（见 {@link NatalSwordTechnique#tier}）。 */
    public static ItemTier tier(@Nullable CultivationData data) {
        return NatalSwordTechnique.tier(data);
    }
}
