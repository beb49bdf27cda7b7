/*
 * Copies a local video or image file into the shared media store under DCIM/Camera so it shows in
 * the device gallery. Each save method first calls beforeHook to confirm the host context is a
 * FragmentActivity. It then inserts an empty MediaStore entry and streams the file into it in
 * 1024-byte chunks. It returns false when the host check fails or the copy throws.
 */
package ltd.kokoni.plugin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UtilsModule extends UniModule {
    private FragmentActivity mActivity;

    /**
     * Sets mActivity again from the SDK instance on each call; returns false and leaves mActivity
     * unchanged when there is no instance or its context is not a FragmentActivity.
     */
    public boolean beforeHook()
    {
        if (mUniSDKInstance != null)
        {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof FragmentActivity)
            {
                mActivity = (FragmentActivity) context;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only after the whole file is copied; any IOException deletes the new media entry
     * and returns false.
     * VOLUME_EXTERNAL_PRIMARY and RELATIVE_PATH need API 29 or later.
     */
    @UniJSMethod(uiThread = false)
    public boolean saveVideoToPhotosAlbum(String filePath)
    {
        if (beforeHook())
        {
            ContentResolver contentResolver = mActivity.getApplicationContext().getContentResolver();
            // Inserts into the primary external volume with only RELATIVE_PATH set; no display
            // name or MIME type is given.
            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            Uri uri = contentResolver.insert(collection, contentValues);

            OutputStream outputStream = null;
            FileInputStream inputStream = null;
            try
            {
                // Opening both streams happens inside the same try, so a missing source file, a
                // FileNotFoundException and so an IOException, also deletes the new entry.
                outputStream = contentResolver.openOutputStream(uri);
                inputStream = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                int i;
                while ((i = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, i);
                }

                // The return inside try still runs finally, so both streams are closed before the
                // caller sees true.
                return true;
            }
            catch (IOException e)
            {
                // The entry inserted above would stay in the gallery empty or cut short.
                contentResolver.delete(uri, null, null);
            }
            finally
            {
                // Each stream is closed in its own try, so a failing close on one does not skip
                // the other.
                if (outputStream != null)
                {
                    try { outputStream.close(); } catch (IOException e) {  }
                }
                if (inputStream != null)
                {
                    try { inputStream.close(); } catch (IOException e) {  }
                }
            }
        }

        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean saveImageToPhotosAlbum(String filePath)
    {
        if (beforeHook())
        {
            ContentResolver contentResolver = mActivity.getApplicationContext().getContentResolver();
            // Same flow as the video method but into the images collection; a copy failure and a
            // failed host check both return false and cannot be told apart.
            Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            Uri uri = contentResolver.insert(collection, contentValues);

            OutputStream outputStream = null;
            FileInputStream inputStream = null;
            try
            {
                outputStream = contentResolver.openOutputStream(uri);
                inputStream = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                int i;
                while ((i = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, i);
                }

                return true;
            }
            catch (IOException e)
            {
                // The entry inserted above would stay in the gallery empty or cut short.
                contentResolver.delete(uri, null, null);
            }
            finally
            {
                if (outputStream != null)
                {
                    try { outputStream.close(); } catch (IOException e) {  }
                }
                if (inputStream != null)
                {
                    try { inputStream.close(); } catch (IOException e) {  }
                }
            }
        }

        return false;
    }
}
