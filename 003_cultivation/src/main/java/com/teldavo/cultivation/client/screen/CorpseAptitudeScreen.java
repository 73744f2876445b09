/*
 * Draws a fixed-size, read-only panel of six aptitude rows for one corpse, which it looks up again
 * by entity id on every frame. Each render resolves the corpse and falls back to the unknown
 * snapshot when it cannot be found. It then builds the title and rows from that snapshot and clips
 * wide values with an ellipsis, showing the full value as a tooltip on hover. Closing returns to
 * the parent only while the player's two menu fields f_36096_ and f_36095_ still differ. The tick
 * clears the screen once they match.
 */
package com.teldavo.cultivation.client.screen;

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
import net.minecraft.client.gui.components.Button;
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
 * Read-only aptitude viewer for a corpse, rendered from the corpse's
 * aptitude snapshot.
 */
@OnlyIn(Dist.CLIENT)
public class CorpseAptitudeScreen extends Screen {
    /**
     * The panel is 228 wide and 178 tall. Six rows of 15 start 30 below the top, so they end at
     * top+120, the note lines sit at top+123 and top+133, and the close button sits at top+150.
     * Changing ROW_HEIGHT or the number of rows needs PANEL_HEIGHT changed to match.
     */
    static final int PANEL_WIDTH = 228;
    static final int PANEL_HEIGHT = 178;
    static final int TITLE_BAR = 22;
    static final int ROW_HEIGHT = 15;
    static final int LABEL_WIDTH = 52;

    static final int FRAME = 0xFF6B1F1F;
    static final int FRAME_INNER = 0xFFB08A5A;
    static final int CARD = 0xFFF3E7CD;
    static final int TITLE_BG = 0xFF4A1414;
    static final int TITLE_TEXT = 0xFFF3E7CD;
    /**
     * LABEL_INK also colours the value of every known row; only rows of an unknown snapshot use
     * UNKNOWN_INK.
     */
    static final int LABEL_INK = 0x5A4632;
    static final int NOTE_INK = 0x7A6A55;
    static final int UNKNOWN_INK = 0x77716A;
    static final int DIVIDER = 0xFFD9C6A2;

    @Nullable
    private final Screen parent;
    /**
     * Only the id is kept, not the entity, so each frame looks it up again and the panel drops to
     * the unknown snapshot as soon as the lookup fails.
     */
    private final int corpseEntityId;

    public CorpseAptitudeScreen(@Nullable Screen parent, int corpseEntityId) {
        super(Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.button"));
        this.parent = parent;
        this.corpseEntityId = corpseEntityId;
    }

    private int left() {
        // Centres horizontally, so a 428-wide screen gives a left edge of 100.
        return (f_96543_ - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (f_96544_ - PANEL_HEIGHT) / 2;
    }

    @Override
    protected void m_7856_() {
        // The single button is 80 wide, sits 74 in from the panel's left edge and 28 above its
        // bottom, and calls m_7379_, so it follows the same return-to-parent rule as escape.
        m_142416_(Button.m_253074_(CommonComponents.f_130660_, button -> m_7379_())
                .m_252987_(left() + (PANEL_WIDTH - 80) / 2, top() + PANEL_HEIGHT - 28, 80, 20)
                .m_253136_());
    }

    /** The corpse must still be loaded and alive for its snapshot to read. */
    @Nullable
    private CorpseEntity corpse() {
        // Either handle can be null while the client has no world; returning null makes the render
        // fall back to the unknown snapshot instead of failing.
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return null;
        }
        Entity entity = f_96541_.f_91073_.m_6815_(corpseEntityId);
        // Any other entity type under this id, or a corpse that fails the m_6084_ check, also
        // yields null.
        return entity instanceof CorpseEntity corpse && corpse.m_6084_() ? corpse : null;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = left();
        int top = top();
        // Three nested rectangles, each one unit smaller than the last, give a two-tone border
        // around the card, and the title band then covers the top 22 units.
        graphics.m_280509_(left - 2, top - 2, left + PANEL_WIDTH + 2, top + PANEL_HEIGHT + 2, FRAME);
        graphics.m_280509_(left - 1, top - 1, left + PANEL_WIDTH + 1, top + PANEL_HEIGHT + 1, FRAME_INNER);
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, CARD);
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + TITLE_BAR, TITLE_BG);

        CorpseEntity corpse = corpse();
        // A missing corpse is treated exactly like one whose snapshot is unknown.
        CorpseAptitudeSnapshot snapshot = corpse == null ? CorpseAptitudeSnapshot.UNKNOWN : corpse.snapshot();
        Component name = titleName(corpse, snapshot);
        Component title = Component.m_237110_(
                "screen.teldavo_cultivation.corpse.aptitude.title",
                name).m_130940_(ChatFormatting.BOLD);
        drawCentered(graphics, title, left + PANEL_WIDTH / 2, top + 7, PANEL_WIDTH - 12, TITLE_TEXT);

        int rowY = top + TITLE_BAR + 8;
        // Values get 152 units: the panel width less a 12-unit margin on each side and the 52-unit
        // label column.
        int valueWidth = PANEL_WIDTH - 24 - LABEL_WIDTH;
        Component hoveredValue = null;
        for (Row row : rows(snapshot)) {
            graphics.m_280614_(f_96547_, row.label(), left + 12, rowY, LABEL_INK, false);
            drawClipped(graphics, row.value(), left + 12 + LABEL_WIDTH, rowY, valueWidth, row.color());
            // The hit box spans the value column, from left+64 to left+216, for one row height.
            // The tooltip is only armed when the value is wider than that column, which is exactly
            // when drawClipped had to cut it.
            if (mouseX >= left + 12 + LABEL_WIDTH && mouseX < left + PANEL_WIDTH - 12
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT
                    && f_96547_.m_92852_(row.value()) > valueWidth) {
                hoveredValue = row.value();
            }
            // The divider sits 11 below the top of the row's text, inside the 15-unit row step.
            graphics.m_280509_(left + 10, rowY + 11, left + PANEL_WIDTH - 10, rowY + 12, DIVIDER);
            rowY += ROW_HEIGHT;
        }

        Component note = Component.m_237115_(snapshot.known()
                ? "screen.teldavo_cultivation.corpse.aptitude.note"
                : "screen.teldavo_cultivation.corpse.aptitude.note.unknown");
        // The note wraps at the same 204-unit inner width as the rows and is capped at two lines
        // so it stays above the close button.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(note, PANEL_WIDTH - 24);
        int noteY = rowY + 3;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), left + 12, noteY + i * 10, NOTE_INK, false);
        }
        // The superclass call draws the registered button, so the tooltip comes after it to stay
        // on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (hoveredValue != null) {
            graphics.m_280245_(f_96547_, f_96547_.m_92923_(hoveredValue, 208), mouseX, mouseY);
        }
    }

    /**
     * Name precedence: a non-empty stored name in the snapshot, then the live corpse's owner name,
     * then the generic unknown value.
     */
    private static Component titleName(@Nullable CorpseEntity corpse, CorpseAptitudeSnapshot snapshot) {
        if (!snapshot.displayName().isEmpty()) {
            return StoredNameResolver.display(snapshot.displayName());
        }
        if (corpse != null) {
            return corpse.getOwnerDisplayName();
        }
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value.unknown");
    }

    /** One displayed aptitude line: a translated label, its value and the value's colour. */
    record Row(Component label, Component value, int color) {
    }

    /**
     * The rows to display; every value reads as unknown when the snapshot is
     * not known.
     */
    static List<Row> rows(CorpseAptitudeSnapshot snapshot) {
        Component label_race = label("race");
        Component label_realm = label("realm");
        Component label_root = label("spirit_root");
        Component label_physique = label("physique");
        Component label_bloodline = label("bloodline");
        Component label_origin = label("origin");
        // An unknown snapshot hides every field, including which fields the race would have, so
        // all six rows read unknown even where a known snapshot would show none.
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
        // For the root row, races without a spirit root read none. Physique is shown only for
        // HUMAN, and origin needs both a race that has one and a non-null origin. Where a field
        // applies, its stolen flag replaces the value with the red stolen label.
        Race race = snapshot.race();
        return List.of(
                new Row(label_race, Component.m_237115_(race.translationKey()), LABEL_INK),
                new Row(label_realm, realmValue(snapshot), LABEL_INK),
                new Row(label_root, !race.hasSpiritRoot() ? none()
                                : (snapshot.stolenRoot() ? stolen() : AptitudePresentation.root(snapshot.spiritRoot())), LABEL_INK),
                new Row(label_physique, race != Race.HUMAN ? none()
                        : (snapshot.stolenPhysique() ? stolen() : AptitudePresentation.physique(snapshot.physique())), LABEL_INK),
                new Row(label_bloodline, bloodlineValue(snapshot), LABEL_INK),
                new Row(label_origin, race.hasInnateOrigin() && snapshot.innateOrigin() != null
                        ? (snapshot.stolenOrigin() ? stolen() : snapshot.innateOrigin().displayName()) : none(), LABEL_INK));
    }

    private static Component realmValue(CorpseAptitudeSnapshot snapshot) {
        MutableComponent value = Component.m_237119_().m_7220_(snapshot.race().realmDisplayName(snapshot.realm()));
        Realm realm = snapshot.realm();
        // Mortal and the two immortal realms show only the realm name; every other realm adds a
        // space and the sub-stage name.
        if (realm != Realm.MORTAL && realm != Realm.TRUE_IMMORTAL && realm != Realm.LOOSE_IMMORTAL) {
            value.m_130946_(" ").m_7220_(snapshot.subStage().displayName());
        }
        return value;
    }

    private static Component bloodlineValue(CorpseAptitudeSnapshot snapshot) {
        // WU is checked before hasBloodline, so it always gets a value from its id, even when the
        // lineage is null.
        if (snapshot.race() == Race.WU) {
            return snapshot.stolenBloodline() ? stolen() : WuBloodline.byId(snapshot.bloodlineId()).displayName();
        }
        BeastLineage lineage = snapshot.bloodline();
        // Races without a bloodline, or with no lineage recorded, read none. The stolen check
        // comes after this, so a stolen flag is not shown for them.
        if (!snapshot.race().hasBloodline() || lineage == null) {
            return none();
        }
        if (snapshot.stolenBloodline()) {
            return stolen();
        }
        // The default grade colour is the same red as the top fox tier. Only the Qingqiu fox line
        // picks a colour, from the tier of its tail count at the snapshot's realm.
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
        // Copied into a local that is never reassigned so the style lambda below can capture it.
        int gradeColor = color;
        Component name = lineage.bloodlineName(snapshot.realm()).m_6881_().m_130938_(style -> style.m_178520_(gradeColor));
        // Half-demons also show their share as a rounded percentage, so a share of 0.375 gives 38.
        if (snapshot.race() != Race.HALF_DEMON) {
            return name;
        }
        return Component.m_237110_("screen.teldavo_cultivation.corpse.aptitude.value.bloodline_share",
                name, Math.round(snapshot.bloodlineShare() * 100.0));
    }

    private static Component label(String key) {
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.label." + key);
    }

    private static Component value(String key) {
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value." + key);
    }

    private static Component none() {
        return value("none");
    }

    private static Component stolen() {
        // Shared by every row that reports a stolen field, always dark red whatever the row's own
        // colour.
        return value("stolen").m_6881_().m_130940_(ChatFormatting.DARK_RED);
    }

    /** Single-line centred text, ellipsised to fit. */
    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        // The centre is worked out from the fitted width, so a clipped title still stays centred.
        FormattedText fitted = fit(text, maxWidth);
        FormattedCharSequence sequence = Language.m_128107_().m_5536_(fitted);
        graphics.m_280649_(f_96547_, sequence, centerX - f_96547_.m_92724_(sequence) / 2, y, color, false);
    }

    private void drawClipped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        FormattedCharSequence sequence = Language.m_128107_().m_5536_(fit(text, maxWidth));
        graphics.m_280649_(f_96547_, sequence, x, y, color, false);
    }

    private FormattedText fit(Component text, int maxWidth) {
        // Returns the text unchanged when it fits. Otherwise it cuts the text to maxWidth less the
        // ellipsis width and appends the ellipsis; if the ellipsis measures 9, a 152-unit column
        // keeps 143 units of text.
        if (f_96547_.m_92852_(text) <= maxWidth) {
            return text;
        }
        FormattedText ellipsis = CommonComponents.f_238772_;
        return FormattedText.m_130773_(f_96547_.m_92854_(text, maxWidth - f_96547_.m_92852_(ellipsis)), ellipsis);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Opened over a container that has since closed: close this screen too.
        if (f_96541_ != null && f_96541_.f_91074_ != null && parent != null
                && f_96541_.f_91074_.f_36096_ == f_96541_.f_91074_.f_36095_) {
            // Clears to no screen instead of returning to parent, which is what m_7379_ would
            // choose in this state.
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        if (f_96541_ == null) {
            return;
        }
        // With no parent, or once the two player menu fields match, closing clears the screen;
        // otherwise it goes back to the parent it was opened over.
        boolean lootStillOpen = parent != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.f_36096_ != f_96541_.f_91074_.f_36095_;
        f_96541_.m_91152_(lootStillOpen ? parent : null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
