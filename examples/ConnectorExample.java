import com.vmware.stellar.db.PostgresConnector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Opens a PostgresConnector from the properties file given as the argument and executes each line
 * of standard input. A line is a statement, optionally followed by its ? arguments, all separated
 * by " | "; whole-number arguments are passed as numbers, the others as text.
 */
public class ConnectorExample {

    public static void main(String[] args) throws Exception {
        PostgresConnector connector = new PostgresConnector(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank()) {
                continue;
            }
            String[] parts = line.split(" \\| ");
            Object[] posArgs = Arrays.stream(parts, 1, parts.length)
                    .map(a -> a.matches("-?\\d+") ? (Object) Long.valueOf(a) : a).toArray();
            try {
                System.out.println("rows: " + connector.execute(parts[0], posArgs));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        connector.close();
    }
}
