/*
 * Creates settlement residents from a site tag and keeps merchant stalls stocked. spawn reads the
 * entity id, role and packed Home and Core positions, and seeds one Random from the entity's UUID
 * so realm, sub-stage, equipment quality and weapon pick repeat for the same id. It then finalizes
 * the entity with forced demon fox settings, copies the site tag into the entity's persistent data
 * and only then adds it to the level. Ancestral sites also hand out linked sect tokens; inserting
 * them may displace inventory items, which are handed back once the entity is in the world.
 * restock runs QingqiuMarket stocking and the daily rotation for each stall listed in the
 * merchant's data.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Spawning and upkeep of settlement-bound Qingqiu residents and their sect tokens. */
public final class QingqiuSettlementNpc {
    public static final String DATA = "QingqiuSettlement";

    private QingqiuSettlementNpc() {}

    /**
     * Fills the ancestral or village name template with the clan surname and returns the resolved
     * string.
     */
    public static String siteName(CompoundTag site) {
        String template = site.m_128471_("Ancestral") ? "ancestral" : "village";
        return Component.m_237110_("qingqiu.teldavo_cultivation." + template,
                Component.m_237115_("cultivator.teldavo_cultivation.surname.v2." + CultivatorNames.qingqiuSurname(site.m_128451_("Clan")))
        ).getString();
    }

    /**
     * Returns false if the entity cannot be created, the home position is blocked, or the level
     * refuses to add it.
     */
    public static boolean spawn(ServerLevel level, CompoundTag site) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) return false;
        npc.m_20084_(site.m_128342_("Id"));
        // The role is stored by constant name, so an unknown name throws instead of mapping to
        // NONE.
        QingqiuRole role = QingqiuRole.valueOf(site.m_128461_("Role"));
        npc.setQingqiuRole(role);
        BlockPos spawn = BlockPos.m_122022_(site.m_128454_("Home"));
        Vec3 position = Vec3.m_82539_(spawn).m_82520_(0, .25, 0);
        npc.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180, 0);
        // Gives up when the entity's box collides at the home position.
        if (!level.m_45756_(npc, npc.m_20191_())) return false;
        // Every roll below draws from this one generator in a fixed order, so reordering the calls
        // changes what existing ids receive.
        Random roll = new Random(npc.m_20148_().getLeastSignificantBits());
        Realm realm;
        // Uses the same height gap and thresholds as QingqiuMarket.floor.
        int floor = spawn.m_123342_() - BlockPos.m_122022_(site.m_128454_("Core")).m_123342_();
        realm = switch (role) {
            case MISTRESS -> Realm.LOOSE_IMMORTAL;
            case DAUGHTER -> Realm.GOLDEN_CORE;
            // Realm indices: elders 6 to 8, guards 4 to 5, residents 2 to 3. Merchants start at 2,
            // 5 or 8 by floor and add 0 or 1; e.g. a gap of 30 gives 8 or 9.
            case ELDER, WAREHOUSE_ELDER -> Realm.values()[6 + roll.nextInt(3)];
            case GUARD -> Realm.values()[4 + roll.nextInt(2)];
            case MERCHANT -> Realm.values()[(floor >= 25 ? 8 : floor >= 5 ? 5 : 2) + roll.nextInt(2)];
            case NONE, RESIDENT -> Realm.values()[2 + roll.nextInt(2)];
        };
        CompoundTag initial = new CompoundTag();
        String subStageId = SubStage.values()[roll.nextInt(SubStage.values().length)].id();
        // 9 plus 0 to 72, so between 9 and 81.
        initial.m_128405_("forcedLooseImmortalTribulations", 9 + roll.nextInt(73));
        // Mistresses, daughters, warehouse elders and warehouse guards skip the natural spawn
        // rolls and keep only the forced values below.
        if (role != QingqiuRole.MISTRESS && role != QingqiuRole.DAUGHTER && role != QingqiuRole.WAREHOUSE_ELDER
                && !(role == QingqiuRole.GUARD && site.m_128471_("WarehouseGuard"))) {
            NaturalCultivatorRolls.roll(RandomSource.m_216335_(roll.nextLong())).writeSpawnTag(initial);
        }
        initial.m_128359_("forcedRealmId", realm.id());
        initial.m_128359_("forcedSubStageId", subStageId);
        initial.m_128359_("forcedRaceId", "demon");
        initial.m_128359_("forcedBloodlineId", "qingqiu_fox");
        initial.m_128379_("forcedHumanForm", true);

        npc.m_6518_(level, level.m_6436_(spawn), MobSpawnType.STRUCTURE, null, initial);
        npc.initializeQingqiuIdentity(role, site.m_128451_("Clan"));
        npc.equipFactionUniform(EquipmentSet.LINGHU,
                role == QingqiuRole.MISTRESS || role == QingqiuRole.DAUGHTER
                        ? ItemTier.IMMORTAL
                        : NpcEquipmentRules.rollNaturalQualityTier(npc.getRealm(), RandomSource.m_216335_(roll.nextLong())));
        // The stored copy drops Spawned and sets Home to the packed spawn position.
        CompoundTag data = site.m_6426_();
        data.m_128473_("Spawned");
        data.m_128356_("Home", spawn.m_121878_());
        npc.getPersistentData().m_128365_(DATA, data);
        if (role == QingqiuRole.MISTRESS) {
            ItemStack blade = new ItemStack(ModItems.BLOODTHIRST_DEMON_BLADE.get());
            // One time in ten, the blade is swapped for a random immortal-tier sword other than a
            // bloodthirst blade, if any such sword exists.
            if (roll.nextInt(10) == 0) {
                List<Item> swords = ForgeRegistries.ITEMS.getValues().stream()
                        .filter(item -> item instanceof TieredWeapon weapon
                                && weapon.isSwordWeapon() && weapon.tier() == ItemTier.IMMORTAL
                                && !(item instanceof BloodthirstBladeItem))
                        .toList();
                if (!swords.isEmpty()) blade = new ItemStack(swords.get(roll.nextInt(swords.size())));
            }
            if (blade.m_41720_() instanceof BloodthirstBladeItem bloodthirst) {
                bloodthirst.setBloodValue(blade, bloodthirst.bloodCapacity());
            }
            npc.m_8061_(EquipmentSlot.MAINHAND, blade);
        }
        if (role == QingqiuRole.MERCHANT) npc.stockQingqiuMerchant();

        // Holds stacks displaced to make room for tokens; they go back to the entity only after it
        // has been added to the level.
        List<ItemStack> reservedCarry = new ArrayList<>();
        if (site.m_128471_("Ancestral")) {
            BlockPos core = BlockPos.m_122022_(site.m_128454_("Core"));
            ItemStack personal = SectTokenItem.createLinked(level, core, siteName(site), npc.getCultivatorNameStorage(), false, 1);
            reservedCarry.add(insertPreserving(npc, personal, 0));
            if (role == QingqiuRole.GUARD) {
                // Guards also get an external token in the second reserved slot, so it does not
                // displace the personal token.
                ItemStack external = SectTokenItem.createLinked(level, core, siteName(site), "", true, 32);
                reservedCarry.add(insertPreserving(npc, external, 1));
            }
        }
        npc.m_20242_(false);
        npc.m_20256_(Vec3.f_82478_);
        npc.m_21153_(npc.m_21233_());
        npc.addQi(npc.getMaxQi());
        npc.regenerateOffers();
        // On failure, the name reservations taken for this entity are released.
        if (!level.m_7967_(npc)) {
            CultivatorNameSavedData.get(level).releaseProvisionalReservations(level.m_7654_(),
                    CultivatorNameSavedData.reservationKeysSnapshot(npc));
            return false;
        }
        for (ItemStack stack : reservedCarry) {
            if (!stack.m_41619_()) npc.retainQingqiuStock(stack);
        }
        return true;
    }

    /** Inserts the stack; if the inventory is full, forces it into a slot near the end and returns what it displaced. */
    private static ItemStack insertPreserving(WanderingCultivatorEntity npc, ItemStack stack, int reservedOffset) {
        var inv = npc.m_35311_();
        ItemStack remainder = inv.m_19173_(stack);
        if (remainder.m_41619_()) return ItemStack.f_41583_;
        // Offset 0 is the last slot and 1 the one before it; e.g. with 8 slots these are slots 7
        // and 6.
        int displacedSlot = inv.m_6643_() - 1 - reservedOffset;
        ItemStack displaced = inv.m_8016_(displacedSlot);
        inv.m_6836_(displacedSlot, remainder);
        return displaced;
    }

    /**
     * Both entities need a Site entry and the same Region value; Site itself is not compared.
     */
    public static boolean sameSettlement(WanderingCultivatorEntity first, WanderingCultivatorEntity second) {
        CompoundTag a = first.getPersistentData().m_128469_(DATA), b = second.getPersistentData().m_128469_(DATA);
        return a.m_128441_("Site") && b.m_128441_("Site") && a.m_128454_("Region") == b.m_128454_("Region");
    }

    /**
     * Runs only for server-side merchants. Stalls come from the Stalls list of long tags (type id
     * 4), and only resident stalls that are unowned or owned by this merchant are updated; an
     * unowned stall is claimed first.
     */
    public static void restock(WanderingCultivatorEntity merchant) {
        if (!(merchant.m_9236_() instanceof ServerLevel level) || merchant.getQingqiuRole() != QingqiuRole.MERCHANT) return;
        QingqiuMarket.initializeStock(merchant);
        var inventory = merchant.m_35311_();
        boolean changed = false;
        for (Tag value : merchant.getPersistentData().m_128469_(DATA).m_128437_("Stalls", 4)) {
            BlockPos pos = BlockPos.m_122022_(((LongTag) value).m_7046_());
            if (ChunkResidency.isResident(level, pos)
                    && level.m_7702_(pos) instanceof TradingStallBlockEntity stall
                    && (stall.owner == null || stall.owner.equals(merchant.m_20148_()))) {
                if (stall.owner == null) { stall.owner = merchant.m_20148_(); stall.changed(); }
                changed |= QingqiuMarket.updateDailyStall(merchant, stall);
            }
        }
        // Offers are rebuilt only when some stall update changed something.
        if (changed) { inventory.m_6596_(); merchant.regenerateOffers(); }
    }
}
