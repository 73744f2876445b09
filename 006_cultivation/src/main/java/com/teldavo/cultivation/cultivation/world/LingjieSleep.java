/*
 * After a finished sleep in Lingjie or a dongtian, moves the overworld's day time to the event's
 * new time and wakes dongtian islands through DongtianSleep.
 */
package com.teldavo.cultivation.cultivation.world;

import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;
import com.teldavo.cultivation.cultivation.dongtian.DongtianSleep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Applies a finished sleep in Lingjie or a dongtian to the overworld clock and wakes dongtian islands. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LingjieSleep
{
    private LingjieSleep()
    {
    }

    /**
     * Lowest priority runs after the other handlers, so getNewTime reflects any change they made.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finished(SleepFinishedTimeEvent event)
    {
        if (event.getLevel() instanceof ServerLevel level
                && (WorldRealmRules.LINGJIE.equals(level.m_46472_())
                        || DongtianRules.isDongtian(level))
                && level.m_6106_() instanceof DerivedLevelData)
        {
            // DerivedLevelData takes its time from the overworld and ignores writes, so the time
            // has to be set on the overworld level itself.
            level.m_7654_().m_129783_().m_8615_(event.getNewTime());
            DongtianSleep.wakeIslands(level);
        }
    }
}
