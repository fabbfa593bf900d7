package com.library.controlcenter.weather.forecast;

/**
 * Something that can be assigned a tag.
 */
public interface Tagged {

    /**
     * Assign or change the tag assigned.
     *
     * @param tag to assign
     */
    void setTag(String tag);

}
