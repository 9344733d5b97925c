/*
 * Robolectric tests that drive the gallery from its launcher activity. They check the grid layout,
 * background thumbnail loading and the cache, the long-press menu, opening a full-size photo with
 * Up, sharing through FileAssetProvider, and saving a photo for wallpaper under the storage
 * permission. Helpers find a thumbnail by child position, poll the main looper until an image
 * arrives, pick menu entries by list position and compare saved or shared bytes with the asset.
 * getNextStartedActivity removes each intent it returns, so the order of those reads matters.
 */
package com.lorrador.uut190418;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Gallery127568Test {
    /**
     * Asset folder of the gallery; photo file names from R.array.Gallery127568_photo_files are
     * appended to it, as the detail activity does.
     */
    private static final String FOLDER = "Gallery127568/gallery_742275_578290_127568/";
    /**
     * A share URI is this prefix plus the asset path, which FileAssetProvider turns back into the
     * path by dropping the leading slash.
     */
    private static final String PROVIDER = "content://com.lorrador.uut190418.provider.FileAssetProvider/";
    /**
     * These are positions of the entries in the long-press menu's list, not menu item ids.
     */
    private static final int WALLPAPER = 0;
    private static final int SHARE = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity that the manifest names, as the launcher does. */
    private Gallery127568 launch() throws Exception {
        // Resolving the launcher through the package manager ties the tests to the manifest: if
        // the manifest names a class that is not Gallery127568 or a subclass, asSubclass throws
        // ClassCastException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the grid is
        // laid out before any child is looked at.
        return Robolectric.buildActivity(launcher.asSubclass(Gallery127568.class), intent).setup().get();
    }

    private static View thumbnail(Gallery127568 activity, int position) {
        // Child index equals adapter position only because every photo fits without scrolling,
        // which launcherOpensThePhotoIndexGrid checks through the child count.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static BitmapDrawable awaitDrawable(ImageView view) throws InterruptedException {
        // Polls at most 500 times at 10 ms each, about 5 s. Idling the main looper on each pass
        // runs the callback that ImageLoader posts there. If nothing arrives, null is returned and
        // the caller's assertion fails.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (BitmapDrawable) view.getDrawable();
    }

    private static AlertDialog longPress(Gallery127568 activity, int position) {
        thumbnail(activity, position).performLongClick();
        // The long click is expected to show an AlertDialog, and the latest one Robolectric
        // recorded is taken as the menu.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(Gallery127568 activity, int position, int menuItem) {
        shadowOf(longPress(activity, position)).clickOnItem(menuItem);
        // Idling lets work that the menu click posts to the main looper finish before results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] asset(int photo) throws IOException {
        // Photos are numbered from zero, so asset(2) reads the third name in the array, which is
        // photo_3.jpg in the share test.
        return read(app.getAssets().open(FOLDER + app.getResources().getStringArray(R.array.Gallery127568_photo_files)[photo]));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 and copies only the n bytes filled on each pass.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static File saved(String name) {
        // The file the wallpaper save is expected to write, in a subfolder of the public Pictures
        // directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Flash Art Wallpaper HD/" + name);
    }

    @Test
    public void launcherOpensThePhotoIndexGrid() throws Exception {
        Gallery127568 activity = launch();
        assertEquals(app.getString(R.string.Gallery127568_activity_title), activity.getSupportActionBar().getTitle());
        // The index's only parent is itself, so it offers no Up
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        // One child per photo file shows that the whole set is bound and laid out at once.
        assertEquals(app.getResources().getStringArray(R.array.Gallery127568_photo_files).length, recycler.getChildCount());
        // 320 px wide: thumbnails start at 106 px, so 4 columns of 80 px fill the row
        assertEquals(320, app.getResources().getDisplayMetrics().widthPixels);
        assertEquals(4, grid.getSpanCount());
        assertEquals(80, thumbnail(activity, 0).findViewById(R.id.thumbnail).getLayoutParams().width);
        // The left offset is SpacingItemDecoration's 4 dp, converted with the screen density and
        // rounded the same way.
        assertEquals(Math.round(4 * app.getResources().getDisplayMetrics().density),
                grid.getLeftDecorationWidth(thumbnail(activity, 0)));
    }

    @Test
    public void thumbnailsLoadInTheBackgroundThenComeFromTheCache() throws Exception {
        Gallery127568 first = launch();
        BitmapDrawable[] loaded = new BitmapDrawable[4];
        for (int i = 0; i < loaded.length; i++) {
            ImageView view = thumbnail(first, i).findViewById(R.id.thumbnail);
            loaded[i] = awaitDrawable(view);
            // 24 px is the thumbnail width, unlike the 96 px full photo. A null tag shows that the
            // view's pending path was cleared.
            assertEquals(24, loaded[i].getBitmap().getWidth());
            assertNull(view.getTag());
        }
        // The second launch shares the first launch's ImageLoader through the same application
        // context, so assertSame holds only if the drawables came straight from the cache instead
        // of a new decode.
        Gallery127568 second = launch();
        for (int i = 0; i < loaded.length; i++) {
            assertSame(loaded[i], ((ImageView) thumbnail(second, i).findViewById(R.id.thumbnail)).getDrawable());
        }
    }

    @Test
    public void aLoadedImageSkipsAViewBoundToAnotherPath() {
        // Tests ImageLoadCallback alone: the view waits for thumb_2 while the callback carries
        // thumb_1, so the image must be dropped and the tag left as it was.
        ImageView view = new ImageView(app);
        view.setTag(FOLDER + "thumb_2.jpg");
        new ImageLoadCallback(view, FOLDER + "thumb_1.jpg").imageLoaded(new BitmapDrawable(app.getResources(),
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
        assertNull(view.getDrawable());
        assertEquals(FOLDER + "thumb_2.jpg", view.getTag());
    }

    @Test
    public void longPressShowsTheContextMenu() throws Exception {
        AlertDialog menu = longPress(launch(), 2);
        assertEquals(app.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
        // The dialog's list adapter holds MenuItem objects, which are read here by list position.
        MenuItem wallpaper = (MenuItem) menu.getListView().getAdapter().getItem(WALLPAPER);
        MenuItem share = (MenuItem) menu.getListView().getAdapter().getItem(SHARE);
        assertEquals(app.getString(R.string.photo_context_menu_wallpaper), wallpaper.getTitle());
        assertEquals(app.getString(R.string.photo_context_menu_share), share.getTitle());
        assertEquals(2, wallpaper.getItemId());
        assertEquals(2, share.getItemId());
    }

    @Test
    public void tapOpensThatPhotoFullSizeWithUp() throws Exception {
        Gallery127568 index = launch();
        // Tapping position 1 must start the detail activity with 1 as its index_position extra.
        thumbnail(index, 1).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(Gallery127568_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));

        // The intent captured from the grid is replayed to build the detail activity, so the
        // detail activity reads the same extra.
        Gallery127568_Content content = Robolectric.buildActivity(Gallery127568_Content.class, intent).setup().get();
        BitmapDrawable photo = awaitDrawable(content.findViewById(R.id.photo));
        // photo_2.jpg is 96 px wide and green; its thumbnail is 24 px wide
        assertEquals(96, photo.getBitmap().getWidth());
        assertEquals(0xff28a03c, photo.getBitmap().getPixel(3, 3));
        // Up shows because the detail activity's parent array names a class other than itself, and
        // pressing home then finishes the activity.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        assertTrue(content.isFinishing());
    }

    @Test
    public void shareHandsThePhotoThroughTheProvider() throws Exception {
        Gallery127568 activity = launch();
        // Position 2 maps to photo_3.jpg in the expected URI and to asset(2) in the byte
        // comparison.
        choose(activity, 2, SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(PROVIDER + FOLDER + "photo_3.jpg"), stream);

        // Reading through the content resolver goes through FileAssetProvider.openAssetFile, so
        // equal bytes prove that the URI maps back to the asset path.
        assertArrayEquals(asset(2), read(app.getContentResolver().openInputStream(stream)));
        try {
            // A missing asset must surface as FileNotFoundException, which openAssetFile throws
            // for any IOException from openFd.
            app.getContentResolver().openInputStream(Uri.parse(PROVIDER + FOLDER + "none.jpg"));
            fail("A missing asset opened");
        } catch (FileNotFoundException expected) {
        }
    }

    /** Checks that the photo was saved under that name and offered to the apps that set wallpapers. */
    private void assertWallpaperOffered(Gallery127568 activity, int photo, String name) throws IOException {
        File file = saved(name);
        assertArrayEquals(asset(photo), read(new FileInputStream(file)));
        boolean scanned = false;
        // The check passes if any recorded broadcast asks the media scanner to scan this file's
        // path.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())
                    && file.getPath().equals(broadcast.getData().getPath());
        }
        assertTrue(scanned);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the latest insert is checked, so a second save in one test is matched against its
        // own insert.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with the two grant bits checks that both read and write grants are set, whatever
        // other flags are present.
        assertEquals(grants, attach.getFlags() & grants);
    }

    @Test
    public void wallpaperIsSavedAndOfferedWhenPermitted() throws Exception {
        // Granting the permission first means no permission request is made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery127568 activity = launch();
        choose(activity, 1, WALLPAPER);
        assertWallpaperOffered(activity, 1, "wallpaper.jpg");
        // A second save must not overwrite the first: wallpaper.jpg exists, so the expected name
        // becomes wallpaper1.jpg.
        choose(activity, 3, WALLPAPER);
        assertWallpaperOffered(activity, 3, "wallpaper1.jpg");
    }

    @Test
    public void wallpaperWaitsForThePermission() throws Exception {
        Gallery127568 activity = launch();
        choose(activity, 2, WALLPAPER);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS. Reading it here also removes it, so the null check after the
        // denial sees only new starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // After a denial, no file may be written and nothing may start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(saved("wallpaper.jpg").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the pending save for photo 2 must run and produce wallpaper.jpg along
        // with the chooser.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertWallpaperOffered(activity, 2, "wallpaper.jpg");
    }

    @Test
    public void rationaleDialogRequestsOnOkOnly() throws Exception {
        // With the rationale flag set, choosing wallpaper must first show an explanation dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Gallery127568 activity = launch();
        choose(activity, 0, WALLPAPER);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button must not lead to a permission request.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        choose(activity, 0, WALLPAPER);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withoutAnAppForTheChooserTheWallpaperPickerOpens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for a started
        // intent that no registered activity resolves. Only ACTION_SET_WALLPAPER gets a resolver
        // here.
        shadowOf(app).checkActivities(true);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        Gallery127568 activity = launch();
        choose(activity, 1, WALLPAPER);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());
        // The picker must be the only activity started, with no chooser after it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
