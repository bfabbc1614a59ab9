/*
 * Runs a modal progress dialog that exports the journal entries matching a restriction to a
 * semicolon-separated CSV file. start loads the dialog from FXML with this object as controller,
 * creates the file and writes the header, then asks the server for the matching record count. The
 * count callback requests data page 1. Each page callback writes its rows and requests the next
 * page until a page returns fewer than 100 rows, then closes the writer. recordsCount holds the
 * server count and also works as the cancel flag: closing the window sets it to -1. UI changes are
 * posted with Platform.runLater.
 */
package norvivex.plugins.journal.export;

import com.google.gson.Gson;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import norvivex.Globals;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.dc.window.WindowController;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.journal.JournalPlugin;
import norvivex.plugins.journal.entry.JournalEntry;

public class JournalExportWindowController
{
	@FXML
	private VBox mOverlay;
	@FXML
	private Label mProgress;
	@FXML
	private ImageView progressIcon;
	
	private final File exportFile;
	private ICSVWriter exportFileWriter;
	/**
	 * The token is captured once at construction and reused for the count request and every page
	 * request.
	 */
	private final String connectionToken = ConnectionPlugin.getConnectionService().getToken();
	private int recordsCount = 0;
	private String filter;
	private final HashMap<Integer, Field> csvFieldMap = new HashMap<>();
	private final HashMap<String, Field> issueFieldMap = new HashMap<>();

	public JournalExportWindowController(File fileOutput, Restriction<JournalEntry> restriction) {
		exportFile = fileOutput;

		try {
			// The restriction is serialized to JSON and then URL-encoded as UTF-8, so it can be
			// appended to a request query string.
			filter = URLEncoder.encode(RestrictionUtil.getJson(restriction), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Only an encoded filter longer than two characters is sent, as a "&filters=..." fragment.
		// Otherwise the filter becomes the empty string and no filter parameter is added.
		if (filter.length() > 2) {
			filter = "&filters=" + filter;
		} else {
			filter = "";
		}
	}

	public void start() {
		Stage dialog = new Stage();
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setIconified(false);
		dialog.setMaximized(false);
		dialog.setMaximized(false);
		dialog.resizableProperty().setValue(Boolean.FALSE);
		dialog.getIcons().add(new Image(getClass().getResource("/img/ic_launcher.png").toString()));
		dialog.setTitle(Globals.mBundle.getString("export_download_title"));

		// The dialog is owned by the journal plugin's window when one is registered, and otherwise
		// by the main application stage.
		final WindowController windowById = Globals.WINDOWS_MANAGER.getWindowById(JournalPlugin.class.getName());
		Window window;
		if ( windowById != null ) {
			window = windowById.getWindow();
		} else {
			window = Globals.APP.getStage();
		}
		dialog.initOwner(window);

		AnchorPane anchorPane = new AnchorPane();
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/fxml/JournalExportProgress.fxml"));
		fxmlLoader.setRoot(anchorPane);
		// Making this instance the controller is what fills mOverlay, mProgress and progressIcon
		// from the FXML.
		fxmlLoader.setController(this);
		fxmlLoader.setResources(Globals.mBundle);
		try {
			fxmlLoader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		try {
			// createNewFile does nothing when the file already exists, and FileWriter then
			// truncates it. The header's ten columns match the field order of each record built in
			// receivedRecords.
			exportFile.createNewFile();
			exportFileWriter = new CSVWriterBuilder(new FileWriter(exportFile)).withSeparator(';').build();

			final String[] header = new String[] { "ID", "CREATED", "UPDATED","SERVER_ID",
					"TYPE", "SUBTYPE", "USER_ID", "IS READ", "EXTENDED DATA", "COMMENTS" };
			exportFileWriter.writeNext(header);
		} catch (IOException e) {
			// On an I/O failure the user is notified and start returns before the dialog is shown
			// or any request is sent.
			Globals.NOTIFICATION_MANAGER
					.error(String.format(Globals.mBundle.getString("export_download_error"), "\n" + e.getMessage()));
			return;
		}

		Scene dialogScene = new Scene(anchorPane, 320, 100);
		dialog.setScene(dialogScene);
		dialog.show();

		// a negative count marks the export as cancelled
		dialog.setOnCloseRequest((WindowEvent event) -> recordsCount = -1);

		final String host = ConnectionUtil.getHostWithProtocol();
		final int port = ConnectionUtil.getPort();
		GetJournalExportDataCountRequest request = new GetJournalExportDataCountRequest(host, port,
				connectionToken, filter);
		// A successful count continues the chain in receivedRecordsCount. Any failure code goes to
		// receivedError, which stops the chain.
		request.setSuccessCallback(data -> receivedRecordsCount(data, filter));
		request.setFailureCallback(this::receivedError);
		request.execute();

		// Shows the overlay with the start message and the initial progress icon.
		Platform.runLater(() -> {
			mOverlay.setVisible(true);
			mProgress.setText(Globals.getLocalisedString("export_download_start"));
			mProgress.setOpaqueInsets(new Insets(0.0, 0.0, 20.0, 0.0));

			progressIcon.setRotate(0);
			progressIcon.setImage(new Image("img/ic_progress.png"));
		});
	}

	private void receivedError(Integer errcode) {
		try {
			// The writer is closed, but the file is only marked for deletion when the JVM exits,
			// not removed now.
			if (exportFile != null) exportFileWriter.close();
			if (exportFile != null) exportFile.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Globals.NOTIFICATION_MANAGER
				.error(String.format(Globals.mBundle.getString("export_download_error"), errcode));
	}

	private void receivedRecordsCount(Integer rowCount, String filter) {
		// A cancel that arrives before the count keeps the -1 flag instead of being overwritten.
		// Page 1 is still requested, and the cancel takes effect in receivedRecords.
		if (recordsCount >= 0) recordsCount = rowCount;

		Platform.runLater(() -> {
			progressIcon.setRotate(0);
			progressIcon.setImage(new Image("img/ic_progress.png"));
		});

		final String host = ConnectionUtil.getHostWithProtocol();
		final int port = ConnectionUtil.getPort();
		GetJournalExportDataRequest request = new GetJournalExportDataRequest(host, port,
				connectionToken, filter, 1);
		request.setSuccessCallback(data -> receivedRecords(data, filter, 1));
		request.setFailureCallback(this::receivedError);
		request.execute();
	}

	/**
	 * Pages are numbered from 1. Each call handles one page and schedules at most one follow-up
	 * request.
	 */
	private void receivedRecords(List<JournalEntry> journalRecs, String filter, Integer page) {
		// On cancellation the writer is closed, the partial file is deleted at once and no further
		// page is requested.
		if (recordsCount < 0) {
			try {
				exportFileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (exportFile != null) exportFile.delete();
			Globals.NOTIFICATION_MANAGER.error(Globals.getLocalisedString("export_download_cancelled"));
			return;
		}

		// Rotation is page / (recordsCount / 100) * 360, with the divisor computed in integer
		// arithmetic. For example, 1000 records gives a divisor of 10, so page 3 turns the icon
		// 0.3 × 360 = 108 degrees.
		Platform.runLater(() -> progressIcon.setRotate((double)page / (recordsCount / 100) * 360.0));

		List<String[]> records = new ArrayList<>();

		// Each entry becomes one row in header order. Both timestamps are rendered as RFC strings
		// through TimeUtils, and the comments list is serialized to JSON with Gson.
		journalRecs.forEach(row -> {
			final String[] record = new String[] {
					"" + row.getId(),
					"" + TimeUtils.toRfcString(TimeUtils.getTimeMillis(row.getCreateDateTime())),
					"" + TimeUtils.toRfcString(TimeUtils.getTimeMillis(row.getUpdateDateTime())),
					"" + row.getServerId(),
					"" + row.getType(),
					"" + row.getSubtype(),
					"" + row.getUserId(),
					"" + row.isRead(),
					"" + row.getData(),
					"" + new Gson().toJson(row.getComments())
			};
			records.add(record);
		});

		// The page's rows are appended after everything written for earlier pages.
		exportFileWriter.writeAll(records);

		// a full page means more records may follow
		if (journalRecs.size() >= 100) {
			final String host = ConnectionUtil.getHostWithProtocol();
			final int port = ConnectionUtil.getPort();
			GetJournalExportDataRequest request = new GetJournalExportDataRequest(host, port,
					connectionToken, filter, page + 1);
			request.setSuccessCallback(data -> receivedRecords(data, filter, page + 1));
			request.setFailureCallback(this::receivedError);
			request.execute();
		} else {
			try {
				// Closing flushes the remaining buffered rows to the file.
				exportFileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Platform.runLater(() -> {
				progressIcon.setRotate(0);
				progressIcon.setImage(new Image("img/ic_done.png"));
				// The completion text reports the count returned by the server, not the number of
				// rows written.
				mProgress.setText(String.format(Globals.getLocalisedString("export_download_complete"), recordsCount));
			});
		}
	}
}
