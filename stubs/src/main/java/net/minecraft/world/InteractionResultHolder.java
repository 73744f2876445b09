// Stand-in for Minecraft's InteractionResultHolder: an interaction's result with the object it left.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** getResult */
    public InteractionResult m_19089_() {
        return result;
    }

    /** getObject: what the interaction left (the stack in hand). */
    public T m_19095_() {
        return object;
    }

    /** success */
    public static <T> InteractionResultHolder<T> m_19090_(T object) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
    }

    /** consume */
    public static <T> InteractionResultHolder<T> m_19096_(T object) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, object);
    }

    /** pass */
    public static <T> InteractionResultHolder<T> m_19098_(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    /** fail */
    public static <T> InteractionResultHolder<T> m_19100_(T object) {
        return new InteractionResultHolder<>(InteractionResult.FAIL, object);
    }

    /** sidedSuccess: success on the client side, consume on the server. */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return clientSide ? m_19090_(object) : m_19096_(object);
    }

    /** success (readable name) */
    public static <T> InteractionResultHolder<T> success(T object) {
        return m_19090_(object);
    }

    /** consume (readable name) */
    public static <T> InteractionResultHolder<T> consume(T object) {
        return m_19096_(object);
    }

    /** pass (readable name) */
    public static <T> InteractionResultHolder<T> pass(T object) {
        return m_19098_(object);
    }

    /** fail (readable name) */
    public static <T> InteractionResultHolder<T> fail(T object) {
        return m_19100_(object);
    }

    /** sidedSuccess (readable name) */
    public static <T> InteractionResultHolder<T> sidedSuccess(T object, boolean clientSide) {
        return m_19092_(object, clientSide);
    }

    /** getObject (readable name) */
    public T getObject() {
        return m_19095_();
    }

    /** getResult (readable name) */
    public InteractionResult getResult() {
        return m_19089_();
    }
}
