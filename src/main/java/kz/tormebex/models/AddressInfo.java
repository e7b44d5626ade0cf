/*
 * Holds the named parts of a place's address and joins them into one display line.
 */
package kz.tormebex.models;

public class AddressInfo {
    private String house_number;
    private String road;
    private String mall;

    private String restaurant;
    private String kindergarten;
    private String cafe;
    private String fast_food;
    private String college;
    private String school;
    private String university;
    private String parking;
    private String bank;
    private String clinic;
    private String dentist;
    private String hospital;
    private String pharmacy;
    private String cinema;
    private String theatre;
    private String courthouse;
    private String police;
    private String post_office;

    /**
     * Adds at most one place name as a prefix: the first non-null field in the fixed order mall,
     * restaurant, kindergarten, cafe, fast_food, college, school, university, parking, bank,
     * clinic, dentist, hospital, pharmacy, cinema, theatre, courthouse, police, post_office,
     * followed by ", ". It then appends road, and the house number after a space if one is set.
     * For example, cafe "X", road "Main" and house "5" give "X, Main 5"; if mall "M" is also set,
     * the result starts with "M, " instead. Road "Main" alone gives "Main".
     */
    public String getAddress() {
        String ad = "";
        if(mall != null) {
            ad = mall + ", ";
        } else if(restaurant != null) {
            ad = restaurant + ", ";
        } else if(kindergarten != null) {
            ad = kindergarten + ", ";
        } else if(cafe != null) {
            ad = cafe + ", ";
        } else if(fast_food != null) {
            ad = fast_food + ", ";
        } else if(college != null) {
            ad = college + ", ";
        } else if(school != null) {
            ad = school + ", ";
        } else if(university != null) {
            ad = university + ", ";
        } else if(parking != null) {
            ad = parking + ", ";
        } else if(bank != null) {
            ad = bank + ", ";
        } else if(clinic != null) {
            ad = clinic + ", ";
        } else if(dentist != null) {
            ad = dentist + ", ";
        } else if(hospital != null) {
            ad = hospital + ", ";
        } else if(pharmacy != null) {
            ad = pharmacy + ", ";
        } else if(cinema != null) {
            ad = cinema + ", ";
        } else if(theatre != null) {
            ad = theatre + ", ";
        } else if(courthouse != null) {
            ad = courthouse + ", ";
        } else if(police != null) {
            ad = police + ", ";
        } else if(post_office != null) {
            ad = post_office + ", ";
        }
        ad += road;
        if(house_number != null) ad += " " + house_number;

        return ad;
    }
}
