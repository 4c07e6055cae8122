/*
 * Transaction states, each with a display label; Transaction starts its status text at the UNKNOWN
 * label.
 */
package app.ui;

enum TransactionStatus {
    ANY_STATUS("Any Status"),
    SUCCESS("Success"),
    FAILED("Failed"),
    UNKNOWN("Unknown"),
    PENDING("Pending"),
    PROCESSING("Processing");

    private final String label;

    TransactionStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
