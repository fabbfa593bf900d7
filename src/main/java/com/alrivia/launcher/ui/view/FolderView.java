/*
 * Controls a folder overlay that lives inside an existing layout. Opening a folder loads its
 * children from IconOrderDatabase into a drag-enabled adapter and grows a floating panel from a
 * tap point. Closing shrinks the panel toward an anchor that a listener supplies, then saves or
 * destroys the container and notifies the listeners. The opening and closing flags block
 * overlapping transitions, and folderId holds -3 while nothing is shown. attachData must run
 * before either show method, because it supplies the repository and the drag controller. Drags are
 * forwarded to the adapter through FolderDragHost, and a drag that leaves onto the dim background
 * starts an AutoScroller whose callback closes the folder.
 */
package com.alrivia.launcher.ui.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.AppManager;
import com.alrivia.launcher.appmanager.database.IconOrderDatabase;
import com.alrivia.launcher.gesture.AutoScroller;
import com.alrivia.launcher.recycler.DragController;
import com.alrivia.launcher.recycler.PagingRecyclerView;
import com.alrivia.launcher.recycler.RecyclerGridParams;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.DragItem;
import com.alrivia.launcher.recycler.adapter.FolderData;
import com.alrivia.launcher.recycler.adapter.IconAdapterDrag;
import com.alrivia.launcher.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for the folder view
 */
public class FolderView
    implements View.OnDragListener, AutoScroller.AutoScrollCallback {
    private static final String logTag = "b";
    private final View contentBackground;
    private final RecyclerDragListener dragListener = new RecyclerDragListener();
    /**
     * When several listeners accept a folder, the last one iterated becomes activeListener. When
     * several return an anchor, the first non-null one is used.
     */
    private final ArraySet<FolderListener> listeners = new ArraySet<>();
    private final FolderDragHost dragHost = new FolderDragHost();

    private View container;
    private RealtimeBlurView dimBackground;
    private View floatView;
    private EditText titleField;
    private PagingRecyclerView recyclerView;

    // id of the shown folder, -3 while no folder is shown
    private long folderId = -3;
    private IconAdapterDrag folderAdapter;
    private RecyclerGridParams gridParams;
    private boolean opening = false;
    private boolean closing = false;
    private float pivotX;
    private float pivotY;
    private IconOrderDatabase folderRepository;
    private FolderListener activeListener; //listener that responded to the open folder call
    private DragController dragController;
    /**
     * Set by hideFolder and read by onFolderClosed, which skips saving while it is true. It is
     * reset once the close finishes.
     */
    private boolean sendClipData = false;
    /**
     * Its callback does not scroll. onAutoScroll closes the folder, so it works as a hover timer
     * for drags that leave the panel.
     */
    private AutoScroller autoScroller = new AutoScroller(this, 800, false, false);

    /**
     * The grid is sized from the folder parameters. The container stays disabled until a folder is
     * opened.
     */
    public FolderView(View view) {
        container = view.findViewById(R.id.layFolderContainer);
        dimBackground = (RealtimeBlurView) view.findViewById(R.id.folderBackgroundDim);
        floatView = view.findViewById(R.id.folderFloat);
        contentBackground = view.findViewById(R.id.folderBackground);
        titleField = (EditText) view.findViewById(R.id.folderTitle);
        recyclerView = (PagingRecyclerView) view.findViewById(R.id.folderRecyclerView);
        gridParams = RecyclerGridParams.fromResource(view.getContext(), R.array.app_folder_params);
        recyclerView.setupGridLite(gridParams);
        dimBackground.setOnDragListener(this);
        updateBackgroundColor();
        dimBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                // Clicks on the dim area are ignored while either animation runs, so a close
                // cannot cut into an opening or repeat itself.
                if (!closing && !opening) {
                    closeFolder();
                }
            }
        });
        titleField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Done drops focus and hides the keyboard only. The title is read from the field
                // later, when the folder is saved.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(logTag, "onEditorAction: done");
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        container.setEnabled(false);

        folderAdapter = new IconAdapterDrag(container.getContext(), gridParams, 1, dragHost);
        folderAdapter.setName("F");
        recyclerView.setAdapter(folderAdapter);
        recyclerView.setOnDragListener(dragListener);
    }

    public void updateBackgroundColor() {
        final Context context = dimBackground.getContext();
        final int backgroundColor;
        // Launcher style 1 uses the dark dim color. Every other style uses the default overlay
        // color.
        if (AppPreferences.getLauncherStyle(context) == 1) {
            backgroundColor = ContextCompat.getColor(dimBackground.getContext(), R.color.dimDark);
        } else {
            backgroundColor = ContextCompat.getColor(dimBackground.getContext(), R.color.default_overlay_color);
        }
        contentBackground.setBackgroundColor(backgroundColor);
    }

    /**
     * Writes into the existing layout params without requesting a layout, so the new width applies
     * on the next layout pass.
     */
    public void setContainerWidth(final int width) {
        ((RelativeLayout.LayoutParams) container.getLayoutParams()).width = width;
    }

    /**
     * The grid size in cells times the item size gives the recycler size. For example, 4 columns
     * of 180 px give a width of 720.
     */
    public void changeRecyclerSize(final int itemWidth, final int itemHeight) {
        Log.e(logTag, "changeRecyclerSize: " + gridParams.getRows());
        recyclerView.getLayoutParams().width = itemWidth * gridParams.getColumns();
        recyclerView.getLayoutParams().height = itemHeight * gridParams.getRows();
    }

    /**
     * Must be called before a folder is opened. openFolder and saveFolder use the repository, and
     * openFolder uses the drag controller.
     */
    public void attachData(final RecyclerView.RecycledViewPool recycledPool, final AppManager appManager, final DragController dragController) {
        this.dragController = dragController;
        recyclerView.setRecycledViewPool(recycledPool);
        folderAdapter.attach(appManager, dragController ,null);
        folderRepository = appManager.getDatabase();
    }

    public void addListener(final FolderListener listener) {
        listeners.add(listener);
    }

    /**
     * Creates a new folder for the given item and opens it. If the folder can't be created, nothing is opened.
     */
    public void showFolderForItem(final AppData dragItem, final PointF initialPosition) {
        // This check runs before createContainer, so a rejected call never creates a container.
        if (opening || closing) {
            return;
        }
        final long newFolder = folderRepository.createContainer(dragItem.getItemId());
        // A result of -3 or below means creation failed. The folder stays closed and nothing else
        // changes.
        if (newFolder <= -3) {
            Log.e(logTag, "showFolder: FAILED TO CREATE FOLDER FOR " + dragItem.getItemId());
            return;
        }
        openFolder(newFolder, initialPosition.x, initialPosition.y);
    }

    /**
     * No transition check here, because openFolder does its own check.
     */
    public void showFolderForContainer(final FolderData folderData, final PointF initialPosition) {
        openFolder(folderData.getItemId(), initialPosition.x, initialPosition.y);
    }

    private void openFolder(final long folderId, final float x, final float y) {
        if (opening || closing) {
            return;
        }

        final FolderData.StaticFolderData folderData = folderRepository.loadFolder(folderId);
        // Items are set in slot order with their folder id, so the adapter shows empty slots in
        // place.
        folderAdapter.setItems(folderData.getChildrenBySlot(), folderId);
        titleField.setText(folderData.getTitle());

        // Set before the listeners are queried and before any drag, since isFolderOpen and
        // acceptDrop read it.
        this.folderId = folderId;

        container.setVisibility(View.VISIBLE);
        container.setEnabled(true);
        // onFolderClosed pushes the container down by its own height, so the translation is reset
        // before showing it again.
        container.setTranslationY(0);
        dimBackground.setAlpha(0);
        dimBackground.setBlurEnabled(true);
        dimBackground.animate().setDuration(250).alpha(1);
        titleField.setAlpha(0);
        titleField.animate().setDuration(250).alpha(1);

        List<DragItem> children = folderData.getChildrenAsItems();
        //check if any listener can receive the folder
        for (final FolderListener listener : listeners) {
            if (listener.canAcceptFolder(folderId, folderData.getTitle(), children)) {
                activeListener = listener;
            }
        }
        dragController.dragState.setReturnHost(dragHost);
        // A width of 0 means the panel has not been laid out yet. It is hidden and the open
        // animation is posted, so animateOpen computes the pivot from the real size.
        if (floatView.getWidth() == 0) {
            floatView.setVisibility(View.INVISIBLE);
            floatView.post(new Runnable() {
                @Override
                public void run() {
                    floatView.setVisibility(View.VISIBLE);
                    animateOpen(x, y);
                }
            });
        } else {
            animateOpen(x, y);
        }
    }

    private void animateOpen(final float x, final float y) {
        // Centers the panel on the tap point. For example, x = 540 with a width of 600 gives
        // pivotX = 240. The width is halved with integer division. Animating the translation back
        // to 0 grows the panel from there into its laid-out place.
        pivotX = x - floatView.getWidth() / 2;
        pivotY = y - floatView.getHeight() / 2;
        floatView.setScaleX(0);
        floatView.setScaleY(0);
        floatView.setAlpha(1);
        floatView.setX(pivotX);
        floatView.setY(pivotY);
        floatView.animate().withEndAction(new Runnable() {
            @Override
            public void run() {
                opening = false;
            }
        }).scaleX(1).scaleY(1).setDuration(250).translationX(0).translationY(0).setInterpolator(new OvershootInterpolator());
        // opening is set right after the animation starts. The end action clears it, which
        // re-enables clicks and closing.
        opening = true;
    }

    /**
     * Closes the folder, saves its content and notifies the listeners.
     */
    public void closeFolder() {
        // Passing false makes onFolderClosed save the content.
        hideFolder(false);
    }

    /**
     * closes the folder.
     *
     * @param sendClipData if true, the folder content is not saved when the folder is closed.
     */
    private void hideFolder(final boolean sendClipData) {
        // Only a close already in progress is rejected here. A folder that is still opening can be
        // closed through this path.
        if (closing) {
            return;
        }

        PointF anchor = null;
        // Every listener is asked, but only the first non-null anchor is kept.
        for (FolderListener listener : listeners) {
            PointF listenerData = listener.getFolderAnchor(folderId);
            if (anchor == null) {
                anchor = listenerData;
            }
        }

        // With no anchor, the panel shrinks toward the container's center. A 1080 by 1920
        // container gives (540, 960).
        if (anchor == null) {
            Log.w(logTag, "hideFolder: no listener returned a valid point while closing the folder");
            anchor = new PointF(container.getWidth() / 2, container.getHeight() / 2);
        }

        // Subtracting half the panel size centers the shrunk panel on the anchor.
        pivotX = anchor.x - floatView.getWidth() / 2;
        pivotY = anchor.y - floatView.getHeight() / 2;


        floatView.animate().scaleX(0.15F).scaleY(0.15F).alpha(0).x(pivotX).y(pivotY)
                .setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator()).setDuration(250)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        onFolderClosed();
                    }
                });
        dimBackground.animate().setDuration(250).alpha(0);
        titleField.animate().setDuration(250).alpha(0);
        closing = true;
        this.sendClipData = sendClipData;
    }

    /**
     * called when the closing animation has finished.
     */
    private void onFolderClosed() {
        // With sendClipData true, the content is neither saved nor sent. The close only logs, and
        // the database is left as it was.
        if (sendClipData) {
            if (activeListener != null) {
                Log.e(logTag, "onFolderClosed: this used to send clipdata to " + activeListener);
            }
        } else {
            // saveFolder runs before folderId and the title are cleared below, because it reads
            // both.
            saveFolder(folderAdapter.getItems());
        }

        sendClipData = false;
        closing = false;
        container.setVisibility(View.GONE);
        container.setEnabled(false);
        // Resetting the flags first lets a new open start once this method ends. Setting folderId
        // to -3 last makes isFolderOpen report false from here on.
        container.setTranslationY(container.getHeight());


        folderAdapter.clearDragOver();
        folderAdapter.setItems(null, -3);
        recyclerView.resetToFirstPage();
        activeListener = null;
        titleField.setText("");
        folderId = -3;
    }

    /**
     * Fill items are dropped when counting. For example, three entries of which two are fill items
     * leave one real item, so the container is destroyed. With two or more real items, the full
     * list, fill items included, is saved under the current title. Listeners always get only the
     * real items and a null clip.
     */
    private void saveFolder(List<DragItem> folderItems) {
        // save only folders with at least two items
        List<DragItem> realItems = new ArrayList<>();
        for (int i = 0; i < folderItems.size(); i++) {
            if (!folderItems.get(i).isFillItem()) {
                realItems.add(folderItems.get(i));
            }
        }

        if (realItems.size() < 2) {
            if (!folderRepository.destroyContainer(folderId)) {
                Log.e(logTag, "saveFolderAndNotifyListener: Failed to destroy container " + folderId);
            } else {
                Log.d(logTag, "saveFolderAndNotifyListener: destroyed container " + folderId);
            }
        } else if (folderId > -3) {
            String title = titleField.getText().toString();
            folderRepository.saveContainer(folderId, folderItems, title);
        }

        for (FolderListener listener : listeners) {
            listener.onFolderDismissed(folderId, titleField.getText().toString(), realItems, null);
        }
    }

    @Override
    public boolean onDrag(final View v, final DragEvent event) {
        // The dim background joins a drag only if it is a launcher DragItem drag. Returning false
        // here skips the later events of that drag.
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            return DragItem.isDragEvent(event);
        }

        // Reaching the background while a drag is still marked as hovering over the folder grid
        // starts the timer that closes the folder.
        if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED && dragListener.hovering) {
            autoScroller.setDirection(2);
        }

        // stop scrolling
        if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
            autoScroller.stop();
        }
        // Returning false for every other event means the background never consumes a drop.
        return false;
    }

    private void stopAutoScroll() {
        autoScroller.stop();
    }

    public boolean isFolderOpen() {
        // Only an id above -1 counts as a shown folder, and a folder that is closing already
        // reports as closed.
        return folderId > -1 && !closing;
    }

    @Override
    public void onAutoScroll(int direction) {
        closeFolder();
    }


    @Override
    public String toString() {
        return FolderView.class.getSimpleName();
    }

    /**
     * If the payload lists the shown folder among its folders, the folder closes without saving.
     * If it is only among the pending entries, the adapter drops the uninstalled apps and the
     * folder stays open.
     */
    public void refreshItems(final AppManager.UninstallPayload packageChanged) {
        for (final FolderData.StaticFolderData folder : packageChanged.getFolders()) {
            if (folder.getItemId() == folderId) {
                hideFolder(true);
                return;
            }
        }

        for (final FolderData.StaticFolderData folder : packageChanged.getPendingEntries()) {
            if (folder.getItemId() == folderId) {
                folderAdapter.onAppsUninstalled(packageChanged);
            }
        }
    }

    public void updateItems(List<AppData.AppDataItem> icons) {
        folderAdapter.onAppsUpdated(icons);
    }

    /**
     * used to manage the replacing and restoring of the original folder-drop-dragHost.
     */
    private class FolderDragHost implements DragController.DragState.DragHost {
        @Override
        public void acceptReturnHost(final DragController.DragState.DragHost host) {
            folderAdapter.acceptReturnHost(host);
        }

        @Override
        public void onDragMove(final float x, final float y) {
            folderAdapter.onDragMove(x, y);
        }

        @Override
        public void onDragEnter() {
            // Coming back over the panel cancels a close that is pending from an earlier exit.
            stopAutoScroll();
            folderAdapter.onDragEnter();
        }

        @Override
        public void onDragExit() {
            // Leaving the panel during a drag starts the close timer. Re-entering before it fires
            // stops it again.
            autoScroller.setDirection(2);
            folderAdapter.onDragExit();
        }

        @Override
        public boolean onDrop(final DragItem dragItem, final DragEvent event) {
            return folderAdapter.onDrop(dragItem, event);
        }

        @Override
        public boolean acceptDrop(final DragItem dragItem, final DragEvent event) {
            // Drops are refused once closing starts or when no folder is shown.
            return isFolderOpen() && folderAdapter.acceptDrop(dragItem, event);
        }

        @Override
        public void onDragEnd() {
            FolderView.this.stopAutoScroll();
            folderAdapter.onDragEnd();
        }

        @Override
        public String toString() {
            return "DragHost for " + folderAdapter;
        }
    }

    public interface FolderListener {

        /**
         * called when you can handle a folder
         * @param changedFolder the folder that was changed
         * @param name its title
         * @param children the items in the folder
         */
        boolean canAcceptFolder(long changedFolder, String name, List<DragItem> children);

        /**
         * called when a folder was closed
         * @param changedFolder the folder that was changed
         * @param name its title
         * @param list the items from the folder
         * @param clipData old school clipdata
         */
        void onFolderDismissed(long changedFolder, String name, List<DragItem> list, ClipData clipData);

        PointF getFolderAnchor(long changedFolder);

    }

    private class RecyclerDragListener
        implements View.OnDragListener {
        /**
         * Set on ENTERED and cleared only on ENDED, not on EXITED. So it stays true after the drag
         * leaves the grid, which lets the background start the close timer.
         */
        boolean hovering = false;

        @Override
        public boolean onDrag(final View view, final DragEvent event) {
            if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                hovering = true;
            }

            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                hovering = false;
            }
            // Every event is passed to the recycler, whatever its action, and its result is
            // returned.
            return recyclerView.forwardDragEvent(view, event);
        }
    }
}
