package com.lannono.kiyicloud.util;

public class PreviewWebViewUtil {
    /**
     * The url the inner web view loaded; null after it was cleared or given html.
     */
    public static String currentURL;
}
