/*
 * Callback reporting the selected page and changes in page count.
 */
package com.alrivia.launcher;

public interface SelectionListener {

    public void onPageSelected(int page);

    public void onPageCountChanged(int pageCount);
}
