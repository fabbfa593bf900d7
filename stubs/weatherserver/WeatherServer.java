// Replacement for the two weather hosts the control center's today page needs, which cannot be
// reached here: the Google Drive key file (GET /uc?export=download&id=... answers the key file
// the tester gives, {"count":n,"keys":[...]}) and the weather API's current weather
// (GET /data/2.5/weather?lat=&lon=&units=&appid=, answered in the weather API's JSON). The weather
// is that of the station nearest to the asked coordinates in the tester's data file, converted to
// the asked units (standard: K and m/s, metric: °C and m/s, imperial: °F and mph). A key that is
// not in the key file is refused with 401, like the weather API does.
// Data file (CSV, '#' lines ignored; the first other line is the header):
//   id,name,country,lat,lon,temp_c,temp_min_c,temp_max_c,humidity,pressure,wind_ms,wind_deg,clouds,icon,description
// Start: java -cp <build>/classes:<gson.jar> weatherserver.WeatherServer <stations.csv> <keys.json> [port];
// then point the app at it with -Dweather.server.url=http://127.0.0.1:<port>/ (see README).
package weatherserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    private final File stations;
    private final File keys;
    private final HttpServer server;

    public WeatherServer(File stations, File keys, int port) throws IOException {
        this.stations = stations;
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put in the weather.server.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 404, error(404, "not found"));
            } else if (path.equals("/uc") && query.containsKey("id")) {
                reply(exchange, 200, new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8));
            } else if (path.equals("/data/2.5/weather")) {
                if (!acceptedKeys().contains(query.get("appid"))) {
                    reply(exchange, 401, error(401, "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info."));
                } else if (!query.containsKey("lat") || !query.containsKey("lon")) {
                    reply(exchange, 400, error(400, "Nothing to geocode"));
                } else {
                    double lat = Double.parseDouble(query.get("lat"));
                    double lon = Double.parseDouble(query.get("lon"));
                    String units = query.containsKey("units") ? query.get("units") : "standard";
                    Map<String, String> station = nearest(lat, lon);
                    if (station == null) {
                        reply(exchange, 404, error(404, "city not found"));
                    } else {
                        reply(exchange, 200, currentWeather(station, units).toString());
                    }
                }
            } else {
                reply(exchange, 404, error(404, "not found"));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(400, String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private List<String> acceptedKeys() throws IOException {
        List<String> accepted = new ArrayList<>();
        JsonElement file = JsonParser.parseString(new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8));
        for (JsonElement key : file.getAsJsonObject().getAsJsonArray("keys")) {
            accepted.add(key.getAsString());
        }
        return accepted;
    }

    private List<Map<String, String>> readStations() throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(stations.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] cells = line.split(",", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length && i < cells.length; i++) {
                row.put(header[i].trim(), cells[i].trim());
            }
            rows.add(row);
        }
        return rows;
    }

    private Map<String, String> nearest(double lat, double lon) throws IOException {
        Map<String, String> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map<String, String> row : readStations()) {
            double distance = distanceKm(lat, lon, number(row, "lat"), number(row, "lon"));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = row;
            }
        }
        return best;
    }

    /** Great-circle distance (haversine). */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject currentWeather(Map<String, String> station, String units) {
        JsonObject coord = new JsonObject();
        coord.addProperty("lon", number(station, "lon"));
        coord.addProperty("lat", number(station, "lat"));

        JsonObject condition = new JsonObject();
        condition.addProperty("main", station.get("description"));
        condition.addProperty("description", station.get("description"));
        condition.addProperty("icon", station.get("icon"));
        JsonArray weather = new JsonArray();
        weather.add(condition);

        JsonObject main = new JsonObject();
        main.addProperty("temp", temperature(number(station, "temp_c"), units));
        main.addProperty("temp_min", temperature(number(station, "temp_min_c"), units));
        main.addProperty("temp_max", temperature(number(station, "temp_max_c"), units));
        main.addProperty("pressure", number(station, "pressure"));
        main.addProperty("humidity", number(station, "humidity"));

        JsonObject wind = new JsonObject();
        wind.addProperty("speed", round("imperial".equals(units)
                ? number(station, "wind_ms") * 2.236936 : number(station, "wind_ms")));
        wind.addProperty("deg", number(station, "wind_deg"));

        JsonObject clouds = new JsonObject();
        clouds.addProperty("all", number(station, "clouds"));

        JsonObject sys = new JsonObject();
        sys.addProperty("country", station.get("country"));

        JsonObject root = new JsonObject();
        root.add("coord", coord);
        root.add("weather", weather);
        root.addProperty("base", "stations");
        root.add("main", main);
        root.add("wind", wind);
        root.add("clouds", clouds);
        root.addProperty("dt", System.currentTimeMillis() / 1000);
        root.add("sys", sys);
        root.addProperty("id", Long.parseLong(station.get("id")));
        root.addProperty("name", station.get("name"));
        root.addProperty("cod", 200);
        return root;
    }

    private static double temperature(double celsius, String units) {
        if ("metric".equals(units)) return round(celsius);
        if ("imperial".equals(units)) return round(celsius * 9 / 5 + 32);
        return round(celsius + 273.15);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static double number(Map<String, String> row, String column) {
        String value = row.get(column);
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static String error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("cod", code);
        error.addProperty("message", message);
        return error.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WeatherServer <stations.csv> <keys.json> [port]");
            System.exit(2);
        }
        WeatherServer weatherServer = new WeatherServer(new File(args[0]).getAbsoluteFile(),
                new File(args[1]).getAbsoluteFile(), args.length > 2 ? Integer.parseInt(args[2]) : 8090);
        weatherServer.start();
        System.out.println("weather and key file for " + args[0] + " at " + weatherServer.baseUrl());
    }
}
