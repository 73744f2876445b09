/*
 * Machine block that adds a three-value mode property to the block state of its base TechBlock.
 * The values are written in lower case, and the parent properties are added first so the inherited
 * state is kept.
 */
package com.teldavo.cultivation.technology;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class TechMachineBlock extends TechBlock {
    public enum Mode implements StringRepresentable { OFF, IDLE, WORKING; public String m_7912_() { return name().toLowerCase(Locale.ROOT); } }
    public static final EnumProperty<Mode> MODE = EnumProperty.m_61587_("mode", Mode.class);
    public TechMachineBlock(BlockBehaviour.Properties p, TechKind kind, int tier) { super(p, kind, tier); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { super.m_7926_(b); b.m_61104_(MODE); }
}
