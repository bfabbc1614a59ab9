/*
 * Settings page with two check boxes linked by hand to the two call-queue options. Initializing or
 * opening the page loads the stored strings into the boxes, and saving writes the boxes back as
 * "true" or "false". Cancel does nothing, so unsaved ticks last only until the page is next opened
 * and onOpened reloads the stored values.
 */
package norvivex.plugins.call_queue.settings.view;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.settings.CallQueueSettings;
import norvivex.plugins.call_queue.settings.CallQueueSettingsKey;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page of the call queue: emergencies shown as requests, requests of removed channels.
 */
public class ChannelCallQueueSettingPresenter implements SettingsPresenter {
    private final String title;
    /**
     * Spacing of 10 between the boxes; the padding is set in the constructor.
     */
    private final VBox view = new VBox(10);
    private final CheckBox showEmergencies = new CheckBox(CallQueuePlugin.getResourceByName("show_emergencies"));
    private final CheckBox allowRemoved = new CheckBox(CallQueuePlugin.getResourceByName("allow_removed_channel"));

    public ChannelCallQueueSettingPresenter(String name) {
        this.title = name;
        view.setPadding(new Insets(20));
        view.getChildren().addAll(showEmergencies, allowRemoved);
    }

    private static CallQueueSettings settings() {
        return NorvivexDC.SETTINGS.getSettings(CallQueueSettings.class);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // The first load is identical to reopening the page.
        onOpened();
    }

    @Override
    public void onOpened() {
        // Boolean.parseBoolean treats anything other than "true" (case ignored), null included, as
        // false, so an unset option shows unticked.
        showEmergencies.setSelected(Boolean.parseBoolean(settings().getApplicationSetting(CallQueueSettingsKey.SHOW_EMERGENCIES_AS_CALL_QUEUE.getKey())));
        allowRemoved.setSelected(Boolean.parseBoolean(settings().getApplicationSetting(CallQueueSettingsKey.ALLOW_CALL_REQUEST_FROM_REMOVED_CHANNEL.getKey())));
    }

    @Override
    public String onValidate() {
        // Always returns null; the two options have no rule to check.
        return null;
    }

    @Override
    public boolean onSave() {
        // String.valueOf writes exactly "true" or "false", the form that onOpened parses back.
        settings().putApplicationSetting(CallQueueSettingsKey.SHOW_EMERGENCIES_AS_CALL_QUEUE.getKey(), String.valueOf(showEmergencies.isSelected()));
        settings().putApplicationSetting(CallQueueSettingsKey.ALLOW_CALL_REQUEST_FROM_REMOVED_CHANNEL.getKey(), String.valueOf(allowRemoved.isSelected()));
        // Always reports success; the two writes above are not checked.
        return true;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        // Returns false, so saving these options never asks for a restart.
        return false;
    }
}
