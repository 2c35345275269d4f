/*
 * Holds one list row, its label strings and a Short key, which only the two-argument constructor
 * sets and the getters return as the same references.
 */
package com.galririo.component;

public final class ListItemData {
    /**
     * @return the labels
     */
    public final String[] getLabels() {
        return labels;
    }

    /**
     * @return the key
     */
    public final Short getKey() {
        return key;
    }
    private String[] labels;
    private Short key;

    public ListItemData() {
    }

    public ListItemData(String[] labels, Short key) {
        this.labels = labels;
        this.key = key;
    }
}
