/*
 * Builds a JavaFX dialog whose result converter turns the OK button into an ExportInfoRecord;
 * cancelling gives null. Each service checkbox carries its enum value as user data, so the
 * converter recovers the selected services without parsing labels. The two date pickers and time
 * fields become epoch milliseconds through millis.
 */
package norvivex.plugins.record.export;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.settings.Scheduler;

/**
 * The export dialog: which services, the time range (today 00:00 until now by default) and the
 * folder; OK gives the choices as an ExportInfoRecord.
 */
public class ExportDialogView extends Dialog<ExportDialogBuilder.ExportInfoRecord> {

    private final List<CheckBox> serviceBoxes = new ArrayList<>();
    private final DatePicker fromDate = new DatePicker(LocalDate.now());
    private final TextField fromTime = new TextField("00:00");
    private final DatePicker toDate = new DatePicker(LocalDate.now());
    /**
     * The current time cut to whole minutes plus one, so the default range reaches past now:
     * 14:37:42 becomes 14:38, shown without seconds.
     */
    private final TextField toTime = new TextField(LocalTime.now().withSecond(0).withNano(0).plusMinutes(1).toString());
    /**
     * Starts at the user's home folder; the browse button can replace it.
     */
    private final TextField folder = new TextField(System.getProperty("user.home"));

    public ExportDialogView(List<Scheduler.Services> services) {
        HBox serviceRow = new HBox(8);
        for (Scheduler.Services service : services) {
            CheckBox box = new CheckBox(RecordPlugin.getResourceByName(service.name()));
            // Every service starts selected, so pressing OK without changes exports all of them.
            box.setSelected(true);
            box.setUserData(service);
            serviceBoxes.add(box);
            serviceRow.getChildren().add(box);
        }
        Button browse = new Button("…");
        browse.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            File chosen = chooser.showDialog(getDialogPane().getScene().getWindow());
            // A cancelled chooser returns null and leaves the folder text unchanged.
            if (chosen != null) {
                folder.setText(chosen.getAbsolutePath());
            }
        });
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label(RecordPlugin.getResourceByName("export_services")), serviceRow);
        grid.addRow(1, new Label(RecordPlugin.getResourceByName("export_from")), new HBox(4, fromDate, fromTime));
        grid.addRow(2, new Label(RecordPlugin.getResourceByName("export_to")), new HBox(4, toDate, toTime));
        grid.addRow(3, new Label(RecordPlugin.getResourceByName("export_folder")), new HBox(4, folder, browse));
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Only OK builds a record, and it lists the services in the order they were passed in.
        setResultConverter(button -> button == ButtonType.OK ? new ExportDialogBuilder.ExportInfoRecord(
                serviceBoxes.stream().filter(CheckBox::isSelected).map(box -> (Scheduler.Services) box.getUserData()).toList(),
                millis(fromDate.getValue(), fromTime.getText()), millis(toDate.getValue(), toTime.getText()),
                folder.getText()) : null);
    }

    /**
     * Joins the date with a time such as 09:05 or 09:05:30, trimmed of spaces, in the system's
     * default zone; 00:00 gives local midnight of that day.
     */
    private static long millis(LocalDate date, String time) {
        return LocalDateTime.of(date, LocalTime.parse(time.trim())).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
