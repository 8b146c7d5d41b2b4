package com.velbetia.ad.view;

/**
 * Callback for whether an ad was shown; tip carries the message.
 */
public interface AdShowListener {
    /**
     * 显示成功
     *
     * @param tip 消息
     */
    public void onComplete(String tip);

    /**
     * 显示失败
     *
     * @param tip 消息
     */
    public void onError(String tip);
}
