/*
 * Maps short error-code strings used by the in-app billing utilities to fixed English messages.
 * The codes are public string constants whose values equal their names, grouped by prefix.
 * GetMessage switches on a code and returns its sentence, or an empty string for any code it does
 * not list. The IEC group's messages describe billing-library outcomes such as a network error, an
 * unavailable service or a user cancel.
 */
package org.obvoza.utils.iab;

/**
 * Holds no state; only static constants and one static lookup method.
 */
public class IabUtilError {
    /**
     * Each value is the same text as its constant name, so the code a caller logs or sends is the
     * name itself. GetMessage's case labels are these constants, so changing a value changes which
     * input string matches.
     */
    public static final String IER001 = "IER001";
    public static final String IER002 = "IER002";
    public static final String IER003 = "IER003";
    public static final String IER004 = "IER004";
    public static final String IER005 = "IER005";
    public static final String IER006 = "IER006";
    public static final String IER007 = "IER007";
    public static final String IER008 = "IER008";

    /**
     * This group has a single code, whose message is the generic "System error.".
     */
    public static final String IERS001 = "IERS001";

    /**
     * The IERI codes cover a missing activity, key or merchant id, and a service that is not ready
     * or could not connect.
     */
    public static final String IERI001 = "IERI001";
    public static final String IERI002 = "IERI002";
    public static final String IERI003 = "IERI003";
    public static final String IERI004 = "IERI004";
    public static final String IERI005 = "IERI005";

    /**
     * The IEC codes carry messages for results reported by the Play Billing side, from user
     * billing errors through to user cancellation.
     */
    public static final String IEC001 = "IEC001";
    public static final String IEC002 = "IEC002";
    public static final String IEC003 = "IEC003";
    public static final String IEC004 = "IEC004";
    public static final String IEC005 = "IEC005";
    public static final String IEC006 = "IEC006";
    public static final String IEC007 = "IEC007";
    public static final String IEC008 = "IEC008";
    public static final String IEC009 = "IEC009";
    public static final String IEC010 = "IEC010";
    public static final String IEC011 = "IEC011";

    /**
     * A string switch compares with equals(), so only an exact, case-sensitive match hits a case.
     * For example, GetMessage("IEC008") returns the network-error sentence, while
     * GetMessage("iec008") and GetMessage("XYZ") both return "". A null argument makes the switch
     * throw NullPointerException.
     */
    public static String GetMessage(String errorCode) {
        // Starting from "" is what lets unknown codes return an empty message rather than null.
        String errorMessage = "";

        switch (errorCode) {
            case IER001:
                errorMessage = "Uid is not found.";
                break;

            case IER002:
                errorMessage = "Productid is not found.";
                break;

            case IER003:
                errorMessage = "In-app billing service is unavailable, please upgrade Android Market/Play.";
                break;

            case IER004:
                errorMessage = "Purchase in not supported.";
                break;

            case IER005:
                errorMessage = "Subscription in not supported.";
                break;

            case IER006:
                errorMessage = "Subscriptionid is not found.";
                break;

            case IER007:
                errorMessage = "Product detailsList is not found.";
                break;

            case IER008:
                errorMessage = "Subscription detailsList is not found.";
                break;

            case IERS001:
                errorMessage = "System error.";
                break;

            case IERI001:
                errorMessage = "Activity is not found.";
                break;

            case IERI002:
                errorMessage = "Key is not found.";
                break;

            case IERI003:
                errorMessage = "Merchantid is not found.";
                break;

            case IERI004:
                errorMessage = "In-app billing not ready.";
                break;

            case IERI005:
                errorMessage = "In-app billing connection fail.";
                break;

            case IEC001:
                errorMessage = "A user billing error occurred during processing.";
                break;

            case IEC002:
                errorMessage = "Error resulting from incorrect usage of the API.";
                break;

            case IEC003:
                errorMessage = "Fatal error during the API action.";
                break;

            case IEC004:
                errorMessage = "The requested feature is not supported by the Play Store on the current device.";
                break;

            case IEC005:
                errorMessage = "The purchase failed because the item is already owned.";
                break;

            case IEC006:
                errorMessage = "Requested action on the item failed since it is not owned by the user.";
                break;

            case IEC007:
                errorMessage = "The requested product is not available for purchase.";
                break;

            case IEC008:
                errorMessage = "A network error occurred during the operation.";
                break;

            case IEC009:
                errorMessage = "The app is not connected to the Play Store service via the Google Play Billing Library.";
                break;

            case IEC010:
                errorMessage = "The service is currently unavailable.";
                break;

            case IEC011:
                errorMessage = "Transaction was canceled by the user.";
                break;

            // Unlisted codes leave errorMessage at its initial "".
            default:
                break;
        }

        return errorMessage;
    }
}
