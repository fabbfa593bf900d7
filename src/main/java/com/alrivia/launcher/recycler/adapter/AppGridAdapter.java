package com.alrivia.launcher.recycler.adapter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.library.controlcenter.util.PreferenceStore;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ads.DialerAdActivity;
import com.alrivia.launcher.appmanager.AppManager;
import com.alrivia.launcher.appmanager.BlockState;
import com.alrivia.launcher.appmanager.IconLoader;
import com.alrivia.launcher.recycler.DragController;
import com.alrivia.launcher.recycler.PagingRecyclerView;
import com.alrivia.launcher.recycler.RecyclerGridParams;
import com.alrivia.launcher.securedapps.PinActivity;
import com.alrivia.launcher.ui.view.EditBubbleView;
import com.alrivia.launcher.ui.view.FolderView;
import com.alrivia.launcher.util.ItemList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

// Concrete adapter for generating grids for apps or apps and folders.
public class AppGridAdapter extends RecyclerView.Adapter<DragItem.DragItemViewHolder> implements  IconLoader.IconListener, FolderView.FolderListener {
    private static final String TAG = "d";

    private final Context context;
    // data
    ItemList<DragItem> items;
    public String name = "";
    // state
    FolderSlot openFolder;
    PagingRecyclerView pager;
    // source data for the grid
    AppManager appManager;
    // Layout parameters
    final RecyclerGridParams layout;
    // Click handler
    DragController dragHandler;
    // Folder handler
    FolderView folderManager;
    long folderId = -3L;
    List<DragItem.DragItemViewHolder> holders = new ArrayList<>();
    private int pageMode = 0;

    /**
     * Create the grid adapter
     */
    public AppGridAdapter(Context context, RecyclerGridParams spec, int pageMode) {
        this.context = context;
        this.layout = spec;
        this.pageMode = pageMode;
    }

    // Let us know what to name our slots.
    public void setName(String name) {
        this.name = name;
    }

    // Fill the grid with the given items and refresh it
    public void setItems(SparseArray<DragItem> map, long folderId) {
        this.folderId = folderId;
        populate(map);
        notifyDataSetChanged();
    }

    // Establish events for the adapter to listen to
    public void attach(AppManager appManager,
                       DragController dragHandler,
                       FolderView folderManager) {
        this.appManager = appManager;
        this.appManager.getIconCache().addListener(this);
        this.dragHandler = dragHandler;
        this.dragHandler.addListener(this);
        this.folderManager = folderManager;

        if(folderManager != null)
            this.folderManager.addListener(this);
    }

    public ArrayList<DragItem> getItems() {
        return items;
    }

    public boolean canAddPage() {
        // Only page modes 2 and 3 may add a page.
        if(pageMode != 2 &&
                pageMode != 3)
            return false;

        return addEmptyPage();
    }

    protected boolean canAddPageStart() {
        // Only page modes 1 and 3 may add a page here, although the page is still appended at the
        // end.
        if(pageMode != 1 &&
           pageMode != 3)
            return false;

        return addEmptyPage(); // addEmptyPage creates page at the end of the grid
    }

    /**
     * Add an empty page at the end of the grid
     */
    private boolean addEmptyPage() {
        // don't add a page while the last one is still empty
        if(isLastPageEmpty())
            return false;

        // do addition action (add new screen if we're over it)
        // this is where to add empty last page
        int nextPage = layout.pageOf(getItemCount());
        int begin = layout.pageStartIndex(nextPage);
        // Appends exactly one page of empty cells after the current items.
        for(int i = 0; i < layout.getCellCount(); i++)
            items.add(new EmptyData(begin + i));

        // recalculate item offsets
        notifyItemRangeInserted(begin, layout.getCellCount());
        Log.d(TAG, "doCreateNewPage: " + nextPage);
        return true;
    }

    /**
     * Remove last page if it's empty
     */
    public boolean removePage() {
        // check if last page empty
        if(!isLastPageEmpty())
            return false;

        // drop last page
        int pageBegin = getItemCount() - 1 - layout.getCellCount();
        int pageEnd = pageBegin + layout.getCellCount();

        // Removing from the highest index down keeps the lower indices valid while the list
        // shrinks.
        for(int i = pageEnd; i > pageBegin; i--)
            items.remove(i);
        notifyItemRangeRemoved(pageBegin + 1, layout.getCellCount());

        // An open folder slot on the removed page loses its cached holder.
        for(FolderSlot slot : collectActiveSlots(new ArrayList<FolderSlot>()))
            if(slot.getPosition() >= pageBegin && slot.getPosition() < pageEnd)
                slot.clearHolder();

        return true;
    }

    /**
     * Check whether the last screen is empty
     */
    private boolean isLastPageEmpty() {
        // check if we have enough items to check in the first place
        if(getItemCount() <= layout.getCellCount())
            return false;

        // check the last page
        int pageBegin = getItemCount() - 1 - layout.getCellCount();
        int pageEnd = pageBegin + layout.getCellCount();

        for(int i = pageEnd; i > pageBegin; i--)
            if(!items.get(i).isFillItem())
                return false;

       return true;
    }

    /**
     * Fill the adapter with items (grid apps with empty slots and folders)
     */
    private void populate(SparseArray<DragItem> map) {
        // A null map leaves the grid empty. An empty map gives one full page of empty cells.
        if (items == null)
            items = new ItemList<>();
        else
            items.clear();

        if(map == null) return;

        if (map.size() < 1) {
            for(int i = 0; i < layout.getCellCount(); i++)
                items.add(new EmptyData(i));
            return;
        }

        // step through the map and add empty data there
        int last = 0;
        // SparseArray keys come in ascending order, so items are appended in slot order.
        for(int i = 0; i < map.size(); i++) {
            int position = map.keyAt(i);

            while(items.size() < position)
                items.add(new EmptyData(items.size()));

            items.add(map.valueAt(i));
            last = position;
        }

        fillEmptySlots(last);
    }

    /**
     * Pads from startingPoint to the end of its page. With 20 cells and startingPoint 5, diff is
     * 20 - 1 - 5 = 14 empty cells.
     */
    private void fillEmptySlots(int startingPoint) {
        // calculate how many empty slots do we want to add here
        int diff = layout.getCellCount() - 1 - (startingPoint % layout.getCellCount());
        if(diff == layout.getCellCount())
            diff = 0;

        // add empty slots
        for(int a = 0; a < diff; a++)
            items.add(new EmptyData(a));

    }

    @Override
    public DragItem.DragItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DragItem.DragItemViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(DragItem.DragItemViewHolder holder, int position, List<Object> payloads) {
        bindHolderPartial(holder, position, payloads);
    }

    @Override
    public void onViewAttachedToWindow(DragItem.DragItemViewHolder holder) {
        onHolderAttached(holder);
    }

    @Override
    public void onViewDetachedFromWindow(DragItem.DragItemViewHolder holder) {
        onHolderDetached(holder);
    }

    @Override
    public void onViewRecycled(DragItem.DragItemViewHolder holder) {
        recycleHolder(holder);
    }

    // Inflate the view.
    public DragItem.DragItemViewHolder inflateHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(type, parent, false);
        return createHolder(view, type);
    }

    private DragItem.DragItemViewHolder createHolder(View view, int type) {
        if (type != R.layout.recyclerview_app) {
            if (type != R.layout.recyclerview_folder)
                return new EmptyData.EmptyViewHolder(view);

            return new FolderData.FolderViewHolder(view);
        }
        return new AppData.AppViewHolder(view);
    }

    // Bind the item at the position to the holder
    public void bindHolder(DragItem.DragItemViewHolder holder, int position) {
        holder.bind(this, items.get(position), position);
        holder.applyState(dragHandler);
    }

    public void bindHolderPartial(DragItem.DragItemViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads mean a full rebind. Otherwise only IconPayload is handled, so only the
        // icon changes and other payloads are ignored.
        if(payloads.isEmpty())
            bindHolder(holder, position);
        else {
            for(Object payload : payloads)
                if(payload instanceof IconPayload) {
                    holder.onIconLoaded(((IconPayload) payload), items.get(position));
                }
        }
    }

    public void onHolderAttached(DragItem.DragItemViewHolder holder) {
        // holders holds only attached holders. setHolderRotation, refreshHolders and
        // FolderSlot.getHolder work from this list.
        holders.add(holder);
    }

    public void onHolderDetached(DragItem.DragItemViewHolder holder) {
        holders.remove(holder);
    }

    public void recycleHolder(DragItem.DragItemViewHolder holder) {
        holder.clearAdapterRef();
    }

    // Return the size of your app's list
    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    // Return item type that matches list position
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    // Return item Id
    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    // What happens on click
    void handleClick(DragItem.DragItemViewHolder holder, int ... flags) {
        // No flags means a plain tap. A first flag of 0 means uninstall.
        DragItem data = items.get(holder.getAdapterPosition());

        // if we're dragging, edit bubble instead
        if(dragHandler.isDragging() && flags.length < 1) {
            dragHandler.stopWiggle();

            if (!holder.isFillViewHolder()) {
                if(data.getItemType() == R.layout.recyclerview_app) {
                    AppData edited = ((AppData) data);
                    ((ViewGroup) holder.itemView.getRootView()).
                            addView(new EditBubbleView(getContext(),
                                    holder,
                                    layout,
                                    edited.getItemId(),
                                    edited.getPackageName(),
                                    edited.getVersionName())
                            );
                }
            }
            return;
        }

        if (data.getItemType() == R.layout.recyclerview_folder)
            openFolderAt(holder);
        else if (data.getItemType() == R.layout.recyclerview_app) {
            AppData app = (AppData) data;

            if(flags.length < 1)
                openApp(app);
            else if(flags[0] == 0)
                uninstallApp(app);
        }
    }

    private void openApp(AppData app) {
        // check if we should allow this
        if(PreferenceStore.isPremiumUser(context)) {
            BlockState state = appManager.getDatabase().getBlockState(app.getPackageName());

            if(state == null)
                Log.e(TAG, "openApp: SQL Error when checking block state for " + app);
            else if(state == BlockState.BLOCKED) {
                Intent intent = new Intent(context, PinActivity.class);
                intent.putExtra("extra.app.data", app);
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;

            } else if(state == BlockState.UNBLOCKED) {
                // it's a go, proceed as normal
            } else if(state == BlockState.UNDEFINED) {
                // we'll allow it to open for now
            }
        }

        // go to the app
        Answers.getInstance().logCustom(new CustomEvent("App Open")
                .putCustomAttribute("package name", app.getPackageName())
        );

        // The app is launched only when startIfEligible returns true.
        if(DialerAdActivity.startIfEligible(context, app)) {
            Log.e(TAG, "open app: " + app.getPackageName());
            Intent intent = Intent.makeMainActivity(new ComponentName(app.getPackageName(), app.getVersionName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Crashlytics.log(app.getPackageName());

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "App is not installed.", Toast.LENGTH_SHORT).show();

            } finally {
                if (dragHandler.isDragging())
                    dragHandler.stopWiggle();

            }
        }
    }

    private void uninstallApp(AppData app) {
        Uri packageURI = Uri.parse("package:" + app.getPackageName());
        // ACTION_DELETE with a package: URI asks the system to uninstall. A missing handler is
        // only printed.
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        try {
            context.startActivity(uninstallIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    void handleLongClick(DragItem.DragItemViewHolder holder, int ... flags) {
        // EFFECT: wiggle
        dragHandler.startWiggle();
    }

    /**
     * Moves by adjacent swaps, so every item between source and destination shifts one step toward
     * source. With source 2 and destination 5, the item from 2 ends at 5 and the items from 3 to 5
     * end at 2 to 4. This matches the single notifyItemMoved call.
     */
    void moveItem(int source, int destination) {
        if(source==destination) return;

        // move from the left to right
        if(source < destination) {
            // The index advances inside the swap call, so each pass swaps i with i + 1 and the
            // loop stops once i reaches destination.
            for(int i = source; i < destination; )
                Collections.swap(items, i, ++i);
        // loop from right to left
        } else {
            for(int i = source; i > destination; --i)
                Collections.swap(items, i, i - 1);

        }

        notifyItemMoved(source, destination);

        // update slot data
        // If the item has been moved to the interval between its original position and new position, its position
        // must be moved by one so that it doesn't point to something else.
        // The moved item gets new position when it gets dropped.
        for(FolderSlot slot : collectActiveSlots(new ArrayList<FolderSlot>())) {
            // Moving left pushes the items in [destination, source) one step right, so a slot
            // there follows its item. The cached holder is dropped so the next lookup matches by
            // the new position.
            if (slot.getPosition() < source && slot.getPosition() >= destination) {
                slot.position++;
                slot.clearHolder();
            } else if(slot.getPosition() > source && slot.getPosition() <= destination) {
                slot.position--;
                slot.clearHolder();
            } else if(slot.getPosition() == source) {
                slot.position = destination;
                slot.clearHolder();
            }
        }
    }

    // get list of active folders for slot management
    ArrayList<FolderSlot> collectActiveSlots(ArrayList<FolderSlot> list) {
        if(openFolder != null)
            list.add(openFolder);

        return list;
    }


    /**
     * There can be only one open for now
     */
    // Show folder with specified items in the folder
    void openFolderAt(DragItem.DragItemViewHolder holder) {
        // Empty cells and adapters without a folder manager never open a folder.
        if(folderManager == null || holder.isFillViewHolder()) {
            Log.e(TAG, "showFolder (" + name + "): No folder manager attached or we're trying to open folder on blank space");
            return;
        }
        DragItem data = items.get(holder.getAdapterPosition());
        // Stores the position rather than the holder, because holders are recycled while the
        // folder is open. An app slot opens as a folder so that it can become one in
        // canAcceptFolder.
        openFolder = new FolderSlot(holder.getAdapterPosition());

        // This is the origin point for the opening animation
        if(data.getItemType() == R.layout.recyclerview_app)
            folderManager.showFolderForItem(((AppData) data), getCenter(holder));
        else if(data.getItemType() == R.layout.recyclerview_folder)
            folderManager.showFolderForContainer(((FolderData) data), getCenter(holder));
    }

    // Find the first empty slot from the start of the position's page, within that page only if limited
    int findFirstEmptySlot(int position, boolean limitToPage) {
        // Returns -1 when no fill item is found or an index is out of range; the range error is
        // logged. limitToPage scans one page, otherwise it scans to the end of the list.
        try {
            synchronized (items) {
                int slot = layout.pageStartOf(position);
                int end = limitToPage ? layout.getCellCount() + slot : getItemCount();
                for (; slot < end; slot++)
                    if (items.get(slot).isFillItem())
                        return slot;
            }
        } catch (IndexOutOfBoundsException e) {
            Crashlytics.log(Log.ERROR, TAG, "findFirstEmptySlot in (" + name + ") failed: pos: " + position + " limit: " + limitToPage);
            Crashlytics.logException(e);
        }
        return -1;
    }

    // Find the slot right after the last item on the page, searching back from the position
    int findSlotAfterLastItem(int position) {
        // Searches back toward the page start. With pageStart 20, position 25 and only 20 and 21
        // filled, it returns 22. It returns pageStart when nothing up to position is filled.
        synchronized (items) {
            int pageStart = layout.pageStartOf(position);
            for (; position >= pageStart; position--)
                if (!items.get(position).isFillItem())
                    return position + 1;

            return pageStart;
        }
    }

    /**
     * Folder Listener
     */
    // We now have a reference to a folder. Safe to replace this instance of the folder.
    // We must be aware of what exact instance of the folder we had open
    @Override
    public boolean canAcceptFolder(long folderId, String title, List<DragItem> items) {
        // False only when no folder is open. An app in the slot is replaced by a new folder
        // holding the given items. A slot that already holds a folder is left unchanged. Errors
        // are logged and true is still returned.
        if(openFolder == null)
            return false;

        try {
            int index = openFolder.getPosition();
            if(this.items.get(index).getItemType() == R.layout.recyclerview_folder) return true;
            FolderData replacement = new FolderData(folderId, title, items);

            // This should trigger animation on the holder in play
            this.items.set(index, replacement);
            notifyItemChanged(index);
            openFolder.clearHolder();

        } catch (Exception e) {
            Log.e(TAG, "onFolderOpened("+name+"): error opening the folder " + folderId);
        }

        return true;
    }

    // get the animation anchor
    @Override
    public PointF getFolderAnchor(long folderId) {
        // Null when no folder is open. If no attached holder shows the slot, getCenter gives (0,
        // 0).
        if(openFolder == null)
            return null;

        return getCenter(openFolder.getHolder());
    }


    /**
     * The items parameter is the folder's returned content and this.items is the grid. The
     * branches depend on how many items came back: more than one updates the folder, exactly one
     * puts that app back in the slot, and none leaves an empty cell. openFolder is cleared only
     * when the method reaches its end, so the early returns leave it set.
     */
    @Override
    public void onFolderDismissed(long folderId, String title, List<DragItem> items, ClipData returningDragData) {
        if(this.openFolder == null) return;
        int index = openFolder.getPosition();
        FolderData folderReference;

        // If the slot no longer holds a folder, the cast fails and the method returns without
        // touching the grid.
        try {
            folderReference = (FolderData) this.items.get(index);
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
            return;
        }

        // A different folder id is only logged, and the slot is still updated.
        if(folderReference.getItemId() != folderId)
            Log.w(TAG, "onFolderClosed: (" + name + "): Folder manager closed folder we don't have open!!?? we have " + folderReference.getItemId() + " folder manger returned " + folderId);

        // Clean folder only if we have more than one item to replace it with
        if(items.size() > 1) {
            folderReference.setItems(items);
            folderReference.setTitle(title);
            notifyItemChanged(index);
        }

        // Replace folder with item back
        if(items.size() == 1) {
            try {
                AppData single = ((AppData) items.get(0));
                if (single == null)
                    throw new NullPointerException("revertFolderToApp("+name+"): folder " + index + "is empty or has more than 1 app!!");

                this.items.set(index, single);
                notifyItemChanged(index);
            } catch (Exception e) {
                Log.e(TAG, "revertFolderToApp ("+name+"): Failed to revert folder to app");
                return;
            }
        }

        // There are no items to return - replace with empty data at the last position
        if (items.size() == 0) {
            // The slot becomes an empty cell and is then moved to the end of its page, so the
            // items after it on that page shift left by one.
            this.items.set(index, new EmptyData(getItemCount()));
            notifyItemChanged(index);
            moveItem(index, layout.pageEndOf(index));
            Log.w(TAG, "onFolderClosed("+name+"): No items in the folder!");
        }

        openFolder = null;
    }


    /**
     * Helpers
     */

    private PointF getCenter(DragItem.DragItemViewHolder holder) {
        // The center comes from the view's x and y inside its parent.
        if(holder != null)
            return new PointF(holder.itemView.getX() + (holder.itemView.getWidth() / 2), (holder.itemView.getY() + (holder.itemView.getHeight() / 2)));
        else
            return new PointF(0, 0);
    }

    Context getContext() {
        return context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if(recyclerView instanceof PagingRecyclerView)
            this.pager = ((PagingRecyclerView) recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        pager = null;
    }

    /**
     * position is only a hint, because items may have moved since the load started. If it is
     * out of range or points at another id, a linear search is used instead, and nothing is
     * notified when the id is gone.
     */
    @Override
    public void onIconLoaded(long itemId, int position, Bitmap icon) {
        if(items == null) return;

        // do the check manually since we can't rely on position
        if(position < 0 || position >= getItemCount() || !items.get(position).hasItemId(itemId))
            position = findItemPosition(itemId);


        if(position > -1)
            notifyItemChanged(position, new IconPayload(true, icon, itemId));
    }

    @Override
    public void onIconEvicted(long itemId) {
        if(items == null) return;

        int position = findItemPosition(itemId);

        if(position > -1)
            notifyItemChanged(position, new IconPayload(false, null, itemId));
    }


    private int findItemPosition(long itemId) {
        for(int i = 0; i < getItemCount(); i++)
            if(items.get(i).hasItemId(itemId))
                return i;

            return -1; // item is not in this slot
    }

    class IconPayload {
        private final boolean iconLoaded;
        private final Bitmap icon;
        private final long itemId;

        IconPayload(boolean iconLoaded, Bitmap icon, long itemId) {
            this.iconLoaded = iconLoaded;
            this.icon = icon;
            this.itemId = itemId;
        }

        public boolean isIconLoaded() {
            return iconLoaded;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public long getItemId() {
            return itemId;
        }
    }

    // Install event
    public void onAppsInstalled(List<AppData.AppDataItem> apps) {
        if (items == null) return;
        // Only the adapter whose folderId is -1 accepts installs. The first item with a bad slot,
        // or with no room for a page, ends the whole batch.
        if(folderId != -1) throw new IllegalArgumentException("Only main container can handle app installation");

        for(AppData.AppDataItem app : apps) {
            int position = app.getSlot();

            if(position < 0) {
                Log.e(TAG, "onAppInstalled ("+name+"): package " + app.getPackageName() + ", " + app.getVersionName() + " has position -1");
                return;
            }

            // TODO: Do this externally
            if(position >= getItemCount()) {
                if(!canAddPageStart()) {
                    Log.e(TAG, "onAppInstalled ("+name+"): cannot create page for new item " + app);
                    return;
                }
            }

            // for now, place the item at the desired position
            // TODO - maybe swap the item?
            if(items.get(position).isFillItem()) {
                items.set(position, app);
                notifyItemChanged(position);
            }
            else
                Log.e(TAG, "onAppInstalled ("+name+"): cannot put app on top of another " + app + " -> " + items.get(position));
        }
    }

    public void onAppsUninstalled(AppManager.UninstallPayload payload) {
        // Order matters. Folders losing children are updated first. Then every listed folder is
        // marked, a folder whose remaining member is listed is replaced by that app, and the rest
        // become empty cells. Uninstalled apps are handled last.
        if(folderManager != null) {
            // notify folders if they lose items
            for (FolderData.StaticFolderData folderData : payload.getPendingEntries()) {
                int position = findPositionFor(folderData);

                if(position < 0) continue;

                ((FolderData) items.get(position)).setItems(folderData.getChildrenAsItems());
                notifyItemChanged(position);
            }

            // folders that are left without any items in them need to be emptied...
            Set<Integer> deletableFolders = new TreeSet<>(Collections.<Integer>reverseOrder());

            // first mark all the folders for potential deletion
            for (FolderData.StaticFolderData folder : payload.getFolders()) {
                int position = findPositionFor(folder);
                if (position < 0) continue;
                deletableFolders.add(position);
            }

            // rescue some
            for (AppData.AppDataItem folderMember : payload.getFolderedApps()) {
                int destination = findPositionFor(folderMember);
                if (destination < 0) continue;

                // by simply removing them from the candidate list
                deletableFolders.remove(destination);
                items.set(destination, folderMember);
                notifyItemChanged(destination);
            }

            // then if they weren't rescued, clear them, highest first, since each clear shifts
            // the later items of its page left
            for (Integer position : deletableFolders) {
                items.set(position, new EmptyData(getItemCount()));
                notifyItemChanged(position);
                moveItem(position, layout.pageEndOf(position));
            }
        }

        // notify apps that are actually uninstalled
        for (AppData.AppDataItem app : payload.getAppItems()) {
            int position = findPositionFor(app);

            if(position < 0) continue;

            items.set(position, new EmptyData(getItemCount()));
            notifyItemChanged(position);

            try {
                layout.pageEndIndex(position);
                moveItem(position, layout.pageEndOf(position));
            } catch (ArrayIndexOutOfBoundsException e) {
                Crashlytics.log(Log.ERROR, TAG, "uninstall move: " + position + " to " + layout.pageEndIndex(position) + " max: " + getItemCount());
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * With a folder manager, the item is found by id. Otherwise its stored slot is used, and an
     * item inside a container is rejected by the main grid (folderId below 0).
     */
    private int findPositionFor(DragItem.DragItemInfo destination) {
        if (items == null) return -1;

        int position = destination.getSlot();
        if (folderManager != null) {
            position = findItemPosition(destination.getItemId());

        } else if(destination.getContainerId() >= 0 && folderId < 0) return -1;

        if (position < 0 || position >= getItemCount()) return -1;

        // makes sure that we found an item, not empty space or an item
        // that just changed positions while we were getting here
        DragItem item = items.get(position);
        // Requires a real item with the same id, so an empty cell or an item that moved off the
        // slot gives -1.
        if (item.isFillItem() || !item.hasItemId(destination.getItemId())) return -1;

        return position;
    }

    public void onAppsUpdated(List<AppData.AppDataItem> apps) {
        for(AppData.AppDataItem app : apps) {
            int position = findPositionFor(app);

            // An app not in this grid is skipped; later apps in the list are still updated.
            if(position < 0) continue;

            DragItem item = items.get(position);
            if(item.getItemType() == R.layout.recyclerview_folder) {
                // A folder gets only a partial icon refresh with a null bitmap. An app slot is
                // replaced and fully rebound.
                if (!((FolderData) item).replaceItem(app))
                    Log.w(TAG, "onAppUpdated (" + name + "): folder denied update of " + app);
                else
                    notifyItemChanged(position, new IconPayload(true, null, app.getItemId()));

            } else if(item.getItemType() == R.layout.recyclerview_app) {
                items.set(position, app);
                notifyItemChanged(position);
            }
        }
    }

    public void setHolderRotation(float rotation) {
        for(DragItem.DragItemViewHolder holder : holders)
            holder.setIconRotation(rotation);
    }

    public void refreshHolders() {
        for (DragItem.DragItemViewHolder holder : holders) {
            holder.applyState(dragHandler);
        }
    }

    public int getCurrentPage() {
        return (pager != null) ? pager.getCurrentPage() : 0;
    }

    class FolderSlot {
        DragItem.DragItemViewHolder holder;
        int position;

        FolderSlot(DragItem.DragItemViewHolder holder) {
            this.holder = holder;
            this.position = holder.getAdapterPosition();
        }

        FolderSlot(int position) {
            this.position = position;
        }

        /**
         * A cached holder stays valid while its adapter position is above -1. Otherwise the
         * attached holder showing this position is cached, and null is returned when none does.
         */
        DragItem.DragItemViewHolder getHolder() {
            // return if it's accurate still
            if(holder != null && holder.getAdapterPosition() > -1)
                return holder;
            else
                // get new holder from the list
                for(DragItem.DragItemViewHolder h : holders)
                    if(h.getAdapterPosition() == position) {
                        holder = h;
                        return holder;
            }

            // nope
            clearHolder();
            return null;
        }

        int getPosition() {
            return position;
        }

        void clearHolder() {
            holder = null;
        }

        boolean matchesHolder(DragItem.DragItemViewHolder other) {
            return position == other.getAdapterPosition();
        }

        boolean hasHolder() {
            return getHolder() != null;
        }
    }

    public int findPosition(String packageName) {
        for(int i = 0; i < items.size(); i++)
            if (items.get(i).matchesTag(packageName))
                return i;

        return -1;
    }

}
