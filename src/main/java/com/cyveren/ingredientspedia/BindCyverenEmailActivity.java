/*
 * Lets a user who signed in through a third-party channel either attach that login to an existing
 * email account or register a new email account for it. The launching intent supplies the
 * third-party id and channel. Two tabs switch between the two forms, and focusIndex records which
 * one is active so that request knows which web call to make. Each successful bind stores the
 * login through LoginModel and posts message 1 to handler, which closes the progress dialog and
 * finishes the screen. After a new-account bind, the channel's profile is fetched so its avatar is
 * copied into UserInfo and uploaded as the account photo.
 */
package com.cyveren.ingredientspedia;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.bean.EditUserInfoBean;
import com.cyveren.ingredientspedia.bean.UserLoginBean;
import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.social.QZone;
import com.cyveren.ingredientspedia.social.renren.RenrenOAuthObject;
import com.cyveren.ingredientspedia.social.sinaweibo.SinaWeibo;
import com.cyveren.ingredientspedia.social.sinaweibo.UserMessage;
import com.cyveren.ingredientspedia.social.sinaweibo.WeiboHelper;
import com.cyveren.ingredientspedia.user.LoginModel;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定邮箱界面
 */
public class BindCyverenEmailActivity extends BaseActivity {
	/**
	 * QQ helper used by getQQUserInfo for the profile lookup and, on the login path, for its open
	 * id.
	 */
	private QZone qzone;
	/**
	 * Third-party user id and channel name read from the launching intent. Both are passed
	 * unchanged to the bind web calls, and channel also picks which profile fetch runs after a
	 * new-account bind.
	 */
	private String auid;
	private String channel;
	private LinearLayout oldAccountLayout;
	private LinearLayout newAccountLayout;
	private final int typeOldAccount = 0;
	private final int typeNewAccount = 1;
	private int focusIndex = 1; // 默认为typeNewAccount
	/**
	 * Indexed by focusIndex. Each row pairs one tab's label with the clickable layout of the other
	 * tab, so restyling a row changes one tab's text colour and the other tab's background.
	 */
	final int[][] tabViewIds = { { R.id.bind_old_cyveren_email_text, R.id.new_layout }, { R.id.bind_new_cyveren_email_text, R.id.old_layout } };

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_bind_cyveren_email);

		qzone = QZone.getInstance(this);

		// Read without defaults, so each is null when the caller sends no such extra.
		auid = this.getIntent().getStringExtra("login_auid");
		channel = this.getIntent().getStringExtra("login_channel");

		final TitleBar titleBar = (TitleBar) this.findViewById(R.id.title_bar);
		TextView centerView = (TextView) View.inflate(this.getApplicationContext(), R.layout.v_title_text, null);
		centerView.setText("完善信息");
		titleBar.addCenterView(centerView);
		TextView leftView = (TextView) View.inflate(context, R.layout.v_title_left_button, null);
		titleBar.addLeftView(leftView);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BindCyverenEmailActivity.this.finish();
			}
		});

		initUI();
	}

	private void initUI() {
		oldAccountLayout = (LinearLayout) this.findViewById(R.id.bind_old_layout);
		newAccountLayout = (LinearLayout) this.findViewById(R.id.bind_new_layout);

		// Acts only while the new-account tab is active, so repeated taps do nothing. The row at
		// the current index gets red text and the pressed background first. Then focusIndex
		// changes, and the new row gets gray text and the normal background. Swapping these steps
		// would restyle the wrong row.
		this.findViewById(R.id.old_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (focusIndex == typeNewAccount) {
					oldAccountLayout.setVisibility(View.VISIBLE);
					newAccountLayout.setVisibility(View.GONE);
					((TextView) findViewById(tabViewIds[focusIndex][0])).setTextColor(getApplicationContext().getResources().getColor(R.color.text_red));
					findViewById(tabViewIds[focusIndex][1]).setBackgroundResource(R.color.bind_email_bg_press);
					focusIndex = typeOldAccount;
					((TextView) findViewById(tabViewIds[focusIndex][0])).setTextColor(getApplicationContext().getResources().getColor(R.color.deep_gray));
					findViewById(tabViewIds[focusIndex][1]).setBackgroundResource(R.color.bind_email_bg_normal);

				}
			}
		});

		// Mirror of the handler above. From index 0 it styles row 0, switches to 1, then styles
		// row 1.
		this.findViewById(R.id.new_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (focusIndex == typeOldAccount) {
					oldAccountLayout.setVisibility(View.GONE);
					newAccountLayout.setVisibility(View.VISIBLE);
					((TextView) findViewById(tabViewIds[focusIndex][0])).setTextColor(getApplicationContext().getResources().getColor(R.color.text_red));
					findViewById(tabViewIds[focusIndex][1]).setBackgroundResource(R.color.bind_email_bg_press);
					focusIndex = typeNewAccount;
					((TextView) findViewById(tabViewIds[focusIndex][0])).setTextColor(getApplicationContext().getResources().getColor(R.color.deep_gray));
					findViewById(tabViewIds[focusIndex][1]).setBackgroundResource(R.color.bind_email_bg_normal);
				}

			}
		});

		final EditText oldEditEmail = (EditText) findViewById(R.id.bind_old_email);
		final EditText oldEditPassword = (EditText) findViewById(R.id.bind_old_password);

		findViewById(R.id.bind_old_email_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Email is trimmed but the password is not, so spaces around a password are sent
				// as typed.
				final String email = oldEditEmail.getEditableText().toString().trim();
				if (Tools.isEmptyString(email)) {
					showMessage("请输入邮箱");
					return;
				}
				final String password = oldEditPassword.getEditableText().toString();
				if (Tools.isEmptyString(password)) {
					showMessage("请输入密码");
					return;
				}
				// Binding an existing account needs no nickname. Photo and location go as empty
				// strings and gender as "0".
				request(email, password, "", "", "", "0");
			}
		});

		final EditText newEditEmail = (EditText) findViewById(R.id.bind_new_email);
		final EditText newEditPassword = (EditText) findViewById(R.id.bind_new_password);
		final EditText newEditnick = (EditText) findViewById(R.id.bind_new_nick);
		findViewById(R.id.bind_new_email_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String email = newEditEmail.getEditableText().toString().trim();
				if (Tools.isEmptyString(email)) {
					showMessage("请输入邮箱");
					return;
				}
				final String password = newEditPassword.getEditableText().toString();
				if (Tools.isEmptyString(password)) {
					showMessage("请输入密码");
					return;
				}
				final String nick = newEditnick.getEditableText().toString();
				if (Tools.isEmptyString(nick)) {
					showMessage("请输入昵称");
					return;
				}
				// Same fixed photo, location and gender values as the old-account form, plus the
				// nickname.
				request(email, password, nick, "", "", "0");
			}
		});
	}

	private void showMessage(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void free() {
	}

	protected boolean needLogin() {
		return false;
	}

	/**
	 * Picks the web call from focusIndex, not from which button was pressed. The progress dialog
	 * shown in either branch stays up until handler message 1 or onException dismisses it.
	 */
	private void request(final String email, final String password, final String nick, String user_photo, String location, String gender) {
		if (focusIndex == typeOldAccount) {
			Common.showProgress(this, "登录", "正在登录，请稍候。");
			Protocol protocol = WebAPI.bindOldAccount(getApplicationContext(), auid, channel, email, password, user_photo, location, gender);
			protocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
				@Override
				public void onResult(Bean arg0) {
					UserLoginBean bean = (UserLoginBean) arg0;
					// Email and password are cached in UserInfo only when non-empty, which both
					// forms already ensure. The login bean is then persisted through save.
					if (!Tools.isEmptyString(email)) {
						UserInfo.getInstance(getApplicationContext()).email = email;
					}
					if (!Tools.isEmptyString(password)) {
						UserInfo.getInstance(getApplicationContext()).password = password;
					}
					save(bean);
					// Dismissal, the toast and finish are done by handler, not in this callback.
					handler.sendEmptyMessage(1);
				}

				@Override
				public void onException(final Exception e) {
					// Errors are shown on the UI thread. An IOException gets a fixed resource
					// message; any other exception shows its own message.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
							if (e instanceof IOException) {
								showMessage(getString(R.string.IOExceptionPoint));
							} else {
								showMessage(e.getMessage());
							}
						}
					});
				}
			});
		} else if (focusIndex == typeNewAccount) {
			Common.showProgress(this, "注册", "正在注册您的帐号，请稍候。");
			Protocol protocol = WebAPI.bindNewAccount(getApplicationContext(), auid, channel, email, password, nick, user_photo, location, gender);
			protocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
				@Override
				public void onResult(Bean arg0) {
					UserLoginBean bean = (UserLoginBean) arg0;
					if (!Tools.isEmptyString(email)) {
						UserInfo.getInstance(getApplicationContext()).email = email;
					}
					if (!Tools.isEmptyString(password)) {
						UserInfo.getInstance(getApplicationContext()).password = password;
					}
					save(bean);
					// The matching profile fetch runs with index 0, which only copies and uploads
					// the avatar; a channel matching none of the three skips it. The fetch is
					// asynchronous, so the message below finishes the screen without waiting for
					// it.
					if (channel.equals(LoginActivity.CHANNEL_SINA)) {
						getWeiboUserInfo(0);
					} else if (channel.equals(LoginActivity.CHANNEL_QZONE)) {
						getQQUserInfo(0);
					} else if (channel.equals(LoginActivity.CHANNEL_RENREN)) {
						getRenrenUserInfo(0);
					}
					handler.sendEmptyMessage(1);
				}

				@Override
				public void onException(final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
							if (e instanceof IOException) {
								showMessage(getString(R.string.IOExceptionPoint));
							} else {
								showMessage(e.getMessage());
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity. what 1 means success: dismiss the progress dialog, toast, finish. what 2 shows
	 * msg.obj as a String.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Common.dismissProgress();
				showMessage("登录成功");
				finish();
			} else if (msg.what == 2) {
				Common.dismissProgress();
				showMessage((String) msg.obj);
			}
		};
	};

	/**
	 * index selects the follow-up. 0 stores and uploads the avatar only. 1 also stores nick and
	 * gender from the SinaWeibo statics and logs in with them through thirdPartLogin.
	 */
	private void getWeiboUserInfo(final int index) {
		WeiboHelper.getUserInfo(this, SinaWeibo.userId, new WeiboHelper.RequestUserInfoListener() {
			@Override
			public void onFailed() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessage(getApplicationContext().getResources().getString(R.string.WeiboExceptionPoint));
					}
				});
			}

			// 不在UI主线程
			@Override
			public void onCompleted(String response) {
				try {
					UserMessage userMessage = ReflectionFactory.create(new JSONObject(response), UserMessage.class);
					// Prefers avatar_large. Otherwise it takes profile_image_url with its "/50/"
					// segment replaced by "/180/", e.g. ".../50/abc.jpg" becomes
					// ".../180/abc.jpg". If both are null, userPhoto keeps its previous value.
					if (userMessage.avatar_large != null) {
						UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.avatar_large;
					} else if (userMessage.profile_image_url != null) {
						UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.profile_image_url.replace("/50/", "/180/");
					}
					UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					if (index == 0) {
						synThirdPartUserAvatar();
					} else if (index == 1) {
						UserInfo.getInstance(getApplicationContext()).nick = SinaWeibo.userNick;
						UserInfo.getInstance(getApplicationContext()).gender = SinaWeibo.gender;
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
						thirdPartLogin(SinaWeibo.userId, SinaWeibo.userNick, SinaWeibo.userName, LoginActivity.CHANNEL_SINA, SinaWeibo.gender);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				} catch (JSONException e) {
					// Parse and other failures are only logged.
					Logger.w(e);
				} catch (Exception e) {
					Logger.w(e);
				}
			}
		});
	}

	private void getQQUserInfo(final int index) {
		qzone.getUserInfo(new com.tencent.tauth.http.Callback() {

			@Override
			public void onSuccess(Object obj) {
				// Uses the icon_100 field as the avatar. On the index 1 path, gender is stored and
				// sent as the fixed "1", and qzone's open id identifies the user.
				final com.tencent.tauth.bean.UserInfo userInfo = (com.tencent.tauth.bean.UserInfo) obj;
				UserInfo.getInstance(getApplicationContext()).userPhoto = userInfo.getIcon_100();
				UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
				if (index == 0) {
					synThirdPartUserAvatar();
				} else if (index == 1) {
					UserInfo.getInstance(getApplicationContext()).nick = userInfo.getNickName();
					UserInfo.getInstance(getApplicationContext()).gender = "1";
					UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					thirdPartLogin(qzone.mOpenId, userInfo.getNickName(), "", LoginActivity.CHANNEL_QZONE, "1");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
						}
					});
				}

			}

			@Override
			public void onFail(int ret, String msg) {
				// On failure only the progress dialog is dismissed; ret and msg go unused.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
					}
				});
			}
		});
	}

	private void getRenrenUserInfo(final int index) {
		// The Renren request runs on a new thread, so every UI change below goes through
		// runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				RenrenOAuthObject renren = new RenrenOAuthObject(getApplicationContext());
				try {
					String response = renren.getUserInfo(getApplicationContext());
					// Expects a JSON array whose first element carries sex (an int), name and
					// headurl. A non-array response or a missing key throws and lands in the catch
					// below, which dismisses the progress dialog.
					JSONObject values = new JSONArray(response).getJSONObject(0);
					int gender = values.getInt("sex");
					String name = values.getString("name");
					String headurl = values.getString("headurl");
					if (headurl != null) {
						UserInfo.getInstance(getApplicationContext()).userPhoto = headurl;
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					}
					if (index == 0) {
						synThirdPartUserAvatar();
					} else if (index == 1) {
						UserInfo.getInstance(getApplicationContext()).nick = name;
						// Appending "" turns the int into its decimal string, e.g. 1 becomes "1".
						UserInfo.getInstance(getApplicationContext()).gender = gender + "";
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
						thirdPartLogin("" + renren.getCurrentUid(), name, "", LoginActivity.CHANNEL_RENREN, gender + "");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				} catch (Exception e) {
					Logger.w(e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Logs in with the third-party identity, saves the returned login, uploads the avatar, then
	 * posts message 1 to finish the screen.
	 */
	private void thirdPartLogin(String auserid, String nick, String auseraccount, String channel, String gender) {
		Protocol p = WebAPI.getThirdPartLogin(getApplicationContext(), auserid, nick, auseraccount, channel, gender);
		p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
			@Override
			public void onResult(Bean o) {
				LoginModel loginModel = new LoginModel(getApplicationContext());
				UserLoginBean bean = (UserLoginBean) o;
				loginModel.save(bean);
				// 上传第三方用户头像
				synThirdPartUserAvatar();
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onException(Exception e) {
			}
		});
	}

	private void synThirdPartUserAvatar() {
		// Does nothing when no photo URL is stored. The work is posted to the UI thread because
		// the callers include the Weibo callback and the Renren worker thread.
		if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).userPhoto)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ImageCacheProtocol imgP = new ImageCacheProtocol(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).userPhoto);
					imgP.startTrans(new ImageCacheProtocol.Reciever() {
						@Override
						public void onRecieve(String arg0, BitmapDrawable arg1) {
							// Once the image is in the local cache, its cache file path is
							// uploaded with the current nick and gender. The two -1 arguments are
							// passed through to editUserInfo as they are.
							Protocol p = WebAPI.editUserInfo(getApplicationContext(), imgP.getCachePath(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).userPhoto),
									UserInfo.getInstance(getApplicationContext()).nick, UserInfo.getInstance(getApplicationContext()).gender, -1, -1);
							p.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
								@Override
								public void onResult(Bean o) {
									// The photo URL the server returns replaces the third-party
									// URL in UserInfo and is saved.
									UserInfo.getInstance(getApplicationContext()).userPhoto = ((EditUserInfoBean) o).user_photo;
									UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
								}

								@Override
								public void onException(Exception e) {
								}
							});
						}

						@Override
						public void onProgress(String arg0, int arg1) {
						}

						@Override
						public void onException(String arg0, Exception arg1) {
						}
					});
				}
			});
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With any intent extras present, such as login_auid, Back opens LoginActivity with
		// FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing LoginActivity, and
		// consumes the key. Without extras, default Back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			final Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void save(UserLoginBean bean) {
		// A new LoginModel is made for each save and persists the login bean the server returned.
		LoginModel loginModel = new LoginModel(getApplicationContext());
		loginModel.save(bean);
	}
}
