/*
 * Uploads the local images of a salon or post to Qiniu, then submits the content to the matching
 * server API. publish stores the params map, the Content list and the UploadItem list, then
 * fetches an upload token. uploadPendingImages starts one upload per pending item. Each completion
 * writes the returned key into params (cover) or into its Content, then calls submitIfReady, which
 * sends the request only once every item is marked uploaded. The server result reaches the
 * PublishListener through publishCallback, while uploadImage is a separate single-file path that
 * reports through UploadListener.
 */
package com.veldefen.linglong.utils;

import android.net.Uri;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.api.QiniuApi;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.SalonDraftApi;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.QiniuToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The type, destination and action given at construction decide, in submitIfReady, which API
 * receives the finished content.
 */
public class ContentPublisher implements Serializable {
    private static final String TAG = ContentPublisher.class.getSimpleName();

    /**
     * Upload client taken from the application object; the same instance serves publish and
     * uploadImage.
     */
    private com.qiniu.android.storage.UploadManager uploadManager;
    /**
     * Overwritten by every token response before any upload starts, because each put call reads
     * it.
     */
    private String token;
    private PublishType type;
    private PublishDestination destination;
    private PublishAction action;
    private HashMap<String, String> params;
    private List<Content> contents;
    private List<UploadItem> items;
    private PublishListener listener;
    private UploadListener uploadListener;
    /**
     * Polled by each upload through its cancellation signal.
     */
    private boolean cancelled = false;

    /**
     * Shared by every submit call in submitIfReady. On success the id comes from a salonId key
     * when the response is a Map: {"salonId": 12} gives "12", a Map without that key gives the
     * text "null", and a non-Map response gives null.
     */
    private IResponseCallback<Object> publishCallback = new IResponseCallback<Object>() {
        @Override
        public void onSuccess(Object data) {
            String id = null;
            if (data instanceof Map) {
                id = "" + ((Map) data).get("salonId");
            }
            if (listener != null) {
                listener.onPublishSuccess(id);
            }
        }

        @Override
        public void onError(String error, int errorCode) {
            if (listener != null) {
                listener.onPublishError(error, errorCode);
            }
        }
    };

    /**
     * One image to send: contentIndex points into the Content list, and localPath, when set,
     * replaces the content's own image as the source. uploadPendingImages starts only items still
     * in STATE_INIT, so items passed in as already uploaded are not sent again.
     */
    public static class UploadItem implements Serializable {
        public static final int STATE_INIT = 0;
        public static final int STATE_UPLOADING = 1;
        public static final int STATE_UPLOADED = 2;

        public int contentIndex;
        public String localPath;
        public ImageType imageType;
        public int state = STATE_INIT;//0:未上传；1：上传中；2：已上传
        public String url;
    }

    public enum ImageType {
        TYPE_COVER, TYPE_CONTENT
    }

    public enum PublishType {
        TYPE_SALON, TYPE_POST
    }

    public enum PublishDestination {
        DESTINATION_DRAFT, DESTINATION_PUBLISH
    }

    public enum PublishAction {
        ACTION_NEW, ACTION_UPDATE
    }

    /**
     * Needs LinglongApplication to be initialised, since the upload client is fetched here.
     */
    public ContentPublisher(PublishDestination destination, PublishType type, PublishAction action) {
        this.type = type;
        this.destination = destination;
        this.action = action;
        uploadManager = LinglongApplication.getInstance().getClient();
    }

    /**
     * Leaves type, destination and action null, so submitIfReady never calls an API; such an
     * instance only suits uploadImage.
     */
    public ContentPublisher() {
        this(null, null, null);
    }

    public void setListener(PublishListener listener) {
        this.listener = listener;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * The three collections are kept by reference and changed in place: uploaded keys replace
     * images in contents, and the cover key goes into params under "img". Listeners must be set
     * before this call, because callbacks read the fields when they fire. A token failure goes to
     * onPublishError and nothing is uploaded.
     */
    public void publish(HashMap<String, String> params, List<Content> contents, List<UploadItem> items) {
        this.params = params;
        this.contents = contents;
        this.items = items;

        QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
            @Override
            public void onSuccess(QiniuToken data) {
                handleToken(data);
            }

            @Override
            public void onError(String error, int errorCode) {
                if (listener != null) {
                    listener.onPublishError(error, errorCode);
                }
            }

            public void handleToken(QiniuToken data) {
                // The token is stored before uploadPendingImages runs, because every put in that
                // method reads the field.
                token = data.getToken();
                uploadPendingImages();
            }
        });
    }

    /**
     * Starts every upload in one pass without waiting, so completions can arrive in any order. Any
     * item that needs no upload is marked STATE_UPLOADED on the spot.
     */
    private void uploadPendingImages() {
        // With no items there is nothing to wait for, so submitIfReady submits at once.
        if (items.size() == 0) {//不上传封面
            submitIfReady();
        } else {
            // Without a cover first, submitIfReady is checked before the loop, but it only submits
            // if every item already arrived as STATE_UPLOADED.
            if (items.get(0).imageType != ImageType.TYPE_COVER) {
                submitIfReady();
            }
            for (int i = 0; i < items.size(); i++) {
                UploadItem item = items.get(i);
                if (item.state != UploadItem.STATE_INIT) {
                    continue;
                }
                String file = item.localPath;
                // Without a local path, the content's own image is used, but only if it is a
                // "file" URI. Remote or missing images are left as they are and count as uploaded.
                if (file == null) {
                    Content content = contents.get(item.contentIndex);
                    if (content.getImage() == null || !content.getImage().startsWith("file")) {
                        item.state = UploadItem.STATE_UPLOADED;
                        submitIfReady();
                        continue;
                    }
                    file = content.getImage();

                }

                // The "file" URI is turned into a filesystem path by AppUtils.getPath before it is
                // handed to the upload client.
                final String fileToUpload = AppUtils.getPath(LinglongApplication.getInstance(), Uri.parse(file));

                // A URI that cannot be resolved to a path is reported to the listener as an
                // upload failure.
                if (fileToUpload == null) {
                    if (listener != null) {
                        listener.onPublishError("图片上传失败", -1);
                    }
                    // Returning here stops the loop, so items after this one are never started and
                    // nothing is submitted.
                    return;
                }

                HashMap<String, String> map = new HashMap<>();
                // The item's list index travels with the upload as the x:index variable and is
                // read back from the response, because the callback runs later and must find its
                // item without the loop variable.
                map.put("x:index", String.valueOf(i));

                uploadManager.put(fileToUpload, AppUtils.getUploadKey(fileToUpload), token,
                        new com.qiniu.android.storage.UpCompletionHandler() {
                            @Override
                            public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                                AppUtils.logDebug(TAG, "upload completed:" + key + "; info=" + info + "; json=" + response);
                                // 614 同样按上传成功处理
                                if (info.isOK() || info.statusCode == 614) {
                                    if (response != null) {
                                        try {
                                            int index = response.getInt("x:index");
                                            String qiniuKey = response.getString("key");
                                            items.get(index).state = UploadItem.STATE_UPLOADED;

                                            // Only position 0 can be the cover, and its key goes
                                            // into params as "img". Any other key replaces the
                                            // image of the Content at contentIndex: with items
                                            // [cover, item with contentIndex 2], a response index
                                            // of 1 calls contents.get(2).setImage(key).
                                            if (index == 0 && items.get(index).imageType == ImageType.TYPE_COVER) {
                                                params.put("img", qiniuKey);
                                            } else {
                                                contents.get(items.get(index).contentIndex).setImage(qiniuKey);
                                            }

                                            if (listener != null) {
                                                // Fires once per finished image, carrying no
                                                // percentage.
                                                listener.onUploadProgress();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                            if (listener != null) {
                                                listener.onPublishError("图片上传失败", -1);
                                            }
                                            // Returning skips submitIfReady, so nothing is
                                            // submitted after an unreadable response.
                                            return;
                                        }
                                    }

                                    // Every finished upload re-checks the whole list. With a cover
                                    // and two content images finishing as 2, 0, 1, only the third
                                    // call finds all three uploaded and submits.
                                    submitIfReady();
                                } else {
                                    if (listener != null) {
                                        // The failed item stays in STATE_INIT, and the other
                                        // uploads keep running.
                                        listener.onPublishError("图片上传失败", -1);
                                    }
                                }
                            }
                        }, new com.qiniu.android.storage.UploadOptions(map, "image/jpeg", true, new com.qiniu.android.storage.UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {

                    }
                }, new com.qiniu.android.storage.UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // Returning true asks the upload client to stop this transfer.
                        return cancelled;
                    }
                }));
            }
        }
    }

    /**
     * After a successful run this holds the cover key under "img" and the serialized content under
     * "content".
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    public List<Content> getContents() {
        return contents;
    }

    /**
     * An empty list counts as all uploaded. Once every item is ready, it writes the serialized
     * contents into params and picks the API from type, destination and action. A null type,
     * destination or action, as left by the no-arg constructor, matches no branch and sends
     * nothing.
     */
    private void submitIfReady() {
        int size = items.size();
        boolean allUploaded = true;
        for (int i = 0; i < size; i++) {
            UploadItem item = items.get(i);
            if (item.state != UploadItem.STATE_UPLOADED) {
                allUploaded = false;
                break;
            }
        }
        if (allUploaded) {
            // Serialized only now, after every uploaded key has been written into contents.
            params.put("content", Content.contents2Json(contents));
            if (type == PublishType.TYPE_SALON) {
                if (destination == PublishDestination.DESTINATION_PUBLISH) {
                    if (action == PublishAction.ACTION_NEW) {
                        SalonApi.publishSalon(params, publishCallback);
                    } else if (action == PublishAction.ACTION_UPDATE) {
                        SalonApi.updateSalon(params, publishCallback);
                    }
                } else if (destination == PublishDestination.DESTINATION_DRAFT) {
                    SalonDraftApi.save(params, publishCallback);
                }
            } else if (type == PublishType.TYPE_POST) {
                if (destination == PublishDestination.DESTINATION_PUBLISH) {
                    if (action == PublishAction.ACTION_NEW) {
                        PostApi.publishPost(params, publishCallback);
                    } else if (action == PublishAction.ACTION_UPDATE) {
                        PostApi.updatePost(params, publishCallback);
                    }
                } else if (destination == PublishDestination.DESTINATION_DRAFT) {
                    //TODO: draft
                }
            }
        }
    }

    /**
     * Replaces the stored upload listener. A token failure is reported through the publish
     * listener, not through the listener passed here.
     */
    public void uploadImage(String fileToUpload, UploadListener listener) {
        this.uploadListener = listener;

        QiniuApi.getQiniuToken(new IResponseCallback<QiniuToken>() {
            @Override
            public void onSuccess(QiniuToken data) {
                handleToken(data);
            }

            @Override
            public void onError(String error, int errorCode) {
                if (ContentPublisher.this.listener != null) {
                    ContentPublisher.this.listener.onPublishError(error, errorCode);
                }
            }

            public void handleToken(QiniuToken data) {
                token = data.getToken();
                uploadFile(fileToUpload);
            }
        });
    }

    /**
     * Sends no custom params, so the response is only read for its key. Status 614 counts as
     * success here as well.
     */
    private void uploadFile(String file) {
        uploadManager.put(file, AppUtils.getUploadKey(file), token,
                new com.qiniu.android.storage.UpCompletionHandler() {
                    @Override
                    public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                        if (info.isOK() || info.statusCode == 614) {
                            if (response != null) {
                                try {
                                    String qiniuKey = response.getString("key");
                                    if (uploadListener != null) {
                                        uploadListener.onUploadSuccess(qiniuKey);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    if (uploadListener != null) {
                                        uploadListener.onUploadError("图片上传失败", -1);
                                    }
                                    return;
                                }
                            }
                        } else {
                            if (uploadListener != null) {
                                uploadListener.onUploadError("图片上传失败", -1);
                            }
                        }
                    }
                }, new com.qiniu.android.storage.UploadOptions(null, "image/jpeg", true, new com.qiniu.android.storage.UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {

            }
        }, new com.qiniu.android.storage.UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        }));
    }

    /**
     * Callbacks for publish: one progress call per finished image, then either success with the id
     * from publishCallback or an error from the token, path, upload or server step.
     */
    public interface PublishListener {
        public void onUploadProgress();

        public void onPublishSuccess(String id);

        public void onPublishError(String error, int errorCode);
    }

    /**
     * Callbacks for uploadImage: the stored Qiniu key on success, or an error when the upload or
     * its response fails.
     */
    public interface UploadListener {
        public void onUploadSuccess(String key);

        public void onUploadError(String error, int errorCode);
    }
}
