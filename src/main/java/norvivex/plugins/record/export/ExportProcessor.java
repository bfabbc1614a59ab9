/*
 * Carries out an export chosen in the dialog. For each selected service it asks that service for
 * the rows in the time range and writes them as semicolon-separated CSV; for audio it also writes
 * each sample's bytes to a file of its own. One range restriction serves all three queries. An
 * IOException ends the whole export and leaves what was already written; it is logged and shown as
 * a notification.
 */
package norvivex.plugins.record.export;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.operation.BetweenOperation;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.datastorage.positions.PositionHistory;
import norvivex.plugins.record.restriction.RecordCondition;
import norvivex.plugins.record.view.RecordColumns;

/**
 * Writes the recorded data of the chosen services and time range into the folder: audio.csv with
 * one stored packet file per sample (audio_<id>.bin, the packets as the player reads them,
 * each after its 4-byte length), messages.csv and positions.csv.
 */
public class ExportProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ExportProcessor.class.getName());

    private final ExportDialogBuilder.ExportInfoRecord exportInfoRecord;

    public ExportProcessor(ExportDialogBuilder.ExportInfoRecord exportInfoRecord) {
        this.exportInfoRecord = exportInfoRecord;
    }

    public void doExport() {
        RecordPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
        // pathFolder comes from the dialog's text field and may name a folder that does not exist
        // yet. createDirectories makes it and its parents, and does nothing if it already exists.
        Path folder = Path.of(exportInfoRecord.pathFolder);
        try {
            Files.createDirectories(folder);
            // Services run in the chosen order, one CSV file each; a second export into the same
            // folder overwrites files with the same names.
            for (var service : exportInfoRecord.services) {
                switch (service) {
                    case Audio -> {
                        List<AudioSampleInfo> samples = plugin.getAudioSampleInfoService().get(range());
                        // Try-with-resources closes the writer even when a later write fails,
                        // flushing the rows written so far.
                        try (ICSVWriter csv = csv(folder.resolve("audio.csv"))) {
                            csv.writeNext(new String[]{"ID", "START", "CHANNEL", "DURATION_MS", "FILE"});
                            for (AudioSampleInfo sample : samples) {
                                String file = "audio_" + sample.getId() + ".bin";
                                // The bytes are written as stored, so every packet in the file
                                // keeps its 4-byte length prefix; the CSV row names the file so
                                // the two can be matched.
                                Files.write(folder.resolve(file), sample.getAudio());
                                csv.writeNext(new String[]{String.valueOf(sample.getId()), RecordColumns.dateTime(sample.getStartTimestamp()),
                                        RecordColumns.channelName(sample.getToChannelId()), String.valueOf(sample.getDuration()), file});
                            }
                        }
                    }
                    case Messages -> {
                        List<MessageHistory> messages = plugin.getMessageHistoryService().get(range());
                        try (ICSVWriter csv = csv(folder.resolve("messages.csv"))) {
                            csv.writeNext(new String[]{"DATE", "FROM", "TO", "MESSAGE"});
                            for (MessageHistory m : messages) {
                                csv.writeNext(new String[]{RecordColumns.dateTime(m.getDate()), RecordColumns.userName(m.getSource()),
                                        m.getTargetType() == 1 ? RecordColumns.channelName(m.getTarget()) : RecordColumns.userName(m.getTarget()),
                                        m.getMessage()});
                            }
                        }
                    }
                    case Gps -> {
                        List<PositionHistory> positions = plugin.getPositionHistoryService().get(range());
                        try (ICSVWriter csv = csv(folder.resolve("positions.csv"))) {
                            csv.writeNext(new String[]{"DATE", "USER", "LATITUDE", "LONGITUDE"});
                            for (PositionHistory p : positions) {
                                csv.writeNext(new String[]{RecordColumns.dateTime(p.getDate()), RecordColumns.userName(p.getUserId()),
                                        String.valueOf(p.getLatitude()), String.valueOf(p.getLongitude())});
                            }
                        }
                    }
                    default -> {
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Export to {} failed: {}", folder, e.getMessage());
            Globals.NOTIFICATION_MANAGER.error(e);
        }
    }

    /** The chosen time range as the repositories read it (no count: every row in it). */
    private <T> Restriction<T> range() {
        // Uses the code and BetweenOperation that the repositories switch on, with the two bounds
        // as RFC strings made from the record's epoch milliseconds. The generic type lets one
        // method build the restriction for the audio, message and position queries.
        return new DefaultRestriction<>(List.of(new RecordCondition<>("startTimestamp", new BetweenOperation(),
                List.of(TimeUtils.toRfcString(exportInfoRecord.timeFrom), TimeUtils.toRfcString(exportInfoRecord.timeTo)), item -> true)),
                LogicType.AND);
    }

    private static ICSVWriter csv(Path file) throws IOException {
        Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
        // Semicolons separate the fields, and the file is written in UTF-8.
        return new CSVWriterBuilder(writer).withSeparator(';').build();
    }
}
