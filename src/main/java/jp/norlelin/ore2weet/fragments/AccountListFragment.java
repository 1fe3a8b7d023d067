/*
 * Shows one client's accounts as a list, marks the selected account, and passes clicks, deletions
 * and a client-change menu request to the host activity through Ore2weetListener. onAttach reads
 * the arguments. Each onResume calls initializeList, which reloads mList from DatabaseHelper and
 * rebuilds the adapter. The click handlers index into that same mList, and the footer row sits at
 * position mList.size().
 */
package jp.norlelin.ore2weet.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norlelin.ore2weet.R;
import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.interfaces.Ore2weetListener;
import jp.norlelin.ore2weet.structure.AccountTable;

public class AccountListFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final String EXTRA_NAME_CLIENT_ID = "client_id";
	public static final String EXTRA_NAME_SELECTED_ACCOUNT_ID = "selected_account_id";
	
	private static final int MAX_ACCOUNT_COUNT = -1;
	private DatabaseHelper mDbHelper;
	private Ore2weetListener mListener;
	private int mClientId;
	private int mSelectedAccountId;
	private ArrayList<AccountTable> mList;
	
	protected TextView footer;
	
	public AccountListFragment() { mSelectedAccountId = 0; }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement Ore2weetListener. A failed cast is rethrown with a
			// message naming the activity.
			mListener = (Ore2weetListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
				activity.toString()
				+ "must implement Listener");
		}
		mDbHelper = DatabaseHelper.getInstance(activity);
		
		Bundle args = getArguments();
		// A client id is required because initializeList queries accounts by it. The selected
		// account id is optional and otherwise keeps the 0 set in the constructor.
		if(args == null || args.containsKey(EXTRA_NAME_CLIENT_ID) == false) {
			throw new IllegalArgumentException("No Arguments found!");
		}
		mClientId = args.getInt(EXTRA_NAME_CLIENT_ID);
		if(args.containsKey(EXTRA_NAME_SELECTED_ACCOUNT_ID)) {
			mSelectedAccountId = args.getInt(EXTRA_NAME_SELECTED_ACCOUNT_ID);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.selection_list_fragment, null);
		TextView txtTitle = (TextView)v.findViewById(R.id.txtListTitle);
		txtTitle.setText(R.string.alf_list_title);
		
		footer = (TextView)inflater.inflate(R.layout.list_item, null);
		footer.setText(R.string.alf_add_new);
		
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Listeners and list contents are set again on every resume, so accounts changed elsewhere
		// show up when the screen returns.
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
		
		initializeList();
	}
	
	private void initializeList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item);
		int count = 0;
		mList = mDbHelper.getAccountsInClient(mClientId);
		
		String selCursor = getString(R.string.alf_select_cursor);
		String noSelCursor = getString(R.string.alf_no_select_cursor);
		
		// Each row is a cursor prefix plus the name. With selected id 3 and accounts 1 and 3,
		// account 3 gets the select cursor and account 1 the no-select cursor.
		for(AccountTable account : mList) {
			if(account.getId() == mSelectedAccountId) {
				adapter.add(selCursor + account.getName());
			} else {
				adapter.add(noSelCursor + account.getName());
			}
			
			count++;
		}
		
		// The footer is added only once, even though this runs on each resume. It is added before
		// setListAdapter, since older ListView versions accept footers only before an adapter is
		// set.
		if(getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(footer);
		}
		
		setListAdapter(adapter);
	}
	
	/**
	 * Lets the host switch client or selection without recreating the fragment. The list view must
	 * already exist because initializeList uses it.
	 */
	public void initialize(int clientId, int selectedAccountId) {
		mClientId = clientId;
		mSelectedAccountId = selectedAccountId;
		initializeList();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int accountId = 0;
		String name = "";
		// A position at or beyond mList.size() is the footer row, which reports account id 0 and
		// an empty name.
		if(position < mList.size()) {
			AccountTable account = mList.get(position);
			accountId = account.getId();
			name = account.getName();
		}
		
		mListener.onAccountChanged(accountId, name);
	}
	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean ret = true;
		if(position < mList.size()) {
			// The id is captured before the dialog opens, so the delete acts on the pressed row
			// even if mList is reloaded meanwhile.
			final int accountId = mList.get(position).getId();
			
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.alf_title_delete)
			.setMessage(R.string.alf_msg_delete)
			.setPositiveButton(R.string.alf_delete_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The database row is removed first, then the listener is told, then the list
					// is rebuilt so the row disappears.
					mDbHelper.deleteAccount(accountId);
					
					mListener.onAccountDeleted(accountId);
					initializeList();
				}
			})
			.setNegativeButton(R.string.alf_delete_cancel_button, null)
			.create().show();
		} else {
			// Returning false for the footer leaves the long press unconsumed.
			ret = false;
		}
		
		return ret;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(0, Ore2weetListener.MENU_NUM_CLIENT_CHANGE, 0, R.string.twf_menu_change_client);
		item.setIcon(android.R.drawable.ic_menu_edit);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result comes from super, so handling the client-change item does not change what is
		// returned.
		boolean ret = super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		// The item id matches the single item added in onCreateOptionsMenu.
		case Ore2weetListener.MENU_NUM_CLIENT_CHANGE:	//Change Client
			mListener.onClientChangeRequested();
			break;
		}
		
		return ret;
	}
}
