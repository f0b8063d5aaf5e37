/*
 * Describes a configurable relation from a catalog item to a set of menu items. It carries
 * cardinality bounds, a translated name and description, an optional charge and a list of targets.
 * getItemCodes resolves those targets against the menus a StoreREST has loaded. It turns tag,
 * catalog, category or item targets into an ordered list of unique menu item codes and caches that
 * list. The whole object, including the cached codes, goes through an Android Parcel, so the
 * parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package io.dalvimex.snappy.client.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.Translation;
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.RelationType;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class CatalogItemRelation implements Parcelable, ConfigurableRelation {

    public String code;
    public STATUS status;
    public RelationType type;
    @Nullable
    public List<RelationTarget> targets;
    /**
     * Both bounds start at -1; the parcel constructor overwrites them with whatever was written,
     * and the getters return them unchanged.
     */
    public int minCardinality = -1, maxCardinality = -1;
    public Translation name;
    public Translation description;		//Text for longer description
    public int sequence;
    public CatalogObjectCharge charge;

    /**
     * Cache filled lazily by getItemCodes; null means not yet computed, and it is parcelled too,
     * so a restored copy keeps the codes already resolved.
     */
    private List<String> menuCodes;


    /**
     * Each constant is written as its ordinal and read back by indexing values(), so adding or
     * reordering constants changes how parcels already written decode, and an out-of-range int
     * throws.
     */
    public enum STATUS  implements Parcelable {
        DEF, //defined, but not active
        ACT, //active
        NA,  //no longer active
        ;
        public static final Creator<STATUS> CREATOR = new Creator<STATUS>() {
            @Override
            public STATUS createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public STATUS[] newArray(int size) {
                return new STATUS[size];
            }
        };
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.ordinal());
        }
    }

    public static final Parcelable.Creator<CatalogItemRelation> CREATOR = new Parcelable.Creator<CatalogItemRelation>() {
        public CatalogItemRelation createFromParcel(Parcel in) { return new CatalogItemRelation(in); }
        public CatalogItemRelation[] newArray(int size) { return new CatalogItemRelation[size]; }
    };

    // Parcelling part
    protected CatalogItemRelation(Parcel in) {
        // Reads must follow writeToParcel one for one; shifting a single field would misread every
        // field after it.
        this.code = in.readString();
        this.name = in.readParcelable(Translation.class.getClassLoader());
        this.description = in.readParcelable(Translation.class.getClassLoader());
        // readParcelable yields null when null was written, so status, type and charge can come
        // back null.
        this.status = in.readParcelable(STATUS.class.getClassLoader());
        this.type = in.readParcelable(RelationType.class.getClassLoader());
        // createTypedArrayList returns null when writeTypedList was given null, which matches the
        // @Nullable on targets.
        this.targets = in.createTypedArrayList(RelationTarget.CREATOR);
        this.charge = in.readParcelable(CatalogObjectCharge.class.getClassLoader());
        this.minCardinality = in.readInt();
        this.maxCardinality = in.readInt();
        this.sequence = in.readInt();
        this.menuCodes = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.code);
        parcel.writeParcelable(this.name, i);
        parcel.writeParcelable(this.description, i);
        parcel.writeParcelable(this.status, i);
        parcel.writeParcelable(this.type, i);
        parcel.writeTypedList(targets);
        parcel.writeParcelable(this.charge, i);
        parcel.writeInt(this.minCardinality);
        parcel.writeInt(this.maxCardinality);
        parcel.writeInt(this.sequence);
        parcel.writeStringList(this.menuCodes);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getMinCardinality() {
        return minCardinality;
    }

    @Override
    public int getMaxCardinality() {
        return maxCardinality;
    }

    @Override
    public String getName(String lang) {
        // Null when no name was set; otherwise choosing the text for lang is left to Translation.
        return name==null?null:name.getStringForLang(lang);
    }

    @Override
    @NonNull
    public List<String> getItemCodes(@NonNull StoreREST store){
        // The list is computed on the first call only; later calls return the same list whatever
        // store is passed, including after a parcel round trip.
        if(menuCodes==null){
            menuCodes = getRelationMenuItemCodesByTypeAndTargetCodes(store);
        }

        return menuCodes;
    }


    @Override
    public String getDescription(String lang){ return description==null?null:description.getStringForLang(lang);}

    @Override
    public double getPrice() {
        // With no charge the price is 0; hasPrice tells that case apart from a charge whose price
        // happens to be 0.
        return this.charge==null?0:this.charge.getPrice();
    }

    @Override
    public boolean hasPrice() {
        return this.charge !=null;
    }

    @Override
    @Nullable
    public RelationType getType() {
        return type;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * Builds the code list target by target, adding to one LinkedHashSet so a code reached by
     * several targets appears once, at its first position; menus whose getLoadedMenu is null are
     * skipped in every case.
     */
    @NonNull
    private List<String> getRelationMenuItemCodesByTypeAndTargetCodes(StoreREST storeREST){
        //a linked hash set would keep the order while being still unique
        LinkedHashSet<String> menuItemsCodeHashSet = new LinkedHashSet<>();

        // Null or empty targets give a fresh empty list without touching the store.
        if(this.targets!=null && !this.targets.isEmpty()){
            for(RelationTarget target : this.targets){

                //Get all available item codes by target type
                MenuReference[] menuReferences = storeREST.getMenus();
                // getMenus is fetched again for each target, and with no menus a target adds
                // nothing, not even an ITEM target.
                if(menuReferences!=null && menuReferences.length>0){
                    //Check all menus
                    switch(target.targetType){
                        // Scans every group of every loaded menu and keeps items whose
                        // groupingTags share at least one code with the target.
                        case TAG:
                            //Here we get the tag and go in the menu catalog to get all item codes
                            //that have said tag in their item tags lists
                            for(MenuReference menuReference : menuReferences){
                                StoreMenuREST storeMenu = menuReference.getLoadedMenu();
                                if(storeMenu!=null){
                                    List<StoreMenuGroup> storeMenuGroups = storeMenu.getMenuGroups();
                                    if(storeMenuGroups!=null){
                                        //Iterate all groups
                                        for(StoreMenuGroup storeMenuGroup : storeMenuGroups){
                                            MenuItem[] menuItems = storeMenuGroup.getMenuItems();
                                            if(menuItems!=null){
                                                //Iterate all items in the current group
                                                for(MenuItem menuItem : menuItems){
                                                    if(menuItem.groupingTags!=null){
                                                        for(String tag : menuItem.groupingTags){
                                                            // One matching tag is enough; the break stops
                                                            // scanning that item's other tags, since adding it
                                                            // again would change nothing.
                                                            if(target.targetCodes.contains(tag)){
                                                                //Add menu item code to the list
                                                                menuItemsCodeHashSet.add(menuItem.code);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Only menus whose own code is in targetCodes count, and then every item
                        // in all their groups is added.
                        case CATALOG:
                            for(MenuReference menuReference : menuReferences){
                                StoreMenuREST storeMenu = menuReference.getLoadedMenu();
                                if(storeMenu!=null){
                                    if(target.targetCodes.contains(storeMenu.getCode())){
                                        List<StoreMenuGroup> storeMenuGroups = storeMenu.getMenuGroups();
                                        if(storeMenuGroups!=null){
                                            //Iterate all groups
                                            for(StoreMenuGroup storeMenuGroup : storeMenuGroups){
                                                MenuItem[] menuItems = storeMenuGroup.getMenuItems();
                                                if(menuItems!=null){
                                                    //Iterate all items in the current group
                                                    for(MenuItem menuItem : menuItems){
                                                        menuItemsCodeHashSet.add(menuItem.code);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Looks through all loaded menus and adds the items of each group whose
                        // code is listed, so a group code found in two menus contributes items
                        // from both.
                        case CATEGORY:
                            for(MenuReference menuReference : menuReferences){
                                StoreMenuREST storeMenu = menuReference.getLoadedMenu();
                                if(storeMenu!=null){
                                    List<StoreMenuGroup> storeMenuGroups = storeMenu.getMenuGroups();
                                    if(storeMenuGroups!=null){
                                        //Iterate all groups
                                        for(StoreMenuGroup storeMenuGroup : storeMenuGroups){
                                            if(target.targetCodes.contains(storeMenuGroup.getCode())){
                                                MenuItem[] menuItems = storeMenuGroup.getMenuItems();
                                                if(menuItems!=null){
                                                    //Iterate all items in the current group
                                                    for(MenuItem menuItem : menuItems){
                                                        menuItemsCodeHashSet.add(menuItem.code);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Codes are copied as given, without checking that any loaded menu
                        // actually contains them.
                        case ITEM:
                            //Item codes are present in target.targetCodes
                            menuItemsCodeHashSet.addAll(target.targetCodes);
                            break;
                    }
                }
            }
            // Example: a TAG target matching items A and B, then an ITEM target with codes B and
            // C, yields [A, B, C].
            return new ArrayList<>(menuItemsCodeHashSet);
        }

        return new ArrayList<>();
    }
}
