/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt here). Every payment answers
 * unpaid: result status "4000" (order not paid). Only a test's own call to answerForTest may set
 * another answer. It never adds points: points come only from the server.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String answer = "4000";

    public PayTask(Activity activity) {
    }

    /** For tests only: the result status later payV2 calls answer. */
    public static void answerForTest(String resultStatus) {
        answer = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        result.put("result", "");
        result.put("memo", "4000".equals(answer) ? "No payment service on this device: the order is not paid." : "");
        return result;
    }
}
