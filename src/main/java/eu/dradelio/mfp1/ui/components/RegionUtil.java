/*
 * Classifies the default locale's country by region, using fixed lists of country codes.
 */
package eu.dradelio.mfp1.ui.components;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RegionUtil {

    /**
     * Two-letter country codes, in the form Locale.getCountry returns.
     */
    private static List<String> EUROPE_COUNTRIES = Arrays.asList(
            "FR", "GB", "ES", "IT", "NL", "CH", "DE", "BE", "PT", "AT",
            "CZ", "HU", "PL", "SE", "DK", "NO", "GR", "SM", "IE", "AD",
            "GG", "GI", "JE", "VA", "IM", "MC", "LI", "LU", "RU", "CY",
            "MT", "AZ", "AL", "AM", "UA", "EE", "GE", "HR", "SK", "SI",
            "RS", "BG", "BY", "BA", "MK", "MD", "ME", "LV", "LT", "RO",
            "IS", "AX", "GL", "SJ", "FI", "FO");

    private static List<String> AMERICAS_COUNTRIES = Arrays.asList(
            "US", "CA", "MX", "AR", "BR", "CL", "VE", "PE");

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * True only for an exact, case-sensitive match with one of the eight codes; for example, an
     * en_US locale gives "US" and returns true, while a locale without a country matches nothing.
     */
    public static boolean isAmericas() {
        boolean result = false;
        String planCountry = getCountry();
        for (int i = 0; i < AMERICAS_COUNTRIES.size(); i++) {
            if (planCountry.equals(AMERICAS_COUNTRIES.get(i))) {
                result = true;
                break;
            }
        }
        return result;
    }
}
