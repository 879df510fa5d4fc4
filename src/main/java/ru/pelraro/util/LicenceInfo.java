/*
 * An immutable, serializable pair of a component name and the full text of its licence.
 */
package ru.pelraro.util;

import java.io.Serializable;

/**
 * The licence of one component the app ships: its name and the licence text.
 */
public class LicenceInfo implements Serializable {

    /**
     * Fixed, so stored instances stay readable as long as the fields are unchanged.
     */
    private static final long serialVersionUID = -2315872265384529170L;

    private final String mLibraryName;
    private final String mLicenceText;

    public LicenceInfo(String libraryName, String licenceText) {
        mLibraryName = libraryName;
        mLicenceText = licenceText;
    }

    public String getLibraryName() {
        return mLibraryName;
    }

    public String getLicenceText() {
        return mLicenceText;
    }
}
