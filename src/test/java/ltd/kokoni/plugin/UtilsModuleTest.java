/*
 * Checks that UtilsModule copies a file into the shared MediaStore image or video collection,
 * using a temporary 5-byte file and Robolectric's content resolver to inspect what was inserted,
 * stored and deleted. assertStored takes the first insert and compares its collection, its
 * relative path and the bytes stored at id 1 with the source file.
 */
package ltd.kokoni.plugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsModuleTest {
    private UtilsModule utils;
    private ContentResolver resolver;
    private File file;

    @Before
    public void setUp() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        utils = new UtilsModule();
        utils.mUniSDKInstance = new UniSDKInstance(activity);
        resolver = activity.getApplicationContext().getContentResolver();
        file = File.createTempFile("media", ".bin");
        // Any content serves; the five bytes only have to come back unchanged.
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5});
    }

    @Test
    public void saveVideoToPhotosAlbumCopiesTheFileIntoTheVideos() throws Exception {
        // A successful save returns true.
        assertTrue(utils.saveVideoToPhotosAlbum(file.getPath()));
        assertStored(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
    }

    @Test
    public void saveImageToPhotosAlbumCopiesTheFileIntoTheImages() throws Exception {
        assertTrue(utils.saveImageToPhotosAlbum(file.getPath()));
        assertStored(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
    }

    @Test
    public void savingFailsForAMissingFileOrWithoutAHost() {
        // A missing source makes both saves return false.
        assertFalse(utils.saveImageToPhotosAlbum(file.getPath() + ".missing"));
        assertFalse(utils.saveVideoToPhotosAlbum(file.getPath() + ".missing"));
        // Neither leaves an empty entry in the gallery.
        assertEquals(List.of(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1),
                ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 2)),
                shadowOf(resolver).getDeletedUris());
        // Without a host instance, a save returns false even for a file that exists.
        utils.mUniSDKInstance = null;
        assertFalse(utils.saveVideoToPhotosAlbum(file.getPath()));
    }

    private void assertStored(Uri collection) throws Exception {
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(collection, insert.getUri());
        // The copy must go under DCIM/Camera.
        assertEquals("DCIM/Camera", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Id 1, because this is the first insert into a fresh resolver.
        try (InputStream stored = resolver.openInputStream(ContentUris.withAppendedId(collection, 1))) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), stored.readAllBytes());
        }
    }
}
