package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lannono.kiyicloud.R;

public class QQQun {
    /**
     * Opens QQ's join-group link for the key in R.string.qq_group_key; alerts when no app can open it.
     */
    public static void joinQQGroup(Activity activity) {
        String key = activity.getString(R.string.qq_group_key);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + "http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            MyAlert.errorOk(activity, "加QQ群失败", "未安装手机QQ或安装的版本不支持");
        }
    }
}
