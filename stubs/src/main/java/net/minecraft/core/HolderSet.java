// Stand-in for Minecraft's HolderSet: a plain set of registry holders.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> holders = new ArrayList<>();

    public HolderSet() {
    }

    public HolderSet(List<Holder<T>> holders) {
        this.holders.addAll(holders);
    }

    /** contains: whether the holder is in this set. */
    public boolean m_203333_(Holder<T> holder) {
        return holders.contains(holder);
    }

    @Override
    public java.util.Iterator<Holder<T>> iterator() {
        return java.util.Collections.unmodifiableList(holders).iterator();
    }

    private net.minecraft.tags.TagKey<T> tag;

    /** unwrapKey: the tag this set was read from, if it names one */
    public java.util.Optional<net.minecraft.tags.TagKey<T>> m_245234_() {
        return java.util.Optional.ofNullable(tag);
    }

    /** Host use: names this set after the tag it was read from. */
    public void setTag(net.minecraft.tags.TagKey<T> tag) {
        this.tag = tag;
    }

    /** size: how many holders the set holds */
    public int m_203632_() {
        return holders.size();
    }

    /** A holder set read from a named tag: the set together with the tag it stands for. */
    public static class Named<T> extends HolderSet<T> {
        private final net.minecraft.tags.TagKey<T> key;

        public Named(net.minecraft.tags.TagKey<T> key, List<Holder<T>> holders) {
            super(holders);
            this.key = key;
            setTag(key);
        }

        /** contains: whether the holder's value is in the tag the set stands for. */
        @Override
        public boolean m_203333_(Holder<T> holder) {
            return holder.m_203656_(key);
        }

    }
}
