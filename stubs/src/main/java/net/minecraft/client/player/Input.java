// Stand-in for Minecraft's Input: the movement keys' state for one tick.
package net.minecraft.client.player;

public class Input {
    /** leftImpulse */
    public float f_108566_;
    /** forwardImpulse */
    public float f_108567_;
    /** jumping */
    public boolean f_108572_;
    /** shiftKeyDown */
    public boolean f_108573_;

    /** up: the forward key is held */
    public boolean f_108568_;
    /** down: the back key is held */
    public boolean f_108569_;
    /** left: the left key is held */
    public boolean f_108570_;
    /** right: the right key is held */
    public boolean f_108571_;
    /** forwardImpulse (readable name; a separate field from f_108567_) */
    public float forwardImpulse;
    /** leftImpulse (readable name; a separate field from f_108566_) */
    public float leftImpulse;
    /** jumping (readable name; a separate field from f_108572_) */
    public boolean jumping;
}
