/*
 * Holds decoded bitmaps in an LRU memory cache keyed by url, and reads cached image files from the
 * app cache directory as raw bytes. The memory cache is capped by bitmap byte count. Both access
 * methods are synchronized on the instance, so a put and a disk read never overlap on one cache.
 */
package com.alnenix.core;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageCache {

    public LruCache<String, Bitmap> memoryCache;

    public ImageCache() {
        initMemoryCache();
    }

    public final void initMemoryCache() {
        // 1/8内存导入
        int maxSize = (int) Runtime.getRuntime().maxMemory();
        // Worked example: a 256 MB heap limit (268435456 bytes) gives a cap of 33554432 bytes.
        // This is in the same unit that sizeOf returns.
        maxSize /= 8;
        memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            public int sizeOf(String k, Bitmap bitmap) {
                // 按图片字节数计算缓存大小
                return bitmap.getByteCount();
            }
        };
    }

    // Lru算法 存入 内存缓存
    public synchronized void putBitmap(String url, Bitmap bitmap) {
        // An existing entry for the url is kept, and a new bitmap for the same url is dropped. A
        // failed load (null) is not stored, so its task still gives back its permit.
        if (bitmap != null && memoryCache.get(url) == null) {
            memoryCache.put(url, bitmap);
        }
    }

    // 如果磁盘存在该缓存图片，就直接返回byte[]
    public synchronized byte[] readFromDisk(Context context, String urlstr) {
        // Starts as an empty array, so an uncached url or a failed read returns zero bytes rather
        // than null, and callers must check the length.
        byte[] bytes = new byte[0];
        if (AppUtils.isCached(context, urlstr)) {
            File file = new File(AppUtils.getCacheDir(context), urlstr);
            // If the cache check passed but the file is absent, an empty file is created, and the
            // read below then yields zero bytes.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // ByteArrayOutputStream是字节输出流，
                // 需要把输出流写到一个字节数组中，然后可以把此字节数组转化成一个字节输入流
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int length;
                while ((length = fileInputStream.read(buffer)) != -1) byteArrayOutputStream.write(buffer, 0, length);
                bytes = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
}
