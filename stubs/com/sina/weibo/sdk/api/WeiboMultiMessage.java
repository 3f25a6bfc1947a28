// Stand-in for the Weibo SDK's WeiboMultiMessage: the text and media of a post.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public WebpageObject mediaObject;
}
