/*
 * Models catalog products and holds them in two static, process-wide collections: an
 * insertion-ordered list and a map from object ID to item. addItem and clear change both together.
 * getByObjectID and the two update methods look up the map first, then find that same object's
 * position in the list. ProductItem is a mutable bean. Its optional parts (a demographic question,
 * gender and age conditions, purchase rules) are small nested types, and FavoriteItem reuses it
 * unchanged.
 */
package net.alvavex.try_me.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductContent {

    /**
     * An array of product items.
     */
    public static final List<ProductItem> ITEMS = new ArrayList<>();

    /**
     * A map of product items, by ID.
     */
    public static final Map<String, ProductItem> ITEM_MAP = new HashMap<>();

    /**
     * Mutable product bean with a no-argument constructor, so every field starts at the defaults
     * below and is filled through setters. No setter here references the string constants below,
     * so redeemType, redeemStatus and deliveryType accept any value.
     */
    public static class ProductItem {
        public static final String TYPE_NO_CODE_REQUIRED = "no_code_required";
        public static final String TYPE_READ_ONLY = "read_only";
        public static final String TYPE_REQUIRE_QUESTION = "require_question";
        public static final String TYPE_REQUIRE_CODE = "require_code";

        public static final String STATUS_ACTIVE = "active";
        public static final String STATUS_AWAITING_DELIVERY = "awaiting_delivery";
        public static final String STATUS_DELIVERED = "delivered";
        public static final String STATUS_UNUSED = "unused";
        public static final String STATUS_USED = "used";

        public static final String DELIVERY_TYPE_AT_EVENT_LOCATION = "atEventLocation";
        public static final String DELIVERY_TYPE_AT_CUSTOM_LOCATION = "atCustomLocation";
        public static final String DELIVERY_TYPE_AT_LOCATION = "atLocation";

        private String objectID = "";
        private String title = "";
        private String coverURL = "";
        private String pictureURL = "";
        private String brandPictureURL = "";
        private String description = "";
        private String redeemType = "";
        private String redeemStatus = "";
        /**
         * questions starts as an empty list, but createdAt, deliveryType, customLocation and the
         * nested condition objects start as null. Callers must null-check those getters until a
         * setter has run.
         */
        private List<Question> questions = new ArrayList<>();
        private boolean isFavorite = false;
        private Long createdAt = null;
        private List<String> deliveryType = null;
        private List<String> customLocation = null;
        private String eventLocation = "";
        private Demographic demographic = null;
        private ConditionGender conditionGender = null;
        private ConditionAge conditionAge = null;
        private Purchase purchase = null;
        /**
         * Boxed Boolean: getSponsor returns null after setSponsor(null), and unboxing that result
         * into a boolean throws NullPointerException.
         */
        private Boolean isSponsor = false;

        public ProductItem(){

        }

        public String getObjectID() {
            return objectID;
        }

        public void setObjectID(String objectID) {
            this.objectID = objectID;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCoverURL() {
            return coverURL;
        }

        public void setCoverURL(String coverURL) {
            this.coverURL = coverURL;
        }

        public String getPictureURL() {
            return pictureURL;
        }

        public void setPictureURL(String pictureURL) {
            this.pictureURL = pictureURL;
        }

        public String getBrandPictureURL() {
            return brandPictureURL;
        }

        public void setBrandPictureURL(String brandPictureURL) {
            this.brandPictureURL = brandPictureURL;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getRedeemType() {
            return redeemType;
        }

        public void setRedeemType(String redeemType) {
            this.redeemType = redeemType;
        }

        public String getRedeemStatus() {
            return redeemStatus;
        }

        public void setRedeemStatus(String redeemStatus) {
            this.redeemStatus = redeemStatus;
        }

        public Long getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(Long createdAt) {
            this.createdAt = createdAt;
        }

        public boolean isFavorite() {
            return isFavorite;
        }

        public void setIsFavorite(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        public List<String> getDeliveryType() {
            return deliveryType;
        }

        public void setDeliveryType(List<String> deliveryType) {
            this.deliveryType = deliveryType;
        }

        public List<String> getCustomLocation() {
            return customLocation;
        }

        public void setCustomLocation(List<String> customLocation) {
            this.customLocation = customLocation;
        }

        public String getEventLocation() {
            return eventLocation;
        }

        public void setEventLocation(String eventLocation) {
            this.eventLocation = eventLocation;
        }

        public List<Question> getQuestions() {
            return questions;
        }

        public void setQuestions(List<Question> questions) {
            this.questions = questions;
        }

        public Demographic getDemographic() {
            return demographic;
        }

        public void setDemographic(Demographic demographic) {
            this.demographic = demographic;
        }

        public ConditionAge getConditionAge() {
            return conditionAge;
        }

        public void setConditionAge(ConditionAge conditionAge) {
            this.conditionAge = conditionAge;
        }

        public ConditionGender getConditionGender() {
            return conditionGender;
        }

        public void setConditionGender(ConditionGender conditionGender) {
            this.conditionGender = conditionGender;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public void setPurchase(Purchase purchase) {
            this.purchase = purchase;
        }

        public Boolean getSponsor() {
            return isSponsor;
        }

        public void setSponsor(Boolean sponsor) {
            isSponsor = sponsor;
        }
    }

    /**
     * If an object ID repeats, both items stay in the list while the map keeps only the later one.
     * A null item throws NullPointerException at getObjectID, after the list add has already
     * happened.
     */
    public static void addItem(ProductItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getObjectID(), item);
    }

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * ProductItem does not override equals, so indexOf matches the exact object from the map. An
     * unknown ID yields null from the map and -1 from indexOf when no list slot is null. get(-1)
     * then throws the exception caught below.
     */
    public ProductItem getByObjectID(String objectID) {
        ProductItem selectedItem;
        selectedItem = ITEM_MAP.get(objectID);
        int selectedIndex;
        ProductItem item = null;
        try {
            selectedIndex = ITEMS.indexOf(selectedItem);
            item = ITEMS.get(selectedIndex);
        } catch (IndexOutOfBoundsException e) {
            // Unknown object ID: return null
        }
        return item;
    }

    /**
     * Unlike getByObjectID, nothing is caught here: an unknown ID leads to ITEMS.get(-1), which
     * throws IndexOutOfBoundsException out of this method.
     */
    public void updateRedeemStatus(String objectID, String redeemStatus) {
        ProductItem updateSelectedObject = ITEM_MAP.get(objectID);
        int updateSelectedIndex = ITEMS.indexOf(updateSelectedObject);
        ProductContent.ITEMS.get(updateSelectedIndex).setRedeemStatus(redeemStatus);
        ITEM_MAP.get(objectID).setRedeemStatus(redeemStatus);
    }

    /**
     * Uses the same lookup path as updateRedeemStatus, so an unknown ID also throws
     * IndexOutOfBoundsException. The new flag is read back through isFavorite.
     */
    public void updateFavoriteStatus(String objectID, boolean isFavorite) {
        ProductItem updateSelectedObject = ITEM_MAP.get(objectID);
        int updateSelectedIndex = ITEMS.indexOf(updateSelectedObject);
        ITEMS.get(updateSelectedIndex).setIsFavorite(isFavorite);
        ITEM_MAP.get(objectID).setIsFavorite(isFavorite);
    }

    /**
     * Pairs a question with whether answering it is required; both are fixed at construction.
     */
    public static class Demographic {
        boolean required;
        Question question;

        public Demographic(boolean required, Question question) {
            this.required = required;
            this.question = question;
        }

        public boolean isRequired() {
            return required;
        }

        public Question getQuestion() {
            return question;
        }
    }

    /**
     * Holds a type string, a title, an optional choice list and a multiple-selection flag. The
     * choice list is stored as given, not copied, so later changes to the caller's list show
     * through getChoice.
     */
    public static class Question {
        public static String TYPE_OBJECTIVE = "objective";
        public static String TYPE_SUBJECTIVE = "subjective";

        private String type = "";
        private String title = "";
        private ArrayList<String> choice = null;
        private boolean isMultiple = false;

        public Question(String type, String title, ArrayList<String> choice, boolean isMultiple){
            this.type = type;
            this.title = title;
            this.choice = choice;
            this.isMultiple = isMultiple;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            // Null is stored here as an empty string, but the constructor stores a null title
            // unchanged.
            this.title = title == null ? "" : title;
        }

        public ArrayList<String> getChoice() {
            return choice;
        }

        public void setChoice(ArrayList<String> choice) {
            this.choice = choice;
        }

        public boolean isMultiple() {
            return isMultiple;
        }

        public void setMultiple(boolean isMultiple) {
            this.isMultiple = isMultiple;
        }
    }

    public static class ConditionGender {
        boolean required;
        String gender;

        public ConditionGender(boolean required, String gender) {
            this.required = required;
            this.gender = gender;
        }

        public boolean isRequired() {
            return required;
        }

        public String getGender() {
            return gender;
        }

        /**
         * Exact, case-sensitive String.equals match: a null userGender gives false. A condition
         * built with a null gender throws NullPointerException here.
         */
        public boolean checkGender(String userGender) {
            return gender.equals(userGender);

        }
    }

    public static class ConditionAge {
        boolean required;
        int min;
        int max;

        /**
         * No check that min is at most max is made at construction.
         */
        public ConditionAge(boolean required, int min, int max) {
            this.required = required;
            this.min = min;
            this.max = max;
        }

        public boolean isRequired() {
            return required;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        /**
         * Both bounds are inclusive: with min 18 and max 30, ages 18 and 30 pass and 31 fails. If
         * min is greater than max, no age passes.
         */
        public boolean checkAge(int userAge) {
            return userAge >= min && userAge <= max;
        }
    }

    /**
     * Whether the product can be bought, plus a message string; both are fixed at construction.
     */
    public static class Purchase {
        boolean allowPurchase;
        String message;

        public Purchase(boolean allowPurchase, String message) {
            this.allowPurchase = allowPurchase;
            this.message = message;
        }

        public boolean isAllowPurchase() {
            return allowPurchase;
        }

        public String getMessage() {
            return message;
        }
    }
}
