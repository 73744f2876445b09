// Stand-in for Minecraft's InteractionResult: how an interaction turned out.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** consumesAction: whether the interaction was taken (success or consume). */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }

    /** sidedSuccess: SUCCESS on the client side, CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    /** sidedSuccess (readable name of m_19078_) */
    public static InteractionResult sidedSuccess(boolean clientSide) {
        return m_19078_(clientSide);
    }
}
