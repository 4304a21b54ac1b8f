/*
 * Lists the user's salon drafts; each row shows a title, an update time and a delete button.
 * Tapping a row opens SalonCreateFragment with that draft through the default EventBus. Tapping
 * delete asks for confirmation, shows a non-cancelable progress dialog and calls
 * SalonDraftApi.delete. The shared deleteCallback then hides the dialog and, on success,
 * broadcasts a draft-count update and drops the draft whose id is held in pendingDeleteId.
 */
package com.veldefen.linglong.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.SalonDraftApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.SalonCreateFragment;
import com.veldefen.linglong.model.SalonDraft;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SalonDraftAdapter extends BaseAdapter implements View.OnClickListener {

	private final static String TAG = SalonDraftAdapter.class.getSimpleName() ;
	
	
	/**
	 * Id of the draft whose delete request is in flight. It is set right after the request is sent
	 * and read by deleteCallback on success. Only one id is held at a time; the modal progress
	 * dialog stays up until the response arrives.
	 */
	private int pendingDeleteId;

	/**
	 * Row views are found once when a row is inflated and then kept in the row's tag.
	 */
	class DraftHolder {
		
		TextView title ;
		TextView updateTime ;
		View deleteButton ;
		View wrapper ;
	}
	
	private Context context ;
	private List<SalonDraft> drafts ;
	private ProgressDialog progressDialog ;
	
	private IResponseCallback<Object> deleteCallback = new IResponseCallback<Object>() {

		@Override
		public void onSuccess(Object object) {
			
			dismissProgress() ;
			
			// Tells local broadcast listeners that the draft count changed, before this list
			// updates.
			Intent intent = new Intent("ACTION_UPDATE_DRAFT_COUNT") ;
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent) ;
			
			// Removes only the first draft with the pending id and stops there, since removal
			// shifts the indices that follow.
			for (int i = 0; i < drafts.size() ; i++) {
				SalonDraft draft = drafts.get(i) ;
				if (draft.getDraftId() == pendingDeleteId) {
					drafts.remove(i) ;
					notifyDataSetChanged() ;
					break ;
				}
			}
						
		}

		@Override
		public void onError(String error, int errorCode) {
			
			dismissProgress() ;
			
			// Uses a fixed message when the error text is null.
			Toast.makeText(context, error == null ? "未能删除此草稿" : error, Toast.LENGTH_SHORT).show() ;
			
		}
		
	} ;
	
	public SalonDraftAdapter(Context context) {
		super();
		this.context = context ;
		drafts = new ArrayList<SalonDraft>() ;		
	}

	@Override
	public int getCount() {
		return drafts.size();
	}

	@Override
	public Object getItem(int position) {
		return drafts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DraftHolder holder = null ;
		
		// Listeners are attached only when a row is inflated. The draft they act on is rebound
		// into the tags on every call below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.salon_draft_list_item, null);
			holder = new DraftHolder() ;
			holder.title = (TextView) convertView.findViewById(R.id.draft_title);
			holder.updateTime = (TextView) convertView.findViewById(R.id.draft_update_time);
			holder.deleteButton = convertView.findViewById(R.id.btn_delete);
			holder.deleteButton.setOnClickListener(this);
			holder.wrapper = convertView.findViewById(R.id.salon_draft_wrapper) ;
			holder.wrapper.setOnClickListener(this);
			convertView.setTag(holder);
		}
		
		holder = (DraftHolder) convertView.getTag();
		
		SalonDraft draft = drafts.get(position) ;
		String title = draft.getTitle() ;
		// An empty or null title shows the fixed placeholder literal.
		holder.title.setText(TextUtils.isEmpty(title) ? "未命名话题" : title);
		holder.deleteButton.setTag(draft) ;
		// The numeric update time is converted to a string before formatting.
		holder.updateTime.setText(AppUtils2.formatTime(String.valueOf(draft.getUpdateAt())));
		holder.wrapper.setTag(draft) ;
		
		return convertView;
	}
	
	/**
	 * Keeps the caller's list by reference and ignores null. Like clearDrafts and addDrafts, it
	 * never calls notifyDataSetChanged, so callers must.
	 */
	public void setDrafts(List<SalonDraft> drafts) {
		if (drafts != null) {
			this.drafts = drafts ;
		}
	}
	
	public void clearDrafts() {
		if (drafts == null) {
			drafts = new ArrayList<SalonDraft>() ;
		} else {
			drafts.clear();
		}
	}
	
	public void addDrafts(List<SalonDraft> drafts) {
		if (drafts != null) {
			this.drafts.addAll(drafts) ;
		}
	}

	@Override
	public void onClick(final View v) {
		NBSEventTrace.onClickEvent(v);
		// Both clickable views carry the draft as their tag; a view without one is ignored.
		final SalonDraft draft = (SalonDraft) v.getTag();
		if (draft != null) {
			switch (v.getId()) {
			case R.id.btn_delete:{
				AlertDialog builder = new AlertDialog.Builder(context)
					.setMessage("删除草稿?")
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							showProgress() ;
							SalonDraftApi.delete(String.valueOf(draft.getDraftId()), deleteCallback);
							// Recorded after the request is issued; deleteCallback compares
							// against it when the response comes back.
							pendingDeleteId = draft.getDraftId();
							
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling only logs an event, carrying the delete button's view id.
							UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""),
									"LSDraftIdListVC",
									"CancelDeleteDraftEvent",
									String.valueOf(v.getId()), "0"
									);
						}
					})
					.show() ;
			}
				
				break;
			case R.id.salon_draft_wrapper:{
				//埋点
					UserLogManager.getInstance().recordWithView("draft_edit", null,
							"草稿列表页");
					// Logs the edit with the wrapper's view id before the draft opens for editing.
					UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""),
							"LSDraftIdListVC",
							"publishDraftEvent",
							String.valueOf(v.getId()), "0"
							);
					
					Bundle extra = new Bundle();
					extra.putSerializable("extra_salon_draft", draft);
					SalonCreateFragment fragment = new SalonCreateFragment();
					fragment.setArguments(extra);

					EventBus.getDefault().post(new FragmentStartRequest(fragment));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dismisses any earlier dialog first and ignores errors from doing so. Then it shows a
	 * non-cancelable spinner, and failures while showing it are also swallowed.
	 */
	private void showProgress() {
		try{
		if (progressDialog != null) {
					progressDialog.dismiss() ;
		}}catch(Exception e){
		}
		try{
		
		progressDialog = new ProgressDialog(context) ;
		progressDialog.setCancelable(false) ;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER) ;
		progressDialog.setMessage("请稍候") ;
		progressDialog.show() ;}catch(Exception e){
		}
	}
	
	/**
	 * cancel() also dismisses the dialog. The field keeps the old instance until showProgress
	 * replaces it.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.cancel() ;
		}
	}
}
