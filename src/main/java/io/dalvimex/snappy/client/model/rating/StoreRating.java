/*
 * Holds a table of rating questions and splits them into long and short lists, where an item
 * counts as long only when its properties carry the large category code. Both list getters first
 * sort the shared codes list in place, so each call reorders the table itself and returns items in
 * natural sort order.
 */
package io.dalvimex.snappy.client.model.rating;

import androidx.annotation.NonNull;

import io.dalvimex.snappy.client.model.SnappyCodeTable;
import io.dalvimex.snappy.client.model.SnappyCodeTableCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreRating extends SnappyCodeTable<StoreRating.StoreRatingItem> {
    public static class StoreRatingItem extends SnappyCodeTableCode {
        StoreRatingProperty properties;

        /**
         * Returns false when properties is null, so an item with no properties always goes in the
         * short list; the match against CATEGROY_LARGE ignores case, so "l" also counts as long.
         */
        public boolean isLongQuestion() {
            return null != properties &&
                    StoreRatingProperty.CATEGROY_LARGE.equalsIgnoreCase(properties.category);
        }
    }

    public static class StoreRatingProperty {
        public static String CATEGORY_SMALL = "S";
        public static String CATEGROY_LARGE = "L";

        String category;
        String max;
        String min;
    }

    public boolean isEmpty() {
        return codes.isEmpty();
    }

    @NonNull
    public List<StoreRatingItem> getLongQuestions() {
        List<StoreRatingItem> list = new ArrayList<>();

        Collections.sort(this.codes);
        for (StoreRatingItem i : this.codes) {
            if (i.isLongQuestion())
                list.add(i);
        }
        return list;
    }

    @NonNull
    public List<StoreRatingItem> getShortQuestions() {
        List<StoreRatingItem> list = new ArrayList<>();

        Collections.sort(this.codes);
        for (StoreRatingItem i : this.codes) {
            if (!i.isLongQuestion())
                list.add(i);
        }
        return list;
    }
}
