/*
 * Tests the page bridge's "wechat" scene. Under Robolectric, WeChat is absent, so login, pay and
 * wxPayEnd each give a reply text that is checked by substring. To test sharing, weChatThere uses
 * reflection to put a dynamic-proxy IWXAPI into the activity's WXEntryMethod. The proxy records
 * the request passed to sendReq, and each share test then inspects that captured
 * SendMessageToWX.Req after posting a message.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/** Scene wechat: requests answered to the page when WeChat is absent (as here), and what is sent when it is there. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    @Test
    public void loginWithoutWeChatAnswersThatItIsMissing() {
        AppRun app = new AppRun();
        // The reply must carry the text saying the WeChat client is missing.
        String absent = app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"login\"}}");
        assertTrue(absent, absent.contains("您的设备未安装微信客户端"));
        // pay is not an action this scene handles, so the reply carries the unimplemented-action
        // text, even though WeChat is absent.
        String answer = app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"pay\"}}");
        assertTrue(answer, answer.contains("未实现的action"));
        // The wxPayEnd function reached through AppInterface gives its own reply text when WeChat
        // is absent.
        String pay = app.middleware.AppInterface("{\"Function\":\"wxPayEnd\",\"Para\":{\"prepayid\":\"p1\"}}");
        assertTrue(pay, pay.contains("用户未安装微信"));
    }

    @Test
    public void loginAndShareResultsReachTheEntryActivity() {
        Intent result = new Intent().setClassName("com.briderel", "com.briderel.wxapi.WXEntryActivity");
        // The class in the app's package resolves to an activity-alias, whose targetActivity names
        // the class in the other package that receives the results.
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(result, 0);
        assertEquals("com.lantenia.wxapi.WXEntryActivity", entry.activityInfo.targetActivity);
    }

    static SendMessageToWX.Req[] weChatThere(AppRun app) throws Exception {
        SendMessageToWX.Req[] sent = new SendMessageToWX.Req[1];
        // Every boolean method answers TRUE and every int method answers 0, so checks such as
        // whether WeChat is installed pass. All other methods give null.
        IWXAPI weChatThere = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent[0] = (SendMessageToWX.Req) args[0];
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                });
        // The field is private, so setAccessible is needed. It is set on the same WXEntryMethod
        // instance that the activity uses for its requests.
        Field api = com.briderel.wxapi.WXEntryMethod.class.getDeclaredField("WX_login_api");
        api.setAccessible(true);
        api.set(app.activity.m_WXEntryMethod, weChatThere);
        // The caller reads sent[0] after posting, once the proxy has filled it.
        return sent;
    }

    @Test
    public void aTextShareWithoutDescriptionUsesTheText() throws Exception {
        AppRun app = new AppRun();
        SendMessageToWX.Req[] sent = weChatThere(app);
        app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"share\",\"scene\":\"0\",\"type\":\"WXTextObject\",\"para\":{\"text\":\"hello\"}}}");
        // A text share with no description takes the text itself as the message description.
        assertEquals("hello", sent[0].message.description);
    }

    @Test
    public void shareArgumentsLeftOutAreAnsweredOrTakeTheirDefaults() throws Exception {
        AppRun app = new AppRun();
        SendMessageToWX.Req[] sent = weChatThere(app);
        // Without "scene", the share is refused with the scene-parameter error rather than a
        // default being chosen.
        String noScene = app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"share\",\"type\":\"WXTextObject\",\"para\":{\"text\":\"t\"}}}");
        assertTrue(noScene, noScene.contains("scene参数错误"));
        // Without "type", the reply carries the unsupported-share-type text.
        String noType = app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"share\",\"scene\":\"0\",\"para\":{}}}");
        assertTrue(noType, noType.contains("不支持的共享类型"));

        app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"share\",\"scene\":\"0\",\"type\":\"WXMiniProgramObject\",\"para\":{\"userName\":\"gh_1\"}}}");
        // The mini program's userName goes into the media object unchanged.
        assertEquals("gh_1", ((com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject) sent[0].message.mediaObject).userName);

        // an app-extend file goes as the content URI that WeChat may read
        java.io.File file = new java.io.File(app.activity.getFilesDir(), "ext.dat");
        com.evrivex.util.FileUtilities.writeString(file.getPath(), "x");
        app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"share\",\"scene\":\"0\",\"type\":\"WXAppExtendObject\",\"para\":{\"filePath\":\"" + file.getPath() + "\"}}}");
        String shared = ((com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) sent[0].message.mediaObject).filePath;
        // The expected authority is not the app's package name, so the provider is matched by its
        // own declared name.
        assertTrue(shared, shared.startsWith("content://com.lantenia.provider/"));
    }
}
