/*
 * Shows the photos bundled as app assets in a thumbnail grid, opens a detail screen on tap, and
 * offers a context menu to set a photo as wallpaper or share it. onCreate sizes the thumbnails
 * from the display and attaches PhotoAdapter, whose view holders build the context menu. In that
 * menu the group id picks the action and the item id carries the adapter position, which
 * onContextItemSelected reads. The wallpaper action may first ask for storage write permission,
 * keeping the position in pendingItemPosition so onRequestPermissionsResult can resume it.
 * wallpaperPending links a direct wallpaper change to WallpaperReceiver, which is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.valralin.mbts;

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
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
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

import com.valralin.mbts.AndromoActivity.NavigationHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery106537 extends AndromoActivity {

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable reads it.
     */
    private static NavigationHelper activityHelper = new NavigationHelper();
    PhotoAdapter adapter;
    /**
     * -1 means not yet resolved; onCreate replaces it with the color from ColorResolver.
     */
    int themeColor = -1;
    /**
     * Holds the request code that the rationale dialog's OK button passes to requestPermissions;
     * it is set to 2 before the dialog is built.
     */
    int permissionRequestCode;
    /**
     * Position waiting for the storage permission answer, read again in
     * onRequestPermissionsResult.
     */
    private int pendingItemPosition;
    private int pendingIndex = -1;
    /**
     * Evaluated once when the activity object is constructed; it controls both the wallpaper menu
     * entry and setAsWallpaper.
     */
    private boolean wallpaperSupported = !DeviceWallpaperCheck.isUnsupported();
    private boolean shareSupported = true;
    /**
     * Set just before a direct WallpaperManager change and cleared by WallpaperReceiver, so each
     * pending set shows at most one success toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Both are computed in onCreate before the adapter exists, so view holders created later see
     * the final values.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with columnCount columns and the spacing decoration; 0 or any other value
     * selects a vertical list.
     */
    private int layoutType = 1;

    private Uri exportPhotoUri(int position, boolean wallpaperUri)
    {
        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "")
        {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null)
            {
                String filename = assetUri.getLastPathSegment();
                String baseName = filename;
                // The extension keeps its dot and is taken from the last dot: "a.b.jpg" gives
                // ".jpg".
                String extension = filename.substring(filename.lastIndexOf("."));
                if (wallpaperUri)
                {
                    baseName = "wallpaper";
                    if (filename != null && !"".equals(filename))
                    {
                        extension = filename.substring(filename.lastIndexOf("."));
                    } else
                    {
                        extension = ".jpg";
                    }
                } else
                if (filename == null || "".equals(filename))
                {
                    baseName = "image";
                    extension = ".jpg";
                }
                File dstDir = null;
                // From API 8 the public Pictures directory is asked for directly; older builds
                // join the external storage root and "Pictures" by hand, which gives the same
                // layout.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    dstDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "BTS");
                } else
                {
                    dstDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator +
                            "BTS");
                }
                // mkdirs also creates a missing Pictures parent.
                if (!dstDir.exists()) dstDir.mkdirs();
                String parentDir = dstDir.getAbsolutePath();
                String fileUri = null;
                if (parentDir != null) fileUri = uniqueFileUri(parentDir, baseName, extension);
                Uri exportUri = null;
                File exportFile = null;
                if (fileUri != null) {
                    exportUri = Uri.parse(fileUri);
                    if (exportUri != null) exportFile = new File(exportUri.getPath());
                }
                if (exportFile != null)
                {
                    try {
                        copyStream(getResources().getAssets().openFd(assetPath), exportFile);
                        // Asks the media scanner to index the new file so that galleries, and the
                        // MediaStore lookup in setAsWallpaper, can see it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri);
                        sendBroadcast(intent);
                        return exportUri;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        // Removes the partly written file so a broken copy does not stay behind
                        // under the unique name.
                        exportFile.delete();
                    }
                }
                return exportUri;
            }
        }
        return null;
    }

    /**
     * Maps a list position to the full asset path through the photo_files array; an empty entry
     * yields "". The position must be below the array's length or the array access throws.
     */
    private String getPhotoAssetPath(int thumbnailIndex)
    {
        String assetPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery106537_photo_files);
        if (photoFiles[thumbnailIndex] != "") {
            assetPath = "Gallery106537/gallery_678737_633959_106537/" + photoFiles[thumbnailIndex];
        }
        return assetPath;
    }

    // Appends a counter to the base name until no file with that name exists.
    private static String uniqueFileUri(String parentDir, String base, String ext) {
        String fileNameFull = base + ext;

        File newFile = new File(parentDir, fileNameFull);
        // The first candidate carries no number and the counter starts at 1, so with wallpaper.jpg
        // and wallpaper1.jpg present the result ends in wallpaper2.jpg.
        int counter = 0;
        while (newFile.exists()) {
            counter++;
            fileNameFull = base + counter + ext;
            newFile = new File(parentDir, fileNameFull);
        }
        return "file://" + parentDir + File.separator + fileNameFull;
    }

    /**
     * Streams the asset's bytes into outputFile through an 8 KB buffer. An IOException while
     * copying or closing is printed and then rethrown to the caller, and close is attempted on
     * each stream that was opened.
     */
    private static void copyStream(AssetFileDescriptor afd, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream; only len bytes are written because the last chunk
            // is usually shorter than the buffer.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);

            }

        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the photo at thumbnailIndex as wallpaper. Before Gingerbread, unless WallpaperSupport
     * prefers a chooser, the asset is streamed straight into WallpaperManager. Otherwise the photo
     * is exported to storage, given a MediaStore content Uri and offered to an ACTION_ATTACH_DATA
     * chooser.
     */
    private void setAsWallpaper(int thumbnailIndex)
    {
        if (wallpaperSupported) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.prefersChooser())
            {
                String assetPath = getPhotoAssetPath(thumbnailIndex);
                if (assetPath != "")
                {
                    try (InputStream is = getResources().getAssets().open(assetPath)) {
                        // Raised before setStream so that the ACTION_WALLPAPER_CHANGED broadcast
                        // this call triggers finds it true and shows the success toast.
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e)
                    {
                        // Cleared on failure so a later wallpaper change from elsewhere does not
                        // report success.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperSupported)
            {
                String assetPath = getPhotoAssetPath(thumbnailIndex);
                if (assetPath != "")
                {
                    // Passes wallpaperSupported, which is true in this branch, so the copy gets
                    // the "wallpaper" base name.
                    Uri exportUri = exportPhotoUri(thumbnailIndex, wallpaperSupported);
                    File mediaFile = new File(exportUri.getPath());
                    String filePath = mediaFile.getAbsolutePath();
                    Uri contentUri = null;
                    // Looks for an existing MediaStore row whose DATA column equals the exported
                    // path; if found, the content Uri is built from its _ID.
                    Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                            new String[] { filePath }, null);
                    if (c != null && c.moveToFirst()) {
                        int imageId = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    }
                    else if (mediaFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (c != null) c.close();
                    if (contentUri != null)
                    {
                        Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        attachIntent.setDataAndType(contentUri, "image/*");
                        attachIntent.putExtra("mimeType", "image/*");
                        // The receiving app gets temporary read and write access to the content
                        // Uri.
                        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                        // Needed if the chooser is started outside an activity task; from this
                        // activity it opens as its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e)
                        {
                            // No app handles the chooser: use the fallback or set the wallpaper directly.
                            if (WallpaperSupport.hasFallback())
                            {
                                WallpaperSupport.showFallback(this);
                            } else
                            {
                                try {
                                    // Falls back to the same direct stream path as on old
                                    // platforms, with the same pending-flag handling.
                                    if (assetPath != "")
                                    {
                                        try (InputStream is = getResources().getAssets().open(assetPath)) {
                                            wallpaperPending = true;
                                            WallpaperManager.getInstance(this).setStream(is);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e2)
                                        {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch(NullPointerException npe) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the localized activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery106537_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    };

    /**
     * Handles the menu built in PhotoViewHolder.onCreateContextMenu: group 1 is wallpaper and
     * group 3 is share, and the item id is the adapter position. Handled groups return true; other
     * groups, and item id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) for a holder that is not bound,
        // so such items are not treated as a photo.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperSupported) {
                        permissionRequestCode = 2;
                        pendingItemPosition = itemId;
                        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // The rationale dialog appears after an earlier denial. OK sends the
                            // request with code 2, and Cancel closes the dialog, so no wallpaper
                            // is set.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        switch (button) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery106537.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };
                                String dialogMessage = getString(R.string.file_save_permission_request);
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                                builder.setMessage(dialogMessage)
                                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            // Permission is already held, so the wallpaper is set immediately
                            // without a request round trip.
                            setAsWallpaper(pendingItemPosition);
                        }
                    }
                    break;
                case 2:
                    // The shown menu only adds groups 1 and 3; group 2 is consumed without action.
                    break;
                case 3:
                    if (shareSupported)
                    {
                        Intent shareIntent = null;
                        if (shareSupported)
                        {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String assetPath = getPhotoAssetPath(itemId);
                            if (assetPath != "") {
                                // Shares through a content Uri on the app's FileAssetProvider
                                // authority with the asset path appended, so no copy is written to
                                // storage; the MIME type is declared as JPEG.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.valralin.mbts.provider.FileAssetProvider/" + assetPath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                // An empty asset path means there is nothing to share, and nulling
                                // the intent skips startActivity.
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; registering here covers wallpaper changes
        // made while the activity exists.
        registerReceiver(wallpaperReceiver, wallpaperChangeFilter);
        if (themeColor == -1)
        {
            themeColor = com.valralin.mbts.ColorResolver.resolveColor(this);
        }
        setToolbarTitle(R.string.Gallery106537_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Thumbnails start at a third of the shorter side and the column count is rounded up.
            // Example: a 1000x1800 display gives min(333, 600) = 333. 1000/333 = 3 in integer
            // division, but 3 < 3.003, so there are 4 columns and each thumbnail becomes 1000/4 =
            // 250. A 1080x1920 display gives 360 and exactly 3 columns.
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            columnCount = display.getWidth() / thumbnailSize;
            // Casting to double exposes the fraction lost in integer division, turning the count
            // into a ceiling so thumbnails shrink rather than overflow the width.
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount = columnCount + 1;
            }
            // Recomputed so that columnCount thumbnails fill the width; any remainder of integer
            // division is left as a few unused pixels.
            thumbnailSize = display.getWidth() / columnCount;
            // Lets RecyclerView skip re-measuring itself when items change, since item sizes come
            // from thumbnailSize and not from content.
            recyclerView.setHasFixedSize(true);
            switch(layoutType) {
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
            adapter = new PhotoAdapter(this);
            // The 4.0F spacing decoration is added only for the grid layout.
            if (layoutType == 1) recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            recyclerView.setAdapter(adapter);
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The ad is requested even when no recycler view is found.
        com.valralin.mbts.AdHelper.showContentAd(this, contentAdLayout);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request code 2 resumes the wallpaper action for pendingItemPosition once permission is
     * granted. A denial, or an empty result array from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingItemPosition);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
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
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }



    /**
     * Adapts the thumbnail list from the photo_index_files array. The same position indexes
     * photo_files when exporting or sharing, so both arrays are read position for position.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        private Context context;

        private ImageLoader imageCache = null;

        int photoIndexFilesId = R.array.Gallery106537_photo_index_files;

        /**
         * Field initializers run when the adapter is built and use the enclosing activity's
         * resources, so the path array is read once per adapter.
         */
        Resources resources = getResources();

        String[] photoPaths = resources.getStringArray(photoIndexFilesId);

        public PhotoAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

            // Thumbnails are loaded through the shared ImageLoader instance for this context.
            this.imageCache = ImageLoader.getInstance(context);
        }

        @Override
        public final int getItemCount() {
            return photoPaths.length;
        }

        /**
         * Builds the asset path for the position and asks the image cache for it, passing a
         * callback bound to this thumbnail. The tag records the path the view is waiting for; a
         * drawable returned at once is shown directly and the tag is cleared.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

            if (viewHolder != null && viewHolder.thumbnail != null)
            {
                ThumbnailLoadCallback callback = null;
                BitmapDrawable image;

                String assetPath = "Gallery106537/gallery_678737_633959_106537/" + photoPaths[position];

                callback = new ThumbnailLoadCallback(viewHolder.thumbnail, assetPath);

                viewHolder.thumbnail.setTag(assetPath);

                image = this.imageCache.loadImage(assetPath, callback);

                if (image != null) {
                    viewHolder.thumbnail.setImageDrawable(image);
                    viewHolder.thumbnail.setTag(null);
                }
            }

        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the view to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view);
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            /**
             * Taps go to onClick; the context menu is registered only when at least one of its
             * actions is supported. Each thumbnail becomes a thumbnailSize square.
             */
            public PhotoViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                if (wallpaperSupported || shareSupported) view.setOnCreateContextMenuListener(this);
                thumbnail = view.findViewById(R.id.thumbnail);

                if (thumbnail != null)
                {

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            /**
             * Looks up the detail activity class by name and, if it exists, opens it with the
             * tapped position under "index_position". FLAG_ACTIVITY_CLEAR_TOP reuses an existing
             * instance of it in the task. A missing class means the tap does nothing.
             */
            @SuppressWarnings("unchecked")
            @Override
            public final void onClick(View view) {
                int position = getAdapterPosition();
                Class<?> clazz = null;
                try {
                    clazz = Class.forName("com.valralin.mbts.Gallery106537_Content");
                } catch (ClassNotFoundException e) {
                }
                if (clazz != null) {
                    final Intent intent = new Intent(Gallery106537.this, clazz);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    Navigator.launch(Gallery106537.this, intent);
                }
            }

            /**
             * Each entry's group id names the action (1 wallpaper, 3 share) and its item id is
             * this holder's position, which onContextItemSelected uses to find the photo.
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperSupported) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareSupported) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }

        }

    }

    /**
     * Reacts to ACTION_WALLPAPER_CHANGED. A toast appears only while wallpaperPending is true, and
     * clearing the flag limits it to one toast per direct set.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
