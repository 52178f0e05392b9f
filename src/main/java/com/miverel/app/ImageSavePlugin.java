/*
 * Decodes a Base64 image string sent from the web layer and writes it as a PNG into the shared
 * image collection through MediaStore, under Pictures/<album>. saveToGallery reads the call
 * arguments, rejects empty image data, and hands the work to saveImageUsingMediaStore. That helper
 * reports failure by returning false instead of throwing, and the boolean decides whether the call
 * is resolved or rejected. The helper owns the decoded bitmap and recycles it in its outer finally
 * block, whatever the outcome.
 */
package com.miverel.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片保存插件
 * 功能：将 Base64 编码的图片数据保存到系统相册，可指定相册名称
 */
@CapacitorPlugin(name = "ImageSave")
public class ImageSavePlugin extends Plugin {
    
    private static final String TAG = "ImageSavePlugin";
    
    /**
     * 保存图片到相册
     */
    @PluginMethod
    public void saveToGallery(PluginCall call) {
        Log.d(TAG, "saveToGallery 方法被调用");
        try {
            String imageData = call.getString("imageData");
            String fileName = call.getString("fileName");
            // When the caller omits albumName, the image lands in Pictures/Screenshots.
            String albumName = call.getString("albumName", "Screenshots"); // 默认相册名称
            
            // Missing or empty data is rejected before any decoding. A non-empty string that still
            // cannot be decoded is reported later as the generic save failure.
            if (imageData == null || imageData.isEmpty()) {
                Log.e(TAG, "图片数据为空");
                call.reject("图片数据不能为空");
                return;
            }
            
            Log.d(TAG, "开始保存图片到相册，数据长度: " + imageData.length());
            
            // 使用 MediaStore 保存到公共相册
            boolean success = saveImageUsingMediaStore(imageData, fileName, albumName);
            
            // The helper catches its own errors and returns false, so this branch covers bad image
            // data, a failed insert and a failed write alike. The outer catch handles what is
            // thrown outside the helper.
            if (success) {
                Log.d(TAG, "图片保存到相册成功");
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("message", "图片已保存到相册");
                call.resolve(ret);
            } else {
                Log.e(TAG, "图片保存到相册失败");
                call.reject("图片保存失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "保存图片时出错", e);
            call.reject("保存图片时出错: " + e.getMessage());
        }
    }
    
    /**
     * 使用 MediaStore API 保存图片到公共相册
     */
    private boolean saveImageUsingMediaStore(String imageData, String fileName, String albumName) {
        Bitmap bitmap = null;
        try {
            // 解码 Base64 图片数据
            String base64String = imageData;
            // 移除 data:image 前缀（如果存在）
            if (base64String.contains(",")) {
                // Everything up to and including the first comma is dropped, so a data URL like
                // data:image/png;base64,AAAA becomes AAAA. A string with no comma is decoded as
                // is.
                base64String = base64String.substring(base64String.indexOf(",") + 1);
            }
            
            byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a supported image, and that is
            // treated as invalid data. A malformed Base64 string instead makes decode throw, which
            // the catch below turns into false.
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            
            if (bitmap == null) {
                Log.e(TAG, "无效的图片数据");
                return false;
            }
            
            // 生成文件名
            String finalFileName = fileName;
            // With no name given, a name of the form IMG_yyyyMMdd_HHmmss.png is built from the
            // device clock in the default locale, so two saves within the same second request the
            // same display name.
            if (finalFileName == null || finalFileName.isEmpty()) {
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                finalFileName = "IMG_" + timestamp + ".png";
            } else {
                // 不是 .png/.jpg/.jpeg 结尾时补上 .png
                if (!finalFileName.toLowerCase().endsWith(".png") && 
                    !finalFileName.toLowerCase().endsWith(".jpg") && 
                    !finalFileName.toLowerCase().endsWith(".jpeg")) {
                    // The extension check is case-insensitive, so Photo.JPG is kept, photo becomes
                    // photo.png and photo.gif becomes photo.gif.png.
                    finalFileName += ".png";
                }
            }
            
            Log.d(TAG, "文件名: " + finalFileName + ", 相册: " + albumName);
            
            ContentResolver contentResolver = getContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            
            // 设置基本信息
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, finalFileName);
            // The MIME type matches the PNG encoding used below, whatever extension the file name
            // carries.
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            
            // 指定相对路径：Pictures/AlbumName
            String relativePath = Environment.DIRECTORY_PICTURES + File.separator + albumName;
            // With the default album this resolves to Pictures/Screenshots. The album name is used
            // unchanged as a folder segment.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            
            // 插入到 MediaStore
            Uri uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            );
            
            // A null result from insert means no row was created, so there is nothing to clean up
            // before returning false.
            if (uri == null) {
                Log.e(TAG, "无法创建图片URI");
                return false;
            }
            
            // 写入图片数据
            boolean saved = false;
            // Try-with-resources closes the stream before the inner finally runs, so the row is
            // only deleted after the stream is released.
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                if (outputStream == null) {
                    Log.e(TAG, "无法打开输出流");
                    return false;
                }
                
                // The quality value 100 has no effect on lossless PNG output; only the boolean
                // result decides success.
                boolean compressSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                // saved becomes true only when compress succeeded. An exception from compress or
                // flush leaves it false, so the row is deleted before the outer catch returns
                // false.
                saved = compressSuccess;
                
                if (compressSuccess) {
                    Log.d(TAG, "图片保存成功，URI: " + uri);
                    return true;
                } else {
                    Log.e(TAG, "图片压缩失败");
                    return false;
                }
            } finally {
                // A row whose image was not written is removed, so the gallery keeps no empty entry.
                if (!saved) contentResolver.delete(uri, null, null);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "使用MediaStore保存图片时出错", e);
            return false;
        } finally {
            // This frees the decoded pixels whether the save succeeded, failed or threw.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
