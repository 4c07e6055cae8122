package app.ui;

/**
 * The request types a transaction or offer names; constant names match the server's strings,
 * because valueOf is used.
 */
enum OperatorType {
    GP("Grameenphone"),
    GPP("Grameenphone Postpaid"),
    SK("Skitto"),
    BL("Banglalink"),
    BLP("Banglalink Postpaid"),
    RB("Robi"),
    RBP("Robi Postpaid"),
    AT("Airtel"),
    ATP("Airtel Postpaid"),
    TT("Teletalk"),
    TTP("Teletalk Postpaid"),
    BK("bKash"),
    B("bKash"),
    RK("Rocket"),
    s("Rocket"),
    NG("Nagad"),
    N("Nagad"),
    ADTH("Akash DTH"),
    BPRE("BPDB Prepaid"),
    BPOS("BPDB Postpaid"),
    PPOS("Palli Bidyut Postpaid"),
    DESCO("DESCO"),
    REG("Registration"),
    FT("Balance Transfer"),
    AB("Add Balance"),
    MONTHLY_BONUS("Monthly Bonus"),
    MONTHLY_CHARGE("Monthly Charge"),
    DRIVE_BONUS("Drive Bonus"),
    TRX_REFUND("Transaction Refund"),
    TRX_CHARGE("Transaction Charge"),
    ADD_API_BALANCE("Add API Balance"),
    REMOVE_API_BALANCE("Remove API Balance"),
    ADD_BALANCE("Add Balance"),
    REMOVE_BALANCE("Remove Balance");

    private final String label;

    OperatorType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
