/*
 * Holds a Link and an Error string with no constructor or setter here, so only outside writes give
 * them values.
 */
package kz.tormebex.models;

public class PbLink {

    private String Error, Link;

    public String getLink() {
        return Link;
    }

    public String getError() {return Error;}
}
