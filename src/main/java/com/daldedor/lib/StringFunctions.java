package com.daldedor.lib;

public class StringFunctions {

    /**
     * The English ordinal suffix for a number: "st" for 1, "nd" for 2, "rd" for 3, "th" for 4 and 11 to 13.
     */
    public static String getOrdinalForInt(int intNumber) {
        if (intNumber % 100 >= 11 && intNumber % 100 <= 13) {
            return "th";
        }
        switch (intNumber % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
