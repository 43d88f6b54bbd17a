/*
 * STAND-IN for the Google Places and Geocoding web services: autocomplete (places whose name holds the
 * typed text), place details (the place's position) and reverse geocoding (the country of the place in
 * the list nearest to a position), all from the place list in stubs/data/places.csv.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * register reads the CSV once. The constructor skips the first line and any row without five
 * fields, and because the split stops at five, a description may itself hold commas. Each handler
 * scans the list in order. Unlike Google's services, no API key is checked and autocomplete
 * matches plain substrings. Reverse geocoding returns a single result whose only address component
 * is the country, named after the last ", " part of the nearest place's description.
 */
class Places {

    static final String DATA_FILE = "stubs/data/places.csv";

    private static class Place {
        String reference;
        double lat;
        double lng;
        String country;
        String description;
    }

    private final List<Place> mPlaces = new ArrayList<>();

    static void register(StandInServer server) throws IOException {
        Places places = new Places(Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8));
        server.on("/maps/api/place/autocomplete/json", places::autocomplete);
        server.on("/maps/api/place/details/json", places::details);
        server.on("/maps/api/geocode/json", places::geocode);
    }

    Places(List<String> lines) {
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",", 5);
            if (fields.length == 5) {
                Place place = new Place();
                place.reference = fields[0];
                place.lat = Double.parseDouble(fields[1]);
                place.lng = Double.parseDouble(fields[2]);
                place.country = fields[3];
                place.description = fields[4];
                mPlaces.add(place);
            }
        }
    }

    private void autocomplete(HttpExchange exchange) throws IOException {
        String input = query(exchange).getOrDefault("input", "").toLowerCase(Locale.ROOT);
        StringBuilder predictions = new StringBuilder();
        for (Place place : mPlaces) {
            if (!input.isEmpty() && place.description.toLowerCase(Locale.ROOT).contains(input)) {
                predictions.append(predictions.length() == 0 ? "" : ",").append("{\"description\":").append(quote(place.description))
                        .append(",\"reference\":").append(quote(place.reference)).append('}');
            }
        }
        json(exchange, "{\"predictions\":[" + predictions + "],\"status\":\"" + (predictions.length() == 0 ? "ZERO_RESULTS" : "OK") + "\"}");
    }

    private void details(HttpExchange exchange) throws IOException {
        String reference = query(exchange).get("reference");
        for (Place place : mPlaces) {
            if (place.reference.equals(reference)) {
                json(exchange, "{\"result\":{\"formatted_address\":" + quote(place.description) + ",\"geometry\":{\"location\":{\"lat\":"
                        + place.lat + ",\"lng\":" + place.lng + "}}},\"status\":\"OK\"}");
                return;
            }
        }
        json(exchange, "{\"status\":\"NOT_FOUND\"}");
    }

    private void geocode(HttpExchange exchange) throws IOException {
        String[] latLng = query(exchange).getOrDefault("latlng", "").split(",");
        Place nearest = null;
        if (latLng.length == 2) {
            double lat = Double.parseDouble(latLng[0].trim());
            double lng = Double.parseDouble(latLng[1].trim());
            for (Place place : mPlaces) {
                if (nearest == null || distance(place, lat, lng) < distance(nearest, lat, lng)) {
                    nearest = place;
                }
            }
        }
        if (nearest == null) {
            json(exchange, "{\"results\":[],\"status\":\"ZERO_RESULTS\"}");
            return;
        }
        String[] parts = nearest.description.split(", ");
        json(exchange, "{\"results\":[{\"address_components\":[{\"long_name\":" + quote(parts[parts.length - 1])
                + ",\"short_name\":" + quote(nearest.country) + ",\"types\":[\"country\",\"political\"]}]}],\"status\":\"OK\"}");
    }

    /** Squared degrees, with longitude shrunk by the latitude: enough to order places by distance. */
    private static double distance(Place place, double lat, double lng) {
        double dLng = (place.lng - lng) * Math.cos(Math.toRadians(lat));
        return (place.lat - lat) * (place.lat - lat) + dLng * dLng;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        return StandInServer.params(exchange.getRequestURI().getRawQuery());
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        StandInServer.send(exchange, 200, "application/json", body);
    }
}
