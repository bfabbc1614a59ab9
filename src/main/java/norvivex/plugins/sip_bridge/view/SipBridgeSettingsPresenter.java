/*
 * Builds the SIP bridge settings panel: checkboxes for each dialing mode, a SIP number field and a
 * role table filled from the server address book. The stored role selection is JSON of a
 * SipRoleConfig holding a main uid, active uids and passive uids. getRoleData merges that
 * selection with the loaded address book entries, and rolesToJson writes it back. When the user
 * may edit roles, rolesToJson also sends delete and create/update requests for rows that were
 * removed, added or changed, and applyReceivedVCards reloads the table after them. onSave stores
 * the mode flags as "1"/"0" before it stores the roles.
 */
package norvivex.plugins.sip_bridge.view;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.component.settings.CheckboxField;
import norvivex.dc.component.settings.LabelField;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.settings.ShortcutSettingsObserver;
import norvivex.model.User;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.emergency_map.EmergencyMapSettings;
import norvivex.plugins.emergency_map.EmergencyMapSettingsKey;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipRoleManagement;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.plugins.sip_bridge.request.AddressBookLoader;
import norvivex.plugins.sip_bridge.view.request.CreateUpdateRuleRequest;
import norvivex.plugins.sip_bridge.view.request.DeleteRulesAddressbookRequest;
import norvivex.settings.SettingsPresenter;

public class SipBridgeSettingsPresenter implements SettingsPresenter {
    private final static Logger logger = LoggerFactory.getLogger(SipBridgeSettingsPresenter.class.getName());
    private final VBox view = new VBox();
    private Node roleComponent;
    private LabelField mySipNumber;
    private CheckboxField sipTelephony; //SIP
    private CheckboxField sipAnalog; //LXR
    private CheckboxField sipTetra; //TETRA
    private CheckboxField sipAnalogKRS; //LXR with KRS

    private CheckboxField sipSsb;

    private User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
    /**
     * Address book entries from the last successful load, keyed by id; rolesToJson compares the
     * table against this map to find rows the user deleted.
     */
    private Map<Integer, VCard> baseRoles = new HashMap<>();
    private SipRoleTableView sipRoleTableView;

    /**
     * Taken from the current user's "sip_role_mgr" config; when false, rolesToJson sends no server
     * requests and only stores the selection.
     */
    private boolean canEditRoles;

    public SipBridgeSettingsPresenter()  {
        SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
        // Without a current user the constructor stops here, so the view stays empty and every
        // field below stays null.
        if (currentUser == null) {
            return;
        }
        mySipNumber = new LabelField(SipBridgePlugin.getResourceByName("sip_resource"));
        mySipNumber.setText(settings.getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY));
        mySipNumber.setFormatter(getSipNumberTextFormatter());

        sipTelephony = new CheckboxField(SipBridgePlugin.getResourceByName("dialpad_sip"));
        // Registered before setSelected, so a change caused by loading the stored flag also
        // enables or disables the number field.
        sipTelephony.getSelectedProperty().addListener((observable, oldValue, newValue) ->
                mySipNumber.setDisable(!newValue));
        sipTelephony.setSelected(settings.isSipEnabled());

        sipAnalog = new CheckboxField(SipBridgePlugin.getResourceByName("dialpad_lxr"));
        sipAnalog.setSelected(settings.isLxrEnabled());
        sipAnalogKRS = new CheckboxField(SipBridgePlugin.getResourceByName("dialpad_lxr_krs"));
        sipAnalogKRS.setSelected(settings.isLxrKrsEnabled());
        sipTetra = new CheckboxField(SipBridgePlugin.getResourceByName("dialpad_tetra"));
        sipTetra.setSelected(settings.isTetraEnabled());
        sipSsb = new CheckboxField(SipBridgePlugin.getResourceByName("dialpad_ssb"));
        sipSsb.setSelected(settings.isSsbEnabled());

        Label roleLabel = new Label(SipBridgePlugin.getResourceByName("role_management"));

        view.setPadding(new Insets(20));

        canEditRoles = SipRoleManagement.canEditRoles(currentUser.getConfig("sip_role_mgr"));
        logger.warn("role catalog is {} for user {} ({}='{}')", canEditRoles ? "editable" : "read-only",
                currentUser.getId(), "sip_role_mgr", currentUser.getConfigOrDefault("sip_role_mgr", ""));

        // The table calls applyReceivedVCards back, which pushes its edits to the server and then
        // reloads the table.
        sipRoleTableView = new SipRoleTableView(this::applyReceivedVCards, canEditRoles);
        roleComponent = sipRoleTableView.getView();

        view.getChildren().addAll(sipTelephony, mySipNumber, sipAnalog, sipAnalogKRS,
                sipTetra, sipSsb, roleLabel, roleComponent);
        getRoleData();
    }

    /**
     * Blocks the table while loading; each of the two callbacks unblocks it, so any new exit path
     * must unblock it too.
     */
    private void getRoleData() {
        sipRoleTableView.blockRoleUI();
        getRuleListLoader(
                () -> {
                    logger.error("ERROR LOADING VCARDS!");
                    sipRoleTableView.unblockRoleUI();
                },
                (code, mapItems) -> {
                    // Cleared on every successful load so that entries gone from the server do not
                    // linger and count as deletions on the next save.
                    baseRoles.clear();
                    SipRoleConfig loaded;
                    try {
                        Gson gson = new Gson();
                        SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
                        loaded = gson.fromJson(settings.getSelectedRoles(), SipRoleConfig.class);
                    } catch (Throwable ignore) {
                        loaded = new SipRoleConfig("", new ArrayList<>(), new ArrayList<>());
                    }
                    if (loaded == null) loaded = new SipRoleConfig("", new ArrayList<>(), new ArrayList<>());
                    sipRoleTableView.getDataList().clear();

                    for (var item : mapItems.values()) {
                        SipRoleItem sri = new SipRoleItem(item);
                        sipRoleTableView.getDataList().add(sri);
                        baseRoles.put(item.getId(), item);
                        // An entry whose uid is in both lists ends up ACTIVE, because the active
                        // check wins in the ternary below.
                        boolean active = loaded.active() != null && loaded.active().stream().anyMatch(vc -> vc.equals(item.uid));
                        boolean passive = loaded.passive() != null && loaded.passive().stream().anyMatch(vc -> vc.equals(item.uid));
                        sri.setRoleState(active ? SipRoleItem.RoleState.ACTIVE :
                                passive ? SipRoleItem.RoleState.PASSIVE : SipRoleItem.RoleState.OFF);
                        // StringUtils.equals is null-safe, so an entry with a null uid is selected
                        // only when the stored main is null as well.
                        sri.setSelected(StringUtils.equals(item.uid, loaded.main()));
                    }
                    sipRoleTableView.unblockRoleUI();
                }
        ).execute();
    }

    private void applyReceivedVCards() {
        // The block is lifted by getRoleData's callbacks once the reload finishes or fails.
        sipRoleTableView.blockRoleUI();
        // The reload runs once the server has answered the role requests, or at once when no
        // request is sent.
        rolesToJson(NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class), () -> getRoleData());
    }

    /**
     * Static so the address book can be fetched outside this panel. The list is re-keyed by id in
     * a LinkedHashMap that keeps server order; a repeated id keeps its first position but holds
     * the last entry. The success callback always receives 200 as its code.
     */
    @NotNull
    public static AddressBookLoader getRuleListLoader(Callback failCallback,
                                                      BiConsumer<Integer, Map<Integer, VCard>> successCallback) {
        // Uses the connection service's current token against the configured server URL.
        AddressBookLoader loader = new AddressBookLoader(ConnectionUtil.getServerUrl().toString(),
                ConnectionPlugin.getConnectionService().getToken(), null);
        loader.setFailureCallback(failCallback);
        loader.setSuccessCallback(list -> {
            Map<Integer, VCard> items = new LinkedHashMap<>();
            for (VCard vc : list) items.put(vc.getId(), vc);
            if (successCallback != null) successCallback.accept(200, items);
        });
        return loader;
    }

    /**
     * The filter checks only the text each change inserts, so deletions with empty text always
     * pass. For example, pasting "+12 34" passes because "+1234" matches, and the change is
     * returned with the space still in it.
     */
    public static TextFormatter getSipNumberTextFormatter() {
        // accepts an optional leading '+' followed by digits, '.', '#' and '*'; whitespace is ignored
        return new TextFormatter<>(
                ch -> ch.getText().replaceAll("\\s", "")
                        .matches("[+]?[0-9.#*]*") ? ch : null
        );
    }

    @Override
    public String getTitle() {
        return SipBridgePlugin.getResourceByName("title");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // Checks the emergency map's save-state shortcut and reports it under this panel's title.
        ShortcutSettingsObserver.shortcutValidate(
                NorvivexDC.SETTINGS.getSettings(EmergencyMapSettings.class)
                .getApplicationSetting(EmergencyMapSettingsKey.SAVE_STATE_SHORTCUT.getKey()), getTitle());
    }

    @Override
    public void onOpened() { }

    @Override
    public String onValidate() {
        return null;
    }

    @Override
    public boolean onSave() {
        // Every setting is attempted even after one fails; isValid only records that a failure
        // happened.
        boolean isValid = true;
        SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
        String value = mySipNumber.getText();
        if (!settings.putApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY, value)) {
            isValid = false;
        }
        if (!settings.putApplicationSetting(SipBridgeSettings.SIP_RESOURCE_SIP, sipTelephony.isSelected() ? "1" : "0")) {
            isValid = false;
        }
        if (!settings.putApplicationSetting(SipBridgeSettings.SIP_RESOURCE_LXR, sipAnalog.isSelected() ? "1" : "0")) {
            isValid = false;
        }
        if (!settings.putApplicationSetting(SipBridgeSettings.SIP_LXR_KRS, sipAnalogKRS.isSelected() ? "1" : "0")) {
            isValid = false;
        }
        if (!settings.putApplicationSetting(SipBridgeSettings.SIP_RESOURCE_TETRA, sipTetra.isSelected() ? "1" : "0")) {
            isValid = false;
        }

        if (!settings.putApplicationSetting(SipBridgeSettings.SIP_RESOURCE_SSB, sipSsb.isSelected() ? "1" : "0")) {
            isValid = false;
        }

        // Short-circuits: if any flag failed to store, rolesToJson is skipped, so neither the role
        // requests nor the role JSON are written.
        isValid = isValid && rolesToJson(settings, null);
        return isValid;
    }

    /**
     * Returns whether the role JSON was stored, or true when settings is null. afterUpdate is
     * called at once when roles are read-only or nothing changed, from the delete callbacks when
     * only deletions are sent, and from the create/update callback otherwise, even while a delete
     * is also pending.
     */
    private boolean rolesToJson(SipBridgeSettings settings, Callback afterUpdate) {
        if (canEditRoles) {
            List<VCard> toUpdate = new ArrayList<>();
            // Starts with every loaded entry; each entry still in the table is taken out below, so
            // what remains are the rows the user deleted.
            Map<Integer, VCard> toRemove = new HashMap<>(baseRoles);
            for (var sipRoleItem : sipRoleTableView.getDataList()) {
                VCard vc = sipRoleItem.getVcard();
                if (vc != null) {
                    // Compared before fieldsToVCard copies the row into the VCard. The list holds
                    // the same object, so the request built below sends the edited values;
                    // swapping these two steps would hide every edit.
                    if ((sipRoleItem.getName() != null && !sipRoleItem.getName().equals(vc.title)) ||
                            (sipRoleItem.getNumber() != null && !sipRoleItem.getNumber().equals(vc.getTelOne()))) {
                        toUpdate.add(vc);
                    }
                    toRemove.remove(vc.getId());
                    sipRoleItem.fieldsToVCard();
                } else {
                    // A row without a VCard is new and is sent for creation.
                    toUpdate.add(new VCard(sipRoleItem.getName(), sipRoleItem.getNumber()));
                }
            }

            if (!toRemove.values().isEmpty()) {
                DeleteRulesAddressbookRequest deleteRulesAddressbookRequest = new DeleteRulesAddressbookRequest(
                        ConnectionUtil.getServerUrl().toString(),
                        ConnectionPlugin.getConnectionService().getToken(),
                        toRemove.values()
                );
                // A failed delete still triggers afterUpdate when it is the only request, so a
                // reload waiting on it still runs and unblocks the table.
                deleteRulesAddressbookRequest.setFailureCallback(() -> {
                    logger.error("delete v\u0421ards failed");
                    if (toUpdate.isEmpty() && afterUpdate != null) afterUpdate.call();
                });
                deleteRulesAddressbookRequest.setSuccessCallback((code) -> {
                    logger.warn("delete v\u0421ards successful");
                    if (toUpdate.isEmpty() && afterUpdate != null) afterUpdate.call();
                });
                deleteRulesAddressbookRequest.execute();
            }

            if (!toUpdate.isEmpty()) {
                CreateUpdateRuleRequest createUpdateRuleRequest = new CreateUpdateRuleRequest(
                        ConnectionUtil.getServerUrl().toString(),
                        ConnectionPlugin.getConnectionService().getToken(),
                        toUpdate
                );
                createUpdateRuleRequest.setCallback((res, list) -> {
                    if (afterUpdate != null) afterUpdate.call();
                });
                createUpdateRuleRequest.execute();
            } else if (toRemove.isEmpty() && afterUpdate != null) {
                afterUpdate.call();
            }
        } else if (afterUpdate != null) {
            afterUpdate.call();
        }

        // The selection is written whether or not roles are editable; with no main row selected,
        // the main uid stays empty.
        SipRoleItem main = sipRoleTableView.getSelectedItem();
        String rcMain = "";
        List<String> rcActive = new ArrayList<>();
        List<String> rcPassive = new ArrayList<>();
        if (main != null && main.getVcard() != null) {
            rcMain = main.getVcard().uid;
        }
        ObservableList<SipRoleItem> activeItems = sipRoleTableView.getActiveItems();
        if (!activeItems.isEmpty()) {
            rcActive = activeItems.stream().map(i -> i.getVcard().uid).toList();
        }
        ObservableList<SipRoleItem> passiveItems = sipRoleTableView.getPassiveItems();
        if (!passiveItems.isEmpty()) {
            rcPassive = passiveItems.stream().map(i -> i.getVcard().uid).toList();
        }

        // With null settings nothing is stored, the plugin is not notified, and the method reports
        // success.
        if (settings != null) {
            SipRoleConfig roleConfig = new SipRoleConfig(rcMain, rcActive, rcPassive);
            Gson gson = new Gson();
            String json = gson.toJson(roleConfig);
            SipBridgePlugin sipBridgePlugin = Globals.SERVICE.
                    getPluginManager().getPlugin(SipBridgePlugin.class);
            boolean stored = settings.putApplicationSetting(SipBridgeSettings.SIP_ROLE_SELECTED, json);
            // An enabled plugin is notified through onConnected, which reloads the stored selection.
            if (sipBridgePlugin.isEnabled()) {
                sipBridgePlugin.onConnected();
            }
            return stored;

        }
        return true;
    }

    @Override
    public void onCancel() { }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
