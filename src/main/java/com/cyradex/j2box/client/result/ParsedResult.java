package com.cyradex.j2box.client.result;

/**
 * A scanned code as the handlers see it. toString gives the display text, which the handlers send
 * to the server as the code.
 */
public class ParsedResult {

    private final String displayResult;

    public ParsedResult(String displayResult) {
        this.displayResult = displayResult;
    }

    public String getDisplayResult() {
        return displayResult;
    }

    @Override
    public String toString() {
        return displayResult;
    }
}
