package com.daldedor.lib;

public class StringFunctions {

    /**
     * The number with its English ordinal suffix: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st.
     */
    public static String getOrdinalForInt(int intNumber) {
        if (intNumber % 100 >= 11 && intNumber % 100 <= 13) {
            return intNumber + "th";
        }
        switch (intNumber % 10) {
            case 1:
                return intNumber + "st";
            case 2:
                return intNumber + "nd";
            case 3:
                return intNumber + "rd";
            default:
                return intNumber + "th";
        }
    }
}
