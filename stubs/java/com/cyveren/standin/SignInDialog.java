// Stand-in sign-in screen shared by the Sina Weibo and Tencent SDK stand-ins: a small dialog
// where the person types an account id and a nickname; no outside server is reached.
package com.cyveren.standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain AlertDialog built in code (no app resources) holding two EditTexts, "帐号ID" and "昵称",
 * with the buttons 确定 and 取消. Confirming with an empty account id counts as cancelling;
 * Back cancels too.
 */
public final class SignInDialog {

	public interface Listener {
		/**
		 * Called on the UI thread with a fresh random token for this sign-in, the trimmed account
		 * id (never empty) and the nickname.
		 */
		public void onConfirm(String token, String accountId, String nickName);

		/** Called on the UI thread when the person cancels, or confirms without an account id. */
		public void onCancel();
	}

	/** token -> { account id, nickname } of every sign-in done in this process. */
	private static final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();

	private SignInDialog() {
	}

	/**
	 * The { account id, nickname } signed in with this token, or null.
	 */
	public static String[] session(String token) {
		return token == null ? null : sessions.get(token);
	}

	/**
	 * Shows the dialog on the activity's UI thread; the listener gets exactly one call.
	 */
	public static void show(final Activity activity, final String title, final Listener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				build(activity, title, listener).show();
			}
		});
	}

	private static AlertDialog build(Activity activity, String title, final Listener listener) {
		final EditText idEdit = new EditText(activity);
		idEdit.setHint("帐号ID");
		idEdit.setSingleLine(true);
		final EditText nickEdit = new EditText(activity);
		nickEdit.setHint("昵称");
		nickEdit.setSingleLine(true);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(idEdit);
		layout.addView(nickEdit);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String id = idEdit.getText().toString().trim();
				if (id.length() == 0) {
					listener.onCancel();
				} else {
					String nick = nickEdit.getText().toString().trim();
					String token = UUID.randomUUID().toString().replace("-", "");
					sessions.put(token, new String[] { id, nick });
					listener.onConfirm(token, id, nick);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		return builder.create();
	}
}
