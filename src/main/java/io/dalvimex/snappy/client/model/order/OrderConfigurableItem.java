/*
 * Declares the operations an order entry supports when it can carry configuration: a quantity, a
 * UUID, a free-text special request, attributes found by code, and child relation items found by
 * code. OrderItem implements it.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * An item that has configurations attached
 */
public interface OrderConfigurableItem extends Parcelable {

    public int getQuantity();

    void setQuantity(int qty);

    public String getUuid();

    /**
     * OrderItem checks the receiver itself first and then searches its children depth-first.
     */
    public OrderItem findChildByUUID(final String itemUuid);

    @NonNull
    public List<OrderItem> getChildItemList();

    public String getCode();

    public String getName();

    public String getSpecialRequest();

    public void setSpecialRequest(final String specialReq);

    public OrderItemAttribute findAttributeByCode(@NonNull final String attrCode);

    public void addAttribute(OrderItemAttribute newAttr);

    public OrderItem findRelationByCode(@NonNull final String relationCode);

    public void addChild(OrderItem newRel);
}
