package io.dalvimex.snappy.client.model.shoppingcart;

/**
 * The user's rating of a paid order: stars and an optional comment.
 */
public class RatingREST {
    public double rating;
    public String feedback;

    public RatingREST(double rating, String feedback) {
        this.rating = rating;
        this.feedback = feedback;
    }
}
