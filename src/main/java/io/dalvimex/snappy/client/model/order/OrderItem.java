/*
 * Models one line of an order as a tree. Each OrderItem has a code, name, quantity, price, chosen
 * attributes and child items, and children flagged as relations group the menu items nested under
 * them. Two constructors build this tree from menu data, either a MenuItem or a catalog item with
 * its store, and recurse into related items until depth five. Lookups then walk the tree by UUID,
 * or by relation or attribute code. Parcel support writes every field, including the nested lists,
 * so the whole tree is rebuilt on the receiving side, and equals compares code, children,
 * attributes and special request.
 */
package io.dalvimex.snappy.client.model.order;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.CatalogItemRelation;
import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.menu.ItemRelation;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class OrderItem implements Parcelable, OrderConfigurableItem {

    private String code; // Code of the menu item

    /**
     * Starts at 1, so a newly built item counts once. addQuantity adds to it: qty 2 plus amount 3
     * gives 5.
     */
    private int qty = 1;

    /**
     * Only the Parcel constructor assigns this field. Every other constructor leaves it at 0.0.
     */
    private double price = 0.0;

    /**
     * This list is public and replaced wholesale by the menu constructors. They swap in a new list
     * only when at least one relation node was built.
     */
    @NonNull
    public List<OrderItem> childItemList = new ArrayList<>();

    @NonNull
    private List<OrderItemAttribute> itemAttributeList = new ArrayList<>();

    // True if this a relationship
    // False if this represents an actual item on the menu
    private boolean relation = false;

    private String name = "";

    private boolean flatten = false;

    /**
     * The no-arg constructor assigns a random UUID, and every non-Parcel constructor chains to it.
     * The Parcel constructor restores the sent value, so an item keeps its identity across a
     * parcel round trip.
     */
    public String uuid;

    private String specialRequest = "";

    /**
     * Exposed outside the class only as a read-only view through getErrors.
     */
    @NonNull
    private List<ErrorREST> errors = new ArrayList<>();

    private boolean bonusItemFlag = false;

    private boolean taxIncluded = false;

    public boolean useRelationPrice = false;

    /**
     * Defaults to NORMAL and is sent through the parcel as its ordinal.
     */
    public ORDER_ITEM_STATUS status = ORDER_ITEM_STATUS.NORMAL;

    /**
     * Each constant writes its ordinal, and CREATOR maps that ordinal back through values().
     * Writer and reader must therefore share the same constant order.
     */
    public enum ORDER_ITEM_STATUS implements Parcelable{

        CANCELLED,
        NORMAL;

        @Override
        public int describeContents() {

            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<ORDER_ITEM_STATUS> CREATOR = new Parcelable.Creator<ORDER_ITEM_STATUS>() {

            public ORDER_ITEM_STATUS createFromParcel(Parcel in) {

                // An ordinal outside 0..1 throws ArrayIndexOutOfBoundsException.
                return ORDER_ITEM_STATUS.values()[in.readInt()];
            }

            public ORDER_ITEM_STATUS[] newArray(int size) {

                return new ORDER_ITEM_STATUS[size];
            }
        };
    }

    public OrderItem() {

        uuid = UUID.randomUUID().toString();
    }

    /**
     * A null code or name becomes an empty string, and this() gives the item a fresh uuid.
     */
    public OrderItem(final String itemCode, final String itemName, boolean isRelation) {

        this();

        this.code = (itemCode == null) ? "" : itemCode;

        this.name = (itemName == null) ? "" : itemName;

        this.relation = isRelation;
    }

    @NonNull
    public List<OrderItemAttribute> getItemAttributeList(){
        return itemAttributeList;
    }

    /**
     * True only when the item has no attributes and no children. An example is an item built from
     * a MenuItem with no configurable attributes and no relations.
     */
    boolean isSimple(){

        return itemAttributeList.size() == 0 && childItemList.size() == 0;
    }

    @Override
    public int getQuantity() {

        return qty;
    }

    @Override
    public void setQuantity(final int inQty) {

        this.qty = inQty;
    }

    /**
     * Package-private. A negative amount lowers the count, and nothing here keeps the result
     * positive.
     */
    void addQuantity(final int amount){

        qty += amount;
    }

    @NonNull
    public List<OrderItem> getChildItemList() {

        return childItemList;
    }

    @Override
    public String getCode() {
        return code;
    }

    public double getPrice() {
        return price;
    }

    public boolean isRelation() {
        return relation;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isFlatten() {
        return flatten;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String getSpecialRequest() {
        return specialRequest;
    }

    @Override
    public void setSpecialRequest(final String inSpecialRequest) {

        this.specialRequest = (inSpecialRequest == null) ? "" : inSpecialRequest;
    }

    boolean isBonus(){
        return bonusItemFlag;
    }

    public boolean isTaxIncluded() {

        return taxIncluded;
    }

    /**
     * Linear scan that returns the first attribute with an equal code, or null if none matches.
     * Only this item's own attributes are searched, not those of its children.
     */
    @Override
    public OrderItemAttribute findAttributeByCode(@NonNull final String code) {
        for (OrderItemAttribute attr : itemAttributeList) {
            if (code.equals(attr.code)) {
                return attr;
            }
        }

        return null;
    }

    /**
     * Looks only at direct children, and skips a non-relation child even when its code matches.
     */
    @Override
    public OrderItem findRelationByCode(@NonNull final String code) {

        for (OrderItem relation : childItemList) {

            if (relation.isRelation() && code.equals(relation.code)) {

                return relation;
            }
        }

        return null;
    }

    @Override
    public void addAttribute(OrderItemAttribute newAttr) {
        itemAttributeList.add(newAttr);
    }

    @Override
    public void addChild(OrderItem newRel) {

        childItemList.add(newRel);
    }

    @Override
    public OrderItem findChildByUUID(final String itemUuid) {

        // itemUuid must not be null, because equals is called on it. The search visits the
        // receiver, then each child's whole subtree before the next child. The first match wins,
        // and null means no node in the tree has that uuid.
        if (itemUuid.equals(this.uuid)) {

            return this;
        } else {
            for (OrderItem ci : this.childItemList) {
                OrderItem orderItem = ci.findChildByUUID(itemUuid);
                if (null != orderItem) {
                    return orderItem;
                }
            }
        }

        return null;
    }

    public List<ErrorREST> getErrors() {

        // The returned view cannot be modified. The list itself is filled only by the Parcel
        // constructor.
        return Collections.unmodifiableList(errors);
    }

    /**
     * index is the nesting depth and grows by one for each level of related items. A top item at
     * index 0 can have related items at depths 1 to 4, and an item built at depth 5 keeps only its
     * code and name.
     */
    public OrderItem(MenuItem inItem, int index) {

        this();

        this.code = inItem.code;

        this.name = inItem.name;

        // From depth 5 on, attributes and relations are skipped even when the menu defines them.
        if (index >= 5) {
            // Stop recursion
            return;
        }

        // Populate configurable attributes
        if (null != inItem.attributes && null != inItem.attributes.Configurable) {

            // Every configurable attribute gets an entry, even when none of its values is
            // selected. Only values marked selected are copied into it.
            List<OrderItemAttribute> configurableAttributeList = new ArrayList<>();

            for (MenuAttribute attr : inItem.attributes.Configurable) {

                OrderItemAttribute itemAttr = new OrderItemAttribute(attr.code, attr.name);

                configurableAttributeList.add(itemAttr);

                if (null != attr.values) {

                    for (MenuAttributeValue mav : attr.values) {

                        if (mav.selected) {
                            OrderItemAttributeValue itemAttrVal = new OrderItemAttributeValue(mav);
                            itemAttr.attrValueList.add(itemAttrVal);
                        }
                    }
                }
            }

            // An empty Configurable list leaves the item with its original empty attribute list.
            if (configurableAttributeList.size() > 0) {

                this.itemAttributeList = configurableAttributeList;
            }
        }

        // Populate item relations
        if (null != inItem.relations && inItem.relations.size() > 0) {

            List<OrderItem> itemRelationList = new ArrayList<>();

            for (ItemRelation itemRelation : inItem.relations) {

                // Only Contains and Scope relations produce nodes, and any other type is skipped.
                switch (itemRelation.type) {

                    case Contains:
                        // Create a OrderItem with true relation, with the related items attached as children!
                        OrderItem rel = new OrderItem(itemRelation.code, itemRelation.name, true);

                        itemRelationList.add(rel);

                        List<OrderItem> relateItems = new ArrayList<>();

                        // With two or more codes, one child is made per code in code order, and
                        // minCardinality plays no part on this branch.
                        if (null != itemRelation.menuItemCodes && itemRelation.menuItemCodes.length > 1) {
                            // Obtain the related menu items

                            for (int relateMenuItemCount = 0; relateMenuItemCount < itemRelation.menuItemCodes.length; ++relateMenuItemCount) {
                                // inItem.parentMenu must be non-null here, or this call throws. A
                                // code the menu cannot resolve is logged and skipped.
                                MenuItem relatedItem = inItem.parentMenu.getItemByCode(itemRelation.menuItemCodes[relateMenuItemCount]);
                                if (null != relatedItem) {
                                    OrderItem newRelatedItem = new OrderItem(relatedItem, index + 1);
                                    relateItems.add(newRelatedItem);
                                } else {
                                    Log.e("Order", "Unable to obtain related item from menu item relations for code: " + itemRelation.menuItemCodes[relateMenuItemCount]);
                                }
                            }
                        } else if (null != itemRelation.menuItemCodes && itemRelation.menuItemCodes.length == 1) {
                            // With a single code, the same menu item is repeated minCardinality
                            // times. For example, minCardinality 3 gives three separate copies,
                            // each with its own uuid.
                            MenuItem relatedItem = inItem.parentMenu.getItemByCode(itemRelation.menuItemCodes[0]);

                            if (null != relatedItem) {
                                // Add relation count number of related items
                                for (int relateCount = 0; relateCount < itemRelation.minCardinality; ++relateCount) {
                                    OrderItem newRelatedItem = new OrderItem(relatedItem, index + 1);
                                    relateItems.add(newRelatedItem);
                                }
                            } else {
                                Log.e("Order", "Unable to obtain related item from menu item relations for code: " + itemRelation.menuItemCodes[0]);
                            }
                        }

                        // A Contains relation with no codes, or with codes that cannot be
                        // resolved, is still kept as a node, but with an empty child list.
                        if (relateItems.size() > 0) {

                            rel.childItemList = relateItems;
                        }

                        break;

                    // Unlike Contains, a Scope relation with minCardinality 0 or less adds no node
                    // at all.
                    case Scope:
                        // Create a relation OrderItem with the related items attached as children.
                        if (itemRelation.minCardinality > 0) {

                            OrderItem rel2 = new OrderItem(itemRelation.code, itemRelation.name, true);

                            itemRelationList.add(rel2);

                            List<OrderItem> relateItems2 = new ArrayList<>();

                            // Takes the first min(minCardinality, number of codes) codes. With
                            // minCardinality 2 and codes A, B, C, children are built for A and B
                            // only.
                            for (int relateCount = 0; null != itemRelation.menuItemCodes && relateCount < itemRelation.minCardinality && relateCount < itemRelation.menuItemCodes.length; ++relateCount) {
                                MenuItem relatedScopeItem = inItem.parentMenu.getItemByCode(itemRelation.menuItemCodes[relateCount]);

                                if (null != relatedScopeItem) {
                                    OrderItem newRelateScopeItem = new OrderItem(relatedScopeItem, index + 1);

                                    relateItems2.add(newRelateScopeItem);
                                } else {
                                    Log.e("Order", "Unable to obtain related item from menu item relations for code: " + itemRelation.menuItemCodes[relateCount]);
                                }
                            }

                            if (relateItems2.size() > 0) {

                                rel2.childItemList = relateItems2;
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

            // The new list replaces childItemList only when at least one Contains or Scope node
            // was made.
            if (itemRelationList.size() > 0) {

                this.childItemList = itemRelationList;
            }
        }
    }

    /**
     * Builds the same kind of tree as the MenuItem constructor, but relation data comes from the
     * catalog item and codes are resolved through the store. Catalog attributes are not copied, so
     * the item starts with no attributes. Related items are built with the MenuItem constructor,
     * so deeper levels follow that constructor's rules.
     */
    public OrderItem(@NonNull final CatalogItem inItem, int index, @NonNull final StoreREST inStoreREST, @NonNull final Context context) {

        this();

        String storeId = inStoreREST.getStoreId();

        // Names are localized with the store's language code. When none is returned, the device
        // locale's language is used.
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, storeId, true);
        if (languageCode == null) {
            languageCode = Locale.getDefault().getLanguage();
        }

        this.code = inItem.code;

        this.name = (inItem.name == null) ? "" : inItem.name.getStringForLang(languageCode);

        if (index >= 5) {
            // Stop recursion
            return;
        }

        // Populate item relations
        if (null != inItem.itemRelations && inItem.itemRelations.size() > 0) {

            List<OrderItem> itemRelationList = new ArrayList<>();

            // Child order follows the iteration order of itemRelations.values().
            for (CatalogItemRelation itemRelation : inItem.itemRelations.values()) {

                switch (itemRelation.type) {

                    case Contains:
                        String relationName = (itemRelation.name == null) ? "" : itemRelation.name.getStringForLang(languageCode);
                        // Create a OrderItem with true relation, with the related items attached as children!
                        OrderItem rel = new OrderItem(itemRelation.code, relationName, true);

                        itemRelationList.add(rel);

                        List<OrderItem> relateItems = new ArrayList<>();

                        // Codes are asked for against this store, and size() is called on the
                        // result, so it must be non-null. More than one code gives one child per
                        // resolved code, while exactly one code repeats that item minCardinality
                        // times.
                        List<String> itemRelationCodes = itemRelation.getItemCodes(inStoreREST);
                        if (itemRelationCodes.size() > 1) {
                            // Obtain the related menu items
                            for (String relatedItemCode: itemRelationCodes ) {
                                MenuItem relatedItem = inStoreREST.getItemByCode(relatedItemCode);
                                if (null != relatedItem) {
                                    OrderItem newRelatedItem = new OrderItem(relatedItem, index + 1);
                                    relateItems.add(newRelatedItem);
                                } else {
                                    Log.e("Order", "Unable to obtain related item from menu item relations for code: " + relatedItemCode);
                                }
                            }
                        } else if (itemRelationCodes.size() == 1) {
                            MenuItem relatedItem = inStoreREST.getItemByCode(itemRelationCodes.get(0));

                            if (null != relatedItem) {
                                // Add relation count number of related items
                                for (int relateCount = 0; relateCount < itemRelation.minCardinality; ++relateCount) {
                                    OrderItem newRelatedItem = new OrderItem(relatedItem, index + 1);
                                    relateItems.add(newRelatedItem);
                                }
                            } else {
                                Log.e("Order", "Unable to obtain related item from menu item relations for code: " + itemRelationCodes.get(0));
                            }
                        }

                        if (relateItems.size() > 0) {

                            rel.childItemList = relateItems;
                        }

                        break;

                    case Scope:
                        // Create a relation OrderItem with the related items attached as children.
                        if (itemRelation.minCardinality > 0) {
                            String rel2Name = (itemRelation.name == null) ? "" : itemRelation.name.getStringForLang(languageCode);
                            OrderItem rel2 = new OrderItem(itemRelation.code, rel2Name, true);

                            itemRelationList.add(rel2);

                            List<String> relationScopeItemCodes = itemRelation.getItemCodes(inStoreREST);

                            List<OrderItem> relateItems2 = new ArrayList<>();

                            // Uses the same cap as the MenuItem version: at most minCardinality
                            // children, and never more than the number of codes.
                            for (int relateCount = 0; relateCount < itemRelation.minCardinality && relateCount < relationScopeItemCodes.size(); ++relateCount) {
                                MenuItem relatedScopeItem = inStoreREST.getItemByCode(relationScopeItemCodes.get(relateCount));

                                if (null != relatedScopeItem) {
                                    OrderItem newRelateScopeItem = new OrderItem(relatedScopeItem, index + 1);

                                    relateItems2.add(newRelateScopeItem);
                                } else {
                                    Log.e("Order", "Unable to obtain related item from menu item relations for code: " + relationScopeItemCodes.get(relateCount));
                                }
                            }

                            if (relateItems2.size() > 0) {

                                rel2.childItemList = relateItems2;
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

            if (itemRelationList.size() > 0) {

                this.childItemList = itemRelationList;
            }
        }
    }

    /**
     * Mirrors writeToParcel field by field, so any change on one side must be matched on the
     * other. Children are rebuilt recursively through OrderItem.CREATOR.
     */
    protected OrderItem(Parcel in) {

        this.code = in.readString();

        this.qty = in.readInt();

        this.price = in.readDouble();

        this.childItemList = in.createTypedArrayList(OrderItem.CREATOR);

        this.itemAttributeList = in.createTypedArrayList(OrderItemAttribute.CREATOR);

        this.relation = in.readByte() != 0;

        this.name = in.readString();

        this.flatten = in.readByte() != 0;

        this.specialRequest = in.readString();

        this.errors = in.createTypedArrayList(ErrorREST.CREATOR);

        this.bonusItemFlag = in.readByte() != 0;

        this.taxIncluded = in.readByte() != 0;

        this.useRelationPrice = in.readByte() != 0;

        this.uuid = in.readString();

        // Reads the status back through ORDER_ITEM_STATUS.CREATOR, which maps the stored ordinal
        // to its constant.
        this.status = in.readParcelable(ORDER_ITEM_STATUS.class.getClassLoader());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.code);

        dest.writeInt(this.qty);

        dest.writeDouble(this.price);

        // writeTypedList calls writeToParcel on each child, so the whole subtree goes into the
        // parcel.
        dest.writeTypedList(this.childItemList);

        dest.writeTypedList(this.itemAttributeList);

        dest.writeByte(this.relation ? (byte) 1 : (byte) 0);

        dest.writeString(this.name);

        dest.writeByte(this.flatten ? (byte) 1 : (byte) 0);

        dest.writeString(this.specialRequest);

        dest.writeTypedList(this.errors);

        dest.writeByte(this.bonusItemFlag ? (byte) 1 : (byte) 0);

        dest.writeByte(this.taxIncluded ? (byte) 1 : (byte) 0);

        dest.writeByte(this.useRelationPrice ? (byte) 1 : (byte) 0);

        dest.writeString(this.uuid);

        dest.writeParcelable(this.status, flags);
    }

    public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {

        @Override
        public OrderItem createFromParcel(Parcel source) {

            return new OrderItem(source);
        }

        @Override
        public OrderItem[] newArray(int size) {

            return new OrderItem[size];
        }
    };

    /**
     * qty, price, name, uuid, status and the boolean flags are ignored. Two separately built items
     * for the same menu item therefore compare equal despite different uuids. Children are
     * compared recursively through List.equals, which calls each child's equals.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof OrderItem) {
            OrderItem other = (OrderItem) obj;

            return (TextUtils.equals(this.code, other.code) &&
                    this.childItemList.equals(other.childItemList) &&
                    this.itemAttributeList.equals(other.itemAttributeList) &&
                    TextUtils.equals(this.specialRequest, other.specialRequest));
        }
        return false;
    }

    @Override
    public int hashCode() {

        // Uses a subset of the fields compared in equals, so equal items hash alike.
        int result = (code != null) ? code.hashCode() : 0;
        result = 31 * result + childItemList.hashCode();
        result = 31 * result + ((specialRequest != null) ? specialRequest.hashCode() : 0);
        return result;
    }

}
