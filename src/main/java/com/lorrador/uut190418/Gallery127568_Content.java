/*
 * Detail screen for one gallery photo. It builds on AndromoActivity for the layout, toolbar and
 * Up. It then takes the file named at the intent's index_position in
 * R.array.Gallery127568_photo_files, under the gallery's asset folder, and shows it through
 * ImageLoader. A cached image is set at once; otherwise ImageLoadCallback sets it later if the
 * view still waits for that path.
 */
package com.lorrador.uut190418;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Activity to display one photograph of the gallery full size.
 */
public class Gallery127568_Content extends AndromoActivity {

    /**
     * Shared by all instances, which is possible because ParentChecker keeps no fields.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Up is shown only if R.array.activity_000_classes names some class other than this one.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery127568_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "index_position" is the Intent extra name of the selected item
        int index = getIntent().getIntExtra("index_position", 0);
        // A missing extra gives index 0, the first photo, and an index past the array's end throws
        // ArrayIndexOutOfBoundsException. For example, index 1 picks the second file, photo_2.jpg
        // in the tests.
        String photoPath = "Gallery127568/gallery_742275_578290_127568/"
                + getResources().getStringArray(R.array.Gallery127568_photo_files)[index];

        ImageView photo = findViewById(R.id.photo);
        // Tag the view with the path it is waiting for, as the thumbnail grid does
        photo.setTag(photoPath);
        // The tag is set before loading, so the callback posted later finds the view still waiting
        // for this path.
        BitmapDrawable drawable = ImageLoader.getInstance(this).loadDrawable(photoPath,
                new ImageLoadCallback(photo, photoPath));
        // The result is non-null only on a cache hit, and then no callback will run. So the view
        // is set and its tag cleared here, as the callback would do.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
    }
}
