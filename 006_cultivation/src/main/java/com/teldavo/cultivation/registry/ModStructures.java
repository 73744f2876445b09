/*
 * Registers the mod's structure types and custom structure placement types under the
 * teldavo_cultivation namespace. Each structure type entry ties an ID to the codec that decodes
 * that structure's JSON definition. Each placement type ties an ID to a codec for a
 * spread-placement rule, which a structure set uses when choosing where its structures may start.
 * register(bus) attaches both deferred registers to the mod event bus, and every RegistryObject
 * here stays empty until those registries are filled.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.realmgate.RealmGateRuinStructure;
import com.teldavo.cultivation.worldgen.beast.ShiyuanPitStructure;
import com.teldavo.cultivation.worldgen.beast.TaotieCanyonStructure;
import com.teldavo.cultivation.worldgen.beast.XuantingLairStructure;
import com.teldavo.cultivation.worldgen.floating.FloatingSectStructure;
import com.teldavo.cultivation.worldgen.lingjie.LingjieSpreadPlacement;
import com.teldavo.cultivation.worldgen.lingjie.MoyuanRetreatStructure;
import com.teldavo.cultivation.worldgen.mojie.MojieRuinStructure;
import com.teldavo.cultivation.worldgen.mojie.MojieSettlementStructure;
import com.teldavo.cultivation.worldgen.mojie.MojieSpreadPlacement;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuVillageStructure;
import com.teldavo.cultivation.worldgen.rogue.HillsideRogueCaveStructure;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructure;
import com.teldavo.cultivation.worldgen.rogue.XuanyuanCavernStructure;
import com.teldavo.cultivation.worldgen.ruins.RuinStructure;
import com.teldavo.cultivation.worldgen.tower.DemonTowerStructure;
import com.teldavo.cultivation.worldgen.tower.TowerSpreadPlacement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModStructures {
    /**
     * Holds StructureType entries, and the IDs registered here are what a structure definition
     * names as its type.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.f_256938_, "teldavo_cultivation");
    /**
     * A separate register for placement types, whose IDs are what a structure set names as its
     * placement type.
     */
    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENT_TYPES =
            DeferredRegister.create(Registries.f_256888_, "teldavo_cultivation");

    /**
     * The outer lambda is the deferred supplier, and the inner one implements StructureType by
     * returning the structure's codec, so CODEC is read each time codec() is called rather than
     * when this class loads.
     */
    public static final RegistryObject<StructureType<RogueCaveStructure>> ROGUE_CAVE =
            STRUCTURE_TYPES.register("rogue_cave", () -> () -> RogueCaveStructure.CODEC);

    /**
     * Registered as its own type beside ROGUE_CAVE, with HillsideRogueCaveStructure's codec, so
     * data files pick between the two cave types by ID.
     */
    public static final RegistryObject<StructureType<HillsideRogueCaveStructure>> HILLSIDE_ROGUE_CAVE =
            STRUCTURE_TYPES.register("hillside_rogue_cave", () -> () -> HillsideRogueCaveStructure.CODEC);

    public static final RegistryObject<StructureType<XuanyuanCavernStructure>> XUANYUAN_CAVERN =
            STRUCTURE_TYPES.register("xuanyuan_cavern", () -> () -> XuanyuanCavernStructure.CODEC);

    public static final RegistryObject<StructureType<RuinStructure>> RUIN =
            STRUCTURE_TYPES.register("ruin", () -> () -> RuinStructure.CODEC);

    public static final RegistryObject<StructureType<TaotieCanyonStructure>> TAOTIE_CANYON =
            STRUCTURE_TYPES.register("taotie_canyon", () -> () -> TaotieCanyonStructure.CODEC);

    public static final RegistryObject<StructureType<ShiyuanPitStructure>> SHIYUAN_PIT =
            STRUCTURE_TYPES.register("shiyuan_pit", () -> () -> ShiyuanPitStructure.CODEC);

    /**
     * The ID xuanting_suanni_lair differs from the field name and matches the piece type ID used
     * in ModStructurePieces.
     */
    public static final RegistryObject<StructureType<XuantingLairStructure>> XUANTING_SUANNI_LAIR =
            STRUCTURE_TYPES.register("xuanting_suanni_lair", () -> () -> XuantingLairStructure.CODEC);

    public static final RegistryObject<StructureType<QingqiuVillageStructure>> QINGQIU_VILLAGE =
            STRUCTURE_TYPES.register("qingqiu_village", () -> () -> QingqiuVillageStructure.CODEC);
    public static final RegistryObject<StructureType<FloatingSectStructure>> FLOATING_SECT =
            STRUCTURE_TYPES.register("floating_sect", () -> () -> FloatingSectStructure.CODEC);

    public static final RegistryObject<StructureType<DemonTowerStructure>> DEMON_TOWER =
            STRUCTURE_TYPES.register("demon_tower", () -> () -> DemonTowerStructure.CODEC);

    public static final RegistryObject<StructureType<MojieRuinStructure>> MOJIE_RUIN =
            STRUCTURE_TYPES.register("mojie_ruin", () -> () -> MojieRuinStructure.CODEC);

    public static final RegistryObject<StructureType<RealmGateRuinStructure>> REALM_GATE_RUIN =
            STRUCTURE_TYPES.register("realm_gate_ruin", () -> () -> RealmGateRuinStructure.CODEC);

    public static final RegistryObject<StructureType<MojieSettlementStructure>> MOJIE_SETTLEMENT =
            STRUCTURE_TYPES.register("mojie_settlement", () -> () -> MojieSettlementStructure.CODEC);

    /**
     * Registered as moyuan_sword_retreat, not moyuan_retreat, so data files must use that ID.
     */
    public static final RegistryObject<StructureType<MoyuanRetreatStructure>> MOYUAN_RETREAT =
            STRUCTURE_TYPES.register("moyuan_sword_retreat", () -> () -> MoyuanRetreatStructure.CODEC);

    /**
     * Placement types follow the same double-lambda shape, with the inner lambda implementing
     * StructurePlacementType by returning the placement codec.
     */
    public static final RegistryObject<StructurePlacementType<MojieSpreadPlacement>> MOJIE_SPREAD =
            PLACEMENT_TYPES.register("mojie_spread", () -> () -> MojieSpreadPlacement.CODEC);

    public static final RegistryObject<StructurePlacementType<LingjieSpreadPlacement>> LINGJIE_SPREAD =
            PLACEMENT_TYPES.register("lingjie_spread", () -> () -> LingjieSpreadPlacement.CODEC);

    public static final RegistryObject<StructurePlacementType<TowerSpreadPlacement>> TOWER_SPREAD =
            PLACEMENT_TYPES.register("tower_spread", () -> () -> TowerSpreadPlacement.CODEC);

    private ModStructures() {}

    /**
     * Both registers must be attached before registry events fire, and each one fills only its own
     * registry.
     */
    public static void register(IEventBus bus) {
        STRUCTURE_TYPES.register(bus);
        PLACEMENT_TYPES.register(bus);
    }
}
