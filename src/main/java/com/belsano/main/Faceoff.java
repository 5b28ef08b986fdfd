/*
 * Shows a login dialog and reports the outcome. start stores the activity and callback in static
 * fields, prefills the last username and its saved password from NB, inflates the faceoff layout,
 * wires two buttons and shows a non-cancelable dialog. The login button posts the username and
 * password; success saves both, dismisses the dialog and calls back LOGIN_SUCCESS with pfUid and
 * pfToken, while failure hides the loading view and shows a toast, leaving the dialog open. The
 * other button opens a password page in a browser.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class Faceoff {
	
	private static final String TAG = "FACEOFF";
	
	/**
	 * All state is static, so a second start replaces the activity, callback and fields that the
	 * click handlers read when clicked.
	 */
	private static Faceoff sInstance;
	
	private static EditText sUsername;
	
	private static EditText sPassword;
	
	private static String sLastUsername;
	
	private static String sLastPassword;
	
	private static Activity sContext;
	
	private static Dialog sDialog;
	
	private static NBResult sCallback;
	
	private Faceoff() {
		
	}

	/**
	 * Lazily creates the one instance; the state it works on lives in the static fields.
	 */
	protected static synchronized Faceoff getInstance() {
		if(sInstance == null) {
			synchronized (Faceoff.class) {
				if(sInstance == null) {
					sInstance = new Faceoff();
				}
			}
		}
		return sInstance;
	}
	
	@SuppressWarnings("deprecation")
	protected void start(final Activity context, final NBResult callback) {
		
		sContext = context;
		sCallback = callback; 
		sLastUsername = NB.getInstance().getLastUsername();
		// The saved password is looked up by the last username, so both prefilled fields belong to
		// the same account.
		sLastPassword = NB.getInstance().getPassword(sLastUsername);
		
		// 加载布局
		LayoutInflater inflaterDl = LayoutInflater.from(sContext);
		View layout = inflaterDl.inflate(R.layout.faceoff, null);
        // 用户名输入框
		sUsername = layout.findViewById(R.id.faceoff_u);
		sUsername.setHint("用户名");
		sUsername.setText(sLastUsername);
        // 切换按钮（隐藏）
		Button other_right = layout.findViewById(R.id.faceoff_o);
        other_right.setText("切换");
        // The switch button is labelled but hidden and gets no listener.
        other_right.setVisibility(View.GONE);
        // 密码输入框
		sPassword = layout.findViewById(R.id.faceoff_p);
		sPassword.setHint("密码");
		sPassword.setText(sLastPassword);
        // 修改密码按钮
		Button editPassword = layout.findViewById(R.id.faceoff_e);
		editPassword.setText("修改/忘记密码");
		editPassword.setOnClickListener(new editBtnClick());
        // 快速登录按钮
		Button fastLogin = layout.findViewById(R.id.faceoff_l);
		fastLogin.setText("立即登录");
		fastLogin.setOnClickListener(new goBtnClick());
        
        // 生成对话框
		sDialog = new Dialog(sContext);
        // 不可取消，取消对话框的标题
		sDialog.setCancelable(false);
		// The title feature is requested before setContentView, which Android requires.
		sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 加载布局到Dialog
        sDialog.setContentView(layout);
        // 显示Dialog
        sDialog.show();
        // 设置窗口背景透明
       	Window dialogWindow = sDialog.getWindow();  
       	dialogWindow.setBackgroundDrawableResource(R.color.transparent);
       	dialogWindow.getDecorView().setPadding(20, 20, 20, 20);  

       	// Attributes are applied after show: full width inside the 20 px padding on each side,
       	// height fitted to content, centred.
       	WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
       	lp.width = WindowManager.LayoutParams.FILL_PARENT;
       	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
       	lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
	}
	
	private class editBtnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Any failure to open the page, such as no app handling the intent, is swallowed and
			// the dialog stays as it is.
			try{ 
				//进入网页进行密码管理
				String url = ConstNB.API_HOST
            			+ "/passport/findpass?u=" + sLastUsername
            			+ "&g=" + ConstNB.GAME_ID
            			+ "&d=" + NBUtils.getDeviceUDID(sContext);
		        Intent intent = new Intent();        
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        sContext.startActivity(intent);
			}catch(Exception e){}
		}
		
	};
	
	private class goBtnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 隐藏输入法
			NBUtils.hiddenKeyboard(sContext);
			// 取输入框的值
			final String username = sUsername.getText().toString().trim().toLowerCase();
			// Only the username is trimmed and lowercased, so " Ab1 " is sent as "ab1"; the
			// password is sent exactly as typed.
			final String password = sPassword.getText().toString();
			// 组织参数
			Map<String,String> reqParams = new HashMap<String,String>();
	        reqParams.put("username", username);
	        reqParams.put("password", password);
			// 提示正在登录
			NBLoading.getInstance().setLable("登录中...").show();
			// 发送登录请求
        	NBHTTP.getInstance().post(ConstNB.API_HOST + "/passport" + ConstNB.API_USER_LOGIN, NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult(){
				
				@Override
				public void onSuccess(JSONObject result) {
					//需要先关闭登录提示
					NBLoading.getInstance().hide();
					JSONObject jsonData = result.optJSONObject("data");
					// A response without a data object counts as a failure and goes to onFailed
					// with the same JSON.
					if(jsonData == null) {
						onFailed(result);
					} else {
						//登录成功
						sLastUsername = username;
						// Credentials are kept only after success, so a failed attempt leaves the
						// stored values and the next prefill unchanged.
						sLastPassword = password;
						//本地保存用户/密码
						NB.getInstance().saveUserAndPwd(username, password);
						//回调结果
						Map<String,String> loginResult = new HashMap<String,String>();
						loginResult.put("pfUid", jsonData.optString("uid"));
						loginResult.put("pfToken", jsonData.optString("token"));
						// The dialog is dismissed before the callback runs.
						sDialog.dismiss();
						sCallback.onResult(NBResult.LOGIN_SUCCESS, loginResult);
					}
				}
				
				@Override
				public void onFailed(JSONObject result) {
					//需要先关闭登录提示
					NBLoading.getInstance().hide();
					// A missing code defaults to 999 and gets a fixed server-error message, so a
					// body of {} shows that text; 406 clears the stored password only when the one
					// sent matches it, so a newly typed wrong password does not erase a saved one.
					int code = result.optInt("code", 999);
					String msg = result.optString("msg");
					//服务器报错
					if(code == 999) {
						msg = "登录失败，请稍候再试(999)";
					} else if(code == 406 && password.equals(NB.getInstance().getPassword(username))) {
						//清除本地保存的密码
						NB.getInstance().clearPassword(username);
					}
					//提示失败信息
		        	Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
		        	// The toast is centred on screen while the dialog stays open for another try.
		        	toast.setGravity(Gravity.CENTER, 0, 0);
		        	toast.show();
				}
        	});
		}
		
	};
	
	
}
