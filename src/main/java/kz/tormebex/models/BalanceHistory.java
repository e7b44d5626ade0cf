/*
 * Read-only holder for balance, bonus, current city name and a list of Comission entries; the list
 * starts empty unless something replaces it.
 */
package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

public class BalanceHistory {
    int Balance;
    int Bonus;
    List<Comission> history = new ArrayList<>();
    String CurrentCityName;

    public int getBalance() {
        return Balance;
    }

    public int getBonus() {
        return Bonus;
    }

    public String getCurrentCityName() {
        return CurrentCityName;
    }

    public List<Comission> getHistory() {
        return history;
    }
}
