import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The host's part: fills the host platform stand-in's store from a data file
 * and runs the job named on the command line, printing what it returned.
 * Usage: Example JOB [DATA_FILE] (default example/data.json).
 */
public class Example {

    private static final Map<String, Supplier<Object>> JOBS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !JOBS.containsKey(args[0])) {
            System.out.println("jobs: " + String.join(", ", JOBS.keySet()));
            return;
        }
        System.out.println(JOBS.get(args[0]).get());
    }
}
