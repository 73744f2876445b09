/*
 * Provides an item that, when used on the server, unlocks one RuneInsightChapter in the player's
 * cultivation data and syncs it to the client. Using it on a chapter the player already knows only
 * shows a notice and keeps the item. The tooltip lists the chapter's glyph names from
 * TalismanGlyphCatalog. On the client, it also shows whether the local player has already studied
 * the chapter.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientRuneInsightTooltipHooks;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Consumable rune-teaching object that unlocks a complete chapter of glyphs. */
public class RuneInsightItem extends Item {
    private final RuneInsightChapter chapter;

    public RuneInsightItem(Properties props, RuneInsightChapter chapter) {
        super(props);
        this.chapter = chapter;
    }

    public RuneInsightChapter chapter() {
        return chapter;
    }

    @NotNull
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                      @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The f_46443_ side returns early with m_19090_; only the ServerPlayer branch below
        // changes data.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // A one-element array lets the capability lambda report success, since a lambda cannot
        // assign a captured local. It stays false when the capability is absent or the chapter is
        // already known.
        boolean[] success = {false};
        CultivationCapability.get(sp).ifPresent(d -> {
            if (d.hasRuneInsight(chapter)) {
                sp.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.rune_insight.already_known",
                    Component.m_237115_(chapter.displayKey())), true);
                return;
            }
            // Unlocking comes before the sync so the client receives the new chapter; the message
            // reports the chapter name and its glyph count.
            d.unlockRuneInsight(chapter);
            CapabilityEvents.syncToClient(sp);
            sp.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.rune_insight.unlocked",
                Component.m_237115_(chapter.displayKey()), chapter.glyphIds().size())
                .m_130940_(ChatFormatting.GOLD), false);
            success[0] = true;
        });

        // Sound and stack reduction happen only on a new unlock; the stack is left alone when
        // f_35937_ is set.
        if (success[0]) {
            level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
            if (!sp.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        // m_41524_(this, 10) runs on every server-side use, including uses that unlocked nothing.
        player.m_36335_().m_41524_(this, 10);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // A null status means no client-side answer is available, and then the learned/not-learned
        // line is left out.
        Boolean studied = localStudiedStatus();
        if (studied != null) {
            boolean learned = studied;
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.rune_insight."
                    + (learned ? "learned" : "not_learned"))
                .m_130940_(learned ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_(chapter.themeKey()).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.rune_insight.unlocks")
            .m_130940_(ChatFormatting.DARK_AQUA));

        MutableComponent names = Component.m_237119_();
        boolean first = true;
        // Glyph ids missing from the catalog are skipped, and the separator goes only between
        // names that were found. For example, three ids with the middle one unknown give "A、C". If
        // no id resolves, an empty line is still added.
        for (ResourceLocation glyphId : chapter.glyphIds()) {
            TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(glyphId).orElse(null);
            if (definition == null) {
                continue;
            }
            if (!first) {
                names.m_7220_(Component.m_237113_("、"));
            }
            names.m_7220_(Component.m_237115_(definition.displayNameKey()));
            first = false;
        }
        tooltip.add(names.m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.rune_insight.obtain")
            .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Nullable
    private Boolean localStudiedStatus() {
        // DistExecutor runs the client hook only on the CLIENT dist; anywhere else the call yields
        // null, which the tooltip treats as unknown.
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
            () -> () -> ClientRuneInsightTooltipHooks.localStudiedStatus(chapter));
    }
}
