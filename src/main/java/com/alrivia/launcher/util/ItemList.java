package com.alrivia.launcher.util;

import java.util.ArrayList;

/**
 * The list of grid cells an adapter shows, in adapter order.
 */
public class ItemList<T> extends ArrayList<T> {
}
