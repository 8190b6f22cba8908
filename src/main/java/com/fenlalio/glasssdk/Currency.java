package com.fenlalio.glasssdk;

/**
 * Currencies a myPOS payment can be made in. MyPOSIntents sends the constant's name.
 */
public enum Currency {
    GBP, EUR, BGN, CHF, USD, RON, HRK, CZK, DKK, HUF, ISK, NOK, SEK, PLN
}
