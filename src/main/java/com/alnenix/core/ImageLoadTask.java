/*
 * Runs one image request on a worker thread. It checks the loader's memory cache under a hash of
 * the URL, then a disk file named by a different hash. On a miss it downloads the bytes and writes
 * them to that file. The decoded bitmap goes into the memory cache and is delivered to the
 * request's listener through the loader's handler, and a permit goes back to loader.taskPermits.
 * Cache lookups and the disk write lock on loader.imageCache.
 */
package com.alnenix.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads one BitmapRequest through memory cache, then disk cache, then network. It releases one
 * loader taskPermits permit (the one LooperThread took) at the end.
 */
public class ImageLoadTask implements  Runnable{

    /**
     * Supplies the shared imageCache, the handler used for delivery and taskPermits.
     */
    public final ImageLoader2 loader;

    /**
     * run casts this to BitmapRequest without a check.
     */
    public final Request request;

    public final Context context;

    @Override
    public void run() {

        // 请求的图片的地址
        BitmapRequest req = (BitmapRequest) request;

        // 对图片地址做摘要作为文件名称
        String fileName = AppUtils.hashKey(req.url);

        // 对 Bitmap 句柄做摘要，作为内存缓存的 Key
        String bitmapHandle = AppUtils.hashKey("BitmapHandle" + req.url);

        // 存放最终的图片数据
        Bitmap bitmap = null;

        // 图片原始数据
        byte[] imageData;

        // 尝试从内存缓存中获取图片
        Bitmap cachedBitmap;
        // The memory lookup holds the imageCache lock. On a hit the bitmap is read again under the
        // lock rather than taken from cachedBitmap.
        synchronized (loader.imageCache) {
            cachedBitmap = this.loader.imageCache.memoryCache.get(bitmapHandle);
        }

        // 有缓存，直接取出缓存内容
        if (cachedBitmap != null) {
            synchronized (loader.imageCache) {
                bitmap = this.loader.imageCache.memoryCache.get(bitmapHandle);
            }
        } else {
            // 检查图片是否存在磁盘缓存中
            boolean isCached;
            synchronized (loader.imageCache) {
                // Checked under the same lock as the write block below, so the check and the write
                // see a consistent cache.
                isCached = AppUtils.isCached(context, fileName);
            }
            // 读取到磁盘缓存的数据
            if (isCached && (imageData = loader.imageCache.readFromDisk(this.context, fileName)).length > 0) {
                //  Bitmap 对象
                bitmap = req.decode(imageData);
            } else {
                // 没有缓存，从网络上加载图片
                imageData = downloadImage(req.url);
                synchronized (loader.imageCache) {
                    // Checks again under the lock, because another task for the same URL may have
                    // written the file since the first check.
                    boolean isCachedNow = AppUtils.isCached(context, fileName);
                    if (!isCachedNow) {
                        File cacheDir = AppUtils.getCacheDir(this.context);
                        File imageFile = new File(cacheDir, fileName);
                        if (!imageFile.exists()) {
                            try {
                                imageFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // A failed download yields an empty array, which is still written. The
                        // read path above treats a zero-length read as a miss and downloads again.
                        try (OutputStream os = new FileOutputStream(imageFile)) {
                            os.write(imageData);
                            os.flush();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A write failure deletes the partial file so it is not taken for a
                            // cached image.
                            imageFile.delete();
                        }
                    }
                }

                // 获取到了图片信息
                bitmap = req.decode(imageData);
            }
            // 将图片存入内存缓存
            this.loader.imageCache.putBitmap(bitmapHandle, bitmap);
        }

        // Copied to a final local so the posted Runnable can capture it. A null bitmap, from a
        // failed decode, means no callback is made.
        final Bitmap finalBitmap = bitmap;
        this.loader.handler.post(new Runnable() {
            @Override
            public void run() {
                if (finalBitmap != null) {
                    BitmapRequest.ImageListener listener = req.listener;
                    if (listener != null) {
                        listener.onImageLoaded(finalBitmap);
                    }
                }
            }
        });
        // Released on the worker thread right after posting, without waiting for the listener to
        // run.
        this.loader.taskPermits.release();
    }

    public ImageLoadTask(ImageLoader2 loader, Request request, Context context) {
        this.loader = loader;
        this.request = request;
        this.context = context;
    }

    /**
     * Reads the whole body in 512-byte chunks. On a malformed URL or any I/O error it returns an
     * empty array, never null.
     */
    private byte[] downloadImage(String src) {
        byte[] bytes = new byte[0];
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
            conn.connect();
            is = conn.getInputStream();
            baos = new ByteArrayOutputStream();
            byte[] buff = new byte[512];
            int len;
            while ((len = is.read(buff)) != -1) {
                baos.write(buff, 0, len);
            }
            bytes = baos.toByteArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }
}
