package delphiC3i;

/**
 * A Delphi C3I injector family, known by its family name.
 */
public class InjectorC3I {

    private final String P_FAM_NAME;

    public InjectorC3I(String P_FAM_NAME) {
        this.P_FAM_NAME = P_FAM_NAME;
    }

    public String getP_FAM_NAME() {
        return P_FAM_NAME;
    }
}
