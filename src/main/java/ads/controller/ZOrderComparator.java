/*
 * Orders placements by ascending zOrder, so lower values are laid out first and end up underneath.
 */
package ads.controller;

import java.util.Comparator;

import template.Placement;

public final class ZOrderComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return ((Placement) o1).zOrder - ((Placement) o2).zOrder;
    }
}
