/*
 * Holds one redeemable reward with its point and credit costs; enabled is kept as text.
 */
package io.dalvimex.snappy.client.model.reward;

public class RewardsOptionREST {
    public String enabled;
    public String id;
    public String imageURL;
    public String rewardName;
    public double redeemCredit;
    public int redeemPoints;
}
