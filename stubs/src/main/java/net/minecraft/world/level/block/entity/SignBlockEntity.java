// Stand-in for Minecraft's SignBlockEntity: the text on both sides of a sign, and whether it is waxed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;
    // The sides' saved text as last loaded (kept as written, since the stand-in does not parse text components).
    private CompoundTag frontTag;
    private CompoundTag backTag;

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getText(front) */
    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }

    /** setText(text, front): true when it changed */
    public boolean setText(SignText text, boolean front) {
        SignText old = getText(front);
        if (front) frontText = text; else backText = text;
        if (old != text) m_6596_();
        return old != text;
    }

    /** Whether the sign is waxed (players cannot edit it). */
    public boolean isWaxed() {
        return waxed;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("front_text")) frontTag = tag.m_128469_("front_text").m_6426_();
        if (tag.m_128441_("back_text")) backTag = tag.m_128469_("back_text").m_6426_();
        waxed = tag.m_128471_("is_waxed");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (frontTag != null) tag.m_128365_("front_text", frontTag.m_6426_());
        if (backTag != null) tag.m_128365_("back_text", backTag.m_6426_());
        tag.m_128379_("is_waxed", waxed);
    }

    /** getFrontText */
    public SignText m_277142_() {
        return frontText;
    }

    /** getBackText */
    public SignText m_277159_() {
        return backText;
    }

    /** setText(text, front) (SRG name): true when it changed */
    public boolean m_276956_(SignText text, boolean front) {
        return setText(text, front);
    }
}
