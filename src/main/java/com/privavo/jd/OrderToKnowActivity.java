/*
 * Fetches a notice text from the server with a queryKonw request as soon as the activity is
 * created and shows the first returned row's "text" field in titleView. loadKnowledge shows the
 * progress dialog and starts an HttpFetchThread. Its reply reaches OrderKnowHandler, which hides
 * the dialog first. A click on either the back text or the header image just closes the activity.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privavo.jd.config.AppConfig;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;
import com.privavo.jd.util.SignatureHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderToKnowActivity extends Activity 
{
	Context context;
	ProgressDialog progressDialog;
	
	ImageView imageView;
	ImageView logoView;
	TextView backButton;
	TextView titleView;
	
	SignatureHelper signer;
	
	Handler dataHandler = new OrderKnowHandler(this);
	
	/**
	 * Needs progressDialog and context set first; onCreate calls it right after creating both.
	 */
	final void loadKnowledge()
	{
		String url = 
				AppConfig.servlet + 
				"event=queryKonw";
		
		progressDialog.setMessage("数据读取中，请稍候...");
		progressDialog.show();
		
		System.out.println(url);
		
		new HttpFetchThread(url, dataHandler, context).start();
	}
	
	static void hideProgress(OrderToKnowActivity activity)
	{
		// onDestroy nulls progressDialog, so this relies on the reply arriving while the activity
		// is alive.
		activity.progressDialog.hide();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_know);
        
        context = OrderToKnowActivity.this;
    	progressDialog = new ProgressDialog(context);
    	
    	titleView = (TextView)findViewById(R.id.titleText);
    	backButton = (TextView)findViewById(R.id.payButton);
    	imageView = (ImageView)findViewById(R.id.headerView);
    	logoView = (ImageView)findViewById(R.id.logoView);
    	
    	signer = SignatureHelper.getInstance();
    	
    	loadKnowledge();
    	
    	// Add event handlers
    	
    	OrderKnowClickListener listener = new OrderKnowClickListener(this);
    	
    	backButton.setOnClickListener(listener);
    	imageView.setOnClickListener(listener);
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();

    	if (progressDialog != null)
    	{
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }

	class OrderKnowHandler extends Handler {
		OrderKnowHandler(OrderToKnowActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(OrderToKnowActivity.this);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(OrderToKnowActivity.this, msg);
			// A null result means AppUtils.answer rejected the reply, and the title keeps its
			// layout text.
			if (rows != null) {
				titleView.setText(rows.get(0).get("text"));
			}
		}
	}

	class OrderKnowClickListener implements View.OnClickListener {
		OrderKnowClickListener(OrderToKnowActivity activity) {
		}

		public void onClick(View view) {
			// Only backButton and imageView use this listener, so either one closes the screen.
			finish();
		}
	}
}
