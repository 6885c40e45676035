/*
 * Comparator whose ordering is chosen by kind, with both arguments cast to the type that kind
 * expects. Kind 0 orders Files by last-modified time, oldest first. Kinds 2 to 6 order EpgEntry
 * objects by start, earliest first. Kinds 7, 8 and 9 and every other value, including 1, order
 * StreamItem objects by SortKeys.keyOf in descending order. Passing objects of another type throws
 * ClassCastException.
 */
package app.web.tasks;

import app.epg.EpgEntry;
import app.epg.StreamItem;
import app.text.SortKeys;

import java.io.File;
import java.util.Comparator;

// Comparator com várias variantes, escolhidas por `kind`.
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (kind) {
            case 0: {
                // File.lastModified returns 0 for a file that does not exist, so such files sort
                // before existing ones.
                File fileA = (File) left;
                File fileB = (File) right;
                return kotlin.comparisons.ComparisonsKt.compareValues(fileA.lastModified(), fileB.lastModified());
            }

            // EpgLoadCoroutine uses kind 2 to keep a channel's program list in start order. Kinds
            // 3 to 6 compare in exactly the same way.
            case 2:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 3:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 4:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 5:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 6:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 7:
                // Passing right before left reverses the order. If left's key is smaller,
                // compareValues returns a positive number and left sorts after right.
                // compareValues ranks null below any value, so items whose key is null come last.
                return kotlin.comparisons.ComparisonsKt.compareValues(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );

            case 8:
                return kotlin.comparisons.ComparisonsKt.compareValues(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );

            case 9:
                return kotlin.comparisons.ComparisonsKt.compareValues(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );

            default:
                return kotlin.comparisons.ComparisonsKt.compareValues(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );
        }
    }

}
