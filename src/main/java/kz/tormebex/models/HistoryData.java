package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one page of order history: its orders, a page number, a skip-archive count and an error
 * text.
 */
public class HistoryData {
    /**
     * Starts as an empty list, so it is non-null unless something replaces it.
     */
    List<History> Orders = new ArrayList<>();
    int Page, SkipArchive;
    String Error;

    public List<History> getOrders() {
        return Orders;
    }

    public int getPage() {
        return Page;
    }

    public int getSkipArchive() {
        return SkipArchive;
    }

    public String getError() {
        return Error;
    }
}
