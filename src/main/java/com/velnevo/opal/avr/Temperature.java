/*
 * Converts a 10-bit thermistor divider reading to Celsius with the Beta equation referenced to 298
 * K.
 */
package com.velnevo.opal.avr;

/**
 * Convert value from thermistor to temperature
 */

public class Temperature {

    private static final double BETA=4250.0;
    private static final double Tzero=273.0; // Kelvin
    private static final double Tamb=298; // Kelvin

    public static double getTemperatureCelsius(int tempReg) {
        double d=tempReg;
        // A reading of 512 makes the log zero, giving 298 K, which is 25 °C.
        double TK=BETA / (Math.log(d/(1024.0-d))+BETA/Tamb);
        return TK-Tzero;

    }
}
