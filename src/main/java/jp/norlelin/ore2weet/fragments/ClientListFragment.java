/*
 * Lists every stored client, prefixes the selected one with a cursor string, and hands clicks and
 * edit requests to the host activity through Ore2weetListener. onAttach takes the selected client
 * id from the arguments. Each onResume reloads mList from DatabaseHelper and rebuilds the adapter.
 * The item handlers index into that same mList, with the footer row at position mList.size().
 */
package jp.norlelin.ore2weet.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norlelin.ore2weet.R;
import jp.norlelin.ore2weet.helper.DatabaseHelper;
import jp.norlelin.ore2weet.interfaces.Ore2weetListener;
import jp.norlelin.ore2weet.structure.ClientTable;

public class ClientListFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final String EXTRA_NAME_SELECTED_CLIENT_ID = "selected_client_id";
	private static final int MAX_CLIENT_COUNT = -1;
	
	private DatabaseHelper mDbHelper;
	private Ore2weetListener mListener;
	private int mSelectedClientId;
	
	private ArrayList<ClientTable> mList;
	private TextView footer;
	
	public ClientListFragment() { mSelectedClientId = 0; }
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
		// Without the key, the selected id keeps the 0 from the constructor.
		if(args.containsKey(EXTRA_NAME_SELECTED_CLIENT_ID)) {
			mSelectedClientId = args.getInt(EXTRA_NAME_SELECTED_CLIENT_ID);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.selection_list_fragment, null);
		TextView txtTitle = (TextView)v.findViewById(R.id.txtListTitle);
		txtTitle.setText(R.string.clf_list_title);
		
		// The footer reuses the row layout and the account screen's add-new text.
		footer = (TextView)inflater.inflate(R.layout.list_item, null);
		footer.setText(R.string.alf_add_new);
		
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item);
		int count = 0;
		mList = mDbHelper.getClientList();
		
		String selCursor = getString(R.string.alf_select_cursor);
		String noSelCursor = getString(R.string.alf_no_select_cursor);
		
		// Rows follow mList order, so a row position is also the index of its ClientTable in
		// mList.
		for(ClientTable client : mList) {			
			if(client.getId() == mSelectedClientId) {
				adapter.add(selCursor + client.getName());
			} else {
				adapter.add(noSelCursor + client.getName());
			}
			
			count++;
		}
		
		// Adding the footer only when none exists keeps repeated resumes from stacking footers. It
		// comes before setListAdapter, as older ListView versions require.
		if(getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(footer);
		}
		
		setListAdapter(adapter);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int clientId = 0;
		String name = "";
		// Clicking the footer passes client id 0 and an empty name to onClientChanged.
		if(position < mList.size()) {
			ClientTable client = mList.get(position);
			clientId = client.getId();
			name = client.getName();
		}
		
		mListener.onClientChanged(clientId, name);
	}
	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean ret = true;
		
		// A long press on a client asks for confirmation before calling onClientEditRequest. On
		// the footer it returns false, so the press is not consumed.
		if(position < mList.size()) {
			final int clientId = mList.get(position).getId();
			new AlertDialog.Builder(getActivity())
			.setMessage(R.string.clf_msg_edit)
			.setTitle(R.string.clf_title_edit)
			.setPositiveButton(R.string.clf_edit_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListener.onClientEditRequest(clientId);
				}
			})
			.setNegativeButton(R.string.clf_edit_cancel_button, null)
			.create().show();
		} else {
			ret = false;
		}
		
		return ret;
	}
}
