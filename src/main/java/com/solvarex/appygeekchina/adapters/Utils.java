/*
 * Sets an account's avatar on a rounded image view. A default icon sits behind it, expert accounts
 * get a badge on top, and the account icon is loaded at twice the view's radius.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.graphics.drawable.ResizeDrawable;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ImageView_;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.DefaultIconDrawable;
import com.solvarex.appygeekchina.cms.API;

public final class Utils {

    public static void setImageBitmap(ImageView_ img, Account account) {

        // The badge side is 2r/π, so a radius of 50 gives 31 px.
        int size = (int) (img.getRadius() * 2 / Math.PI);

        setImageBitmap(img, account, size, false);
    }

    public static void setImageBitmap(ImageView_ img, Account account, int size, boolean inverse) {

        img.setBackgroundDrawable(new DefaultIconDrawable(account));
        img.setForeground(account.expert() ? new ResizeDrawable(img.getResources().getDrawable(
                !inverse ? R.drawable.ic_expert : R.drawable.ic_expert_inverse), size, size) : null);

        int i = 2 * img.getRadius();
        ImageViewUtils.setImageBitmap(img, API.getImageUrl(img.getContext(), account.icon, i, i, 18));
    }
}
