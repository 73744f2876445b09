/*
 * Drives the screen where one player draws a talisman draft or a spell draft at a table block. The
 * screen holds a drawing context, the table position, a session nonce and, on the server, the live
 * table block entity, plus material slots and 36 player slots. The server constructors take the
 * opening draft and revision from the block entity. The network factory builds the menu with no
 * block entities, so counts and drafts come from the shared sync state. Requests must match the
 * nonce and revision before a draft changes or a completion runs. Server-side changes go through
 * acknowledgeMutation, which bumps the revision, refreshes the mirrors and pushes the new state.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModMenuTypes;
import com.teldavo.cultivation.util.SpellBalanceTable;

import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TalismanDrawingMenu extends AbstractContainerMenu {
    public static final int PAPER_SLOT = 0;
    public static final int CINNABAR_SLOT = 1;
    public static final int BRUSH_SLOT = 2;
    /**
     * Paper, cinnabar and brush make three talisman material slots.
     */
    public static final int MATERIAL_SLOT_COUNT = 3;
    /** Spell tables expose only two material slots. */
    public static final int SPELL_MATERIAL_SLOT_COUNT = 2;
    /**
     * Player slots start at index 3, right after the three talisman material slots. The spell
     * context uses playerSlotStart() instead, so this constant is only read on the talisman
     * quick-move path.
     */
    public static final int PLAYER_SLOT_START = MATERIAL_SLOT_COUNT;
    public static final int PLAYER_SLOT_COUNT = 36;

    /**
     * Slot positions for the layout; the two spell-table slots use their own X values, which fall
     * between the talisman ones.
     */
    public static final int PAPER_SLOT_X = 223;
    public static final int CINNABAR_SLOT_X = 249;
    public static final int BRUSH_SLOT_X = 275;
    public static final int SPELL_BOOK_SLOT_X = 236;
    public static final int SPELL_STONE_SLOT_X = 264;
    public static final int MATERIAL_SLOT_Y = 20;
    public static final int PLAYER_INVENTORY_X = 177;
    public static final int PLAYER_INVENTORY_Y = 151;
    public static final int PLAYER_HOTBAR_Y = 209;

    private final Player owner;
    private final TalismanDrawingContext drawingContext;
    private final ContainerLevelAccess tableAccess;
    private final BlockPos tablePos;
    @Nullable private final TalismanTableBlockEntity tableEntityRef;
    @Nullable private final SpellTableBlockEntity spellTableEntityRef;
    /**
     * Three-slot container refreshed by updateServerMirrors through the sync state; paperStack and
     * cinnabarStack read from it, not from the table.
     */
    private final SimpleContainer materialProxies = new SimpleContainer(MATERIAL_SLOT_COUNT);
    private final SimpleContainer clientBrush = new SimpleContainer(1);
    /**
     * Never zero; both fromNetwork and the private constructor reject a zero nonce.
     */
    private final long sessionNonce;
    private final TalismanDrawingMenuSyncState syncState = new TalismanDrawingMenuSyncState();
    private final TalismanDraft initialDraft;
    /**
     * Returned by serverDraft when this menu holds no block entity for its context.
     */
    private TalismanDraft sessionDraft;

    /**
     * Reads the payload in a fixed order the writer must match: context, position, nonce,
     * revision, draft. A revision outside 0..32767 fails, so 40000 is rejected. The draft must
     * also pass the context's allowsDraft check. No block entities are attached, so counts and
     * drafts fall back to the sync state.
     */
    public static TalismanDrawingMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buffer) {
        TalismanDrawingContext context = TalismanDrawingContext.read(buffer);
        BlockPos pos = buffer.m_130135_();
        long nonce = buffer.readLong();
        if (nonce == 0L) throw new DecoderException("Invalid talisman drawing menu payload");
        int revision = buffer.m_130242_();
        if (revision < 0 || revision > Short.MAX_VALUE) throw new DecoderException("Invalid talisman draft revision");
        TalismanDraft draft = TalismanDraftCodec.read(buffer);
        if (!context.allowsDraft(draft)) throw new DecoderException("Drawing context rejected opening draft");
        return new TalismanDrawingMenu(id, inventory, ContainerLevelAccess.f_39287_, pos, nonce, context, null, null, draft, revision);
    }

    /**
     * The detachment check comes after this(...) because Java needs the delegating call first. A
     * block entity whose level differs from the inventory player's level, or whose m_58901_ flag
     * is set, is rejected only after the menu has been built.
     */
    public TalismanDrawingMenu(int id, Inventory inventory,
                               TalismanTableBlockEntity tableEntity, long sessionNonce) {
        this(id, inventory,
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), tableEntity.m_58899_()),
                tableEntity.m_58899_(), sessionNonce, TalismanDrawingContext.TALISMAN,
                tableEntity, null, tableEntity.getDraft(), tableEntity.getDraftRevision());
        if (tableEntity.m_58904_() != inventory.f_35978_.m_9236_() || tableEntity.m_58901_()) {
            throw new IllegalArgumentException("Detached talisman table block entity");
        }
    }

    /**
     * Resolves the talisman table through requireTalismanTable three separate times, once for the
     * entity, once for the draft and once for the revision.
     */
    public TalismanDrawingMenu(int containerId, Inventory inv, ContainerLevelAccess access,
                               BlockPos pos, long sessionNonce) {
        this(containerId, inv, access, pos, sessionNonce, TalismanDrawingContext.TALISMAN,
                TalismanDrawingMenuAuthority.requireTalismanTable(inv, pos), null,
                TalismanDrawingMenuAuthority.requireTalismanTable(inv, pos).getDraft(),
                TalismanDrawingMenuAuthority.requireTalismanTable(inv, pos).getDraftRevision());
    }

    /**
     * Only the SPELL context is accepted here. The check runs after full construction, including
     * slot setup, because the delegating call must come first.
     */
    public TalismanDrawingMenu(int containerId, Inventory inv, ContainerLevelAccess access,
                               BlockPos pos, long sessionNonce, TalismanDrawingContext context) {
        this(containerId, inv, access, pos, sessionNonce, context, null,
                TalismanDrawingMenuAuthority.requireSpellTable(inv, pos), TalismanDrawingMenuAuthority.requireSpellTable(inv, pos).getDraft(),
                TalismanDrawingMenuAuthority.requireSpellTable(inv, pos).getDraftRevision());
        if (context != TalismanDrawingContext.SPELL) throw new IllegalArgumentException("Spell-table constructor requires SPELL context");
    }

    public TalismanDrawingMenu(int id, Inventory inventory,
                               SpellTableBlockEntity tableEntity, long sessionNonce) {
        this(id, inventory,
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), tableEntity.m_58899_()),
                tableEntity.m_58899_(), sessionNonce, TalismanDrawingContext.SPELL,
                null, tableEntity, tableEntity.getDraft(), tableEntity.getDraftRevision());
        if (tableEntity.m_58904_() != inventory.f_35978_.m_9236_() || tableEntity.m_58901_()) {
            throw new IllegalArgumentException("Detached spell table block entity");
        }
    }

    /**
     * Order matters here. The nonce is checked first, a null opening draft becomes the empty
     * draft, and the draft is checked against the context. The sync state is then seeded with the
     * draft and revision before it registers through m_38895_, and the mirrors are refreshed
     * before any slot is added.
     */
    private TalismanDrawingMenu(int containerId, Inventory inv, ContainerLevelAccess access,
                               BlockPos pos, long nonce, TalismanDrawingContext context,
                               @Nullable TalismanTableBlockEntity tableEntity,
                               @Nullable SpellTableBlockEntity spellTableEntity,
                               TalismanDraft openingDraft, int openingDraftRevision) {
        super(ModMenuTypes.TALISMAN_DRAWING.get(), containerId);
        if (nonce == 0L) throw new IllegalArgumentException("Invalid talisman drawing session");
        this.owner = Objects.requireNonNull(inv, "inventory").f_35978_;
        this.drawingContext = Objects.requireNonNull(context, "context");
        this.tableAccess = Objects.requireNonNull(access, "access");
        this.tablePos = Objects.requireNonNull(pos, "pos").m_7949_();
        this.tableEntityRef = tableEntity;
        this.spellTableEntityRef = spellTableEntity;
        this.sessionNonce = nonce;
        this.initialDraft = openingDraft == null ? TalismanDraft.empty() : openingDraft;
        if (!drawingContext.allowsDraft(initialDraft)) {
            throw new IllegalArgumentException("Opening draft is invalid for drawing context");
        }
        this.sessionDraft = initialDraft;
        syncState.initialize(initialDraft, openingDraftRevision);
        syncState.register(this::m_38895_);
        updateServerMirrors();
        addMaterialSlots();
        addPlayerSlots(inv);
    }

    private void addMaterialSlots() { TalismanDrawingMenuSlots.addMaterialSlots(this::m_38897_, drawingContext, tableEntityRef, materialProxies, clientBrush); }

    private void addPlayerSlots(Inventory inv) {
        TalismanDrawingMenuSlots.addPlayerSlots(this::m_38897_, inv);
    }

    public long sessionNonce() { return sessionNonce; }
    public TalismanDrawingContext drawingContext() { return drawingContext; }
    public boolean isSpellContext() { return drawingContext == TalismanDrawingContext.SPELL; }
    public BlockPos tablePos() { return tablePos; }
    public TalismanDraft initialDraft() { return initialDraft; }
    public int materialSlotCount() { return TalismanDrawingMenuSlots.materialSlotCount(drawingContext); }
    public int playerSlotStart() { return materialSlotCount(); }

    public int materialSlotX(int materialIndex) { return TalismanDrawingMenuSlots.materialSlotX(drawingContext, materialIndex); }

    public int authoritativeDraftRevision() { return syncState.authoritativeDraftRevision(); }
    public TalismanDraft authoritativeDraft() { return syncState.authoritativeDraft(); }
    public int revision() { return syncState.revision(); }
    public long currentQi() { return syncState.currentQi(); }
    public long maxQi() { return syncState.maxQi(); }
    public int customSpellCapacity() { return syncState.customSpellCapacity(); }
    public long spellCreationAgeBudgetExclusiveTicks() { return syncState.spellCreationAgeBudgetExclusiveTicks(); }
    /**
     * The budget is exclusive, so the cost must be strictly below it; a cost equal to the budget
     * cannot be afforded.
     */
    public boolean canAffordSpellCreationAge(int glyphSlotCount) { return SpellBalanceTable.customSpellCreationAgeCostTicks(glyphSlotCount) < spellCreationAgeBudgetExclusiveTicks(); }
    /**
     * The cost depends only on the glyph count of the synced authoritative draft.
     */
    public int spellCreationAgeCostTenths() { return SpellBalanceTable.customSpellCreationAgeCostTenths(authoritativeDraft().glyphs().size()); }
    /**
     * Reads the live table when this menu holds the talisman entity; otherwise it uses the synced
     * primary count. cinnabarCount does the same with the secondary count.
     */
    public long paperCount() { return tableEntityRef == null ? syncState.primaryMaterialCount() : tableEntityRef.paperCount(); }
    public long cinnabarCount() { return tableEntityRef == null ? syncState.secondaryMaterialCount() : tableEntityRef.cinnabarCount(); }
    public long materialCapacity() { return isSpellContext() ? 4096L
            : 4096L; }
    public ItemStack paperStack() { return materialProxies.m_8020_(PAPER_SLOT); }
    public ItemStack cinnabarStack() { return materialProxies.m_8020_(CINNABAR_SLOT); }
    /**
     * The spell context has no brush slot, so it always reports an empty stack.
     */
    public ItemStack brushStack() { return isSpellContext() ? ItemStack.f_41583_ : f_38839_.get(BRUSH_SLOT).m_7993_(); }

    /**
     * In the spell context the count is stored plus inventory, so 10 stored and 5 in the player's
     * inventory give 15. In the talisman context the brush counts as 1 when present, and unknown
     * indices give 0.
     */
    public long materialCount(int materialIndex) {
        if (drawingContext == TalismanDrawingContext.SPELL) {
            return storedMaterialCount(materialIndex) + inventoryMaterialCount(materialIndex);
        }
        return switch (materialIndex) {
            case PAPER_SLOT -> paperCount();
            case CINNABAR_SLOT -> cinnabarCount();
            case BRUSH_SLOT -> brushStack().m_41619_() ? 0L : 1L;
            default -> 0L;
        };
    }

    /**
     * Gives 0 outside the spell context or for an index other than 0 or 1. Without a spell entity,
     * index 0 maps to the synced primary count and index 1 to the secondary count.
     */
    public long storedMaterialCount(int materialIndex) {
        if (!isSpellContext() || materialIndex < 0 || materialIndex >= SPELL_MATERIAL_SLOT_COUNT) return 0L;
        return spellTableEntityRef == null ? (materialIndex == 0 ? syncState.primaryMaterialCount() : syncState.secondaryMaterialCount())
                : spellTableEntityRef.materialCount(materialIndex);
    }

    public long inventoryMaterialCount(int materialIndex) {
        if (!isSpellContext()) return 0L;
        return syncState.spellInventoryMaterialCount(materialIndex);
    }

    /**
     * Indices outside the context's material slot range give an empty stack instead of throwing.
     */
    public ItemStack materialStack(int materialIndex) {
        return materialIndex < 0 || materialIndex >= materialSlotCount() ? ItemStack.f_41583_ : f_38839_.get(materialIndex).m_7993_();
    }

    public boolean hasCinnabar() { return cinnabarCount() > 0L; }

    /**
     * Needs a non-empty stack that passes m_41763_ and holds a TalismanBrushItem; the spell
     * context never has a brush.
     */
    public boolean hasBrush() {
        if (isSpellContext()) return false;
        ItemStack brush = brushStack();
        return !brush.m_41619_() && brush.m_41763_() && brush.m_41720_() instanceof TalismanBrushItem;
    }

    /**
     * A stale revision fails even when the owner and nonce are correct, so a client must resync
     * before it sends again.
     */
    public boolean acceptsRequest(ServerPlayer player, int revision, long nonce) {
        return isLiveOwner(player) && nonce == sessionNonce && revision == revision();
    }

    /**
     * Defaults to sealToMaximum false and an empty requested name.
     */
    public boolean tryComplete(ServerPlayer player, TalismanUseMode useMode,
                               List<ResourceLocation> glyphIds, int expectedRevision, long nonce) {
        return tryComplete(player, useMode, glyphIds, expectedRevision, nonce, false, "");
    }

    public boolean tryComplete(ServerPlayer player, TalismanUseMode useMode,
                               List<ResourceLocation> glyphIds, int expectedRevision, long nonce,
                               boolean sealToMaximum) {
        return tryComplete(player, useMode, glyphIds, expectedRevision, nonce, sealToMaximum, "");
    }

    /**
     * The spell path never receives sealToMaximum; only the talisman seal service uses it.
     */
    public boolean tryComplete(ServerPlayer player, TalismanUseMode useMode,
                               List<ResourceLocation> glyphIds, int expectedRevision, long nonce,
                               boolean sealToMaximum, String requestedSpellName) {
        return drawingContext == TalismanDrawingContext.SPELL
                ? SpellForgeService.tryCreateBook(this, player, useMode, glyphIds, expectedRevision, nonce, requestedSpellName)
                : TalismanSealService.tryComplete(this, player, useMode, glyphIds, expectedRevision, nonce, sealToMaximum, requestedSpellName);
    }

    /**
     * Only the live owner on the server may press buttons, and only material action ids are
     * accepted. These go to the material transactions for the current context.
     */
    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer) || !isLiveOwner(serverPlayer)) return false;
        if (!TalismanTableMenuActions.isMaterialAction(id)) return false;
        return drawingContext == TalismanDrawingContext.SPELL
                ? SpellTableMaterialTransactions.handleButton(this, serverPlayer, id)
                : TalismanTableMaterialTransactions.handleButton(this, serverPlayer, id);
    }

    /**
     * The client sends the draft it last saw as confirmedBase. If the table's draft has moved on,
     * the current state is pushed and the action fails, so the client can resync. The block entity
     * for the context must be present, because it is read without a null check.
     */
    public boolean applyDraftAction(ServerPlayer player, int action, long nonce,
                                    TalismanDraft confirmedBase) {
        if (!isLiveOwner(player) || nonce != sessionNonce || !TalismanDraftActions.isDraftAction(action)
                || confirmedBase == null) return false;
        TalismanDraft draft = drawingContext == TalismanDrawingContext.TALISMAN
                ? tableEntityRef.getDraft() : spellTableEntityRef.getDraft();
        if (!draft.equals(confirmedBase)) {
            m_38946_();
            return false;
        }
        // Rejects actions that change nothing or give a draft the context disallows.
        TalismanDraft reduced = TalismanDraftActions.reduce(draft, action);
        if (reduced.equals(draft) || !drawingContext.allowsDraft(reduced)) return false;
        // A grown draft is taken to have gained its last glyph, and only that glyph is checked.
        // Going from 2 glyphs to 3 checks the glyph at index 2 for source-spell and rune-insight
        // prerequisites.
        if (reduced.glyphs().size() > draft.glyphs().size()) {
            ResourceLocation appended = reduced.glyphs().get(reduced.glyphs().size() - 1);
            if (!hasSourceSpellPrerequisites(player, List.of(appended))) return false;
            if (!hasRuneInsightPrerequisites(player, List.of(appended))) return false;
        }
        if (drawingContext == TalismanDrawingContext.TALISMAN) {
            tableEntityRef.setDraft(reduced);
        } else {
            spellTableEntityRef.setDraft(reduced);
        }
        // Pushes the new draft without bumping the menu revision.
        m_38946_();
        return true;
    }

    /**
     * Clicks on transaction-only material slots are dropped completely. On the server, the brush
     * is copied and the revision saved before the click is handled by the parent class.
     */
    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        if (slotId >= 0 && slotId < materialSlotCount()
                && TalismanDrawingMenuSlots.isTransactionOnly(f_38839_.get(slotId))) {
            return;
        }
        ItemStack brushBefore = player.m_9236_().f_46443_ ? ItemStack.f_41583_ : brushStack().m_41777_();
        int revisionBefore = revision();
        super.m_150399_(slotId, button, clickType, player);
        // If the click changed the brush but nothing else bumped the revision, one bump is added
        // here. This avoids a double bump when a transaction already advanced it. The client skips
        // this, since its snapshot is just empty.
        if (!player.m_9236_().f_46443_ && revision() == revisionBefore && !sameExact(brushBefore, brushStack())) {
            acknowledgeMutation();
        }
    }

    /**
     * Transaction-only slots are excluded from this check, whatever the parent class would allow.
     */
    @Override
    public boolean m_5622_(@NotNull Slot slot) { return !TalismanDrawingMenuSlots.isTransactionOnly(slot) && super.m_5622_(slot); }

    /**
     * Same exclusion for the stack-and-slot check, so these slots never take part in it.
     */
    @Override
    public boolean m_5882_(@NotNull ItemStack stack, @NotNull Slot slot) {
        return !TalismanDrawingMenuSlots.isTransactionOnly(slot) && super.m_5882_(stack, slot);
    }

    /**
     * Runs only on the server and returns empty for any out-of-range index. Spell tables route
     * every shift-click to their transactions. Talisman paper and cinnabar slots, or player stacks
     * holding paper or cinnabar, go to the talisman transactions.
     */
    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        if (!(player instanceof ServerPlayer serverPlayer) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        if (drawingContext == TalismanDrawingContext.SPELL) return SpellTableMaterialTransactions.quickMove(this, serverPlayer, index);
        if (index == PAPER_SLOT || index == CINNABAR_SLOT || (index >= PLAYER_SLOT_START
                && (f_38839_.get(index).m_7993_().m_150930_(ModItems.TALISMAN_PAPER.get())
                || f_38839_.get(index).m_7993_().m_150930_(ModItems.CINNABAR.get())))) {
            return TalismanTableMaterialTransactions.quickMove(this, serverPlayer, index);
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack moved = slot.m_7993_();
        ItemStack original = moved.m_41777_();
        // Only brushes move by hand: the brush slot empties into the player slots, and a brush
        // that passes m_41763_ goes into the brush slot. Any other item stays where it is.
        if (index == BRUSH_SLOT) {
            if (!m_38903_(moved, PLAYER_SLOT_START, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (moved.m_41720_() instanceof TalismanBrushItem && moved.m_41763_()) {
            if (!m_38903_(moved, BRUSH_SLOT, BRUSH_SLOT + 1, false)) return ItemStack.f_41583_;
        } else {
            return ItemStack.f_41583_;
        }
        // An emptied slot is set to the empty stack, otherwise m_6654_ runs. If the count did not
        // change, nothing moved, so no revision bump or callback happens.
        if (moved.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        if (moved.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, moved);
        acknowledgeMutation();
        return original;
    }

    /**
     * Validity depends on the owner, the context, the access and whichever table entity is held.
     */
    @Override
    public boolean m_6875_(@NotNull Player player) {
        return TalismanDrawingMenuAuthority.stillValid(player, owner, drawingContext,
                tableAccess, tableEntityRef, spellTableEntityRef);
    }

    /**
     * Mirrors are refreshed before every push, so synced counts match the table at send time.
     */
    @Override
    public void m_38946_() { updateServerMirrors(); super.m_38946_(); }

    /**
     * The client and non-server players close the normal way. On the server, settleCursor handles
     * the close and the parent close is not called on this path.
     */
    @Override
    public void m_6877_(@NotNull Player player) {
        if (player.m_9236_().f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            super.m_6877_(player);
            return;
        }
        TalismanDrawingMenuFeedback.settleCursor(this, serverPlayer);
    }

    @Nullable public TalismanTableBlockEntity tableEntity() { return tableEntityRef; }

    @Nullable public SpellTableBlockEntity spellTableEntity() { return spellTableEntityRef; }

    /**
     * Prefers the live entity's draft for the context and falls back to the session draft when no
     * entity is held.
     */
    TalismanDraft serverDraft() { return drawingContext == TalismanDrawingContext.TALISMAN ? (tableEntityRef == null ? sessionDraft : tableEntityRef.getDraft()) : (spellTableEntityRef == null ? sessionDraft : spellTableEntityRef.getDraft()); }
    public TalismanDraft serverDraftForGameTest() { return serverDraft(); }

    /**
     * Proxy index 0 maps to paper and 1 to cinnabar for talisman tables; spell tables pass the
     * index on. It gives empty with no entity or for other indices.
     */
    ItemStack peekMaterial(int proxy) {
        if (drawingContext == TalismanDrawingContext.SPELL) {
            return spellTableEntityRef == null ? ItemStack.f_41583_ : spellTableEntityRef.peekMaterial(proxy);
        }
        if (tableEntityRef == null) return ItemStack.f_41583_;
        return proxy == PAPER_SLOT ? tableEntityRef.peekPaper() : proxy == CINNABAR_SLOT ? tableEntityRef.peekCinnabar() : ItemStack.f_41583_;
    }
    /**
     * All three must hold: paper, cinnabar and a valid brush. This is always false in the spell
     * context, since there is no brush there.
     */
    boolean hasLiveMaterials() { return paperCount() > 0L && cinnabarCount() > 0L && hasBrush(); }
    /**
     * Always returns true after bumping the revision.
     */
    boolean materialChanged() { acknowledgeMutation(); return true; }
    /**
     * Uses an empty component as the name.
     */
    void finishCompletion(ServerPlayer player, int consumed, long spent, boolean broken) { finishCompletion(player, consumed, spent, broken, Component.m_237119_()); }

    void finishCompletion(ServerPlayer player, int consumed, long spent, boolean broken, Component name) { TalismanDrawingMenuFeedback.finishTalisman(player, tablePos, this::acknowledgeMutation, consumed, spent, broken, name); }

    void finishSpellCreation(ServerPlayer player, long spent, int ageCostTenths, Component name) { TalismanDrawingMenuFeedback.finishSpell(player, tablePos, this::acknowledgeMutation, spent, ageCostTenths, name); }

    boolean hasSourceSpellPrerequisites(ServerPlayer player, Iterable<ResourceLocation> glyphIds) { return TalismanDrawingMenuFeedback.hasSourceSpellPrerequisites(player, glyphIds); }

    boolean hasRuneInsightPrerequisites(ServerPlayer player, Iterable<ResourceLocation> glyphIds) { return TalismanDrawingMenuFeedback.hasRuneInsightPrerequisites(player, glyphIds); }

    void reject(ServerPlayer player, String feedbackKey, Object... args) { rejectStatic(player, feedbackKey, args); }
    static void rejectStatic(ServerPlayer player, String feedbackKey, Object... args) { TalismanDrawingMenuFeedback.reject(player, feedbackKey, args); }
    void rejectInsufficientQi(ServerPlayer player, long required, long current) { TalismanDrawingMenuFeedback.rejectInsufficientQi(player, required, current); }
    void rejectSpellCreationAgeLimit(ServerPlayer player, int requestedTenths) { TalismanDrawingMenuFeedback.rejectSpellCreationAgeLimit(player, requestedTenths); }

    /**
     * Matches by identity: the exact owner instance, whose f_36096_ field must point at this menu,
     * and which must still pass the validity check.
     */
    private boolean isLiveOwner(ServerPlayer player) {
        return player != null && player == owner && player.f_36096_ == this && m_6875_(player);
    }

    /**
     * The revision wraps from Integer.MAX_VALUE back to 0 instead of overflowing to a negative
     * value, so 2147483647 becomes 0. The push override refreshes the mirrors a second time.
     */
    private void acknowledgeMutation() {
        syncState.setRevision(revision() == Integer.MAX_VALUE ? 0 : revision() + 1);
        updateServerMirrors();
        m_38946_();
    }
    private void updateServerMirrors() { syncState.refreshServerMirrors(owner, drawingContext, tableEntityRef, spellTableEntityRef, materialProxies); }
    /**
     * Two empty stacks match, but an empty stack never matches a non-empty one. Otherwise the
     * stacks must have equal counts and pass m_150942_.
     */
    private static boolean sameExact(ItemStack left, ItemStack right) {
        if (left.m_41619_() || right.m_41619_()) return left.m_41619_() && right.m_41619_();
        return left.m_41613_() == right.m_41613_() && ItemStack.m_150942_(left, right);
    }
}
