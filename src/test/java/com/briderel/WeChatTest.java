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
        String absent = app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"login\"}}");
        assertTrue(absent, absent.contains("您的设备未安装微信客户端"));
        String answer = app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"pay\"}}");
        assertTrue(answer, answer.contains("未实现的action"));
        String pay = app.middleware.AppInterface("{\"Function\":\"wxPayEnd\",\"Para\":{\"prepayid\":\"p1\"}}");
        assertTrue(pay, pay.contains("用户未安装微信"));
    }

    @Test
    public void loginAndShareResultsReachTheEntryActivity() {
        Intent result = new Intent().setClassName("com.briderel", "com.briderel.wxapi.WXEntryActivity");
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(result, 0);
        assertEquals("com.lantenia.wxapi.WXEntryActivity", entry.activityInfo.targetActivity);
    }

    @Test
    public void aTextShareWithoutDescriptionUsesTheText() throws Exception {
        AppRun app = new AppRun();
        SendMessageToWX.Req[] sent = new SendMessageToWX.Req[1];
        IWXAPI weChatThere = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent[0] = (SendMessageToWX.Req) args[0];
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                });
        Field api = com.briderel.wxapi.WXEntryMethod.class.getDeclaredField("WX_login_api");
        api.setAccessible(true);
        api.set(app.activity.m_WXEntryMethod, weChatThere);
        app.post("{\"scene\":\"wechat\",\"args\":{\"action\":\"share\",\"scene\":\"0\",\"type\":\"WXTextObject\",\"para\":{\"text\":\"hello\"}}}");
        assertEquals("hello", sent[0].message.description);
    }
}
