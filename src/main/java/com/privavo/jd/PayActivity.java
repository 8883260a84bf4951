package com.privavo.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.privavo.jd.bean.PayResult;
import com.privavo.jd.db.LocalStore;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;
import com.privavo.jd.util.SignUtils;
import com.unionpay.upomp.bypay.util.UPOMP;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PayActivity extends Activity 
{
	Context context;
	ProgressDialog progressDialog;
	boolean resultPending = true;
	
	private LocalStore payHelper;
	
	TextView payButton;
	TextView backView;
	
	TextView payView;
	TextView cancelView;
	
	private TextView timeView;
	private TextView stationView;
	private TextView trainView;
	private TextView totalView;
	
	String orderId;
	String stationCode;
	
	float total = 0.f;
	int buySafe = 0;
	private float insureFee;
	private float serviceFee;
	private String time;
	
	private TextView singlePriceView;
	private TextView ticketPriceView;
	private TextView countView;
	private String trainName;
	
	String payState = "0";
	private String departDate;
	private TextView insureView;
	private TextView feeView;
	
	CountDownTimer countDownTimer;
	
	public static CheckResultActivity checkResultActivity;
	public static MyOrderActivity myOrderActivity;
	public static OrderTicketActivity orderTicketActivity;
	public static MainGroupActivity mainGroupActivity;
	
	int payType = 1;
	
	Handler timerHandler = new PayTimerHandler(this);
	
	Handler cancelHandler = new PayCancelHandler(this);
	
	Handler payHandler = new PaySubmitHandler(this);
	
	Handler insureHandler = new PayInsureHandler(this);
	
	Handler orderHandler = new PayOrderHandler(this);
	
	static String getSignType()
	{
		return "sign_type=\"RSA\"";
	}
	
	static String getOrderInfo(String tradeNo, String totalFee)
	{
		StringBuilder builder = new StringBuilder().append("partner=\"").append("YOUR_ALIPAY_PARTNER_ID")
				.append("\"&out_trade_no=\"").append(tradeNo).append("\"&subject=\"").append("车票支付")
				.append("\"&body=\"").append("车票订单支付").append("\"&total_fee=\"")
				.append(totalFee).append("\"&notify_url=\"")
				.append(URLEncoder.encode("http://203.0.113.10:8081/alipay_notify/notify_url.jsp"))
				.append("\"&service=\"mobile.securitypay.pay").append("\"&_input_charset=\"UTF-8")
				.append("\"&return_url=\"").append(URLEncoder.encode("http://m.alipay.com"))
				.append("\"&payment_type=\"1").append("\"&seller_id=\"").append("seller@mail.example")
				.append("\"&it_b_pay=\"1m").append("\"");
		return new String(builder);
	}
	
	final void showProgress(String message)
	{
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	static void hideProgress(PayActivity activity)
	{
		if (activity.progressDialog != null)
		{
			activity.progressDialog.hide();
		}
	}
	
	static void clearResultPending(PayActivity activity)
	{
		activity.resultPending = false;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        context = this;
        payHelper = new LocalStore(this);
        
        progressDialog = new ProgressDialog(context);
        
        backView = (TextView)findViewById(R.id.payButton);
        timeView = (TextView)findViewById(R.id.totalView);
        stationView = (TextView)findViewById(R.id.stationInfoView);
        trainView = (TextView)findViewById(R.id.textView);
        totalView = (TextView)findViewById(R.id.rightView);
        payButton = (TextView)findViewById(R.id.submitView);
        insureView = (TextView)findViewById(R.id.insureView);
        feeView = (TextView)findViewById(R.id.serviceFeeView);
        payView = (TextView)findViewById(R.id.payView);
        cancelView = (TextView)findViewById(R.id.cancelView);
        singlePriceView = (TextView)findViewById(R.id.singlePriceView);
        ticketPriceView = (TextView)findViewById(R.id.ticketPriceView);
        countView = (TextView)findViewById(R.id.ticketCountView);
        
        Intent intent = this.getIntent();
        orderId = intent.getStringExtra("orderId");
        total = Float.parseFloat(intent.getStringExtra("zje"));
        departDate = intent.getStringExtra("sysj");
        buySafe = intent.getIntExtra("buySafe", 0);
        
        stationCode = intent.getStringExtra("sczdm");
        insureFee = intent.getFloatExtra("bf", 0);
        serviceFee = intent.getFloatExtra("sxf", 0);

        float singlePrice = Float.parseFloat(intent.getStringExtra("singlePrice"));
        float ticketPrice = Float.parseFloat(intent.getStringExtra("tPrice"));
        
        singlePriceView.setText("全票价:" + singlePrice + "元/张");
        ticketPriceView.setText("童票价:" + ticketPrice + "元/张");
        
        time = intent.getStringExtra("time");
        timeView.setText("发车时间:" + time);
        stationView.setText("站点信息:" + intent.getStringExtra("city"));
        
        trainName = intent.getStringExtra("name");
        trainView.setText("发车班次:" + trainName);
        countView.setText("票数:" + intent.getIntExtra("count", 1) + "张");
        
        if (buySafe == 0)
        {
        	insureView.setVisibility(View.GONE);
        }
        else
        {
        	insureView.setVisibility(View.VISIBLE);
        }
        
        totalView.setText("总价(￥):" + total + "元");
        insureView.setText("总保险费:" + insureFee + "元");
        feeView.setText("手续费:" + serviceFee + "元");
        
        long max = AppUtils.parseSeconds(departDate);
        
        countDownTimer = new PaymentCountdownTimer 
    	(this, max * 1000);
    	countDownTimer.start();
        
        PayMethodClickListener listener = new PayMethodClickListener(this);
        backView.setOnClickListener(listener);
        payButton.setOnClickListener(listener);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	payHelper.close();

    	total = 0;
    	
    	if (progressDialog != null)
    	{
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (resultPending)
    	{
    		resultPending = false;
    	} 
    	else 
    	{
    		String result = UPOMP.getPayResult();
    		
    		if (result != null) 
    		{
				System.out.println(result);
				XmlPullParser parser;
				XmlPullParserFactory factory;
				PayResult payResult = new PayResult();
				
				try {
		            factory = XmlPullParserFactory.newInstance();
		            factory.setNamespaceAware(true);
		            parser = factory.newPullParser();
		            parser.setInput(new StringReader(result));
		            
		            int eventType = parser.getEventType();

		            while (eventType != XmlPullParser.END_DOCUMENT) {
		                switch (eventType) {
		                    case XmlPullParser.START_TAG:
		                        String tagName = parser.getName();
		                        
		                        if (tagName.equals("merchantId")) {
		                            if (parser.next() == XmlPullParser.TEXT) {
		                                String text = parser.getText(); 
		                                System.out.println(text);
		                                payResult.merchantId = text;
		                            }
		                        } else if (tagName.equals("respCode")) {
		                            if (parser.next() == XmlPullParser.TEXT) {
		                                String text = parser.getText();
		                                System.out.println(text);
		                                payResult.respCode = text;
		                            }
		                        } else if (tagName.equals("respDesc")) {
		                            if (parser.next() == XmlPullParser.TEXT) {
		                                String text = parser.getText();
		                                System.out.println(text);
		                                payResult.respDesc = text;
		                            }
		                        }
		                        break;
		                    default:
		                        break;
		                }
		                
		                eventType = parser.next();
		            }
		        } catch (XmlPullParserException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        
		        resultPending = true;
				
				if (!payResult.respCode.equals("0000"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示：");
					builder.setMessage("失败原因：" + payResult.respDesc);
					DialogInterface.OnClickListener listener = new PayDialogDismissListener(this);
			    	
					builder.setPositiveButton("确定", listener);
					builder.create().show();
				}
				else
				{
					countDownTimer.cancel();
					
					showProgress("提交中，请稍侯...");
					
					// 支付成功处理
					if (buySafe == 0)
					{
						// 没保险的情况，直接提交订单支付请求
						String verifyCode = 
								SignUtils.sign(orderId + 
										"1" + stationCode + "2SIGN_SALT_PLACEHOLDER");
						String url = 
								"http://203.0.113.10:8081/mobileService_PlatJD/servlets/mobileServlet?" + 
								"event=orderPay&ddh=" + orderId + 
								"&zffs=1&yhkh=&sczdm=" + stationCode + 
								"&bxflag=2&bxdhs=&verify_code=" + verifyCode;
						
						System.out.println(url);
						
						new HttpFetchThread(url, PayActivity.this.orderHandler, context).start();
					}
					else
					{
						// 保险的情况，提交保险支付请求
						String verifyCode = 
								SignUtils.sign(orderId + "SIGN_SALT_PLACEHOLDER");
						String url = 
								"http://203.0.113.10:8081/mobileService_PlatJD/servlets/mobileServlet?" + 
								"event=insureSave&ddh=" + orderId + 
								"&verify_code=" + verifyCode;
						System.out.println(url);
						
						new HttpFetchThread(url, PayActivity.this.insureHandler, context).start();
					}
				}
    		}
    	}
    }
}
