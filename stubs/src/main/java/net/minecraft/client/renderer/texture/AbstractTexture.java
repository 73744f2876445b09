// Stand-in for Minecraft's AbstractTexture: a GPU texture handle (an id number only here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    private int id = -1;

    /** getId */
    public int m_117963_() {
        if (id == -1) {
            id = nextId++;
        }
        return id;
    }

    /** Forgets the texture id. */
    protected void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }

    protected boolean blur;
    protected boolean mipmap;

    /** setFilter(blur, mipmap): how the texture is sampled (held only; nothing is drawn) */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    /** bind: makes this the current texture (no GPU here; the id is taken) */
    public void m_117966_() {
        m_117963_();
    }
}
