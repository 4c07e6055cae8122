/*
 * Mobile operator codes as short lowercase strings, plus a one-letter postpaid extension.
 */
package sam.technology.dtuserapp;

enum OperatorCode {
    GP_Code("gp"),
    BL_Code("bl"),
    RB_Code("rb"),
    AT_Code("at"),
    TT_Code("tt"),
    SK_Code("sk"),
    PostPaid_Extention("p");
    private final String code;
    OperatorCode(String code){this.code = code;}
    public String getCode(){return code;}
}
