/*
 * Populates a generated floating sect: it plants spirit fields during world generation and later
 * seats members on cushions and recreates the template's armor stands. A member's index in the
 * fixed seat table gives its receipt key and UUID, and a stand's index comes from its order in the
 * template's entity list. Receipt booleans in the record's floatingIsland tag mark finished work,
 * so initialize can be called again and resumes where chunks were missing or spawns failed.
 * Randomness is seeded from the site seed or from the name-based UUIDs, so repeated passes make
 * the same choices.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public final class FloatingSectPopulation {
    /**
     * One member slot: the role to spawn and a cushion in layout coordinates, mapped to the world
     * through FloatingSectLayout.world.
     */
    private record Seat(SectRole role, BlockPos cushion) {}

    /**
     * Each seat's index is part of its receipt key and UUID, so reordering or inserting seats
     * changes the identity of members already saved.
     */
    private static final List<Seat> SEATS = FloatingSectPopulation.seats();

    private FloatingSectPopulation() {
    }

    /**
     * Seven fixed seats come first, then fourteen role entries.
     */
    private static List<Seat> seats() {
        ArrayList<Seat> result = new ArrayList<Seat>();
        result.add(new Seat(SectRole.ANCESTOR, FloatingSectLayout.source(-47, 96, -18)));
        result.add(new Seat(SectRole.ELDER, FloatingSectLayout.source(-51, 96, -14)));
        result.add(new Seat(SectRole.ELDER, FloatingSectLayout.source(-43, 96, -14)));
        result.add(new Seat(SectRole.ELDER, FloatingSectLayout.source(-47, 96, -10)));
        result.add(new Seat(SectRole.MASTER, FloatingSectLayout.source(-57, 109, -33)));
        result.add(new Seat(SectRole.ELDER, FloatingSectLayout.source(-57, 109, -34)));
        result.add(new Seat(SectRole.ELDER, FloatingSectLayout.source(-57, 109, -32)));
        // Remaining roles cycle over the cushions not taken by the fixed seats
        List ordinary = FloatingSectLayout.CUSHIONS.stream().filter(p -> result.stream().noneMatch(s -> s.cushion().equals(p))).toList();
        SectRole[] roles = new SectRole[]{SectRole.GUARD_DISCIPLE, SectRole.GUARD_DISCIPLE, SectRole.GUARD_DISCIPLE, SectRole.INNER_DISCIPLE, SectRole.INNER_DISCIPLE, SectRole.INNER_DISCIPLE, SectRole.INNER_DISCIPLE, SectRole.OUTER_DISCIPLE, SectRole.OUTER_DISCIPLE, SectRole.OUTER_DISCIPLE, SectRole.OUTER_DISCIPLE, SectRole.SERVANT, SectRole.SERVANT, SectRole.SERVANT};
        for (int i = 0; i < roles.length; ++i) {
            // Cushions are reused by modulo when fewer than fourteen remain, so two seats can
            // share a cushion; at least one cushion outside the fixed seats is required, since the
            // modulo needs a nonzero size.
            result.add(new Seat(roles[i], (BlockPos)ordinary.get(i % ordinary.size())));
        }
        return List.copyOf(result);
    }

    /**
     * Called on every chunk pass; the random source is reseeded from the site seed each time and
     * draws for every field in the same order, so every pass reaches the same decision per field
     * and writes only those inside its clip.
     */
    public static void plantFields(WorldGenLevel level, CompoundTag site, BoundingBox clip) {
        RandomSource random = RandomSource.m_216335_(site.m_128454_("Seed") ^ 0xf1e1d264L);
        // Density falls in [0.25, 0.70).
        double density = 0.25 + random.m_188500_() * 0.45;
        // One field is always planted and a different one is always left empty
        int guaranteedPlant = random.m_188503_(FloatingSectLayout.FIELDS.size());
        // Adding 1 plus a draw below size-1 before the modulo never lands on guaranteedPlant: with
        // six fields, plant 4 and draw 3 give (4+1+3)%6 = 2. At least two fields are required.
        int guaranteedEmpty = (guaranteedPlant + 1 + random.m_188503_(FloatingSectLayout.FIELDS.size() - 1)) % FloatingSectLayout.FIELDS.size();
        int index = 0;
        block2: for (BlockPos field : FloatingSectLayout.FIELDS) {
            BlockPos at;
            boolean planted = random.m_188500_() < density;
            if (index == guaranteedPlant) {
                planted = true;
            }
            if (index++ == guaranteedEmpty) {
                planted = false;
            }
            // Type and age are drawn even for skipped fields to keep later fields' draws aligned
            // across passes; the type is limited to ordinals up to NETHERWORLD_BLOOM and the age
            // to 0 to 3.
            SpiritPlantType type = SpiritPlantType.values()[random.m_188503_(SpiritPlantType.NETHERWORLD_BLOOM.ordinal() + 1)];
            int age = random.m_188503_(4);
            // A crop goes only onto a spirit-field block inside the clip with air above it, so
            // occupied or altered fields are left alone.
            if (!planted || !clip.m_71051_(at = FloatingSectLayout.world(site, field)) || !(level.m_8055_(at).m_60734_() instanceof SpiritFieldBlock) || !level.m_8055_(at.m_7494_()).m_60795_()) continue;
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_cultivation", type.id()));
            if (!(block instanceof SpiritPlantCropBlock)) continue;
            // Flag 2 sends the change to clients without neighbour updates.
            level.m_7731_(at.m_7494_(), block.m_49966_().m_61124_((Property)SpiritPlantCropBlock.AGE, (Comparable)Integer.valueOf(age)), 2);
        }
    }

    /**
     * Configures the formation core when the center holds one, then fills seats in table order,
     * then handles the stands.
     */
    public static void initialize(ServerLevel level, SectSavedData.SectRecord record) {
        SectSavedData data = SectSavedData.get(level);
        if (level.m_7702_(record.center) instanceof FormationCorePlateBlockEntity core) {
            FloatingSectRuntime.configureCore(level, record, core);
        }
        // At most three members are spawned per call
        int admitted = 0;
        // Only successful spawns count toward the limit; seats marked as already known do not.
        for (int i = 0; i < SEATS.size() && admitted < 3; ++i) {
            String receipt = "Member" + i;
            // A seat with a receipt is done. A seat whose chunk isn't resident or whose cushion is
            // missing gets no receipt and is retried on a later call.
            if (record.floatingIsland.m_128471_(receipt)) continue;
            Seat seat = SEATS.get(i);
            BlockPos cushion = FloatingSectLayout.world(record.floatingIsland, seat.cushion());
            if (!ChunkResidency.isResident(level, cushion) || !level.m_8055_(cushion).m_60713_(ModBlocks.CUSHION.get())) continue;
            UUID uuid = FloatingSectPopulation.identity(record, receipt);
            // A member is spawned only when its UUID is unknown both to the sect roster and across
            // levels; otherwise the seat is just marked done, which keeps repeated calls from
            // spawning duplicates.
            if (SectSavedData.resolveNpcRosterLifeState(level.m_7654_(), record.id, uuid) == SectSavedData.NpcRosterLifeState.UNKNOWN && !SectSavedData.isEntityUuidKnownAcrossLevels(level.m_7654_(), uuid)) {
                BlockPos seatPos = FloatingSectPopulation.freeSeat(level, cushion);
                // No free spot or a failed spawn leaves the seat without a receipt, so a later
                // call tries again.
                if (seatPos == null) continue;
                // Each member's seed is the island seed XOR its seat index.
                WanderingCultivatorEntity npc = SectSettlementFeature.spawnFloatingSectMember(level, record.floatingIsland.m_128454_("Seed") ^ (long)i, record, seat.role(), seatPos, cushion, uuid);
                if (npc == null) continue;
                record.floatingIsland.m_128379_(receipt, true);
                data.m_77762_();
                ++admitted;
                continue;
            }
            record.floatingIsland.m_128379_(receipt, true);
            data.m_77762_();
        }
        FloatingSectPopulation.initializeStands(level, record);
    }

    /**
     * Exposes freeSeat to game tests.
     */
    public static BlockPos freeSeatForGameTest(ServerLevel level, BlockPos cushion) {
        return FloatingSectPopulation.freeSeat(level, cushion);
    }

    /**
     * Scans the cushion's layer, then one and two below; within each layer it widens squares from
     * radius 0 to 2 and returns the first spot that passes, or null.
     */
    static BlockPos freeSeat(ServerLevel level, BlockPos cushion) {
        // Search outward from the cushion, up to two blocks below, for a supported spot with room for the NPC
        for (int dy = 0; dy >= -2; --dy) {
            for (int radius = 0; radius <= 2; ++radius) {
                for (int dx = -radius; dx <= radius; ++dx) {
                    for (int dz = -radius; dz <= radius; ++dz) {
                        BlockPos at = cushion.m_7918_(dx, dy, dz);
                        if (!ChunkResidency.isHaloResident(level, at, 1)) continue;
                        VoxelShape shape = level.m_8055_(at).m_60812_(level, at);
                        // The spot is skipped when neither it nor the block below has a collision
                        // shape, leaving nothing to stand on.
                        if (shape.m_83281_() && level.m_8055_(at.m_7495_()).m_60812_(level, at.m_7495_()).m_83281_()) continue;
                        // Feet rest on top of the spot's own shape when it has one: on a half slab
                        // at Y 64 that gives 64.5, otherwise the bare block Y.
                        double y = (double)at.m_123342_() + (shape.m_83281_() ? 0.0 : shape.m_83297_(Direction.Axis.Y));
                        // The test box is 0.6 wide, centred in the block, as tall as the
                        // cultivator entity type, and raised 0.001 so it doesn't touch the floor.
                        AABB box = new AABB((double)at.m_123341_() + 0.2, y + 0.001, (double)at.m_123343_() + 0.2, (double)at.m_123341_() + 0.8, y + ((EntityType)ModEntities.WANDERING_CULTIVATOR.get()).m_20679_() + 0.001, (double)at.m_123343_() + 0.8);
                        // The box must be free of block collisions and of any entity.
                        if (!level.m_45772_(box) || !level.m_45933_(null, box).isEmpty()) continue;
                        return at;
                    }
                }
            }
        }
        return null;
    }

    /**
     * StandsComplete ends later calls early once every stand has been handled.
     */
    private static void initializeStands(ServerLevel level, SectSavedData.SectRecord record) {
        if (record.floatingIsland.m_128471_("StandsComplete")) {
            return;
        }
        StructureTemplate template = level.m_215082_().m_230359_(FloatingSectPiece.TEMPLATE);
        // Stands come from the template's own saved entity list; list type 10 is compound and 6 is
        // double.
        ListTag entities = template.m_74618_(new CompoundTag()).m_128437_("entities", 10);
        boolean complete = true;
        for (int i = 0; i < entities.size(); ++i) {
            String receipt = "Stand" + i;
            if (record.floatingIsland.m_128471_(receipt)) continue;
            CompoundTag row = entities.m_128728_(i);
            ListTag coords = row.m_128437_("pos", 6);
            Vec3 pos = FloatingSectLayout.world(record.floatingIsland, new Vec3(coords.m_128772_(0), coords.m_128772_(1), coords.m_128772_(2)));
            // A non-resident position clears complete, so the flag stays unset and this stand is
            // retried later.
            if (!ChunkResidency.isResident(level, BlockPos.m_274446_(pos))) {
                complete = false;
                continue;
            }
            UUID uuid = FloatingSectPopulation.identity(record, receipt);
            // A stand whose UUID already exists on any level is only marked done.
            if (!SectSavedData.isEntityUuidKnownAcrossLevels(level.m_7654_(), uuid)) {
                ArmorStand stand = EntityType.f_20529_.m_20615_(level);
                if (stand == null) {
                    complete = false;
                    continue;
                }
                stand.m_20258_(row.m_128469_("nbt"));
                // The UUID is set after loading the template NBT so the name-based id replaces
                // whatever the NBT held.
                stand.m_20084_(uuid);
                Rotation rotation = Rotation.valueOf(record.floatingIsland.m_128461_("Rotation"));
                // Yaw is turned by the site rotation; pitch is kept.
                stand.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, stand.m_7890_(rotation), stand.m_146909_());
                // Seeding from the UUID keeps each stand's equipment choice the same on every
                // attempt.
                RandomSource random = RandomSource.m_216335_(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits());
                // Stand 0 is never equipped, stand 1 always, and later stands with a 78% chance;
                // one in five equipped stands draws the high tier.
                if (i == 1 || i > 1 && random.m_188501_() < 0.78f) {
                    ItemTier tier = random.m_188503_(5) == 0 ? ItemTier.HIGH : ItemTier.MID;
                    List<Item> items = CultivationRandomPools.armorItemsForTier(tier).stream().filter(candidate -> candidate instanceof SetArmorItem && ((SetArmorItem)candidate).setPiece().set() == record.npcUniformArmorSet()).toList();
                    int selected = 0;
                    for (Item item : items) {
                        // A coin flip picks each piece of the record's uniform set. The flip is
                        // always drawn first, but for stand 1 the first piece is taken regardless,
                        // so it is never bare when the tier has any such piece.
                        if (!random.m_188499_() && (i != 1 || selected != 0)) continue;
                        SetArmorItem piece = (SetArmorItem)item;
                        stand.m_8061_(piece.m_266204_().m_266308_(), new ItemStack(item));
                        ++selected;
                    }
                }
                // A rejected spawn leaves no receipt and keeps StandsComplete unset.
                if (!level.m_7967_(stand)) {
                    complete = false;
                    continue;
                }
            }
            record.floatingIsland.m_128379_(receipt, true);
            SectSavedData.get(level).m_77762_();
        }
        if (complete) {
            record.floatingIsland.m_128379_("StandsComplete", true);
            SectSavedData.get(level).m_77762_();
        }
    }

    /**
     * Builds a name-based UUID from the sect id and key, so the same member or stand gets the same
     * UUID across calls and restarts, and different sects get different ones.
     */
    public static UUID identity(SectSavedData.SectRecord record, String key) {
        return UUID.nameUUIDFromBytes((record.id + ":floating:" + key).getBytes(StandardCharsets.UTF_8));
    }
}
