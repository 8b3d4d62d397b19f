package com.evrivex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.briderel.BuildConfig;
import com.briderel.app.Application_hnszjc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class AppUtils
{
    /**
     * uitl类不能实例化
     */
    private AppUtils()
    {
        throw new UnsupportedOperationException("cannot be instantiated");
    }


    /**
     * 获取应用程序名称
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * [获取应用程序版本名称信息]
     * @param context
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * One Toast is kept for the whole process and created on the first call only.
     */
    private static Toast toast;

    public static void showToast(final Context context, final String content) {
        Looper myLooper = Looper.myLooper();
        // The one Toast lives on the main thread, so another thread hands the call to it.
        if (myLooper != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, content);
                }
            });
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setText(content);
        }

        toast.show();
    }

    // 获取当前apk的md5
    public static String getApkHashValue(Context context) {
        // 获取apk的源码路径
        String sourceDir = context.getPackageCodePath();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int len;
            // 获取文件输入流
            FileInputStream fis = new FileInputStream(new File(sourceDir));
            // The APK file is hashed in 1024-byte chunks, so it is never loaded into memory at
            // once.
            while ((len = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuffer sb = new StringBuffer();
            byte[] result = digest.digest();
            int tmp;
            for (int i = 0; i < result.length; i++) {
                // Java bytes are signed, so adding 256 maps -1 to 255. Values below 16 get a
                // leading "0" so every byte gives two hex digits, e.g. 10 becomes "0a", and an MD5
                // gives 32 lowercase characters.
                tmp = result[i];
                if (tmp < 0) {
                    tmp += 256;
                }
                // 如果转换之后是小于16，是一个字符
                if (tmp < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(tmp));
            }
            fis.close();
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any failure returns "". detectApkHashValue then compares its argument against "".
        return "";
    }

    public static String getSignatureMD5Str(Context context) {
        // 获取包管理器
        PackageManager pm = context.getPackageManager();
        // 获取当前要获取 SIGNATURE 类的 PackgeInfo对象
        StringBuffer sb = new StringBuffer();
        try {
            PackageInfo packgeInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // 获得应用程序签名
            Signature[] signatures = packgeInfo.signatures;
            // Only the first signer's certificate is hashed. A missing or empty signature array
            // throws, is caught, and the result is an empty string.
            byte[] cartSignature = signatures[0].toByteArray();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(cartSignature);
            byte[] digestConent = digest.digest();
            // md5后的数据是一个二进制数组
            for (int i = 0; i < digestConent.length; i++) {
                // Masking with 0xFF gives 0 to 255, the same lowercase two-digit form as
                // getApkHashValue.
                String tmp = Integer.toHexString(digestConent[i] & 0xFF);
                if (tmp.length() == 1) {
                    sb.append("0");
                }
                sb.append(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();

    }

    public static void detectDynamicDebug() {
        if (Debug.isDebuggerConnected()) {
            // 检查到调试就把当前进程关闭并且结束
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    public static void detectSignature(Context context, String md5Code)
    {
        // 判断md5码是否相同
        if (!md5Code.equals(getSignatureMD5Str(context))) {
            // 把进程关闭，并且退出虚拟机
            Process.killProcess(Process.myPid());
            System.exit(1);

        }
    }

    public static void detectApkHashValue(Context context, String md5Code)
    {
        // 判断md5是否相同
        if (!md5Code.equals(getApkHashValue(context))) {
            // 进程自杀
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    static String static_string_ApkHashValue_Encrypt_remote = "";
    static int    static_string_ApkHashValue_Encrypt_remote_try = 0;
    /**
     * The static fields keep state across calls from the guard thread. Returns true when the
     * server answers with a non-empty value that differs from the locally encoded hash. A null or
     * empty answer is tolerated while the retry counter is 3 or less. The counter only increases,
     * so the fifth such mismatch returns true.
     */
    public static boolean isApkHashError(Context context, String md5Code)
    {
        // A check_apk_md5 build value of 0 turns this check off.
        if (BuildConfig.check_apk_md5 == 0) return false;
        String apk_hash = getApkHashValue(context);
        // md5Code is used as the request URL, not as an expected hash.
        String strURL = md5Code;

        HttpUtils.doGet_main_thread(strURL);

        String strNewValue = EncodeDecode.bytesToHexString(EncodeDecode.Encode_HEXDSP_Encrypt(apk_hash.getBytes(), 13, 9, 71));

        Calendar cd = Calendar.getInstance();
        int date = cd.get(Calendar.DATE);
        int hour = cd.get(Calendar.HOUR_OF_DAY);
        int minute = cd.get(Calendar.MINUTE);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        int year = Integer.valueOf(formatter.format(new Date()));

        // During minute 5:05 on the 5th day of a month, flag KV2020 is set. While it is set, each
        // call sends the encoded value to the server, and a non-null reply clears it. The guard
        // thread's period of about 11 seconds makes several hits within that minute likely.
        if (date == 5 && hour==5 && minute == 5)
        {
            Application_hnszjc.getHelper().setProfileString(context, "KV2020", "1");
        }

        if (    Application_hnszjc.getHelper().getProfileString(context, "KV2020","0").equals("1")   )
        {
            //获取远程值
            String remote_value = HttpUtils.doGet_main_thread(strURL + "&value=" +  strNewValue);
            if (remote_value != null)
                Application_hnszjc.getHelper().setProfileString(context, "KV2020","0");
        }

        String encrypt_remote_hex_str = HttpUtils.doGet_main_thread(strURL);

        // A null reply from the server falls through to the comparison with the last stored value.
        if (encrypt_remote_hex_str != null && encrypt_remote_hex_str.equals(strNewValue) )    //一致，则正确
        {
            //自己保存的当前值
            static_string_ApkHashValue_Encrypt_remote = encrypt_remote_hex_str;
        }else                //校验失败
        {
             if (
                     encrypt_remote_hex_str != null &&
                     encrypt_remote_hex_str.length()>0                       //服务器端存在
                 )
             {
                 return true;
             }

            //本地有，依然一致，则正确
            if (!static_string_ApkHashValue_Encrypt_remote.equals(strNewValue))
            {
                    if (static_string_ApkHashValue_Encrypt_remote_try > 3)   //已经超过重试X次，则校验完毕，失败
                    {
                        return true;
                    }else       //如果没有达到重试次数，
                        {
                        static_string_ApkHashValue_Encrypt_remote_try++;
                    }
            }
        }

        return false;
    }



    public static void detectDebugAndTraceAndApkhash(final Context context, final String remoteApkhashURL)
    {
        // A debuggable build exits at once, before the guard thread is started.
        if (isDebuggable(context))
        {
            System.exit(0);
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                while (true)
                {
                    try
                    {
                        // The guard thread sleeps 1 s, runs every check, then sleeps 10 s, so each
                        // round takes about 11 s plus check time.
                        Thread.sleep(1000);
                        if (Debug.isDebuggerConnected())
                        {
                            if (false)
                            {
                                Log2.d(Log2.tag, "isDebuggerConnected：true");
                            }else
                                {
                                System.exit(0);
                            }
                        }
                        if (isUnderTraced())
                        {
                            if (false)
                            {
                                Log2.d(Log2.tag, "isDebuggerConnected：true");
                            }else
                                {
                                System.exit(0);
                            }
                        }
                        if (isApkHashError(context, remoteApkhashURL))
                        {
                            if (false)
                            {
                                Log2.d(Log2.tag, "isApkHashError：true");
                            }else
                                {
                                System.exit(0);
                            }
                        }
                        if (hasExtSo(context))
                        {
                            if (false)
                            {
                                Log2.d(Log2.tag, "hasExtSo：true");
                            }else
                                {
                                System.exit(0);
                            }
                        }

                        Thread.sleep(10000);
                    } catch (InterruptedException e)
                    {
                        // Interrupts are caught and the loop continues, so interrupting this
                        // thread does not stop it.
                        e.printStackTrace();
                    }

                }
            }
        }, "SafeGuardThread")).start();



        // The tracer check also runs once on the calling thread, without waiting for the guard
        // thread's first round.
        if (isUnderTraced())
        {
            System.exit(0);
        }
    }


    /**
     * Reads TracerPid from /proc/<pid>/status, where a non-zero value means another process is
     * tracing this one. A read error or a missing line gives false.
     */
    public static boolean isUnderTraced() {
        int pid = Process.myPid();
        String statusPath = String.format(Locale.US, "/proc/%d/status", pid);
        File statusFile = new File(statusPath);
        BufferedReader statusReader = null;
        try {
            statusReader = new BufferedReader(new FileReader(statusFile));
            String line = null;
            while ((line = statusReader.readLine()) != null) {
                if (line.contains("TracerPid")) {
                    String[] array = line.split(":");
                    // "TracerPid:\t0" splits into exactly two parts, and trim removes the tab.
                    if (array != null && array.length == 2) {
                        if (Integer.parseInt(array[1].trim()) != 0) {
                            return true;
                        }
                    }
                }
            }
            statusReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //判断是否已经开启调试
    public static boolean isDebuggable(Context context)
    {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Any mapping under /data/data outside this package's own directory counts as a hit.
     */
    public static boolean hasExtSo(final Context context) {
        int pid = Process.myPid();
        HashSet<String> soList = getSoList(pid, context.getPackageName());
        if (soList == null || soList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public static HashSet<String> getSoList(int pid, String pkgname) {
        HashSet<String> mLibsList = new HashSet<String>();
        File mapsFile = new File("/proc/" + pid + "/maps");
        // With no maps file, the empty set makes hasExtSo report false.
        if (!mapsFile.exists()) {
            return mLibsList;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(mapsFile)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.contains("/data/data")) {
                    if (!line.contains("/data/data/" + pkgname)) {
                        // Taking the substring from "/data/data" drops the address and permission
                        // columns. The HashSet keeps each path once, even if it is mapped several
                        // times.
                        mLibsList.add(line.substring(line.indexOf("/data/data")));
                    }
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mLibsList;
    }






    public static int getDrawableResourceId(Context context, String resourceName)
    {
        // Returns 0 when no drawable with that name exists.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }


    public static boolean isMIUI()
    {
        // The manufacturer comparison ignores case.
        if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER))
        {
            return true;
        }

        return false;
    }

    public static void setBadgeOfMIUI(Context context, int count, int iconResId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("").setContentText("").setSmallIcon(iconResId);

        Notification notification = builder.build();
        Field field = null;
        try {
            // These reflective names exist only on some builds. Elsewhere the lookup throws, the
            // exception is caught, and the call has no effect.
            field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
