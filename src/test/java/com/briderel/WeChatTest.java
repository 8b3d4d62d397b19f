package com.briderel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scene wechat: requests answered to the page when WeChat is absent (as here). */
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
}
