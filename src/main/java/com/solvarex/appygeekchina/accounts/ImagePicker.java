/*
 * Lets the user take an image from the camera or the gallery and crop it to a requested size,
 * ending in a File result, a failure or a cancel on the OnResultListener. show offers the choices;
 * each source first needs WRITE_EXTERNAL_STORAGE, then starts an activity for result with this
 * picker registered for the result. onActivityResult chains capture or choose into crop, and crop
 * into the result. All steps share one temporary JPEG file per picker, which is deleted on error
 * or cancel and handed to the listener on success.
 */
package com.solvarex.appygeekchina.accounts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.ext.app.Activity;
import android.ext.io.FileUtils;
import android.ext.os.OnResultListener;
import android.ext.support.PermissionChecker;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvarex.appygeekchina.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagePicker implements Activity.OnActivityResultListener {

    private Activity m_activity;
    private OnResultListener m_listener;
    private int m_width;
    private int m_height;

    /**
     * One temporary path per picker, named from its creation time in milliseconds; the camera
     * output, the gallery copy and the cropped image are each written here in turn.
     */
    private final File TMP_FILE = new File("/sdcard/tmp" + System.currentTimeMillis() + ".jpg");

    public ImagePicker(Activity activity) {
        m_activity = activity;
    }

    /**
     * Stores the target size and listener for the crop step; choosing item 2 reports success with
     * a null File rather than a cancel.
     */
    public void show(int width, int height, OnResultListener<File> listener) {
        m_width = width;
        m_height = height;
        m_listener = listener;

        new AlertDialog.Builder(m_activity) //
        .setTitle(m_activity.getString(R.string.account_image_picker_title)) //
        .setItems(R.array.account_image_picker_items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    withPermission(new Runnable() {

                        @Override
                        public void run() {
                            getImageFromCamera();
                        }

                    });

                    break;
                case 1:
                    withPermission(new Runnable() {

                        @Override
                        public void run() {
                            getImageFomeGallery();
                        }

                    });

                    break;
                case 2:
                    notifyResult(null);
                    break;
                }
            }

        }) //
        .create().show();
    }

    /**
     * Runs the task only when storage permission is granted; otherwise reports a cancel, which
     * also deletes the temporary file.
     */
    private void withPermission(final Runnable task) {
        PermissionChecker.requestPermission(m_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionChecker.OnRequestPermissionResultListener() {

            @Override
            public void onRequestPermissionResult(String permission, int result) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    task.run();
                }
                else {
                    notifyCancel();
                }
            }

        });
    }

    private static final int RQ_CODE_IMAGE_CAPTURE = 1;
    private static final int RQ_CODE_IMAGE_CHOOSE = 2;
    private static final int RQ_CODE_IMAGE_CROP = 3;

    private void getImageFromCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(TMP_FILE));
            // Registered just before each start, since onActivityResult unregisters before
            // handling a result.
            m_activity.addOnActivityResultListener(this);
            m_activity.startActivityForResult(intent, RQ_CODE_IMAGE_CAPTURE);
        }
        catch (ActivityNotFoundException e) {
            notifyError(e);
        }
    }

    private void getImageFomeGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            m_activity.addOnActivityResultListener(this);
            m_activity.startActivityForResult(intent, RQ_CODE_IMAGE_CHOOSE);
        }
        catch (ActivityNotFoundException e) {
            notifyError(e);
        }
    }

    /**
     * Asks a cropping activity for a width-by-height image of the temporary file, with the same
     * numbers as aspect ratio and returned as data. When no activity handles the crop action, the
     * uncropped file is passed straight to onActivityResult as a crop result, so the caller still
     * gets a file.
     */
    private void getImageFromCrop() {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(TMP_FILE), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", m_width);
            intent.putExtra("aspectY", m_height);
            intent.putExtra("outputX", m_width);
            intent.putExtra("outputY", m_height);
            intent.putExtra("return-data", true);
            m_activity.addOnActivityResultListener(this);
            m_activity.startActivityForResult(intent, RQ_CODE_IMAGE_CROP);
        }
        catch (ActivityNotFoundException e) {
            Intent data = new Intent();
            data.setData(Uri.fromFile(TMP_FILE));
            onActivityResult(RQ_CODE_IMAGE_CROP, Activity.RESULT_OK, data);
        }
    }

    /**
     * Any result code other than RESULT_OK is treated as a cancel, whatever the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_activity.removeOnActivityResultListener(this);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case RQ_CODE_IMAGE_CAPTURE:
                // The camera was told to write to TMP_FILE through EXTRA_OUTPUT, so only the
                // file's existence is checked.
                if (!TMP_FILE.exists()) {
                    notifyError(new Exception("File not found"));
                }
                else {
                    getImageFromCrop();
                }

                break;
            case RQ_CODE_IMAGE_CHOOSE:
                if (data.getData() == null) {
                    notifyError(new Exception("Missing data"));
                }
                else if (!copy(data.getData(), TMP_FILE)) {
                    notifyError(new Exception("File copy error"));
                }
                else {
                    getImageFromCrop();
                }

                break;
            case RQ_CODE_IMAGE_CROP:
                // Crop output comes back either as a URI, copied over TMP_FILE, or as a bitmap in
                // the "data" extra, compressed to JPEG. When neither is present or the bitmap is
                // null, TMP_FILE is returned as it was before cropping.
                if (data.getData() != null) {
                    if (!copy(data.getData(), TMP_FILE)) {
                        notifyError(new Exception("File copy error"));
                        break;
                    }
                }
                else if (data.getExtras() != null) {
                    Bitmap bmp = (Bitmap) data.getExtras().getParcelable("data");
                    
                    if (bmp != null && !compress(bmp, TMP_FILE)) {
                        notifyError(new Exception("Bitmap compression error"));
                        break;
                    }
                }

                notifyResult(TMP_FILE);
                break;
            }
        }
        else {
            notifyCancel();
        }
    }

    private void notifyResult(File file) {
        m_listener.onSuccess(file);
    }

    /**
     * Error and cancel delete the temporary file after notifying; success leaves it to the
     * listener.
     */
    private void notifyError(Exception e) {
        m_listener.onFailure(e);
        TMP_FILE.delete();
    }

    private void notifyCancel() {
        m_listener.onCancel();
        TMP_FILE.delete();
    }

    /**
     * Returns true without copying when src already names dst, as with the crop fallback; an
     * IOException is logged and turns into false.
     */
    private boolean copy(Uri src, File dst) {
        boolean success = true;

        if (!src.equals(Uri.fromFile(dst))) {
            try {
                InputStream in = m_activity.getContentResolver().openInputStream(src);

                try {
                    if (!FileUtils.copyToFile(in, dst)) throw new IOException("File copy error");
                }
                finally {
                    in.close();
                }
            }
            catch (IOException e) {
                Log.e(e);
                success = false;
            }
        }

        return success;
    }

    /**
     * Writes the bitmap as JPEG at quality 80; the stream is closed even when compression fails,
     * and any IOException is logged and turns into false.
     */
    private boolean compress(Bitmap bmp, File file) {
        boolean success;
        
        try {
            FileOutputStream out = new FileOutputStream(file);
        
            try {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)) throw new IOException("Bitmap compression error");
                out.flush();
            }
            finally {
                out.close();
            }
            
            success = true;
        }
        catch (IOException e) {
            Log.e(e);
            success = false;
        }
        
        return success;
    }

}
