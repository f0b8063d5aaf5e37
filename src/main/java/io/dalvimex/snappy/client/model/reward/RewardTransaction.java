package io.dalvimex.snappy.client.model.reward;

/**
 * One entry of the rewards history: money (amount) or points (pointAmount) earned or spent.
 */
public class RewardTransaction {
    /** Epoch milliseconds. */
    public long transactionDate;
    public double amount;
    public int pointAmount;
    public String name;
    public String storeName;
}
