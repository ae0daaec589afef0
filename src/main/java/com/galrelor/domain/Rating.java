/*
 * Visit rating whose visitId is the key MBCacheService stores it under; the constructor builds one
 * to post, and the comment is kept but has no getter.
 */
package com.galrelor.domain;

/**
 * The client's rating (1 to 5 stars) of a visit.
 */
public class Rating {
    private int visitId;
    private int rating;
    private String comment;

    public Rating(int visitId, int rating, String comment) {
        this.visitId = visitId;
        this.rating = rating;
        this.comment = comment;
    }

    public int getVisitId() {
        return visitId;
    }

    public int getRating() {
        return rating;
    }
}
