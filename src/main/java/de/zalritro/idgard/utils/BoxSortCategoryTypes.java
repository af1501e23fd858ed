/*
 * Sort categories for boxes, each carrying a display label. getValue maps a label back to its
 * constant by exact, case-sensitive match, and falls back to SORT_NAME for unknown or null text.
 * For example, "Creation Date" gives SORT_CREATE_DATE, while "name" gives SORT_NAME only through
 * the fallback.
 */
package de.zalritro.idgard.utils;

public enum BoxSortCategoryTypes {
    SORT_NAME("Name"),
    SORT_OWNER("Owner"),
    SORT_CREATE_DATE("Creation Date"),
    SORT_BOX_TYPE("Box Type");

    private String type;

    private BoxSortCategoryTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static BoxSortCategoryTypes getValue(String type) {
        for (BoxSortCategoryTypes sortType : BoxSortCategoryTypes.values()) {
            if (sortType.getType().equals(type)) {
                return sortType;
            }
        }
        return BoxSortCategoryTypes.SORT_NAME;
    }
}
