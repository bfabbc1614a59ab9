/*
 * Connects the search text field to the call queue's filtered list. Every text change replaces the
 * list's predicate with nameMatched. An entry passes when its requesting user's name or its target
 * channel's name contains the typed text, ignoring case. Closed entries are dropped unless the
 * list controller's showClosed flag is set.
 */
package norvivex.plugins.call_queue.view.restriction;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListViewController;
import norvivex.plugins.channel.ChannelPlugin;

public class SearchViewController {
    private final SearchView searchView;
    private final CallQueueEntryListViewController controllerMy;
    public SearchViewController(final CallQueueEntryListViewController callQueueEntryListViewController) {
        searchView = new SearchView();
        controllerMy = callQueueEntryListViewController;
        // Registered once in the constructor, so filtering follows each change of the text without
        // any explicit search action.
        setOnChangeCallback(this::onFilterChanged);
    }
    public void onFilterChanged() {
        controllerMy.getCallQueueFilteredList().setPredicate(callQueueEntry -> nameMatched(callQueueEntry));
    }
    /**
     * Example: the text " Ann " becomes "ann" and matches a user named "Joanna". An empty field
     * matches every non-hidden entry, because any string contains "".
     */
    public boolean nameMatched(final CallQueueEntry callQueueEntry) {
        if(!controllerMy.showClosed&&callQueueEntry!=null&&callQueueEntry.getStatus()!=null&&callQueueEntry.getStatus().equalsIgnoreCase("closed")){
            return false;
        }
        final User user = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
        // An unknown user yields "", which only an empty search text can match.
        final String userName = user != null ? StringUtils.defaultString(user.getName()).toLowerCase() : "";
        final String text = StringUtils.defaultString(getSearchName()).toLowerCase().trim();
        final  int targetChannel=callQueueEntry.getTargetChannel();
        final ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        final Channel channel=channelPlugin.getChannel(targetChannel);
        // A channel id that the channel plugin does not know gives an empty name, so such an entry
        // can only match on the user name.
        final String channelName=channel!=null?channel.getName().toLowerCase():"";
        return userName.contains(text)||channelName.contains(text);
    }

    public String getSearchName() {
        return searchView.getSearchTextField().getText();
    }

    /**
     * The callback fires on every text change, including each typed or deleted character, with no
     * delay or batching.
     */
    public void setOnChangeCallback(final Callback callback) {
        searchView.getSearchTextField().textProperty().addListener((observable, oldValue, newValue) -> callback.call());
    }

    public SearchView getView() {
        return searchView;
    }
}
