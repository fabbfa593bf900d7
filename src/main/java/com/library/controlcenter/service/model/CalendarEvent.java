/*
 * Immutable event record with a title, start and end times held as longs, and an int colour, all
 * fixed at construction.
 */
package com.library.controlcenter.service.model;

public class CalendarEvent {
    public final String title;
    public final long startTime;
    public final long endTime;
    public final int color;

    public CalendarEvent(String title, long startTime, long endTime, int color) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.color = color;
    }
}
