package com.alrivia.launcher;

public interface SelectionListener {

    public void onItemSelected(int position);

    public void onItemDeselected(int position);
}
