package norvivex.dc.core;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures JVM diagnostics from the {@code tLogDir} system property.
 *
 * <p>Heap dump on {@link OutOfMemoryError} is turned on programmatically here, with the dump
 * directory taken from {@code tLogDir}.</p>
 *
 * <p><strong>Retention.</strong> Only the {@value #MAX_RETAINED_DUMPS} most recent dumps are kept.</p>
 */
public final class JvmDiagnostics {
    private static final Logger logger = LoggerFactory.getLogger(JvmDiagnostics.class.getName());

    private static final String HEAP_DUMP_PATH_OPTION = "HeapDumpPath";
    private static final String HEAP_DUMP_ON_OOM_OPTION = "HeapDumpOnOutOfMemoryError";
    private static final String HPROF_SUFFIX = ".hprof";

    /**
     * Maximum number of heap dumps kept in the dump directory. Older dumps are deleted before the path
     * is configured.
     */
    static final int MAX_RETAINED_DUMPS = 2;

    private JvmDiagnostics() {
    }

    /**
     * Reads the dump directory from the {@code tLogDir} system property and enables the heap dump on
     * OutOfMemoryError towards it.
     *
     * @return the configured dump directory, or {@code null} if heap dumps could not be enabled (the
     *         reason is logged at {@code WARN} in that case)
     */
    public static String configureHeapDumps() {
        // tLogDir is read as a JVM system property. A missing property arrives as null and is
        // handled there.
        return configureHeapDumps(System.getProperty("tLogDir"));
    }

    /**
     * Enables the heap dump on OutOfMemoryError towards {@code dumpDirectory}, creating it if needed.
     * No-op (returns {@code null}) if the directory is unset or cannot be prepared - the dump then
     * still falls back to the JVM default location.
     *
     * @param dumpDirectory the directory to dump the heap into (typically the log directory)
     * @return the configured dump directory, or {@code null} if heap dumps could not be enabled
     */
    static String configureHeapDumps(String dumpDirectory) {
        if (dumpDirectory == null || dumpDirectory.trim().isEmpty()) {
            logger.warn("Heap dump directory is not configured (tLogDir unset) - an OOM dump "
                    + "would fall back to the process working directory, which is not writable in the "
                    + "packaged client");
            return null;
        }
        try {
            File dump = new File(dumpDirectory);
            // Succeeds when the directory already exists. A path naming an existing regular file
            // throws and ends in the catch below.
            Files.createDirectories(dump.toPath());
            // An existing directory may still be read-only, so writability is checked after
            // creation.
            if (!dump.canWrite()) {
                logger.warn("Heap dump directory {} is not writable - leaving HeapDumpPath at its default",
                        dump);
                return null;
            }
            // Drop stale dumps before enabling new ones.
            pruneOldDumps(dump);
            HotSpotDiagnosticMXBean diagnostic =
                    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            if (diagnostic == null) {
                logger.warn("HotSpotDiagnosticMXBean unavailable - HeapDumpPath left at its default");
                return null;
            }
            // The flag is set before the path. If setting the path then throws, the flag stays on
            // and null is returned.
            diagnostic.setVMOption(HEAP_DUMP_ON_OOM_OPTION, "true");
            // The path is made absolute now, so a relative tLogDir is resolved against the current
            // working directory at startup.
            diagnostic.setVMOption(HEAP_DUMP_PATH_OPTION, dump.getAbsolutePath());
            logger.warn("Heap dumps on OutOfMemoryError enabled; dumps will be written to {}",
                    dump.getAbsolutePath());
            return dump.getAbsolutePath();
        } catch (Throwable e) {
            // Any failure leaves the JVM default dump path in place.
            logger.warn("Could not configure the heap dump path in " + dumpDirectory
                    + " - an OOM dump may not be written", e);
            return null;
        }
    }

    /**
     * Deletes all but the {@value #MAX_RETAINED_DUMPS} most recent {@code *.hprof} files in
     * {@code dumpDirectory}.
     */
    static void pruneOldDumps(File dumpDirectory) {
        File[] dumps = dumpDirectory.listFiles((dir, name) -> name.endsWith(HPROF_SUFFIX));
        // listFiles returns null if the directory cannot be listed. With two or fewer dumps
        // nothing is deleted.
        if (dumps == null || dumps.length <= MAX_RETAINED_DUMPS) {
            return;
        }
        // List.of is immutable and cannot be sorted in place, hence the copy.
        List<File> sorted = new ArrayList<>(List.of(dumps));
        // Newest first. For dumps aged 1h, 2h, 3h and 4h, the 1h and 2h files are kept and the
        // other two deleted.
        sorted.sort(Comparator.comparingLong(File::lastModified).reversed());
        for (File obsolete : sorted.subList(MAX_RETAINED_DUMPS, sorted.size())) {
            try {
                Path path = obsolete.toPath();
                // A file that vanished since listing is ignored. An IO error skips only that file.
                Files.deleteIfExists(path);
                logger.warn("Removed old heap dump {}", path);
            } catch (IOException e) {
                logger.warn("Could not remove old heap dump " + obsolete, e);
            }
        }
    }
}
