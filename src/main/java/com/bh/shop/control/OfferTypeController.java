/*
 * Keeps one shared instance that filters offer records by category into a single reusable result
 * list, plus a map from category number to a lowest-price string. Each record is a map of string
 * fields, and a category is chosen by its "classification" or "price_type" value. getListOfType
 * returns the cached list when asked for the category that was filtered last. Otherwise it clears
 * the list, records the new category in the static TYPE_CURRENT, and refills the list from the
 * given records. init resets both the list and the remembered category, so the next request
 * filters afresh.
 */
package com.bh.shop.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferTypeController {

    /**
     * Created lazily on the first getInstance call and reused by every later call.
     */
    private static OfferTypeController mInstance = null;
    private List<HashMap<String, String>> mCurrentData = null;
    private Map<Integer, String> typeLowerPrice = null;
    /**
     * Static, so the last filtered category is shared through the class; 1 matches none of the
     * Type constants, so after init any Type request runs its filter.
     */
    public static int TYPE_CURRENT = 1;

    private OfferTypeController() {
        mCurrentData = new ArrayList<HashMap<String, String>>();
        typeLowerPrice = new HashMap<Integer, String>();
    }

    public static OfferTypeController getInstance() {
        if (mInstance == null) {
            mInstance = new OfferTypeController();
        }
        return mInstance;
    }

    public static interface Type {
        public static final int TYPE_NEW = 2;
        public static final int TYPE_USED = 3;
        public static final int TYPE_EBOOK = 4;
        public static final int TYPE_RENTAL = 5;
        public static final int TYPE_INT = 6;
    }

    public void init() {
        clearAll();
        TYPE_CURRENT = 1;

    }

    /**
     * Callers always get the same list object back, so a later call with a different category
     * overwrites what an earlier caller holds. A type that is neither current nor one of 2 to 6
     * returns the list unchanged and leaves TYPE_CURRENT as it was.
     */
    public List<HashMap<String, String>> getListOfType(
            List<HashMap<String, String>> dataCopy, int type) {
        // Skips the filter even when dataCopy differs from the records used last time.
        if (type == TYPE_CURRENT) {
            return mCurrentData;
        }
        if (type == Type.TYPE_NEW) {
            getTypeOfNew(dataCopy);
        } else if (type == Type.TYPE_EBOOK) {
            getTypeOfEbook(dataCopy);
        } else if (type == Type.TYPE_USED) {
            getTypeOfUsed(dataCopy);
        } else if (type == Type.TYPE_RENTAL) {
            getTypeOfRental(dataCopy);
        } else if (type == Type.TYPE_INT) {
            getTypeOfInt(dataCopy);
        }
        return mCurrentData;
    }

    public int getSize() {
        return mCurrentData.size();
    }

    public void clearAll() {
        mCurrentData.clear();
    }

    /**
     * A second call for the same type replaces the earlier price.
     */
    public void addTypePrice(int type, String lowPrice) {
        typeLowerPrice.put(type, lowPrice);
    }

    /**
     * Returns null for a type that was never added.
     */
    public String getPriceOfType(int type) {
        return typeLowerPrice.get(type);
    }

    /**
     * The list is cleared before filling, so results never accumulate across categories; the
     * matching maps from dataCopy are added themselves rather than copied.
     */
    private void getTypeOfNew(List<HashMap<String, String>> dataCopy) {
        String classification = "";
        mCurrentData.clear();
        TYPE_CURRENT = Type.TYPE_NEW;
        for (HashMap<String, String> hashMap : dataCopy) {
            classification = hashMap.get("classification");
            // A record without a "classification" key gives null here, and calling equals on it
            // throws NullPointerException.
            if (classification.equals("new")) {
                mCurrentData.add(hashMap);
            }
        }
    }

    private void getTypeOfUsed(List<HashMap<String, String>> dataCopy) {
        String classification = "";
        mCurrentData.clear();
        TYPE_CURRENT = Type.TYPE_USED;
        for (HashMap<String, String> hashMap : dataCopy) {
            classification = hashMap.get("classification");
            if (classification.equals("used")) {
                mCurrentData.add(hashMap);
            }
        }
    }

    /**
     * Ebook, rental and international are matched on "price_type", unlike new and used, which are
     * matched on "classification"; a record missing that key throws the same NullPointerException.
     */
    private void getTypeOfEbook(List<HashMap<String, String>> dataCopy) {
        String priceType = "";
        mCurrentData.clear();
        TYPE_CURRENT = Type.TYPE_EBOOK;
        for (HashMap<String, String> hashMap : dataCopy) {
            priceType = hashMap.get("price_type");
            if (priceType.equals("ebook")) {
                mCurrentData.add(hashMap);
            }
        }
    }

    private void getTypeOfRental(List<HashMap<String, String>> dataCopy) {
        String priceType = "";
        mCurrentData.clear();
        TYPE_CURRENT = Type.TYPE_RENTAL;
        for (HashMap<String, String> hashMap : dataCopy) {
            priceType = hashMap.get("price_type");
            if (priceType.equals("rental")) {
                mCurrentData.add(hashMap);
            }
        }
    }

    private void getTypeOfInt(List<HashMap<String, String>> dataCopy) {
        String priceType = "";
        mCurrentData.clear();
        TYPE_CURRENT = Type.TYPE_INT;
        for (HashMap<String, String> hashMap : dataCopy) {
            priceType = hashMap.get("price_type");
            if (priceType.equals("international")) {
                mCurrentData.add(hashMap);
            }
        }
    }

}
