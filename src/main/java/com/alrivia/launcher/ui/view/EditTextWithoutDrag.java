/*
 * An edit text that refuses drags recognised by DragItem.isDragEvent, so those drags are not taken
 * as text drops, while other drags behave as usual.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.DragEvent;

import com.alrivia.launcher.recycler.adapter.DragItem;

public class EditTextWithoutDrag extends AppCompatEditText {
    public EditTextWithoutDrag(Context context) {
        super(context);
    }

    public EditTextWithoutDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false on the start event opts this view out of the rest of that drag.
                // Any other start event falls through to the default case.
                if (DragItem.isDragEvent(event)) return false;
            default:
                return super.onDragEvent(event);
        }
    }
}
