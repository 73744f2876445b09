package com.teldavo.cultivation.technology;

import java.util.List;

/**
 * An indexed item storage that can tell whether its contents changed: views of one storage share
 * one identity, and the revision grows with every change, so callers may cache what they read and
 * read again only when the pair (identity, revision) differs.
 */
public interface VersionedStorage extends IndexedStorage {
    /** The same object for every view of one storage. */
    Object storageIdentity();

    /** Grows with every change to the contents. */
    long contentRevision();

    /** The slots that hold items, in slot order. */
    List<Integer> occupiedSlots();
}
