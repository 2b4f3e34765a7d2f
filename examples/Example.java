/*
 * Runs the library as a caller would: it loads the application properties, logs one message,
 * prints the last line of the events file, expands a substitution variable, shows a refused URL
 * and converts an XSD date time.
 */
import com.norritec.shared.common.URIHelper;
import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.AggregatingLogger;
import com.norritec.shared.logging.Level;
import com.oracle.ouaf.datetime.XsdDateTimeFormatter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.List;

/**
 * Uses the built library as a caller would; run it from the project's root as the README says.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ApplicationProperties.initialize();

        AggregatingLogger.logBasicMessage(Level.INFO, "Example started", null);
        // readAllLines loads the whole file and get(size - 1) picks its last line; an empty file
        // makes get throw IndexOutOfBoundsException.
        List<String> events = Files.readAllLines(Paths.get("target/example/events.json"));
        System.out.println("JSON event:  " + events.get(events.size() - 1));

        System.out.println("Expanded:    " + URIHelper.getExpandedAndValidatedValue("@REPORTS@/daily"));
        try {
            URIHelper.expandAndValidate("http://elsewhere.test/reports");
        } catch (URIHelper.URIHelperException e) {
            System.out.println("Refused:     " + e.getMessage());
        }

        System.out.println("OUAF time:   "
                + XsdDateTimeFormatter.convertXsdDatetimetoOuaf("2024-07-01T10:15:30+02:00", ZoneId.of("UTC"), ZoneId.of("Europe/Paris")));
    }
}
