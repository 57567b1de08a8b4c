/*
 * Fixed pair of a country number and a list of interest ids; the list reference is stored as
 * passed, so later changes to that list show through the getter.
 */
package com.valnonia.aide.net.types;

import java.util.List;

/**
 * 
 * Data client send to server to accept regulations
 * 
 */
public class AcceptRegulations {

    private final int country;

    private final List<Integer> interests;

    public AcceptRegulations(int country, List<Integer> interests) {
        this.country = country;
        this.interests = interests;
    }

    public int getCountry() {
        return country;
    }

    public List<Integer> getInterests() {
        return interests;
    }

}
