/*
 * Teaches one bound spell to the player who uses the book, and builds the book's tooltip. The
 * interaction method checks the player's cultivation data in a fixed order: already known,
 * prerequisite blocker, realm tier gate, then learnSpellReporting. It stops at the first failure
 * and sends a message. Only a full pass syncs the data to the client, plays a sound and shrinks
 * the stack. The tooltip method uses either the spell's own compact layout or a sectioned layout,
 * and both layouts end in appendRealmRequirement.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A consumable book that teaches the bound {@link Spell} on right-click.
 */
public class SpellBookItem extends Item {
    /**
     * The spell this book teaches, fixed per item instance; both the learning path and every
     * tooltip line read it.
     */
    private final Spell spell;

    public SpellBookItem(Properties props, Spell spell) {
        super(props);
        this.spell = spell;
    }

    public Spell spell() {
        return spell;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
            @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When level.f_46443_ is set, the stack comes back untouched, so capability reads,
        // learning and stack changes happen only in the ServerPlayer branch below.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (player instanceof ServerPlayer sp) {
            // One-element array because the lambda cannot assign a local. It stays false if the
            // capability is absent or any check returns early, so the sound and stack shrink after
            // ifPresent run only for a completed lesson.
            boolean[] success = { false };
            CultivationCapability.get(sp).ifPresent(data -> {
                // Already-known is checked first, so a player who knows the spell is told that
                // rather than seeing a prerequisite or realm message.
                if (data.hasSpell(spell)) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.spell_book.already_learned",
                            spell.displayNameForRealm(data.getRealm())), true);
                    return;
                }
                // learnBlocker supplies its own ready-made message when a prerequisite fails, and
                // that message is shown as is.
                Optional<Component> blocker = SpellPrerequisites.learnBlocker(data, spell);
                if (blocker.isPresent()) {
                    sp.m_5661_(blocker.get(), true);
                    return;
                }
                if (!RealmLearningRules.canLearnSpell(data, spell)) {
                    // The required realm is looked up from the spell tier only to name it in the
                    // refusal message; canLearnSpell made the actual decision.
                    Realm required = RealmLearningRules.requiredRealmForSpellTier(spell.tier());
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.learning.realm_locked",
                            spell.displayNameForRealm(data.getRealm()),
                            required.displayName()), true);
                    return;
                }
                // A false result exits without any message from this method and leaves success
                // false, so nothing is consumed.
                if (!data.learnSpellReporting(spell)) {
                    return;
                }
                // Sync runs right after the data change, so the client sees the new spell together
                // with the learned message.
                CapabilityEvents.syncToClient(sp);
                sp.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spell_book.learned",
                        spell.displayNameForRealm(data.getRealm())), false);
                success[0] = true;
            });
            if (success[0]) {
                level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.4F);
                // The stack shrinks by one only when the abilities flag f_35937_ is clear.
                if (!sp.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
            }
            // The cooldown of 10 is set on every ServerPlayer use, refusals included, so repeated
            // clicks on a refused book are spaced out too.
            player.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Optional teach line first. The compact layout then returns early, so the section blocks
     * below are only added for non-compact spells.
     */
    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // 妖血功法额外追加传授提示（白蛇半形除外）。
        if (spell.isDemonBloodSpell() && spell != Spell.BAISHE_HALF_FORM) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.beast_book.teach")
                    .m_130940_(ChatFormatting.GRAY));
        }

        // Compact spells supply their own position line and body; the realm and race lines are
        // still appended.
        if (spell.usesFactoryCompactTooltip()) {
            tooltip.add(spell.factoryCompactPositionLine());
            spell.appendFactoryCompactTooltip(tooltip);
            appendRealmRequirement(tooltip);
            return;
        }

        Component typeLabel = spell.type().displayName()
                .m_6881_()
                .m_130940_(ChatFormatting.GRAY);
        // Position line is built in order: grade and element, optional blood path, a "  |  "
        // separator and the type label, then escape and Xuanting tags. For a blood-path escape
        // technique it reads grade/element · blood path | type · escape tag.
        MutableComponent positionLine = TooltipUtils.tierElementLine(spell.grade(), spell.element());
        if (spell.hasPath(SpellPath.BLOOD_PATH)) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(SpellPath.BLOOD_PATH.displayName()
                            .m_6881_()
                            .m_130940_(ChatFormatting.DARK_RED));
        }
        positionLine.m_7220_(Component.m_237113_("  |  ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(typeLabel);
        if (spell.isEscapeTechnique()) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_("spell.teldavo_cultivation.tag.escape_technique")
                            .m_130940_(ChatFormatting.AQUA));
        }
        if (spell.isXuantingDivineArt()) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_("spell.teldavo_cultivation.tag.xuanting_divine_art")
                            .m_130940_(ChatFormatting.DARK_AQUA));
        }
        tooltip.add(positionLine);
        // Body arts get two extra lines, the body path name and the locked notice, placed under
        // the position line.
        if (spell.isBodyArt()) {
            tooltip.add(SpellPath.BODY_PATH.displayName()
                    .m_6881_()
                    .m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("hantian.teldavo_cultivation.locked")
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (spell.isSwordSpell()) {
            tooltip.add(TooltipUtils.effectLine(Component.m_237115_("spell.teldavo_cultivation.tag.sword_spell")));
        }
        if (spell.isRealmSpell()) {
            tooltip.add(TooltipUtils.effectLine(Component.m_237115_("spell.teldavo_cultivation.tag.realm_spell")));
        }

        // Sections follow in a fixed order: contents, effect, cast, then the realm lines and the
        // use hint.
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.contents");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.spell_book.contains",
                TooltipUtils.tieredName(spell.displayName(), spell.grade()))));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(spell.description()));
        spell.appendExtraEffectTooltip(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.cast");
        spell.appendCastTooltip(tooltip);
        appendRealmRequirement(tooltip);
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.spell_book.use_hint")));
    }

    /** 种族 / 血脉门槛行，以及境界门槛行（凡人境界不显示）。 */
    private void appendRealmRequirement(List<Component> tooltip) {
        // else-if chain: at most one race or bloodline line is added, and the first match wins.
        // The BAISHE and demon-blood branches apply only to compact-tooltip spells.
        if (spell == Spell.DEMON_TRANSFORMATION || spell == Spell.TUN_SHI_BEN_YUAN) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.learning.demon_race_requirement")));
        } else if (spell == Spell.DUO_JI_SHU) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.learning.human_race_requirement")));
        } else if (spell == Spell.HUAN_XUE_DA_FA) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.learning.demon_or_half_race_requirement")));
        } else if (spell.usesFactoryCompactTooltip() && spell == Spell.BAISHE_HALF_FORM) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("message.teldavo_cultivation.baishe.exclusive")));
        } else if (spell.usesFactoryCompactTooltip() && spell.isDemonBloodSpell()) {
            // 饕餮秘术使用各自的门槛键，其余妖血功法使用通用血脉门槛。
            tooltip.add(TooltipUtils.warningLine(Component.m_237115_(
                    TaotieArts.isArt(spell)
                            ? TaotieArts.requirement(spell)
                            : "tooltip.teldavo_cultivation.learning.demon_blood_requirement")));
        }
        // Realm line uses the same tier-to-realm mapping as the learning check, so the tooltip and
        // the refusal message agree.
        Realm required = RealmLearningRules.requiredRealmForSpellTier(spell.tier());
        if (required == Realm.MORTAL) {
            return;
        }
        tooltip.add(TooltipUtils.hintLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.learning.realm_requirement",
                required.displayName())));
    }
}
