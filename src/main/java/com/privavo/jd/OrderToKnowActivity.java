package com.privavo.jd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.SignatureHelper;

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
	
	final void loadKnowledge()
	{
		String url = 
				"http://203.0.113.10:8081/mobileService_PlatJD/servlets/mobileServlet?" + 
				"event=queryKonw";
		
		progressDialog.setMessage("数据读取中，请稍候...");
		progressDialog.show();
		
		System.out.println(url);
		
		new HttpFetchThread(url, dataHandler, context).start();
	}
	
	static void hideProgress(OrderToKnowActivity activity)
	{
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
}
