/*
 * Builds and places one Qingqiu settlement resident from a saved spawn plan tag, and later refills
 * market stalls for merchants. The spawn method reads the plan's Id, Role, Home, Core, Clan and
 * Ancestral entries. It picks a realm and gear with a random source seeded from the plan's UUID,
 * gives ancestral-site residents linked sect tokens, and stores a trimmed copy of the plan under
 * DATA in the entity's persistent data. sameSettlement and restock later read that stored copy
 * back, so it is the state both rely on.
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

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Spawning and stall restocking for Qingqiu settlement NPCs. */
public final class QingqiuSettlementNpc {
    /**
     * Persistent-data key for the plan copy written by spawn; sameSettlement reads its Site and
     * Region entries, and restock reads its Stalls list.
     */
    public static final String DATA = "QingqiuSettlement";

    private QingqiuSettlementNpc() {
    }

    /**
     * Chooses the ancestral or village translation key from the Ancestral flag and passes the
     * clan's surname, itself a translated component from the Clan index, as its argument.
     */
    public static String siteName(CompoundTag site) {
        return Component.m_237110_("qingqiu.teldavo_cultivation."
                + (site.m_128471_("Ancestral") ? "ancestral" : "village"),
                Component.m_237115_("cultivator.teldavo_cultivation.surname.v2."
                        + CultivatorNames.qingqiuSurname(site.m_128451_("Clan")))).getString();
    }

    /**
     * Returns false, leaving nothing in the world, when the entity cannot be created, its spot
     * collides, or the level refuses it. A plan with an unknown Role string makes valueOf throw
     * instead.
     */
    public static boolean spawn(ServerLevel level, CompoundTag plan) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) return false;
        npc.m_20084_(plan.m_128342_("Id"));
        QingqiuRole role = QingqiuRole.valueOf(plan.m_128461_("Role"));
        npc.setQingqiuRole(role);
        BlockPos home = BlockPos.m_122022_(plan.m_128454_("Home"));
        // Guards are lifted to the top motion-blocking, non-leaf surface above their planned
        // column, so the altitude below is measured from that surface.
        if (role == QingqiuRole.GUARD) home = level.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home);
        Vec3 feet = Vec3.m_82539_(home).m_82520_(0, 0.25D, 0);
        npc.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, 180.0F, 0.0F);
        // Checked before any rolls or name reservations, so a blocked spot costs nothing to undo.
        if (!level.m_45756_(npc, npc.m_20191_())) return false;
        // The seed comes from the plan's UUID, so a given plan always rolls the same realm,
        // sub-stage and gear. Reordering the nextInt/nextLong calls below changes every outcome.
        java.util.Random javaRng = new java.util.Random(npc.m_20148_().getLeastSignificantBits());
        Realm realm;
        int altitude = home.m_123342_() - BlockPos.m_122022_(plan.m_128454_("Core")).m_123342_();
        switch (role) {
            case MISTRESS -> realm = Realm.LOOSE_IMMORTAL;
            case DAUGHTER -> realm = Realm.GOLDEN_CORE;
            case ELDER -> realm = Realm.values()[6 + javaRng.nextInt(3)];
            case GUARD -> realm = Realm.values()[4 + javaRng.nextInt(2)];
            // For example, altitude 10 is at least 5 but below 25, so the index is 5 + nextInt(2),
            // giving 5 or 6. Altitude 30 gives 8 or 9, and altitude 0 gives 2 or 3.
            case MERCHANT -> realm = Realm.values()[(altitude >= 25 ? 8 : altitude >= 5 ? 5 : 2) + javaRng.nextInt(2)];
            default -> realm = Realm.values()[2 + javaRng.nextInt(2)];
        }
        CompoundTag spawnTag = new CompoundTag();
        String subStageId = SubStage.values()[javaRng.nextInt(SubStage.values().length)].id();
        // nextInt(73) yields 0..72, so the forced count lies in 9..81.
        spawnTag.m_128405_("forcedLooseImmortalTribulations", 9 + javaRng.nextInt(73));
        // Mistress and daughter get no natural-cultivator rolls, and further down they get
        // IMMORTAL-tier uniforms instead of a realm-based roll.
        if (role != QingqiuRole.MISTRESS && role != QingqiuRole.DAUGHTER) {
            NaturalCultivatorRolls.roll(net.minecraft.util.RandomSource.m_216335_(javaRng.nextLong()))
                    .writeSpawnTag(spawnTag);
        }
        spawnTag.m_128359_("forcedRealmId", realm.id());
        spawnTag.m_128359_("forcedSubStageId", subStageId);
        spawnTag.m_128359_("forcedRaceId", "demon");
        spawnTag.m_128359_("forcedBloodlineId", "qingqiu_fox");
        spawnTag.m_128379_("forcedHumanForm", true);
        npc.m_6518_(level, level.m_6436_(home), MobSpawnType.STRUCTURE, null, spawnTag);
        npc.initializeQingqiuIdentity(role, plan.m_128451_("Clan"));
        ItemTier natural = role == QingqiuRole.MISTRESS || role == QingqiuRole.DAUGHTER
                ? ItemTier.IMMORTAL
                : NpcEquipmentRules.rollNaturalQualityTier(npc.getRealm(),
                        net.minecraft.util.RandomSource.m_216335_(javaRng.nextLong()));
        npc.equipFactionUniform(EquipmentSet.LINGHU, natural);

        // The stored copy drops the Spawned flag and records the possibly adjusted guard home, so
        // later readers see the real position.
        CompoundTag data = plan.m_6426_();
        data.m_128473_("Spawned");
        data.m_128356_("Home", home.m_121878_());
        npc.getPersistentData().m_128365_(DATA, data);
        if (role == QingqiuRole.MISTRESS) {
            ItemStack weapon = new ItemStack(ModItems.BLOODTHIRST_DEMON_BLADE.get());
            // There is a one-in-ten chance to swap the default blade for a random immortal-tier
            // sword from the item registry, excluding bloodthirst blades. If none exists, the
            // default stays.
            if (javaRng.nextInt(10) == 0) {
                var alternatives = ForgeRegistries.ITEMS.getValues().stream()
                        .filter(item -> item instanceof TieredWeapon tiered
                                && tiered.isSwordWeapon() && tiered.tier() == ItemTier.IMMORTAL
                                && !(item instanceof BloodthirstBladeItem)).toList();
                if (!alternatives.isEmpty()) weapon = new ItemStack(
                        alternatives.get(javaRng.nextInt(alternatives.size())));
            }
            // A blade kept as the weapon starts full at its blood capacity.
            if (weapon.m_41720_() instanceof BloodthirstBladeItem blade)
                blade.setBloodValue(weapon, blade.bloodCapacity());
            npc.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, weapon);
        }
        if (role == QingqiuRole.MERCHANT) npc.stockQingqiuMerchant();
        List<ItemStack> displaced = new ArrayList<>();
        if (plan.m_128471_("Ancestral")) {
            BlockPos core = BlockPos.m_122022_(plan.m_128454_("Core"));
            ItemStack token = SectTokenItem.createLinked(level, core,
                    siteName(plan), npc.getCultivatorNameStorage(), false, 1);
            // Offset 0 evicts the last slot if the inventory is full. The guard's gate token uses
            // offset 1, so it cannot push out the personal token just placed.
            displaced.add(insertPreserving(npc, token, 0));
            if (role == QingqiuRole.GUARD) {
                ItemStack gate = SectTokenItem.createLinked(level, core,
                        siteName(plan), "", true, 32);
                displaced.add(insertPreserving(npc, gate, 1));
            }
        }
        npc.m_20242_(false);
        npc.m_20256_(Vec3.f_82478_);
        npc.m_21153_(npc.m_21233_());
        npc.addQi(npc.getMaxQi());
        npc.regenerateOffers();
        // If the level rejects the entity, the name reservations made while building it are
        // released. Otherwise they would stay held for a cultivator who never appeared.
        if (!level.m_7967_(npc)) {
            CultivatorNameSavedData.get(level).releaseProvisionalReservations(
                    level.m_7654_(), CultivatorNameSavedData.reservationKeysSnapshot(npc));
            return false;
        }
        // Items pushed out of the inventory are dropped only once the npc is in the world.
        for (ItemStack stack : displaced) if (!stack.m_41619_()) npc.m_19983_(stack);
        return true;
    }

    /**
     * Returns EMPTY when the stack fits. Otherwise it forces the leftover into slot size − 1 −
     * reservedOffset and returns whatever that slot held.
     */
    private static ItemStack insertPreserving(WanderingCultivatorEntity npc, ItemStack stack,
                                              int reservedOffset) {
        net.minecraft.world.SimpleContainer inv = npc.m_35311_();
        ItemStack remainder = inv.m_19173_(stack);
        if (remainder.m_41619_()) return ItemStack.f_41583_;
        // Inventory is full: evict the slot counted back from the end and return its old content.
        int slot = inv.m_6643_() - 1 - reservedOffset;
        ItemStack displaced = inv.m_8016_(slot);
        inv.m_6836_(slot, remainder);
        return displaced;
    }

    /**
     * True only when both carry a stored plan with a Site entry and their Region longs match. A
     * missing Region reads as 0 on both sides.
     */
    public static boolean sameSettlement(WanderingCultivatorEntity a, WanderingCultivatorEntity b) {
        CompoundTag pa = a.getPersistentData().m_128469_(DATA);
        CompoundTag pb = b.getPersistentData().m_128469_(DATA);
        return pa.m_128441_("Site") && pb.m_128441_("Site")
                && pa.m_128454_("Region") == pb.m_128454_("Region");
    }

    /**
     * Does nothing client-side or for non-merchants.
     */
    public static void restock(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)
                || npc.getQingqiuRole() != QingqiuRole.MERCHANT) return;
        QingqiuMarket.initializeStock(npc);
        var inv = npc.m_35311_();
        boolean stocked = false;
        for (net.minecraft.nbt.Tag tag : npc.getPersistentData().m_128469_(DATA)
                .m_128437_("Stalls", 4)) {
            BlockPos pos = BlockPos.m_122022_(((net.minecraft.nbt.LongTag) tag).m_7046_());
            if (ChunkResidency.isResident(level, pos)
                    && level.m_7702_(pos) instanceof TradingStallBlockEntity stall
                    && (stall.owner == null || stall.owner.equals(npc.m_20148_()))) {
                if (stall.owner == null) {
                    stall.owner = npc.m_20148_();
                    stall.changed();
                }
                stocked |= QingqiuMarket.updateDailyStall(npc, stall);
            }
        }
        // The inventory is marked dirty and the trade offers rebuilt only when at least one stall
        // actually changed.
        if (stocked) {
            inv.m_6596_();
            npc.regenerateOffers();
        }
    }
}
