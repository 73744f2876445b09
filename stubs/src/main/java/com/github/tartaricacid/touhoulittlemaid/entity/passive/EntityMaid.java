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

    /** The maid entity kind (Touhou Little Maid registers it; the stand-in keeps it here). */
    public static final EntityType<EntityMaid> TYPE = new EntityType<>(EntityMaid::new);

    /** A maid of the standard kind in the level (used for client-side proxies). */
    public EntityMaid(Level level) {
        this(TYPE, level);
    }

    private final java.util.Map<com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<?>, Object> taskData =
            new java.util.HashMap<>();

    /** The extra data stored under the key, or null when none was set. */
    @SuppressWarnings("unchecked")
    public <T> T getData(com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<T> key) {
        return (T) taskData.get(key);
    }

    public <T> void setData(com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<T> key, T value) {
        taskData.put(key, value);
    }

    /** Stores the data and sends it to watching clients (the stand-in server has none to send to). */
    public <T> void setAndSyncData(com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<T> key, T value) {
        setData(key, value);
    }

    // Appearance: either a built-in model by id, or a YSM model with its texture and display name.
    private boolean ysmModel;
    private String modelId = "";
    private String ysmModelId = "";
    private String ysmModelTexture = "";
    private net.minecraft.network.chat.Component ysmModelName = net.minecraft.network.chat.Component.m_237119_();

    public boolean isYsmModel() {
        return ysmModel;
    }

    public void setIsYsmModel(boolean ysmModel) {
        this.ysmModel = ysmModel;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getYsmModelId() {
        return ysmModelId;
    }

    public String getYsmModelTexture() {
        return ysmModelTexture;
    }

    public net.minecraft.network.chat.Component getYsmModelName() {
        return ysmModelName;
    }

    public void setYsmModel(String id, String texture, net.minecraft.network.chat.Component name) {
        this.ysmModelId = id;
        this.ysmModelTexture = texture;
        this.ysmModelName = name;
    }

    /** The maid's own backpack slots. */
    private final net.minecraftforge.items.ItemStackHandler backpack = new net.minecraftforge.items.ItemStackHandler(6);

    /** The backpack slots the maid can use now. */
    public net.minecraftforge.items.IItemHandler getAvailableBackpackInv() {
        return backpack;
    }

    /** Whether a picked-up stack may go into a maid's inventory (any non-empty stack). */
    public static boolean canInsertItem(net.minecraft.world.item.ItemStack stack) {
        return !stack.m_41619_();
    }

    /** Plays the pickup sound; the stand-in server plays no sounds. */
    public void tryPlayMaidPickupSound() {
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

    /** getBrain: the maid's brain, typed to the maid */
    @Override
    @SuppressWarnings("unchecked")
    public net.minecraft.world.entity.ai.Brain<EntityMaid> m_6274_() {
        return (net.minecraft.world.entity.ai.Brain<EntityMaid>) super.m_6274_();
    }
}
