/*
 * The versions of one title: an episode marker, the base title that every version shares, a
 * quality rank from the tags, the playing order under the quality cap and the per-title key.
 */
package fr.jalnevio.montv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Versions d'un même titre : qualité, ordre de lecture, clé des réglages. */
public class Versions {

    /** "S01E02", "S1 E2". */
    static final Pattern EPISODE = Pattern.compile("(?i)\\bS\\d{1,2}\\s?E\\d{1,3}\\b");

    /** Tags that Info.title leaves: resolutions and codecs. */
    private static final Pattern TAGS = Pattern.compile(
        "(?i)\\b(FULL\\s?HD|2160p?|1080[pi]?|720p?|576p?|480p?|H\\.?26[45]|x26[45]|RAW|LQ|HQ)\\b");
    private static final Pattern UHD = Pattern.compile("(?i)\\b(4K|UHD|2160p?)\\b");
    private static final Pattern FHD = Pattern.compile("(?i)\\b(FHD|FULL\\s?HD|1080[pi]?)\\b");
    private static final Pattern HD = Pattern.compile("(?i)\\b(HD|720p?)\\b");
    private static final Pattern SD = Pattern.compile("(?i)\\b(SD|576p?|480p?|LQ)\\b");

    /** Lowercase, accent-free, without tags, brackets, punctuation or a trailing year. */
    static String base(String name) {
        String s = name, was;
        do {
            was = s;
            s = TAGS.matcher(Info.title(s)).replaceAll(" ");
            s = Names.norm(s.replaceAll("\\s(19|20)\\d\\d\\s*$", ""))
                .replaceAll("[^\\p{L}\\p{N}+]+", " ").trim();
        } while (!s.equals(was));
        return s;
    }

    /** 5 = 4K, 4 = Full HD, 3 = HD, 2 = not said, 1 = SD. */
    static int rank(String name, String cat) {
        String s = name + " | " + cat;
        if (UHD.matcher(s).find()) return 5;
        if (FHD.matcher(s).find()) return 4;
        if (HD.matcher(s).find()) return 3;
        return SD.matcher(s).find() ? 1 : 2;
    }

    static String label(int rank) {
        return rank >= 5 ? "4K" : rank == 4 ? "Full HD" : rank == 3 ? "HD" : rank == 2 ? "Standard" : "SD";
    }

    /** Best under the cap first, then lower, those above the cap last. */
    static ArrayList<Item> ordered(ArrayList<Item> versions, final int mode) {
        ArrayList<Item> out = new ArrayList<>(versions);
        // The sort is stable, so equals keep the catalogue order.
        Collections.sort(out, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return Integer.compare(key(a), key(b));
            }
            private int key(Item i) {
                int r = rank(i.name, i.cat);
                return r <= mode ? -r : r;
            }
        });
        return out;
    }

    /** One key per title: the episodes of a series share their series' key. */
    static String prefKey(int kind, String name) {
        Matcher ep = EPISODE.matcher(name);
        if (ep.find()) return Item.SERIES + ":" + base(name.substring(0, ep.start()));
        return kind + ":" + base(name);
    }
}
