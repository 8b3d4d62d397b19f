/*
 * Integer codes for the ROM types, plus DEVICE_FIRM, a mutable cache that stays -1 until first
 * resolved.
 */
package com.briderel.util.StatusBarColor;

public class Constant {
    /**
     * 小米
     */
    public static final int DEVICE_FIRM_XIAOMI = 1;
    /**
     * 魅族
     */
    public static final int DEVICE_FIRM_MEIZU = 2;
    /**
     * 安卓原生
     */
    public static final int DEVICE_FIRM_ANDROID = 3;
        //init，没有初始化
    public static int DEVICE_FIRM = -1;

}
