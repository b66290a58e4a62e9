/*
 * Robolectric tests run against both gallery activities. They check the titled grid of three asset
 * thumbnails and that a tap opens the matching _Content activity at that index. They also check
 * the long-press wallpaper action, which copies the photo into Pictures/BTS, and the share action,
 * which offers a stream from FileAssetProvider. Further tests cover the storage permission
 * request, denial and rationale, and the fallback to the system wallpaper screen when no app takes
 * the chooser. Each test repeats its checks for both classes.
 */
package com.valralin.mbts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Both classes share layouts and menus, so every test loops over them.
     */
    private static final Class<?>[] GALLERIES = {Gallery106537.class, Gallery130181.class};
    private final Application app = RuntimeEnvironment.getApplication();

    // Robolectric's fake MediaStore refuses _data, which Android allows target-27 apps.
    @BeforeClass
    public static void plainMediaStore() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        // Clears the property so later test classes get the default media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void emptyImageCache() {
        // Nulling ImageLoader's static instance field gives each test a fresh loader rather than
        // one left from an earlier test.
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
    }

    @Test
    public void opensWithTitleAndGridOfAssetThumbnails() {
        for (Class<?> cls : GALLERIES) {
            Activity a = open(cls);
            // The title resource is found by name, such as Gallery106537_activity_title.
            int title = a.getResources().getIdentifier(cls.getSimpleName() + "_activity_title", "string", a.getPackageName());
            assertEquals(a.getString(title), a.getTitle().toString());
            RecyclerView grid = a.findViewById(R.id.recycler);
            assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
            assertEquals(3, grid.getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                // Each thumbnail is identified by its drawable width, expected to be 11 plus its
                // position, so 13 for position 2.
                assertEquals(11 + i, imageOf((ImageView) item(a, i).findViewById(R.id.thumbnail)));
            }
        }
    }

    @Test
    public void tappingThumbnailOpensFullPhotoOfThatIndex() throws Exception {
        for (Class<?> cls : GALLERIES) {
            item(open(cls), 1).performClick();
            // The tap must start the class named after the gallery plus "_Content", passing
            // position 1 as index_position.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(cls.getName() + "_Content", started.getComponent().getClassName());
            assertEquals(1, started.getIntExtra("index_position", -1));
            // Builds the content activity from the started intent so it reads that index.
            Activity content = Robolectric.buildActivity(
                    Class.forName(cls.getName() + "_Content").asSubclass(Activity.class), started).setup().get();
            ViewGroup root = content.findViewById(android.R.id.content);
            // The full photo is identified by its width of 60.
            assertEquals(60, imageOf((ImageView) root.getChildAt(0)));
        }
    }

    @Test
    public void setAsWallpaperCopiesPhotoAndOffersAttachDataChooser() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        for (Class<?> cls : GALLERIES) {
            Activity a = open(cls);
            // Position 2 corresponds to photo_3, since asset photos are numbered from 1.
            choose(a, 2, R.string.photo_context_menu_wallpaper);
            Uri data = chosen(Intent.ACTION_ATTACH_DATA).getData();
            assertTrue(data.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
            // The DATA column of the latest insert gives the path of the copied file.
            ContentValues entry = inserts.get(inserts.size() - 1).getContentValues();
            File copy = new File(entry.getAsString(MediaStore.Images.Media.DATA));
            // The copy must land in the public Pictures folder under BTS and match the asset byte
            // for byte.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BTS"),
                    copy.getParentFile());
            assertArrayEquals(asset(cls, 3), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void shareOffersSendChooserWithStreamServedFromAssets() throws Exception {
        for (Class<?> cls : GALLERIES) {
            Activity a = open(cls);
            choose(a, 1, R.string.photo_context_menu_share);
            // Position 1 is shared as photo_2 through the asset provider's content URI.
            Uri stream = chosen(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.valralin.mbts.provider.FileAssetProvider/" + assetPath(cls, 2), stream.toString());
            // Reading the URI back through the content resolver must give the asset's own bytes.
            try (InputStream in = app.getContentResolver().openAssetFileDescriptor(stream, "r").createInputStream()) {
                assertArrayEquals(asset(cls, 2), ByteStreams.toByteArray(in));
            }
        }
    }

    @Test
    public void withoutPermissionAsksForItAndDenialSetsNothing() {
        for (Class<?> cls : GALLERIES) {
            Activity a = open(cls);
            choose(a, 0, R.string.photo_context_menu_wallpaper);
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            // Without the grant, the wallpaper action must request write storage permission and
            // nothing else.
            assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
            // Clearing earlier starts lets the null check below see only what the denial caused.
            shadowOf(app).clearNextStartedActivities();
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            // After a denial, no activity may start and no MediaStore row may be inserted.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
        }
    }

    @Test
    public void rationaleDialogOkRequestsPermission() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        for (Class<?> cls : GALLERIES) {
            Activity a = open(cls);
            choose(a, 0, R.string.photo_context_menu_wallpaper);
            // With the rationale flag set, a dialog comes first and no permission is requested
            // yet.
            assertNull(shadowOf(a).getLastRequestedPermission());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.file_save_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Only the positive button leads to the permission request.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new String[] {WRITE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void noAppForChooserOpensSystemWallpaperScreen() {
        shadowOf(app).grantPermissions(WRITE);
        // With checkActivities on, starting an intent that nothing resolves fails, so the chooser
        // cannot be shown.
        shadowOf(app).checkActivities(true);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        // ACTION_SET_WALLPAPER is the only intent registered with a handler, so only the fallback
        // screen can start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        for (Class<?> cls : GALLERIES) {
            Activity a = open(cls);
            choose(a, 0, R.string.photo_context_menu_wallpaper);
            assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(app).getNextStartedActivity().getAction());
            // Exactly one activity may start: the wallpaper screen, with no chooser before or
            // after it.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    /**
     * Idles after setup so work the activity posted, such as binding the grid, has run.
     */
    private static Activity open(Class<?> cls) {
        Activity a = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * The view holder exists only for rows the grid has already laid out.
     */
    private static View item(Activity a, int position) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    // Builds the long-press menu through the item view's own listener and picks the item titled so.
    private static void choose(Activity a, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // createContextMenu fills the builder through the listener registered on the item view.
        item(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(title))) {
                a.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Fails with the wanted title when the menu lacks it.
        throw new AssertionError(a.getString(title));
    }

    // Waits for the background decode to be posted back; returns the shown image's width.
    private static int imageOf(ImageView view) {
        long deadline = System.currentTimeMillis() + 5000;
        // If the deadline passes with no drawable, getIntrinsicWidth throws and the test fails.
        while (view.getDrawable() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable().getIntrinsicWidth();
    }

    private Intent chosen(String action) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The next started activity must be a chooser whose EXTRA_INTENT carries the expected
        // action.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    /**
     * Gallery106537 with photo 2 gives "Gallery106537/gallery_678737_633959_106537/photo_2.jpg".
     */
    private static String assetPath(Class<?> cls, int photo) {
        String name = cls.getSimpleName();
        // substring(7) skips the seven letters of "Gallery" to leave the digits.
        return name + "/gallery_678737_633959_" + name.substring(7) + "/photo_" + photo + ".jpg";
    }

    private byte[] asset(Class<?> cls, int photo) throws Exception {
        try (InputStream in = app.getAssets().open(assetPath(cls, photo))) {
            return ByteStreams.toByteArray(in);
        }
    }

}
