package sam.technology.dtuserapp;

enum ServiceCodes {
    Bkash_Code("bk"),
    Nagad_Code("ng"),
    Rocket_Code("rk");
    private final String code;
    ServiceCodes(String code){this.code = code;}
    public String getCode(){return code;}
}
