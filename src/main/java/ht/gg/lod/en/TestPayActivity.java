/*
 * Shows the rod_test_pay layout and starts a payment through HTSDK as soon as it is created, or
 * shows a centred login prompt when HTSDK reports no login. onCreate stores the instance in the
 * static PayActivity so the static Finish can close it from other code. onActivityResult logs the
 * payResult extra returned for result code 1.
 */
package ht.gg.lod.en;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TestPayActivity extends Activity {

	private EditText mAppOrderId;
	private EditText mProductName;
	private EditText mPrice;
	private EditText mQuantity;
	private EditText mProductDesc;
	private EditText mPrivateData;
	private EditText mNotifyUri;
	private EditText mReturnUri;
	private EditText mCancelUri;
	private EditText mProductId;
	private EditText mTransactionId;

    private EditText mMoneyAmount;

	private EditText mAppKey;
	private EditText mAppId;
	private EditText mPrivateKey;

    private EditText mExchangeRate;
    private EditText mAppName;

    private EditText mPayOrigin;
    private EditText currencyCode;

	private List<String> mPayTypeList = new ArrayList<String>();

    /**
     * Set in onCreate; Finish dereferences it, so it must not be called before an instance has
     * been created.
     */
    public static Activity PayActivity;
    public static final String ACCESS_TOKEN = "token";
    private TextView mAccessToken;
    private TextView mApusUserId;
    private boolean mIsLandscape;
    private String mDefaultPayType;

    private String payOrigin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HTSDK.LogError("TestPayActivity onCreate...");
        PayActivity=this;
        super.onCreate(savedInstanceState);
        HTSDK.LogError("TestPayActivity onCreate1...");
        setContentView(R.layout.rod_test_pay);
        HTSDK.LogError("TestPayActivity onCreate2...");
        // mIsLandscape is never assigned here, so it passes its default, false.
        doTestSdkPayDialog(mIsLandscape,false);
        HTSDK.LogError("TestPayActivity onCreate3...");
    }

    public static void Finish(){
        PayActivity.finish();
    }

	// 调用apussdk支付对话框
	protected void doTestSdkPayDialog(boolean isLandScape,boolean isFixed) {
        // When the user is not logged in, only a toast is shown and the activity stays open with
        // nothing else to do.
        if (!HTSDK.isLogined()) {
            Toast mToast = Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
            HTSDK.LogError("请先登录在支付...");
        }else{
            HTSDK.CallApusPay(this);
        }
    }

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent data) {
		// A result with no data Intent is ignored.
		if (data == null) {
			return;
		}
		switch (resultCode) {
            case 1:
			// payResult is 0 when the extra is missing; other result codes are ignored.
			int payResult = data.getIntExtra("payResult", 0);
            HTSDK.LogError("Pay Activity onActivityResult="+payResult);
			break;
			default:
				break;
		}
	}
}
