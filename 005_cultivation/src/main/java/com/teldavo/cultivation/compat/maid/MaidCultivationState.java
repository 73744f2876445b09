/*
 * Keeps a maid's cultivation state: a CultivationData record plus ownership, lineage, appearance,
 * automation switches, spell and technique toggles, animation timing and free-form CompoundTag
 * stores. The fourteen extra equipment slots keep no items of their own; DataEquipment maps each
 * slot onto an equipment slot of the CultivationData and reads and writes it there. save writes
 * everything to one tag, and load rebuilds a fresh state from it. load clamps, defaults and
 * reconciles values as it reads. readSync runs load and then reads the animation, medicine preview
 * and public Qi values kept for display.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

public final class MaidCultivationState {
    public enum Lineage { HUMAN, WINE_FOX, SNOW_FOX }

    /**
     * Upper bound used when appearanceChanges is set, so the stored count stays within 0..3.
     */
    public static final int MAX_APPEARANCE_CHANGES = 3;
    /**
     * Slot count for extraEquipment; formalEquipmentSlot rejects any index outside 0..13.
     */
    public static final int EXTRA_EQUIPMENT_SLOTS = 14;

    private final CultivationData data = new CultivationData();
    /**
     * The handler reads and writes the slots of data, so item changes made through it land in the
     * CultivationData.
     */
    private final ItemStackHandler extraEquipment = new DataEquipment();
    private final CompoundTag rewardLedger = new CompoundTag();
    private final CompoundTag progressState = new CompoundTag();
    private final CompoundTag command = new CompoundTag();
    /**
     * Holds only non-passive spells switched off for this maid; passive toggles live in data
     * instead.
     */
    private final Set<Spell> disabledActiveSpells = EnumSet.noneOf(Spell.class);
    /**
     * A fresh random id for each new state; load replaces it when the tag carries an Identity.
     */
    private UUID identity = UUID.randomUUID();
    private UUID owner;
    private Lineage lineage = Lineage.HUMAN;
    private String appearance = "";
    private int appearanceChanges;
    /**
     * -1 means no reward stage yet; the setter only ever raises it.
     */
    private long highestRewardStage = -1L;
    private boolean initialized;
    private boolean autoCultivate = true;
    private boolean autoCast = true;
    private boolean autoMinorBreakthrough = true;
    private boolean autoMajorBreakthrough;
    private boolean autoMajorRoute;
    private String ownerAccount = "";
    private boolean onlyConfiguredSpells;
    private String ownerName = "";
    /**
     * Negative means not synced; publicMaxQi() then falls back to the live value in data.
     */
    private long publicMaxQi = -1L;
    private long publicCurrentQi = -1L;
    private boolean autoTechniques;
    private boolean autoConsume = true;
    private boolean autoCombatMedicine = true;
    MaidConsumables.Meal meal;
    ItemStack medicinePreview = ItemStack.f_41583_;
    private boolean prioritizeSpells;
    /**
     * Bit mask over technique slots 0..8; bit n set means slot n is locked.
     */
    private int techniqueLocks;
    private int animation;
    private long animationStarted;
    private long animationUntil;

    public ItemStack medicinePreview() { return medicinePreview; }
    public boolean autoConsume() { return autoConsume; }
    public void autoConsume(boolean value) { autoConsume = value; }
    public boolean autoCombatMedicine() { return autoCombatMedicine; }
    public void autoCombatMedicine(boolean value) { autoCombatMedicine = value; }

    /**
     * Every new state, including each one load creates, starts with gender 2; load overwrites it
     * only through the stored cultivation data.
     */
    public MaidCultivationState() { data.setGender(2); }

    public CultivationData data() { return data; }
    public ItemStackHandler extraEquipment() { return extraEquipment; }
    /** Maps an extra equipment slot onto the cultivation data's equipment slot index. */
    public static int formalEquipmentSlot(int slot) {
        // Out-of-range indices throw here, so each slot-based method that calls this also
        // validates its argument.
        if (slot < 0 || slot >= EXTRA_EQUIPMENT_SLOTS) throw new IndexOutOfBoundsException(slot);
        // The cases form a one-to-one map of 0..13 onto 0..13, e.g. 2 -> 5, 6 -> 2, 9 -> 13, 12 ->
        // 10.
        return switch (slot) {
            case 0 -> 0;
            case 1, 2, 3, 4 -> slot + 3;
            case 5, 6, 7 -> slot - 4;
            case 8 -> 12;
            case 9 -> 13;
            default -> slot - 2;
        };
    }
    /**
     * A slot counts as locked when HongmengPurpleQi reports its mapped data slot as locked.
     */
    public boolean extraEquipmentLocked(int slot) { return HongmengPurpleQi.locked(data, formalEquipmentSlot(slot)); }
    /**
     * Validates the index (throwing if out of range) and then keeps every slot on death.
     */
    public static boolean retainedOnDeath(int slot) { formalEquipmentSlot(slot); return true; }
    /**
     * The slot is cleared either way; the old stack is returned unless it is a HongmengPurpleQi
     * item, which yields an empty stack.
     */
    public ItemStack drainExtraEquipmentForDeath(int slot) {
        var stack = extraEquipment.getStackInSlot(slot);
        extraEquipment.setStackInSlot(slot, ItemStack.f_41583_);
        return HongmengPurpleQi.isItem(stack) ? ItemStack.f_41583_ : stack;
    }
    public CompoundTag rewardLedger() { return rewardLedger; }
    public CompoundTag progressState() { return progressState; }
    public CompoundTag command() { return command; }
    public UUID identity() { return identity; }
    public UUID owner() { return owner; }
    /**
     * A different owner, including null, wipes the cached name and account, so set those after the
     * owner; setting the same owner keeps them.
     */
    public void owner(UUID value) {
        if (!Objects.equals(owner, value)) {
            ownerName = "";
            ownerAccount = "";
        }
        owner = value;
    }
    public String ownerAccount() { return ownerAccount; }
    public void ownerAccount(String value) { ownerAccount = value == null ? "" : value; }
    public Lineage lineage() { return lineage; }
    public void lineage(Lineage value) { lineage = value == null ? Lineage.HUMAN : value; }
    public String appearance() { return appearance; }
    public void appearance(String value) { appearance = value == null ? "" : value; }
    public int appearanceChanges() { return appearanceChanges; }
    /**
     * Clamps into 0..MAX_APPEARANCE_CHANGES, e.g. 5 stores 3 and -1 stores 0.
     */
    public void appearanceChanges(int value) { appearanceChanges = Math.max(0, Math.min(MAX_APPEARANCE_CHANGES, value)); }
    public long highestRewardStage() { return highestRewardStage; }
    /**
     * Monotonic: a lower value is ignored, e.g. with 4 stored, passing 2 keeps 4.
     */
    public void highestRewardStage(long value) { highestRewardStage = Math.max(highestRewardStage, value); }
    public boolean initialized() { return initialized; }
    public void initialized(boolean value) { initialized = value; }
    public boolean autoCultivate() { return autoCultivate; }
    public void autoCultivate(boolean value) { autoCultivate = value; }
    public boolean autoCast() { return autoCast; }
    public void autoCast(boolean value) { autoCast = value; }
    public boolean autoMinorBreakthrough() { return autoMinorBreakthrough; }
    public void autoMinorBreakthrough(boolean value) { autoMinorBreakthrough = value; }
    /**
     * The route flag implies major breakthroughs, so this is true whenever either flag is set.
     */
    public boolean autoMajorBreakthrough() { return autoMajorBreakthrough || autoMajorRoute; }
    public void autoMajorBreakthrough(boolean value) { autoMajorBreakthrough = value; }
    public boolean autoMajorRoute() { return autoMajorRoute; }
    /**
     * Turning the route on also sets the breakthrough flag; turning it off leaves that flag as it
     * was.
     */
    public void autoMajorRoute(boolean value) {
        autoMajorRoute = value;
        if (value) autoMajorBreakthrough = true;
    }
    public boolean onlyConfiguredSpells() { return onlyConfiguredSpells; }
    public void onlyConfiguredSpells(boolean value) { onlyConfiguredSpells = value; }

    /**
     * Unowned maids get a fixed label; owned ones show the cached owner name, or an unknown
     * placeholder while the name is blank.
     */
    public Component identityLabel() {
        if (owner == null) return Component.m_237115_("maid.teldavo_cultivation.identity.unowned");
        return Component.m_237110_("maid.teldavo_cultivation.identity.owned",
                ownerName.isBlank() ? Component.m_237115_(
                        "maid.teldavo_cultivation.identity.owner_unknown") : Component.m_237113_(ownerName));
    }

    public String ownerName() { return ownerName; }
    public void ownerName(String value) { ownerName = value == null ? "" : value; }
    public long publicMaxQi() { return publicMaxQi < 0 ? data.getMaxQi() : publicMaxQi; }

    /** With onlyConfiguredSpells set, active spells count only when placed on the current spell wheel page or the escape wheel. */
    public boolean configured(Spell spell) {
        if (spell == null) return false;
        // Passive spells always pass, and with the restriction off every spell passes.
        if (spell.type() == SpellType.PASSIVE || !onlyConfiguredSpells) return true;
        // Escape techniques are checked only against the escape wheel layout, never the normal
        // pages.
        if (spell.isEscapeTechnique()) return Arrays.asList(data.getEscapeWheelLayout()).contains(spell.id());
        // Only the currently selected wheel page is scanned, so a spell equipped on another page
        // counts as not configured.
        int page = data.getSpellWheelPage();
        for (int slot = 0; slot < data.getSpellWheelSlotCount(page); slot++) {
            if (spell.id().equals(data.getEquippedSpellAt(page, slot))) return true;
        }
        return false;
    }

    /**
     * A spell must pass both layers: the enabled flag in data and this maid's own set of disabled
     * active spells.
     */
    public boolean spellEnabled(Spell spell) {
        return spell != null && data.isSpellEnabled(spell) && !disabledActiveSpells.contains(spell);
    }

    /**
     * Spells the data does not hold are ignored; passive spells toggle in data, active ones only
     * in the local set.
     */
    public void setSpellEnabled(Spell spell, boolean enabled) {
        if (spell == null || !data.hasSpell(spell)) return;
        if (spell.type() == SpellType.PASSIVE) data.setSpellEnabled(spell, enabled);
        else if (enabled) disabledActiveSpells.remove(spell);
        else disabledActiveSpells.add(spell);
    }

    public boolean prioritizeSpells() { return prioritizeSpells; }
    public void prioritizeSpells(boolean enabled) { prioritizeSpells = enabled; }
    public boolean autoTechniques() { return autoTechniques; }
    public void autoTechniques(boolean enabled) { autoTechniques = enabled; }
    /**
     * Slots outside 0..8 always read unlocked, e.g. locks 0b1000 makes only slot 3 locked.
     */
    public boolean techniqueLocked(int slot) { return slot >= 0 && slot < 9 && (techniqueLocks & 1 << slot) != 0; }
    /**
     * XOR flips one bit, so calling this twice on a slot restores it; out-of-range slots do
     * nothing.
     */
    public void toggleTechniqueLock(int slot) { if (slot >= 0 && slot < 9) techniqueLocks ^= 1 << slot; }

    public int animation() { return animation; }
    public long animationStarted() { return animationStarted; }
    public long animationUntil() { return animationUntil; }
    public void animation(int value, long start, long until) {
        animation = value;
        animationStarted = start;
        animationUntil = until;
    }

    /**
     * Schema 3 is written so load can tell these saves from older ones when deciding the gender
     * default.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128405_("Schema", 3);
        tag.m_128362_("Identity", identity);
        if (owner != null) tag.m_128362_("Owner", owner);
        var cultivation = data.serializeNBT();
        // Equipment is saved separately under ExtraEquipment.
        cultivation.m_128473_("equipmentSlots");
        // Items reach the tag only through ExtraEquipment, which load writes back into data after
        // the cultivation data.
        tag.m_128365_("Cultivation", cultivation);
        tag.m_128365_("ExtraEquipment", extraEquipment.serializeNBT());
        tag.m_128365_("RewardLedger", rewardLedger.m_6426_());
        tag.m_128365_("ProgressState", progressState.m_6426_());
        tag.m_128365_("Command", command.m_6426_());
        tag.m_128359_("Lineage", lineage.name());
        tag.m_128359_("Appearance", appearance);
        tag.m_128405_("AppearanceChanges", appearanceChanges);
        tag.m_128356_("HighestRewardStage", highestRewardStage);
        tag.m_128379_("Initialized", initialized);
        tag.m_128379_("AutoCultivate", autoCultivate);
        tag.m_128379_("AutoCast", autoCast);
        tag.m_128379_("AutoMinorBreakthrough", autoMinorBreakthrough);
        tag.m_128379_("AutoMajorBreakthrough", autoMajorBreakthrough);
        tag.m_128379_("AutoMajorRoute", autoMajorRoute);
        tag.m_128359_("OwnerAccount", ownerAccount);
        tag.m_128379_("OnlyConfiguredSpells", onlyConfiguredSpells);
        tag.m_128359_("OwnerName", ownerName);
        tag.m_128379_("AutoTechniques", autoTechniques);
        tag.m_128379_("AutoConsume", autoConsume);
        tag.m_128379_("AutoCombatMedicine", autoCombatMedicine);
        tag.m_128379_("PrioritizeSpells", prioritizeSpells);
        tag.m_128405_("TechniqueLocks", techniqueLocks);
        // Disabled spells are stored by id; load turns ids back into spells and drops unknown or
        // passive ones.
        var disabled = new ListTag();
        for (var spell : disabledActiveSpells) disabled.add(StringTag.m_129297_(spell.id()));
        tag.m_128365_("DisabledActiveSpells", disabled);
        // load does not read these three animation fields; only readSync restores them.
        tag.m_128405_("Animation", animation);
        tag.m_128356_("AnimationStarted", animationStarted);
        tag.m_128356_("AnimationUntil", animationUntil);
        return tag;
    }

    /**
     * Order matters: data is loaded first, then the gender default, equipment, reconcile and
     * current Qi.
     */
    public static MaidCultivationState load(CompoundTag tag) {
        var state = new MaidCultivationState();
        if (tag.m_128403_("Identity")) state.identity = tag.m_128342_("Identity");
        if (tag.m_128403_("Owner")) state.owner = tag.m_128342_("Owner");
        if (tag.m_128425_("Cultivation", 10))
            state.data.deserializeNBT(tag.m_128469_("Cultivation"));
        // A tag with no Schema reads as 0 and so counts as legacy, as does cultivation data
        // without a gender key.
        boolean legacy = tag.m_128451_("Schema") < 2 || !tag.m_128469_("Cultivation").m_128441_("gender");
        // Older saves, and schema 2 saves with five or more gender edits left, get the default gender.
        if (legacy || tag.m_128451_("Schema") < 3 && state.data.getGenderEditsLeft() >= 5) {
            state.data.setGender(2);
        }
        // Size is forced to fourteen, matching the slot count deserializeNBT loops over.
        if (tag.m_128425_("ExtraEquipment", 10)) {
            var nbt = tag.m_128469_("ExtraEquipment").m_6426_();
            nbt.m_128405_("Size", EXTRA_EQUIPMENT_SLOTS);
            state.extraEquipment.deserializeNBT(nbt);
        }
        // Runs after the equipment is in data, so reconcile sees the loaded items.
        HongmengPurpleQi.reconcile(state.data);
        // The stored currentQi is set after reconcile, so the saved value is what the state ends
        // with; a missing key gives 0.
        state.data.setCurrentQi(tag.m_128469_("Cultivation").m_128454_("currentQi"));
        state.rewardLedger.m_128391_(tag.m_128469_("RewardLedger"));
        state.progressState.m_128391_(tag.m_128469_("ProgressState"));
        state.command.m_128391_(tag.m_128469_("Command"));
        // A missing or unknown lineage name throws, and the field keeps its HUMAN default.
        try {
            state.lineage = Lineage.valueOf(tag.m_128461_("Lineage"));
        } catch (IllegalArgumentException ignored) {
        }
        state.appearance = tag.m_128461_("Appearance");
        state.appearanceChanges(tag.m_128451_("AppearanceChanges"));
        // Assigned directly, bypassing the max-only setter, so the stored value replaces the -1
        // default.
        state.highestRewardStage = tag.m_128441_("HighestRewardStage") ? tag.m_128454_("HighestRewardStage") : -1L;
        state.initialized = tag.m_128471_("Initialized");
        // A missing key reads as true, matching the field defaults for these switches in older
        // saves.
        state.autoCultivate = !tag.m_128441_("AutoCultivate") || tag.m_128471_("AutoCultivate");
        state.autoCast = !tag.m_128441_("AutoCast") || tag.m_128471_("AutoCast");
        state.autoMinorBreakthrough = !tag.m_128441_("AutoMinorBreakthrough") || tag.m_128471_("AutoMinorBreakthrough");
        state.autoMajorBreakthrough = tag.m_128471_("AutoMajorBreakthrough");
        state.autoMajorRoute = tag.m_128471_("AutoMajorRoute");
        // Keeps the same rule as the setter: route on forces breakthrough on.
        if (state.autoMajorRoute) state.autoMajorBreakthrough = true;
        state.ownerAccount = tag.m_128461_("OwnerAccount");
        state.onlyConfiguredSpells = tag.m_128471_("OnlyConfiguredSpells");
        state.ownerName = tag.m_128461_("OwnerName");
        state.autoTechniques = tag.m_128471_("AutoTechniques");
        state.autoConsume = !tag.m_128441_("AutoConsume") || tag.m_128471_("AutoConsume");
        state.autoCombatMedicine = !tag.m_128441_("AutoCombatMedicine") || tag.m_128471_("AutoCombatMedicine");
        state.prioritizeSpells = tag.m_128471_("PrioritizeSpells");
        // Only the low nine bits are kept, one per technique slot 0..8.
        state.techniqueLocks = tag.m_128451_("TechniqueLocks") & 0x1FF;
        // Reads only string entries; an id that resolves to no spell or to a passive spell is
        // skipped.
        for (var entry : tag.m_128437_("DisabledActiveSpells", 8)) {
            var spell = Spell.byId(entry.m_7916_());
            if (spell != null && spell.type() != SpellType.PASSIVE) state.disabledActiveSpells.add(spell);
        }
        return state;
    }

    /**
     * Builds on load and then adds the display values that load leaves at their defaults.
     */
    public static MaidCultivationState readSync(CompoundTag tag) {
        var state = MaidCultivationState.load(tag);
        state.medicinePreview = ItemStack.m_41712_(tag.m_128469_("MedicinePreview"));
        state.animation = tag.m_128451_("Animation");
        state.animationStarted = tag.m_128454_("AnimationStarted");
        state.animationUntil = tag.m_128454_("AnimationUntil");
        // A missing PublicMaxQi keeps -1, so publicMaxQi() reports the maximum from the loaded
        // data.
        state.publicMaxQi = tag.m_128441_("PublicMaxQi") ? tag.m_128454_("PublicMaxQi") : -1L;
        // Clamped to at least 0, so after readSync publicCurrentQi() always returns this synced
        // value rather than data's.
        state.publicCurrentQi = Math.max(0L, tag.m_128469_("Cultivation").m_128454_("currentQi"));
        return state;
    }

    public long publicCurrentQi() { return publicCurrentQi >= 0 ? publicCurrentQi : data.getCurrentQi(); }

    /**
     * Inner class so each slot call goes through formalEquipmentSlot into data and checks locks
     * for this maid.
     */
    private final class DataEquipment extends ItemStackHandler {
        DataEquipment() { super(EXTRA_EQUIPMENT_SLOTS); }
        @Override public ItemStack getStackInSlot(int slot) {
            return data.getEquipmentSlot(formalEquipmentSlot(slot));
        }
        @Override public void setStackInSlot(int slot, ItemStack stack) {
            data.setEquipmentSlot(formalEquipmentSlot(slot), stack);
        }
        /**
         * Refuses locked slots and HongmengPurpleQi items by returning the whole stack unchanged.
         */
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.m_41619_()) return ItemStack.f_41583_;
            if (extraEquipmentLocked(slot) || HongmengPurpleQi.isItem(stack)) return stack;
            var present = getStackInSlot(slot);
            if (!present.m_41619_() && !ItemStack.m_150942_(present, stack)) return stack;
            // With a slot limit of 1, an empty slot and a stack of 5 accept 1 and hand back 4; an
            // occupied slot accepts 0 and the stack comes back whole.
            int accepted = Math.min(stack.m_41613_(), Math.min(getSlotLimit(slot), stack.m_41741_()) - present.m_41613_());
            if (accepted <= 0) return stack;
            // In simulate mode only the remainder is computed; data is left untouched.
            if (!simulate) {
                var next = stack.m_41777_();
                next.m_41764_(present.m_41613_() + accepted);
                setStackInSlot(slot, next);
            }
            var rest = stack.m_41777_();
            rest.m_41774_(accepted);
            return rest;
        }
        /**
         * Locked slots and non-positive amounts yield nothing.
         */
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (amount <= 0 || extraEquipmentLocked(slot)) return ItemStack.f_41583_;
            var present = getStackInSlot(slot);
            var output = present.m_41777_();
            // Never extracts more than the slot holds, e.g. amount 64 from a slot of 1 returns 1
            // and leaves it empty.
            output.m_41764_(Math.min(amount, present.m_41613_()));
            if (!simulate) {
                var rest = present.m_41777_();
                rest.m_41774_(output.m_41613_());
                setStackInSlot(slot, rest);
            }
            return output;
        }
        /**
         * Same lock and HongmengPurpleQi rules that insertItem enforces.
         */
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return !extraEquipmentLocked(slot) && !HongmengPurpleQi.isItem(stack);
        }
        /**
         * Validates the index (throwing if out of range); each slot holds at most one item.
         */
        @Override public int getSlotLimit(int slot) { formalEquipmentSlot(slot); return 1; }
        /**
         * Writes only non-empty slots, each tagged with its extra-slot index, not its mapped data
         * index.
         */
        @Override public CompoundTag serializeNBT() {
            var tag = new CompoundTag();
            var items = new ListTag();
            for (int slot = 0; slot < EXTRA_EQUIPMENT_SLOTS; slot++) {
                var stack = getStackInSlot(slot);
                if (stack.m_41619_()) continue;
                var item = stack.m_41739_(new CompoundTag());
                item.m_128405_("Slot", slot);
                items.add(item);
            }
            tag.m_128405_("Size", EXTRA_EQUIPMENT_SLOTS);
            tag.m_128365_("Items", items);
            return tag;
        }
        @Override public void deserializeNBT(CompoundTag tag) {
            // Every slot is emptied first, so a slot with no entry in the tag ends empty in data.
            for (int slot = 0; slot < EXTRA_EQUIPMENT_SLOTS; slot++) setStackInSlot(slot, ItemStack.f_41583_);
            boolean[] loaded = new boolean[EXTRA_EQUIPMENT_SLOTS];
            for (var raw : tag.m_128437_("Items", 10)) {
                var item = (CompoundTag) raw;
                int slot = item.m_128451_("Slot");
                // Entries with out-of-range indices are skipped, and for a repeated index only the
                // first entry is used.
                if (slot >= 0 && slot < EXTRA_EQUIPMENT_SLOTS && !loaded[slot]) {
                    loaded[slot] = true;
                    setStackInSlot(slot, ItemStack.m_41712_(item));
                }
            }
        }
    }
}
