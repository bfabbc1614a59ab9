/*
 * Calls the messages controller makes into its host view; getSearchResult returns the hit last
 * stored by the host, and its index is a character offset into that message's text.
 */
package norvivex.plugins.chat2.view.messages;

import norvivex.plugins.chat2.message.Message;

/**
 * What the message list asks of the chat view around it: the selection mode, the search and the
 * compose box.
 */
public interface MessagesListViewControllerDelegate {

    /** The last search hit: the message and where in its text the search string starts. */
    interface SearchResult {
        Message getItem();

        int getIndex();
    }

    void startMessagesSelect();

    String getSearchString();

    SearchResult getSearchResult();

    void onQuote(Message message);
}
