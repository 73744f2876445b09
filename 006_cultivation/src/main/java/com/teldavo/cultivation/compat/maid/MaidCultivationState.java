/*
 * Holds what a maid or jiangshi companion keeps beyond its CultivationData: automation toggles,
 * owner details, appearance, reward and progress tags, per-spell enable state, technique locks,
 * animation timing and an extra-equipment view. The equipment handler keeps no items of its own.
 * It maps its 14 slots onto the cultivation data's equipment slots, so save strips those slots
 * from the cultivation tag and stores them under ExtraEquipment instead. save and load round-trip
 * the state as a compound tag; load fills defaults for missing keys and forces automation off for
 * jiangshi. saveForClient adds a world ceiling snapshot, and readSync also reads display-only keys
 * such as public qi, native attributes and a medicine preview.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

public final class MaidCultivationState {

    public enum Lineage {
        HUMAN,
        WINE_FOX,
        SNOW_FOX
    }

    private final CultivationData data;
    private final boolean jiangshi;
    /**
     * Starts empty and is only replaced by readSync from the NativeAttrs344 int array, so on a
     * state that was not synced it stays empty.
     */
    private int[] nativeAttrs = new int[0];

    /**
     * A synced array is used only when it has exactly 5 entries and is returned as a clone so
     * callers cannot change the stored copy; any other length, including the empty default, falls
     * back to the totals computed from the cultivation data.
     */
    public int[] nativeAttrs() {
        return nativeAttrs.length == 5 ? nativeAttrs.clone() : ZhenyuanBonusHelper.totalPoints(data);
    }
    private final ItemStackHandler extraEquipment = new DataEquipment();
    private final CompoundTag rewardLedger = new CompoundTag();
    private final CompoundTag progressState = new CompoundTag();
    private final CompoundTag command = new CompoundTag();
    private final Set<Spell> disabledActiveSpells = EnumSet.noneOf(Spell.class);
    private UUID identity = UUID.randomUUID();
    private UUID owner;
    private Lineage lineage = Lineage.HUMAN;
    private String appearance = "";
    private int appearanceChanges;
    /**
     * -1 means no reward stage has been recorded yet; the setter can only raise it.
     */
    private long highestRewardStage = -1L;
    private boolean initialized;
    private boolean autoCultivate = true;
    public boolean autoSedimentation() {
        return autoSedimentation;
    }
    public void autoSedimentation(boolean value) {
        autoSedimentation = value;
    }
    private boolean autoCast = true;
    private boolean autoMinorBreakthrough = true;
    private boolean autoMajorBreakthrough;
    private boolean autoMajorRoute;
    private String ownerAccount = "";
    private boolean onlyConfiguredSpells;
    private String ownerName = "";
    /**
     * Both public qi fields use -1 to mean "not synced", and their getters then fall back to the
     * live cultivation data.
     */
    private long publicMaxQi = -1L;
    private long publicCurrentQi = -1L;
    private boolean autoTechniques;
    private boolean autoConsume = true;
    private boolean autoCombatMedicine = true;
    private boolean autoFlight = true;
    private boolean autoSedimentation;
    public boolean autoFlight() {
        return autoFlight;
    }
    public void autoFlight(boolean value) {
        autoFlight = value;
    }
    MaidConsumables.Meal meal;
    ItemStack medicinePreview = ItemStack.f_41583_;
    public ItemStack medicinePreview() {
        return medicinePreview;
    }
    public boolean autoConsume() {
        return autoConsume;
    }
    public void autoConsume(boolean value) {
        autoConsume = value;
    }
    public boolean autoCombatMedicine() {
        return autoCombatMedicine;
    }
    public void autoCombatMedicine(boolean value) {
        autoCombatMedicine = value;
    }
    private boolean prioritizeSpells;
    /**
     * Bit mask with one bit per technique slot 0 to 8; load masks it to the low 9 bits (0x1ff).
     */
    private int techniqueLocks;
    private int animation;
    private long animationStarted;
    private long animationUntil;

    /**
     * The default state is a non-jiangshi companion whose gender is set to 2 on fresh cultivation
     * data.
     */
    public MaidCultivationState() {
        this(new CultivationData(false), false);
        data.setGender(2);
    }

    public MaidCultivationState(CultivationData data, boolean jiangshi) {
        this.data = data;
        this.jiangshi = jiangshi;
        // A jiangshi starts with casting, both breakthrough modes, consumption and cultivation
        // turned off; load applies the same overrides again after reading saved flags.
        if (jiangshi) {
            autoCast = false;
            autoMinorBreakthrough = false;
            autoMajorBreakthrough = false;
            autoConsume = false;
            autoCultivate = false;
        }
    }

    public boolean isJiangshi() {
        return jiangshi;
    }

    public CultivationData data() {
        return data;
    }

    public ItemStackHandler extraEquipment() {
        return extraEquipment;
    }

    /**
     * Maps a handler slot to the cultivation data's equipment slot and rejects anything outside 0
     * to 13. Traced: 0 maps to 0, 1 to 4 map to 4 to 7, 5 to 7 map to 1 to 3, 8 maps to 12, 9 maps
     * to 13, and 10 to 13 fall to default and map to 8 to 11. Each of the 14 targets is hit once,
     * so the mapping is one-to-one.
     */
    public static int formalEquipmentSlot(int slot) {
        if (slot < 0 || slot >= EXTRA_EQUIPMENT_SLOTS)
            throw new IndexOutOfBoundsException(slot);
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
     * Throws for out-of-range slots because the index is translated before the lock check.
     */
    public boolean extraEquipmentLocked(int slot) {
        return HongmengPurpleQi.locked(data, formalEquipmentSlot(slot));
    }
    /**
     * Only validates the slot range (throwing if it is out of bounds); every valid slot is
     * reported as retained.
     */
    public static boolean retainedOnDeath(int slot) {
        formalEquipmentSlot(slot);
        return true;
    }

    /**
     * Empties the slot through setStackInSlot, so the equipment lock is not checked. A stack that
     * HongmengPurpleQi recognises is removed but not returned; any other stack is handed back to
     * the caller.
     */
    public ItemStack drainExtraEquipmentForDeath(int slot) {
        ItemStack stack = extraEquipment.getStackInSlot(slot);
        extraEquipment.setStackInSlot(slot, ItemStack.f_41583_);
        return HongmengPurpleQi.isItem(stack) ? ItemStack.f_41583_ : stack;
    }

    public CompoundTag rewardLedger() {
        return rewardLedger;
    }

    public CompoundTag progressState() {
        return progressState;
    }

    public CompoundTag command() {
        return command;
    }

    public UUID identity() {
        return identity;
    }

    public UUID owner() {
        return owner;
    }

    /**
     * Setting a different owner, including null, clears the cached owner name and account; setting
     * the same owner again keeps them.
     */
    public void owner(UUID value) {
        if (!Objects.equals(owner, value)) {
            ownerName = "";
            ownerAccount = "";
        }
        owner = value;
    }

    public String ownerAccount() { return ownerAccount; }

    /**
     * Null is stored as an empty string so save never writes a null string; ownerName and
     * appearance follow the same rule.
     */
    public void ownerAccount(String value) { ownerAccount = value == null ? "" : value; }

    public Lineage lineage() {
        return lineage;
    }

    public void lineage(Lineage value) {
        lineage = value == null ? Lineage.HUMAN : value;
    }

    public static final int MAX_APPEARANCE_CHANGES = 3;
    public static final int EXTRA_EQUIPMENT_SLOTS = 14;

    public String appearance() {
        return appearance;
    }

    public void appearance(String value) {
        appearance = value == null ? "" : value;
    }

    public int appearanceChanges() {
        return appearanceChanges;
    }

    /**
     * Clamped to the range 0 to MAX_APPEARANCE_CHANGES, so 5 is stored as 3 and -1 as 0; load
     * passes saved values through this setter as well.
     */
    public void appearanceChanges(int value) {
        appearanceChanges = Math.max(0, Math.min(MAX_APPEARANCE_CHANGES, value));
    }

    public long highestRewardStage() {
        return highestRewardStage;
    }

    public void highestRewardStage(long value) {
        // Never lowers the stored stage: with 7 stored, passing 4 keeps 7. Only load can set a
        // lower value directly.
        highestRewardStage = Math.max(highestRewardStage, value);
    }

    public boolean initialized() {
        return initialized;
    }

    public void initialized(boolean value) {
        initialized = value;
    }

    public boolean autoCultivate() {
        return autoCultivate;
    }

    public void autoCultivate(boolean value) {
        autoCultivate = value;
    }

    public boolean autoCast() {
        return autoCast;
    }

    public void autoCast(boolean value) {
        autoCast = value;
    }

    public boolean autoMinorBreakthrough() {
        return autoMinorBreakthrough;
    }

    public void autoMinorBreakthrough(boolean value) {
        autoMinorBreakthrough = value;
    }

    /**
     * Reports true while the major route is enabled, even if the plain breakthrough flag is off.
     */
    public boolean autoMajorBreakthrough() {
        return autoMajorBreakthrough || autoMajorRoute;
    }

    public void autoMajorBreakthrough(boolean value) {
        autoMajorBreakthrough = value;
    }

    public boolean autoMajorRoute() {
        return autoMajorRoute;
    }

    /**
     * Turning the route on also turns breakthrough on; turning it off leaves breakthrough as it
     * was.
     */
    public void autoMajorRoute(boolean value) {
        autoMajorRoute = value;
        if (value) autoMajorBreakthrough = true;
    }

    public boolean onlyConfiguredSpells() {
        return onlyConfiguredSpells;
    }

    public void onlyConfiguredSpells(boolean value) {
        onlyConfiguredSpells = value;
    }

    /**
     * The jiangshi label wins even if an owner is set. An owned companion with a blank cached name
     * gets the owner-unknown text as the argument instead of the name.
     */
    public Component identityLabel() {
        if (jiangshi) return Component.m_237115_("jiangshi.teldavo_cultivation.identity");
        if (owner == null)
            return Component.m_237115_("maid.teldavo_cultivation.identity.unowned");
        return Component.m_237110_("maid.teldavo_cultivation.identity.owned",
                ownerName.isBlank()
                        ? Component.m_237115_("maid.teldavo_cultivation.identity.owner_unknown")
                        : Component.m_237113_(ownerName));
    }

    public String ownerName() { return ownerName; }

    public void ownerName(String value) { ownerName = value == null ? "" : value; }

    public long publicMaxQi() { return publicMaxQi < 0L ? data.getMaxQi() : publicMaxQi; }

    /**
     * Passive spells always count as configured, and every spell counts as configured while
     * onlyConfiguredSpells is off. Otherwise an escape technique must appear in the escape wheel
     * layout, and any other spell must be equipped in a slot of the current spell wheel page only;
     * spells on other pages count as unconfigured.
     */
    public boolean configured(Spell spell) {
        if (spell == null) return false;
        if (spell.type() == SpellType.PASSIVE || !onlyConfiguredSpells) return true;
        if (spell.isEscapeTechnique())
            return Arrays.asList(data.getEscapeWheelLayout()).contains(spell.id());
        int page = data.getSpellWheelPage();
        for (int slot = 0; slot < data.getSpellWheelSlotCount(page); slot++)
            if (spell.id().equals(data.getEquippedSpellAt(page, slot))) return true;
        return false;
    }

    /**
     * An active spell is usable only when the cultivation data enables it and it is not in this
     * state's own disabled set.
     */
    public boolean spellEnabled(Spell spell) {
        return spell != null && data.isSpellEnabled(spell)
                && !disabledActiveSpells.contains(spell);
    }

    /**
     * Spells the data does not hold are ignored. Passive spells change the cultivation data's
     * flag, while active spells are switched only in the local disabled set, which save persists
     * separately.
     */
    public void setSpellEnabled(Spell spell, boolean enabled) {
        if (spell == null || !data.hasSpell(spell)) return;
        if (spell.type() == SpellType.PASSIVE) {
            data.setSpellEnabled(spell, enabled);
        } else if (enabled) {
            disabledActiveSpells.remove(spell);
        } else {
            disabledActiveSpells.add(spell);
        }
    }

    public boolean prioritizeSpells() {
        return prioritizeSpells;
    }

    public void prioritizeSpells(boolean enabled) {
        prioritizeSpells = enabled;
    }

    public boolean autoTechniques() {
        return autoTechniques;
    }

    public void autoTechniques(boolean enabled) {
        autoTechniques = enabled;
    }

    /**
     * Slots outside 0 to 8 always read as unlocked and toggling them does nothing. Toggling slot 3
     * flips bit value 8.
     */
    public boolean techniqueLocked(int slot) {
        return slot >= 0 && slot < 9 && (techniqueLocks & (1 << slot)) != 0;
    }

    public void toggleTechniqueLock(int slot) {
        if (slot >= 0 && slot < 9) techniqueLocks ^= 1 << slot;
    }

    public int animation() {
        return animation;
    }

    public long animationStarted() {
        return animationStarted;
    }

    public long animationUntil() {
        return animationUntil;
    }

    /**
     * These three values are read back only by readSync; load leaves them at zero.
     */
    public void animation(int value, long start, long until) {
        animation = value;
        animationStarted = start;
        animationUntil = until;
    }

    /**
     * Schema 3 is what load compares against to decide whether the older gender reset applies.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", 3);
        tag.m_128379_("Jiangshi", jiangshi);
        tag.m_128362_("Identity", identity);
        if (owner != null) tag.m_128362_("Owner", owner);
        CompoundTag cultivation = data.serializeNBT();
        // Equipment is written from the DataEquipment view under ExtraEquipment, so it is removed
        // here to avoid storing it twice.
        cultivation.m_128473_("equipmentSlots");
        tag.m_128365_("Cultivation", cultivation);
        tag.m_128365_("ExtraEquipment", extraEquipment.serializeNBT());
        // Copies are saved so later changes to the live tags do not alter the returned tag.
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
        tag.m_128379_("AutoFlight", autoFlight);
        tag.m_128379_("AutoSedimentation231", autoSedimentation);
        tag.m_128379_("PrioritizeSpells", prioritizeSpells);
        tag.m_128405_("TechniqueLocks", techniqueLocks);
        ListTag disabled = new ListTag();
        // Only active spells are ever added to this set, so it lists the active spells switched
        // off by this state.
        disabledActiveSpells.forEach(spell -> disabled.add(StringTag.m_129297_(spell.id())));
        tag.m_128365_("DisabledActiveSpells", disabled);
        tag.m_128405_("Animation", animation);
        tag.m_128356_("AnimationStarted", animationStarted);
        tag.m_128356_("AnimationUntil", animationUntil);
        return tag;
    }

    /**
     * Reads jiangshi status from the tag itself and binds the state to fresh cultivation data.
     */
    public static MaidCultivationState load(CompoundTag tag) {
        return load(tag, new CultivationData(false), tag.m_128471_("Jiangshi"));
    }

    public static MaidCultivationState load(CompoundTag tag, CultivationData boundData, boolean jiangshi) {
        MaidCultivationState state = new MaidCultivationState(boundData, jiangshi);
        if (tag.m_128403_("Identity")) state.identity = tag.m_128342_("Identity");
        if (tag.m_128403_("Owner")) state.owner = tag.m_128342_("Owner");
        // Type 10 means a compound tag; a missing or wrongly typed Cultivation entry leaves the
        // data as constructed.
        if (tag.m_128425_("Cultivation", 10)) state.data.deserializeNBT(tag.m_128469_("Cultivation"));
        if (!jiangshi) {
            // Because && binds tighter than ||, gender is set to 2 when the schema is below 2,
            // when the saved cultivation has no gender key, or when the schema is below 3 and 5 or
            // more gender edits remain.
            if (tag.m_128451_("Schema") < 2 || !tag.m_128469_("Cultivation").m_128441_("gender")
                    || tag.m_128451_("Schema") < 3 && state.data.getGenderEditsLeft() >= 5)
                state.data.setGender(2);
        }
        if (tag.m_128425_("ExtraEquipment", 10)) {
            // The saved size is replaced with 14 on a copy, so the handler always sees the fixed
            // slot count and the input tag is not changed.
            CompoundTag equipment = tag.m_128469_("ExtraEquipment").m_6426_();
            equipment.m_128405_("Size", EXTRA_EQUIPMENT_SLOTS);
            state.extraEquipment.deserializeNBT(equipment);
        }
        // Runs after equipment has been written into the data and before saved qi is restored, so
        // it sees the loaded equipment.
        HongmengPurpleQi.reconcile(state.data);
        if (tag.m_128425_("Cultivation", 10))
            state.data.restoreSavedQi(tag.m_128469_("Cultivation"));
        // Merging into the existing final tags fills them; a missing key reads as an empty
        // compound and adds nothing.
        state.rewardLedger.m_128391_(tag.m_128469_("RewardLedger"));
        state.progressState.m_128391_(tag.m_128469_("ProgressState"));
        state.command.m_128391_(tag.m_128469_("Command"));
        // An unknown or missing lineage name makes valueOf throw, and the state keeps HUMAN.
        try {
            state.lineage = Lineage.valueOf(tag.m_128461_("Lineage"));
        } catch (IllegalArgumentException ignored) {
        }
        state.appearance = tag.m_128461_("Appearance");
        state.appearanceChanges(tag.m_128451_("AppearanceChanges"));
        state.highestRewardStage = tag.m_128441_("HighestRewardStage")
                ? tag.m_128454_("HighestRewardStage") : -1L;
        state.initialized = tag.m_128471_("Initialized");
        // Flags that default to on are written as "absent or true", so tags without the key keep
        // them enabled; flags that default to off read plain booleans, which are false when
        // missing.
        state.autoCultivate = !tag.m_128441_("AutoCultivate") || tag.m_128471_("AutoCultivate");
        state.autoCast = !tag.m_128441_("AutoCast") || tag.m_128471_("AutoCast");
        state.autoMinorBreakthrough = !tag.m_128441_("AutoMinorBreakthrough")
                || tag.m_128471_("AutoMinorBreakthrough");
        state.autoMajorBreakthrough = tag.m_128471_("AutoMajorBreakthrough");
        state.autoMajorRoute = tag.m_128471_("AutoMajorRoute");
        // Keeps the invariant that an enabled major route implies major breakthrough, as the
        // setter does.
        if (state.autoMajorRoute) state.autoMajorBreakthrough = true;
        state.ownerAccount = tag.m_128461_("OwnerAccount");
        state.onlyConfiguredSpells = tag.m_128471_("OnlyConfiguredSpells");
        state.ownerName = tag.m_128461_("OwnerName");
        state.autoTechniques = tag.m_128471_("AutoTechniques");
        state.autoConsume = !tag.m_128441_("AutoConsume") || tag.m_128471_("AutoConsume");
        state.autoCombatMedicine = !tag.m_128441_("AutoCombatMedicine") || tag.m_128471_("AutoCombatMedicine");
        state.autoFlight = !tag.m_128441_("AutoFlight") || tag.m_128471_("AutoFlight");
        state.autoSedimentation = tag.m_128471_("AutoSedimentation231");
        state.prioritizeSpells = tag.m_128471_("PrioritizeSpells");
        state.techniqueLocks = tag.m_128451_("TechniqueLocks") & 0x1ff;
        // Type 8 requests string entries. Unknown ids and passive spells are skipped, since
        // passive state lives in the cultivation data.
        for (Tag entry : tag.m_128437_("DisabledActiveSpells", 8)) {
            Spell spell = Spell.byId(entry.m_7916_());
            if (spell != null && spell.type() != SpellType.PASSIVE) state.disabledActiveSpells.add(spell);
        }
        // These overrides come after all flag reads, so saved values cannot re-enable automation
        // on a jiangshi.
        if (jiangshi) {
            state.autoCast = false;
            state.autoMinorBreakthrough = false;
            state.autoMajorBreakthrough = false;
            state.autoMajorRoute = false;
            state.autoConsume = false;
            state.autoCultivate = false;
        }
        return state;
    }

    public CompoundTag saveForClient() {
        CompoundTag tag = save();
        // Writes into the Cultivation compound already held by the saved tag, so the snapshot
        // travels inside that same entry.
        data.writeWorldCeilingSnapshot(tag.m_128469_("Cultivation"));
        return tag;
    }

    /**
     * Builds on load and then reads client-only keys. A missing NativeAttrs344 array is empty, so
     * nativeAttrs() falls back to the computed totals.
     */
    public static MaidCultivationState readSync(CompoundTag tag) {
        MaidCultivationState state = load(tag);
        state.nativeAttrs = tag.m_128465_("NativeAttrs344");
        state.medicinePreview = ItemStack.m_41712_(tag.m_128469_("MedicinePreview"));
        state.animation = tag.m_128451_("Animation");
        state.animationStarted = tag.m_128454_("AnimationStarted");
        state.animationUntil = tag.m_128454_("AnimationUntil");
        state.publicMaxQi = tag.m_128441_("PublicMaxQi") ? tag.m_128454_("PublicMaxQi") : -1L;
        // Current qi is taken only when a public max was sent, clamped so negatives become 0;
        // otherwise both stay -1 and the getters use the cultivation data.
        state.publicCurrentQi = state.publicMaxQi >= 0L
                ? Math.max(0L, tag.m_128469_("Cultivation").m_128454_("currentQi")) : -1L;
        return state;
    }

    public long publicCurrentQi() {
        return publicCurrentQi >= 0L ? publicCurrentQi : data.getCurrentQi();
    }

    /**
     * Storage goes to the outer state's cultivation data, with each slot translated by
     * formalEquipmentSlot, so the handler's own list is not used for reads or writes.
     */
    private final class DataEquipment extends ItemStackHandler {
        DataEquipment() {
            super(EXTRA_EQUIPMENT_SLOTS);
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return data.getEquipmentSlot(formalEquipmentSlot(slot));
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            data.setEquipmentSlot(formalEquipmentSlot(slot), stack);
        }

        /**
         * Each slot holds at most one item. Example: inserting 16 of a matching item into an empty
         * slot gives moved = min(16, min(1, max stack) - 0) = 1, stores a count of 1 and returns
         * 15. An occupied slot yields moved = 0 and the stack comes back unchanged.
         */
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.m_41619_()) return ItemStack.f_41583_;
            if (!isItemValid(slot, stack)) return stack;
            ItemStack present = getStackInSlot(slot);
            if (!present.m_41619_() && !ItemStack.m_150942_(present, stack)) return stack;
            int moved = Math.min(stack.m_41613_(),
                    Math.min(getSlotLimit(slot), stack.m_41741_()) - present.m_41613_());
            if (moved <= 0) return stack;
            if (!simulate) {
                ItemStack next = stack.m_41777_();
                next.m_41764_(present.m_41613_() + moved);
                setStackInSlot(slot, next);
            }
            ItemStack rest = stack.m_41777_();
            rest.m_41774_(moved);
            return rest;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Locked slots and non-positive amounts yield nothing; otherwise at most the present
            // count is taken and the remainder is written back.
            if (amount <= 0 || extraEquipmentLocked(slot)) return ItemStack.f_41583_;
            ItemStack present = getStackInSlot(slot);
            ItemStack out = present.m_41777_();
            out.m_41764_(Math.min(amount, present.m_41613_()));
            if (!simulate) {
                ItemStack rest = present.m_41777_();
                rest.m_41774_(out.m_41613_());
                setStackInSlot(slot, rest);
            }
            return out;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // A stack fits only if the target slot is unlocked in the data, passes the slot's
            // treasure predicate, is not locked, and is not a HongmengPurpleQi item.
            return data.isEquipmentSlotUnlocked(formalEquipmentSlot(slot))
                    && TreasureItemPredicate.mayPlaceInEquipmentSlot(formalEquipmentSlot(slot), stack)
                    && !extraEquipmentLocked(slot)
                    && !HongmengPurpleQi.isItem(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Called only to reject out-of-range slots with an exception.
            formalEquipmentSlot(slot);
            return 1;
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            ListTag items = new ListTag();
            for (int slot = 0; slot < EXTRA_EQUIPMENT_SLOTS; slot++) {
                ItemStack stack = getStackInSlot(slot);
                // Empty slots are left out; each written item records its handler slot index, not
                // the translated one.
                if (!stack.m_41619_()) {
                    CompoundTag item = stack.m_41739_(new CompoundTag());
                    item.m_128405_("Slot", slot);
                    items.add(item);
                }
            }
            tag.m_128405_("Size", EXTRA_EQUIPMENT_SLOTS);
            tag.m_128365_("Items", items);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            // Every slot is cleared first, so any slot without a saved entry ends up empty.
            for (int slot = 0; slot < EXTRA_EQUIPMENT_SLOTS; slot++)
                setStackInSlot(slot, ItemStack.f_41583_);
            boolean[] loaded = new boolean[EXTRA_EQUIPMENT_SLOTS];
            for (Tag entry : tag.m_128437_("Items", 10)) {
                CompoundTag item = (CompoundTag) entry;
                int slot = item.m_128451_("Slot");
                // Out-of-range indices are skipped, and for duplicate indices only the first entry
                // is kept.
                if (slot >= 0 && slot < EXTRA_EQUIPMENT_SLOTS && !loaded[slot]) {
                    loaded[slot] = true;
                    setStackInSlot(slot, ItemStack.m_41712_(item));
                }
            }
        }
    }
}
