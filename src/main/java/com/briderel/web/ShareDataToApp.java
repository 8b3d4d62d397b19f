/*
 * Shares text or a file with other apps through the system chooser, and lists apps that accept a
 * MIME type. sendToOtherApp builds one ACTION_SEND intent, holding either plain text or a
 * FileProvider7 Uri with read permission. It then narrows the chooser to the given packages.
 * getMimeType, getShareAppsJSON and getIconByPackageName supply the type, the candidate apps as
 * JSON and an app icon as a data URI string.
 */
package com.briderel.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.evrivex.util.FileProvider7;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分享到其他应用：文字或文件（type 为 "text" 时 data 是文字，否则是文件路径）。
 */
public class ShareDataToApp {

    /** applist 给出包名时只列出这些应用。 */
    public static void sendToOtherApp(Activity context, String type, String subject, String title, String data, Map<String, Object> applist) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The subject is set for both text and file shares.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if ("text".equals(type)) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, data);
        } else {
            intent.setType(getMimeType(data));
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider7.getUriForFile(context, new File(data)));
            // Read permission lets the receiving app open the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        List<Intent> targets = new ArrayList<>();
        if (applist != null) {
            // Only the map's keys are used; its values are ignored.
            for (String packageName : applist.keySet()) {
                targets.add(new Intent(intent).setPackage(packageName));
            }
        }
        // The first package's intent becomes the chooser target and the rest become initial
        // intents: applist {a, b, c} targets a and adds b and c. Which package is first follows
        // the map's key order. With no packages, the chooser lists every app that handles the
        // plain intent.
        Intent chooser = Intent.createChooser(targets.isEmpty() ? intent : targets.remove(0), title);
        if (!targets.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Intent[0]));
        }
        context.startActivity(chooser);
    }

    /** 由扩展名得到 MIME 类型，不认识时为任意类型。 */
    public static String getMimeType(String filePath) {
        // Spaces become underscores so a path such as "my photo.JPG" still yields the extension
        // "JPG", which is then lowercased to "jpg" for the lookup.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath == null ? "" : filePath.replace(' ', '_'));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "*/*" : type;
    }

    /** 能接收这种 MIME 类型分享的应用：packageName、activity、name。 */
    public static JSONArray getShareAppsJSON(Context context, String mimeType) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType);
        JSONArray apps = new JSONArray();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            try {
                // An entry that fails to build is skipped, and the remaining apps are still
                // listed.
                apps.put(new JSONObject()
                        .put("packageName", info.activityInfo.packageName)
                        .put("activity", info.activityInfo.name)
                        .put("name", String.valueOf(info.loadLabel(pm))));
            } catch (Exception ignored) {
            }
        }
        return apps;
    }

    /** 应用图标的 PNG（data URI）；没有这个应用时为 null。 */
    public static String getIconByPackageName(Context context, String packageName) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a size, and
            // createBitmap rejects sizes below 1.
            int w = Math.max(1, icon.getIntrinsicWidth());
            int h = Math.max(1, icon.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, w, h);
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the base64 on one line, as the data URI needs.
            return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
