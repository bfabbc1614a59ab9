package norvivex.plugins.sip_bridge.request;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import norvivex.dc.common.Callback;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.plugins.sip_bridge.view.request.GetRuleListBaseRequest;

/**
 * Loads the vCards of the server address book: the change log since the given sync point
 * (null = from the start), then the listed contacts, handed over as one list.
 */
public class AddressBookLoader {

    private final GetRuleListBaseRequest request;

    public AddressBookLoader(String url, String token, Long since) {
        request = new GetRuleListBaseRequest(url, token, since == null ? 0L : since);
    }

    public void setFailureCallback(Callback failureCallback) {
        request.setFailureCallback(failureCallback);
    }

    public void setSuccessCallback(Consumer<List<VCard>> successCallback) {
        request.setSuccessCallback((code, cards) -> successCallback.accept(new ArrayList<>(cards.values())));
    }

    public void execute() {
        request.execute();
    }
}
