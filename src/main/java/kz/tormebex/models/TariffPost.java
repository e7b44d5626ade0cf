package kz.tormebex.models;

/**
 * Wraps a single private Id set by the constructor, with no getter.
 */
public class TariffPost {

    private int Id;

    public TariffPost(int id){
        Id = id;
    }
}
