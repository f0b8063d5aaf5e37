/*
 * Holds one reward option that starts enabled, costing zero points and zero credit.
 */
package io.dalvimex.snappy.client.model.reward;

public class StoreRewardOption {
    public String id;
    public boolean enabled = true;
    public String imageURL;
    public String rewardName;
    public double redeemCredit = 0.0;
    public int redeemPoints = 0;
    
}
