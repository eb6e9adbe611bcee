package net.calrizo.randomchat.android.alipay;

import java.util.Map;

/**
 * Reads the map PayTask.payV2 answers with (keys resultStatus, result and memo).
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
