package sam.technology.dtuserapp;

enum SmsCodes {
    Balance_Code("bal"),
    Balance_Message_Start("Balance: "),
    Balance_Message_End(" Tk");
    private final String code;
    SmsCodes(String code){this.code = code;}
    public String getCode(){return code;}
}
