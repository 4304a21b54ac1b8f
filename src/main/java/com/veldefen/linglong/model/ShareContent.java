/*
 * Plain data holder for a share request: per-channel titles and texts, an image given either as a
 * UMImage or as a URL, the link to share, and flags that drop the image from SMS or email or pick
 * the WeChat timeline text.
 */
package com.veldefen.linglong.model;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
	/**
	 * Channels a share can target, with SNSChannelTypeNone meaning no channel.
	 */
	public enum SNSChannelType {
		SNSChannelTypeNone,
		SNSChannelTypeWeibo,
		SNSChannelTypeQZone,
		SNSChannelTypeTencentWeibo,
		SNSChannelTypeWeChat,
		SNSChannelTypeWeChatMoments,
		SNSChannelTypeRenRen,
		SNSChannelTypeEmail,
		SNSChannelTypeSMS;
	}
	
	public String title;
	public String titleWeChat;
	public String content;
	public String contentWeChat;
	public UMImage imageShareIcon;
	public String imageURL;
	public String shareURL;
	
	public String sinaContent;
	public String qzoneTitle;
	public String qzoneContent;
	public String emailTitle;
	public String emailContent;
	public String smsContent;
	public boolean removeImageFromSMS;
	public boolean removeImageFromEmail;
	public boolean useTitleForWechatTimeLine;
	public boolean useDefaultContentForWechatTimeLine;
    public int join_id;
    public int source;
}
