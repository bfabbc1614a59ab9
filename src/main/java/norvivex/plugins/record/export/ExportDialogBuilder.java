/*
 * Shows a modal export dialog for the given services and, if the dialog yields an
 * ExportInfoRecord, passes that record to ExportProcessor to run the export. The dialog is given
 * the application theme and launcher icon before showAndWait blocks until it closes.
 * ExportInfoRecord carries the chosen services, time range and target folder from the dialog to
 * the processor.
 */
package norvivex.plugins.record.export;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import norvivex.Globals;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.settings.Scheduler;
import norvivex.plugins.record.settings.SchedulerTableVBox;

public class ExportDialogBuilder {

    public static void buildExportDialog(Scheduler.Services[] services) {
        // Create the custom dialog.
        ExportDialogView exportDialogView = new ExportDialogView(Arrays.asList(services));
        exportDialogView.setTitle(RecordPlugin.getResourceByName("export"));

        exportDialogView.getDialogPane();
        exportDialogView.getDialogPane().getStylesheets().add(Globals.class.getResource("/css/NorvivexTheme.css").toExternalForm());
        exportDialogView.initModality(Modality.APPLICATION_MODAL);

        // The dialog's window is reached through its pane's scene so that the launcher icon can be
        // set on the Stage.
        Stage stage = (Stage) exportDialogView.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(SchedulerTableVBox.class.getResource("/img/ic_launcher.png").toString()));

        stage.toFront();

        Optional<ExportInfoRecord> result = exportDialogView.showAndWait();

        // The export runs only when the dialog produced a record; closing or cancelling yields an
        // empty Optional and nothing happens.
        result.ifPresent(edited -> doExportData(result.get()));
    }

    private static void doExportData(ExportInfoRecord exportInfoRecord) {
        new ExportProcessor(exportInfoRecord).doExport();
    }

    /**
     * Plain mutable holder with public fields, filled by the dialog and read by ExportProcessor.
     */
    public static class ExportInfoRecord{
        public List<Scheduler.Services> services;
        public long timeFrom;
        public long timeTo;
        public String pathFolder;
        public ExportInfoRecord(List<Scheduler.Services> services, long timeFrom, long timeTo, String pathFolder) {
            this.services = services;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
            this.pathFolder = pathFolder;
        }
    }
}
