package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.PublicCultivationProfile;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.reroll.BloodlineShareRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.network.CondenseBookPacket;
import com.teldavo.cultivation.network.CycleGenderPacket;
import com.teldavo.cultivation.network.EditPlayerStatsPacket;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.EquipTechniquePacket;
import com.teldavo.cultivation.network.EquipmentSlotActionPacket;
import com.teldavo.cultivation.network.ForgetCustomSpellPacket;
import com.teldavo.cultivation.network.InsertSpellWheelSlotPacket;
import com.teldavo.cultivation.network.MaidBookActionPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.NatalSwordActionPacket;
import com.teldavo.cultivation.network.OpenCultivationEquipPacket;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.network.SedimentationPacket;
import com.teldavo.cultivation.network.SelectBreakthroughRoutePacket;
import com.teldavo.cultivation.network.SetBonusCategoryIntensityPacket;
import com.teldavo.cultivation.network.SetEscapeWheelSlotPacket;
import com.teldavo.cultivation.network.SetSpellTerrainDestructionPacket;
import com.teldavo.cultivation.network.SetTimeAccelerationPacket;
import com.teldavo.cultivation.network.SpendZhenyuanPacket;
import com.teldavo.cultivation.network.TechniqueSlotActionPacket;
import com.teldavo.cultivation.network.ToggleAutoSedimentationPacket;
import com.teldavo.cultivation.network.ToggleBodyDefensePacket;
import com.teldavo.cultivation.network.ToggleBonusCategoryPacket;
import com.teldavo.cultivation.network.ToggleSpellPacket;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The cultivation book: the player's own book, or a maid's when it is opened on a maid's
 * cultivation menu. Text inside the book is set in the book font. Each control sends the packet of
 * its job with the values read from the synced data it shows; on a maid's book the controls that a
 * maid's book may use send it wrapped for that maid (MaidBookActionPacket), and the maid's own
 * screens open from it.
 */
public class CultivationScreen extends Screen {
    /** The maid's menu this book shows; null for the player's own book. */
    protected final MaidCultivationMenu maidMenu;

    /** The player's own book. */
    public CultivationScreen() {
        this(null);
    }

    /** A maid's book, on that maid's cultivation menu. */
    public CultivationScreen(MaidCultivationMenu maidMenu) {
        super(Component.m_237115_("screen.teldavo_cultivation.cultivation"));
        this.maidMenu = maidMenu;
    }

    /** The stats the stat editor raises, in the order its packet takes them. */
    private static final String[] STATS = {"constitution", "physique", "agility", "spell_power", "qi_sea", "defense"};
    /** The multiplier the book starts seated time acceleration at. */
    private static final int TIME_ACCELERATION_MULTIPLIER = 2;
    /** Bounds of each control: one column after another, top to bottom, beside the information panel. */
    private static final int BUTTON_W = 150, BUTTON_H = 20;
    /** The book's left panel (CultivationReferenceStyle.draw), which holds the information rows: an icon and a line each. */
    private static final int INFO_W = 202, ROW_H = 11, MARGIN = 8, ICON = 9;
    private int nextX, nextY;

    /** The data this book shows: the maid's synced state on a maid's book, else the local player's. */
    protected CultivationData data() {
        if (maidMenu != null) {
            return maidMenu.state() == null ? null : maidMenu.state().data();
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : CultivationCapability.get(player).orElse(null);
    }

    /** Sends a control's packet: to the server for the player's own book, wrapped for the maid's book. */
    protected void send(Object packet) {
        if (maidMenu != null) {
            MaidBookActionPacket.send(maidMenu, packet);
        } else {
            ModNetwork.CHANNEL.sendToServer(packet);
        }
    }

    /**
     * Adds a control that runs the action, labelled by its translation key: the control's name,
     * then the thing it acts on where there is one (a spell, technique or slot), so that each
     * control has a key of its own.
     */
    private void control(String key, Runnable action, Object... on) {
        if (nextY + BUTTON_H > Math.max(f_96544_, BUTTON_H)) {
            nextX += BUTTON_W;
            nextY = 0;
        }
        String label = "screen.teldavo_cultivation.cultivation." + key
                + (on.length == 0 ? "" : "." + String.valueOf(on[0]).toLowerCase(Locale.ROOT));
        m_142416_(Button.m_253074_(Component.m_237115_(label), b -> action.run())
                .m_252987_(nextX, nextY, BUTTON_W, BUTTON_H).m_253136_());
        nextY += BUTTON_H;
    }

    /** Lays the book's controls out from the data as last synced. */
    @Override
    protected void m_7856_() {
        nextX = INFO_W;
        nextY = 0;
        CultivationData data = data();
        if (data == null) {
            return;
        }
        boolean own = maidMenu == null;
        if (own) {
            progressionControls(data);
        }
        spellControls(data, own);
        techniqueControls(data);
        equipmentControls(data, own);
        for (CultivationData.ZhenyuanAttr attr : CultivationData.ZhenyuanAttr.values()) {
            control("spend_zhenyuan", () -> send(new SpendZhenyuanPacket(attr.ordinal(), 1)), attr.name());
        }
        if (data.getGenderEditsLeft() > 0) {
            control("cycle_gender", () -> send(new CycleGenderPacket()));
        }
        for (CultivationBonusCategory category : CultivationBonusCategory.values()) {
            boolean enabled = data.isBonusCategoryEnabled(category);
            int intensity = data.getBonusCategoryIntensity(category);
            control("bonus_toggle", () -> send(new ToggleBonusCategoryPacket(category.id(), !enabled)), category.id());
            control("bonus_intensity", () -> send(new SetBonusCategoryIntensityPacket(category.id(),
                    intensity >= 100 ? 0 : intensity + 25)), category.id());
        }
        boolean terrain = data.isSpellTerrainDestructionEnabled();
        control("terrain_destruction", () -> send(new SetSpellTerrainDestructionPacket(!terrain)));
        if (own) {
            settingControls(data);
        } else {
            maidControls(data);
        }
    }

    /**
     * Breakthrough (on the saved route), the route picker while a route choice is open, and the
     * stat editor, which raises one stat by one (the server decides who may edit).
     */
    private void progressionControls(CultivationData data) {
        control("breakthrough", () -> send(new RequestBreakthroughPacket()));
        String foundation = data.progression().selectedFoundation();
        String goldenCore = data.progression().selectedGoldenCore();
        if (data.canChooseFoundation()) {
            for (FoundationDao dao : FoundationDao.values()) {
                if (dao != FoundationDao.NONE) {
                    control("foundation_route", () -> send(new SelectBreakthroughRoutePacket(dao.id(), goldenCore)), dao.id());
                }
            }
            control("foundation_route", () -> send(new SelectBreakthroughRoutePacket("endless_qi", goldenCore)), "endless_qi");
        }
        if (data.getRealm() == Realm.FOUNDATION_BUILDING && data.getSubStage() == SubStage.PEAK) {
            for (GoldenCoreDao dao : GoldenCoreDao.values()) {
                if (dao != GoldenCoreDao.NONE) {
                    control("golden_core_route", () -> send(new SelectBreakthroughRoutePacket(foundation, dao.id())), dao.id());
                }
            }
        }
        int[] stats = stats(data);
        long detail = data.getRealm() == Realm.QI_REFINING ? data.getQiLayer()
                : data.getRealm() == Realm.LOOSE_IMMORTAL ? data.getLooseImmortalTribulations() : 0L;
        for (int i = 0; i < STATS.length; i++) {
            int[] edited = stats.clone();
            edited[i]++;
            control("edit_stat", () -> send(new EditPlayerStatsPacket(edited[0], edited[1], edited[2], edited[3],
                    edited[4], edited[5], data.getRealm().ordinal(), data.getSubStage().ordinal(),
                    data.getRefiningRank().ordinal(), data.getAlchemyRank().ordinal(), (int) data.getBoneAge(),
                    detail, Map.of())), STATS[i]);
        }
    }

    /** The stats' values, in the order of STATS. */
    private static int[] stats(CultivationData data) {
        return new int[] {data.getAttrConstitution(), data.getAttrPhysique(), data.getAttrAgility(),
                data.getAttrSpellPower(), data.getAttrQiSea(), data.getDefense()};
    }

    /**
     * The spell page: each learned spell goes on the current wheel page (its first empty slot, else
     * a new slot at the end), each filled wheel slot is cleared, passives are turned on or off (the
     * demon transformation switches form), custom spells are forgotten, spells condensed into books,
     * and escape techniques placed on the escape wheel.
     */
    private void spellControls(CultivationData data, boolean own) {
        int page = data.getSpellWheelPage();
        int count = data.getSpellWheelSlotCount(page);
        int empty = -1;
        for (int slot = count - 1; slot >= 0; slot--) {
            if (UnifiedSpellLoadout.resolve(data, page, slot).isEmpty()) {
                empty = slot;
            } else {
                int filled = slot;
                control("wheel_slot", () -> send(new EquipSpellPacket(page, filled, "")), slot);
            }
        }
        int free = empty;
        for (UnifiedSpellLoadout.Entry entry : UnifiedSpellLoadout.learned(data)) {
            if (entry.ordinary() != null && entry.ordinary().isEscapeTechnique()) {
                continue;
            }
            control("equip_spell", () -> send(free >= 0 ? new EquipSpellPacket(page, free, entry.id())
                    : new InsertSpellWheelSlotPacket(page, count, entry.id(), -1)), entry.id());
            if (own) {
                control("condense_spell", () -> send(new CondenseBookPacket(false, entry.id())), entry.id());
                if (entry.custom() != null) {
                    control("forget_spell", () -> send(new ForgetCustomSpellPacket(entry.id())), entry.id());
                }
            }
        }
        String[] escape = data.getEscapeWheelLayout();
        int freeEscape = List.of(escape).indexOf("");
        for (Spell spell : Spell.values()) {
            if (!data.hasSpell(spell)) {
                continue;
            }
            if (spell.type() == SpellType.PASSIVE) {
                boolean enable = spell == Spell.DEMON_TRANSFORMATION ? !data.isHumanForm() : !data.isSpellEnabled(spell);
                control("toggle_spell", () -> send(new ToggleSpellPacket(spell.id(), enable)), spell.id());
            }
            if (spell.isEscapeTechnique() && freeEscape >= 0 && !List.of(escape).contains(spell.id())) {
                control("escape_slot", () -> send(new SetEscapeWheelSlotPacket(freeEscape, spell.id())), spell.id());
            }
        }
        for (int slot = 0; slot < escape.length; slot++) {
            if (!escape[slot].isEmpty()) {
                int filled = slot;
                control("escape_slot_clear", () -> send(new SetEscapeWheelSlotPacket(filled, "")), slot);
            }
        }
    }

    /** The technique page: each learned technique is equipped or unequipped, each filled slot emptied. */
    private void techniqueControls(CultivationData data) {
        for (String id : List.copyOf(data.getLearnedTechniques())) {
            control("equip_technique", () -> send(new EquipTechniquePacket(id)), id);
            if (maidMenu == null) {
                control("condense_technique", () -> send(new CondenseBookPacket(true, id)), id);
            }
        }
        List<String> slots = List.copyOf(data.getEquippedTechniqueSlots());
        for (int slot = 0; slot < slots.size(); slot++) {
            if (!slots.get(slot).isEmpty()) {
                int filled = slot;
                control("technique_slot_clear", () -> send(new TechniqueSlotActionPacket(
                        TechniqueSlotActionPacket.Action.UNEQUIP, filled, -1, slots.get(filled))), slot);
            }
        }
    }

    /** The equipment page: the equipment menu, each worn piece taken off, a storage bag put on, and the natal sword's seal and swap. */
    private void equipmentControls(CultivationData data, boolean own) {
        if (own) {
            control("open_equipment", () -> send(new OpenCultivationEquipPacket()));
        }
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            ItemStack stack = data.getEquipmentSlot(slot);
            if (!stack.m_41619_()) {
                int filled = slot;
                control("unequip", () -> send(new EquipmentSlotActionPacket(
                        EquipmentSlotActionPacket.Action.UNEQUIP_TO_INVENTORY, filled, -1, stack)), slot);
            }
        }
        if (own) {
            // A storage bag in the inventory is put on in the bag's slot, the last equipment slot.
            int bagSlot = CultivationData.equipmentSlotCount() - 1;
            for (int slot = 0; slot < EquipmentSlotActionService.VISIBLE_INVENTORY_SLOT_COUNT; slot++) {
                ItemStack bag = Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(slot);
                int from = slot;
                if (TreasureItemPredicate.mayPlaceInEquipmentSlot(bagSlot, bag)) {
                    control("equip_storage_bag", () -> send(new EquipmentSlotActionPacket(
                            EquipmentSlotActionPacket.Action.EQUIP_FROM_INVENTORY, from, bagSlot, bag)), slot);
                }
            }
            control("natal_seal", () -> send(new NatalSwordActionPacket(NatalSwordActionPacket.Action.SEAL, -1)));
            control("natal_swap", () -> send(new NatalSwordActionPacket(NatalSwordActionPacket.Action.SWAP,
                    Minecraft.m_91087_().f_91074_.m_150109_().f_35977_)));
        }
    }

    /** The player's own settings: auto-sedimentation, the body-defense stance and seated time acceleration. */
    private void settingControls(CultivationData data) {
        boolean auto = data.isAutoSedimentation();
        control("auto_sedimentation", () -> ModNetwork.TAOTIE_CHANNEL.sendToServer(new ToggleAutoSedimentationPacket(!auto)));
        boolean defense = data.isBodyDefenseEnabled();
        control("body_defense", () -> send(new ToggleBodyDefensePacket(!defense)));
        boolean accelerating = data.isTimeAccelerationActive();
        control("time_acceleration", () -> send(new SetTimeAccelerationPacket(accelerating ? 1 : TIME_ACCELERATION_MULTIPLIER)));
    }

    /** The maid's book: sedimentation, and the maid's crafting, feeding, inventory, settings and name screens over it. */
    private void maidControls(CultivationData data) {
        control("sedimentation", () -> send(new SedimentationPacket()));
        Minecraft mc = Minecraft.m_91087_();
        control("maid_alchemy", () -> mc.m_91152_(new MaidCraftingScreen(this, maidMenu, true)));
        control("maid_refining", () -> mc.m_91152_(new MaidCraftingScreen(this, maidMenu, false)));
        control("maid_feeding", () -> mc.m_91152_(new MaidFeedingScreen(this, maidMenu)));
        control("maid_inventory", () -> mc.m_91152_(new MaidInventoryScreen(maidMenu, mc.f_91074_.m_150109_(), this)));
        control("maid_settings", () -> mc.m_91152_(new MaidSettingsScreen(this, maidMenu)));
        control("edit_name", () -> mc.m_91152_(new EditNameScreen(this, data.getCustomName())));
    }

    /** Lays the controls out again each tick, so they follow the data the server syncs back. */
    @Override
    public void m_86600_() {
        super.m_86600_();
        m_232761_();
    }

    /** Draws the book, its information from the data as last synced, then its controls. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        CultivationScreen previous = CultivationReferenceStyle.setRenderingBook(this);
        try {
            CultivationReferenceStyle.draw(g, 0, 0, f_96543_, f_96544_);
            CultivationData data = data();
            if (data != null) {
                drawInformation(g, data);
            }
            super.m_88315_(g, mouseX, mouseY, partialTick);
        } finally {
            CultivationReferenceStyle.setRenderingBook(previous);
        }
    }

    /**
     * The information rows: realm and stage, qi, the stats and free points, race, identity, spirit
     * root, bloodline, and the age row (bone age and lifespan in the cells AttributeAgeRowLayout gives).
     */
    private void drawInformation(GuiGraphics g, CultivationData data) {
        int x = MARGIN, y = MARGIN;
        y = row(g, "attr.id.realm", x, y, PublicCultivationProfile.realmStage(data));
        y = row(g, "attr.qi", x, y, data.getCurrentQi(), data.getMaxQi());
        int[] stats = stats(data);
        for (int i = 0; i < STATS.length; i++) {
            y = row(g, "attr." + STATS[i], x, y, stats[i]);
        }
        y = row(g, "attr.free_points", x, y, data.getUnallocatedZhenyuan());
        y = row(g, "attr.id.race", x, y, Component.m_237115_(data.getRace().translationKey()));
        y = row(g, "attr.id.identity", x, y, PublicCultivationProfile.identity(data));
        y = row(g, "attr.id.spirit_root", x, y, AptitudePresentation.root(data.getSpiritRoot()));
        BeastLineage lineage = data.getBloodline();
        y = row(g, "attr.id.bloodline", x, y, data.getRace() == Race.WU ? data.getWuBloodline().displayName()
                : lineage == null ? Component.m_237113_("—")
                : BloodlineShareRules.bloodlineValue(lineage.bloodlineName(data.getRealm()), data.bloodlineShare()));
        int column = (INFO_W - 2 * MARGIN - AttributeAgeRowLayout.COLUMN_GAP) / 2;
        int lifespan = LifespanHelper.lifespanCap(data);
        int lifespanWidth = ICON + 2 + bookFont().m_92852_(Component.m_237110_("screen.teldavo_cultivation.attr.lifespan", lifespan));
        row(g, "attr.bone_age", x, y, LifespanHelper.displayBoneAge(data));
        row(g, "attr.lifespan", AttributeAgeRowLayout.lifespanX(x, column, lifespanWidth), y, lifespan);
    }

    /** One information row: its icon, then its key's line with the values; returns the next row's y. */
    private int row(GuiGraphics g, String key, int x, int y, Object... values) {
        String label = "screen.teldavo_cultivation." + key;
        CultivationReferenceStyle.infoIcon(g, label, x, y, ICON);
        g.m_280614_(bookFont(), Component.m_237110_(label, values), x + ICON + 2, y, CultivationReferenceStyle.INK, false);
        return y + ROW_H;
    }

    /** The font the book's text is drawn and measured with. */
    public Font bookFont() {
        return UnifiedPopupStyle.bodyFont();
    }

    /** The scale the book panel (and the maid screens over it) is drawn at; the book is drawn unscaled. */
    public float panelScale() {
        return 1.0F;
    }

    /**
     * Marks a locked equipment slot: a small padlock over the 18 by 18 slot whose top-left corner
     * is at x, y.
     */
    public static void drawEquipmentLock(GuiGraphics g, int x, int y) {
        // Dim the slot, then the lock body and its shackle in the book's ink colour.
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, 0x80000000);
        g.m_280509_(x + 5, y + 8, x + 13, y + 14, UnifiedPopupStyle.INK);
        g.m_280509_(x + 6, y + 4, x + 7, y + 8, UnifiedPopupStyle.INK);
        g.m_280509_(x + 11, y + 4, x + 12, y + 8, UnifiedPopupStyle.INK);
        g.m_280509_(x + 6, y + 4, x + 12, y + 5, UnifiedPopupStyle.INK);
    }
}
