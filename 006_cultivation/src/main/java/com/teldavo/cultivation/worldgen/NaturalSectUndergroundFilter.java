package com.teldavo.cultivation.worldgen;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModSectOreWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/** Placement filter keyed on the settlement anchor of the chunk; Y never gates it. */
public final class NaturalSectUndergroundFilter extends PlacementFilter
{
    /**
     * The filter is stateless, so one shared instance serves every placement. The unit codec reads
     * and writes no fields and always yields that instance.
     */
    public static final NaturalSectUndergroundFilter INSTANCE = new NaturalSectUndergroundFilter();
    public static final Codec<NaturalSectUndergroundFilter> CODEC = Codec.unit(() -> INSTANCE);

    private NaturalSectUndergroundFilter()
    {
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos)
    {
        // Only the chunk X/Z of the decorated origin matters; Y is ignored.
        return SectSettlementFeature.naturalSectUnderground(
                context.m_191831_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public PlacementModifierType<?> m_183327_()
    {
        return ModSectOreWorldgen.NATURAL_SECT_UNDERGROUND.get();
    }
}
