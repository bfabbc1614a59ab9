/*
 * Reads and writes the phone book as CSV through OpenCSV. read decodes the bytes, drops a leading
 * BOM, picks the separator from the first line and checks the header. It then turns each later row
 * into a VCard, which ImportedContacts accepts or rejects by row number. write produces the same
 * layout under the given titles, and withBom prepares that text for saving. A read result carries
 * either a Problem or the header titles and contacts.
 */
package norvivex.plugins.phone_book;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import norvivex.plugins.sip_bridge.model.VCard;

/**
 * The phone book as CSV: a header of the five column titles (category, description, name,
 * additional info, numbers), then one contact a row. Numbers are joined by ", ", each followed by
 * its type in brackets when it has one, e.g. "4711 (TETRA), +4930100".
 */
public final class CsvContacts {

    /** Why a file could not be read. */
    public enum Problem {
        NOT_A_CSV,
        TOO_FEW_COLUMNS
    }

    /**
     * Splits "4711 (TETRA)" into the value "4711" and the type "TETRA": a lazy prefix, optional
     * blanks, then a bracketed part without nested brackets at the very end.
     */
    private static final Pattern TYPED = Pattern.compile("(.*?)\\s*\\(([^()]*)\\)");
    private static final char SEPARATOR = ';';

    private final Problem problem;
    private final List<String> titles;
    private final ImportedContacts contacts;

    private CsvContacts(Problem problem, List<String> titles, ImportedContacts contacts) {
        this.problem = problem;
        this.titles = titles;
        this.contacts = contacts;
    }

    /** Reads a CSV file (UTF-8, with or without BOM; ';' or ',' separated). */
    public static CsvContacts read(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        String firstLine = text.lines().findFirst().orElse("");
        // Uses ';' when the first line has one or has no comma at all; only a first line with
        // commas and no ';' switches to ','. For example, "a,b,c,d,e" gives ',' and "a;b,c" gives
        // ';'.
        char separator = firstLine.indexOf(SEPARATOR) >= 0 || firstLine.indexOf(',') < 0 ? SEPARATOR : ',';
        List<String[]> rows;
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(text))
                .withCSVParser(new CSVParserBuilder().withSeparator(separator).build()).build()) {
            rows = reader.readAll();
        } catch (Exception broken) {
            // Any failure while reading counts as not a CSV, and the contacts are marked
            // unreadable.
            return new CsvContacts(Problem.NOT_A_CSV, List.of(), new ImportedContacts(false));
        }
        // An empty file or a blank first line is also treated as not a CSV.
        if (rows.isEmpty() || firstLine.isBlank()) {
            return new CsvContacts(Problem.NOT_A_CSV, List.of(), new ImportedContacts(false));
        }
        String[] header = rows.get(0);
        // The header needs at least five cells; extra columns are ignored in every row.
        if (header.length < 5) {
            return new CsvContacts(Problem.TOO_FEW_COLUMNS, List.of(), new ImportedContacts(false));
        }
        ImportedContacts imported = new ImportedContacts(true);
        for (int i = 1; i < rows.size(); i++) {
            String[] row = rows.get(i);
            // Rows of blank cells only are skipped silently and are not counted as rejections.
            if (Arrays.stream(row).allMatch(String::isBlank)) {
                continue;
            }
            if (row.length < 5) {
                // Positions count rows from 1 with the header as row 1, so the first data row is
                // position 2.
                imported.reject(i + 1, ImportedContacts.Reason.COLUMNS);
                continue;
            }
            // offer can still reject the contact as EMPTY when it has neither a name nor a number.
            imported.offer(i + 1, contact(row));
        }
        return new CsvContacts(null, Arrays.asList(header).subList(0, 5), imported);
    }

    private static VCard contact(String[] row) {
        VCard vc = new VCard();
        // The columns map in order to org, note, fn and title; blank cells become null and other
        // cells are trimmed.
        vc.org = blankToNull(row[0]);
        vc.note = blankToNull(row[1]);
        vc.fn = blankToNull(row[2]);
        vc.title = blankToNull(row[3]);
        // Each comma-separated piece becomes one Tel. "4711 (TETRA)" gives type TETRA and value
        // 4711, while a plain number gets an empty type.
        for (String number : row[4].split(",")) {
            if (number.isBlank()) {
                continue;
            }
            Matcher typed = TYPED.matcher(number.trim());
            vc.tels.add(typed.matches() ? new VCard.Tel(typed.group(2).trim(), typed.group(1))
                    : new VCard.Tel("", number.trim()));
        }
        return vc;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** The contacts as CSV under the given titles. */
    public static String write(List<VCard> contacts, List<String> titles) {
        StringWriter out = new StringWriter();
        try (ICSVWriter writer = new CSVWriterBuilder(out).withSeparator(SEPARATOR).build()) {
            // titles must hold at least five entries, and only the first five are written.
            writer.writeNext(titles.subList(0, 5).toArray(new String[0]));
            for (VCard vc : contacts) {
                List<String> numbers = new ArrayList<>();
                for (VCard.Tel tel : vc.tels) {
                    if (tel.value() != null && !tel.value().isBlank()) {
                        // Blank numbers are dropped. A typed number is written as "value (type)",
                        // the form that contact() parses back.
                        numbers.add(tel.type() != null && !tel.type().isBlank() ? tel.value() + " (" + tel.type() + ")" : tel.value());
                    }
                }
                writer.writeNext(new String[]{text(vc.org), text(vc.note), text(vc.fn), text(vc.title), String.join(", ", numbers)});
            }
        } catch (Exception never) {
            // Any exception while writing is rethrown unchecked.
            throw new IllegalStateException(never);
        }
        return out.toString();
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    /** The text as UTF-8 bytes behind a byte order mark, as spreadsheet programs expect. */
    public static byte[] withBom(String csv) {
        // read strips this mark again, so the output of write plus withBom reads back.
        return ("\uFEFF" + csv).getBytes(StandardCharsets.UTF_8);
    }

    public Problem problem() {
        return problem;
    }

    /**
     * True exactly when no Problem was found; titles and contacts are filled only then.
     */
    public boolean readable() {
        return problem == null;
    }

    public ImportedContacts contacts() {
        return contacts;
    }

    /** The header's first five cells. */
    public List<String> titles() {
        return titles;
    }
}
