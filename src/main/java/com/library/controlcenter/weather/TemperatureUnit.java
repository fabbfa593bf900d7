package com.library.controlcenter.weather;

/**
 * The units a temperature can be given in; the weather API answers in the unit it was asked for.
 */
public enum TemperatureUnit {
    Kelvin("K", "standard"),
    Celsius("°C", "metric"),
    Fahrenheit("°F", "imperial");

    private final String symbol;
    private final String apiName;

    TemperatureUnit(String symbol, String apiName) {
        this.symbol = symbol;
        this.apiName = apiName;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * @return the name of this unit system in the weather API's "units" parameter
     */
    public String getApiName() {
        return apiName;
    }

    /**
     * Converts a value given in this unit to the target unit.
     */
    public float convertTo(float value, TemperatureUnit target) {
        final float kelvin;
        switch (this) {
            case Celsius:
                kelvin = value + 273.15f;
                break;
            case Fahrenheit:
                kelvin = (value - 32f) * 5f / 9f + 273.15f;
                break;
            default:
                kelvin = value;
        }
        switch (target) {
            case Celsius:
                return kelvin - 273.15f;
            case Fahrenheit:
                return (kelvin - 273.15f) * 9f / 5f + 32f;
            default:
                return kelvin;
        }
    }

    /**
     * Something that holds temperatures and is told in which unit they are.
     */
    public interface TemperatureUnitListener {
        void onUnitChanged(TemperatureUnit unit);
    }
}
