// Stand-in for the reference data of the app's backend server, which can't be had here: cities,
// per-city prices, tariffs, place categories and places. They have no endpoint that creates them,
// so they are read from data.json on the class path (stubs/backend/resources).
package kz.tormebex.backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The contents of data.json. Field names are those of the file (and of the app's models). */
final class Data {
    static final class City {
        int Id;
        String NameKz, NameRu, NameEn;
        double Lat, Lng;
        int MinPrice, DefaultPrice, CompanyId;

        /** The name in "kk", "ru" or "en"; any other language gets the Kazakh name, as the app does. */
        String name(String lang) {
            return "ru".equals(lang) ? NameRu : "en".equals(lang) ? NameEn : NameKz;
        }
    }

    static final class Tariff {
        int Id, CityId, Price, ExpireHours;
        String NameKz, NameRu, NameEn, DescKz, DescRu, DescEn;
    }

    static final class Category {
        int Id;
        String NameKz, NameRu, NameEn, Link;
        boolean isMap;
    }

    static final class Place {
        String Id, Lat, Lng, Link, AddressKz, AddressRu, AddressEn, NameKz, NameRu, NameEn,
                DescKz, DescRu, DescEn, Phone1, Phone2, WhatsAppNum, WorkingHours, DinnerTime, Weekend;
        int CategoryId, CityId;
    }

    int NearbyKm;
    int OfferRaiseLimit;
    int MaxPostsPerUser;
    List<String> Blacklist = new ArrayList<>();
    List<City> Cities = new ArrayList<>();
    List<Tariff> Tariffs = new ArrayList<>();
    List<Category> Categories = new ArrayList<>();
    List<Place> Places = new ArrayList<>();

    static Data load() {
        try (InputStream in = Data.class.getResourceAsStream("data.json")) {
            if (in == null)
                throw new IllegalStateException("kz/tormebex/backend/data.json is not on the class path");
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, Data.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    City city(int id) {
        for (City c : Cities)
            if (c.Id == id) return c;
        return null;
    }

    /** The city nearest to the point, or null when none lies within NearbyKm. */
    City nearest(double lat, double lng) {
        City best = null;
        double bestKm = NearbyKm;
        for (City c : Cities) {
            double km = distanceKm(lat, lng, c.Lat, c.Lng);
            if (km <= bestKm) {
                best = c;
                bestKm = km;
            }
        }
        return best;
    }

    /** Tariffs offered in a city: those of the city and those for every city (CityId 0). */
    List<Tariff> tariffs(int cityId) {
        List<Tariff> list = new ArrayList<>();
        for (Tariff t : Tariffs)
            if (t.CityId == 0 || t.CityId == cityId) list.add(t);
        return list;
    }

    Tariff tariff(int id, int cityId) {
        for (Tariff t : tariffs(cityId))
            if (t.Id == id) return t;
        return null;
    }

    /** Whether a relative link is one that a category or place names (an image the stand-in serves). */
    boolean isImageLink(String link) {
        for (Category c : Categories)
            if (link.equals(c.Link)) return true;
        for (Place p : Places)
            if (link.equals(p.Link)) return true;
        return false;
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
