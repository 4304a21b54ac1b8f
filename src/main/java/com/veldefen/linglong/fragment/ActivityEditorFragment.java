/*
 * Lets the user attach an image to a text and publish or update a post for an activity. Arguments
 * pick the mode: in update mode the given image URL is a remote one shown as a thumbnail;
 * otherwise the given URI is decoded at once by calling onActivityResult directly. A pick or
 * capture decodes the image, saves it to a local file and records its path in imagePath. submit
 * uploads that file through ContentPublisher when imageUrl is blank, then sends image and text
 * contents to publishPost or updatePost, whose success sets RESULT_OK for the caller and pops.
 * Files in the app image directory are cleaned in onDestroy.
 */
package com.veldefen.linglong.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ActivityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.ContentPublisher;
import com.veldefen.linglong.utils.FileCleaner;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import com.veldefen.linglong.utils.StringUtils;

public class ActivityEditorFragment extends BaseFragment implements View.OnClickListener{

	public static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";
	public static final String KEY_IMG_URL = "KEY_IMG_URL";
	/**
	 * True means KEY_IMG_URL holds an already uploaded image URL; false means it holds a local
	 * image URI.
	 */
	public static final String KEY_ACTIVITY_IS_UPDATE = "KEY_ACTIVITY_IS_UPDATE";

	/**
	 * Used for the picker and camera intents; the detail fragment also opens this editor with it,
	 * and the value 102 matches its REQUEST_OPEN_EDIT.
	 */
	public static final int REQUEST_TAKE_PHOTO = 102;

	/**
	 * Set only outside update mode, from the passed URI; it is the camera's output target and the
	 * fallback when a result has no data.
	 */
	private Uri tempImageUri;
	private boolean isUpdate;
	/**
	 * A non-blank value makes submit skip the upload; onActivityResult clears it once a new image
	 * is chosen.
	 */
	private String imageUrl;
	
	private EditText contentEdit;
	private ImageView iconView;

	/**
	 * Path of the last decoded and saved local image; stays empty until a decode succeeds.
	 */
	private String imagePath = "";

	private static final String[] photoOptions = {"相册", "拍照"};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_activyt_editor;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		view.findViewById(R.id.iv_back).setOnClickListener(this);
		view.findViewById(R.id.fl_right_box).setOnClickListener(this);

		contentEdit = (EditText) view.findViewById(R.id.et_content);
		TextView rightText = (TextView) view.findViewById(R.id.tv_right);

		rightText.setText("发布");
		rightText.setVisibility(View.VISIBLE);
		rightText.setTextColor(getResources().getColor(R.color.linglong_vi_color));

		iconView = (ImageView) view.findViewById(R.id.iv_icon);

		Bundle args = getArguments();
		if (null != args) {
			isUpdate = args.getBoolean(KEY_ACTIVITY_IS_UPDATE, false);
			imageUrl = args.getString(KEY_IMG_URL);
			if (isUpdate) {
				ImageLoader.loadThumbnail(activity, imageUrl, iconView);
			} else {
				tempImageUri = Uri.parse(args.getString(KEY_IMG_URL));
				// Reuses the result path with a null intent so the URI falls back to tempImageUri;
				// because isUpdate is false, imageUrl is cleared whatever the result code.
				onActivityResult(REQUEST_TAKE_PHOTO, Activity.RESULT_CANCELED, null);
			}
		}

		iconView.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.iv_back:
			pop();
			break;

		case R.id.fl_right_box:
			submit();
			break;

		case R.id.iv_icon:
			onIconClick();
			break;
		default:
			break;
		}
	}

	private void submit() {
		final String text = contentEdit.getText().toString();

		if (StringUtils.isBlank(text)) {
			ToastUtils.showShort("说说你的故事吧");
			return;
		}

		showProgress("正在发布");

		// A blank imageUrl means a local image must be uploaded first; the upload callback
		// supplies the remote path used in the contents.
		if (StringUtils.isBlank(imageUrl)) {
			ContentPublisher articlePublisher = new ContentPublisher();
			articlePublisher.uploadImage(imagePath, new ContentPublisher.UploadListener() {
				@Override
				public void onUploadSuccess(String imagePath) {

					// Contents are always sent as the image entry followed by the text entry.
					ArrayList<Content> contents = new ArrayList<>();

					Content imageAttr = new Content();
					imageAttr.setImage(imagePath);
					contents.add(imageAttr);

					Content textAttr = new Content();
					textAttr.setText(text);
					contents.add(textAttr);

					if (isUpdate) {
						updatePost(contents);
					} else {
						publishPost(contents);
					}
				}

				@Override
				public void onUploadError(String message, int blockIndex) {
					dismissProgress();
					ToastUtils.showShort(message);
				}
			});
		} else {

			// imageUrl stays non-blank only in update mode with no new image chosen, so this
			// branch always updates.
			ArrayList<Content> contents = new ArrayList<>();

			Content imageAttr = new Content();
			imageAttr.setImage(imageUrl);
			contents.add(imageAttr);

			Content textAttr = new Content();
			textAttr.setText(text);
			contents.add(textAttr);

			updatePost(contents);
		}
	}

	private void publishPost(final ArrayList<Content> contents) {
		Bundle args = getArguments();
		// Reads the activity id passed by the caller under KEY_ACTIVITY_ID.
		int activityId = args.getInt(KEY_ACTIVITY_ID);
		ActivityApi.publishPost(contents, activityId, new IResponseCallback<Object>() {
			@Override
			public void onSuccess(Object response) {
				dismissProgress();
				// RESULT_OK lets the caller's onFragmentResult reload its data.
				setFragmentResult(Activity.RESULT_OK, null);
				ToastUtils.showShort("发布成功");
				pop();
			}

			@Override
			public void onError(String message, int code) {
				dismissProgress();
				ToastUtils.showShort(message);
			}
		});
	}

	private void updatePost(final ArrayList<Content> contents) {
		Bundle args = getArguments();
		int activityId = args.getInt(KEY_ACTIVITY_ID);
		// Passes the KEY_ACTIVITY_ID value as the first argument of updatePost.
		ActivityApi.updatePost(activityId, contents, new IResponseCallback<Object>() {
			@Override
			public void onSuccess(Object response) {
				dismissProgress();
				setFragmentResult(Activity.RESULT_OK, null);
				ToastUtils.showShort("发布成功");
				pop();
			}

			@Override
			public void onError(String message, int code) {
				dismissProgress();
				ToastUtils.showShort(message);
			}
		});
	}


	private void onIconClick() {
		showImageSourceDialog(REQUEST_TAKE_PHOTO);
	}

	/**
	 * In update mode tempImageUri is null, so the camera gets no output URI and its result is read
	 * from the intent's data extra.
	 */
	protected void showImageSourceDialog(final int requestCode) {
		new AlertDialog.Builder(activity).setItems(photoOptions, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent();
					/* 开启Pictures画面Type设定为image */
					intent.setType("image/*");
					/* 使用Intent.ACTION_GET_CONTENT这个Action */
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					/* 取得相片后返回本画面 */
					startActivityForResult(intent, requestCode);
				} else {
					//调用系统的拍照功能
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					//指定照片保存路径
					intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
					AppUtils.logDebug(tag, "mTmpUri1 == " + tempImageUri);

					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(intent, requestCode);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}


	/**
	 * Deletes files in the app image directory, where saved images and camera temp files are
	 * written.
	 */
	private void clearTempFiles() {
		String outDir = BitmapUtils.getAppImageDirectory();
		FileCleaner.clean(outDir);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_TAKE_PHOTO) {
			Bitmap bitmap = null;
			// Cleared so that submit() uploads the newly picked image instead of reusing the old
			// remote URL; a pick cancelled in update mode keeps the remote URL.
			if (!isUpdate || resultCode == Activity.RESULT_OK) {
				imageUrl = null;
			}
			Uri uri = (null != intent && null != intent.getData())
					? intent.getData() : tempImageUri;

			try {

				if (null != uri) {
					// Decoding is bounded to the same width the detail screen uses for content
					// images.
					int maxWidth = LinglongApplication.getInstance().getScreenWidth()
							- (int)getResources().getDimension(R.dimen.editor_image_padding);

					bitmap = BitmapUtils.decodeSampledUri(activity, uri, maxWidth);
				} else {
					// With no URI at all, the image comes from the intent's data extra.
					Bundle extras = intent.getExtras();
					bitmap = (Bitmap) extras.get("data");
				}
				
				if (null != bitmap) {
					// The file name comes from the bitmap's size; the image is shown in iconView
					// and its path kept for upload.
					String imageName = BitmapUtils.createImageFileName(bitmap.getWidth(), bitmap.getHeight());
					File imageFile = AppUtils.createImageFile(imageName);
					AppUtils.saveBitmapTo(activity, iconView, bitmap, imageFile);
					imagePath = imageFile.getPath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearTempFiles();
	}
}
