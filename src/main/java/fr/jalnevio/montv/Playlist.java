/*
 * Reads an M3U playlist line by line and passes each stream entry to an Out callback as soon as it
 * is complete. An #EXTINF line sets the pending name, group and logo, and #EXTGRP can override the
 * group. The next non-comment line becomes an Item if it holds a URL, and every non-comment line
 * clears the pending state.
 */
package fr.jalnevio.montv;

import java.io.BufferedReader;
import java.io.IOException;

/** The M3U parser. */
public class Playlist {

    /** One parsed entry, in file order. */
    public interface Out { void item(String group, Item it); }

    /** Streams the entries to out instead of collecting them, and returns
     *  how many were read. */
    public static int parse(BufferedReader in, Out out) throws IOException {
        int n = 0;
        String name = null, group = "", logo = "", line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            if (line.startsWith("#EXTINF")) {
                // Taking the name after the last quote and comma skips commas inside quoted
                // attributes: tvg-logo="a,b" group-title="News",Channel One yields Channel One.
                // Without quotes the first comma is used.
                int comma = line.lastIndexOf("\",");
                if (comma >= 0) comma++;
                else comma = line.indexOf(',');
                name = comma < 0 ? "" : line.substring(comma + 1).trim();
                group = attr(line, "group-title");
                logo = attr(line, "tvg-logo");
            } else if (line.startsWith("#EXTGRP:")) {
                group = line.substring(8).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                if (line.contains("://")) {
                    // URLs containing /movie/ become kind 1 with a year from the name; an empty
                    // name falls back to the URL.
                    int kind = line.contains("/movie/") ? Item.FILM : Item.LIVE;
                    String title = name == null || name.length() == 0 ? line : name;
                    Item it = new Item(kind, title, line, logo, "");
                    if (kind == Item.FILM) it.year = Names.year("", it.name);
                    out.item(group.length() == 0 ? "Sans catégorie" : group, it);
                    n++;
                }
                name = null; group = ""; logo = "";
            }
        }
        return n;
    }

    static String attr(String line, String key) {
        int p = line.indexOf(key + "=\"");
        if (p < 0) return "";
        int start = p + key.length() + 2;
        int end = line.indexOf('"', start);
        return end < 0 ? "" : line.substring(start, end);
    }
}
