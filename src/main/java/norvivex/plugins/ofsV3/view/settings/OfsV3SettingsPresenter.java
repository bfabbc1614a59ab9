/*
 * Edits the critical-issue alarm settings: an on/off switch, the priority that counts as critical
 * and a sound switch. Values are read from the RedmineSettings application settings when the page
 * opens and written back on save. Switches are stored as "1" or "0", and the priority as its id in
 * text. The priority and sound controls are enabled only while the alarm is on, and validation
 * refuses an alarm that is on with no priority.
 */
package norvivex.plugins.ofsV3.view.settings;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.model.RedmineSettings;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssuePriority;
import norvivex.settings.SettingsPresenter;

/**
 * The issue tracker's page of the Settings window: the alarm for new critical issues (on, which
 * priority is critical, with sound).
 */
public class OfsV3SettingsPresenter implements SettingsPresenter {
    /**
     * Fetched once when the page is built; every open and save reads and writes this same object.
     */
    private final RedmineSettings settings = NorvivexDC.SETTINGS.getSettings(RedmineSettings.class);
    private final CheckBox uiAlarm = new CheckBox(OfsV3Plugin.getResourceByName("critical_task_alarm"));
    private final ComboBox<RedmineIssuePriority> uiPriority = new ComboBox<>();
    private final CheckBox uiSound = new CheckBox(OfsV3Plugin.getResourceByName("critical_alarm_sound"));
    private final VBox view;

    public OfsV3SettingsPresenter() {
        view = new VBox(8, uiAlarm, new HBox(8, new Label(OfsV3Plugin.getResourceByName("critical_priority")), uiPriority), uiSound);
        view.setPadding(new Insets(10));
        // Bound rather than set, so the controls follow the check box every time it changes.
        uiPriority.disableProperty().bind(uiAlarm.selectedProperty().not());
        uiSound.disableProperty().bind(uiAlarm.selectedProperty().not());
    }

    @Override
    public String getTitle() {
        return OfsV3Plugin.getResourceByName("title");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        onOpened();
    }

    /** Shows the kept values; the priorities are those of the Redmine manager, once loaded. */
    @Override
    public void onOpened() {
        // Anything but "1", including a missing value, shows as off.
        uiAlarm.setSelected("1".equals(settings.getApplicationSetting(RedmineSettings.CRITICAL_TASK_ALARM)));
        uiSound.setSelected("1".equals(settings.getApplicationSetting(RedmineSettings.CRITICAL_ALARM_SOUND)));
        RedmineManager manager = RedmineManager.getInstance();
        // Without a manager the list keeps its previous items, which are empty on first open, so
        // no priority can be selected yet.
        if (manager != null) {
            uiPriority.setItems(manager.getHostIssuePriority());
        }
        String critical = settings.getApplicationSetting(RedmineSettings.CRITICAL_PRIORITY);
        // The kept id is matched against the loaded priorities, e.g. "3" selects the priority with
        // id 3; no match clears the selection.
        uiPriority.setValue(uiPriority.getItems().stream().filter(p -> String.valueOf(p.getId()).equals(critical))
                .findFirst().orElse(null));
    }

    @Override
    public String onValidate() {
        // Null means valid. A message is returned only when the alarm is on and no priority is
        // chosen.
        return uiAlarm.isSelected() && uiPriority.getValue() == null
                ? OfsV3Plugin.getResourceByName("critical_priority_required") : null;
    }

    @Override
    public boolean onSave() {
        settings.putApplicationSetting(RedmineSettings.CRITICAL_TASK_ALARM, uiAlarm.isSelected() ? "1" : "0");
        settings.putApplicationSetting(RedmineSettings.CRITICAL_ALARM_SOUND, uiSound.isSelected() ? "1" : "0");
        // With no priority chosen, the kept one is left untouched rather than cleared.
        if (uiPriority.getValue() != null) {
            settings.putApplicationSetting(RedmineSettings.CRITICAL_PRIORITY, String.valueOf(uiPriority.getValue().getId()));
        }
        return true;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }

    public CheckBox getAlarmField() {
        return uiAlarm;
    }

    public ComboBox<RedmineIssuePriority> getPriorityField() {
        return uiPriority;
    }

    public CheckBox getSoundField() {
        return uiSound;
    }
}
