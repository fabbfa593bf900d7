/*
 * ResponseList whose items are typed as the base Weather record.
 */
package com.library.controlcenter.weather.forecast;

public class RawResponse extends ResponseList<Weather> {
}
