package kz.tormebex.models;

public class NominatimAddress {

    int place_id;
    String osm_type;
    String osm_id;
    String lat;
    String lng;
    String display_name;

    NominatimPlace address;

    String name;

    public int getPlace_id() {
        return place_id;
    }

    /**
     * Builds a short name once and caches it in name; later calls return the cached value. Suburb
     * or quarter comes first; neighborhood replaces either. Otherwise the road is appended after
     * ", ". The house number follows a space, or stands alone without the rest. Example: suburb
     * "A", road "B", number "5" gives "A, B 5".
     */
    public String getName() {
        // Without address parts the name becomes empty and is cached as such.
        if(address==null){
            name = "";
            return "";
        }
        if(name==null || name.equals("")) {
            if(address.suburb!=null && !address.suburb.equals(""))
                name = address.suburb;
            else if(address.quarter!=null && !address.quarter.equals("")){
                name = address.quarter;
            }
            if(address.neighborhood!=null && !address.neighborhood.equals(""))
                name = address.neighborhood;
            else if(address.road!=null && !address.road.equals("")){
                if(name!=null && !name.equals(""))
                    name += ", "+address.road;
                else name = address.road;
            }
            if(address.house_number!=null){
                if(name!=null && !name.equals(""))
                    name += " "+address.house_number;
                else name = address.house_number;
            }
        }
        return name;
    }

    public NominatimPlace getPlace() {
        return address;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getOsm_id() {
        return osm_id;
    }

    public String getOsm_type() {
        return osm_type;
    }
}
