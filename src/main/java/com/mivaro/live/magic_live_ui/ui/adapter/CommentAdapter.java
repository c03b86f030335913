/*
 * Binds live-stream comment messages into list rows. Each row is clipped to rounded corners, shows
 * a platform icon chosen by the message's platform code, and shows the message text with the
 * sender's name tinted. convert does the per-row work and calls highlightKeywordFromStart to build
 * the coloured text. The adapter keeps no state beyond the list handed to the constructor.
 */
package com.mivaro.live.magic_live_ui.ui.adapter;

import android.graphics.Color;
import android.graphics.Outline;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.bean.RealDataBean;
import com.mivaro.live.magic_live_ui.utils.PixelUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentAdapter extends BaseQuickAdapter<RealDataBean.LiveMsg, BaseViewHolder> {

    public CommentAdapter(List<RealDataBean.LiveMsg> data) {
        super(R.layout.snnf_activity_live_item_comment , data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RealDataBean.LiveMsg item) {
        //给item设置圆角
        helper.itemView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), PixelUtils.dp2px(8));
            }
        });
        helper.itemView.setClipToOutline(true);

        // Codes "1" and "2" each select their own icon. Any other value, including null, passes
        // resource 0, which clears the image view so a recycled row does not keep its old icon.
        if("1".equals(item.getPlatform())){
            helper.setImageResource(R.id.ivPlatform , R.mipmap.snnf_platform_dy);
        }else if("2".equals(item.getPlatform())){
            helper.setImageResource(R.id.ivPlatform , R.mipmap.snnf_platform_ks);
        }else{
            helper.setImageResource(R.id.ivPlatform , 0);
        }

        helper.setText(R.id.tvComment , highlightKeywordFromStart(Color.parseColor("#FFDC71"), item.getMessage() ,item.getUserName()));
    }

    /**
     * Returns a copy of target with only the first case-insensitive occurrence of keyword
     * coloured. For the message "Ann: hi ann" with keyword "ann", the span covers 0 to 3 and the
     * second match stays plain. A null target gives null, and an empty target or keyword gives the
     * text uncoloured.
     */
    private SpannableString highlightKeywordFromStart(int color, CharSequence target, String keyword) {
        if (target == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString(target);
        try {
            if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(keyword)) {
                // Pattern.quote makes characters such as "." or "*" in a user name match literally
                // instead of acting as regex syntax.
                Pattern p = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(target);
                while (m.find()) {
                    spannableString.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The break ends the loop after the first match, so the while acts as a single
                    // if.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }
}
