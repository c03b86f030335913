/*
 * Binds ranking entries as a row of overlapping avatars with no names. convert pulls every item
 * except the last 7dp over its neighbour with a negative start margin. It then loads an avatar: a
 * randomly picked male or female image for user entries, the audience's avatar URL for audience
 * entries, and a default image otherwise. The constructor prepares shared RequestOptions, and a
 * single Random instance serves every bind.
 */
package com.mivaro.live.magic_live_ui.ui.adapter;

import android.support.v7.widget.RecyclerView;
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
import java.util.Random;

public class UserAdapter extends BaseQuickAdapter<RealDataBean.RankBean, BaseViewHolder> {
    private final Random random = new Random();
    private final RequestOptions loadOptions;

    public UserAdapter(List<RealDataBean.RankBean> data) {
        super(R.layout.snnf_activity_live_item_user, data);

        loadOptions = new RequestOptions()
                .placeholder(R.mipmap.snnf_default_avatar)
                .error(R.mipmap.snnf_default_avatar)
                .transform(new RoundedCorners(PixelUtils.dp2px(100)));
    }

    @Override
    protected void convert(BaseViewHolder helper, RealDataBean.RankBean item) {
        //最后位置不设置margin
        if (helper.getAdapterPosition() == getItemCount() - 1) {
            ((RecyclerView.LayoutParams) helper.itemView.getLayoutParams()).setMarginStart(0);
        } else {
            ((RecyclerView.LayoutParams) helper.itemView.getLayoutParams()).setMarginStart(PixelUtils.dp2px(-7));
        }

        ImageView ivAvatar = helper.getView(R.id.ivAvatar);
        if (item.getUser() != null) {
            // nextInt(2) gives 0 or 1 with no link to the entry, so the same user can show a
            // different image each time the row is rebound.
            int gender = random.nextInt(2);
            if (gender == 0) {
                Glide.with(mContext).load(R.mipmap.snnf_avatar_male).apply(loadOptions).into(ivAvatar);
            } else {
                Glide.with(mContext).load(R.mipmap.snnf_avatar_female).apply(loadOptions).into(ivAvatar);
            }
        } else if (item.getAudience() != null) {
            // If this load fails, the default avatar set as the error image in loadOptions is
            // shown.
            Glide.with(mContext).load(item.getAudience().getAvatar_url()).apply(loadOptions).into(ivAvatar);
        } else {
            Glide.with(mContext).load(R.mipmap.snnf_default_avatar).apply(loadOptions).into(ivAvatar);
        }
    }
}
