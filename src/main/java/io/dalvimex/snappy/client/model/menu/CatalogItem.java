/*
 * Holds a catalog entry's code, translated name and a code-keyed map of relations, and moves it
 * across Android parcels. The parcel constructor must read fields in the same order writeToParcel
 * writes them: code, name, relation count, then a key and a relation for each entry. getRelations
 * hands the map's values to menu configuration code, ordered by sequence rather than by key.
 */
package io.dalvimex.snappy.client.model.menu;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.Translation;
import io.dalvimex.snappy.client.model.coupon.CatalogItemRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class CatalogItem implements Parcelable, MenuConfigurableItem {

    @Nullable
    public TreeMap<String, CatalogItemRelation> itemRelations;

    public String code;
    public Translation name;

    public CatalogItem() {

    }

    // Parcelling
    protected CatalogItem(Parcel in) {
        code = in.readString();
        name = in.readParcelable(Translation.class.getClassLoader());
        int size = in.readInt();

        // A count of zero skips allocation and leaves itemRelations null, so an empty map that is
        // written out is read back as null.
        if(size > 0) {
            itemRelations = new TreeMap<>();
            for(int i = 0; i < size; i++)
                itemRelations.put(in.readString(), in.readParcelable(CatalogItemRelation.class.getClassLoader()));
        }

    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(code);
        parcel.writeParcelable(name, i);

        // The count is written even for a null map, so the reader always finds an int here.
        parcel.writeInt(itemRelations == null ? 0 : itemRelations.size());
        if(itemRelations != null) {
            for (Map.Entry<String, CatalogItemRelation> pair : itemRelations.entrySet()) {
                String key = pair.getKey();
                CatalogItemRelation value = pair.getValue();
                parcel.writeString(key);
                parcel.writeParcelable(value, i);
            }
        }

    }

    public static final Creator<CatalogItem> CREATOR = new Creator<CatalogItem>() {
        @Override
        public CatalogItem createFromParcel(Parcel in) {
            return new CatalogItem(in);
        }

        @Override
        public CatalogItem[] newArray(int size) {
            return new CatalogItem[size];
        }
    };

    @Nullable
    @Override
    public MenuAttributeGroup getAttributes() {
        // Catalog items carry no attribute group, so configuration relies only on relations.
        return null;
    }

    @Nullable
    @Override
    public Collection<? extends ConfigurableRelation> getRelations() {
        if(itemRelations == null)
            return null;

        ArrayList<CatalogItemRelation> relationArrayList = new ArrayList<>(itemRelations.values());
        // Sorts ascending by sequence, so relations with sequences 3, 1 and 2 come back as 1, 2, 3
        // whatever their keys. Sorting a new list leaves the map untouched.
        Collections.sort(relationArrayList, (o1, o2) -> o1.sequence - o2.sequence);
        return relationArrayList;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
