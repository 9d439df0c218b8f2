/*
 * Builds, once at class load, a shared observable catalog of injector opening types and answers
 * lookups against it. Each entry pairs a numeric openTypeId with a display name, a brand string, a
 * power value, the nId and nType codes and an optional extra value. Some display names come from
 * the "locale" resource bundle. findByInjector filters the catalog by brand and power. Each static
 * getter scans the catalog by openTypeId and returns a field of the first match, or a default when
 * none matches. Because catalog is public and static, entries that other code adds are seen by
 * every lookup.
 */
package app.injection;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.slf4j.LoggerFactory;

import calleVik.FrCalleVik;

public class OpenType {


    static {
        LoggerFactory.getLogger(OpenType.class);
    }

    /**
     * The observable wrapper around an ArrayList lets bound UI components receive add and remove
     * events. Insertion order decides which entry a lookup finds first.
     */
    public static ObservableList<OpenType> catalog = ObservableCollections.observableListHelper(new ArrayList<OpenType>()).getObservableList();

    static {
        //CRIN
        catalog.add(new OpenType(1, 21, 1, "CRIN 1", "BOSCH", 24));
        // The openTypeId values given in this block are all distinct, so each id lookup reaches
        // exactly one of these entries.
        catalog.add(new OpenType(1, 21, 3116, "CRIN 1-16", "BOSCH", 24));
        catalog.add(new OpenType(1, 21, 3318, "CRIN 3-18", "BOSCH", 24));
        catalog.add(new OpenType(1, 21, 2, "CRIN 2", "BOSCH", 24));
        catalog.add(new OpenType(1, 21, 3216, "CRIN 2-16", "BOSCH", 24));
        catalog.add(new OpenType(1, 21, 3, "CRIN 3", "BOSCH", 24));
        catalog.add(new OpenType(1, 21, 3320, "CRIN 3-20", "BOSCH", 24));
        catalog.add(new OpenType(1, 21, 3322, "CRIN 3-22", "BOSCH", 24));
        catalog.add(new OpenType(1, 21, 3325, "CRIN 3-25", "BOSCH", 24));

        //CRIN
        catalog.add(new OpenType(1, 50, 5050, "CRIN 4-20", "BOSCH", 24, 500));
        // These eight entries use the private constructor and carry extra values 500 to 507. All
        // other entries have a null extra.
        catalog.add(new OpenType(1, 51, 5051, "CRIN 4-21", "BOSCH", 24, 501));
        catalog.add(new OpenType(1, 52, 5052, "CRIN 4-22", "BOSCH", 24, 502));
        catalog.add(new OpenType(1, 53, 5053, "CRIN 4-23", "BOSCH", 24, 503));
        catalog.add(new OpenType(1, 54, 5054, "CRIN 4-24", "BOSCH", 24, 504));
        catalog.add(new OpenType(1, 55, 5055, "CRIN 4-25", "BOSCH", 24, 505));
        catalog.add(new OpenType(1, 56, 5056, "CRIN 4-26", "BOSCH", 24, 506));
        catalog.add(new OpenType(1, 57, 5057, "CRIN 4-27", "BOSCH", 24, 507));

        //CRI
        catalog.add(new OpenType(1, 1, 10, "CRI 1", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 11, "CRI 1.3", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 1014, "CRI 1.4", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 1114, "CRI 1-14", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 1116, "CRI 1-16", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 12, "CRI 2.0", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 13, "CRI 2.1", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 1214, "CRI 2-14", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 14, "CRI 2-16", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 15, "CRI 2.2", "BOSCH", 12));
        catalog.add(new OpenType(1, 2, 16, "CRI 2-16 M2", "BOSCH", 12));
        catalog.add(new OpenType(1, 3, 17, "CRI 2-18", "BOSCH", 12));
        catalog.add(new OpenType(1, 3, 18, "CRI 2-20", "BOSCH", 12));
        catalog.add(new OpenType(1, 1, 1025, "CRI 2.5", "BOSCH", 12));

        // Entries with power 1 are what findByInjector matches when asked for a power above 24.
        catalog.add(new OpenType(21, 101, 30, "CRI 3-16", "BOSCH", 1));
        catalog.add(new OpenType(21, 102, 31, "CRI 3-18", "BOSCH", 1));
        catalog.add(new OpenType(21, 103, 32, "CRI 3-20", "BOSCH", 1));

        //DENSO
        catalog.add(new OpenType(2, 61, 40, ResourceBundle.getBundle("locale").getString("АВТООПРЕДЕЛЕНИЕ"), "DENSO", 12));
        // A missing "locale" bundle or key throws during class initialization, which makes
        // OpenType unusable. The 12 and 24 power variants share names and differ only by id.
        catalog.add(new OpenType(2, 61, 41, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ МЕНЬШЕ 1 ОМА"), "DENSO", 12));
        catalog.add(new OpenType(2, 62, 42, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ ОТ 1 ДО 1,5 ОМА"), "DENSO", 12));
        catalog.add(new OpenType(2, 63, 43, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ ОТ 1,5 ДО 2,5 ОМА"), "DENSO", 12));
        catalog.add(new OpenType(2, 64, 44, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ БОЛЬШЕ 2,5 ОМА"), "DENSO", 12));
        catalog.add(new OpenType(2, 61, 45, ResourceBundle.getBundle("locale").getString("АВТООПРЕДЕЛЕНИЕ"), "DENSO", 24));
        catalog.add(new OpenType(2, 61, 46, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ МЕНЬШЕ 1 ОМА"), "DENSO", 24));
        catalog.add(new OpenType(2, 61, 47, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ ОТ 1 ДО 1,5 ОМА"), "DENSO", 24));
        catalog.add(new OpenType(2, 61, 48, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ ОТ 1,5 ДО 2,5 ОМА"), "DENSO", 24));
        catalog.add(new OpenType(2, 61, 49, ResourceBundle.getBundle("locale").getString("СОПРОТИВЛЕНИЕ БОЛЬШЕ 2,5 ОМА"), "DENSO", 24));
        catalog.add(new OpenType(23, 141, 70, ResourceBundle.getBundle("locale").getString("АВТООПРЕДЕЛЕНИЕ"), "DENSO", 1));
        catalog.add(new OpenType(23, 142, 71, "PIEZO 2", "DENSO", 1));

        //DELPHI
        String lanRefAuto = "АВТООПРЕДЕЛЕНИЕ";
        String lanRefLow = "НИЗКООМНЫЕ";
        String lanRefHigh = "ВЫСОКОООМНЫЕ";
        // The same three keys serve both power variants. Each call fetches the bundle again by
        // name.
        catalog.add(new OpenType(3, 81, 50, ResourceBundle.getBundle("locale").getString(lanRefAuto), "DELPHI", 12));
        catalog.add(new OpenType(3, 81, 51, ResourceBundle.getBundle("locale").getString(lanRefLow), "DELPHI", 12));
        catalog.add(new OpenType(3, 81, 52, ResourceBundle.getBundle("locale").getString(lanRefHigh), "DELPHI", 12));
        catalog.add(new OpenType(3, 81, 55, ResourceBundle.getBundle("locale").getString(lanRefAuto), "DELPHI", 24));
        catalog.add(new OpenType(3, 81, 56, ResourceBundle.getBundle("locale").getString(lanRefLow), "DELPHI", 24));
        catalog.add(new OpenType(3, 81, 57, ResourceBundle.getBundle("locale").getString(lanRefHigh), "DELPHI", 24));


        //DELPHI
        catalog.add(new OpenType(24, 161, 65, ResourceBundle.getBundle("locale").getString(lanRefAuto), "DELPHI", 1));

        //SIEMENS
        catalog.add(new OpenType(22, 121, 60, ResourceBundle.getBundle("locale").getString("АВТООПРЕДЕЛЕНИЕ"), "SIEMENS", 1));
        catalog.add(new OpenType(22, 122, 61, "VDO 1", "SIEMENS", 1));
        catalog.add(new OpenType(22, 123, 63, "VDO 2", "SIEMENS", 1));


        ArrayList<FrCalleVik.InjectorProfile> localProfiles = new ArrayList<>();
        FrCalleVik.loadProfiles(localProfiles);
    }

    /**
     * Returned by getNId, and unboxed there to int.
     */
    private final Integer nId;
    private final Integer nType;
    public final String openTypeName;
    public final Integer openTypeId;
    /**
     * Compared with equals in findByInjector, so matching is exact and case-sensitive.
     */
    public String injectorType;
    /**
     * The catalog uses 12, 24 or 1. findByInjector maps any requested power above 24 onto the 1
     * entries.
     */
    public final Integer injectorPower;
    /**
     * Null for every entry built with the public constructor.
     */
    private final Integer extra;
    /**
     * Null unless set by other code. When set, findByInjector can match this entry through the
     * profile type instead of through power.
     */
    public FrCalleVik.InjectorProfile injectorProfile = null;


    public OpenType(Integer nId, Integer nType, Integer openTypeId, String openTypeName, String injectorType, Integer injectorPower) {
        this.nId = nId;
        this.nType = nType;
        this.injectorType = injectorType;
        this.injectorPower = injectorPower;
        this.openTypeName = openTypeName;
        this.openTypeId = openTypeId;
        this.extra = null;
    }

    /**
     * Private, so only the catalog block above can create entries with a non-null extra.
     */
    private OpenType(Integer nId, Integer nType, Integer openTypeId, String openTypeName, String injectorType, Integer injectorPower, Integer extra) {
        this.nId = nId;
        this.nType = nType;
        this.injectorType = injectorType;
        this.injectorPower = injectorPower;
        this.openTypeName = openTypeName;
        this.openTypeId = openTypeId;
        this.extra = extra;
    }


    public static ArrayList<OpenType> findByInjector(String injectorType, Integer injectorPower) {
        ArrayList<OpenType> matchingOpenTypes = new ArrayList<>();
        // A profile type of 2 is wanted for powers above 70, and 1 otherwise. A null injectorPower
        // fails here on unboxing.
        int profileTypeSupported = 1;
        if (injectorPower > 70) {
            profileTypeSupported = 2;
        }
        for (OpenType openType : catalog) {
            if (openType.injectorType.equals(injectorType)) {
                // An entry matches if its brand matches and either its power equals the requested
                // power, with values above 24 mapped to 1, or its profile type is the one chosen
                // above. For ("BOSCH", 24) that gives every CRIN entry. For ("BOSCH", 100) it
                // gives CRI 3-16, 3-18 and 3-20, plus any BOSCH entry whose profile has type 2.
                if ((openType.injectorPower.equals(injectorPower > 24 ? 1 : injectorPower) || (openType.injectorProfile != null && openType.injectorProfile.type == profileTypeSupported))) {
                    matchingOpenTypes.add(openType);
                }
            }
        }
        return matchingOpenTypes;
    }

    public static String getOpenTypeName(Integer openTypeID) {
        // This placeholder is returned for a null id and for an id that is in no entry.
        String openTypeName = "- - -";
        if (openTypeID != null) {
            for (OpenType openType : catalog) {
                if (openType.openTypeId.equals(openTypeID)) {
                    openTypeName = openType.openTypeName;
                    break;
                }
            }
        }

        return openTypeName;
    }

    public static String getInjectorType(Integer openTypeID) {
        String injectorType = "- - -";
        if (openTypeID != null) {
            for (OpenType openType : catalog) {
                if (openType.openTypeId.equals(openTypeID)) {
                    injectorType = openType.injectorType;
                    break;
                }
            }
        }
        return injectorType;
    }

    public static int getNId(Integer openTypeID) {
        // Returns 0 for a null or unknown id. The break keeps the first match when ids repeat.
        int nId = 0;
        if (openTypeID != null) {
            for (OpenType openType : catalog) {
                if (openType.openTypeId.equals(openTypeID)) {
                    nId = openType.nId;
                    break;
                }
            }
        }
        return nId;
    }

    public static int getNType(Integer openTypeID) {
        int nType = 0;
        if (openTypeID != null) {
            for (OpenType openType : catalog) {
                if (openType.openTypeId.equals(openTypeID)) {
                    nType = openType.nType;
                    break;
                }
            }
        }
        return nType;
    }

    /**
     * Returns null both for an unknown id and for an entry without extra. Callers cannot tell
     * these two cases apart.
     */
    public static Integer getExtra(Integer openTypeID) {
        if (openTypeID != null) {
            for (OpenType openType : catalog) {
                if (openType.openTypeId.equals(openTypeID)) {

                    return openType.extra;
                }
            }

        }
        return null;
    }

    /*Мощность по типу открытия: для типов 60-63 с мощностью не больше 1 - 160, иначе не меньше 125*/

    public static Integer getAdjustedPower(Integer openTypeId) {

        // Stays 0 when the id is null or not found, so the steps below then apply the 125 default.
        int convPower = 0;
        if (openTypeId != null) {
            for (OpenType openType : catalog) {
                if (openType.openTypeId.equals(openTypeId)) {
                    convPower = openType.injectorPower;
                    break;
                }
            }
        }

        // Examples: id 61 (VDO 1, power 1) gives 160. id 62 is in no entry, so its power stays 0,
        // and the in-range check still gives 160.
        if (convPower <= 1 && openTypeId != null && (60 <= openTypeId && openTypeId <= 62)) {
            convPower = 160;
        }
        if (convPower <= 1 && openTypeId != null && openTypeId == 63) {
            convPower = 160;
        }
        // Examples: id 30 (CRI 3-16, power 1) gives 125, and a null id gives 125. id 1 keeps its
        // power of 24.
        if (convPower <= 1) {
            convPower = 125;
        }
        return convPower;
    }


    @Override
    public String toString() {
        // Leaves out extra and injectorProfile, so two entries that differ only in those fields
        // print the same.
        return "OpenType{" +
                "nId=" + nId +
                ", nType=" + nType +
                ", injectorType=" + injectorType +
                ", injectorPower=" + injectorPower +
                ", openTypeName=" + openTypeName +
                ", openTypeID=" + openTypeId +
                '}';
    }
}
