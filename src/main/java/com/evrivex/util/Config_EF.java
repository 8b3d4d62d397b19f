/*
 * Loads a JSON array of configuration entries, reads and writes the entries whose Type is
 * SystemPara, and picks servers from the serverlist parameter. Load reads ConfigX.EF from disk,
 * first as a plain path and then through the Context, and decrypts it; if no file can be read it
 * uses a built-in JSON text. The parsed array is kept in json_config, which GetSystemPara searches
 * and SetSystemPara changes and then writes back encrypted through Dump. For the wwwhome keys and
 * UpgradeURL, GetSystemPara replaces server placeholders in the value with hosts chosen at random
 * by prefix. Load must succeed first: until then the getter returns null and the setter returns 1.
 */
package com.evrivex.util;

import android.content.Context;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置文件 ConfigX.EF 的装载、保存以及系统参数的读写，配置以 json 数组的形式存储
 * */

public class Config_EF {
    /**
     * Keys for GetSystemPara and SetSystemPara. Matching uses String.equals, so it is
     * case-sensitive. The wwwhome keys and UpgradeURL also get placeholder replacement (see
     * need_server_replace).
     */
    public static final String m_tag_ConfigEFKey_serverlist = "serverlist";
    public static final String m_tag_ConfigEFKey_startpage = "startpage";
    public static final String m_tag_ConfigEFKey_developer = "developer";
    public static final String m_tag_ConfigEFKey_product = "product";
    public static final String m_tag_ConfigEFKey_uid = "uid";
    public static final String m_tag_ConfigEFKey_wwwhome = "wwwhome";
    public static final String m_tag_ConfigEFKey_user_bookshelf_md5 = "_bookshelfmd5";
    public static final String m_tag_ConfigEFKey_wwwhome_core = "wwwhome_core";
    public static final String m_tag_ConfigEFKey_wwwhome_app = "wwwhome_app";
    public static final String m_tag_ConfigEFKey_wwwhome_app_core = "wwwhome_app_core";
    public static final String m_tag_ConfigEFKey_wwwhome_data = "wwwhome_data";
    public static final String m_tag_ConfigEFKey_wwwhome_data_core = "wwwhome_data_core";
    public static final String m_tag_ConfigEFKey_weixinhead = "weixinhead";
    public static final String m_tag_ConfigEFKey_url_timemark = "url_timemark";
    public static final String m_tag_ConfigEFKey_url_getServerlist = "url_getServerlist";
    public static final String m_tag_ConfigEFKey_url_testServer = "url_testServer";
    public static final String m_tag_ConfigEFKey_url_getIPInfoServerlist = "url_getIPInfoServerlist";
    public static final String m_tag_ConfigEFKey_UpgradeURL = "UpgradeURL";
    /**
     * m_strPathConfig，ConfigX.EF的完整路径
     */
    String                 m_strPathConfig;
    /**
     * Used only in Load, as a second way to read the file when the plain path read returns null.
     */
    public Context context = null;
    /**
     * Stays null until Load parses successfully. Every accessor checks for null first, and Dump
     * writes the whole array.
     */
    JSONArray json_config = null;
    /**
     * JSON field names of each entry. Only entries whose Type equals SystemPara are searched or
     * changed.
     */
    String tag_systempara = "SystemPara";
    String tag_type = "Type";
    String tag_key = "Key";
    String tag_value = "Value";

    public String GetServer_App()
    {
        server_app_used.clear();
        return GetServer_byPrefix("app", server_app_used);
    }
    /**
     * Same selection as GetServer_App with prefix "cor", using the same used map.
     */
    public String GetServer_Core()
    {
        server_app_used.clear();
        return GetServer_byPrefix("cor", server_app_used);
    }
    /**
     * 根据类型获取相应的服务器，策略1：按每个服务器的权重随机抽取一个
     * serverlist 中的服务器以";"分隔，每台服务器的字段以"#"分隔：
     * 前缀#开始小时#结束小时#权重#域名
     * @param pre 域名的前缀
     * @param used 已经使用的服务器，没有匹配的服务器时清空
     * @return 域名
     */
    public String          GetServer_byPrefix(String pre, Map<String, String> used) {
        // serverlist is not one of the keys that need_server_replace accepts, so this lookup does
        // not call back into server selection.
        String server = GetSystemPara(Config_EF.m_tag_ConfigEFKey_serverlist);
        if (server == null || server.length() == 0) return null;

        String[] servers = server.split(";");
        if (servers.length == 0) return null;

        ArrayList<String> matchServers = new ArrayList<String>();

        for (int i = 0; i < servers.length; i++) {
            // For example, "app#8#20#3#a.example" gives host[0]="app", host[3]="3" and
            // host[4]="a.example". Entries with fewer than five fields are skipped. This strategy
            // does not read the hour fields or the used map.
            String[] host = servers[i].split("#");
            if (host == null || host.length < 5) continue;

            if (!host[0].equals(pre)) continue;
            // Weight is applied by adding the domain that many times. With app weights 3 and 1 the
            // list holds four entries, and the first domain is picked with chance 3/4. A weight of
            // zero or less adds nothing, and a non-numeric weight throws NumberFormatException to
            // the caller.
            int iWeight = Integer.parseInt(host[3]);
            for(int nCopy = 0; nCopy < iWeight; ++nCopy  )
                matchServers.add(host[4]);
        }
        // When no entry matches, used is cleared and null is returned. GetSystemPara then leaves
        // that placeholder unreplaced.
        if(matchServers.size()==0)
        {
            used.clear();
            return null;
        }
        Random rd = new Random();
        int index = rd.nextInt(matchServers.size());
        return matchServers.get(index);
    }

    /**
     * 根据类型获取相应的服务器，策略2：只选当前时段可用且未使用过的服务器，按权重的概率分布抽取
     * @param pre 域名的前缀
     * @param used 已经使用的服务器
     * @return 域名
     */
    public String GetServer_byPrefix_xxxxxx(String pre, Map<String, String> used) {
        String                 server   = GetSystemPara(Config_EF.m_tag_ConfigEFKey_serverlist);
        if (server == null || server.length() == 0) return null;

        Time                   time     = new Time();
        time.setToNow();
        // Local hour in the range 0 to 23.
        int                    hour     = time.hour;

        String[]               servers  = server.split(";");
        if (servers.length == 0) return null;

        int []                 weight   = new int[servers.length];
        String []              domain   = new String[servers.length];

        int index=0, totalWeight=0;
        for (int i = 0; i < servers.length; i++) {
            weight[i]=0;
            String[] host = servers[i].split("#");
            if (host == null || host.length < 5) continue;

            if (!host[0].equals(pre)) continue;
            int beginTime = Integer.parseInt(host[1]);
            int endTime = Integer.parseInt(host[2]);
            // 结束小时小于开始小时表示跨越午夜的时段
            boolean available = (endTime<beginTime)?(hour>=beginTime||hour<=endTime):(hour>=beginTime)&&(hour<=endTime);
            if (!available) continue;
            //已经使用过
            if(used.containsKey(host[4])) continue;
            // weight[] becomes a running total over accepted entries, which are packed to the
            // front by index. Weights 3, 1, 2 give weight {3,4,6} and totalWeight 6.
            weight[index] = Integer.parseInt(host[3]);
            totalWeight += weight[index];
            if(index>0) weight[index] += weight[index-1];

            domain[index] = host[4];
            ++index;
        }
        // Nothing is eligible, so used is cleared and every server can be chosen again on the next
        // call.
        if(index==0)
        {
            used.clear();
            return null;
        }
        Random rd = new Random();
        // rnd lies in [0,totalWeight), and the first i with rnd<weight[i] wins. With {3,4,6}, rnd
        // 3 picks the second domain and rnd 5 the third. If totalWeight is 0, nextInt throws
        // IllegalArgumentException.
        int rnd = rd.nextInt(totalWeight);
        for(int i=0; i<index; ++i)
        {
            if(rnd<weight[i]) return domain[i];
        }
        return domain[index-1];
    }
    /**
     * 获取数据服务器
     */
    public String GetServer_Data(){
        // Data servers use prefix "dat".
        server_data_used.clear();
        return GetServer_byPrefix("dat", server_data_used);
    }
    /**
     * 获得EF文件的路径
     * @param strDir   存放ConfigX.EF的目录
     * @return EF文件的路径
     */
    public String GetConfigPath(String strDir)
    {
        return FileUtilities.PathConcat(strDir, "ConfigX.EF");
    }


    /**
     * 装入参数
     * @param strDir 存放ConfigX.EF的路径
     * @return 0，成功
     * >0,失败
     */
    public int Load(String strDir, Map<String, String> config) {
        // Returns 0 when the text parses, or 2 if reading, decrypting or parsing throws. On a
        // parse failure json_config keeps its previous value, which is null on the first call.
        int ret = 0;
        try {
            m_strPathConfig = GetConfigPath(strDir);
            // Default entries, used only when no file can be read.
            String strJson = "[\n" +
                    "\t{\n" +
                    "\t\t\"Desc\":\t\"在程序启动的时候type为reg的直接执行，type为SystemPara的直接设置为系统参数，系统参数的key不区分大小写\"\n" +
                    "\t}, {\n" +
                    "\t\t\"Desc\":\t\"是否是光盘版,缺省不是\",\n" +
                    "\t\t\"Type\":\t\"SystemPara\",\n" +
                    "\t\t\"Key\":\t\"cdrom\",\n" +
                    "\t\t\"Value\":\t\"0\"\n" +
                    "\t}, {\n" +
                    "\t\t\"Type\":\t\"SystemPara\",\n" +
                    "\t\t\"Key\":\t\"developer\",\n" +
                    "\t\t\"Value\":\t\"示例开发商\"\n" +
                    "\t}, {\n" +
                    "\t\t\"Desc\":\t\"[system]startpage=DTM\\\\index.html\",\n" +
                    "\t\t\"Type\":\t\"SystemPara\",\n" +
                    "\t\t\"Key\":\t\"startpage\",\n" +
                    "\t\t\"Value\":\t\"DTM\\\\index.html\"\n" +
                    "\t}, {\n" +
                    "\t\t\"Type\":\t\"SystemPara\",\n" +
                    "\t\t\"Key\":\t\"product\",\n" +
                    "\t\t\"Value\":\t\"示例产品\"\n" +
                    "\t}, \n" +
                    "\t{\n" +
                    "\t\t\"Desc\":\"网页版微信\",\n" +
                    "\t\t\"Type\":\t\"SystemPara\",\n" +
                    "\t\t\"Key\":\t\"weixinhead\",\n" +
                    "\t\t\"Value\":\"weixin://wap/pay?\"\n" +
                    "\t},\n" +
                    "\t{\n" +
                    "\t\t\"Desc\":\"获取本地ip信息的服务器\",\n" +
                    "\t\t\"Type\":\t\"SystemPara\",\n" +
                    "\t\t\"Key\":\t\"url_timemark\",\n" +
                    "\t\t\"Value\":\"https://server.example/api/common/timemark\"\n" +
                    "\t}\n" +
                    "\t]";
            // 已保存加密的配置文件时从文件读取，否则用内置配置
            {
                // A plain file read is tried first. The Context-based read is used only when that
                // returns null and a context is set. If both fail, the built-in text is used.
                byte[] byte_config = FileUtilities.readBytes(m_strPathConfig);
                if(byte_config == null && context != null) byte_config = FileUtilities.readBytes(m_strPathConfig,context);
                // Decrypts with the same three arguments Dump passes to Encrypt, so a file written
                // by Dump loads here. Both directions use the platform default charset.
                if (byte_config != null) strJson = new String(EncodeDecode.Encode_HEXDSP_Decrypt(byte_config,23,13,17));
            }
            // Logs the whole decrypted configuration text.
            Log2.v(Log2.tag, "Config_EF:" + strJson);
            if (strJson == null) return 1;
            json_config = new JSONArray(strJson);
        }catch (Exception e){
            return 2;
        }
        int count = json_config.length();
        // getString throws when Type, Key or Value is missing. The per-entry catch absorbs this,
        // so one bad entry does not stop the loop.
        for(int x=0; x<count; x++) {
            try {
                JSONObject collect = json_config.getJSONObject(x);
                if(!collect.getString(tag_type).equals(tag_systempara)) continue;
                String key = collect.getString(tag_key);
                if (key == null) continue;
                String value = collect.getString(tag_value);
            }catch (Exception e) {
            }
        }
        return ret;

    }
    /**
     * 加密后保存配置
     *
     * @return 0，成功/>0,失败
     */
    public int               Dump(){
        // Returns 1 before any successful Load, 0 when written, 2 when writeBytes reports failure,
        // and 4 on an exception.
        try {
            if (json_config == null) return 1;
            byte[] newBytes=json_config.toString().getBytes();
            byte[] encData = EncodeDecode.Encode_HEXDSP_Encrypt(newBytes,23,13,17);
            if (FileUtilities.writeBytes(m_strPathConfig, encData, 0, encData.length)) return 0;
            return 2;
        }catch (Exception e){
            return 4;
        }
    }
    /**
     * Updates the first SystemPara entry whose Key equals strKey, or appends a new entry if none
     * matches. It then persists through Dump and returns Dump's code. It returns 1 if nothing is
     * loaded and 4 on an exception.
     */
    public int SetSystemPara(String strKey,String strValue){
        try {
            boolean exist = false;
            if (json_config == null) return 1;
            for (int i = 0; i < json_config.length(); i++) {
                JSONObject object = json_config.getJSONObject(i);
                if (object.has(tag_type)) {
                    String Type = object.getString(tag_type);

                    if (!Type.equals(tag_systempara)) continue;
                    if (object.has(tag_key) == false) continue;
                    String Key = object.getString(tag_key);
                    if (!Key.equals(strKey)) continue;
                    object.put(tag_type, tag_systempara);
                    object.put(tag_key, strKey);
                    object.put(tag_value, strValue);
                    json_config.put(i, object);
                    exist = true;
                    break;
                }
            }

            // The new entry goes at the end. GetSystemPara scans in order, so the first matching
            // entry always wins.
            if (!exist) {
                JSONObject newobj = new JSONObject();
                newobj.put(tag_type, tag_systempara);
                newobj.put(tag_key, strKey);
                newobj.put(tag_value, strValue);
                json_config.put(newobj);
            }
            return Dump();
        }catch (Exception e){
            return 4;
        }
    }
    /**
     * Keyed by domain. GetServer_byPrefix_xxxxxx skips any domain present as a key, and both
     * strategies clear the map when nothing is eligible.
     */
    Map<String,String> server_data_used=new HashMap<String,String>();;
    Map<String,String> server_app_used=new HashMap<String,String>();;

    private boolean need_server_replace(String strKey){
        if(strKey.equals(m_tag_ConfigEFKey_wwwhome)
                || strKey.equals(m_tag_ConfigEFKey_wwwhome_core)
                || strKey.equals(m_tag_ConfigEFKey_wwwhome_data)
                || strKey.equals(m_tag_ConfigEFKey_wwwhome_app)
                || strKey.equals(m_tag_ConfigEFKey_wwwhome_data_core)
                || strKey.equals(m_tag_ConfigEFKey_wwwhome_app_core)
                || strKey.equals(m_tag_ConfigEFKey_UpgradeURL)
        )
        {
            return true;
        }
        return false;
    }
    /**
     * 获取系统变量
     * @param strKey
     * @return
     */
    public String            GetSystemPara(String strKey){
        // Returns null when nothing is loaded, when no SystemPara entry has this exact key, when
        // the entry lacks Value, or when any exception occurs.
        if (json_config == null) return null;
        boolean server_replace = need_server_replace(strKey);
        try {
            for (int i = 0; i < json_config.length(); i++) {
                JSONObject object = json_config.getJSONObject(i);
                if (object.has(tag_type)) {
                    String Type = object.getString(tag_type);

                    if (!Type.equals(tag_systempara)) continue;
                    if (object.has(tag_key) == false) continue;
                    String Key = object.getString(tag_key);
                    if (!Key.equals(strKey)) continue;
                    if (!object.has(tag_value)) continue;

                    String value = object.getString(tag_value);
                    if(server_replace){
                        String srv_app = GetServer_App();
                        String srv_core= GetServer_Core();
                        String srv_data= GetServer_Data();
                        if(srv_app  !=null) value = value.replace("$SERVER$", srv_app);
                        if(srv_core !=null) value = value.replace("$SERVER_CORE$", srv_core);
                        if(srv_data !=null) value = value.replace("$SERVER_DATA$", srv_data);
                    }
                    return value;
                }
            }

        }catch (Exception e){

        }
        return null;
    }


}
