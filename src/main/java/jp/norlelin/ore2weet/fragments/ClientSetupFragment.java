/*
 * Form for registering a new API client (name, consumer key, secret, callback URL) or for editing
 * or deleting a stored one. onAttach loads the client whose nonzero id is in the arguments.
 * Whether that client is null decides both the layout in onCreateView and whether RegisterThread
 * runs create or update. The link row starts an activity, and its RESULT_OK data fills the four
 * fields in onActivityResult. The register button runs RegisterThread: it shows a progress dialog,
 * does validation and database work in the background, then maps its result code to a listener
 * call or a toast.
 */
package jp.norlelin.ore2weet.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.norlelin.helper.TwitterHelper;
import jp.norlelin.ore2weet.R;
import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.helper.IntentHelper;
import jp.norlelin.ore2weet.interfaces.Ore2weetListener;
import jp.norlelin.ore2weet.structure.ClientTable;

import twitter4j.TwitterException;

public class ClientSetupFragment extends Fragment implements View.OnClickListener {
	
	public static final String EXTRA_NAME_CLIENT_ID = "client_id";
	public static final String RESULT_NAME_TITLE = "title";
	public static final String RESULT_NAME_CONSUMER_KEY = "consumer_key";
	public static final String RESULT_NAME_CONSUMER_SECRET = "consumer_secret";
	public static final String RESULT_NAME_CALLBACK_URL = "callback_url";
	
	private DatabaseHelper mDbHelper;
	private Ore2weetListener mListener;
	/**
	 * Null means create mode. Set means edit mode for that stored client.
	 */
	private ClientTable client;
	
	private EditText txtClientName;
	private EditText txtConsumerKey;
	private EditText txtConsumerSecret;
	private EditText txtCallbackUrl;
	private CheckBox chkDelete;
	
	public ClientSetupFragment() {}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (Ore2weetListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
				activity.toString()
				+ "must implement Listener");
		}
		mDbHelper = DatabaseHelper.getInstance(activity);
		
		Bundle args = getArguments();
		if(args != null && args.containsKey(EXTRA_NAME_CLIENT_ID)) {
			int clientId = args.getInt(EXTRA_NAME_CLIENT_ID);
			// An id of 0, or a ClassCastException from selectClient, leaves client null, so the
			// form opens in create mode.
			if(clientId != 0) {
				try {
					client = mDbHelper.selectClient(clientId);
				} catch (ClassCastException e) {
					client = null;
				}
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.client_setup_fragment, container, false);
		
		txtClientName = (EditText)v.findViewById(R.id.txtClientName);
		txtConsumerKey = (EditText)v.findViewById(R.id.txtConsumerKey);
		txtConsumerSecret = (EditText)v.findViewById(R.id.txtConsumerSecret);
		txtCallbackUrl = (EditText)v.findViewById(R.id.txtCallbackUrl);
		
		TextView txtGoTwitter = (TextView)v.findViewById(R.id.txtGoTwitter);
		txtGoTwitter.setOnClickListener(this);
		
		chkDelete = (CheckBox)v.findViewById(R.id.chkDelete);
		View btnRegister = v.findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		
		// Create mode hides the delete checkbox and its summary. Edit mode hides the intro summary
		// and the link, fills in the stored values, and locks key and secret, which update never
		// writes back.
		if(client == null) {
			chkDelete.setEnabled(false);
			chkDelete.setVisibility(View.GONE);
			v.findViewById(R.id.txtDeleteSummary).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.txtSummary).setVisibility(View.GONE);
			txtGoTwitter.setVisibility(View.GONE);
			
			txtClientName.setText(client.getName());
			txtConsumerKey.setText(client.getKey());
			txtConsumerSecret.setText(client.getSecret());
			txtCallbackUrl.setText(client.getCallbackUrl());
			
			txtConsumerKey.setEnabled(false);
			txtConsumerSecret.setEnabled(false);
		}
		
		return v;
	}
	
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtGoTwitter:
			IntentHelper.startFetchClientActivity(this);
			break;
		case R.id.btnRegister:
			// A new task is made for each click, since an AsyncTask instance can be executed only
			// once.
			RegisterThread rt = new RegisterThread();
			rt.execute();
			break;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The request code that IntentHelper.startFetchClientActivity uses for the fetched
			// client details.
			case IntentHelper.REQUEST_CODE_CLIENT:
				// Each field is overwritten from the extra named by the matching RESULT_NAME
				// constant.
				txtClientName.setText(data.getStringExtra(RESULT_NAME_TITLE));
				txtConsumerKey.setText(data.getStringExtra(RESULT_NAME_CONSUMER_KEY));
				txtConsumerSecret.setText(data.getStringExtra(RESULT_NAME_CONSUMER_SECRET));
				txtCallbackUrl.setText(data.getStringExtra(RESULT_NAME_CALLBACK_URL));
				
				break;
			}
		}
	}
	
	private class RegisterThread extends AsyncTask<Void, Void, Integer> {
		/**
		 * Negative codes are failures and positive codes are successes. onPostExecute turns each
		 * one into a message string or a listener call.
		 */
		private static final int RET_INPUT_ERROR_EMPTY = -1;
		private static final int RET_INPUT_ERROR_EMPTY_NAME = -2;
		private static final int RET_REQUEST_TOKEN_ERROR = -3;
		private static final int RET_REGISTER_ERROR = -4;
		private static final int RET_UPDATE_ERROR = -5;
		private static final int RET_DELETE_ERROR = -6;
		
		private static final int RET_REGISTERED = 1;
		private static final int RET_UPDATED = 2;
		private static final int RET_DELETED = 3;
		
		private ProgressDialog dialog;
		/**
		 * Set by create or update on the background thread, then read by onPostExecute for the
		 * listener call.
		 */
		private int newId;
		private String newName;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			// A touch outside the dialog does not close it while the work runs.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getString(R.string.dlg_msg_register));
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// The client loaded in onAttach picks the path: none means insert a new client,
			// otherwise update or delete the stored one.
			return (client == null)
					? create()
					: update();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Any exception from dismiss is swallowed so the result is still handled.
			try { dialog.dismiss(); } catch (Exception e) {}
			// A screen left while the task ran has nothing left to show the result on.
			if(getActivity() == null) return;
			
			int resId = R.string.something_wrong_msg;
			
			switch (result) {
			case RET_REGISTERED:
			case RET_UPDATED:
				mListener.onClientChanged(newId, newName);
				return;
			case RET_DELETED:
				// Only update returns RET_DELETED, and it runs only when client is set, so client
				// is non-null here.
				mListener.onClientDeleted(client.getId());
				return;
			case RET_INPUT_ERROR_EMPTY:
				resId = R.string.csf_empty_input;
				break;
			case RET_INPUT_ERROR_EMPTY_NAME:
				resId = R.string.csf_empty_name;
				break;
			case RET_REQUEST_TOKEN_ERROR:
				resId = R.string.csf_request_token_error;
				break;
			case RET_REGISTER_ERROR:
				resId = R.string.csf_register_error;
				break;
			case RET_UPDATE_ERROR:
				resId = R.string.csf_update_error;
				break;
			case RET_DELETE_ERROR:
				resId = R.string.csf_delete_error;
				break;
			}
			
			Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
		}
		
		private int create() {
			// Starting from the token error lets the catch below return it directly.
			int ret = RET_REQUEST_TOKEN_ERROR;
			newName = txtClientName.getText().toString();
			String key = txtConsumerKey.getText().toString();
			String secret = txtConsumerSecret.getText().toString();
			String callback = txtCallbackUrl.getText().toString();
			
			// Name, key and secret must be non-blank after trimming, while the callback may be
			// empty. The name is still stored untrimmed.
			if(newName != null && newName.trim().length() != 0 &&
			   key != null && key.trim().length() != 0 &&
			   secret != null && secret.trim().length() != 0) {
				TwitterHelper twitter = new TwitterHelper();
				twitter.setClientKeys(key, secret);
				
				try {
					// Requesting a token checks the key pair before anything is saved. If it
					// throws TwitterException, nothing is inserted.
					twitter.getRequestToken();
				} catch (TwitterException e) {
					return ret;
				}
				
				ClientTable client = 
						new ClientTable(0, newName, key, secret, callback);
				
				// The id 0 given to ClientTable is replaced by the id insertClient returns. A
				// value above 0 counts as success.
				newId = mDbHelper.insertClient(client);
				
				ret = (newId > 0) ? RET_REGISTERED : RET_REGISTER_ERROR;
			} else {
				ret = RET_INPUT_ERROR_EMPTY;
			}
			
			return ret;
		}
		
		private int update() {
			int ret = RET_UPDATE_ERROR;
			
			// A checked delete box takes precedence over any edited name or callback.
			if(chkDelete.isChecked()) {
				if(mDbHelper.deleteClient(client.getId())) {
					ret = RET_DELETED;
					
					// Done only after a successful delete, so plugin state follows the real client
					// list. The dialog's context stays usable when the screen was left meanwhile.
					IntentHelper.changePluginEnabled(dialog.getContext());
					
					newId = 0;
					newName = "";
				} else {
					ret = RET_DELETE_ERROR;
				}
			} else {
				// Only name and callback are updated. The name is trimmed and must be non-empty,
				// and a false result from updateClientData keeps RET_UPDATE_ERROR.
				newName = txtClientName.getText().toString().trim();
				String callback = txtCallbackUrl.getText().toString();
				
				if(newName != null && newName.length() != 0) {
					if(mDbHelper.updateClientData(client.getId(), newName, callback)) {
						ret = RET_UPDATED;
						newId = client.getId();
					}
				} else {
					ret = RET_INPUT_ERROR_EMPTY_NAME;
				}
			}
			
			return ret;
		}
	}
}
