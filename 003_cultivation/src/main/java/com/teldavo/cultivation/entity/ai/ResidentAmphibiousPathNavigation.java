/*
 * Routes path requests for a mob that both walks and swims through m_7864_. On a ServerLevel, that
 * method checks ChunkResidency before AmphibiousPathNavigation is allowed to plan.
 */
package com.teldavo.cultivation.entity.ai;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.Nullable;

/**
 * 水陆兼用 Mob 的寻路导航（两栖），不向非常驻区块寻新路径。
 */
public class ResidentAmphibiousPathNavigation extends AmphibiousPathNavigation {

    public ResidentAmphibiousPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    @Nullable
    public Path m_7864_(BlockPos target, int accuracy) {
        // A target in a non-resident chunk gets null, except that the current path f_26496_ is
        // returned unchanged when m_77392_() is false for it and the target equals m_26567_(). A
        // null target or a level that is not a ServerLevel goes to the parent.
        if (target != null && this.f_26495_ instanceof ServerLevel server && !ChunkResidency.isResident(server, target)) {
            if (this.f_26496_ != null && !this.f_26496_.m_77392_() && target.equals(this.m_26567_())) {
                return this.f_26496_;
            }
            return null;
        }
        return super.m_7864_(target, accuracy);
    }
}
