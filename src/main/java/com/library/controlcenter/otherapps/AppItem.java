/*
 * Models one row of the app picker: a display label, a package name, an included flag, and header
 * and top-divider flags that only header rows set. Equality compares package names alone, so two
 * items with one package but different labels are equal. The natural ordering compares labels with
 * String.compareTo, which is case-sensitive.
 */
package com.library.controlcenter.otherapps;

public class AppItem implements Comparable {

    private String name;
    private String packageName;
    private boolean selected = false;
    private boolean showTopDivider = false;
    private boolean header = false;

    public AppItem(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isShowTopDivider() {
        return showTopDivider;
    }

    public void setShowTopDivider(boolean showTopDivider) {
        this.showTopDivider = showTopDivider;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setIncluded(boolean selected) {
        this.selected = selected;
    }

    public boolean isIncluded() {
        return selected;
    }

    // implement equals and compareTo:
    @Override
    public boolean equals(Object o) {
        return this.getPackageName().equals(((AppItem) o).getPackageName());
    }

    @Override
    public int compareTo(Object o) {
        return this.name.compareTo(((AppItem) o).getName());
    }
}
