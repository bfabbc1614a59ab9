/*
 * Loads the recording schedulers from RecordSettings, shows them in an editable SchedulerTableVBox
 * and writes the table back as JSON on save. getShedulerFromSettings either parses the stored JSON
 * list or, when no schedule is stored yet, builds one scheduler from the deprecated per-service
 * flags. It then persists that scheduler so that later calls take the JSON path. The static method
 * is also usable without a presenter instance.
 */
package norvivex.plugins.record.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

import norvivex.plugins.record.RecordPlugin;
import norvivex.settings.SettingsPresenter;

public class RecordSettingsPresenter implements SettingsPresenter {

    /**
     * One shared Gson instance is used both to parse the schedule in getShedulerFromSettings and
     * to write it in onSave.
     */
    public final static Gson gson = new GsonBuilder().create();

    private final RecordSettings recordSettings;
    private final VBox view = new VBox(5);
    private final ObservableList<Scheduler> schedulerItems;
    private final SchedulerTableVBox tableView;

    public RecordSettingsPresenter(RecordSettings recordSettings) {
        this.recordSettings = recordSettings;

        Collection<Scheduler> schedulers = getShedulerFromSettings(this.recordSettings);

        this.schedulerItems = FXCollections.observableArrayList(schedulers);

        tableView = new SchedulerTableVBox(schedulerItems);
        // The table keeps 95% of the view's preferred width.
        tableView.prefWidthProperty().bind(view.prefWidthProperty().multiply(0.95));

        view.setPadding(new Insets(20));
        view.getChildren().addAll(tableView);
    }

    public static Collection<Scheduler> getShedulerFromSettings(RecordSettings recordSettings) {
        Collection<Scheduler> schedulers;
        try {
            String sheduleString = recordSettings.getSheduleJson();

            // A stored value of length 0 or 1 is not parsed. A legacy audio flag such as "1" in
            // the same slot therefore falls through to conversion instead of failing as JSON.
            if (sheduleString != null && sheduleString.length() > 1) {
                // The TypeToken keeps the generic element type, so Gson builds Scheduler objects
                // rather than maps.
                Type dataType = new TypeToken<List<Scheduler>>() {}.getType();
                schedulers = gson.fromJson(sheduleString, dataType);
            } else {
                schedulers = new ArrayList<>();

                Scheduler scheduler = new Scheduler();
                // The converted scheduler covers Monday only, at time 0.
                scheduler.getDays().clear();
                scheduler.getDays().add(Scheduler.Days.Monday);
                scheduler.setTime(0);

                // workaround for backward compatibility RecordMode
                if ("1".equals(recordSettings.getRecordSettingDeprecated(RecordSettings.RECORD_ALL_ENABLED_KEY_DEPRECATED))) { // for full record mode
                    scheduler.getServices().add(Scheduler.Services.Audio);
                    scheduler.getServices().add(Scheduler.Services.Video);
                    scheduler.getServices().add(Scheduler.Services.Messages);
                    scheduler.getServices().add(Scheduler.Services.Gps);
                    scheduler.getServices().add(Scheduler.Services.Indoor);
                } else { // for Advanced record mode
                    // Starts from an empty set, so only services whose old flag is exactly "1" are
                    // included.
                    scheduler.getServices().clear();
                    if ("1".equals(recordSettings.getRecordSettingDeprecated(RecordSettings.RECORD_AUDIO_ENABLED_KEY_DEPRECATED))) {
                        scheduler.getServices().add(Scheduler.Services.Audio);
                    }
                    if ("1".equals(recordSettings.getRecordSettingDeprecated(RecordSettings.RECORD_VIDEO_ENABLED_KEY_DEPRECATED))) {
                        scheduler.getServices().add(Scheduler.Services.Video);
                    }
                    if ("1".equals(recordSettings.getRecordSettingDeprecated(RecordSettings.RECORD_CHAT_ENABLED_KEY_DEPRECATED))) {
                        scheduler.getServices().add(Scheduler.Services.Messages);
                    }
                    if ("1".equals(recordSettings.getRecordSettingDeprecated(RecordSettings.RECORD_GPS_ENABLED_KEY_DEPRECATED))) {
                        scheduler.getServices().add(Scheduler.Services.Gps);
                    }
                    if ("1".equals(recordSettings.getRecordSettingDeprecated(RecordSettings.RECORD_INDOOR_ENABLED_KEY_DEPRECATED))) {
                        scheduler.getServices().add(Scheduler.Services.Indoor);
                    }
                }
                // A scheduler built from flags that are all off is stored but disabled.
                scheduler.setEnabled(scheduler.getServices().size()>0);
                schedulers.add(scheduler);

                // saving Scheduler to settings
                recordSettings.setRecordSheduleJson(gson.toJson(schedulers));
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON, yields an empty list. Nothing is written back
            // to the settings in that case.
            schedulers = new ArrayList();
        }
        return schedulers;
    }


    @Override
    public String getTitle() {
        return RecordPlugin.getResourceByName("title");
    }

    @Override
    public VBox getView() {
        return view;
    }

    @Override
    public void onInitialize() {}

    @Override
    public void onOpened() {}

    @Override
    public String onValidate() {
        return null;
    }

    @Override
    public boolean onSave() {
        // The rows currently held by the table are serialized as a JSON list, the same form that
        // getShedulerFromSettings parses.
        String s = gson.toJson(tableView.getItems());
        recordSettings.setRecordSheduleJson(s);
        return true;
    }

    @Override
    public void onCancel() {}

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
