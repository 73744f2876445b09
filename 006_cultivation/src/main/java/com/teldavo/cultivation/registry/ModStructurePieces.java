/*
 * Registers each structure piece type the mod uses, so that a piece saved in chunk data can be
 * rebuilt on load from its registered ID and NBT tag. Each entry adapts a piece constructor to one
 * loader shape: StructureTemplateType gives the constructor the structure template manager plus
 * the tag, ContextlessType gives it only the tag, and an uncast lambda receives the full
 * serialization context and the tag. The shape chosen must match a constructor the piece class
 * actually has, and register(bus) attaches the deferred register to the mod bus.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.realmgate.RealmGateRuinPiece;
import com.teldavo.cultivation.worldgen.beast.ShiyuanPitPiece;
import com.teldavo.cultivation.worldgen.beast.TaotieCanyonPiece;
import com.teldavo.cultivation.worldgen.beast.XuantingLairPiece;
import com.teldavo.cultivation.worldgen.floating.FloatingSectPiece;
import com.teldavo.cultivation.worldgen.floating.SkyBridgePiece;
import com.teldavo.cultivation.worldgen.floating.SkyIslandPiece;
import com.teldavo.cultivation.worldgen.lingjie.MoyuanRuinPiece;
import com.teldavo.cultivation.worldgen.mojie.MojieRuinPiece;
import com.teldavo.cultivation.worldgen.mojie.MojieSettlementPiece;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBuildingPiece;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuPathPiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.XuanyuanStelePiece;
import com.teldavo.cultivation.worldgen.ruins.RuinPiece;
import com.teldavo.cultivation.worldgen.tower.DemonTowerPiece;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModStructurePieces {
    public static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(Registries.f_256786_, "teldavo_cultivation");

    /**
     * The cast picks which StructurePieceType sub-interface the constructor reference is adapted
     * to; without it the reference would have to match the two-argument context-and-tag signature
     * directly, as MOYUAN_RUIN does.
     */
    public static final RegistryObject<StructurePieceType> ROGUE_CAVE_PIECE = PIECE_TYPES.register("rogue_cave",
            () -> (StructurePieceType.StructureTemplateType) RogueCavePiece::new);
    public static final RegistryObject<StructurePieceType> XUANYUAN_STELE_PIECE =
            PIECE_TYPES.register("xuanyuan_stele", () -> (StructurePieceType.ContextlessType) XuanyuanStelePiece::new);

    public static final RegistryObject<StructurePieceType> RUIN_PIECE = PIECE_TYPES.register("ruin",
            () -> (StructurePieceType.StructureTemplateType) RuinPiece::new);

    /**
     * Implements the loader inline, passing one value pulled from the serialization context,
     * rather than the context itself, together with the tag.
     */
    public static final RegistryObject<StructurePieceType> SHIYUAN_PIT_PIECE = PIECE_TYPES.register("shiyuan_pit_piece",
            () -> (ctx, tag) -> new ShiyuanPitPiece(ctx.f_226956_(), tag));

    /**
     * The registered ID is xuanting_suanni_lair, not derived from the field name, and it matches
     * the structure type ID in ModStructures.
     */
    public static final RegistryObject<StructurePieceType> XUANTING_LAIR_PIECE = PIECE_TYPES.register("xuanting_suanni_lair",
            () -> (StructurePieceType.StructureTemplateType) XuantingLairPiece::new);

    // 倾丘村落：建筑NBT + 普通道路plop
    public static final RegistryObject<StructurePieceType> QINGQIU_BUILDING = PIECE_TYPES.register("qingqiu_building",
            () -> (StructurePieceType.StructureTemplateType) QingqiuBuildingPiece::new);
    /**
     * Path segments are rebuilt from the tag alone, so QingqiuPathPiece needs a constructor taking
     * only a CompoundTag.
     */
    public static final RegistryObject<StructurePieceType> QINGQIU_PATH = PIECE_TYPES.register("qingqiu_path",
            () -> (StructurePieceType.ContextlessType) QingqiuPathPiece::new);

    // 天上仙门：岛屿NBT + 桥梁plop
    public static final RegistryObject<StructurePieceType> FLOATING_SECT = PIECE_TYPES.register("floating_sect",
            () -> (StructurePieceType.StructureTemplateType) FloatingSectPiece::new);
    public static final RegistryObject<StructurePieceType> SKY_ISLAND = PIECE_TYPES.register("sky_island",
            () -> (StructurePieceType.StructureTemplateType) SkyIslandPiece::new);
    /**
     * Bridges load the same way as the village paths, from the tag alone with no template manager.
     */
    public static final RegistryObject<StructurePieceType> SKY_BRIDGES = PIECE_TYPES.register("sky_bridges",
            () -> (StructurePieceType.ContextlessType) SkyBridgePiece::new);

    public static final RegistryObject<StructurePieceType> DEMON_TOWER = PIECE_TYPES.register("demon_tower",
            () -> (StructurePieceType.StructureTemplateType) DemonTowerPiece::new);

    public static final RegistryObject<StructurePieceType> TAOTIE_CANYON_PIECE =
            PIECE_TYPES.register("taotie_canyon", () -> (StructurePieceType.ContextlessType) TaotieCanyonPiece::new);

    // 界域遗址：纯代码piece
    public static final RegistryObject<StructurePieceType> REALM_GATE_RUIN =
            PIECE_TYPES.register("realm_gate_ruin", () -> (StructurePieceType.ContextlessType) RealmGateRuinPiece::new);

    public static final RegistryObject<StructurePieceType> MOJIE_RUIN =
            PIECE_TYPES.register("mojie_ruin", () -> (StructurePieceType.ContextlessType) MojieRuinPiece::new);

    public static final RegistryObject<StructurePieceType> MOJIE_SETTLEMENT =
            PIECE_TYPES.register("mojie_settlement", () -> (StructurePieceType.ContextlessType) MojieSettlementPiece::new);

    /**
     * No cast here, so MoyuanRuinPiece must offer a constructor taking the serialization context
     * and the tag, which is the shape of StructurePieceType itself.
     */
    public static final RegistryObject<StructurePieceType> MOYUAN_RUIN =
            PIECE_TYPES.register("moyuan_ruin", () -> MoyuanRuinPiece::new);

    private ModStructurePieces() {}

    /**
     * Call once during mod setup, before registry events fire. These IDs live in a separate
     * registry from those in ModStructures, so reusing a name such as rogue_cave there does not
     * clash, but a repeated name inside this register would be rejected.
     */
    public static void register(IEventBus bus) {
        PIECE_TYPES.register(bus);
    }
}
