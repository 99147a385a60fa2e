package com.cyradex.j2box;

/**
 * The symbologies a scan can come in; the first four are the product codes.
 */
public enum BarcodeFormat {
    UPC_A,
    UPC_E,
    EAN_8,
    EAN_13,
    CODE_128,
    QR_CODE
}
