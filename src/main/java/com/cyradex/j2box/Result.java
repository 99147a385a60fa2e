package com.cyradex.j2box;

/**
 * A decoded barcode: its text and the format it was read in.
 */
public final class Result {

    private final String text;
    private final BarcodeFormat format;

    public Result(String text, BarcodeFormat format) {
        this.text = text;
        this.format = format;
    }

    public String getText() {
        return text;
    }

    public BarcodeFormat getBarcodeFormat() {
        return format;
    }
}
