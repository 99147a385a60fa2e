package com.cyradex.j2box.client.result;

import com.cyradex.j2box.BarcodeFormat;

/**
 * A product code (UPC-A, UPC-E, EAN-8, EAN-13). Its normalized ID is the UPC-A form of a UPC-E
 * code and the code itself for the others.
 */
public final class ProductParsedResult extends ParsedResult {

    private final String normalizedProductID;

    public ProductParsedResult(String productID, BarcodeFormat format) {
        super(productID);
        normalizedProductID = format == BarcodeFormat.UPC_E && productID.length() == 8 ? convertUPCEtoUPCA(productID) : productID;
    }

    public String getNormalizedProductID() {
        return normalizedProductID;
    }

    /**
     * Expands the six middle digits of an 8-digit UPC-E code by the GS1 rule that its last middle
     * digit names; number system and check digit stay.
     */
    private static String convertUPCEtoUPCA(String upce) {
        String d = upce.substring(1, 7);
        char last = d.charAt(5);
        String middle;
        switch (last) {
            case '0':
            case '1':
            case '2':
                middle = d.substring(0, 2) + last + "0000" + d.substring(2, 5);
                break;
            case '3':
                middle = d.substring(0, 3) + "00000" + d.substring(3, 5);
                break;
            case '4':
                middle = d.substring(0, 4) + "00000" + d.charAt(4);
                break;
            default:
                middle = d.substring(0, 5) + "0000" + last;
                break;
        }
        return upce.charAt(0) + middle + upce.charAt(7);
    }
}
