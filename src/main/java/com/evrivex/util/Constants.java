/*
 * Integer error codes grouped by subsystem, with each group in its own range of roughly a thousand
 * above one million. The thread and general groups are derived from ERR_SYSTEM_GENERAL. The
 * database, auth, socket, HTTP, file, ID-card and CGI groups are written as literals.
 */
package com.evrivex.util;

public class Constants {
    public static final String const_string_0_len = "";
    //线程相关错误
    public static final int ERR_SYSTEM_GENERAL=	                1000000;//产生该消息的线程执行发生异常
    /**
     * Thread codes are the base plus 1000 to 1003: 1001000 through 1001003.
     */
    public static final int ERR_SYSTEM_CREATETHREAD =  ERR_SYSTEM_GENERAL+1000;//创建线程失败,如超过最大允许的线程数
    public static final int ERR_SYSTEM_FUNCTION_PARA=	ERR_SYSTEM_GENERAL+1001;//不合法的参数
    public static final int ERR_SYSTEM_FORCE_STOP=		ERR_SYSTEM_GENERAL+1002;//该线程被设置成强制退出
    public static final int ERR_SYSTEM_NOT_FOUND=		ERR_SYSTEM_GENERAL+1003;//找不到指定线程

    /**
     * General codes use offsets 2004 through 2027, each exactly once, though not declared in
     * numeric order. ERR_SYSTEM_DATA is 1002010.
     */
    public static final int ERR_SYSTEM_DATA=           ERR_SYSTEM_GENERAL+2010; //输入数据出错
    public static final int ERR_SYSTEM_DATAEXIST=      ERR_SYSTEM_GENERAL+2011;//该数据已经存在
    /**
     * ERR_SYSTEM_PARA (1002005) and ERR_SYSTEM_FUNCTION_PARA (1001001) share a description but are
     * different values, so a check must name the specific one.
     */
    public static final int ERR_SYSTEM_PARA=           ERR_SYSTEM_GENERAL+2005;//不合法的参数
    public static final int ERR_SYSTEM_HANDLE_INVALID=  ERR_SYSTEM_GENERAL+2004; //无效的句柄
    public static final int ERR_SYSTEM_CREATEOBJECT=   ERR_SYSTEM_GENERAL+2006; //创建对象失败
    public static final int ERR_SYSTEM_NODATA        =ERR_SYSTEM_GENERAL+2007; //没有有用的数据
    public static final int ERR_SYSTEM_NOIMPLEMENTATION =ERR_SYSTEM_GENERAL+2008;//没有实现
    public static final int ERR_SYSTEM_NULLDATA        =ERR_SYSTEM_GENERAL+2014; // 遇到空数据
    public static final int ERR_SYSTEM_MEMORY      =   ERR_SYSTEM_GENERAL+2013;  //内存分配失败
    public static final int ERR_SYSTEM_TIMEOUT     =   ERR_SYSTEM_GENERAL+2015;  //超时
    public static final int ERR_SYSTEM_INVALIDDATA =    ERR_SYSTEM_GENERAL+2017; //无效的数据
    public static final int ERR_SYSTEM_LIMIT      =   ERR_SYSTEM_GENERAL+2018;  //不正确的输入值或超出限制，比如不合法的时间
    public static final int ERR_SYSTEM_OVERFLOW   =   ERR_SYSTEM_GENERAL+2019;  //当前数据溢出，例如双队列满
    public static final int ERR_SYSTEM_BREAK      =   ERR_SYSTEM_GENERAL+2020;   // 强制终止
    public static final int ERR_SYSTEM_EVENTBREAK  =   ERR_SYSTEM_GENERAL+2021; //事件推动引线程强制跳出无法退出的函数
    public static final int ERR_SYSTEM_DUPLICATE  =   ERR_SYSTEM_GENERAL+2022;//链表中已经存在
    public static final int ERR_SYSTEM_EXIT         =  ERR_SYSTEM_GENERAL+2023; //不能再执行；应该退出
    public static final int ERR_SYSTEM_INTERNAL       =ERR_SYSTEM_GENERAL+2016; //内部错误
    public static final int ERR_SYSTEM_VERIFY       =  ERR_SYSTEM_GENERAL+2025; //校验错误，未通过校验，强制执中断
    public static final int ERR_SYSTEM_WAIT       =    ERR_SYSTEM_GENERAL+2024; //等待；轮询。
    public static final int ERR_SYSTEM_ZIP        =    ERR_SYSTEM_GENERAL+2026; // ZIP
    public static final int ERR_SYSTEM_FORMAT    =    ERR_SYSTEM_GENERAL+2012; //格式校验不正确
    public static final int ERR_SYSTEM_IO       =     ERR_SYSTEM_GENERAL+2027; //读写错误
    public static final int ERR_SYSTEM_EXCEPTION     = ERR_SYSTEM_GENERAL+2009; //程序异常

    //	JSON格式
    public static final int ERR_JSON_FORMAT =  ERR_SYSTEM_GENERAL+2000;

    //数据库处理相关错误[1003000~1003099]
    public static final int ERR_DB_CREATE =         1003000;
    public static final int ERR_DB_OPEN =           1003001;
    public static final int ERR_DB_NOTOPEN =        1003002;
    public static final int ERR_DB_TRANS =          1003003;//事务错误
    public static final int ERR_DB_SQL =            1003004;//SQL语意错误

    /**
     * ERR_SQLDEFINE_NOTFOUND evaluates to 1003110.
     */
    public static final int ERR_DB_BASE =           1003100;//操作数据库错误,自定义错误码从此开始
    public static final int ERR_SQLDEFINE_NOTFOUND=	ERR_DB_BASE+10;//SQL语句没找到(初始化错误)
    public static final int ERR_ODBC_BASE = 1003200;//数据库错误

    //认证相关错误[1004000~1004099]
    public static final int ERR_AUTH_DATA =                 1004000;	//接口参数错误
    public static final int ERR_AUTH_NOTLOGIN =             1004001;	//未登陆
    public static final int ERR_AUTH_SESSIONTIMEOUT =       1004002;	//会话超时
    public static final int ERR_AUTH_USERNOTEXIST =         1004003;	//用户不存在
    public static final int ERR_AUTH_PASSWORDERROR =        1004004;	//用户密码错误

    //socket相关错误[1005000~1005099]
    public static final int ERR_SOCKET_INIT             = 1005001;//初始化错误
    public static final int ERR_SOCKET_MKSOCK           = 1005002;//创建socket错误
    public static final int ERR_SOCKET_BINDSOCK         = 1005003;//bind错误
    public static final int ERR_SOCKET_GETSELFIP        = 1005004;//获取自己的ip错误
    public static final int ERR_SOCKET_GETIP            = 1005005;//获取对方的ip错误
    public static final int ERR_SOCKET_SERVERPORT       = 1005006;//监听端口错误

    //HTTP处理相关错误[1008000~1008099]
    public static final int ERR_HTTP_CONNECT            =   1008001;//connect失败
    public static final int ERR_HTTP_OPENREQUEST        =   1008002;//openrequest失败
    public static final int ERR_HTTP_SENREQUEST         =   1008003;//sendrequest失败
    /**
     * 1009000 is outside the 1008000 to 1008099 range named in the heading above.
     */
    public static final int ERR_HTTP_STATUSBASE         =   1009000;//HTTP状态码基础
    public static final int ERR_HTTP_BASE               =   1008000;//http通用基础

    // 文件处理
    public static final int ERR_FILE_OPEN               =   1010003;//打开文件失败
    public static final int ERR_FILE_READ               =   1010001;//读文件失败
    public static final int ERR_FILE_WRITE              =   1010002;//写文件失败
    public static final int ERR_FILE_POS                =   1010005;//操作指针失败
    public static final int ERR_FILE_SIZE               =   1010004;//获取文件大小失败
    public static final int ERR_FILE_NODATA             =   1010006;//没有数据
    public static final int ERR_FILE_NOEXIST            =   1010007;//文件不存在
    public static final int ERR_FILE_EXIST              =   1010008;//文件已存在
    public static final int ERR_FILE_SETSIZE            =   1010009;//更改文件大小失败
    public static final int ERR_FILE_DELETE             =   1010010;//删除文件失败
    public static final int ERR_FILE_BASE               =   1010000;//基础错误

    //身份证处理错误
    public static final int ERR_IDCARD_DLLLOAD          =   1006400;// load动态模块失败
    public static final int ERR_IDCARD_AUTH             =   1006401;// 初始化readauth失败
    public static final int ERR_IDCARD_READ             =   1006403;// 读卡失败
    public static final int ERR_IDCARD_NOREADER         =   1006404;// 没有找到适合的读卡器
    public static final int ERR_IDCARD_FILE_TXT         =   1006405;//创建个txt人证文件失败
    public static final int ERR_IDCARD_FILE_IMG         =   1006406;//创建个img人证文件失败
    public static final int ERR_IDCARD_DATA             =   1006407;//无效的身份证数据

    //cgi相关错误
    public static final int ERR_CGI_NOPARA              =   1007100;

}
