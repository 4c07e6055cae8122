/*
 * Nine app color choices whose ordinals index the color radio buttons; fromOrdinal maps any
 * out-of-range int to DEFAULT.
 */
package sam.technology.dtuserapp;

enum AppColor {
    DEFAULT,
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT;
    public static AppColor fromOrdinal(int ordinal) {
        for(AppColor color: values())
            if(color.ordinal() == ordinal)
                return color;
        return DEFAULT;
    }
}
