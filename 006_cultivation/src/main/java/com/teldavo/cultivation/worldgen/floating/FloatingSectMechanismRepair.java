/*
 * Checks, and on request rebuilds, the mechanism on an island placed from
 * FloatingSectPiece.TEMPLATE. repair maps template-local positions to world positions with
 * FloatingSectLayout.world and the site's Rotation, and requires every touched position to be in a
 * resident chunk. It then verifies the fixed circuit blocks and counts template banner blocks that
 * differ; with apply set, it places the missing ones and loads the second hopper. initialize runs
 * the same check once per site, and the floatingsectrepair command runs it for the nearest
 * qualifying island.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FloatingSectMechanismRepair {
    private FloatingSectMechanismRepair() {}

    /**
     * ready is false on any failed guard, with all counts zero; logs is 3 or 0, banners counts
     * positions restored or restorable, and occupied counts those left alone.
     */
    public record Result(boolean ready, int logs, int banners, int occupied, String reason) {}

    private static BlockPos at(CompoundTag site, int x, int y, int z) {
        return FloatingSectLayout.world(site, new BlockPos(x, y, z));
    }

    public static Result repair(ServerLevel level, CompoundTag site, boolean apply) {
        // Only non-empty sites with an Origin tag that pass SkySectPlan.original are handled. The
        // Rotation string must name a Rotation constant, or valueOf throws.
        if (site.m_128456_() || !site.m_128441_("Origin") || !SkySectPlan.original(site)) {
            return new Result(false, 0, 0, 0, "Not an original Dan Palace island");
        }
        StructureTemplate template = level.m_215082_().m_230359_(FloatingSectPiece.TEMPLATE);
        Rotation rotation = Rotation.valueOf(site.m_128461_("Rotation"));
        List<StructureTemplate.StructureBlockInfo> banners = new java.util.ArrayList<>();
        // Each collected template block adds its own position and a neighbour derived from its
        // rotated state, so every later read falls inside the residency test.
        for (Block block : List.of(Blocks.f_50434_, Blocks.f_50392_)) {
            banners.addAll(template.m_74603_(BlockPos.f_121853_, new StructurePlaceSettings(), block));
        }
        List<BlockPos> required = new java.util.ArrayList<>();
        for (StructureTemplate.StructureBlockInfo banner : banners) {
            BlockPos p = FloatingSectLayout.world(site, banner.f_74675_());
            required.add(p);
            required.add(p.m_121945_(banner.f_74676_().m_60717_(rotation).m_61143_(WallBannerBlock.f_57916_).m_122424_()));
        }
        for (int z = 30; z <= 31; z++) {
            required.add(at(site, 34, 48, z));
            required.add(at(site, 34, 49, z));
        }
        required.add(at(site, 41, 52, 33));
        for (BlockPos p : List.of(new BlockPos(34, 48, 29), new BlockPos(34, 48, 32), new BlockPos(37, 48, 25), new BlockPos(37, 48, 34))) {
            required.add(FloatingSectLayout.world(site, p));
        }
        // A single non-resident position aborts before any block is read.
        if (required.stream().anyMatch(p -> !ChunkResidency.isResident(level, p))) {
            return new Result(false, 0, 0, 0, "Wait for the island chunks to load");
        }
        // Guards run in a fixed order and only the first failure is reported: hopper entities with
        // the expected block above, the lever block, four comparator blocks, then hopper facing.
        for (int z = 30; z <= 31; z++) {
            if (!(level.m_7702_(at(site, 34, 48, z)) instanceof HopperBlockEntity)
                    || !level.m_8055_(at(site, 34, 49, z)).m_60713_(Blocks.f_50094_)) {
                return new Result(false, 0, 0, 0, "Original hopper/furnace circuit has been modified");
            }
        }
        if (!level.m_8055_(at(site, 41, 52, 33)).m_60713_(Blocks.f_50164_)) {
            return new Result(false, 0, 0, 0, "Original lever is missing");
        }
        for (BlockPos p : List.of(new BlockPos(34, 48, 29), new BlockPos(34, 48, 32), new BlockPos(37, 48, 25), new BlockPos(37, 48, 34))) {
            if (!level.m_8055_(FloatingSectLayout.world(site, p)).m_60713_(Blocks.f_50328_)) {
                return new Result(false, 0, 0, 0, "Original comparator circuit has been modified");
            }
        }
        // The hoppers must still face the way the rotated template places them.
        for (int z = 30; z <= 31; z++) {
            // In template terms the z = 30 hopper faces south and the z = 31 one faces north,
            // toward each other.
            if (level.m_8055_(at(site, 34, 48, z)).m_61143_(HopperBlock.f_54021_)
                    != rotation.m_55954_(z == 30 ? Direction.SOUTH : Direction.NORTH)) {
                return new Result(false, 0, 0, 0, "Original hopper directions have been modified");
            }
        }
        // The instanceof checks above guarantee these casts succeed.
        HopperBlockEntity first = (HopperBlockEntity) level.m_7702_(at(site, 34, 48, 30));
        HopperBlockEntity second = (HopperBlockEntity) level.m_7702_(at(site, 34, 48, 31));
        CompoundTag firstTag = first.m_187482_();
        CompoundTag secondTag = second.m_187482_();
        // Logs are offered only when neither hopper tag has a LootTable and both Items lists are
        // empty; any item or loot table gives 0.
        int logs = !firstTag.m_128441_("LootTable") && !secondTag.m_128441_("LootTable")
                && firstTag.m_128437_("Items", 10).isEmpty() && secondTag.m_128437_("Items", 10).isEmpty() ? 3 : 0;
        int restored = 0;
        int occupied = 0;
        // Blocks that already match the rotated template are skipped. Otherwise the position
        // counts as restorable when the current state passes m_60795_ and the expected one passes
        // m_60710_ there, and as occupied in every other case. Previews still report what apply
        // would change.
        for (StructureTemplate.StructureBlockInfo info : banners) {
            BlockPos p = FloatingSectLayout.world(site, info.f_74675_());
            BlockState expected = info.f_74676_().m_60717_(rotation);
            BlockState actual = level.m_8055_(p);
            if (actual.equals(expected)) continue;
            if (actual.m_60795_() && expected.m_60710_(level, p)) {
                restored++;
                if (apply) level.m_7731_(p, expected, 18);
            } else occupied++;
        }
        // Puts a stack of 3 into slot 0 of the second hopper and marks it changed, then calls
        // m_46717_ at the hopper and m_46672_ at the lever position and the one below.
        if (apply && logs > 0) {
            second.m_6836_(0, new ItemStack(Items.f_41845_, 3));
            second.m_6596_();
            level.m_46717_(second.m_58899_(), Blocks.f_50332_);
            level.m_46672_(at(site, 41, 52, 33), Blocks.f_50164_);
            level.m_46672_(at(site, 41, 51, 33), Blocks.f_50164_);
        }
        return new Result(true, logs, restored, occupied, apply ? "Applied" : "Preview only");
    }

    public static boolean initialize(ServerLevel level, CompoundTag site) {
        // The MechanismWakeV1 flag is set only after a ready check, so a site whose chunks were
        // not yet resident is retried on a later call. This places no banners or logs.
        if (!SkySectPlan.original(site) || site.m_128471_("MechanismWakeV1")) return false;
        Result check = repair(level, site, false);
        if (!check.ready()) return false;
        BlockPos lever = at(site, 41, 52, 33);
        level.m_46672_(lever, Blocks.f_50164_);
        level.m_46672_(lever.m_7495_(), Blocks.f_50164_);
        site.m_128379_("MechanismWakeV1", true);
        return true;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("floatingsectrepair")
                .requires(source -> source.m_6761_(2));
        // One lambda builds both the check and apply subcommands; each iteration captures its own
        // apply value.
        for (boolean apply : new boolean[]{false, true}) {
            root.then(Commands.m_82127_(apply ? "apply" : "check").executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                ServerLevel level = source.m_81372_();
                ServerPlayer player = source.m_81375_();
                // Chooses the closest island passing SkySectPlan.original whose centre is within
                // 160 blocks, comparing squared distance against 25600.
                SectSavedData.SectRecord record = SectSavedData.get(level).floatingSects(level).stream()
                        .filter(r -> SkySectPlan.original(r.floatingIsland))
                        .filter(r -> r.center.m_203193_(player.m_20182_()) < 160.0 * 160.0)
                        .min(java.util.Comparator.comparingDouble(
                                r -> r.center.m_203193_(player.m_20182_()))).orElse(null);
                if (record == null) {
                    source.m_81352_(Component.m_237113_("No registered Dan Palace floating island within 160 blocks."));
                    return 0;
                }
                Result result = repair(level, record.floatingIsland, apply);
                source.m_288197_(() -> Component.m_237113_(result.reason() + ": circuit logs=" + result.logs()
                        + ", banners=" + result.banners() + ", protected occupied/unsupported positions=" + result.occupied()), false);
                // Returns 1 whenever the checks pass, whether or not anything was changed.
                return result.ready() ? 1 : 0;
            }));
        }
        event.getDispatcher().register(root);
    }
}
