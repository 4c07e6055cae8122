/*
 * Holds one offer parsed from a map by fromMap, which fills the fields in place and returns the
 * same object so it can be chained after construction; the getters only read them. amount and
 * offerAmount stay -1 until fromMap runs.
 */
package app.ui;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

public class Offer implements Serializable {
    private String id,offerDetails;
    private double amount = -1;
    private double offerAmount = -1;
    private OperatorType operatorType;
    private OfferType offerType;
    private boolean disabled = false;

    Offer fromMap(HashMap<String,Object> map){
        id = Objects.requireNonNull(map.get("_id")).toString();

        offerDetails = Objects.requireNonNull(map.get("offerDetails")).toString();

        // valueOf throws for any name not in the enum, as requireNonNull does for a missing key.
        operatorType = OperatorType.valueOf(Objects.requireNonNull(map.get("operatorType")).toString());

        offerType = OfferType.valueOf(Objects.requireNonNull(map.get("offerType")).toString());

        if (map.containsKey("isDisabled")) {
            disabled = Boolean.parseBoolean(Objects.requireNonNull(map.get("isDisabled")).toString());
        }

        amount = Double.parseDouble(Objects.requireNonNull(map.get("amount")).toString());

        // A NORMAL offer ignores any "offerAmount" entry and copies amount; the other types
        // require it.
        offerAmount = offerType!=OfferType.NORMAL ? Double.parseDouble(Objects.requireNonNull(map.get("offerAmount")).toString()) : amount;

        return this;
    }

    public double getAmount() {
        return amount;
    }
    public String getId() {
        return id;
    }
    public double getOfferAmount() {
        return offerAmount;
    }
    public String getOfferDetails() {
        return offerDetails;
    }
    public OfferType getOfferType() {
        return offerType;
    }
    public OperatorType getOperatorType() {
        return operatorType;
    }
    public boolean isDisabled() {
        return disabled;
    }
}
