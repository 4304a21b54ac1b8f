// Stand-in for the Easemob chat SDK: image content of a chat message (local file, and the URL once sent).
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {

    private final String localUrl;
    private String remoteUrl;
    private boolean sendOriginalImage;

    public ImageMessageBody(File imageFile) {
        this.localUrl = imageFile.getAbsolutePath();
    }

    /** An image that arrived: only its URL is known. */
    ImageMessageBody(String remoteUrl) {
        this.localUrl = null;
        this.remoteUrl = remoteUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setSendOriginalImage(boolean sendOriginalImage) {
        this.sendOriginalImage = sendOriginalImage;
    }
}
