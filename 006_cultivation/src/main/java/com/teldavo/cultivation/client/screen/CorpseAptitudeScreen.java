/*
 * Renders a fixed-size popup listing six aptitude rows for a corpse: race, realm, spirit root,
 * physique, bloodline and origin. On each render it uses the live corpse entity's snapshot, or the
 * snapshot passed at construction when the entity is missing or not alive. rows builds the label,
 * value and colour triples that both the draw loop and tooltip use, so row indices 0–5 mean the
 * same thing in both. rowAt maps the mouse to one of those indices, and tooltip expands that row
 * into stolen, absent or detail lines. Closing goes back to the parent only while the player's
 * f_36096_ differs from f_36095_; otherwise it goes to null.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.MowuWeakness;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.BloodlineBonusHelper;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;

import java.util.ArrayList;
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

/** Read-only aptitude sheet for a corpse, opened from its loot screen. */
@OnlyIn(Dist.CLIENT)
public class CorpseAptitudeScreen extends StyledPopupScreen {

    /**
     * Layout constants in pixels. rowAt and the render loop both place the first row at TITLE_BAR
     * + 8 and step by ROW_HEIGHT, so changing one without the other misaligns hover and drawing.
     */
    static final int PANEL_WIDTH = 228;
    static final int PANEL_HEIGHT = 178;
    static final int TITLE_BAR = 22;
    static final int ROW_HEIGHT = 15;
    static final int LABEL_WIDTH = 52;
    /**
     * LABEL_INK and NOTE_INK are 0xRRGGBB values passed to text draws, while DIVIDER carries an
     * opaque 0xFF alpha byte because it goes to the fill call.
     */
    static final int LABEL_INK = 0x2F4863;
    static final int NOTE_INK = 0x607385;
    /**
     * Unknown values reuse the note colour, so an unknown sheet reads like the note beneath it.
     */
    static final int UNKNOWN_INK = NOTE_INK;
    static final int DIVIDER = 0xFFCDDAE3;

    /**
     * When parent is null, neither the tick check nor closing ever returns to it; closing goes
     * straight to null.
     */
    @Nullable
    private final Screen parent;
    /** Every frame reads the live entity when it is still present. */
    private final int corpseEntityId;
    /** Shown when the corpse entity is no longer present on the client. */
    private CorpseAptitudeSnapshot storedSnapshot = CorpseAptitudeSnapshot.UNKNOWN;

    /**
     * Delegates to the two-argument constructor and then replaces the UNKNOWN default, so only
     * this form can show real values once the entity is gone.
     */
    public CorpseAptitudeScreen(@Nullable Screen parent, int corpseEntityId,
                                CorpseAptitudeSnapshot storedSnapshot) {
        this(parent, corpseEntityId);
        this.storedSnapshot = storedSnapshot;
    }

    public CorpseAptitudeScreen(@Nullable Screen parent, int corpseEntityId) {
        // This title is only the base screen title; the bold header drawn in render builds its own
        // text from the corpse name.
        super(Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.button"));
        this.parent = parent;
        this.corpseEntityId = corpseEntityId;
    }

    /**
     * Centres the panel. For example, f_96543_ = 428 gives (428 - 228) / 2 = 100. It goes negative
     * when the screen is narrower than the panel.
     */
    private int left() { return (f_96543_ - PANEL_WIDTH) / 2; }

    private int top() { return (f_96544_ - PANEL_HEIGHT) / 2; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Adds the close control on the title bar and an 80-pixel secondary button at x = left +
        // 74, 28 pixels above the panel bottom. That button calls m_7379_, the same path as
        // closing.
        addClose(left(), top(), PANEL_WIDTH);
        m_142416_(PopupButton.secondary(
                        CommonComponents.f_130660_, button -> m_7379_())
                .bounds(left() + (PANEL_WIDTH - 80) / 2,
                        top() + PANEL_HEIGHT - 28, 80, 20)
                .build());
    }

    /**
     * Looks the id up in the client level on every call. It returns null when f_96541_ or its
     * level is missing, when the entity is not a CorpseEntity, or when m_6084_ is false; null
     * makes render fall back to storedSnapshot.
     */
    @Nullable
    private CorpseEntity corpse() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        Entity entity = f_96541_.f_91073_.m_6815_(corpseEntityId);
        return entity instanceof CorpseEntity found && found.m_6084_()
                ? found : null;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY,
                       float partialTick) {
        m_280273_(graphics);
        int left = left();
        int top = top();
        UnifiedPopupStyle.panel(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);

        // The corpse is resolved again on every frame, so a corpse that vanishes while the sheet
        // is open switches to the stored snapshot on the next frame.
        CorpseEntity corpse = corpse();
        CorpseAptitudeSnapshot snapshot = corpse == null
                ? storedSnapshot : corpse.snapshot();
        Component name = titleName(corpse, snapshot);
        Component title = Component.m_237110_(
                        "screen.teldavo_cultivation.corpse.aptitude.title", name)
                .m_130940_(ChatFormatting.BOLD);
        UnifiedPopupStyle.header(graphics, f_96547_, title, left, top, PANEL_WIDTH);

        // The first row starts 30 pixels below the panel top (22 + 8), the same origin rowAt
        // subtracts.
        int y = top + TITLE_BAR + 8;
        for (Row row : rows(snapshot)) {
            graphics.m_280614_(f_96547_, row.label(), left + 12, y, LABEL_INK, false);
            // The value column starts at left + 64 and gets 228 - 24 - 52 = 152 pixels; longer
            // text is cut by fit.
            drawClipped(graphics, row.value(), left + 12 + LABEL_WIDTH, y,
                    PANEL_WIDTH - 12 - 12 - LABEL_WIDTH, row.color());
            // Draws a one-pixel divider 11 pixels below each row's top, inside the 6-pixel band
            // that rowAt treats as a gap.
            graphics.m_280509_(left + 10, y + ROW_HEIGHT - 4, left + PANEL_WIDTH - 10,
                    y + ROW_HEIGHT - 3, DIVIDER);
            y += ROW_HEIGHT;
        }
        Component note = Component.m_237115_(snapshot.known()
                ? "screen.teldavo_cultivation.corpse.aptitude.note"
                : "screen.teldavo_cultivation.corpse.aptitude.note.unknown");
        // The note wraps to 204 pixels, and at most two wrapped lines are drawn 10 pixels apart;
        // any further lines are dropped.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(note, PANEL_WIDTH - 24);
        y += 3;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), left + 12,
                    y + i * 10, NOTE_INK, false);
        }

        // The base widgets are drawn after the panel so they sit on top of it, and the tooltip is
        // drawn last so it covers everything.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int hovered = rowAt(mouseX, mouseY);
        if (hovered >= 0) {
            List<FormattedCharSequence> tooltip = new ArrayList<>();
            for (Component line : tooltip(snapshot, hovered)) {
                // Each tooltip line wraps to the smaller of 360 and f_96543_ - 24. For example, a
                // 300-pixel-wide screen gives 276.
                tooltip.addAll(f_96541_.f_91062_.m_92923_(line,
                        Math.min(360, f_96543_ - 24)));
            }
            graphics.m_280245_(f_96541_.f_91062_, tooltip, mouseX, mouseY);
        }
    }

    /**
     * The hover area is inset 12 pixels on each side and covers six rows of 15, which is 90
     * pixels. The bottom 6 pixels of each row return -1. For example, offset 35 gives 35 % 15 = 5,
     * which is row 2 (spirit root); offset 40 gives 10, which is at least 9, so it returns -1.
     */
    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < left() + 12 || mouseX >= left() + PANEL_WIDTH - 12) return -1;
        double offset = mouseY - top() - TITLE_BAR - 8;
        if (offset < 0 || offset >= ROW_HEIGHT * 6) return -1;
        if (offset % ROW_HEIGHT >= ROW_HEIGHT - 6) return -1;
        return (int) (offset / ROW_HEIGHT);
    }

    /**
     * Each tooltip starts with a gold "label: value" headline. An unknown snapshot adds only the
     * unknown note. A known one then tries stolen, then absent, then row details, and ends with
     * the snapshot footer. Rows 0 and 1 have no details, so they get just the headline and the
     * footer.
     */
    static List<Component> tooltip(
            CorpseAptitudeSnapshot snapshot, int row) {
        if (row < 0 || row >= 6) return List.of();
        Row visible = rows(snapshot).get(row);
        List<Component> lines = new ArrayList<>();
        lines.add(visible.label().m_6881_().m_130940_(ChatFormatting.GOLD)
                .m_130946_(": ")
                .m_7220_(visible.value().m_6881_().m_130940_(ChatFormatting.GOLD)));
        if (!snapshot.known()) {
            lines.add(Component.m_237115_(
                            "screen.teldavo_cultivation.corpse.aptitude.note.unknown")
                    .m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        // These conditions match the stolen() branches in rows and bloodlineValue, so the red
        // stolen line appears exactly where the row itself shows stolen. For row 4, WU counts even
        // when bloodline() is null.
        boolean hidden = switch (row) {
            case 2 -> snapshot.race().hasSpiritRoot() && snapshot.stolenRoot();
            case 3 -> snapshot.race() == Race.HUMAN && snapshot.stolenPhysique();
            case 4 -> snapshot.race().hasBloodline()
                    && (snapshot.race() == Race.WU
                        || snapshot.bloodline() != null)
                    && snapshot.stolenBloodline();
            case 5 -> snapshot.race().hasInnateOrigin()
                    && snapshot.innateOrigin() != null && snapshot.stolenOrigin();
            default -> false;
        };
        if (hidden) {
            lines.add(info("stolen").m_130940_(ChatFormatting.RED));
            return lines;
        }
        // These conditions match the none() branches in rows and bloodlineValue, checked after
        // stolen. A WU race never counts as absent for row 4.
        boolean absent = switch (row) {
            case 2 -> !snapshot.race().hasSpiritRoot();
            case 3 -> snapshot.race() != Race.HUMAN;
            case 4 -> !snapshot.race().hasBloodline()
                    || (snapshot.race() != Race.WU
                        && snapshot.bloodline() == null);
            case 5 -> !snapshot.race().hasInnateOrigin()
                    || snapshot.innateOrigin() == null;
            default -> false;
        };
        if (absent) {
            lines.add(info("none").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        switch (row) {
            case 2 -> {
                lines.add(Component.m_237110_(
                                "screen.teldavo_cultivation.corpse.aptitude.tooltip.root_efficiency",
                                String.format(java.util.Locale.ROOT, "%.2f",
                                        snapshot.spiritRoot()
                                                .cultivationEfficiencyMultiplier()))
                        .m_130940_(ChatFormatting.GREEN));
                lines.add(Component.m_237115_(snapshot.spiritRoot().tooltipKey())
                        .m_130940_(ChatFormatting.GRAY));
            }
            case 3 -> lines.add(Component.m_237115_(snapshot.physique().tooltipKey())
                    .m_130940_(ChatFormatting.GRAY));
            case 4 -> {
                // WU descriptions come from the bloodlineId lookup. Other races use the
                // BeastLineage, which the absent check has already guaranteed is non-null here.
                if (snapshot.race() == Race.WU) {
                    lines.add(WuBloodline.byId(snapshot.bloodlineId())
                            .description().m_6881_().m_130940_(ChatFormatting.GRAY));
                } else {
                    BeastLineage lineage = snapshot.bloodline();
                    // The share is shown as a whole percent. For example, a share of 0.42 prints
                    // "42%".
                    lines.add(Component.m_237110_(
                                    "screen.teldavo_cultivation.attr.id.bloodline_share",
                                    String.format(
                                            java.util.Locale.ROOT,
                                            "%.0f%%",
                                            snapshot.bloodlineShare() * 100.0))
                            .m_130940_(ChatFormatting.GOLD));
                    lines.add(lineage.description(snapshot.realm())
                            .m_6881_().m_130940_(ChatFormatting.GRAY));
                    lines.add(Component.m_237115_(lineage.mechanicKey())
                            .m_130940_(ChatFormatting.AQUA));
                    // pointsFor yields at least five values, and each is printed with an explicit
                    // sign.
                    int[] proportional = BloodlineBonusHelper.pointsFor(
                            lineage, snapshot.bloodlineShare());
                    lines.add(Component.m_237110_(
                                    "screen.teldavo_cultivation.attr.id.bloodline_values",
                                    signed(proportional[0]), signed(proportional[1]),
                                    signed(proportional[2]), signed(proportional[3]),
                                    signed(proportional[4]))
                            .m_130940_(ChatFormatting.GREEN));
                    lines.add(Component.m_237110_(
                                    "screen.teldavo_cultivation.attr.id.bloodline_resonance",
                                    lineage.element().displayName(),
                                    String.format(java.util.Locale.ROOT, "%.2f",
                                            SpiritRootBonusHelper
                                                    .bloodlineElementMultiplier(
                                                            snapshot.race(), lineage,
                                                            lineage.element(),
                                                            snapshot.bloodlineShare())))
                            .m_130940_(ChatFormatting.AQUA));
                    lines.add(lineage.giftName().m_6881_().m_130940_(ChatFormatting.GOLD));
                    lines.add(lineage.giftDescription()
                            .m_6881_().m_130940_(ChatFormatting.GRAY));
                    // appendTooltip may return a different list. Its contents are then copied into
                    // lines so the footer added below still lands in the returned list.
                    List<Component> mowu = MowuWeakness.appendTooltip(lineage, lines);
                    if (mowu != lines) { lines.clear(); lines.addAll(mowu); }
                }
            }
            case 5 -> lines.addAll(InnateOriginRules.tooltip(
                    snapshot.innateOrigin()));
            default -> { }
        }
        // The footer is reached for every known row that is neither stolen nor absent, including
        // race and realm.
        lines.add(info("snapshot").m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static MutableComponent info(String key) {
        return Component.m_237115_(
                "screen.teldavo_cultivation.corpse.aptitude.tooltip." + key);
    }

    /**
     * Zero and positive values get a plus sign: 0 gives "+0", 7 gives "+7", and -3 stays "-3".
     */
    private static String signed(int value) {
        return value >= 0 ? "+" + value : Integer.toString(value);
    }

    /**
     * A non-empty stored display name wins even while the live corpse exists. The owner name is
     * used only when the stored name is empty, and the unknown value only when there is also no
     * corpse.
     */
    private static Component titleName(@Nullable CorpseEntity corpse,
                                       CorpseAptitudeSnapshot snapshot) {
        if (!snapshot.displayName().isEmpty()) {
            return StoredNameResolver.display(snapshot.displayName());
        }
        if (corpse != null) return corpse.getOwnerDisplayName();
        return Component.m_237115_(
                "screen.teldavo_cultivation.corpse.aptitude.value.unknown");
    }

    /**
     * A row's color argument is the tint for its value text; labels are always drawn in LABEL_INK.
     */
    record Row(Component label, Component value, int color) { }

    /**
     * Always returns exactly six rows in a fixed order; rowAt's bound of 6 and tooltip's switch
     * cases depend on these indices.
     */
    static List<Row> rows(CorpseAptitudeSnapshot snapshot) {
        Component raceLabel = label("race");
        Component realmLabel = label("realm");
        Component rootLabel = label("spirit_root");
        Component physiqueLabel = label("physique");
        Component bloodlineLabel = label("bloodline");
        Component originLabel = label("origin");
        if (!snapshot.known()) {
            Component unknown = value("unknown");
            return List.of(
                    new Row(raceLabel, unknown, UNKNOWN_INK),
                    new Row(realmLabel, unknown, UNKNOWN_INK),
                    new Row(rootLabel, unknown, UNKNOWN_INK),
                    new Row(physiqueLabel, unknown, UNKNOWN_INK),
                    new Row(bloodlineLabel, unknown, UNKNOWN_INK),
                    new Row(originLabel, unknown, UNKNOWN_INK));
        }
        Race race = snapshot.race();
        // For each slot, absence is checked before the stolen flag. A race that lacks the slot
        // shows none even if its stolen flag is set.
        return List.of(
                new Row(raceLabel, Component.m_237115_(race.translationKey()),
                        LABEL_INK),
                new Row(realmLabel, realmValue(snapshot), LABEL_INK),
                new Row(rootLabel, !race.hasSpiritRoot() ? none()
                        : snapshot.stolenRoot() ? stolen()
                        : AptitudePresentation.root(snapshot.spiritRoot()), LABEL_INK),
                new Row(physiqueLabel, race != Race.HUMAN ? none()
                        : snapshot.stolenPhysique() ? stolen()
                        : AptitudePresentation.physique(snapshot.physique()), LABEL_INK),
                new Row(bloodlineLabel, bloodlineValue(snapshot), LABEL_INK),
                new Row(originLabel, !race.hasInnateOrigin()
                        || snapshot.innateOrigin() == null ? none()
                        : snapshot.stolenOrigin() ? stolen()
                        : snapshot.innateOrigin().displayName(), LABEL_INK));
    }

    /**
     * Appends the sub-stage after the race-specific realm name, except for MORTAL, TRUE_IMMORTAL
     * and LOOSE_IMMORTAL, which show the realm name alone.
     */
    private static Component realmValue(CorpseAptitudeSnapshot snapshot) {
        MutableComponent value = Component.m_237119_()
                .m_7220_(snapshot.race()
                        .realmDisplayName(snapshot.realm()));
        Realm realm = snapshot.realm();
        if (realm != Realm.MORTAL && realm != Realm.TRUE_IMMORTAL
                && realm != Realm.LOOSE_IMMORTAL) {
            value.m_130946_(" ").m_7220_(snapshot.subStage().displayName());
        }
        return value;
    }

    /**
     * WU returns before the hasBloodline and null-lineage checks, so it shows a name from
     * bloodlineId even when bloodline() is null. Other races show none, then stolen, then the
     * lineage name tinted 0xC33B3B by default.
     */
    private static Component bloodlineValue(CorpseAptitudeSnapshot snapshot) {
        if (snapshot.race() == Race.WU) {
            if (snapshot.stolenBloodline()) return stolen();
            return WuBloodline.byId(snapshot.bloodlineId()).displayName();
        }
        BeastLineage lineage = snapshot.bloodline();
        if (!snapshot.race().hasBloodline() || lineage == null) return none();
        if (snapshot.stolenBloodline()) return stolen();
        int color = 0xC33B3B;
        // For QINGQIU_FOX the tint follows the tier of the tail count derived from the realm, so
        // the colour changes as the realm rises.
        if (lineage == BeastLineage.QINGQIU_FOX) {
            color = switch (QingqiuFoxRules.tier(
                    QingqiuFoxRules.tails(snapshot.realm()))) {
                case LOW -> 0x367C4F;
                case MID -> 0x326CB0;
                case HIGH -> 0x8551B0;
                case SUPREME -> 0xA67616;
                case IMMORTAL -> 0xC33B3B;
            };
        }
        // The value is copied into a new local because the style lambda can only capture an
        // effectively final variable, and color is reassigned by the switch.
        int gradeColor = color;
        Component base = lineage.bloodlineName(snapshot.realm()).m_6881_()
                .m_130938_(style -> style.m_178520_(gradeColor));
        // Only HALF_DEMON wraps the name with a rounded percentage. For example, a share of 0.375
        // gives Math.round(37.5) = 38.
        return snapshot.race() != Race.HALF_DEMON ? base
                : Component.m_237110_(
                        "screen.teldavo_cultivation.corpse.aptitude.value.bloodline_share",
                        base,
                        Math.round(snapshot.bloodlineShare() * 100.0));
    }

    private static Component label(String key) {
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.label."
                + key);
    }

    private static Component value(String key) {
        return Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value."
                + key);
    }

    private static Component none() { return value("none"); }

    /**
     * Returns a copy of the stolen value styled dark red, which also tints the tooltip headline
     * for stolen rows.
     */
    private static Component stolen() {
        return value("stolen").m_6881_().m_130940_(ChatFormatting.DARK_RED);
    }

    /**
     * Places the clipped text so its measured width is split evenly around center. Measuring after
     * clipping keeps truncated text centred.
     */
    private void drawCentered(GuiGraphics graphics, Component text, int center,
                              int y, int maxWidth, int color) {
        FormattedText clipped = fit(text, maxWidth);
        FormattedCharSequence visible = Language.m_128107_().m_5536_(clipped);
        graphics.m_280649_(f_96547_, visible, center - f_96547_.m_92724_(visible) / 2, y, color, false);
    }

    private void drawClipped(GuiGraphics graphics, Component text, int x, int y,
                              int maxWidth, int color) {
        FormattedCharSequence visible = Language.m_128107_()
                .m_5536_(fit(text, maxWidth));
        graphics.m_280649_(f_96547_, visible, x, y, color, false);
    }

    /**
     * Text that fits is returned unchanged. Otherwise the text is cut to maxWidth minus the suffix
     * width and the suffix is appended. For example, with maxWidth 152 and a 9-pixel suffix, the
     * text is cut at 143 pixels.
     */
    private FormattedText fit(Component text, int maxWidth) {
        if (f_96547_.m_92852_(text) <= maxWidth) return text;
        FormattedText suffix = CommonComponents.f_238772_;
        return FormattedText.m_130773_(
                f_96547_.m_92854_(text, maxWidth - f_96547_.m_92852_(suffix)), suffix);
    }

    /**
     * The parent check keeps a sheet opened without a parent from closing itself here; with a
     * parent, it closes straight to the world rather than back to the parent.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        // Once the loot container has closed, close this nested panel as well.
        if (f_96541_ != null && f_96541_.f_91074_ != null && parent != null
                && f_96541_.f_91074_.f_36096_
                == f_96541_.f_91074_.f_36095_) {
            f_96541_.m_91152_(null);
        }
    }

    /**
     * Uses the opposite of the tick test, so the two never disagree about whether the loot
     * container is still open. It does nothing when f_96541_ is null.
     */
    @Override
    public void m_7379_() {
        if (f_96541_ == null) return;
        // Return to the loot screen while its container is still open,
        // otherwise return to the world.
        boolean lootStillOpen = parent != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.f_36096_
                != f_96541_.f_91074_.f_36095_;
        f_96541_.m_91152_(lootStillOpen ? parent : null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
