/*
 * Shows the thumbnails of one image folder from ImageScanner in a grid. Tapping a thumbnail opens
 * it in a preview, or, in multi-select mode, picks up to 99 numbered images that can be sent as
 * one print job. onCreateView reads the folder name, fills photoItems through isPaused and builds
 * the grid. Its adapter decodes thumbnails on a thread pool through ThumbnailTask and caches them
 * in bitmapCache under the media id string. Scroll events switch loadEnabled, and dialog, timer
 * and button events reach the main thread as Message codes sent to two handlers that hold the
 * fragment only weakly.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AlertTrayDoorManager;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.ImageFolder;
import eu.dradelio.mfp1.ui.components.ImageItem;
import eu.dradelio.mfp1.ui.components.ImageScanner;
import eu.dradelio.mfp1.ui.components.PrintJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 写真/フォトインポータ画面.
 *
 */
public class PhotoListFragment extends BaseFragment {

    private static final String TAG = "PhotoList2Fragment";

    View rootView = null;

    private MainActivity activity = null;
    private FragmentHandler handler = null;
    private AlertDialog errorDialog = null;
    /**
     * Shared singleton taken in onCreateView; this fragment installs dialogListener on it there
     * and removes it in releaseViews.
     */
    DialogController dialogController = null;
    AlertDialog confirmDialog = null;
    LayoutInflater layoutInflater = null;
    ViewGroup container = null;

    ContentResolver contentResolver = null;
    private AlertTrayDoorManager printDevice = null;
    private MainActivity.Printer printerList = null;

    private AlertDialog timerDialog = null;
    /**
     * DirectTimer singleton; its timeout listener forwards to timerHandler and is detached in
     * onDestroy.
     */
    private DirectTimer jobManager;
    private TimerHandler timerHandler = null;

    /**
     * photoItems is the list the adapter was built on, so isPaused refilling it changes what the
     * grid shows. A cell's number is its index in selectedItems plus one. cells keeps one holder
     * per path.
     */
    ThumbnailAdapter thumbnailAdapter = null;
    ArrayList<PhotoItem> photoItems = null;   // すべてのitem
    ArrayList<PhotoItem> selectedItems = null; // 選択されたitem
    ArrayList<CellHolder> cells = null;
    GridView thumbnailGrid = null;

    /**
     * Thumbnails decoded so far. Every access synchronizes on the list itself because
     * ThumbnailTask adds to it. The list is created in onCreateView and set to null in
     * releaseViews.
     */
    ArrayList<CachedBitmap> bitmapCache;
    /**
     * In this class it is only set to 0 in onCreateView and written to the log when scrolling
     * stops.
     */
    int lastPosition;

    ImageView multiPrintButton = null;
    ImageView printIcon = null;
    TextView multiCancelText = null;

    LinearLayout printMenuLayout = null;
    TextView selectPrintText = null;
    TextView cancelText = null;
    TextView folderNameText = null;
    TextView paperSizeTitle = null;
    TextView paperSizeSetting = null;
    TextView paperTypeTitle = null;
    TextView paperTypeSetting = null;
    TextView qualityTitle = null;
    TextView qualitySetting = null;
    ImageView previewIcon = null;

    /**
     * While true, a cell tap toggles selection; while false, it opens the preview.
     */
    boolean multiSelectMode = false;
    /**
     * Set to false during touch scrolls and flings; it is checked before a task starts, before it
     * decodes and before it shows its result.
     */
    boolean loadEnabled = true;
    /**
     * While true, the back button and the multi-select buttons ignore taps, and the back key
     * closes the menu.
     */
    boolean printMenuVisible = false;

    ImageScanner imageScanner = null;
    String folderName = null;
    /**
     * Box each thumbnail is scaled to fit, computed from the touch point divided by the column
     * count.
     */
    PointF thumbnailSize = null;

    /**
     * path holds the ImageItem media id as a string and is the identity used for selection, cells
     * and the cache; uri is the content uri handed to the preview and resolved to a file path for
     * printing.
     */
    public class PhotoItem {
        String path;
        Uri uri;

        public PhotoItem(String pathString, Uri uriPath) {
            path = pathString;
            uri = uriPath;
        }
    }

    /**
     * View holder kept as the tag of a cell's root view; item is reassigned on every bind, because
     * grid views are reused for other positions.
     */
    public class CellHolder {
        View frame;
        TextView numberText;
        ImageView thumbnailView;

        PhotoItem item;
    }

    public class CachedBitmap {

        String path;
        Bitmap bitmap;

        public CachedBitmap(Bitmap bmp, String pth) {
            bitmap = bmp;
            path = pth;
        }
    }

    /**
     * Adapter over photoItems that binds thumbnails, selection frames and numbers, and registers
     * each bound holder with addCell.
     */
    public class ThumbnailAdapter extends ArrayAdapter<PhotoItem> {

        private int layoutResId;

        public ThumbnailAdapter(Context context, int layoutResId, List<PhotoItem> items) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
        }

        /**
         * A new view is inflated once and gets its click listener once. Later binds only update
         * the holder, so the listener must read the current holder from the view tag rather than
         * capture one.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder cell;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(layoutResId, null);

                cell = new CellHolder();
                cell.frame = (View) convertView.findViewById(R.id.fl_photo_select_cell);
                cell.numberText = (TextView) convertView.findViewById(R.id.tv_select_number);
                cell.thumbnailView = (ImageView) convertView.findViewById(R.id.iv_cell_photo);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder is looked up at click time, so the tap acts on whatever item
                        // the reused view shows now.
                        CellHolder cell = (CellHolder) view.getTag();
                        PhotoItem photoItem = cell.item;

                        if (multiSelectMode) {
                            int findIndex = -1;
                            // The loop does not stop at a match, so if a path occurs twice the
                            // last index wins.
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (selectedItems.get(i).path.equals(photoItem.path)) {
                                    findIndex = i;
                                }
                            }

                            // Deselecting renumbers the rest. With A, B, C selected as 1, 2, 3,
                            // tapping B removes index 1, and the loop then writes 2 on C's cell,
                            // found by path in cells.
                            if (findIndex != -1) {
                                selectedItems.remove(findIndex);
                                cell.frame.setVisibility(View.INVISIBLE);
                                cell.numberText.setVisibility(View.INVISIBLE);

                                for (int i = 0; i < selectedItems.size(); i++) {
                                    for (int j = 0; j < cells.size(); j++) {
                                        if (cells.get(j).item.path.equals(selectedItems.get(i).path)) {
                                            cells.get(j).numberText.setText(String.valueOf(i+1));
                                            // When the match is the first holder in cells, the
                                            // number is also written into the text view of the
                                            // grid's first child.
                                            if (j == 0) {
                                                TextView numberText = (TextView) thumbnailGrid.getChildAt(0).findViewById(R.id.tv_select_number);
                                                numberText.setText(String.valueOf(i+1));
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A 100th pick is ignored without any message.
                                if (selectedItems.size() >= 99) {
                                    return;
                                }
                                selectedItems.add(photoItem);
                                cell.frame.setVisibility(View.VISIBLE);
                                cell.numberText.setText(String.valueOf(selectedItems.size()));
                                cell.numberText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // The folder name is kept in AppState because onCreateView falls back
                            // to the pending label when it has no arguments, so returning from the
                            // preview reopens this folder.
                            AppState.setPendingLabel(folderName);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("extra_uri", photoItem.uri);
                            startFragment(PreviewFragment.class, bundle);
                        }
                    }
                });

            } else {
                cell = (CellHolder) convertView.getTag();
            }

            final PhotoItem photoItem = photoItems.get(position);
            cell.item = photoItem;
            // The blank image is set first, so a reused view never shows the previous item's
            // thumbnail while the new one loads.
            cell.thumbnailView.setImageResource(R.drawable.thumbnail_blank);
            // ThumbnailTask reads this tag when it finishes to decide whether the decoded
            // bitmap still belongs to this view.
            cell.thumbnailView.setTag(photoItem);

            // On a cache hit the bitmap appears at once. On a miss while loading is off, the cell
            // stays blank until scrolling stops and notifyDataSetChanged binds it again.
            if (hasCachedBitmap(photoItems.get(position).path)) {
                cell.thumbnailView.setImageBitmap(getCachedBitmap(photoItems.get(position).path));
            } else {
                if (loadEnabled)
                    new ThumbnailTask(cell.thumbnailView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new String[]{photoItems.get(position).path});
            }

            // The 1-based position in selectedItems, or 0 when the item is not selected.
            int selectNumber = 0;
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).path.equals(photoItem.path)) {
                    selectNumber = i + 1;
                }
            }

            if (selectNumber != 0) {
                cell.frame.setVisibility(View.VISIBLE);
                cell.numberText.setText(String.valueOf(selectNumber));
                cell.numberText.setVisibility(View.VISIBLE);
            } else {
                cell.frame.setVisibility(View.INVISIBLE);
                cell.numberText.setVisibility(View.INVISIBLE);
            }

            // The tag is set on both new and reused views so that the click listener finds this
            // holder; addCell then records it under its path.
            convertView.setTag(cell);
            addCell(cell);

            return convertView;
        }
    }

    /**
     * Keeps at most one holder per path. A holder bound for a path that is already listed replaces
     * the older one, so cells reflects the latest view for each item.
     */
    public void addCell(CellHolder cell) {

        if (cells == null)
            cells = new ArrayList<>();

        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).item.path.equals(cell.item.path)) {
                cells.set(i, cell);
                return;
            }
        }
        cells.add(cell);
    }

    /**
     * Detaches key listeners, drops image drawables and the references held in each holder, then
     * empties the list; the caller sets cells to null afterwards.
     */
    public void recycleCells() {

        if (cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                CellHolder cell = cells.get(i);
                if (cell != null) {
                    if (cell.frame != null) {
                        cell.frame.setOnKeyListener(null);
                        cell.frame = null;
                    }
                    if (cell.thumbnailView != null) {
                        cell.thumbnailView.setImageDrawable(null);
                        cell.thumbnailView.destroyDrawingCache();
                        cell.thumbnailView = null;
                    }
                }
            }
            cells.clear();
        }
    }

    /**
     * Recycles every cached bitmap while holding the cache lock, so a finishing ThumbnailTask
     * cannot add an entry halfway through. bitmapCache must not be null here; releaseViews checks
     * this before calling.
     */
    public void recycleBitmaps() {

        synchronized (bitmapCache) {
            for (int i = 0; i < bitmapCache.size(); i++) {
                CachedBitmap cache = bitmapCache.get(i);
                if (cache != null && cache.bitmap != null) {
                    cache.path = null;
                    cache.bitmap.recycle();
                    cache.bitmap = null;
                }
            }
            bitmapCache.clear();
        }
    }

    /**
     * Despite its name, this rebuilds the item lists. It clears photoItems and the selection, adds
     * one PhotoItem per image of the scanner folder whose name equals folderName, and then, when
     * auto-feed is set, restores the selection from AppState's pending strings. It returns true on
     * every path.
     */
    public boolean isPaused() {

        if (photoItems == null) {
            photoItems = new ArrayList<>();
            selectedItems = new ArrayList<>();

        } else {
            photoItems.clear();
            selectedItems.clear();
        }

        if (imageScanner == null)
            imageScanner = ImageScanner.getInstance();

        ArrayList<ImageFolder> folders = imageScanner.getFolders();
        for (int i = 0; i < folders.size(); i++) {
            ImageFolder folder = folders.get(i);

            // With a null folderName no folder matches, and the grid stays empty.
            if (folder.folderName.equals(folderName)) {
                ArrayList<ImageItem> imageItems = folder.items;
                for (int j = 0; j < imageItems.size(); j++) {
                    ImageItem imageItem = imageItems.get(j);
                    // The media id becomes the PhotoItem path, which loadThumbnail later parses as
                    // a long.
                    photoItems.add( new PhotoItem(imageItem.mediaId, imageItem.uri) );
                }
            }
        }

        if (AppState.isAutoFeed()) {
            ArrayList<String> array = AppState.getPendingStrings();
            for (int i = 0; i < array.size(); i++) {
                String path = array.get(i);
                // Pending paths are matched in their saved order, so the restored numbers follow
                // the order of the earlier selection. Paths no longer in the folder are skipped.
                for (int j = 0; j < photoItems.size(); j++) {
                    if (photoItems.get(j).path.equals(path)) {
                        PhotoItem item = photoItems.get(j);
                        selectedItems.add(item);
                        break;
                    }
                }
            }
        }
        // The pending paths are cleared even without auto-feed, so stale paths are not applied on
        // a later visit.
        AppState.clearPendingStrings();

        return true;
    }

    /**
     * Linear scan by path under the cache lock; getView pairs it with getCachedBitmap, each taking
     * the lock separately.
     */
    public boolean hasCachedBitmap(String path) {

        synchronized (bitmapCache) {
            for (int i = 0; i < bitmapCache.size(); i++) {
                if (bitmapCache.get(i).path.equals(path)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the first entry with a matching path, or null when none matches.
     */
    public Bitmap getCachedBitmap(String path) {

        synchronized (bitmapCache) {
            for (int i = 0; i < bitmapCache.size(); i++) {
                CachedBitmap cache = bitmapCache.get(i);
                if (cache.path.equals(path)) {
                    return cache.bitmap;
                }
            }
            return null;
        }
    }

    /**
     * Messages sent before onCreateView has created the handler, or after it is gone, are dropped
     * without notice.
     */
    private boolean postToHandler(Message msg) {

        if(handler !=null) {
            handler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Static, and holding the activity and fragment through weak references, so queued messages
     * keep neither alive. A message that arrives after either has been collected is ignored.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PhotoListFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, PhotoListFragment fragment) {

            this.activityRef = new WeakReference<MainActivity>(activity);
            this.fragmentRef = new WeakReference<PhotoListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message message) {

            MainActivity activity = activityRef.get();
            PhotoListFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug(TAG, "FragmentHandler.handleMessage() msg.what=" + message.what);
                switch (message.what) {
                    case 1:
                        // Code 1 comes from onStateChanged. In state 0 only an open dialog is
                        // closed; in any other state, an open dialog is closed and a fresh one is
                        // shown, so its views are bound for the new state.
                        if (fragment.dialogController != null && fragment.dialogController.getState() == 0) {
                            if (fragment.errorDialog != null) {
                                fragment.dialogController.dismissDialog();
                                fragment.errorDialog = null;
                            }
                        } else {
                            if (fragment.dialogController != null) {
                                if (fragment.errorDialog != null) {
                                    fragment.dialogController.dismissDialog();
                                    fragment.errorDialog = null;
                                }
                                fragment.showErrorDialog();
                            }
                        }
                        break;
                    // Code 2 is sent first on every dialog button click. It resets the selected
                    // index to 0 and closes the dialog.
                    case 2:
                        AppState.setSelectedIndex(0);
                        if (fragment.dialogController != null) {
                            fragment.dialogController.dismissDialog();
                            fragment.errorDialog = null;
                        }
                        break;
                    case 3:
                        if (fragment.dialogController != null) {
                            // Passes the same three values that the listener's default branch
                            // checks with isCurrentAlert.
                            fragment.dialogController.handleAlert(8, 80, 97);
                        }
                        break;
                    case 4:
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            ;
                        }
                        // Code 4 opens the job list with the extra_jobback argument set to 2.
                        Bundle bundle = new Bundle();
                        bundle.putInt("extra_jobback", 2);
                        fragment.startFragment(JobListFragment.class, bundle);
                        break;
                    case 5:
                        // Code 5 is sent as the last step of onCreateView, so it runs after the
                        // view has been returned. It sets the grid's selection to the adapter's
                        // count, that is, the end of the list.
                        if (fragment.thumbnailGrid != null && fragment.thumbnailAdapter != null) {
                            fragment.thumbnailGrid.setSelection(fragment.thumbnailAdapter.getCount());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Like FragmentHandler, it ignores messages once the activity or fragment is gone. Its only
     * code, 1, shows the time-over dialog.
     */
    private static class TimerHandler extends Handler {

        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<PhotoListFragment> fragmentRef = null;

        TimerHandler(MainActivity activity, PhotoListFragment fragment) {
            this.activityRef = new WeakReference<MainActivity>(activity) ;
            this.fragmentRef = new WeakReference<PhotoListFragment>(fragment) ;
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = activityRef.get() ;
            PhotoListFragment fragment = fragmentRef.get();
            if (activity != null && fragment != null) {
                Log2.debug(TAG, "DirectTimerHandler.handleMessage() msg.what=" + msg.what);

                switch (msg.what) {
                    case 1:
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        AlertDialog dialog = builder.setTitle(R.string.alert_direct_timeover_title)
                                .setMessage(R.string.alert_direct_timeover_message)
                                .setPositiveButton(
                                        activity.getResources().getText(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // The activity is read again at click time, because
                                                // the dialog can be clicked long after the message
                                                // was handled.
                                                MainActivity activity = activityRef.get();
                                                if (activity != null) {
                                                    activity.finish();
                                                }
                                            }
                                        }).show();
                        // The dialog is stored so that dismissDialogs can close it on pause or
                        // destroy.
                        fragment.timerDialog = dialog;
                        break;
                }
            }
        }
    }

    /**
     * ダイアログコントローラのリスナ.
     */
    DialogController.ErrorListener dialogListener = new DialogController.ErrorListener(){

        @Override
        public void onStateChanged() {

            // Both callbacks only post to FragmentHandler, so dialog changes run later on the main
            // thread whichever thread the controller calls from.
            Message msg = Message.obtain();
            msg.what = 1;
            postToHandler(msg);
        }

        @Override
        public void onButtonClicked(int type, int id) {

            // Code 2 is posted first in every case. A navigation target is only recorded in the
            // switch and started after it.
            Class<BootFragment> navClass = null;

            Message msg = Message.obtain();
            msg.what = 2;
            postToHandler(msg);

            switch(id) {
                case 1:
                    switch (type) {
                        case 0:
                            startScan();
                            stopScan();
                            navClass = BootFragment.class;
                            break;
                        case 1:
                            setActivityFlag(true);
                            refreshStatus();
                            break;
                    }
                    break;
                case 100:
                    // Only for type 0, and only when the tray-door manager exists, is the manager
                    // told that its alert was displayed.
                    if (type == 0 && printDevice != null) {
                        printDevice.notifyAlertDisplayed2();
                    }
                    break;
                default:
                    if(dialogController.isCurrentAlert(8, 80, 97)) {
                        List<Object> pendingJobDetailList = new ArrayList<>();
                        if(!pendingJobDetailList.isEmpty()) {
                            NpaCommand.getInstance().queueCommand(17, getErrorMessage());
                            msg = Message.obtain();
                            msg.what = 4;
                            postToHandler(msg);
                        }
                    }
                    break;
            }
            if (navClass != null) {
                startFragment(navClass, null);
            }
        }
    };

    /**
     * Raw AsyncTask. doInBackground decodes on the pool thread through decodeThumbnail, and
     * onPostExecute shows the result on the main thread through showThumbnail. The ImageView is
     * held weakly, so a pending task does not keep a destroyed view alive.
     */
    public class ThumbnailTask extends AsyncTask {

        String path;
        private final WeakReference<ImageView> imageViewRef;

        public ThumbnailTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        /**
         * The path is kept in a field because showThumbnail needs it to match the view's tag and
         * to key the cache entry.
         */
        protected Bitmap decodeThumbnail(String... params) {

            if (!loadEnabled)
                return null;

            path = params[0];
            return loadThumbnail(path, thumbnailSize.x, thumbnailSize.y);
        }

        /**
         * A result that arrives while loading is off is neither shown nor cached. Otherwise the
         * bitmap is cached even when the view has been rebound to another item, so the next bind
         * of the right cell finds it.
         */
        protected void showThumbnail(Bitmap bitmap) {

            if (!loadEnabled)
                return;

            if (imageViewRef != null && bitmap != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null && bitmapCache != null) {
                    PhotoItem item = (PhotoItem) imageView.getTag();
                    if (item != null && item.path.equals(path))
                        imageView.setImageBitmap(bitmap);
                    synchronized (bitmapCache) {
                        bitmapCache.add(new CachedBitmap(bitmap, path));
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return decodeThumbnail((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showThumbnail((Bitmap) o);
        }
    }

    /**
     * 選択したイメージの実パスを取得する
     */
    private String queryImagePath(Context context, Uri uri) {

        // Reads the DATA column for a content uri and returns the value of the first row, or null
        // when the query gives no cursor or no rows. The cursor is closed in finally, even if
        // reading fails.
        ContentResolver contentResolver = context.getContentResolver();
        String[] columns = { MediaStore.Images.Media.DATA } ;
        Cursor cursor = contentResolver.query(uri, columns, null, null, null) ;
        String path = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    path = cursor.getString(0);
            } finally {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * ダイアログを閉じる。
     */
    private void dismissDialogs() {

        // Closes the controller's dialog and both locally held dialogs; the fields are cleared so
        // a later check treats them as closed.
        if (dialogController != null) {
            dialogController.dismissDialog();
        }

        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }

        if (this.timerDialog != null) {
            this.timerDialog.dismiss();
            this.timerDialog = null;
        }
    }

    private void releaseViews() {

        // The adapter is detached from the grid before the cells and bitmaps are recycled, so the
        // grid no longer binds views against them.
        if (dialogController != null) {
            dialogController.setListener(null);
            dialogController = null;
        }

        if (thumbnailGrid != null) {
            thumbnailGrid.setAdapter(null);
            thumbnailGrid.setOnScrollListener(null);
            thumbnailGrid = null;
        }

        if (thumbnailAdapter != null) {
            thumbnailAdapter.clear();
            thumbnailAdapter = null;
        }

        if (cells != null) {
            recycleCells();
            cells = null;
        }

        if (bitmapCache != null) {
            recycleBitmaps();
            bitmapCache = null;
        }

        if (photoItems != null) {
            photoItems.clear();
            photoItems = null;
        }

        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
    }

    /**
     * エラーダイアログを表示する。
     */
    private void showErrorDialog() {

        // Depends on activity, layoutInflater, container and dialogController set in onCreateView.
        // While errorDialog is non-null, it shows nothing new.
        Log2.debug(TAG, "showErrorFragmentDialog() called.");
        if (this.errorDialog == null) {
            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
            View errorView = (View) layoutInflater.inflate(R.layout.fragment_error, container, false);
            View v = dialogController.bindViews(errorView);
            errorDialogBuilder.setView(v);

            // ダイアログをセット
            this.errorDialog = errorDialogBuilder.create();
            dialogController.showDialog(errorDialog);
        } else {
            Log2.debug(TAG, "This dialog is already displayed.");
        }
    }

    /**
     * Without a selected printer, type 1 is used to pick the label lists. Each current setting
     * value serves as an index into its label list, so a value outside the list's range throws.
     */
    private void refreshPrintLabels() {

        int printerType = 1;

        final MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        if (printer != null) {
            printerType = printer.getPrinterIndexInfo();
        } else {
            Log2.warning(TAG, "Could not get the printerList.");
        }

        ArrayList<String> paperSizeLabels = getPaperSizeNames(printerType);
        ArrayList<String> paperTypeLabels = getPaperTypeNames(printerType);
        ArrayList<String> qualityLabels = getQualityNames(printerType);

        DetailSettings currentSetting = SettingsManager.getInstance().getCurrentSetting();
        paperSizeSetting.setText(paperSizeLabels.get(currentSetting.getPaperSize()));
        paperTypeSetting.setText(paperTypeLabels.get(currentSetting.getQuality()));

        qualitySetting.setText(qualityLabels.get(currentSetting.getDensity()));
    }

    /**
     * Does nothing, for showing and hiding alike, when nothing is selected or the menu views are
     * missing. The call from onCreateView therefore opens the menu only when auto-feed restored a
     * selection.
     */
    private void setPrintMenuVisible(boolean visible) {

        if (selectedItems == null)
            return;
        if (selectedItems.isEmpty())
            return;

        if (printMenuLayout == null)
            return;
        if (paperSizeSetting == null)
            return;

        printMenuVisible = visible;
        if (visible) {
            printMenuLayout.setVisibility(View.VISIBLE);
            getPrinter(getCurrentPrinterIndex());

            // When the tray-door manager asks for its alert, the controller is put into state 100.
            if (printDevice != null && printDevice.isNeedShowAlertDialog2()) {
                Log2.debug(TAG, "Please open the output door!");
                if (dialogController != null) {
                    dialogController.setState(100);
                }
            }
        } else {
            printMenuLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drops the first name of the model's list, so paper size setting 0 shows the second name that
     * PrintSettings returns.
     */
    private ArrayList<String> getPaperSizeNames(int printerType) {

        PrintSettings settings = PrintSettings.getInstance();
        ArrayList<String> list = settings.paperSizeNamesForModel(printerType);
        list.remove(0);
        return list;
    }

    private ArrayList<String> getPaperTypeNames(int printerType) {

        PrintSettings settings = PrintSettings.getInstance();
        return settings.paperTypeNamesForModel(printerType);
    }

    private ArrayList<String> getQualityNames(int printerType) {

        PrintSettings settings = PrintSettings.getInstance();
        return settings.qualityLabelsForModel(printerType);
    }

    /**
     * id is the media id string; null or empty gives null, and text that is not a number makes
     * Long.parseLong throw. The micro thumbnail is scaled by the smaller of the two ratios, so it
     * fits inside the box and keeps its shape. For example, a 96x96 source in a 270x480 box gives
     * ratios 2.8125 and 5, so it becomes 270x270.
     */
    public Bitmap loadThumbnail(String id, float viewWidth, float viewHeight) {

        if (id == null)
            return null;
        if (id.equals(""))
            return null;

        long mediaId = Long.parseLong(id);

        Bitmap sourceImage = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
                mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if (sourceImage == null) {
            Log2.debug(TAG , "Thumbnail image none!!!");
            return null;
        }

        float fhRate = viewWidth / sourceImage.getWidth();
        float fvRate = viewHeight / sourceImage.getHeight();
        float fRate = Math.min(fhRate, fvRate);

        Matrix mtx = new Matrix();
        mtx.setScale(fRate, fRate);

        Bitmap destImage = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(),
                sourceImage.getHeight(), mtx, true);
        if (destImage != sourceImage) // at a rate of 1 createBitmap hands back the source itself
            sourceImage.recycle();

        return destImage;
    }

    /**
     * Builds the whole screen. It resolves the folder, fills the lists, creates the cache, menus,
     * grid and handlers, and finally posts code 5. Each visit starts from a freshly inflated
     * layout.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {

        Log2.debug(TAG, "PhotoList OnCreateView");

        System.gc();
        this.layoutInflater = inflater;
        this.container = container;

        this.activity = getMainActivity();
        this.dialogController = DialogController.getInstance();
        dialogController.setListener(dialogListener);
        this.printDevice = AlertTrayDoorManager.getInstance();
        this.printerList = getPrinter(getCurrentPrinterIndex());
        // The resolver is kept in a field because ThumbnailTask uses it from pool threads through
        // loadThumbnail.
        this.contentResolver = AppState.getMainActivity().getContentResolver();

        rootView = inflater.inflate(R.layout.fragment_photo, this.container, false);

        // 起動時のパラメータを取得する。
        folderName = AppState.getPendingLabel();
        // The pending label from the last visit is the fallback, and an extra_folder argument
        // overrides it. With neither, the fragment navigates away at once and returns a bare view,
        // so bitmapCache, the grid and the handlers are never created.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Log2.debug(TAG, "bundle != null");
            folderName = bundle.getString("extra_folder");
        } else {
            if (folderName == null) {
                navigateWithBundle(null);
                return rootView;
            }
        }
        Log2.debug(TAG, "get FolderName : " + folderName);

        this.imageScanner = ImageScanner.getInstance();

        // Fills photoItems before the adapter is built on that list.
        if (!isPaused())
            Log2.debug(TAG, "ImageList Error!!!");

        // Auto-feed is set by the print-setting button, so a return from print settings comes back
        // in multi-select mode.
        if (AppState.isAutoFeed()) {
            multiSelectMode = true;
        } else {
            multiSelectMode = false;
        }

        // Both values are cleared once they have been used, so a later fresh open starts in normal
        // mode.
        AppState.setPendingLabel((String) null);
        AppState.setAutoFeed(false);
        bitmapCache = new ArrayList<>();

        // 印刷メニューを作成
        this.printMenuLayout = (LinearLayout) rootView.findViewById(R.id.ll_print_menu);
        printMenuLayout.setVisibility(View.INVISIBLE);
        printMenuLayout.setClickable(true);
        printMenuVisible = false;

        this.selectPrintText = (TextView) rootView.findViewById(R.id.tv_select_print);
        // fontSize is read once, before any label is resized, so every label below derives from
        // the original size. A 24 px base gives (24 + 8) × scale for this label.
        float fontSize = selectPrintText.getTextSize();
        selectPrintText.setText(R.string.print);
        selectPrintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize + 8.0f) * getScale());
        selectPrintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each selected uri is resolved to a file path, and those that don't resolve are
                // dropped. When none is left, nothing is printed and nothing else happens.
                ArrayList<String> imagePathList = new ArrayList<>();
                for (int i = 0; i < selectedItems.size(); i++) {
                    String imagePath = queryImagePath(AppState.getMainActivity(), selectedItems.get(i).uri);
                    if (imagePath != null)
                        imagePathList.add(imagePath);
                }

                if (imagePathList.isEmpty())
                    return;

                AppState.setPendingLabel(folderName);

                // Code 4 is handled on the main thread only after this click handler returns, so
                // the job below is submitted before the job list opens.
                Message msg = Message.obtain();
                msg.what = 4;
                postToHandler(msg);

                PrintJob jobInstance = PrintJob.getInstance();
                jobInstance.enableJobAddedWait();
                jobInstance.submitJob(imagePathList, false);
                jobInstance.disableJobAddedWait();
            }
        });
        folderNameText = (TextView) rootView.findViewById(R.id.tv_folder_name);
        folderNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize + 4.0f) * getScale());
        folderNameText.setText(folderName);
        cancelText = (TextView) rootView.findViewById(R.id.tv_select_cancel);
        cancelText.setText(R.string.cancel);
        cancelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize + 8.0f) * getScale());
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only hides the menu; the selection and multi-select mode stay as they are.
                printMenuLayout.setVisibility(View.INVISIBLE);
                printMenuVisible = false;
            }
        });

        multiCancelText = (TextView) rootView.findViewById(R.id.tv_multi_cancel);
        multiCancelText.setText(R.string.cancel);
        multiCancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (printMenuVisible)
                    return;

                // Leaves multi-select mode, hides the marks on the bound cells of every selected
                // item, then empties the selection.
                multiSelectMode = false;
                printIcon.setVisibility(View.INVISIBLE);
                multiPrintButton.setVisibility(View.VISIBLE);
                multiCancelText.setVisibility(View.INVISIBLE);

                // サムネイルを非選択状態にする
                for (int i = 0; i < selectedItems.size(); i++) {
                    for (int j = 0; j < cells.size(); j++) {
                        if (cells.get(j).item.path.equals(selectedItems.get(i).path)) {
                            CellHolder cell = cells.get(j);
                            cell.frame.setVisibility(View.INVISIBLE);
                            cell.numberText.setVisibility(View.INVISIBLE);
                            if (j == 0) {
                                View viewGroup = (View) thumbnailGrid.getChildAt(0).findViewById(R.id.fl_photo_select_cell);
                                TextView numberText = (TextView) thumbnailGrid.getChildAt(0).findViewById(R.id.tv_select_number);
                                viewGroup.setVisibility(View.INVISIBLE);
                                numberText.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

                selectedItems.clear();
            }
        });

        this.multiPrintButton = (ImageView) rootView.findViewById(R.id.iv_multi_print);
        multiPrintButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (printMenuVisible)
                    return;

                // Enters multi-select mode and hides the frames of all bound cells; selectedItems
                // is left as it is.
                multiSelectMode = true;
                printIcon.setVisibility(View.VISIBLE);
                multiPrintButton.setVisibility(View.INVISIBLE);
                multiCancelText.setVisibility(View.VISIBLE);

                // サムネイルの選択状態を非表示状態にする
                for (int i = 0; i < cells.size(); i++) {
                    CellHolder cell = cells.get(i);
                    cell.frame.setVisibility(View.INVISIBLE);
                }
            }
        });

        this.printIcon = (ImageView) rootView.findViewById(R.id.iv_print_icon);
        printIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PhotoListFragment.this.setPrintMenuVisible(true);
            }
        });

        if (multiSelectMode) {
            printIcon.setVisibility(View.VISIBLE);
            multiPrintButton.setVisibility(View.INVISIBLE);
            multiCancelText.setVisibility(View.VISIBLE);
        } else {
            printIcon.setVisibility(View.INVISIBLE);
            multiPrintButton.setVisibility(View.VISIBLE);
            multiCancelText.setVisibility(View.INVISIBLE);
        }

        paperSizeTitle = (TextView) rootView.findViewById(R.id.tv_paper_size_title);
        paperSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize - 4.0f) * getScale() );
        CharSequence titleString = paperSizeTitle.getText();
        // The " : " suffix is added to the titles as they come from the layout, which is inflated
        // anew on each visit, so the suffix does not pile up.
        paperSizeTitle.setText((CharSequence)(titleString + " : "));
        paperSizeSetting = (TextView) rootView.findViewById(R.id.tv_paper_size_setting);
        paperSizeSetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize - 4.0f) * getScale());
        paperTypeTitle = (TextView) rootView.findViewById(R.id.tv_paper_type_title);
        paperTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize - 4.0f) * getScale());
        titleString = paperTypeTitle.getText();
        paperTypeTitle.setText((CharSequence)(titleString + " : "));
        paperTypeSetting = (TextView) rootView.findViewById(R.id.tv_paper_type_setting);
        paperTypeSetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize - 4.0f) * getScale());
        qualityTitle = (TextView) rootView.findViewById(R.id.tv_quality_title);
        qualityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize - 4.0f) * getScale());
        titleString = qualityTitle.getText();
        qualityTitle.setText((CharSequence)(titleString + " : "));
        qualitySetting = (TextView) rootView.findViewById(R.id.tv_quality_setting);
        qualitySetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize - 4.0f) * getScale());

        refreshPrintLabels();
        setPrintMenuVisible(multiSelectMode);

        ImageView printButton = (ImageView) rootView.findViewById(R.id.iv_print_setting_btn);
        printButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Auto-feed, the folder label and the selected paths are stored in AppState, so
                // that onCreateView and isPaused can restore this folder with the same selection
                // when the user comes back.
                AppState.setAutoFeed(true);
                AppState.setPendingLabel(folderName);

                for (int i = 0; i < selectedItems.size(); i++) {
                    AppState.addPendingString(selectedItems.get(i).path);
                }

                startFragment(PrintSettingFragment.class, null);
            }
        });
        
        float x = AppState.getTouchPoint().x;
        float y = AppState.getTouchPoint().y;

        // With touch active, columns are ceil(x / 300), at least 4: x = 1500 gives 5. Otherwise
        // they are ceil(x / 200), kept between 2 and 4: x = 720 gives ceil(3.6) = 4, and x = 300
        // gives 2.
        int colCount = 4;
        if (AppState.isTouchActive()) {
            int columnWidth = 300;
            colCount = (int) Math.ceil(x / columnWidth);
            if (colCount < 4) {
                colCount = 4;
            }
        } else {
            int columnWidth = 200;
            colCount = (int) Math.ceil(x / columnWidth);
            if (colCount > 4) {
                colCount = 4;
            }
            if (colCount < 2) {
                colCount = 2;
            }
        }
        // Both touch coordinates are divided by the column count; x = 1080, y = 1920 with 4
        // columns gives a 270x480 box.
        thumbnailSize = new PointF(x / colCount, y / colCount);
        loadEnabled = true;
        lastPosition = 0;

        thumbnailAdapter = new ThumbnailAdapter(AppState.getMainActivity(),
                    R.layout.photo_thumbnail_cell, photoItems);
        thumbnailGrid = (GridView) rootView.findViewById(R.id.gv_photo_thumbnail);
        thumbnailGrid.setAdapter(thumbnailAdapter);
        thumbnailGrid.setNumColumns(colCount);
        thumbnailGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        Log2.debug(TAG, "SCROLL_STATE_IDLE : lastposition : " + lastPosition);
                        if(!loadEnabled) {
                            // Binding again lets cells left blank during the scroll start their
                            // thumbnail tasks.
                            loadEnabled = true;
                            thumbnailAdapter.notifyDataSetChanged();
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        Log2.debug(TAG, "SCROLL_STATE_TOUCH_SCROLL");
                        loadEnabled = false;
                        break;
                    case SCROLL_STATE_FLING:
                        Log2.debug(TAG, "SCROLL_STATE_FLING");
                        loadEnabled = false;
                        break;
                }
            }
        });
        // スクリーンハンドラ
        this.handler = new FragmentHandler( this.activity, this);

        this.jobManager = DirectTimer.getInstance();
        // The handler line above creates FragmentHandler, so messages posted before it were
        // dropped. This timeout listener checks timerHandler, so a timeout that fires before the
        // next line creates it is ignored.
        jobManager.setListener(new DirectTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                // The idle time is over: the handler shows the time-over dialog.
                if (timerHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    timerHandler.sendMessage(msg);
                }
            }
        });

        this.timerHandler = new TimerHandler(this.activity, this);

        TextView backText = (TextView) rootView.findViewById(R.id.tv_backbtn);
        backText.setText(R.string.title_back);
        backText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (printMenuVisible)
                    return;

                navigateWithBundle(null);
            }
        });

        // The root view must be focusable and focused to receive the back key in its key listener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Log2.debug(TAG, "BackKey Event 2");
                        if (printMenuVisible) {
                            printMenuLayout.setVisibility(View.INVISIBLE);
                            printMenuVisible = false;
                        } else {
                            navigateWithBundle(null);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        Message msg = new Message();
        msg.what = 5;
        postToHandler(msg);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume called");
        // The activity reference is refreshed, so handlers created later and error dialogs use the
        // current activity.
        if (getMainActivity() != null) {
            this.activity = getMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called");

        // ダイアログを閉じる
        dismissDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called");

        // ダイアログを閉じる
        dismissDialogs();
        // Runs after the dialogs are closed, so no dialog still refers to the controller or views
        // being released. Afterwards the timer listener is detached and pending timer messages are
        // removed, so a late timeout cannot show the time-over dialog.
        releaseViews();

        if (jobManager != null) {
            jobManager.setListener(null);
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
    }
}
