package delphiC3i;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The catalog of Delphi C3I injector families. Its entries are the maker's data, which the
 * project does not hold: the family names are read, one a line, from ./data/c3i.txt the first time
 * the catalog is used (a line starting with # is skipped). Without the file the catalog is empty and
 * lookups find nothing.
 */
public class C3I {

    public static final ArrayList<InjectorC3I> injectors = read(Paths.get("data", "c3i.txt"));

    private static ArrayList<InjectorC3I> read(Path file) {
        ArrayList<InjectorC3I> families = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    families.add(new InjectorC3I(line.trim()));
                }
            }
        } catch (IOException e) {
            // No file: no families.
        }
        return families;
    }

    /** The family whose name equals the given name, ignoring case, or null. */
    public static InjectorC3I findByName(String injectorName) {
        for (InjectorC3I injector : injectors) {
            if (injector.getP_FAM_NAME().equalsIgnoreCase(injectorName)) {
                return injector;
            }
        }
        return null;
    }
}
