// Stand-in for Touhou Little Maid's EntityMaid: a tamable maid that runs one task at a time, can work from a home point and shows chat bubbles.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class EntityMaid extends TamableAnimal {
    /** True while a player has the maid's screen open. */
    public boolean guiOpening;
    private IMaidTask task = TaskManager.getIdleTask();
    private boolean homeModeEnable;
    private boolean inSittingPose;
    private final SchedulePos schedulePos;
    private final ChatBubbleManager chatBubbleManager = new ChatBubbleManager();

    public EntityMaid(EntityType<? extends EntityMaid> type, Level level) {
        super(type, level);
        this.schedulePos = new SchedulePos(m_20183_());
    }

    public IMaidTask getTask() {
        return task;
    }

    public void setTask(IMaidTask task) {
        this.task = task == null ? TaskManager.getIdleTask() : task;
    }

    /** Home mode: the maid stays and works around her schedule's work point. */
    public boolean isHomeModeEnable() {
        return homeModeEnable;
    }

    public void setHomeModeEnable(boolean homeModeEnable) {
        this.homeModeEnable = homeModeEnable;
    }

    public SchedulePos getSchedulePos() {
        return schedulePos;
    }

    public boolean isMaidInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean inSittingPose) {
        this.inSittingPose = inSittingPose;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }
}
