/*
 * Shows the photos listed in string-array resources as a RecyclerView of square thumbnails, read
 * from bundled assets, and opens a detail activity for a tapped thumbnail. A long press offers
 * "set as wallpaper" and "share" entries. Each context-menu item carries the adapter position as
 * its item id, and onContextItemSelected reads that id back to find the file. Wallpaper needs
 * write-storage permission first, so the chosen index waits in pendingItemId, which is also saved
 * across recreation, until the permission result arrives. setAsWallpaper then copies the asset to
 * the public Pictures folder, registers it with the media store and hands it to a "set as"
 * chooser; when no app handles that chooser it sets the wallpaper directly, and the receiver shows
 * a toast only for that direct path.
 */
package com.lorrador.uut190418;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity to display a full list of photographs in the content as a thumbnail grid.
 */
public class Gallery127568 extends AndromoActivity implements ItemClickListener {
    /**
     * Group ids for the context menu: onCreateContextMenu adds items under them and
     * onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_WALLPAPER = 1;
    private static final int MENU_GROUP_DETAILS = 2;
    private static final int MENU_GROUP_SHARE = 3;
    /**
     * Request code for requestPermissions, checked again in onRequestPermissionsResult. It shares
     * its number with MENU_GROUP_DETAILS, but menu groups and request codes never meet.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Static so the static nested ThumbnailHolder can read it; it is evaluated once, when the
     * class is loaded.
     */
    private static boolean wallpaperMenuEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareMenuEnabled = true;

    /**
     * One checker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set before the rationale dialog is shown so that the dialog's OK listener, which runs later,
     * requests with the same code.
     */
    int permissionRequestCode;
    /**
     * Adapter position waiting for the permission result; restored in onCreate and saved in
     * onSaveInstanceState.
     */
    private int pendingItemId;

    // Set to -1 to use the value stored in the settings.
    int columnMode = -1;

    private int lastSelectedIndex = -1;
    /**
     * True only between a direct WallpaperManager.setStream call and the broadcast or failure that
     * follows it, so the receiver toasts only for changes this activity made.
     */
    private boolean wallpaperPending = false;
    // BroadcastReceiver to receive calls when wallpaper was actually set and display the success Toast message
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Both values are computed in onCreate from the display size and stay 0 if the layout has no
     * recycler view.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    // 0 = single column list, 1 = grid
    private int layoutType = 1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery127568_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a position that was pending when the activity was destroyed, so a permission
        // result delivered to the new instance still knows which photo to use.
        if (savedInstanceState != null) {
            pendingItemId = savedInstanceState.getInt("pending_item_id");
        }

        // Register for notification that the wallpaper has changed, to display the success message
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole activity lifetime and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        // Allow the user choice to be read from settings
        if (columnMode == -1) {
            columnMode = SettingsHelper.getColumnMode(this);
        }

        setToolbarTitle(R.string.Gallery127568_activity_title);

        // Find the recycler view in the built-in layout. If the xml layout in use is suitable, it will be there.
        recyclerView = findViewById(R.id.recycler);
        // Layouts without R.id.recycler get no adapter, and the grid setup below is skipped
        // entirely.
        if (recyclerView != null) {
            // Thumbnails start at a third of the shorter screen side, then are stretched to fill whole rows
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // A portrait 1080x1920 display gives min(360, 640) = 360; a landscape 1920x1080
            // display gives min(640, 360) = 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Integer division truncates: 1080 / 360 = 3 columns, while 1920 / 360 = 5 columns.
            columnCount = display.getWidth() / thumbnailSize;
            // Comparing with the exact ratio adds a column when the width does not divide evenly,
            // so thumbnails shrink rather than leave a gap: 1920 / 360 = 5.33 makes 6 columns.
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }
            // The final size fills each row exactly: 1920 / 6 = 320 pixels, and 1080 / 3 = 360
            // pixels.
            thumbnailSize = display.getWidth() / columnCount;
            // The item count comes from a fixed resource array, so the view's size does not depend
            // on its contents.
            recyclerView.setHasFixedSize(true);
            // With layoutType at its initial value of 1 this builds a grid of columnCount columns;
            // any other value gives a single-column list.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // Interface to populate the recyclerView with items
            adapter = new PhotoAdapter(this, thumbnailSize, this);
            // Spacing is added only for the grid layout.
            if (layoutType == 1) {
                float dpSpacing = 4.0f;
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, dpSpacing));
            }
            recyclerView.setAdapter(adapter);
        }

        // Set up the inline ad banner with container LinearLayout from the layout
        AdBanner.setup(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate; the receiver must not outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The permission result may reach a recreated activity, for example after a rotation.
        outState.putInt("pending_item_id", pendingItemId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Forward context menu action to the built in context menu
        boolean handled = true;
        // This is not a resource id: onCreateContextMenu stores the adapter position here.
        // NO_POSITION is passed to the superclass unchanged.
        final int itemIndex = item.getItemId();
        if (itemIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_WALLPAPER: {
                    if (wallpaperMenuEnabled) {
                        // Both stores happen before any branch, so the granted path, the dialog
                        // path and the direct request all act on the same position.
                        permissionRequestCode = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;
                        pendingItemId = itemIndex; // store selected item for use after permission result
                        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // With permission already granted, no request is made and the wallpaper is
                        // set at once.
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            setAsWallpaper(pendingItemId);
                        } else {
                            // The rationale dialog requests permission only on OK; Cancel closes
                            // it and leaves pendingItemId unused.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String filePermissionRequest = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery127568.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                // OK and Cancel share one listener, which tells them apart by the
                                // button constant.
                                AlertDialog dialog = new AlertDialog.Builder(this)
                                        .setMessage(filePermissionRequest)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create();
                                dialog.show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        }
                    }
                }
                break;
                case MENU_GROUP_DETAILS: {
                }
                break;
                // Sharing builds ACTION_SEND with a content URI made of the app's provider
                // authority plus the asset path, and starts a chooser only when an intent was
                // built.
                case MENU_GROUP_SHARE: {
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (shareMenuEnabled) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("image/jpeg");
                            // Uses the full-size photo array from getPhotoPath, not the thumbnail
                            // array used by the adapter.
                            String uriPathValue = getPhotoPath(itemIndex);
                            if (uriPathValue != "") {
                                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lorrador.uut190418.provider.FileAssetProvider/" + uriPathValue));
                                intent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                default: {
                    // Group ids this activity does not add go to the superclass.
                    handled = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request does nothing and shows no message.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from the field, so a result that reaches a recreated
                    // activity still applies to the photo chosen before.
                    setAsWallpaper(pendingItemId); // use the stored index
                }
                // Returning here keeps the superclass from handling the same request code.
                return;
            }
            default: {
                // Not handled
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the thumbnail file-name array into square image cells. Images come from an
     * ImageLoader, either at once or through a callback.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        // Context and file names
        String[] fileNames;
        private final LayoutInflater inflater;
        private ImageLoader imageLoader = null;
        Resources resources;
        private ItemClickListener clickListener;
        /**
         * Read only in the constructor, so changing it afterwards has no effect on fileNames.
         */
        int fileListResId = R.array.Gallery127568_photo_index_files;

        private int thumbnailSize;

        public PhotoAdapter(Context context, int targetSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            // Loaded once; getItemCount returns its length, so positions are indexes into this
            // array.
            this.fileNames = resources.getStringArray(fileListResId);
            this.thumbnailSize = targetSize;
            this.clickListener = clickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent's context rather than the inflater field, and does not
            // attach, because RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            // Every holder gets the same size and listener, and onBindViewHolder relies on getting
            // this type back.
            return new ThumbnailHolder(v, thumbnailSize, clickListener);
        }

        @Override
        public int getItemCount() {
            return fileNames.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ThumbnailHolder.
            ThumbnailHolder imageHolder = (ThumbnailHolder) holder;
            if (imageHolder != null) {
                if (imageHolder.thumbnail != null) {
                    // An entry "a.jpg" becomes "Gallery127568/gallery_742275_578290_127568/a.jpg",
                    // a path relative to the app's assets.
                    String thumbnailFilePath = "Gallery127568/gallery_742275_578290_127568/" + fileNames[position];
                    ImageLoadCallback callback = new ImageLoadCallback(imageHolder.thumbnail, thumbnailFilePath);
                    // The tag names the path this view is waiting for; a recycled view gets its
                    // new path here, replacing the old one.
                    imageHolder.thumbnail.setTag(thumbnailFilePath);
                    // A drawable returned at once is set now and the tag cleared. On null the view
                    // keeps its current image until the callback runs.
                    BitmapDrawable background = imageLoader.loadDrawable(thumbnailFilePath, callback);
                    if (background != null) {
                        imageHolder.thumbnail.setImageDrawable(background);
                        imageHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        /**
         * Holds info about a single page's thumbnail
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener listener; // Note: not the onClick listener

            /**
             * The click listener is always set; the context-menu listener only when at least one
             * menu entry can appear.
             */
            public ThumbnailHolder (View v, int thumbnailSize, ItemClickListener listener) {
                super(v);

                this.listener = listener;

                v.setOnClickListener(this);
                if (wallpaperMenuEnabled || shareMenuEnabled ) {
                    v.setOnCreateContextMenuListener(this);
                }

                thumbnail = v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Set the fixed size into the LayoutParams
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The adapter position equals the index into the file array and is passed on
                    // unchanged as the detail index.
                    int index = getAdapterPosition();
                    listener.openContentAt(index);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id of each entry, and onContextItemSelected reads
                // it back through getItemId.
                int recyclerIndex = getAdapterPosition(); // this index lets us easily find the file
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperMenuEnabled) {
                    // Both entries use order 0, so they appear in the order they are added.
                    menu.add(MENU_GROUP_WALLPAPER, recyclerIndex, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, recyclerIndex, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Opens up the corresponding detail page content in the proper activity
     * @param index 0-based index within the list
     */
    @Override
    public final void openContentAt(int index) {
        final Class contentClass;

        try {
            // Looked up by name at runtime; if the class cannot be found, the catch below swallows
            // it and the tap does nothing.
            contentClass = Class.forName("com.lorrador.uut190418.Gallery127568_Content");

            Intent intent = new Intent(this, contentClass);
            // If the target activity is already in the task, the activities above it are cleared
            // instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // "index_position" is the Intent extra name of the selected item
            intent.putExtra("index_position", index);

            Navigator.startActivity(this, intent);
        }
        catch (ClassNotFoundException ex) {
            // Ignore - class not defined properly
        }
    }

    /**
     * Receiver for notifications from the system that the wallpaper has been be changed.
     * Toast message notifies the user that the image was set as wallpaper successfully.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while nothing is pending, such as wallpaper changes made
            // through the chooser, show no toast.
            if (wallpaperPending == true) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Reset so that each direct setStream call shows at most one toast.
                wallpaperPending = false;
            }
        }
    }

    /**
     * Maps an adapter position to the full-size photo's asset path, using a different array from
     * the thumbnails but the same folder prefix. An index past the end of the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int index) {
        String photoFilename = "";
        String[] fileNames = getResources().getStringArray(R.array.Gallery127568_photo_files);
        photoFilename = fileNames[index];
        if (photoFilename != "") {
            photoFilename = "Gallery127568/gallery_742275_578290_127568/" + photoFilename;
        }
        return photoFilename;
    }

    // Set as wallpaper if it is enabled in the code.
    private void setAsWallpaper(int selectedItemIndex) {
        // Guards callers such as onRequestPermissionsResult, which do not check the flag
        // themselves.
        if (wallpaperMenuEnabled == false) {
            return;
        }

        // API 9 (GINGERBREAD) and newer, or devices that ask for the chooser, take the
        // copy-and-chooser path; the else branch sets the wallpaper straight from the asset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || AndroidUtils.useWallpaperChooser() == true) {
            if (wallpaperMenuEnabled) {
                String wallpaperImage = getPhotoPath(selectedItemIndex);
                if (wallpaperImage != "") { // Valid resource?
                    // Passing wallpaperMenuEnabled, which is true here, names the copy "wallpaper"
                    // plus the original extension.
                    Uri fileUri = saveToPictures(selectedItemIndex, wallpaperMenuEnabled);
                    if (fileUri == null) {
                        // The copy failed, so there is no file to offer.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File file = new File(fileUri.getPath());
                    Uri contentUri = null;

                    String fileAbsolutePath = file.getAbsolutePath();
                    // Looks for an existing media-store row whose DATA column equals this path; a
                    // found _ID such as 42 becomes EXTERNAL_CONTENT_URI + "/42".
                    android.database.Cursor cursor = getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{android.provider.MediaStore.Images.ImageColumns._ID}, android.provider.MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{fileAbsolutePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID));
                        contentUri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(android.provider.MediaStore.Images.Media.DATA, fileAbsolutePath);
                        contentUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed whether or not a row matched.
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (contentUri != null) {
                        // ATTACH_DATA with an image type asks apps to use the image, for example
                        // as wallpaper; the grant flags let the chosen app open the media-store
                        // URI.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK is set on the chooser wrapper, not on the inner intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        // ActivityNotFoundException means no activity could take the chooser
                        // intent.
                        try {
                            startActivity(intent);
                        } catch (final ActivityNotFoundException e) {
                            // only fall through to using the old-style wallpaper setter if the newer one fails
                            if (AndroidUtils.hasWallpaperPicker()) {
                                AndroidUtils.openWallpaperPicker(this);
                            } else {
                                try {
                                    if (wallpaperImage != "") {
                                        InputStream stream;
                                        try {
                                            // The success Toast is shown once the system reports the wallpaper change
                                            wallpaperPending = true;
                                            // The asset is opened by its relative path. The
                                            // finally block closes the stream even when setStream
                                            // throws, and an IOException from either lands in the
                                            // catch below.
                                            stream = getResources().getAssets().open(wallpaperImage);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(stream);
                                            } finally {
                                                stream.close();
                                            }

                                            getActivityTitleForAnalytics();
                                        } catch (IOException e2) {
                                            // Set Wallpaper failed.
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // No copy to Pictures and no media-store entry are made on this path; the asset stream
            // goes straight to WallpaperManager.
            String wallpaperImage = getPhotoPath(selectedItemIndex);
            if (wallpaperImage != "") { // Valid resource?
                InputStream stream;
                try {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
                    // finds it true.
                    wallpaperPending = true;
                    stream = getResources().getAssets().open(wallpaperImage);
                    try {
                        WallpaperManager.getInstance(this).setStream(stream);
                    } finally {
                        stream.close();
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    // Set Wallpaper failed.
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Save curent image to public pictures directory if possible
     *
     * @param  selectedItemIndex 0-based index within the gallery file list
     * @param forWallpaper - If true the file is named wallpaper.xxx
     * @return Uri if there is a file URI on the device for the index
     */
    private Uri saveToPictures(int selectedItemIndex, boolean forWallpaper) {
        String wallpaperImage = getPhotoPath(selectedItemIndex);

        if (wallpaperImage != "") { // Valid resource?
            // The relative asset path parses as a URI whose last segment is the file name:
            // ".../a.jpg" gives "a.jpg".
            Uri srcUri = Uri.parse(wallpaperImage);
            Uri destUri = null;
            File destFile = null;
            if (srcUri != null) { // Valid resource?
                String filename = srcUri.getLastPathSegment();
                // Set default name and extension
                String name = filename;
                // The extension includes the dot: "a.jpg" gives ".jpg".
                String ext = filename.substring(filename.lastIndexOf("."));
                // For wallpaper the base name becomes "wallpaper" and the extension is kept, so
                // "a.jpg" is saved as wallpaper.jpg or a numbered variant.
                if (forWallpaper == true) {
                    name = "wallpaper";
                    if (filename == null || "".equals(filename)) {
                        // default name and extension
                        ext = ".jpg";
                    } else {
                        name = "wallpaper";
                        ext = filename.substring(filename.lastIndexOf("."));
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        name = "image";
                        // default name and extension
                        ext = ".jpg";
                    }
                }
                File appDir;
                // On API 8 (FROYO) and newer the public Pictures directory comes from the
                // platform; older builds join the storage root with "Pictures". Both add the same
                // sub-folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    String folderName = "Flash Art Wallpaper HD";
                    appDir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), java.io.File.separator + folderName);
                } else {
                    appDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Flash Art Wallpaper HD");
                }
                if (!appDir.exists()) {
                    // Missing parent folders are created as well.
                    appDir.mkdirs();
                }
                String filePath = appDir.getAbsolutePath();

                if (filePath != null) {
                    filePath = uniqueFileUri(filePath, name, ext);
                }
                if (filePath != null) {
                    destUri = Uri.parse(filePath);
                    if (destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                }
                if (destFile != null) {

                    // Copy to new location
                    try {
                        // openFd gives a descriptor for the asset, which copyAssetToFile streams
                        // to the destination.
                        copyAssetToFile(getResources().getAssets().openFd(wallpaperImage), destFile);

                        // Let the media scanner pick up the new file
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));

                    } catch (IOException e) {
                        // On failure the method returns null, which setAsWallpaper turns into the
                        // failure toast.
                        e.printStackTrace();
                        // Offer no missing or partly written copy.
                        destFile.delete();
                        destUri = null;
                    }
                }
                return destUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String path, String baseName, String ext) {
        // Append a counter to the name until no file of that name exists - wallpaper1.jpg, wallpaper2.jpg, etc.
        String name = baseName + ext;
        File destFile = new File(path, name);
        // The plain name is tried first: with wallpaper.jpg and wallpaper1.jpg present, the loop
        // stops at wallpaper2.jpg.
        int count = 0;
        while (destFile.exists()) {
            count++;
            name = baseName + count + ext;
            destFile = new File(path, name);
        }
        return "file://" + path + File.separator + name;
    }

    /**
     * Copies the asset to dst in 8 KB chunks. IOExceptions are printed and rethrown, so the caller
     * sees every failure, including one from close.
     */
    private static void copyAssetToFile(AssetFileDescriptor srcFd, File dst)
            throws IOException {
        byte[] buf = new byte[8192];
        InputStream src = null;
        OutputStream out = null;

        try {
            src = new BufferedInputStream(srcFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            while (true) {
                // read may return fewer bytes than the buffer holds; only len bytes are written,
                // and -1 marks the end of the asset.
                int len = src.read(buf);
                if (len == -1)
                    break;
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The input stream is closed before the output. Closing the buffered output also
            // writes its last buffered bytes, so an error at that point still reaches the caller.
            try {
                if (src != null) {
                    src.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
