// Stand-in for Minecraft's LevelLightEngine: a level's block and sky light (the stand-in keeps no light data).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {

    /** updateSectionStatus: a section became empty or filled (the stand-in keeps no light data) */
    public void m_6191_(net.minecraft.core.SectionPos section, boolean empty) {
    }

    /** checkBlock: light at the block is to be worked out again (no light data to update) */
    public void m_7174_(net.minecraft.core.BlockPos pos) {
    }
}
