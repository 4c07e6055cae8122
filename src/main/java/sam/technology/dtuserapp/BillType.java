/*
 * Bill payment types, each carrying a short code string, except the last, which holds
 * comma-separated message fragments.
 */
package sam.technology.dtuserapp;

enum BillType {
    Akash_DTH_Code("adth"),
    BPDB_Pre_Code("bpre"),
    BPDB_Pos_Code("bpos"),
    Palli_Post_Code("ppos"),
    DESCO("desco"),
    Bill_Messages_Pattern("BPDB Token,bill successfully,BillPay to");
    private final String code;
    BillType(String code){this.code = code;}
    public String getCode(){return code;}
}
