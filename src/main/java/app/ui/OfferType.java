/*
 * Offer kinds; Offer.fromMap reads offerAmount only for types other than NORMAL.
 */
package app.ui;

enum OfferType {

    NORMAL(),
    DRIVE(),
    SPECIAL_DRIVE(),
    AUTO_DRIVE();

    OfferType() {
    }
}
