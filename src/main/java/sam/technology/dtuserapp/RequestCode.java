package sam.technology.dtuserapp;

enum RequestCode {
    ADD_Balance_Code("ab");
    private final String code;
    RequestCode(String code){this.code = code;}
    public String getCode(){return code;}
}
