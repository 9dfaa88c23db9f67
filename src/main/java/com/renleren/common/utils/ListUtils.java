package com.renleren.common.utils;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** List helpers, and the comparison of a stored list with a served one. */
public final class ListUtils {
    private ListUtils() {
    }

    /** Something known by an id. */
    public interface Id<I> {
        I getId();
    }

    /** A mutable list of the items. */
    @SafeVarargs
    public static <T> ArrayList<T> list(T... items) {
        // Copied, because Arrays.asList has a fixed size.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** The first n items; n of 0 or less means all of them. */
    public static <T> List<T> firsts(List<T> l, int n) {
        if (n <= 0 || n >= l.size()) {
            // In this case the same list comes back, so changes to the result change the input.
            return l;
        }
        // A copy, unlike subList, is not tied to the source list.
        return new ArrayList<>(l.subList(0, n));
    }

    public static <T> T first(List<T> l) {
        // A null list, an empty list and a list whose first item is null all give null.
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    public static <T> SparseArray<T> copySparseArray(SparseArray<T> a) {
        // A shallow clone: the values are shared.
        return a.clone();
    }

    public static <T> void sparseArrayToList(List<T> dest, SparseArray<T> src) {
        for (int i = 0; i < src.size(); i++) {
            // Values come in ascending key order.
            dest.add(src.valueAt(i));
        }
    }

    /** Both lists one after the other; a null list counts as empty. */
    public static <T> List<T> merge(List<T> a, List<T> b) {
        List<T> result = new ArrayList<>();
        if (a != null) {
            result.addAll(a);
        }
        if (b != null) {
            result.addAll(b);
        }
        return result;
    }

    /** Moves the item, when present, to the head of the list. */
    public static <T> void moveToTop(List<T> list, T item) {
        // Removes only the first equal item; when the item is absent, the list is left as it is.
        if (list.remove(item)) {
            list.add(0, item);
        }
    }

    /**
     * What changed from an old collection to a new one, by equals/hashCode: oldObjects are only
     * in the old one, newObjects only in the new one, sameObjects in both (the old instances,
     * which hold the local state).
     */
    public static class ListComparator<T> {
        public final List<T> oldObjects = new ArrayList<>();
        public final List<T> newObjects = new ArrayList<>();
        public final List<T> sameObjects = new ArrayList<>();

        public static <T> ListComparator<T> compute(Collection<T> oldL, Collection<T> newL) {
            ListComparator<T> lc = new ListComparator<>();
            // Items need consistent equals and hashCode. The sets only speed up contains; the
            // result order follows the inputs.
            Set<T> newSet = new HashSet<>(newL);
            Set<T> oldSet = new HashSet<>(oldL);
            // Each occurrence is listed, so duplicates repeat in sameObjects or oldObjects.
            for (T o : oldL) {
                if (newSet.contains(o)) {
                    lc.sameObjects.add(o);
                } else {
                    lc.oldObjects.add(o);
                }
            }
            for (T n : newL) {
                // Duplicates in newL likewise appear once per occurrence.
                if (!oldSet.contains(n)) {
                    lc.newObjects.add(n);
                }
            }
            return lc;
        }

        public static <T> ListComparator<T> compute2(Collection<T> oldL, Collection<T> newL) {
            return compute(oldL, newL);
        }

        public boolean hasChanges() {
            // Items found in both lists never count as a change, even when fields outside equals
            // differ.
            return !oldObjects.isEmpty() || !newObjects.isEmpty();
        }

        @Override
        public String toString() {
            return "ListComparator{old=" + oldObjects + ", new=" + newObjects + ", same=" + sameObjects + '}';
        }
    }
}
