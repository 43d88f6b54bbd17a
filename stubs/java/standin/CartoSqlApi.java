/*
 * STAND-IN for the CartoDB SQL API (GET /api/v{N}/sql?q=SQL): runs the SELECTs the map code sends
 * against the hotspot table "pois" in stubs/data/pois.csv and answers {"rows":[...],"total_rows":N}.
 * It understands a select list of columns, ST_X(the_geom) and ST_Y(the_geom) with AS aliases,
 * DISTINCT, and a WHERE of AND-ed conditions: the_geom && ST_MakeEnvelope(xmin, ymin, xmax, ymax,
 * srid), column = / <> / != value and column IN (values). Names are lower-cased as PostgreSQL does.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CartoSqlApi {

    static final String DATA_FILE = "stubs/data/pois.csv";

    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*SELECT\\s+(DISTINCT\\s+)?(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*;?\\s*");
    private static final Pattern ITEM = Pattern.compile("(?i)(ST_[XY]\\(\\s*the_geom\\s*\\)|\\w+)(?:\\s+AS\\s+(\\w+))?");
    private static final Pattern ENVELOPE = Pattern.compile("(?i)the_geom\\s*&&\\s*ST_MakeEnvelope\\(([^)]*)\\)");
    private static final Pattern COMPARE = Pattern.compile("(?is)(\\w+)\\s*(=|<>|!=)\\s*(.+)");
    private static final Pattern IN = Pattern.compile("(?is)(\\w+)\\s+IN\\s*\\((.*)\\)");

    private final List<Map<String, Object>> mPois = new ArrayList<>();

    static void register(StandInServer server) throws IOException {
        CartoSqlApi api = new CartoSqlApi(Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8));
        server.on("/api/", api::handle);
    }

    CartoSqlApi(List<String> lines) {
        String[] columns = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split(",", columns.length);
            Map<String, Object> poi = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                poi.put(columns[i], literal(values[i].matches("-?[0-9.]+|true|false") ? values[i] : "'" + values[i] + "'"));
            }
            mPois.add(poi);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String sql = StandInServer.params(exchange.getRequestURI().getRawQuery()).get("q");
        if (!exchange.getRequestURI().getPath().matches("/api/v\\d+/sql") || sql == null) {
            StandInServer.send(exchange, 404, "application/json", "{\"error\":[\"not found\"]}");
            return;
        }
        try {
            StandInServer.send(exchange, 200, "application/json", query(sql));
        } catch (IllegalArgumentException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"error\":[" + json(e.getMessage()) + "]}");
        }
    }

    String query(String sql) {
        Matcher select = SELECT.matcher(sql);
        if (!select.matches() || !select.group(3).equalsIgnoreCase("pois")) {
            throw new IllegalArgumentException("unsupported query: " + sql);
        }
        List<String[]> items = new ArrayList<>();
        for (String item : select.group(2).split(",(?![^(]*\\))")) {
            Matcher m = ITEM.matcher(item.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported column: " + item);
            }
            String expression = m.group(1).toLowerCase().replaceAll("\\s", "");
            String name = m.group(2) != null ? m.group(2).toLowerCase() : expression.startsWith("st_") ? expression.substring(0, 4) : expression;
            items.add(new String[] {expression, name});
        }
        String[] conditions = select.group(4) == null ? new String[0] : select.group(4).split("(?i)\\s+AND\\s+");
        Set<String> rows = new LinkedHashSet<>();
        List<String> all = new ArrayList<>();
        for (Map<String, Object> poi : mPois) {
            if (!matches(poi, conditions)) {
                continue;
            }
            StringBuilder row = new StringBuilder("{");
            for (String[] item : items) {
                row.append(row.length() > 1 ? "," : "").append(json(item[1])).append(':').append(json(value(poi, item[0])));
            }
            (select.group(1) != null ? rows : all).add(row.append('}').toString());
        }
        all.addAll(rows);
        // The CartoDB SQL API also sends "time" and "fields" next to "rows" and "total_rows"; this
        // stub writes only the latter two.
        return "{\"rows\":[" + String.join(",", all) + "],\"total_rows\":" + all.size() + "}";
    }

    private static boolean matches(Map<String, Object> poi, String[] conditions) {
        for (String condition : conditions) {
            Matcher envelope = ENVELOPE.matcher(condition.trim());
            Matcher in = IN.matcher(condition.trim());
            Matcher compare = COMPARE.matcher(condition.trim());
            if (envelope.matches()) {
                // The fifth ST_MakeEnvelope argument, the SRID, is never read here; only the four
                // bounds are checked against lon and lat, while PostGIS builds the envelope in
                // that reference system.
                String[] box = envelope.group(1).split(",");
                double lon = (Double) poi.get("lon");
                double lat = (Double) poi.get("lat");
                if (lon < Double.parseDouble(box[0].trim()) || lat < Double.parseDouble(box[1].trim())
                        || lon > Double.parseDouble(box[2].trim()) || lat > Double.parseDouble(box[3].trim())) {
                    return false;
                }
            } else if (in.matches()) {
                boolean found = false;
                for (String value : in.group(2).split(",")) {
                    found |= literal(value).equals(value(poi, in.group(1).toLowerCase()));
                }
                if (!found) {
                    return false;
                }
            } else if (compare.matches()) {
                // A comparison across types, such as a text column against a bare number, just
                // counts as unequal here, whereas PostgreSQL rejects it with an error that no such
                // operator exists.
                boolean equal = literal(compare.group(3)).equals(value(poi, compare.group(1).toLowerCase()));
                if (equal != compare.group(2).equals("=")) {
                    return false;
                }
            } else {
                throw new IllegalArgumentException("unsupported condition: " + condition);
            }
        }
        return true;
    }

    private static Object value(Map<String, Object> poi, String expression) {
        String column = expression.equals("st_x(the_geom)") ? "lon" : expression.equals("st_y(the_geom)") ? "lat" : expression;
        if (!poi.containsKey(column)) {
            throw new IllegalArgumentException("column \"" + column + "\" does not exist");
        }
        return poi.get(column);
    }

    private static Object literal(String text) {
        String value = text.trim();
        if (value.startsWith("'") && value.endsWith("'") && value.length() > 1) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value.toLowerCase());
        }
        return Double.valueOf(value);
    }

    private static String json(Object value) {
        if (!(value instanceof String)) {
            return value instanceof Double && (Double) value == Math.rint((Double) value) && !value.toString().contains("E")
                    ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
        }
        return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
