package delphiC3i;

import java.util.ArrayList;

/**
 * The catalog of Delphi C3I injector families. Its entries are the maker's data, which the
 * project does not hold, so the catalog starts empty and lookups find nothing.
 */
public class C3I {

    public static final ArrayList<InjectorC3I> injectors = new ArrayList<>();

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
