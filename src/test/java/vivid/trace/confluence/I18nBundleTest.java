package vivid.trace.confluence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class I18nBundleTest {
    @Test
    public void everyKeyTheCodeNamesIsInTheBundle() throws IOException {
        final Properties bundle = new Properties();
        bundle.load(getClass().getResourceAsStream("/vivid-trace-confluence-addon.properties"));

        final Pattern key = Pattern.compile("\"(vivid\\.trace\\.[a-z0-9.-]+[a-z0-9])\"");
        final Set<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main"))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                if (file.toString().endsWith(".java") || file.toString().endsWith(".vm")) {
                    final Matcher m = key.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                    while (m.find()) {
                        if (!bundle.containsKey(m.group(1))) {
                            missing.add(m.group(1));
                        }
                    }
                }
            }
        }
        assertEquals(new TreeSet<String>(), missing);
    }
}
