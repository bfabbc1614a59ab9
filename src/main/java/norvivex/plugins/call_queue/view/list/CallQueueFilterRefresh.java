/*
 * One static helper, called after entries were modified in place, that re-runs a FilteredList's
 * test over every source row.
 */
package norvivex.plugins.call_queue.view.list;

import java.util.function.Predicate;

import javafx.collections.transformation.FilteredList;

import norvivex.plugins.call_queue.entry.CallQueueEntry;

/**
 * Makes a filtered list test its rows again after they changed in place (the backing list sends no
 * change event then): the same predicate is set again as a new object.
 */
public final class CallQueueFilterRefresh {

    private CallQueueFilterRefresh() {
    }

    public static void forceRefilter(FilteredList<CallQueueEntry> list) {
        Predicate<? super CallQueueEntry> predicate = list.getPredicate();
        // A method reference is a new object, so setPredicate sees a change and refilters. A null
        // predicate becomes accept-all, which shows every row just as null did.
        list.setPredicate(predicate == null ? entry -> true : predicate::test);
    }
}
