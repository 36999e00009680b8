/*
 * The weather line of the TV home: the city and its coordinates from an IP look-up, then the
 * current temperature and weather code from Open-Meteo. The code picks one of six icons.
 */
package fr.jalnevio.montv;

import java.util.Map;

/** La météo du moment, là où est la TV. */
public class Weather {
    static String WHERE = "https://ipwho.is/";
    static String FORECAST = "https://api.open-meteo.com/v1/forecast";

    String name = "";
    int temp;
    String icon = "";

    /** Runs on App's thread; a failure throws and App retries on its next call. */
    static Weather fetch() throws Exception {
        Map<?, ?> where = map(Xtream.json(WHERE));
        if ("false".equals(where.get("success")) || where.get("latitude") == null)
            throw new java.io.IOException("ville inconnue");
        Map<?, ?> now = map(map(Xtream.json(FORECAST + "?latitude=" + where.get("latitude")
            + "&longitude=" + where.get("longitude") + "&current=temperature_2m,weather_code"))
            .get("current"));
        if (now.get("temperature_2m") == null) throw new java.io.IOException("pas de prévision");
        Weather w = new Weather();
        w.name = where.get("city") == null ? "" : String.valueOf(where.get("city"));
        w.temp = (int) Math.round(Xtream.number(String.valueOf(now.get("temperature_2m"))));
        int code = (int) Xtream.number(String.valueOf(now.get("weather_code")));
        // WMO codes: 0-1 clear, 2-3 clouds, 45-48 fog, 71-77 and 85-86 snow, 95-99 storm.
        w.icon = code <= 1 ? "sun" : code <= 3 ? "clouds" : code == 45 || code == 48 ? "fog"
            : code >= 95 ? "storm" : code >= 71 && code <= 77 || code == 85 || code == 86 ? "snow"
            : "rain";
        return w;
    }

    private static Map<?, ?> map(Object o) {
        return o instanceof Map ? (Map<?, ?>) o : java.util.Collections.emptyMap();
    }
}
