/*
 * Chains the manager's live message list through a filter and a sort, so changes to the source
 * list reach both views.
 */
package norvivex.plugins.chat2.view.messages;

import java.util.Comparator;

import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;

import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.message.MessageManager;
import norvivex.plugins.chat2.restriction.Restriction;

/**
 * The messages the list shows: those of the manager its restriction lets through, oldest first.
 */
public class MessagesListViewModel {
    private final FilteredList<Message> filtered;
    private final SortedList<Message> items;

    public MessagesListViewModel(MessageManager messageManager) {
        // Starts with a predicate that rejects everything, so the list stays empty until
        // setFilterRestriction is called.
        filtered = new FilteredList<>(messageManager.getMessages(), message -> false);
        // Equal dates fall back to the id: two messages at the same instant with ids 7 and 4 come
        // out as 4, then 7.
        items = new SortedList<>(filtered, Comparator.comparing(Message::getDate).thenComparingInt(Message::getId));
    }

    public SortedList<Message> getItems() {
        return items;
    }

    public void setFilterRestriction(Restriction<Message> restriction) {
        // Replacing the predicate refilters the whole source list at once; the restriction must
        // not be null, because the method reference needs an object.
        filtered.setPredicate(restriction::isValid);
    }
}
