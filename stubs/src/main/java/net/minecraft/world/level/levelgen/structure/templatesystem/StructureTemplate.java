// Stand-in for Minecraft's StructureTemplate: only the static position transforms (mirror, then rotate about a pivot).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    /** calculateRelativePosition: a block offset mirrored, then rotated about the pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** calculateRelativePosition: a template offset placed with the settings' mirror, rotation and pivot. */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        return m_74593_(pos, settings.m_74401_(), settings.m_74404_(), settings.m_74407_());
    }

    // The template's saved form ("size", "palette", "blocks", "entities"); empty until the host loads one.
    private net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();

    /** Host use: gives the template the saved form it was loaded from. */
    public void setData(net.minecraft.nbt.CompoundTag saved) {
        this.data = saved.m_6426_();
    }

    /** save: writes the template's saved form into the tag */
    public net.minecraft.nbt.CompoundTag m_74618_(net.minecraft.nbt.CompoundTag out) {
        return out.m_128391_(data.m_6426_());
    }

    /** getSize: from the saved "size" list (zero for an empty template) */
    public net.minecraft.core.Vec3i m_163801_() {
        net.minecraft.nbt.ListTag size = data.m_128437_("size", 3);
        return size.size() == 3 ? new net.minecraft.core.Vec3i(size.m_128763_(0), size.m_128763_(1), size.m_128763_(2))
                : new net.minecraft.core.Vec3i(0, 0, 0);
    }

    /**
     * transform: a point mirrored, then rotated about the pivot. A flipped axis adds the block width 1,
     * so a point inside block b lands inside the block that b maps to.
     */
    public static Vec3 m_74578_(Vec3 point, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = point.f_82479_;
        double y = point.f_82480_;
        double z = point.f_82481_;
        if (mirror == Mirror.LEFT_RIGHT) {
            z = 1.0D - z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = 1.0D - x;
        }
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            default -> new Vec3(x, y, z);
        };
    }

    /** getBoundingBox: the box the template covers when placed at pos with these settings. */
    public net.minecraft.world.level.levelgen.structure.BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) {
        net.minecraft.core.Vec3i size = m_163801_();
        BlockPos far = new BlockPos(Math.max(size.m_123341_() - 1, 0), Math.max(size.m_123342_() - 1, 0),
                Math.max(size.m_123343_() - 1, 0));
        BlockPos a = m_74593_(new BlockPos(0, 0, 0), settings.m_74401_(), settings.m_74404_(), settings.m_74407_());
        BlockPos b = m_74593_(far, settings.m_74401_(), settings.m_74404_(), settings.m_74407_());
        return new net.minecraft.world.level.levelgen.structure.BoundingBox(
                pos.m_123341_() + Math.min(a.m_123341_(), b.m_123341_()), pos.m_123342_() + Math.min(a.m_123342_(), b.m_123342_()),
                pos.m_123343_() + Math.min(a.m_123343_(), b.m_123343_()), pos.m_123341_() + Math.max(a.m_123341_(), b.m_123341_()),
                pos.m_123342_() + Math.max(a.m_123342_(), b.m_123342_()), pos.m_123343_() + Math.max(a.m_123343_(), b.m_123343_()));
    }

    /** One block of a template: its position, state and block-entity data. */
    public record StructureBlockInfo(BlockPos f_74675_, net.minecraft.world.level.block.state.BlockState f_74676_,
            net.minecraft.nbt.CompoundTag f_74677_) {
    }

    /**
     * The saved blocks: position moved by the settings to pos, state mirrored and rotated, block-entity data
     * (the "palette" list, else the first of "palettes").
     */
    private java.util.List<StructureBlockInfo> placed(BlockPos pos, StructurePlaceSettings settings) {
        net.minecraft.nbt.ListTag paletteTag = data.m_128425_("palette", 9) ? data.m_128437_("palette", 10)
                : data.m_128437_("palettes", 9).isEmpty() ? new net.minecraft.nbt.ListTag()
                : data.m_128437_("palettes", 9).m_128744_(0);
        net.minecraft.world.level.block.state.BlockState[] palette =
                new net.minecraft.world.level.block.state.BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = net.minecraft.nbt.NbtUtils.m_247651_(
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(i));
        }
        java.util.List<StructureBlockInfo> out = new java.util.ArrayList<>();
        for (net.minecraft.nbt.Tag entry : data.m_128437_("blocks", 10)) {
            net.minecraft.nbt.CompoundTag block = (net.minecraft.nbt.CompoundTag) entry;
            net.minecraft.nbt.ListTag at = block.m_128437_("pos", 3);
            int state = block.m_128451_("state");
            if (at.size() != 3 || state < 0 || state >= palette.length) {
                continue;
            }
            BlockPos local = new BlockPos(at.m_128763_(0), at.m_128763_(1), at.m_128763_(2));
            out.add(new StructureBlockInfo(m_74563_(settings, local).m_121955_(pos),
                    palette[state].m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_()),
                    block.m_128425_("nbt", 10) ? block.m_128469_("nbt").m_6426_() : null));
        }
        return out;
    }

    /** filterBlocks: the template's blocks of that block, placed at pos with the settings, inside the settings' box. */
    public java.util.List<StructureBlockInfo> m_74603_(BlockPos pos, StructurePlaceSettings settings,
            net.minecraft.world.level.block.Block block) {
        java.util.List<StructureBlockInfo> out = new java.util.ArrayList<>();
        for (StructureBlockInfo info : placed(pos, settings)) {
            if (info.f_74676_().m_60713_(block) && (settings.m_74409_() == null || settings.m_74409_().m_71051_(info.f_74675_()))) {
                out.add(info);
            }
        }
        return out;
    }

    /**
     * placeInWorld: each block (after the settings' processors) inside the settings' box is set with the flags and
     * its block entity loads the saved data (a loot container gets a fresh "LootTableSeed"); false for a template
     * with no blocks.
     */
    public boolean m_230328_(net.minecraft.world.level.ServerLevelAccessor level, BlockPos pos, BlockPos pivot,
            StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        java.util.List<StructureBlockInfo> blocks = placed(pos, settings);
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo original : blocks) {
            StructureBlockInfo info = original;
            for (StructureProcessor processor : settings.m_74411_()) {
                info = info == null ? null : processor.m_7382_(level, pos, pivot, original, info, settings);
            }
            if (info == null || settings.m_74409_() != null && !settings.m_74409_().m_71051_(info.f_74675_())) {
                continue;
            }
            if (level.m_7731_(info.f_74675_(), info.f_74676_(), flags) && info.f_74677_() != null) {
                net.minecraft.world.level.block.entity.BlockEntity entity = level.m_7702_(info.f_74675_());
                if (entity != null) {
                    net.minecraft.nbt.CompoundTag tag = info.f_74677_().m_6426_();
                    if (entity instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity) {
                        tag.m_128356_("LootTableSeed", random.m_188505_());
                    }
                    entity.m_142466_(tag);
                }
            }
        }
        return true;
    }

    /** getBoundingBox(pos, rotation, pivot, mirror): the box the template covers placed at pos, turned about the pivot */
    public net.minecraft.world.level.levelgen.structure.BoundingBox m_74598_(BlockPos pos, Rotation rotation, BlockPos pivot, Mirror mirror) {
        net.minecraft.core.Vec3i size = m_163801_();
        BlockPos far = new BlockPos(Math.max(size.m_123341_() - 1, 0), Math.max(size.m_123342_() - 1, 0),
                Math.max(size.m_123343_() - 1, 0));
        BlockPos a = m_74593_(new BlockPos(0, 0, 0), mirror, rotation, pivot);
        BlockPos b = m_74593_(far, mirror, rotation, pivot);
        return new net.minecraft.world.level.levelgen.structure.BoundingBox(
                pos.m_123341_() + Math.min(a.m_123341_(), b.m_123341_()), pos.m_123342_() + Math.min(a.m_123342_(), b.m_123342_()),
                pos.m_123343_() + Math.min(a.m_123343_(), b.m_123343_()), pos.m_123341_() + Math.max(a.m_123341_(), b.m_123341_()),
                pos.m_123342_() + Math.max(a.m_123342_(), b.m_123342_()), pos.m_123343_() + Math.max(a.m_123343_(), b.m_123343_()));
    }
}
