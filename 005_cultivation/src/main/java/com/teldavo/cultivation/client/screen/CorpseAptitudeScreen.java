/*
 * Draws a read-only popup describing a corpse's aptitudes. The corpse is looked up again by entity
 * id on every render, so the values fall back to the UNKNOWN snapshot once it is gone. The render
 * pass builds six label/value rows through rows(), which chooses per-race none, stolen or real
 * text with realmValue and bloodlineValue. Each value is drawn by drawClipped, whose fit step
 * trims it to width with an ellipsis. A clipped row under the mouse is remembered and its tooltip
 * is drawn after the superclass render. The parent is used only when closing: m_7379_ returns to
 * it while the player's f_36096_ and f_36095_ differ, and m_86600_ clears the screen once they are
 * the same object.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only corpse inspector: race, realm, spirit root, physique, bloodline
 * and innate origin, all taken from the snapshot the corpse carries. If the
 * corpse entity is no longer present, every value reads as unknown.
 */
@OnlyIn(Dist.CLIENT)
public class CorpseAptitudeScreen extends StyledPopupScreen {
    /**
     * Panel geometry: rows start TITLE_BAR + 8 below the panel top and each takes ROW_HEIGHT, so
     * the six rows span 90 and end at top + 120.
     */
    static final int PANEL_WIDTH = 228;
    static final int PANEL_HEIGHT = 178;
    static final int TITLE_BAR = 22;
    static final int ROW_HEIGHT = 15;
    static final int LABEL_WIDTH = 52;

    /**
     * UNKNOWN_INK has the same value as NOTE_INK, so rows for an unknown snapshot share the note's
     * colour, while known rows use LABEL_INK.
     */
    static final int LABEL_INK = 0x2F4863;
    static final int NOTE_INK = 0x607385;
    static final int UNKNOWN_INK = 0x607385;
    static final int DIVIDER = 0xFFCDDAE3;

    /**
     * When null, closing always clears the screen to null and the tick check in m_86600_ never
     * fires.
     */
    @Nullable
    private final Screen parent;
    /**
     * Only the id is kept, not the entity, so every frame resolves it afresh through corpse().
     */
    private final int corpseEntityId;

    public CorpseAptitudeScreen(@Nullable Screen parent, int corpseEntityId) {
        super(Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.button"));
        this.parent = parent;
        this.corpseEntityId = corpseEntityId;
    }

    /**
     * Centres the panel horizontally, e.g. f_96543_ of 428 gives (428 - 228) / 2 = 100.
     */
    private int left() {
        return (this.f_96543_ - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (this.f_96544_ - PANEL_HEIGHT) / 2;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        addClose(this.left(), this.top(), PANEL_WIDTH);
        // The 80-wide footer button is centred at (228 - 80) / 2 = 74 from the left edge and 28
        // above the panel bottom; it calls m_7379_, so it follows the same return-to-parent rule
        // as any other close.
        m_142416_(PopupButton.secondary(CommonComponents.f_130660_, button -> m_7379_())
                .bounds(this.left() + (PANEL_WIDTH - 80) / 2, this.top() + PANEL_HEIGHT - 28, 80, 20)
                .build());
    }

    @Nullable
    private CorpseEntity corpse() {
        // With no client level there is nothing to look up, so the corpse reads as absent.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }
        Entity entity = this.f_96541_.f_91073_.m_6815_(this.corpseEntityId);
        // Any other entity type, or a corpse whose m_6084_ is false, also counts as absent and
        // returns null.
        return entity instanceof CorpseEntity corpse && corpse.m_6084_() ? corpse : null;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int left = this.left();
        int top = this.top();
        UnifiedPopupStyle.panel(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);

        CorpseEntity corpse = corpse();
        // A missing corpse yields CorpseAptitudeSnapshot.UNKNOWN, which drives every row and the
        // note to their unknown forms.
        CorpseAptitudeSnapshot snapshot = corpse == null ? CorpseAptitudeSnapshot.UNKNOWN : corpse.snapshot();
        Component name = titleName(corpse, snapshot);
        Component title = Component.m_237110_("screen.teldavo_cultivation.corpse.aptitude.title", name)
                .m_130940_(ChatFormatting.BOLD);
        UnifiedPopupStyle.header(graphics, this.f_96547_, title, left, top, PANEL_WIDTH);

        // The first row starts 30 below the panel top (TITLE_BAR 22 plus 8).
        int rowTop = top + TITLE_BAR + 8;
        // Only the last hovered clipped row is kept; it is drawn at the very end of the render so
        // it is painted last.
        Component pendingTooltip = null;
        for (Row row : rows(snapshot)) {
            graphics.m_280614_(this.f_96547_, row.label(), left + 12, rowTop, LABEL_INK, false);
            // Values clip to the space beside the label column; a clipped value
            // shows in full as a tooltip on hover.
            int valueMaxWidth = PANEL_WIDTH - 24 - LABEL_WIDTH;
            // With the panel at 228, the value column starts 64 in from the left edge and gets 228
            // - 24 - 52 = 152 of width.
            drawClipped(graphics, row.value(), left + 12 + LABEL_WIDTH, rowTop, valueMaxWidth, row.color());
            // The hover box runs from the value column to 12 short of the right edge and covers
            // the row's full height, but the tooltip is kept only when the value is wider than
            // 152, that is, when it was actually clipped.
            if (mouseX >= left + 12 + LABEL_WIDTH && mouseX < left + PANEL_WIDTH - 12
                    && mouseY >= rowTop && mouseY < rowTop + ROW_HEIGHT
                    && this.f_96547_.m_92852_(row.value()) > valueMaxWidth) {
                pendingTooltip = row.value();
            }
            // A one-pixel divider line sits 4 above the next row's top.
            graphics.m_280509_(left + 10, rowTop + ROW_HEIGHT - 4, left + PANEL_WIDTH - 10,
                    rowTop + ROW_HEIGHT - 3, DIVIDER);
            rowTop += ROW_HEIGHT;
        }

        // The note's key depends only on snapshot.known().
        Component note = Component.m_237115_(snapshot.known()
                ? "screen.teldavo_cultivation.corpse.aptitude.note"
                : "screen.teldavo_cultivation.corpse.aptitude.note.unknown");
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(note, PANEL_WIDTH - 24);
        int noteTop = rowTop + 3;
        // At most two wrapped note lines are drawn, 10 apart, starting 3 below the last row; any
        // further lines are dropped.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.m_280649_(this.f_96547_, lines.get(i), left + 12, noteTop + i * 10, NOTE_INK, false);
        }

        // The superclass render runs after the panel and rows and before the tooltip, so the
        // tooltip is painted last.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (pendingTooltip != null) {
            // The tooltip wraps at 208, narrower than the 228 panel.
            graphics.m_280245_(this.f_96541_.f_91062_, this.f_96541_.f_91062_.m_92923_(pendingTooltip, 208),
                    mouseX, mouseY);
        }
    }

    /**
     * A non-empty stored display name in the snapshot takes precedence; only when it is empty is
     * the live corpse's owner name used, and with no corpse the title shows the unknown value.
     */
    private static Component titleName(@Nullable CorpseEntity corpse, CorpseAptitudeSnapshot snapshot) {
        if (!snapshot.displayName().isEmpty()) {
            return StoredNameResolver.display(snapshot.displayName());
        }
        return corpse != null ? corpse.getOwnerDisplayName()
                : Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value.unknown");
    }

    /**
     * color is the ink for the value text only; labels are always drawn with LABEL_INK.
     */
    record Row(Component label, Component value, int color) {
    }

    /** Builds the label/value rows from a corpse snapshot. */
    static List<Row> rows(CorpseAptitudeSnapshot snapshot) {
        Component label_race = label("race");
        Component label_realm = label("realm");
        Component label_root = label("spirit_root");
        Component label_physique = label("physique");
        Component label_bloodline = label("bloodline");
        Component label_origin = label("origin");
        // An unknown snapshot gives six identical unknown rows in UNKNOWN_INK without consulting
        // race.
        if (!snapshot.known()) {
            Component unknown = value("unknown");
            return List.of(
                    new Row(label_race, unknown, UNKNOWN_INK),
                    new Row(label_realm, unknown, UNKNOWN_INK),
                    new Row(label_root, unknown, UNKNOWN_INK),
                    new Row(label_physique, unknown, UNKNOWN_INK),
                    new Row(label_bloodline, unknown, UNKNOWN_INK),
                    new Row(label_origin, unknown, UNKNOWN_INK));
        }
        // For a known snapshot, each aptitude row checks in order whether the race has it at all
        // (none), then whether it was stolen (stolen text), and only then shows the real value.
        // Physique exists only for Race.HUMAN, and origin also reads none when innateOrigin is
        // null.
        Race race = snapshot.race();
        return List.of(
                new Row(label_race, Component.m_237115_(race.translationKey()), LABEL_INK),
                new Row(label_realm, realmValue(snapshot), LABEL_INK),
                new Row(label_root,
                        !race.hasSpiritRoot() ? none()
                                : snapshot.stolenRoot() ? stolen()
                                : AptitudePresentation.root(snapshot.spiritRoot()), LABEL_INK),
                new Row(label_physique,
                        race != Race.HUMAN ? none()
                                : snapshot.stolenPhysique() ? stolen()
                                : AptitudePresentation.physique(snapshot.physique()), LABEL_INK),
                new Row(label_bloodline, bloodlineValue(snapshot), LABEL_INK),
                new Row(label_origin,
                        !race.hasInnateOrigin() || snapshot.innateOrigin() == null ? none()
                                : snapshot.stolenOrigin() ? stolen()
                                : snapshot.innateOrigin().displayName(), LABEL_INK));
    }

    private static Component realmValue(CorpseAptitudeSnapshot snapshot) {
        // The race decides the realm's wording; every realm except MORTAL, TRUE_IMMORTAL and
        // LOOSE_IMMORTAL gets its sub-stage appended after a space.
        MutableComponent value = Component.m_237119_().m_7220_(snapshot.race().realmDisplayName(snapshot.realm()));
        Realm realm = snapshot.realm();
        if (realm != Realm.MORTAL && realm != Realm.TRUE_IMMORTAL && realm != Realm.LOOSE_IMMORTAL) {
            value.m_130946_(" ").m_7220_(snapshot.subStage().displayName());
        }
        return value;
    }

    /**
     * Wu show their Wu bloodline; races with a beast bloodline show the
     * lineage name in its colour (Qingqiu foxes by tail tier), and half-demons
     * additionally show their inherited share as a percentage. Anything else
     * reads as none.
     */
    private static Component bloodlineValue(CorpseAptitudeSnapshot snapshot) {
        // WU is handled before the hasBloodline check, so its row shows the bloodline looked up by
        // id unless it is stolen, regardless of what hasBloodline says for WU.
        if (snapshot.race() == Race.WU) {
            return snapshot.stolenBloodline() ? stolen()
                    : WuBloodline.byId(snapshot.bloodlineId()).displayName();
        }
        BeastLineage lineage = snapshot.bloodline();
        // A race without bloodline support, or a null lineage, reads none before the stolen flag
        // is checked, so the stolen flag alone never shows stolen here.
        if (!snapshot.race().hasBloodline() || lineage == null) {
            return none();
        }
        if (snapshot.stolenBloodline()) {
            return stolen();
        }
        // This is the default lineage colour. Only QINGQIU_FOX overrides it, by the tier of the
        // tails count derived from the realm, and its IMMORTAL tier reuses the default value.
        int color = 0xC33B3B;
        if (lineage == BeastLineage.QINGQIU_FOX) {
            color = switch (QingqiuFoxRules.tier(QingqiuFoxRules.tails(snapshot.realm()))) {
                case LOW -> 0x367C4F;
                case MID -> 0x326CB0;
                case HIGH -> 0x8551B0;
                case SUPREME -> 0xA67616;
                case IMMORTAL -> 0xC33B3B;
            };
        }
        // The colour is copied into an effectively final local so the style lambda can capture it.
        int gradeColor = color;
        Component name = lineage.bloodlineName(snapshot.realm()).m_6881_()
                .m_130938_(style -> style.m_178520_(gradeColor));
        // Only HALF_DEMON adds the share as a percentage, e.g. bloodlineShare 0.375 becomes
        // Math.round(37.5) = 38.
        if (snapshot.race() != Race.HALF_DEMON) {
            return name;
        }
        return Component.m_237110_("screen.teldavo_cultivation.corpse.aptitude.value.bloodline_share",
                name, Math.round(snapshot.bloodlineShare() * 100.0));
    }

    /**
     * Keys are built by suffix, e.g. label("race") reads the key ending in ".label.race".
     */
    private static Component label(String id) {
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.label." + id);
    }

    private static Component value(String id) {
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value." + id);
    }

    private static Component none() {
        return value("none");
    }

    private static Component stolen() {
        // The DARK_RED formatting on the component colours the stolen text in place of the row's
        // LABEL_INK.
        return value("stolen").m_6881_().m_130940_(ChatFormatting.DARK_RED);
    }

    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        FormattedText fitted = fit(text, maxWidth);
        FormattedCharSequence sequence = Language.m_128107_().m_5536_(fitted);
        graphics.m_280649_(this.f_96547_, sequence, centerX - this.f_96547_.m_92724_(sequence) / 2, y, color, false);
    }

    private void drawClipped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        FormattedCharSequence sequence = Language.m_128107_().m_5536_(fit(text, maxWidth));
        graphics.m_280649_(this.f_96547_, sequence, x, y, color, false);
    }

    /**
     * Text that fits is returned unchanged. Otherwise it is cut to maxWidth minus the ellipsis
     * width and the ellipsis is appended, so the result still fits; e.g. a 152 limit with a 6-wide
     * ellipsis keeps 146 of text.
     */
    private FormattedText fit(Component text, int maxWidth) {
        if (this.f_96547_.m_92852_(text) <= maxWidth) {
            return text;
        }
        FormattedText ellipsis = CommonComponents.f_238772_;
        return FormattedText.m_130773_(
                this.f_96547_.m_92854_(text, maxWidth - this.f_96547_.m_92852_(ellipsis)), ellipsis);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Once the looting container has been closed, close the inspector too.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null
                && parent != null && this.f_96541_.f_91074_.f_36096_ == this.f_96541_.f_91074_.f_36095_) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ == null) {
            return;
        }
        // Back to the looting container if it is still open, otherwise to the game.
        boolean lootStillOpen = parent != null && this.f_96541_.f_91074_ != null
                && this.f_96541_.f_91074_.f_36096_ != this.f_96541_.f_91074_.f_36095_;
        this.f_96541_.m_91152_(lootStillOpen ? parent : null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
