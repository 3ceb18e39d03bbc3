/*
 * Downloads an image on a background thread, rotates it by its EXIF orientation, re-encodes it as
 * JPEG bytes and hands those bytes to a listener on the main thread. getImageTobyte shows the
 * progress bar and starts the thread, which either posts the bytes through sendArtwokr or posts a
 * retry message. ArtworkHandler stores the bytes, calls the listener and hides the bar. On retry
 * it reloads once from the stored fallback URL, or hides the bar if there is none. The
 * two-argument getImageTobyte must set mFallbackUrl before the load starts, because the retry path
 * reads it.
 */
package com.renmeren.roseradio.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.renmeren.roseradio.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class ImageConvertManager {
    /**
     * onFinish receives the JPEG bytes, which are an empty array if rotation returned no bitmap.
     */
    public static interface onConvertListener {
        public void onFinish(byte[] byteData);
    }

    /**
     * Written on the worker thread with the trimmed URL before downloading, so it holds the last
     * requested URL even when that load fails.
     */
    public String mImageThumbNail;
    private byte[] mBitmapdata;
    private String mFallbackUrl;
    private onConvertListener listener;
    private final ProgressBar mPbLoading;
    /**
     * Any other message code, including the 0 used by sendArtwokr, falls to the default branch and
     * is treated as a finished load.
     */
    private static final int MESSAGE_IMAGE_RETRY = 1;
    private final ArtworkHandler artworkhandler = new ArtworkHandler(this);

    private static class ArtworkHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the manager alive; once it is
         * collected, messages are dropped.
         */
        private final WeakReference<ImageConvertManager> mManager;

        ArtworkHandler(ImageConvertManager manager) {
            // Bound to the main looper so the listener and the progress bar are only touched on
            // the UI thread.
            super(Looper.getMainLooper());
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageConvertManager mgr = mManager.get();
            if (mgr == null) return;

            switch (msg.what) {
                case MESSAGE_IMAGE_RETRY: {
                    // Loading failed: retry once with the fallback url, if any
                    if (mgr.mFallbackUrl != null) {
                        String fallbackUrl = mgr.mFallbackUrl;
                        // Clearing the fallback before reloading means it is tried only once: a
                        // second failure finds null and just hides the bar.
                        mgr.mFallbackUrl = null;
                        mgr.getImageTobyte(fallbackUrl);
                    } else if (mgr.mPbLoading != null) {
                        mgr.mPbLoading.setVisibility(View.GONE);
                    }
                }
                break;
                default: {
                    mgr.mBitmapdata = msg.getData().getByteArray("bitmapdata");
                    // A finished load drops its fallback, so a later load without one does not use it.
                    mgr.mFallbackUrl = null;

                    if (mgr.listener != null) {
                        mgr.listener.onFinish(mgr.mBitmapdata);
                    }

                    if (mgr.mPbLoading != null) {
                        mgr.mPbLoading.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    public ImageConvertManager(ProgressBar pbLoading) {
        this.mPbLoading = pbLoading;
    }

    public void setListener(onConvertListener listener) {
        this.listener = listener;
    }

    public void sendArtwokr(byte[] btData) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("bitmapdata", btData);
        // obtainMessage() leaves what at 0, which routes this to the default branch.
        Message currentMessage = artworkhandler.obtainMessage();
        currentMessage.setData(bundle);
        artworkhandler.sendMessage(currentMessage);
    }

    public void getImageTobyte(String ImageUrl, String fallbackUrl) {
        mFallbackUrl = fallbackUrl;
        getImageTobyte(ImageUrl);
    }

    public void getImageTobyte(final String ImageUrl) {
        if (mPbLoading != null) {
            mPbLoading.setVisibility(View.VISIBLE);
        }
        Thread getImageUrlThread = new Thread() {
            @Override
            public void run() {
                // A null URL passes through untrimmed.
                String imgUrl = (ImageUrl != null) ? ImageUrl.trim() : null;
                mImageThumbNail = imgUrl;

                Bitmap bitmap = Utils.Companion.getBitmapFromURL(imgUrl);

                if (bitmap != null) {
                    int angle = Utils.Companion.GetExifOrientation(imgUrl);
                    bitmap = Utils.Companion.GetRotatedBitmap(bitmap, angle);

                    // The empty default still reaches the listener when rotation yields null.
                    byte[] data = new byte[]{};
                    if (bitmap != null)
                        data = bitmapToByteArray(bitmap);
                    sendArtwokr(data);
                } else {
                    // A failed download posts the retry code instead of data.
                    artworkhandler.sendMessage(artworkhandler.obtainMessage(MESSAGE_IMAGE_RETRY));
                }
            }
        };
        getImageUrlThread.start();
    }

    public byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100, the highest, so the source is re-encoded as JPEG whatever its original
        // format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
}
