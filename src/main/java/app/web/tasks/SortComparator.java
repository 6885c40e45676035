package app.web.tasks;

import app.epg.EpgEntry;
import app.epg.StreamItem;
import app.sort.SortKeys;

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
        // Every branch casts both arguments without a check, so kind must match the element type
        // being sorted, or a ClassCastException is thrown.
        switch (kind) {
            case 0: {
                File fileA = (File) left;
                File fileB = (File) right;
                // File.lastModified gives 0 for a missing or unreadable file, so such files
                // compare as if modified at time 0.
                return android.support.v4.media.session.b_2.g(fileA.lastModified(), fileB.lastModified());
            }

            case 1: {
                androidx.recyclerview.widget.q_2 first = (androidx.recyclerview.widget.q_2) left;
                androidx.recyclerview.widget.q_2 second = (androidx.recyclerview.widget.q_2) right;
                int i;
                // Items whose d is null sort after items whose d is set, whatever their other
                // fields hold.
                if (first.d == null) {
                     i = 1;
                } else {
                     i = 0;
                }

                // Itens sem RecyclerView vão para o fim.
                if (i != (second.d == null ? 1 : 0)) {
                        return first.d == null ? 1 : -1;
                }
                // When a is equal on both sides, b orders descending and then c ascending; equal b
                // and c give 0.
                if (first.a == second.a) {
                    int primary = second.b - first.b;
                    if (primary != 0) {
                        return primary;
                    }
                    int tieBreak = first.c - second.c;
                    return tieBreak != 0 ? tieBreak : 0;
                }

                // An item whose a is true comes before one whose a is false.
                return first.a ? -1 : 1;

            }

            // Kinds 2 through 6 are identical and key EpgEntry values on start; EpgLoadCoroutine
            // sorts a channel's programs with kind 2.
            case 2:
                return android.support.v4.media.session.b_2.g(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 3:
                return android.support.v4.media.session.b_2.g(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 4:
                return android.support.v4.media.session.b_2.g(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 5:
                return android.support.v4.media.session.b_2.g(((EpgEntry) left).start, ((EpgEntry) right).start);

            case 6:
                return android.support.v4.media.session.b_2.g(((EpgEntry) left).start, ((EpgEntry) right).start);

            // Kinds 7 and above pass right before left, the reverse of the start-time cases, and
            // all key on SortKeys.keyOf.
            case 7:
                return android.support.v4.media.session.b_2.g(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );

            case 8:
                return android.support.v4.media.session.b_2.g(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );

            case 9:
                return android.support.v4.media.session.b_2.g(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );

            default:
                return android.support.v4.media.session.b_2.g(
                        SortKeys.keyOf(((StreamItem) right)),
                        SortKeys.keyOf(((StreamItem) left))
                );
        }
    }

}
