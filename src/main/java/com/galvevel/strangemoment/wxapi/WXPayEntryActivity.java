package com.galvevel.strangemoment.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.g.b.a.g.a_2;
import com.g.b.a.g.b_2;
import com.g.b.a.g.d_2;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;

public class WXPayEntryActivity extends Activity implements b_2 {
	
	private a_2 api;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		api = d_2.a(this, getString(R.string.wechat_app_id));
		api.a(getIntent(), this);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.a(intent, this);
	}

	@Override
	public void a(final com.g.b.a.c.a_2 req) {
	}

	@Override
	public void a(final com.g.b.a.c.b_2 resp) {
		if (resp.a() == 5) {
			
			if (resp.a == 0) {
				
				((MateApplication)getApplicationContext()).scheduleRefresh();
				
			} else if (resp.a == -2) {
				// no message shown for this code
				
			} else {
				
				Toast.makeText(this, "Error : " + resp.b, Toast.LENGTH_LONG).show();
				
			}
			
			finish();
		}
	}
}
