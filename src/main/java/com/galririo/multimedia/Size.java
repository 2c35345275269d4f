package com.galririo.multimedia;

/**
 * A representation of size.
 */
public final class Size {
    int width = 0;

    int height = 0;

    public Size(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Indicates whether other size object is "equal to" this one.
     * @param obj the reference object with which to compare.
     * @return <tt>true</tt> if this object is the same as the obj argument
     *         otherwise, <tt>false</tt>
     */
    public final boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof Size)) {
            return false;
        }
        Size other = (Size) obj;
        // Equality needs both dimensions to match, so 640x480 and 480x640 differ even though their
        // areas match.
        if (width == other.width && height == other.height) {
            return true;
        }
        return false;
    }

    /**
     * Get area: width * height.
     * @return size area.
     */
    public final int area() {
        return width * height;
    }

    /**
     * Indicates this size object is empty or not. 
     * @return <tt>true</tt> if this size object is empty, <tt>false</tt> - otherwise.
     */
    public final boolean isEmpty() {
        // Only a zero dimension counts as empty. A negative one, such as the -1 SnapshotEncoding
        // keeps for a missing value, does not.
        return (width == 0 || height == 0);
    }
}
