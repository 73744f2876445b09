/*
 * Client screen for drawing a talisman, or in the spell context a custom spell book, from a use
 * mode and up to four glyphs. Input events go first to TalismanDrawingInputController, which calls
 * back into the package-private helpers here, and drawing and tooltips go to static helpers that
 * read the screen through its accessors. Every status, cost and permission is found by compiling
 * the local draft again on each call. Draft edits change the local TalismanDrawingDraftController
 * and are mirrored to the server with the draft as it was before the edit. Completion sends one
 * packet and then blocks further completion until the menu revision moves or 900 ms pass, and in
 * the spell context it needs a second click.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightLocks;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileIssue;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanCreationNamePolicy;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.network.CompleteTalismanPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.UpdateTalismanDraftPacket;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TalismanDrawingScreen extends AbstractContainerScreen<TalismanDrawingMenu> {
    /**
     * Local copy of the mode and glyph list; every compile, lock check and outgoing packet reads
     * the draft from here.
     */
    private final TalismanDrawingDraftController draft;
    private final TalismanDrawingCatalogViewport catalogViewport;
    private final TalismanDrawingInputController inputController;
    /**
     * Holds the first click of the two-click spell creation; it is cleared by any name edit,
     * accepted draft action or sent completion.
     */
    private final SpellCreationConfirmationState spellCreationConfirmation = new SpellCreationConfirmationState();
    private EditBox nameField;
    /**
     * -1 means no completion is in flight; otherwise the menu revision at the moment the
     * completion packet was sent.
     */
    private int pendingRevision = -1;
    /**
     * Deadline on the Util.m_137550_() clock after which a pending completion is given up even if
     * the revision never changed.
     */
    private long pendingUntilMillis;

    /**
     * The draft controller and catalog viewport are built before the input controller because the
     * input controller is handed this screen and the viewport.
     */
    public TalismanDrawingScreen(TalismanDrawingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        draft = new TalismanDrawingDraftController(menu);
        catalogViewport = new TalismanDrawingCatalogViewport(menu.drawingContext());
        inputController = new TalismanDrawingInputController(this, catalogViewport);
        f_97726_ = 366;
        f_97727_ = 232;
        f_97728_ = 8;
        f_97729_ = 6;
        f_97730_ = 177;
        f_97731_ = 138;
    }

    @Override
    protected void m_7856_() {
        // Keeps any text typed into an earlier nameField so the field rebuilt below starts with
        // it; on the first run there is no field and the name starts empty.
        String previousName = nameField == null ? "" : nameField.m_94155_();
        super.m_7856_();
        nameField = new EditBox(
                f_96547_, f_97735_ + 8 + 3, f_97736_ + 204 + 4, 129, 12,
                Component.m_237115_("gui.teldavo_cultivation.talisman.name.label")
        );
        nameField.m_94182_(false);
        nameField.m_94199_(TalismanCreationNamePolicy.MAX_EXPLICIT_NAME_LENGTH);
        nameField.m_94153_(TalismanCreationNamePolicy::isEditableText);
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(f_97732_.drawingContext());
        // Masks off the top byte of the theme colours so only the RGB bits reach the field.
        nameField.m_94202_(theme.ink() & 0x00FFFFFF);
        nameField.m_94205_(theme.inkMuted() & 0x00FFFFFF);
        // The old text is restored before the responder is attached, so the restore itself does
        // not go through clearSpellCreationConfirmation.
        nameField.m_94144_(previousName);
        // Any change to the name drops an armed spell confirmation, so a renamed book needs a
        // fresh first click.
        nameField.m_94151_(ignored -> clearSpellCreationConfirmation());
        // Sets the hint now so the rebuilt field shows it before the first frame.
        updateNameHint();
        m_142416_(nameField);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        TalismanDrawingRenderer.renderBackground(this, graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        TalismanDrawingRenderer.renderLabels(this, graphics);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The hint is recomputed every frame so it follows mode and glyph changes without a
        // separate hook.
        updateNameHint();
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The call to m_280072_ is skipped while a catalog dropdown is open or a bulk material is
        // hovered, so the screen's own tooltip is the only one shown then.
        if (openDropdown() == TalismanDrawingCatalog.Dropdown.NONE
                && !TalismanDrawingTooltipPresenter.isBulkMaterialHovered(this, mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
        }
        // Overlay and custom tooltips are drawn after super so they end up on top of what super
        // draws.
        TalismanDrawingRenderer.renderOverlay(this, graphics, mouseX, mouseY);
        TalismanDrawingTooltipPresenter.render(this, graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The input controller gets each click first; only clicks it does not consume fall through
        // to super.
        if (inputController.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int mouseButton, @NotNull ClickType clickType) {
        // A consumed slot click skips the default slot handling entirely.
        if (inputController.slotClicked(slot, slotId, mouseButton, clickType)) {
            return;
        }
        super.m_6597_(slot, slotId, mouseButton, clickType);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (inputController.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the vertical position and the button are passed on for drags.
        if (inputController.mouseDragged(mouseY, button)) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (inputController.mouseReleased(mouseY, button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (inputController.keyPressed(keyCode)) {
            return true;
        }
        // While the name field is focused, every key except code 256 goes to the field and is
        // reported handled, so it never reaches super; key 256 still falls through.
        if (keyCode != 256 && nameField.m_93696_()) {
            nameField.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        // The controller is notified before super.m_7861_() runs.
        inputController.removed();
        super.m_7861_();
    }

    TalismanCompileResult compileCurrent() {
        // No caching: each caller compiles the current draft again, so one frame may compile it
        // several times.
        return TalismanCompiler.compile(TalismanPlan.current(draft.mode(), draft.glyphs()));
    }

    /**
     * Precedence of the summary line: pending, then the first compile issue (or a generic invalid
     * message), then spell complexity over the limit, then an armed confirmation with the age
     * cost, then the spell creation Qi and age cost, and otherwise the plain talisman Qi cost.
     */
    Component summaryComponent() {
        if (isCompletionPending()) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.summary.pending");
        }
        TalismanCompileResult result = compileCurrent();
        if (!result.isSuccess()) {
            return result.issues().isEmpty()
                    ? Component.m_237115_("gui.teldavo_cultivation.talisman.summary.invalid")
                    : Component.m_237115_(result.issues().get(0).error().translationKey());
        }
        // A successful result is expected to carry a compiled plan; the check just above makes
        // sure only that case gets here.
        CompiledTalismanPlan plan = result.compiledPlan().orElseThrow();
        if (f_97732_.isSpellContext() && plan.complexityCost() > SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.spell.summary.too_complex",
                    plan.complexityCost(), SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST
            );
        }
        if (isSpellCreationConfirmationArmed()) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.spell.summary.confirm_age_cost",
                    creationAgeCostYears()
            );
        }
        if (f_97732_.isSpellContext()) {
            // In the spell context the Qi shown is the plan cost converted by SpellBalanceTable,
            // not the raw plan cost that talismans use.
            long cost = SpellBalanceTable.customSpellCreationQiCost(plan.qiCost());
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.spell.summary.creation_qi",
                    cost, creationAgeCostYears()
            );
        }
        return Component.m_237110_("gui.teldavo_cultivation.talisman.summary.qi_cost", plan.qiCost());
    }

    Component qiStatusComponent() {
        return Component.m_237110_(
                "gui.teldavo_cultivation.talisman.summary.qi_status",
                f_97732_.currentQi(), f_97732_.maxQi()
        );
    }

    /**
     * Runs the same checks in the same order as completionDisabledReason, so the two must be
     * changed together. A failed compile gives an empty plan and so false in both branches.
     */
    boolean canComplete() {
        if (isCompletionPending()) {
            return false;
        }
        if (missingDraftSourceSpell() != null) {
            return false;
        }
        if (missingDraftRuneInsight() != null) {
            return false;
        }
        if (f_97732_.isSpellContext()) {
            if (f_97732_.customSpellCapacity() <= 0) {
                return false;
            }
            // Material indices 0 and 1 must each have at least one item.
            for (int material = 0; material < 2; material++) {
                if (f_97732_.materialCount(material) < 1L) {
                    return false;
                }
            }
            // Spell books also need complexity within the limit, enough lifespan for the glyph
            // count, and current Qi at least the converted creation cost.
            return compileCurrent().compiledPlan()
                    .map(plan -> plan.complexityCost() <= SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST
                            && f_97732_.canAffordSpellCreationAge(selectedGlyphs().size())
                            && f_97732_.currentQi()
                                    >= SpellBalanceTable.customSpellCreationQiCost(plan.qiCost()))
                    .orElse(false);
        }
        // Talismans need paper, cinnabar and a brush before the plan's raw Qi cost is compared
        // with current Qi.
        if (f_97732_.paperCount() > 0L && f_97732_.hasCinnabar() && f_97732_.hasBrush()) {
            return compileCurrent().compiledPlan()
                    .map(plan -> f_97732_.currentQi() >= plan.qiCost())
                    .orElse(false);
        }
        return false;
    }

    /**
     * Returns the first reason that stops completion, checked in the same order as canComplete;
     * null comes back from compiledCompletionDisabledReason when every check passes.
     */
    Component completionDisabledReason() {
        if (isCompletionPending()) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.pending");
        }
        Spell missingSourceSpell = missingDraftSourceSpell();
        if (missingSourceSpell != null) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.tooltip.requires_source_spell",
                    missingSourceSpell.displayName()
            );
        }
        RuneInsightChapter missingRuneInsight = missingDraftRuneInsight();
        if (missingRuneInsight != null) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.tooltip.requires_rune_insight",
                    Component.m_237115_(missingRuneInsight.displayKey())
            );
        }
        if (f_97732_.isSpellContext()) {
            if (f_97732_.customSpellCapacity() <= 0) {
                return Component.m_237115_(
                        "gui.teldavo_cultivation.talisman.spell.tooltip.realm_locked"
                );
            }
            for (int material = 0; material < 2; material++) {
                if (f_97732_.materialCount(material) < 1L) {
                    return Component.m_237115_(
                            "gui.teldavo_cultivation.talisman.spell.tooltip.missing_materials"
                    );
                }
            }
            return compiledCompletionDisabledReason();
        }
        if (f_97732_.paperCount() <= 0L) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.missing_paper");
        }
        if (!f_97732_.hasCinnabar()) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.missing_cinnabar");
        }
        if (!f_97732_.hasBrush()) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.missing_brush");
        }
        return compiledCompletionDisabledReason();
    }

    /**
     * Reasons that need the compiled plan: compile issues, spell complexity, spell age limit and
     * finally Qi. Returns null when Qi covers the cost.
     */
    private Component compiledCompletionDisabledReason() {
        TalismanCompileResult result = compileCurrent();
        if (!result.isSuccess()) {
            return result.issues().isEmpty()
                    ? Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.invalid_design")
                    : Component.m_237115_(result.issues().get(0).error().translationKey());
        }
        CompiledTalismanPlan plan = result.compiledPlan().orElseThrow();
        if (f_97732_.isSpellContext()
                && plan.complexityCost() > SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.spell.tooltip.too_complex",
                    plan.complexityCost(), SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST
            );
        }
        if (f_97732_.isSpellContext()
                && !f_97732_.canAffordSpellCreationAge(selectedGlyphs().size())) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.spell.tooltip.age_limit",
                    creationAgeCostYears(),
                    5
            );
        }
        // For example, a plan with qiCost 40 needs 40 Qi as a talisman, but
        // customSpellCreationQiCost(40) as a spell.
        long required = f_97732_.isSpellContext()
                ? SpellBalanceTable.customSpellCreationQiCost(plan.qiCost())
                : plan.qiCost();
        return f_97732_.currentQi() < required
                ? Component.m_237110_(
                        "gui.teldavo_cultivation.talisman.tooltip.insufficient_qi",
                        required, f_97732_.currentQi()
                )
                : null;
    }

    /**
     * Query with a side effect: once the revision differs from the stored one or the deadline has
     * passed, the pending state is cleared for good. For example, a completion sent at revision 7
     * stays pending until the menu reports a revision other than 7 or 900 ms go by.
     */
    boolean isCompletionPending() {
        if (pendingRevision < 0) {
            return false;
        }
        if (f_97732_.revision() == pendingRevision && Util.m_137550_() < pendingUntilMillis) {
            return true;
        }
        clearPending();
        return false;
    }

    /**
     * Rejects null, source-spell or rune-insight locked glyphs, a missing or unsupported mode, and
     * a draft already holding four glyphs. In active mode any remaining glyph fits; in passive
     * mode an empty draft takes only a trigger, and after a leading trigger only non-triggers.
     */
    boolean canSelect(TalismanGlyphDefinition definition) {
        if (definition == null || sourceSpellLocked(definition) || runeInsightLocked(definition)
                || draft.mode() == null || !definition.supports(draft.mode())
                || draft.glyphs().size() >= 4) {
            return false;
        }
        if (draft.mode() == TalismanUseMode.ACTIVE) {
            return true;
        }
        // Passive chains need exactly one trigger, and it must come first.
        boolean trigger = definition.category() == TalismanGlyphCategory.TRIGGER;
        return trigger ? !hasLeadingTrigger() : hasLeadingTrigger();
    }

    /**
     * Gives the reason for the first check that canSelect would fail, in the same order, ending
     * with the passive trigger rule; null means the glyph can be selected.
     */
    Component glyphDisabledReason(TalismanGlyphDefinition definition) {
        Spell sourceSpell = requiredSourceSpell(definition);
        if (sourceSpell != null && sourceSpellLocked(definition)) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.tooltip.requires_source_spell",
                    sourceSpell.displayName()
            );
        }
        if (runeInsightLocked(definition)) {
            // runeInsightLocked returned true only because a chapter was found for this id, so the
            // lookup here has a value.
            RuneInsightChapter chapter = RuneInsightLocks.chapterFor(definition.id()).orElseThrow();
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.tooltip.requires_rune_insight",
                    Component.m_237115_(chapter.displayKey())
            );
        }
        if (draft.mode() == null) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.choose_mode_first");
        }
        if (!definition.supports(draft.mode())) {
            return Component.m_237110_(
                    "gui.teldavo_cultivation.talisman.tooltip.incompatible_mode",
                    TalismanDrawingLayout.modeName(drawingContext(), draft.mode())
            );
        }
        if (draft.glyphs().size() >= 4) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.slots_full");
        }
        return triggerPositionReason(definition);
    }

    /**
     * Glyphs with no linked source spell are never locked; linked ones are locked when no
     * cultivation data is available or the player lacks that spell.
     */
    boolean sourceSpellLocked(TalismanGlyphDefinition definition) {
        Spell sourceSpell = requiredSourceSpell(definition);
        if (sourceSpell == null) {
            return false;
        }
        CultivationData cultivation = clientCultivation();
        return cultivation == null || !cultivation.hasSpell(sourceSpell);
    }

    /**
     * Same rule for rune insight: no chapter means unlocked, and missing cultivation data counts
     * as locked.
     */
    boolean runeInsightLocked(TalismanGlyphDefinition definition) {
        if (definition == null) {
            return false;
        }
        RuneInsightChapter chapter = RuneInsightLocks.chapterFor(definition.id()).orElse(null);
        if (chapter == null) {
            return false;
        }
        CultivationData cultivation = clientCultivation();
        return cultivation == null || !cultivation.hasRuneInsight(chapter);
    }

    /**
     * Checks the glyphs already in the draft rather than a candidate, so completion stays blocked
     * while any placed glyph is locked.
     */
    private @Nullable RuneInsightChapter missingDraftRuneInsight() {
        return RuneInsightLocks.firstMissing(clientCultivation(), draft.glyphs()).orElse(null);
    }

    private @Nullable Spell missingDraftSourceSpell() {
        return TalismanManifestationSpellLinks.firstMissing(
                clientCultivation(), draft.glyphs()
        ).orElse(null);
    }

    /**
     * Null when f_96541_ or its f_91074_ is null or no capability is attached; every caller treats
     * null as not having the spell or insight.
     */
    private @Nullable CultivationData clientCultivation() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? CultivationCapability.get(f_96541_.f_91074_).orElse(null)
                : null;
    }

    @Nullable Spell requiredSourceSpell(TalismanGlyphDefinition definition) {
        if (definition == null) {
            return null;
        }
        return TalismanManifestationSpellLinks.find(definition.id())
                .map(TalismanManifestationSpellLinks.Link::sourceSpell)
                .orElse(null);
    }

    /**
     * Null in active mode or when the glyph fits the passive trigger position.
     */
    private Component triggerPositionReason(TalismanGlyphDefinition definition) {
        if (draft.mode() == TalismanUseMode.ACTIVE) {
            return null;
        }
        boolean trigger = definition.category() == TalismanGlyphCategory.TRIGGER;
        if (!hasLeadingTrigger() && !trigger) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.trigger_first");
        }
        if (hasLeadingTrigger() && trigger) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.trigger_only_first");
        }
        return null;
    }

    /**
     * The first glyph is looked up in TalismanGlyphCatalog; an empty draft or an id not in the
     * catalog counts as having no leading trigger.
     */
    private boolean hasLeadingTrigger() {
        return !draft.glyphs().isEmpty()
                && TalismanGlyphCatalog.find(draft.glyphs().get(0))
                .map(first -> first.category() == TalismanGlyphCategory.TRIGGER)
                .orElse(false);
    }

    List<TalismanDrawingCatalog.Entry> visibleEntries() {
        return catalogViewport.visibleEntries();
    }

    TalismanDrawingCatalog.Entry catalogEntryAt(double mouseX, double mouseY) {
        return catalogViewport.entryAt(f_97735_, f_97736_, mouseX, mouseY);
    }

    /**
     * Mode entries are always enabled; glyph entries follow canSelect, and null is disabled.
     */
    boolean entryEnabled(TalismanDrawingCatalog.Entry entry) {
        return entry != null && (entry.isMode() || canSelect(entry.definition()));
    }
    /**
     * Returns the first issue whose slot index matches, or null when the result is null or has
     * none for that slot.
     */
    TalismanCompileIssue issueForSlot(TalismanCompileResult result, int slotIndex) {
        if (result == null) {
            return null;
        }
        for (TalismanCompileIssue issue : result.issues()) {
            if (issue.slotIndex() == slotIndex) {
                return issue;
            }
        }
        return null;
    }

    boolean issueAtSlot(TalismanCompileResult result, int slotIndex) {
        return issueForSlot(result, slotIndex) != null;
    }

    int maxCatalogScrollRow(int entryCount) {
        return catalogViewport.maxScrollRow(entryCount);
    }

    int catalogThumbHeight(int entryCount) {
        return catalogViewport.thumbHeight(entryCount);
    }

    int catalogThumbTop(int entryCount) {
        return catalogViewport.thumbTop(f_97736_, entryCount);
    }

    void clampCatalogScroll(int entryCount) {
        catalogViewport.clampScroll(entryCount);
    }

    private void clearPending() {
        pendingRevision = -1;
        pendingUntilMillis = 0L;
    }

    /**
     * Whether an earlier arming still holds is decided by SpellCreationConfirmationState from the
     * spell context flag, the authoritative draft revision and the current time.
     */
    boolean isSpellCreationConfirmationArmed() {
        return spellCreationConfirmation.isArmed(
                f_97732_.isSpellContext(),
                f_97732_.authoritativeDraftRevision(),
                Util.m_137550_()
        );
    }

    void clearSpellCreationConfirmation() {
        spellCreationConfirmation.clear();
    }

    /**
     * Spell path: the first valid click only arms and plays a sound, and the second click, while
     * still armed, sends the packet. Talismans send on the first valid click.
     */
    void requestCompletion() {
        if (!canComplete()) {
            return;
        }
        // Spell creation costs lifespan, so the first click only arms a confirmation.
        if (f_97732_.isSpellContext() && !isSpellCreationConfirmationArmed()) {
            spellCreationConfirmation.arm(
                    f_97732_.authoritativeDraftRevision(),
                    Util.m_137550_()
            );
            playClick();
            return;
        }
        // The boolean sent is m_96638_() in the talisman context and always false for spells.
        ModNetwork.CHANNEL.sendToServer(new CompleteTalismanPacket(
                f_97732_.f_38840_, f_97732_.revision(), f_97732_.sessionNonce(), draft.mode(), draft.glyphs(),
                !f_97732_.isSpellContext() && m_96638_(),
                explicitName()
        ));
        // Block further completion until the server bumps the revision or the timeout passes.
        pendingRevision = f_97732_.revision();
        // Completion is blocked for at most 900 ms if the server never bumps the revision.
        pendingUntilMillis = Util.m_137550_() + 900L;
        clearSpellCreationConfirmation();
        playClick();
    }

    /**
     * The snapshot is taken before the edit so the packet carries the draft the action expected to
     * change. A negative id or an action the controller rejects sends nothing and leaves pending
     * and confirmation state alone.
     */
    void applyDraftAction(int actionId) {
        TalismanDraft expectedDraft = draft.snapshot();
        if (actionId < 0 || !draft.apply(actionId)) {
            return;
        }
        // An accepted edit ends any pending wait at once, so the new draft can be completed
        // without waiting out the timeout.
        clearPending();
        clearSpellCreationConfirmation();
        ModNetwork.CHANNEL.sendToServer(new UpdateTalismanDraftPacket(
                f_97732_.f_38840_, f_97732_.sessionNonce(), actionId, expectedDraft
        ));
        playClick();
    }

    void sendMenuAction(int actionId) {
        // Ids outside 0 to 127, or a missing f_96541_ or f_91072_, are dropped without sending
        // anything.
        if (actionId < 0 || actionId > 127 || f_96541_ == null || f_96541_.f_91072_ == null) {
            return;
        }
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, actionId);
    }

    void playClick() {
        // No sound is played when f_96541_ is null.
        if (f_96541_ != null) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        }
    }

    int panelLeft() {
        return f_97735_;
    }

    int panelTop() {
        return f_97736_;
    }

    Font screenFont() {
        return f_96547_;
    }

    Component screenTitle() {
        return f_96539_;
    }

    Component inventoryTitle() {
        return f_169604_;
    }

    TalismanDrawingMenu drawingMenu() {
        return f_97732_;
    }

    TalismanUseMode selectedMode() {
        return draft.mode();
    }

    List<ResourceLocation> selectedGlyphs() {
        return draft.glyphs();
    }

    TalismanDrawingCatalog.CategoryFilter categoryFilter() {
        return catalogViewport.categoryFilter();
    }

    TalismanDrawingCatalog.ElementFilter elementFilter() {
        return catalogViewport.elementFilter();
    }

    TalismanDrawingCatalog.FunctionFilter functionFilter() {
        return catalogViewport.functionFilter();
    }

    TalismanDrawingCatalog.Dropdown openDropdown() {
        return catalogViewport.openDropdown();
    }

    int catalogScrollRow() {
        return catalogViewport.scrollRow();
    }

    TalismanDrawingContext drawingContext() {
        return f_97732_.drawingContext();
    }

    boolean isSpellContext() {
        return f_97732_.drawingContext() == TalismanDrawingContext.SPELL;
    }

    /**
     * Label key: confirm_create_book when armed, else create_book in the spell context, else seal.
     */
    Component completionActionLabel() {
        return Component.m_237115_("gui.teldavo_cultivation.talisman."
                + (isSpellCreationConfirmationArmed()
                ? "spell.confirm_create_book"
                : isSpellContext() ? "spell.create_book" : "seal"));
    }

    /**
     * Talismans get a fixed tooltip; spells get the create or confirm tooltip with the age cost
     * filled in.
     */
    Component completionActionTooltip() {
        if (!isSpellContext()) {
            return Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.seal");
        }
        return Component.m_237110_(
                "gui.teldavo_cultivation.talisman."
                        + (isSpellCreationConfirmationArmed()
                        ? "spell.tooltip.confirm_create_book"
                        : "spell.tooltip.create_book"),
                creationAgeCostYears()
        );
    }

    /**
     * Empty outside the spell context; passive spells show a behaviour note, and active spells
     * show complexity against the limit, with 0 when the draft does not compile.
     */
    Component contextNoteComponent() {
        if (!isSpellContext()) {
            return Component.m_237119_();
        }
        if (selectedMode() == TalismanUseMode.PASSIVE) {
            return Component.m_237115_(
                    "gui.teldavo_cultivation.talisman.spell.passive_behavior"
            );
        }
        return Component.m_237110_(
                "gui.teldavo_cultivation.talisman.spell.complexity",
                compileCurrent().compiledPlan()
                        .map(CompiledTalismanPlan::complexityCost)
                        .orElse(0),
                SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST
        );
    }

    /**
     * Empty until nameField exists.
     */
    String explicitName() {
        return nameField == null ? "" : nameField.m_94155_();
    }

    /**
     * Whether the typed name or a derived name is used is left to TalismanCreationNamePolicy,
     * given the current mode and glyphs.
     */
    Component displayedCreationName() {
        return TalismanCreationNamePolicy.displayName(
                explicitName(),
                TalismanPlan.current(selectedMode(), selectedGlyphs()),
                drawingContext()
        );
    }

    /**
     * Depends only on the number of glyphs, so reordering the same glyphs never changes it.
     */
    double creationAgeCostYears() {
        return SpellBalanceTable.customSpellCreationAgeCostYears(selectedGlyphs().size());
    }

    /**
     * Without a mode the hint is a fixed placeholder; with one it is the default chain name for
     * the current plan, so the hint tracks the draft.
     */
    private void updateNameHint() {
        if (nameField == null) {
            return;
        }
        Component hint = selectedMode() == null
                ? Component.m_237115_("gui.teldavo_cultivation.talisman.name.placeholder")
                : TalismanCreationNamePolicy.defaultChainName(
                        TalismanPlan.current(selectedMode(), selectedGlyphs()), drawingContext()
                );
        nameField.m_257771_(hint);
    }
}
