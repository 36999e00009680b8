/*
 * Cleans channel names from a playlist: country reads a leading two- or three-letter uppercase tag
 * followed by a delimiter, strip removes that same prefix, separator spots group header lines,
 * year finds a release year and norm gives an accent-free lowercase form for comparison. country
 * and strip share the COUNTRY pattern, so they always agree on what the prefix is.
 */
package fr.jalnevio.montv;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Nettoie les noms de chaînes. */
public class Names {

    /**
     * Optional opening bracket or bar, 2 or 3 uppercase letters, then a required delimiter (|, ┃,
     * ], ), :, - or •) and spaces; "FR: TF1" matches, "FRANCE TF1" does not.
     */
    private static final Pattern COUNTRY =
        Pattern.compile("^\\s*[\\[(|┃]?\\s*([A-Z]{2,3})\\s*(?:\\||┃|\\]|\\)|:|-|•)\\s*");

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    /**
     * L'année de sortie : un nombre isolé de 19xx ou 20xx dans la date, ou
     * une année entre parenthèses, entre crochets ou en fin de nom.
     */
    private static final Pattern DATE = Pattern.compile("(?<!\\d)(19|20)\\d\\d(?!\\d)");
    /**
     * Group 1 holds a bracketed year, group 3 a year after - or | at the very end of the name.
     */
    private static final Pattern IN_NAME = Pattern.compile(
        "[\\(\\[]\\s*((19|20)\\d\\d)\\s*[\\)\\]]|[-|]\\s*((19|20)\\d\\d)\\s*$");

    /** Le préfixe pays d'un nom ("FR | TF1" → "FR"), ou "". */
    public static String country(String name) {
        Matcher m = COUNTRY.matcher(name);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Nom affichable : le préfixe pays seul est enlevé ("FR | TF1" → "TF1").
     * S'il n'y a rien dessous, on garde le nom tel quel.
     */
    public static String strip(String name) {
        Matcher m = COUNTRY.matcher(name);
        String s;
        if (m.find()) {
            s = name.substring(m.end()).trim();
        } else {
            s = name.trim();
        }
        // When the prefix was the whole name, as in "FR |", the trimmed original is kept.
        if (s.length() == 0) return name.trim();
        return s;
    }

    /**
     * Une ligne qui n'est pas une chaîne mais un titre de groupe,
     * comme "####- FRANCE -####", "=== SPORT ===" ou "**** MUSIQUE ****".
     */
    public static boolean separator(String name) {
        String s = name.trim();
        return s.startsWith("##") || s.startsWith("==") || s.startsWith("**")
            || s.startsWith("--") || s.startsWith("▬");
    }

    /**
     * L'année, où que la playlist l'ait rangée.
     * La date d'abord, le nom en dernier recours.
     */
    public static int year(String date, String name) {
        Matcher m = DATE.matcher(date == null ? "" : date);
        // A number starting with 19 or 20 and not touching other digits wins: "2005-06-01" gives
        // 2005, "120055" gives nothing.
        if (m.find()) return Integer.parseInt(m.group());
        // Le nom veut "(2005)", "[2005]" ou "| 2005" en fin ; la dernière trouvée l'emporte.
        int y = 0;
        for (Matcher im = IN_NAME.matcher(name); im.find(); ) {
            y = Integer.parseInt(im.group(1) != null ? im.group(1) : im.group(3));
        }
        // Stays 0 when neither the date nor the name holds a year.
        return y;
    }

    public static String norm(String s) {
        // NFD splits accented letters into a base letter plus combining marks, which MARKS
        // removes: "Télé" becomes "tele".
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        return MARKS.matcher(n).replaceAll("").toLowerCase(Locale.ROOT).trim();
    }
}
