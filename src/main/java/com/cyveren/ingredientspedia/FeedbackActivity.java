/*
 * Collects a feedback text and a contact address, sends them through WebAPI.getCommitFeedBack, and
 * keeps an unsent draft in SharePersistent under the keys feedback_content and feedback_email.
 * onCreate fills the fields from that draft and falls back to the signed-in user's email, and
 * initUI wires the submit button. The network callbacks only post messages to handler, which
 * dismisses the progress dialog, shows a toast, and then either clears the fields and closes the
 * screen or saves the draft. onDestroy saves the fields again, so clearing them on success is what
 * leaves an empty draft behind.
 */
package com.cyveren.ingredientspedia;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.IOException;

public class FeedbackActivity extends BaseActivity {

	private EditText content;
	private EditText email;
	private Button submitBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_feedback);
		
		
		TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
		TextView title = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		title.setText("意见反馈");
		titleBar.addCenterView(title);
		TextView left = (TextView) View.inflate(context, R.layout.v_title_left_button, null);
		titleBar.addLeftView(left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		content = (EditText)findViewById(R.id.feedback_content_text);
		email = (EditText)findViewById(R.id.feedback_email_text);
		submitBtn = (Button)findViewById(R.id.submit);
		
		
		// Drafts are read trimmed. They hold text only after a failed submit or after the screen
		// was closed with text still in it.
		String contentString = SharePersistent.getInstance().getPerference(getApplicationContext(), "feedback_content").trim();
		String emailString = SharePersistent.getInstance().getPerference(getApplicationContext(), "feedback_email").trim();
		
		content.setText(contentString);
		email.setText(emailString);
		
		// When no email draft is saved, the user's stored email becomes the default contact. A
		// saved draft takes precedence over it.
		if(Tools.isEmptyString(emailString)){
			if(!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).email)){
				email.setText(UserInfo.getInstance(getApplicationContext()).email);
			}
		}else{
			email.setText(emailString);
		}
		initUI();
	}
	
	private void initUI(){
		
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before validation, so input made only of whitespace
				// counts as empty and no request is sent.
				String contentText = content.getEditableText().toString().trim();
				if(Tools.isEmptyString(contentText)){
					showMessage("请填写意见");
				}else{
					String emailText = email.getEditableText().toString().trim();
					if(Tools.isEmptyString(emailText)){
						showMessage("请填写联系方式");
					}else{
						// The progress dialog stays up until handler receives message 1 or 2.
						// Every path through the callbacks below sends one of them.
						Common.showProgress(FeedbackActivity.this, "提示", "正在提交您提出的宝贵意见。");
						// The returned bean is never inspected, so any parsed result counts as
						// success.
						WebAPI.getCommitFeedBack(FeedbackActivity.this,emailText,contentText,UserInfo.getInstance(getApplicationContext()).userid).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
							@Override
							public void onResult(Bean o) {
								handler.sendEmptyMessage(1);
							}
							
							@Override
							public void onException(Exception e) {
								// An IOException gets a resource string, a WebAPIException shows
								// its own message, and anything else gets a generic failure text.
								// Each arrives in msg.obj as a String.
								if(e instanceof IOException){
									handler.sendMessage(Message.obtain(handler,2,getString(R.string.IOExceptionPoint)));
								}else if(e instanceof WebAPIException){
									handler.sendMessage(Message.obtain(handler,2,e.getMessage()));
								}else{
									handler.sendMessage(Message.obtain(handler,2,"提交失败"));
								}
							}
						});
					}
				}
			}
		});
	}
	
	private void showMessage(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	// 1：提交成功；2：提交失败，msg.obj 为提示文字，并保存已填写的内容
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clearing both fields before finish() matters because onDestroy writes them to the
			// draft. Without it, the text that was just sent would reappear next time.
			if(msg.what == 1){
				Common.dismissProgress();
				showMessage("发送成功");
				content.setText("");
				email.setText("");
				finish();
			}else if(msg.what == 2){
				Common.dismissProgress();
				showMessage((String)msg.obj);
				// On failure the current input is saved at once rather than only when onDestroy
				// runs.
				SharePersistent.getInstance().savePerference(getApplicationContext(), "feedback_content", content.getEditableText().toString().trim());
				SharePersistent.getInstance().savePerference(getApplicationContext(), "feedback_email", email.getEditableText().toString().trim());
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy and overwrites the draft with whatever the fields hold, empty
		// strings included.
		SharePersistent.getInstance().savePerference(getApplicationContext(), "feedback_content", content.getEditableText().toString().trim());
		SharePersistent.getInstance().savePerference(getApplicationContext(), "feedback_email", email.getEditableText().toString().trim());
	}

	@Override
	public void free() {
		
	}
}
