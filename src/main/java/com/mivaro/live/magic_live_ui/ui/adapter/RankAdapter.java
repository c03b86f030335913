/*
 * Binds ranking entries into rows that show an avatar and a nickname. Each entry carries either a
 * user or an audience object: convert checks the user first, then the audience, and falls back to
 * a default avatar with no name when both are missing. One RequestOptions built in the constructor
 * is shared by every image load, so the placeholder, error image and corner rounding match across
 * rows.
 */
package com.mivaro.live.magic_live_ui.ui.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.bean.RealDataBean;
import com.mivaro.live.magic_live_ui.utils.PixelUtils;

import java.util.List;

public class RankAdapter extends BaseQuickAdapter<RealDataBean.RankBean, BaseViewHolder> {
    /**
     * Built once and reused by each Glide request. The male avatar serves as both placeholder and
     * error image, and a 100dp corner radius rounds the image.
     */
    private RequestOptions loadOptions;

    public RankAdapter(List<RealDataBean.RankBean> data) {
        super(R.layout.snnf_activity_live_item_rank, data);

        loadOptions = new RequestOptions()
                .placeholder(R.mipmap.snnf_avatar_male)
                .error(R.mipmap.snnf_avatar_male)
                .transform(new RoundedCorners(PixelUtils.dp2px(100)));
    }

    @Override
    protected void convert(BaseViewHolder helper, RealDataBean.RankBean item) {
        ImageView ivAvatar = helper.getView(R.id.ivAvatar);
        // A user entry gets a drawable avatar chosen by gender: 0 picks the male image and any
        // other value the female one.
        if (item.getUser() != null) {
            if (item.getUser().getGender() == 0) {
                Glide.with(mContext).load(R.mipmap.snnf_avatar_male).apply(loadOptions).into(ivAvatar);
            } else {
                Glide.with(mContext).load(R.mipmap.snnf_avatar_female).apply(loadOptions).into(ivAvatar);
            }
            helper.setText(R.id.tvName, item.getUser().getNickname());
        } else if (item.getAudience() != null) {
            Glide.with(mContext).load(item.getAudience().getAvatar_url()).apply(loadOptions).into(ivAvatar);
            helper.setText(R.id.tvName, item.getAudience().getNickname());
        } else {
            Glide.with(mContext).load(R.mipmap.snnf_avatar_male).apply(loadOptions).into(ivAvatar);
            // Setting null clears the name left by whatever entry this recycled row showed before.
            helper.setText(R.id.tvName, null);
        }
    }
}
