package com.weldaza.fma.server.api.json.helpers;

import com.weldaza.fma.model.Gym;

import java.util.Comparator;

public class GymLocationComparator {

    /** Favourites first, then by name. */
    public static Comparator<Gym> getComparatorByFavorite() {
        return Comparator.comparing((Gym gym) -> !gym.isFavorite()).thenComparing(Gym::getName);
    }
}
