/*
 * Shows the photos bundled in the app's assets as a grid of square thumbnails and offers a detail
 * view, "set as wallpaper" and "share" for each photo. GalleryAdapter builds one cell per entry of
 * a string-array resource; a tap opens the detail activity, and a long press builds a context menu
 * whose item id is the photo's position. onContextItemSelected turns that choice into a
 * storage-permission check, keeping the position in pendingItemId until onRequestPermissionsResult
 * or setWallpaper runs. setWallpaper copies the asset into public Pictures storage and hands a
 * MediaStore URI to a "Set as" chooser. Otherwise it writes the stream straight to
 * WallpaperManager, and wallpaperPending tells the receiver registered in onCreate to confirm the
 * change.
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

/**
 * Index screen of a photo gallery; the matching detail screen is Gallery130181_Content, which is
 * looked up by name when a thumbnail is tapped.
 */
public class Gallery130181 extends AndromoActivity {

    /**
     * Shared by every instance; used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver the first time.
     */
    int themeColor = -1;
    GalleryAdapter adapter;
    private int lastPosition = -1;
    /**
     * Fixed when the activity object is built; it decides both whether the wallpaper menu entry
     * appears and whether setWallpaper does anything.
     */
    private boolean canSetWallpaper = !DeviceWallpaperCheck.isUnsupported();
    private boolean canShare = true;
    /**
     * Set to 2 before the rationale dialog, whose OK button passes it on, so the result reaches
     * case 2 of onRequestPermissionsResult.
     */
    int permissionRequestCode;
    /**
     * Photo position kept across the asynchronous permission request so setWallpaper can run once
     * access is granted.
     */
    private int pendingItemId;
    /**
     * True only between a direct WallpaperManager.setStream call and the broadcast that follows
     * it, so the success toast is not shown for wallpaper changes made elsewhere.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Both sizes are computed in onCreate before the adapter exists, because ThumbnailHolder reads
     * thumbnailSize when each cell is created.
     */
    private int thumbnailSize = 0;
    private int spanCount = 0;
    // 0: linear list, 1: grid
    private int layoutType = 1;

    private Uri copyAssetToPictures(int position, boolean asWallpaper) {

        final File imgFile;

        Uri contentUri;

        String photoFilePath = getPhotoAssetPath(position);
        if (photoFilePath != "") {

            Uri assetFilePath = Uri.parse(photoFilePath);
            if (assetFilePath != null) {

                String firstFileName = assetFilePath.getLastPathSegment();

                String baseFileName = firstFileName;
                // The extension keeps its dot: "pic.jpg" gives ".jpg".
                String ext = firstFileName.substring(firstFileName.lastIndexOf("."));

                File dstDir;

                if (asWallpaper) {
                    if (firstFileName != null && !("".equals(firstFileName))) {
                        ext = firstFileName.substring(firstFileName.lastIndexOf("."));
                        baseFileName = "wallpaper";
                    } else {
                        baseFileName = "wallpaper";
                        ext = ".jpg";
                    }
                } else {
                    if (firstFileName == null || "".equals(firstFileName)) {
                        baseFileName = "image";
                        ext = ".jpg";
                    }
                }

                // getExternalStoragePublicDirectory exists only from API 8, so older systems build
                // the same Pictures/BTS path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dstDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "BTS");
                } else {
                    dstDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "BTS");
                }

                // Creates the folder tree on first use so the FileOutputStream in copyStream has a
                // directory to write into.
                if (!dstDir.exists()) {
                    dstDir.mkdirs();
                }

                String dstDirectoryPath = dstDir.getAbsolutePath();
                if (dstDirectoryPath != null) {
                    String dstPath = uniqueFilePath(dstDirectoryPath, baseFileName, ext);

                    if (dstPath != null) {
                        contentUri = Uri.parse(dstPath);
                    } else {
                        contentUri = null;
                    }

                    if (contentUri != null) {
                        imgFile = new File(contentUri.getPath());
                    } else {
                        imgFile = null;
                    }

                    if (imgFile != null) {
                        try {
                            // openFd works only for assets stored uncompressed in the APK; a
                            // compressed asset throws an IOException, which is handled below.
                            AssetFileDescriptor fd = getResources().getAssets().openFd(photoFilePath);
                            copyStream(fd, imgFile);
                            //scan for new file
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            imgFile.delete();
                        }
                    }

                    return contentUri;

                }
            }
        }
        return null;
    }

    /**
     * Listens for ACTION_WALLPAPER_CHANGED. The chooser path never sets wallpaperPending, so only
     * the direct setStream paths lead to this toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * One cell per entry of Gallery130181_photo_index_files; thumbnails come from the shared
     * ImageLoader, either at once or later through a callback.
     */
    public final class GalleryAdapter extends RecyclerView.Adapter {

        /**
         * A tap opens the detail screen. The long-press menu is registered only when at least one
         * of its two actions is available, so cells with nothing to offer do not respond to long
         * presses.
         */
        public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            public ThumbnailHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                if (canSetWallpaper || canShare) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // A square cell of thumbnailSize pixels, so that spanCount cells fill the
                    // screen width exactly.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {

                // RecyclerView gives NO_POSITION (-1) for a holder that is not bound; the value is
                // passed on as "index_position" unchanged.
                int pos = getAdapterPosition();

                try {
                    // The detail class is resolved by name; if it cannot be found the tap does
                    // nothing.
                    Class cls = Class.forName("com.valralin.mbts.Gallery130181_Content");
                    Intent intent = new Intent(Gallery130181.this, cls);
                    // If the detail screen is already in the back stack, CLEAR_TOP removes the
                    // activities above it instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", pos);

                    Navigator.launch(Gallery130181.this, intent);

                } catch (ClassNotFoundException e) {
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu item id carries the position and the group id the action (1 =
                // wallpaper, 3 = share); onContextItemSelected decodes both, and an id of -1 is
                // ignored there.
                int pos = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper)
                    menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
                if (canShare)
                    menu.add(3, pos, 0, R.string.photo_context_menu_share);
            }
        }

        private final LayoutInflater inflater;
        private ImageLoader imageLoader = null;

        private Context context;
        /**
         * Field initializers run when the adapter is built. A position from this array is also
         * used to index Gallery130181_photo_files in getPhotoAssetPath, so the two arrays must
         * line up entry for entry.
         */
        int resourceArrayId = R.array.Gallery130181_photo_index_files;
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(resourceArrayId);

        public GalleryAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(c);
            imageLoader = ImageLoader.getInstance(c);
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder vh = (ThumbnailHolder) holder;
            if (vh != null) {
                if (vh.thumbnail != null) {
                    // For an entry "pic.jpg" this gives
                    // "Gallery130181/gallery_678737_633959_130181/pic.jpg". The tag records which
                    // path the view is waiting for.
                    String assetPath = "Gallery130181" + "/" + "gallery_678737_633959_130181" + "/" + photoFiles[position];
                    ThumbnailLoadCallback callback = new ThumbnailLoadCallback(vh.thumbnail, assetPath);
                    vh.thumbnail.setTag(assetPath);

                    BitmapDrawable bmpDrawable = imageLoader.loadImage(assetPath, callback);

                    // When loadImage returns a drawable at once, it is shown here and the tag is
                    // cleared; a null result leaves the tag set for the callback.
                    if (bmpDrawable != null) {
                        vh.thumbnail.setImageDrawable(bmpDrawable);
                        vh.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(itemView);
        }
    }

    private static String uniqueFilePath(String baseDirPath, String baseFileName, String ext) {
        String fileName = baseFileName + ext;
        File dstFile = new File(baseDirPath, fileName);
        int i = 0;
        while (dstFile.exists()) {
            fileName = baseFileName + (++i) + ext;
            dstFile = new File(baseDirPath, fileName);
        }
        return "file://" + baseDirPath + File.separator + fileName;
    }

    /**
     * Copies the asset in 8 KB chunks until read reports -1. A failure is logged and rethrown so
     * copyAssetToPictures can delete the partial file, and both streams are closed in finally.
     */
    private static void copyStream(AssetFileDescriptor srcFd, File dstFile) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(srcFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Does nothing unless canSetWallpaper. On Gingerbread and later, or when WallpaperSupport
     * prefers a chooser, the photo is copied to public storage and offered through a "Set as"
     * chooser so the user can crop it. If no app takes the chooser, WallpaperSupport's fallback is
     * shown or the asset stream is written directly. Older systems always write the stream
     * directly.
     */
    private void setWallpaper(int position) {

        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.prefersChooser()) {

                if (canSetWallpaper) {
                    String wpFilePath = getPhotoAssetPath(position);
                    if (wpFilePath != "") {

                        // canSetWallpaper is true inside this branch, so the copy is always named
                        // wallpaper*.
                        Uri wpContentUri = copyAssetToPictures(position, canSetWallpaper);

                        File wpFile = new File(wpContentUri.getPath());
                        String wpFilePathStr = wpFile.getAbsolutePath();

                        Cursor wpCursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[]{wpFilePathStr}, null);

                        if (wpCursor != null && wpCursor.moveToFirst()) {
                            int id = wpCursor.getInt(wpCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            wpContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (wpFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, wpFilePathStr);
                            wpContentUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            wpContentUri = null;
                        }
                        if (wpCursor != null) wpCursor.close();

                        if (wpContentUri != null) {

                            final Intent wpIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wpIntent.setDataAndType(wpContentUri, "image/*");
                            wpIntent.putExtra("mimeType", "image/*");
                            // Lets whichever app is picked read and write the image through the
                            // content URI.
                            wpIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent wallpaperChooser = Intent.createChooser(wpIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as a separate task.
                            wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(wallpaperChooser);
                            } catch (ActivityNotFoundException ex) {
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    // Resort to just setting the wallpaper without giving the
                                    // user a chance to crop or zoom the wallpaper.
                                    try {
                                        if (wpFilePath != "") {
                                            try (InputStream inputStream = getResources().getAssets().open(wpFilePath)) {
                                                // Set before setStream so the WALLPAPER_CHANGED
                                                // broadcast that follows finds it true and shows the
                                                // success toast.
                                                wallpaperPending = true;
                                                WallpaperManager.getInstance(this).setStream(inputStream);

                                                getActivityTitleForAnalytics();

                                            } catch (IOException e) {
                                                // Cleared on failure so that a later unrelated
                                                // wallpaper change shows no success toast.
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ex2) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Pre-Gingerbread path: the asset stream goes straight to WallpaperManager with no
                // copy and no crop step.
                String wpFilePath = getPhotoAssetPath(position);
                if (wpFilePath != "") {
                    try (InputStream inputStream = getResources().getAssets().open(wpFilePath)) {
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The item id is the photo position and the group id the action. An id of -1, an unknown
     * group, or nothing handled falls through to super. Group 2 is consumed without any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        int pos = item.getItemId();
        if (pos != -1) {
            processed = true;

            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        // Must match the case in onRequestPermissionsResult, which is also 2.
                        permissionRequestCode = 2;
                        pendingItemId = pos;
                        // The copy into Pictures needs write access. When it is already granted
                        // the wallpaper is set now; otherwise setWallpaper runs later from
                        // onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // True after an earlier denial without "don't ask again"; the dialog
                            // explains the request first, and Cancel leaves the wallpaper
                            // unchanged.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String msg = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery130181.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                                AlertDialog alert = new AlertDialog.Builder(this)
                                        .setMessage(msg)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create();
                                alert.show();
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            setWallpaper(pendingItemId);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent sharingIntent = null;
                        if (canShare) {
                            // Sharing needs no copy or permission: the asset is served through the
                            // app's FileAssetProvider at a URI ending in the full asset path. The
                            // type is always image/jpeg, whatever the file's extension.
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("image/jpeg");
                            String filePath = getPhotoAssetPath(pos);
                            if (filePath != "") {
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.valralin.mbts.provider.FileAssetProvider/" + filePath));
                                sharingIntent = Intent.createChooser(sharingIntent, getString(R.string.share_using));
                            } else {
                                // An empty asset path means there is nothing to share, so no
                                // chooser is started.
                                sharingIntent = null;
                            }
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                default:
                    processed = false;
                    break;
            }
        }

        if (!processed) {
            processed = super.onContextItemSelected(item);
        }
        return processed;

    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // Also called in setWallpaper, where its result is not used.
        return getString(R.string.Gallery130181_activity_title);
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
        // The check is delegated to the shared NavigationHelper with the key "material".
        return navigationHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Registers the wallpaper receiver, sizes the thumbnails to the display, and attaches the
     * adapter; all of the list setup is skipped if the layout has no R.id.recycler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        if (themeColor == -1)
            themeColor = ColorResolver.resolveColor(this);

        setToolbarTitle(R.string.Gallery130181_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // fit a whole number of columns, each about a third of the shorter screen side
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = (display.getWidth()) / thumbnailSize;
            // Rounds the column count up and then shrinks the cells to fill the width exactly. At
            // 1000x1800: min(333, 600) = 333, 1000/333 = 3, 3 < 3.003 so spanCount = 4 and
            // thumbnailSize = 250. At 1080x1920 the division is exact: 3 columns of 360.
            if (spanCount < ((double) display.getWidth() / thumbnailSize)) {
                spanCount = spanCount + 1;
            }
            thumbnailSize = display.getWidth() / spanCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // layoutType is fixed at 1, so this grid is the layout actually used.
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new GalleryAdapter(this);
            if (layoutType == 1) {
                // The spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; a receiver left registered after destruction is
        // reported as leaked.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults is empty when the request is interrupted. Only an explicit grant
                // sets the wallpaper for the position saved in pendingItemId; a denial does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pendingItemId);
                }
                break;
            }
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
        // The layout must contain R.id.recycler and R.id.contentAdLayout, which onCreate looks up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Maps a position to its full asset path through Gallery130181_photo_files: "pic.jpg" becomes
     * "Gallery130181/gallery_678737_633959_130181/pic.jpg". An empty entry yields "", which every
     * caller treats as "no photo".
     */
    private String getPhotoAssetPath(int position) {

        String filePath;

        String[] fileList = getResources().getStringArray(R.array.Gallery130181_photo_files);

        if (fileList[position] != "") {
            filePath = "Gallery130181" + "/" + "gallery_678737_633959_130181" + "/" + fileList[position];
        } else {
            filePath = "";
        }

        return filePath;
    }
}
