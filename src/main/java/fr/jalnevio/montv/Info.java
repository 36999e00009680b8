/*
 * Fills in a title's details from TMDb and cleans provider names for searching. complete()
 * searches by cleaned title, first with the year when one is known and then without. It takes the
 * first hit's id and fetches the full record with credits. Fields that are already set are kept,
 * so existing data wins. map, list and string turn missing or mistyped JSON into empty values
 * instead of throwing.
 */
package fr.jalnevio.montv;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Details about one title, completed from TMDb. */
public class Info {
	static String TMDB = "https://api.themoviedb.org/3";
	public String plot = "";
	public String genre = "";
	public String cast = "";
	public String director = "";
	public String duration = "";
	public String backdrop = "";
	public int year;

	/** Strips brackets, quality tags and a trailing year from a VOD name. */
	public static String title(String raw) {
		// "Dune (2021) [4K] MULTI" loses the bracketed parts, then the tag, and its spaces
		// collapse to "Dune". "Le Film - 2019" loses its trailing year.
		return raw.replaceAll("[\\[(].*?[\\])]", " ")
			.replaceAll("(?i)\\b(4K|UHD|FHD|HD|SD|HEVC|MULTI|VOSTFR|VF|VFF|TRUEFRENCH|FRENCH)\\b", " ")
			.replaceAll("\\s*[-|]\\s*(19|20)\\d\\d\\s*$", "")
			.replaceAll("\\s+", " ").trim();
	}

	/** Fetches the TMDb card of a title, unless there is no key or a plot is already known. */
	public void complete(String key, Item item) throws IOException {
		if (key.length() == 0 || plot.length() > 0) {
			return;
		}
		String kind = item.kind == Item.SERIES ? "tv" : "movie";
		// Prefers a year already on this Info over the item's own year.
		int wanted = year > 0 ? year : item.year;
		String url = TMDB + "/search/" + kind + "?language=fr-FR&api_key="
			+ URLEncoder.encode(key, "UTF-8") + "&query=" + URLEncoder.encode(title(item.name), "UTF-8");
		List<?> results = wanted > 0
			? list(map(Xtream.json(url + (kind.equals("tv") ? "&first_air_date_year=" : "&year=") + wanted)).get("results"))
			: Collections.emptyList();
		// Falls back to an unfiltered search when the year search finds nothing or no year is
		// known.
		if (results.isEmpty()) {
			results = list(map(Xtream.json(url)).get("results"));
		}
		if (results.isEmpty()) {
			return;
		}
		// Only the first search hit is used.
		Object detail = Xtream.json(TMDB + "/" + kind + "/" + string(results.get(0), "id")
			+ "?language=fr-FR&api_key=" + URLEncoder.encode(key, "UTF-8") + "&append_to_response=credits");
		if (plot.length() == 0) {
			plot = string(detail, "overview");
		}
		if (year == 0) {
			year = Names.year(kind.equals("tv") ? string(detail, "first_air_date") : string(detail, "release_date"), "");
		}
		if (genre.length() == 0) {
			genre = join(list(map(detail).get("genres")), 3);
		}
		if (cast.length() == 0) {
			cast = join(list(map(map(detail).get("credits")).get("cast")), 5);
		}
		if (backdrop.length() == 0 && string(detail, "backdrop_path").length() > 0) {
			backdrop = "https://image.tmdb.org/t/p/w780" + string(detail, "backdrop_path");
		}
	}

	private static String join(List<?> items, int count) {
		StringBuilder line = new StringBuilder();
		// Joins the names of the first count entries, e.g. four genres with count 3 give "Drame,
		// Action, Crime".
		for (int i = 0; i < items.size() && i < count; i++) {
			line.append(i > 0 ? ", " : "").append(string(items.get(i), "name"));
		}
		return line.toString();
	}

	private static Map<?, ?> map(Object value) {
		return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
	}

	private static List<?> list(Object value) {
		return value instanceof List ? (List<?>) value : Collections.emptyList();
	}

	private static String string(Object value, String key) {
		Object found = map(value).get(key);
		return found instanceof String ? (String) found : "";
	}
}
