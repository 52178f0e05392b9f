/*
 * Exposes a Capacitor plugin named AlarmPhoto that keeps alarm images as files in one app-specific
 * directory, letting the web layer save, read, list and delete them. saveAlarmPhoto decodes base64
 * input, checks that it decodes as a bitmap, and writes it under a name built from alarm ID,
 * device ID, timestamp and an extension taken from the MIME type. The other methods locate files
 * by a given path or file name, or by matching that naming pattern through findPhotoFile. Each
 * method resolves with a JSObject carrying success true or rejects with a message, and caught
 * exceptions become rejections. Paths shaped by the caller are canonicalized and must lie strictly
 * inside the photo directory before the file is used.
 */
package com.miverel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 报警图片管理插件
 * 在Android本地存储中保存和读取报警图片
 */
@CapacitorPlugin(name = "AlarmPhoto")
public class AlarmPhotoPlugin extends Plugin {

    /**
     * Log tag shared by every log call in the plugin.
     */
    private static final String TAG = "AlarmPhotoPlugin";
    /**
     * Name of the photo directory, used both under external app files and as the internal-storage
     * fallback in getAlarmPhotosDir.
     */
    private static final String ALARM_PHOTOS_DIR = "alarm_photos";

    /**
     * 保存报警图片到本地存储
     */
    @PluginMethod
    public void saveAlarmPhoto(PluginCall call) {
        Log.d(TAG, "saveAlarmPhoto 方法被调用");
        
        try {
            String photoData = call.getString("photoData");
            // alarmId is read as a raw object rather than with getString, so a numeric ID such as
            // 123 is accepted and becomes the string "123" on the next line.
            Object alarmIdObj = call.getData().has("alarmId") ? call.getData().opt("alarmId") : null;
            String alarmId = alarmIdObj != null ? String.valueOf(alarmIdObj) : null;
            String deviceId = call.getString("deviceId");
            String mimetype = call.getString("mimetype", "image/jpeg");
            // With no timestamp supplied, the current time is used, so the file name records when
            // the save happened.
            Long timestamp = call.getLong("timestamp", System.currentTimeMillis());
            
            if (photoData == null || photoData.isEmpty()) {
                Log.e(TAG, "图片数据为空");
                call.reject("图片数据不能为空");
                return;
            }
            
            // The alarm ID is required because it forms the leading part of the file name that
            // findPhotoFile later matches on; a missing deviceId is allowed and becomes "unknown".
            if (alarmId == null || alarmId.isEmpty()) {
                Log.e(TAG, "警告ID为空");
                call.reject("警告ID不能为空");
                return;
            }
            
            Log.d(TAG, String.format("开始保存报警图片 - alarmId: %s, deviceId: %s, 数据长度: %d", alarmId, deviceId, photoData.length()));
            
            // 确保图片目录存在
            File photosDir = getAlarmPhotosDir();
            // Created on demand so the first save succeeds; the read and list paths treat a
            // missing directory as "nothing stored" instead of creating it.
            if (!photosDir.exists()) {
                if (!photosDir.mkdirs()) {
                    Log.e(TAG, "无法创建图片保存目录: " + photosDir.getAbsolutePath());
                    call.reject("无法创建图片保存目录");
                    return;
                }
            }
            
            // 生成文件名：格式为 alarmId_deviceId_时间.扩展名
            String fileName = generateFileName(alarmId, deviceId, timestamp, mimetype);
            File photoFile = new File(photosDir, fileName);
            // The IDs are embedded verbatim in the file name, so a value containing separators or
            // ".." could resolve outside the directory; the canonical-path check rejects that
            // before anything is written.
            if (!isInsidePhotosDir(photoFile)) {
                Log.e(TAG, "文件名非法: " + fileName);
                call.reject("警告ID或设备ID参数非法");
                return;
            }
            
            // 保存Base64图片到文件
            boolean success = saveBase64Image(photoData, photoFile);
            
            if (success) {
                Log.d(TAG, "图片保存成功: " + photoFile.getAbsolutePath());
                
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("filePath", photoFile.getAbsolutePath());
                result.put("fileName", fileName);
                result.put("message", "图片保存成功");
                
                call.resolve(result);
            } else {
                Log.e(TAG, "图片保存失败");
                call.reject("图片保存失败");
            }
            
        } catch (Exception e) {
            // isInsidePhotosDir can throw IOException while canonicalizing, and that also arrives
            // here as a rejection.
            Log.e(TAG, "保存报警图片时出错", e);
            call.reject("保存报警图片时出错: " + e.getMessage());
        }
    }
    
    /**
     * 根据报警ID读取图片
     */
    @PluginMethod
    public void getAlarmPhoto(PluginCall call) {
        Log.d(TAG, "getAlarmPhoto 方法被调用");
        
        try {
            Object alarmIdObj = call.getData().has("alarmId") ? call.getData().opt("alarmId") : null;
            String alarmId = alarmIdObj != null ? String.valueOf(alarmIdObj) : null;
            String deviceId = call.getString("deviceId");
            String filePath = call.getString("filePath");
            
            Log.d(TAG, "读取参数 - alarmId: " + alarmId + ", deviceId: " + deviceId + ", filePath: " + filePath);
            
            File photoFile = null;
            
            // 如果提供了文件路径，直接使用（仅限报警图片目录内）
            if (filePath != null && !filePath.isEmpty()) {
                // An explicit filePath takes precedence over alarmId and deviceId; those are
                // consulted only when filePath is absent or empty.
                photoFile = new File(filePath);
                if (!isInsidePhotosDir(photoFile)) {
                    Log.e(TAG, "filePath不在报警图片目录内: " + filePath);
                    call.reject("filePath参数非法");
                    return;
                }
            } else if (alarmId != null && !alarmId.isEmpty()) {
                // 根据报警ID和设备ID查找图片文件
                photoFile = findPhotoFile(alarmId, deviceId);
            }
            
            // Also covers the case where neither filePath nor alarmId was given, since photoFile
            // then stays null.
            if (photoFile == null || !photoFile.exists()) {
                Log.w(TAG, "未找到图片文件");
                call.reject("未找到图片文件");
                return;
            }
            
            // 读取图片并转换为Base64
            String base64Data = loadImageAsBase64(photoFile);
            
            // A null result means the file could not be opened or read.
            if (base64Data != null) {
                Log.d(TAG, "图片读取成功，数据长度: " + base64Data.length());
                
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("photoData", base64Data);
                result.put("filePath", photoFile.getAbsolutePath());
                result.put("fileName", photoFile.getName());
                // File length in bytes on disk, not the length of the base64 string returned in
                // photoData.
                result.put("fileSize", photoFile.length());
                
                call.resolve(result);
            } else {
                Log.e(TAG, "图片读取失败");
                call.reject("图片读取失败");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "读取报警图片时出错", e);
            call.reject("读取报警图片时出错: " + e.getMessage());
        }
    }
    
    /**
     * 获取所有报警图片列表
     */
    @PluginMethod
    public void getAlarmPhotoList(PluginCall call) {
        Log.d(TAG, "getAlarmPhotoList 方法被调用");
        
        try {
            String deviceId = call.getString("deviceId");
            
            File photosDir = getAlarmPhotosDir();
            // A missing directory means no photo was ever saved, so this resolves with an empty
            // list instead of rejecting.
            if (!photosDir.exists()) {
                Log.w(TAG, "图片目录不存在");
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("photos", new JSArray());
                call.resolve(result);
                return;
            }
            
            // listFiles returns null on an I/O error or when the path is not a directory, which is
            // a real failure and is rejected.
            File[] photoFiles = photosDir.listFiles();
            if (photoFiles == null) {
                Log.w(TAG, "无法读取图片目录");
                call.reject("无法读取图片目录");
                return;
            }
            
            List<JSObject> photoList = new ArrayList<>();
            
            for (File file : photoFiles) {
                if (file.isFile() && isImageFile(file.getName())) {
                    // 如果指定了设备ID，只查找该设备的图片
                    if (deviceId != null && !deviceId.isEmpty()) {
                        // Wrapping the ID in underscores avoids partial matches, e.g. deviceId "7"
                        // does not select "12_17_….jpg", but it can match any underscore-delimited
                        // segment, including the date and time parts.
                        if (!file.getName().contains("_" + deviceId + "_")) {
                            continue;
                        }
                    }
                    
                    JSObject photoInfo = new JSObject();
                    photoInfo.put("fileName", file.getName());
                    photoInfo.put("filePath", file.getAbsolutePath());
                    photoInfo.put("fileSize", file.length());
                    photoInfo.put("lastModified", file.lastModified());
                    
                    // 尝试从文件名提取信息
                    String[] parts = file.getName().split("_");
                    // Splits on every underscore; for "42_D7_20240101_120000.jpg" this gives four
                    // parts, so parts[0] is reported as alarmId "42" and parts[1] as deviceId
                    // "D7". Names with fewer than three parts get no IDs.
                    if (parts.length >= 3) {
                        photoInfo.put("alarmId", parts[0]);
                        photoInfo.put("deviceId", parts[1]);
                    }
                    
                    photoList.add(photoInfo);
                }
            }
            
            Log.d(TAG, "找到 " + photoList.size() + " 张图片");
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("photos", new JSArray(photoList));
            
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "获取图片列表时出错", e);
            call.reject("获取图片列表时出错: " + e.getMessage());
        }
    }
    
    /**
     * 删除报警图片
     */
    @PluginMethod
    public void deleteAlarmPhoto(PluginCall call) {
        Log.d(TAG, "deleteAlarmPhoto 方法被调用");
        
        try {
            String filePath = call.getString("filePath");
            String fileName = call.getString("fileName");
            Object alarmIdObj = call.getData().has("alarmId") ? call.getData().opt("alarmId") : null;
            String alarmId = alarmIdObj != null ? String.valueOf(alarmIdObj) : null;
            String deviceId = call.getString("deviceId");
            
            Log.d(TAG, "删除参数 - filePath: " + filePath + ", fileName: " + fileName + ", alarmId: " + alarmId + ", deviceId: " + deviceId);
            
            File photoFile = null;
            
            // ✅ 优先方案：如果提供了完整文件路径，直接使用
            if (filePath != null && !filePath.isEmpty()) {
                // Order of precedence is filePath, then fileName, then alarmId with deviceId; only
                // the first non-empty one is used.
                Log.d(TAG, "✅ 优先方案：使用完整文件路径直接删除");
                photoFile = new File(filePath);
            } 
            // ✅ 次优先方案：如果只提供了文件名，构建完整路径（报警图片都在同一个目录）
            else if (fileName != null && !fileName.isEmpty()) {
                // The file name must be a bare name, so separators are rejected here; the
                // canonical check below still catches names such as "..".
                Log.d(TAG, "✅ 次优先方案：使用文件名直接删除（报警图片目录内）");
                
                // 安全检查：只允许文件名，不允许路径分隔符
                if (fileName.contains("/") || fileName.contains("\\")) {
                    Log.e(TAG, "❌ 参数错误：fileName包含非法路径分隔符");
                    call.reject("fileName参数非法");
                    return;
                }
                
                // 构建完整路径：使用固定的报警图片目录 + 文件名
                File photosDir = getAlarmPhotosDir();
                photoFile = new File(photosDir, fileName);
            }
            // ⚠️ 备用方案：如果没有路径也没有文件名，但有alarmId，则按alarmId和deviceId查找
            else if (alarmId != null && !alarmId.isEmpty()) {
                Log.d(TAG, "⚠️ 备用方案：使用alarmId和deviceId查找文件");
                // May return null when no file matches, handled by the null check below.
                photoFile = findPhotoFile(alarmId, deviceId);
            } 
            // ❌ 如果都没有提供，返回错误
            else {
                Log.e(TAG, "❌ 参数错误：必须提供filePath或alarmId");
                call.reject("缺少必要的参数：filePath或alarmId");
                return;
            }
            
            // Only the alarmId lookup can leave photoFile null here; the other two branches always
            // build a File.
            if (photoFile == null) {
                Log.w(TAG, "❌ 未找到图片文件：photoFile为null");
                call.reject("图片文件不存在");
                return;
            }
            
            // Applied to all three lookup routes, so a full filePath pointing elsewhere is refused
            // before any deletion.
            if (!isInsidePhotosDir(photoFile)) {
                Log.e(TAG, "❌ 参数错误：文件不在报警图片目录内: " + photoFile.getAbsolutePath());
                call.reject("filePath参数非法");
                return;
            }
            
            Log.d(TAG, "检查文件是否存在: " + photoFile.getAbsolutePath());
            if (!photoFile.exists()) {
                Log.w(TAG, "❌ 文件不存在: " + photoFile.getAbsolutePath());
                call.reject("图片文件不存在");
                return;
            }
            
            Log.d(TAG, "准备删除文件: " + photoFile.getAbsolutePath());
            // delete() reports failure only as false, with no exception, so the boolean decides
            // between resolve and reject.
            boolean success = photoFile.delete();
            
            if (success) {
                Log.d(TAG, "✅ 图片删除成功: " + photoFile.getAbsolutePath());

                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "图片删除成功");
                result.put("deletedPath", photoFile.getAbsolutePath());

                call.resolve(result);
            } else {
                Log.e(TAG, "❌ 图片删除失败（delete()返回false）: " + photoFile.getAbsolutePath());
                call.reject("图片删除失败");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 删除图片时发生异常", e);
            call.reject("删除图片时出错: " + e.getMessage());
        }
    }

    /**
     * 获取报警图片存储目录
     */
    private File getAlarmPhotosDir() {
        // 优先使用应用的外部存储目录
        Context context = getActivity().getApplicationContext();
        // App-specific external storage; this is null when that storage is unavailable.
        File externalDir = context.getExternalFilesDir(ALARM_PHOTOS_DIR);
        
        if (externalDir == null) {
            // 如果外部存储不可用，使用内部存储
            externalDir = new File(context.getFilesDir(), ALARM_PHOTOS_DIR);
        }
        
        // Every method calls this afresh, so all of them agree on the same directory for the
        // current storage state.
        return externalDir;
    }
    
    /**
     * 检查文件是否位于报警图片目录内
     */
    private boolean isInsidePhotosDir(File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so the comparison is made on the
        // real locations.
        String basePath = getAlarmPhotosDir().getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        // The trailing separator means the directory itself does not count as inside, and neither
        // does a sibling such as "alarm_photos2".
        return targetPath.startsWith(basePath + File.separator);
    }
    
    /**
     * 根据报警ID和设备ID生成文件名
     */
    private String generateFileName(String alarmId, String deviceId, Long timestamp, String mimetype) {
        // 确定文件扩展名
        String extension = ".jpg";
        // Substring checks in this order: "image/png" gives ".png", and "image/jpeg" or any
        // unrecognized type keeps ".jpg".
        if (mimetype != null) {
            if (mimetype.contains("png")) {
                extension = ".png";
            } else if (mimetype.contains("gif")) {
                extension = ".gif";
            } else if (mimetype.contains("webp")) {
                extension = ".webp";
            }
        }
        
        // 生成文件名：alarmId_deviceId_时间.扩展名
        String safeAlarmId = alarmId != null ? alarmId : "unknown";
        // The null fallbacks only matter for deviceId, since saveAlarmPhoto rejects an empty
        // alarmId before this runs.
        String safeDeviceId = deviceId != null ? deviceId : "unknown";
        
        // 格式化时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // Formats in the device's default time zone at one-second resolution, so two saves of the
        // same alarm and device within the same second produce the same name and the second
        // overwrites the first.
        String timeStr = sdf.format(new Date(timestamp));
        
        // Example: alarmId "42", deviceId "D7", mimetype "image/png" gives "42_D7_" followed by
        // the formatted date and time and ".png".
        return safeAlarmId + "_" + safeDeviceId + "_" + timeStr + extension;
    }
    
    /**
     * 根据报警ID和设备ID查找图片文件
     */
    private File findPhotoFile(String alarmId, String deviceId) {
        Log.d(TAG, "查找图片文件 - alarmId: " + alarmId + ", deviceId: " + deviceId);
        
        File photosDir = getAlarmPhotosDir();
        Log.d(TAG, "图片目录: " + photosDir.getAbsolutePath());
        
        // Returns null instead of throwing, so callers treat a missing directory the same as no
        // match.
        if (!photosDir.exists()) {
            Log.w(TAG, "图片目录不存在");
            return null;
        }
        
        // listFiles gives no ordering guarantee, so when several files match, which one is
        // returned is not defined.
        File[] files = photosDir.listFiles();
        if (files == null) {
            Log.w(TAG, "无法列出目录中的文件");
            return null;
        }
        
        Log.d(TAG, "目录中共有 " + files.length + " 个文件");
        
        // The first file matching the alarm ID, and the device ID when given, is returned; the
        // trailing underscore in the prefix keeps alarmId "12" from matching "123_…".
        for (File file : files) {
            Log.d(TAG, "检查文件: " + file.getName());
            
            if (file.isFile() && isImageFile(file.getName())) {
                String fileName = file.getName();
                Log.d(TAG, "这是一个图片文件: " + fileName);
                
                // 文件名格式：alarmId_deviceId_yyyyMMdd_HHmmss.扩展名
                
                // 检查文件名是否以 alarmId 开头
                if (fileName.startsWith(alarmId + "_")) {
                    Log.d(TAG, "文件名以 '" + alarmId + "_' 开头，匹配alarmId");
                    
                    // With no device ID, the first file for this alarm from any device is
                    // returned.
                    if (deviceId != null && !deviceId.isEmpty()) {
                        // 检查文件名中是否包含 _deviceId_ 这个完整的模式
                        if (fileName.contains("_" + deviceId + "_")) {
                            Log.d(TAG, "文件名包含 '_" + deviceId + "_'，完全匹配");
                            return file;
                        } else {
                            Log.d(TAG, "deviceId不匹配，继续查找");
                        }
                    } else {
                        // 没指定deviceId的情况，只匹配alarmId就返回
                        Log.d(TAG, "未指定deviceId，直接返回此文件");
                        return file;
                    }
                } else {
                    Log.d(TAG, "文件名不以 '" + alarmId + "_' 开头，跳过");
                }
            } else {
                Log.d(TAG, "不是图片文件或不是文件，跳过");
            }
        }
        
        Log.w(TAG, "未找到匹配的图片文件");
        return null;
    }
    
    /**
     * 检查文件是否为图片文件
     */
    private boolean isImageFile(String fileName) {
        if (fileName == null) return false;
        
        // Case-insensitive, so "PHOTO.JPG" counts; this is the same set of extensions
        // generateFileName can produce, plus ".jpeg".
        String lowerName = fileName.toLowerCase();
        return lowerName.endsWith(".jpg") || 
               lowerName.endsWith(".jpeg") || 
               lowerName.endsWith(".png") || 
               lowerName.endsWith(".gif") ||
               lowerName.endsWith(".webp");
    }
    
    /**
     * 保存Base64图片到文件
     */
    private boolean saveBase64Image(String base64Data, File outputFile) {
        try {
            // 移除Base64前缀（如果有）
            String base64String = base64Data;
            // Drops everything up to the first comma, so a data URL such as
            // "data:image/png;base64,AAAA" becomes "AAAA"; plain base64 has no comma and passes
            // unchanged.
            if (base64String.contains(",")) {
                base64String = base64String.substring(base64String.indexOf(",") + 1);
            }
            
            // 解码Base64数据
            byte[] imageData = Base64.decode(base64String, Base64.DEFAULT);
            
            // 验证图片数据
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // The decode only validates; the original bytes, not a re-encoded bitmap, are what get
            // written to the file.
            if (bitmap == null) {
                Log.e(TAG, "无效的图片数据");
                return false;
            }
            
            // 保存到文件
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                // An existing file with the same name is overwritten.
                fos.write(imageData);
                fos.flush();
            }
            
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "保存图片数据时出错", e);
            // Also catches IllegalArgumentException from malformed base64, turning it into a false
            // return.
            return false;
        }
    }
    
    /**
     * 从文件读取图片并转换为Base64
     */
    private String loadImageAsBase64(File imageFile) {
        try {
            try (FileInputStream fis = new FileInputStream(imageFile)) {
                // The buffer is sized from the on-disk length, cast to int, and filled by a single
                // read call.
                byte[] imageData = new byte[(int) imageFile.length()];
                fis.read(imageData);
                
                // Base64.DEFAULT inserts line breaks into the output, which data URL consumers
                // generally tolerate.
                String base64 = Base64.encodeToString(imageData, Base64.DEFAULT);
                String name = imageFile.getName().toLowerCase();
                // The MIME subtype comes from the extension; both ".jpg" and ".jpeg" map to
                // "jpeg", and so does any other name.
                String type = name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : name.endsWith(".webp") ? "webp" : "jpeg";
                return "data:image/" + type + ";base64," + base64;
            }
        } catch (IOException e) {
            Log.e(TAG, "读取图片文件时出错", e);
            return null;
        }
    }
}
