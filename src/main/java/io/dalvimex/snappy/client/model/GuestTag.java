package io.dalvimex.snappy.client.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A reservation guest tag. Two tags are the same tag when their codes match, which is what
 * TagAdaptor's contains/remove rely on.
 */
public class GuestTag {
    @NonNull public String tagCode;
    /** May be null; the UI then shows tagCode. */
    @Nullable public String tagName;
    @Nullable public String tagCategory;
    public boolean oneTimeTag;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GuestTag)) return false;
        return tagCode != null && tagCode.equals(((GuestTag) o).tagCode);
    }

    @Override
    public int hashCode() {
        return tagCode == null ? 0 : tagCode.hashCode();
    }
}
