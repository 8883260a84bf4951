/*
 * Shows an order handed over by OrderTicketActivity, counts down the payment window and drives
 * payment through UPOMP and a chain of server requests. The pay button sends payRequest, and
 * PaySubmitHandler clears resultPending and passes the returned request to UPOMP.startPay. When
 * the activity resumes, onResume parses the UPOMP result XML. On code "0000" it either sends
 * orderPay directly or first sends insureSave, whose handler then sends orderPay with the returned
 * bxdhs. PayOrderHandler then closes earlier screens and switches the main tab. The back view
 * cancels the order with orderCancel, and static fields hold other live activities so that a
 * finished payment can reach them.
 */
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
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.privavo.jd.bean.PayResult;
import com.privavo.jd.config.AppConfig;
import com.privavo.jd.db.LocalStore;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;
import com.privavo.jd.util.SignUtils;
import com.unionpay.upomp.bypay.util.UPOMP;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PayActivity extends Activity 
{
	Context context;
	ProgressDialog progressDialog;
	/**
	 * Starts true, so the onResume that follows onCreate only clears it. Any later onResume with
	 * it false reads UPOMP.getPayResult(), and after a result is handled it is set back to true,
	 * so the next resume is skipped.
	 */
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
	
	/**
	 * Parsed from the "zje" extra and shown as the order total.
	 */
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
	
	/**
	 * These are assigned by other activities, for example OrderTicketActivity in its onResume.
	 * PayOrderHandler finishes the first and third when they are non-null and calls switchTab(2)
	 * on mainGroupActivity.
	 */
	public static CheckResultActivity checkResultActivity;
	public static MyOrderActivity myOrderActivity;
	public static OrderTicketActivity orderTicketActivity;
	public static MainGroupActivity mainGroupActivity;
	
	int payType = 1;
	
	/**
	 * Each handler takes the reply of one request kind: countdown ticks, orderCancel, payRequest,
	 * insureSave and orderPay.
	 */
	Handler timerHandler = new PayTimerHandler(this);
	
	Handler cancelHandler = new PayCancelHandler(this);
	
	Handler payHandler = new PaySubmitHandler(this);
	
	Handler insureHandler = new PayInsureHandler(this);
	
	Handler orderHandler = new PayOrderHandler(this);
	
	static String getSignType()
	{
		return "sign_type=\"RSA\"";
	}
	
	/**
	 * Builds a chain of key="value" pairs joined by & for the given trade number and fee, with the
	 * notify and return URLs URL-encoded inside their quotes.
	 */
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
		// Handlers can run after onDestroy has set the dialog to null, so that case is skipped.
		if (activity.progressDialog != null)
		{
			activity.progressDialog.hide();
		}
	}
	
	static void clearResultPending(PayActivity activity)
	{
		// Called just before UPOMP.startPay so that the resume after payment reads the result
		// instead of being skipped.
		activity.resultPending = false;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        
        // Keeps the screen on while the payment countdown runs.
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
        // OrderTicketActivity puts bf and sxf as floats; the other prices arrive as strings and
        // are parsed here.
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
        
        // AppUtils.parseSeconds gives the remaining seconds, and the timer wants milliseconds. For
        // example, 900 gives a 900000 ms countdown whose first tick shows 15分0秒.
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
    		// A null result means UPOMP has nothing to report, so nothing happens.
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

		            // Only merchantId, respCode and respDesc are read, each from the text event
		            // right after its start tag. An empty element gives END_TAG there and leaves
		            // the field unset.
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
		            // Parse errors are only printed; any fields read before the error are still
		            // used below.
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        
		        // Set again so that the next resume does not reread the same UPOMP result.
		        resultPending = true;
				
				// On failure the countdown keeps running and the pay button stays, so the user can
				// try again.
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
					// Stopped so that it cannot report a timeout and hide the pay button while the
					// paid order is being confirmed.
					countDownTimer.cancel();
					
					showProgress("提交中，请稍侯...");
					
					// 支付成功处理
					if (buySafe == 0)
					{
						// 没保险的情况，直接提交订单支付请求
						String verifyCode = 
								SignUtils.sign(orderId + 
										"1" + stationCode + "2SIGN_SALT_PLACEHOLDER");
						// The digits 1 and 2 in the signed text are the same as the zffs and
						// bxflag values in this URL, and bxdhs is left empty.
						String url = 
								AppConfig.servlet + 
								"event=orderPay&ddh=" + orderId + 
								"&zffs=1&yhkh=&sczdm=" + stationCode + 
								"&bxflag=2&bxdhs=&verify_code=" + verifyCode;
						
						System.out.println(url);
						
						new HttpFetchThread(url, orderHandler, context).start();
					}
					else
					{
						// 保险的情况，提交保险支付请求
						String verifyCode = 
								SignUtils.sign(orderId + "SIGN_SALT_PLACEHOLDER");
						// Only the order id is signed here. The orderPay request follows in
						// PayInsureHandler once this succeeds.
						String url = 
								AppConfig.servlet + 
								"event=insureSave&ddh=" + orderId + 
								"&verify_code=" + verifyCode;
						System.out.println(url);
						
						new HttpFetchThread(url, insureHandler, context).start();
					}
				}
    		}
    	}
    }

	// 每秒把剩余秒数交给 PayTimerHandler，结束时为0
	class PaymentCountdownTimer extends CountDownTimer {
		PaymentCountdownTimer(PayActivity activity, long millis) {
			super(millis, 1000);
		}

		public void onTick(long millisUntilFinished) {
			// The division truncates, so a tick with under a second left sends 0, which
			// PayTimerHandler treats as the timeout.
			timerHandler.sendEmptyMessage((int) (millisUntilFinished / 1000));
		}

		public void onFinish() {
			timerHandler.sendEmptyMessage(0);
		}
	}

	class PayTimerHandler extends Handler {
		PayTimerHandler(PayActivity activity) {
		}

		public void handleMessage(Message msg) {
			// 0 is the timeout signal and hides the pay button. Otherwise msg.what is seconds, so
			// 125 shows 2分5秒.
			if (msg.what == 0) {
				payView.setText("支付超时");
				payButton.setVisibility(View.GONE);
			} else {
				payView.setText("剩余支付时间:" + msg.what / 60 + "分" + msg.what % 60 + "秒");
			}
		}
	}

	class PayMethodClickListener implements View.OnClickListener {
		PayMethodClickListener(PayActivity activity) {
		}

		public void onClick(View view) {
			// Only backView and payButton use this listener. Back stops the countdown and cancels
			// the order, and any other view asks the server for a payment request.
			if (view == backView) {
				countDownTimer.cancel();
				showProgress("请稍候...");
				new HttpFetchThread(AppConfig.servlet + "event=orderCancel&ddh=" + orderId,
						cancelHandler, PayActivity.this).start();
			} else {
				showProgress("请稍候...");
				new HttpFetchThread(AppConfig.servlet + "event=payRequest&ddh=" + orderId, payHandler,
						PayActivity.this).start();
			}
		}
	}

	class PaySubmitHandler extends Handler {
		PaySubmitHandler(PayActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(PayActivity.this);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(PayActivity.this, msg);
			if (rows != null) {
				clearResultPending(PayActivity.this);
				// The "request" field of the first row is handed to UPOMP, and the result is read
				// back in onResume.
				UPOMP.startPay(rows.get(0).get("request"));
			}
		}
	}

	class PayInsureHandler extends Handler {
		PayInsureHandler(PayActivity activity) {
		}

		public void handleMessage(Message msg) {
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(PayActivity.this, msg);
			// The dialog is hidden only on failure; on success it stays up through the orderPay
			// request that follows.
			if (rows == null) {
				hideProgress(PayActivity.this);
				return;
			}
			// Same format as the no-insurance orderPay, but the bxflag value 1 appears both in the
			// signed text and in the URL, and the returned bxdhs is URL-encoded into the query.
			String verifyCode = SignUtils.sign(orderId + "1" + stationCode + "1SIGN_SALT_PLACEHOLDER");
			String url = AppConfig.servlet + "event=orderPay&ddh=" + orderId + "&zffs=1&yhkh=&sczdm="
					+ stationCode + "&bxflag=1&bxdhs=" + URLEncoder.encode(rows.get(0).get("bxdhs"))
					+ "&verify_code=" + verifyCode;
			new HttpFetchThread(url, orderHandler, PayActivity.this).start();
		}
	}

	class PayOrderHandler extends Handler {
		PayOrderHandler(PayActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(PayActivity.this);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(PayActivity.this, msg);
			if (rows == null) {
				return;
			}
			// Shows the pickup number and password from the first row of the reply.
			AppUtils.toast(PayActivity.this, "支付成功，取票号:" + rows.get(0).get("pickupNo") + "，取票密码:"
					+ rows.get(0).get("pickupPassword"));
			if (PayActivity.orderTicketActivity != null) {
				PayActivity.orderTicketActivity.finish();
			}
			if (PayActivity.checkResultActivity != null) {
				PayActivity.checkResultActivity.finish();
			}
			PayActivity.mainGroupActivity.switchTab(2);
			finish();
		}
	}

	class PayCancelHandler extends Handler {
		PayCancelHandler(PayActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(PayActivity.this);
			// The activity closes whether or not the cancel succeeded; the toast appears only when
			// AppUtils.answer accepts the reply.
			if (AppUtils.answer(PayActivity.this, msg) != null) {
				AppUtils.toast(PayActivity.this, "订单已取消");
			}
			finish();
		}
	}

	/**
	 * Serves as the OK button listener of the payment failure dialog in onResume.
	 */
	static class PayDialogDismissListener extends DismissDialogListener {
		PayDialogDismissListener(Activity activity) {
			super(activity);
		}
	}
}
