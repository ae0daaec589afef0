/*
 * Process-wide singleton cache of ratings keyed by visit id, with all access synchronized on the
 * instance. setAllRatings replaces the whole map and records when, and under which token, it was
 * loaded. isRatingCacheExpired turns true after 900000 ms, or as soon as MBAuth holds a different
 * Token object, compared by reference.
 */
package com.galrelor.data.services.http.services;

import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.Rating;
import com.galrelor.domain.Token;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the signed-in client's ratings by visit id; the whole set is fetched again after
 * RATING_CACHE_MILLIS, or for another sign-in.
 */
public class MBCacheService {

    private static final long RATING_CACHE_MILLIS = 15 * 60 * 1000;
    private static final MBCacheService instance = new MBCacheService();

    private final Map<Integer, Rating> ratings = new HashMap<>();
    private long ratingsLoadedAt;
    private Token ratingsToken;

    public static MBCacheService getInstance() {
        return instance;
    }

    public synchronized Rating getRating(int visitId) {
        return ratings.get(visitId);
    }

    public synchronized void setRating(Rating rating) {
        ratings.put(rating.getVisitId(), rating);
    }

    public synchronized void setAllRatings(Rating[] all) {
        ratings.clear();
        for (Rating rating : all) {
            setRating(rating);
        }
        ratingsLoadedAt = System.currentTimeMillis();
        ratingsToken = MBAuth.getAccessToken();
    }

    public synchronized boolean isRatingCacheExpired() {
        // Before any load ratingsLoadedAt is 0, so the age test is true and the cache counts as
        // expired even when both tokens are null.
        return ratingsToken != MBAuth.getAccessToken() || System.currentTimeMillis() - ratingsLoadedAt > RATING_CACHE_MILLIS;
    }
}
