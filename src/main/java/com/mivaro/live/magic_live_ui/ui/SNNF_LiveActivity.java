/*
 * Runs a live-broadcast screen that pushes a camera stream to one or both of two targets, Dy and
 * Ks, chosen by the entry bean's platform code ("1", "2" or "3"). Once the runtime permissions are
 * granted, it reads the bean from the intent into a view model, binds the views, and then reacts
 * to the view model's LiveData. A created room supplies push URLs to the inherited publisher, the
 * pushing flag switches between the create panel and the pusher panel, and real-time data fills
 * the comment list and a three-slot viewer strip. Publisher callbacks send push results, bitrate
 * and link status back into the view model and the labels. A connectivity receiver stops the
 * broadcast after five seconds without network, and view-model errors finish the screen with a
 * result code.
 */
package com.mivaro.live.magic_live_ui.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.prirara.live.LivePublisher;
import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.bean.CreateLiveRoomBean;
import com.mivaro.live.magic_live_ui.bean.EnterInfoBean;
import com.mivaro.live.magic_live_ui.bean.RealDataBean;
import com.mivaro.live.magic_live_ui.constants.LivePlatform;
import com.mivaro.live.magic_live_ui.ui.adapter.CommentAdapter;
import com.mivaro.live.magic_live_ui.ui.adapter.RankAdapter;
import com.mivaro.live.magic_live_ui.ui.adapter.UserAdapter;
import com.mivaro.live.magic_live_ui.utils.LogUtil;
import com.mivaro.live.magic_live_ui.utils.NetworkManager;
import com.mivaro.live.magic_live_ui.utils.PixelUtils;
import com.mivaro.live.magic_live_ui.widget.BottomDialog;
import com.mivaro.live.magic_live_ui.widget.CommonDialog;
import com.mivaro.live.magic_live_ui.widget.SpeedLayoutManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 直播间Activity
 */

public class SNNF_LiveActivity extends SNNF_BaseLiveActivity {

    private static final String TAG = "MagicLiveUI-LiveActivity";
    /**
     * Intent extra key that launchActivity writes the parcelable entry bean under and
     * initViewModel reads it back from.
     */
    private static final String KEY_BEAN = "key_bean";
    /**
     * Stays null until every permission is granted, so code that can run earlier, like the network
     * runnable, must check it first.
     */
    SnnfLiveViewModel viewModel;
    private ConstraintLayout clCreate;
    private Button btnStartLive;
    private LinearLayout llStartLiveLoading;
    private ImageView ivStartLiveLoading;
    private ProgressDialog progressDialog;
    private ConstraintLayout clPusher;
    private ImageView ivDyStatus;
    private ImageView ivKsStatus;
    private TextView tvDyStatus;
    private TextView tvKsStatus;
    private UserAdapter userAdapter;
    private TextView tvPusherTip;
    private RecyclerView pusherCommentRecycler;
    private CommentAdapter commentAdapter;
    private SpeedLayoutManager commentLayoutManager;
    /**
     * Registered in onCreate and unregistered in onDestroy; it only schedules or cancels
     * networkLostRunnable.
     */
    private BroadcastReceiver networkConnectChangedReceiver;

    /**
     * Request code that lets onRequestPermissionsResult tell its own permission request apart from
     * others.
     */
    private final int REQ_PERMISSION = 0x7b;
    //需要获取的运行时权限
    private final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    //未被授权的权限
    private final List<String> mPermissionList = new ArrayList<>();

    /**
     * Entry point: logs the bean as JSON for debugging, then starts this screen with the bean
     * attached as a parcelable extra.
     */
    public static void launchActivity(Context context, EnterInfoBean enterInfoBean) {
        LogUtil.d(TAG, "launchActivity，EnterInfoBean：" + new Gson().toJson(enterInfoBean));
        Intent intent = new Intent(context, SNNF_LiveActivity.class);
        intent.putExtra(KEY_BEAN, enterInfoBean);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.snnf_activity_live;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Created here so it exists before any observer runs; the isLoading observer still
        // recreates it lazily if it is ever null.
        progressDialog = new ProgressDialog(this);
        // Either initializes right away when everything is already granted, or defers
        // initialization to onRequestPermissionsResult.
        checkPermission();

        // Wi-Fi state, Wi-Fi network state and general connectivity changes all funnel into the
        // same availability check.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkConnectChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Loss only schedules a stop 5000 ms later, and any later broadcast that finds the
                // network available cancels it, so a drop shorter than five seconds never ends the
                // broadcast.
                if (NetworkManager.isNetworkAvailable()) {
                    mHandler.removeCallbacks(networkLostRunnable);
                } else {
                    mHandler.postDelayed(networkLostRunnable, 5000);
                }
            }
        };
        // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive can run right after registering,
        // with the current state. The receiver must be unregistered in onDestroy, which is done
        // there together with dropping a pending stop.
        registerReceiver(networkConnectChangedReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkConnectChangedReceiver);
        mHandler.removeCallbacks(networkLostRunnable);
    }

    /**
     * 检测当前权限状态
     */
    private void checkPermission() {
        // Rebuilds the list of missing permissions on each call; it is used only to decide whether
        // a request is needed.
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // The full permission array is requested, not just the missing entries; already
            // granted ones come back granted and do not trigger the warning.
            ActivityCompat.requestPermissions(this, permissions, REQ_PERMISSION);
        } else {
            initViewModel();
            initView();
            initStreamLayout(viewModel.getEnterInfoBean().getVideoQualityType());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stays false for an unrelated request code, so only a denial in this screen's own request
        // leads to the warning dialog.
        boolean hasPermissionDismiss = false;
        if (REQ_PERMISSION == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // A single denial shows the warning, which finishes the activity instead of
                // initializing.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }
        //如果有权限没有被允许
        if (hasPermissionDismiss) {
            showWaringDialog();
        } else {
            //全部授权完成，初始化
            initViewModel();
            initView();
            initStreamLayout(viewModel.getEnterInfoBean().getVideoQualityType());
        }
    }

    /**
     * 当前使用的这个权限被禁止了
     */
    private void showWaringDialog() {
        new AlertDialog.Builder(this)
                .setTitle("警告！")
                .setMessage("请前往设置中打开相关权限，否则功能无法正常运行！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 一般情况下如果用户不授权的话，功能是无法运行的，做退出处理
                        finish();
                    }
                }).show();
    }

    private void initViewModel() {
        // A missing bean is fatal: the NullPointerException is thrown before the view model is
        // created, so nothing else initializes.
        final EnterInfoBean enterInfoBean = getIntent().getParcelableExtra(KEY_BEAN);
        if (enterInfoBean == null) {
            throw new NullPointerException("enterInfoBean cannot be null");
        }
        // Scoped to this activity through ViewModelProviders, so the same view model instance
        // survives a configuration change while the activity's observers are re-registered.
        viewModel = ViewModelProviders.of(this, new ViewModelProvider.NewInstanceFactory()).get(SnnfLiveViewModel.class);
        viewModel.setEnterInfoBean(enterInfoBean);

        // Swaps the start button for a spinning loader while the room is being created, and back
        // again when loading ends.
        viewModel.getIsStartLiveLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                if (loading) {
                    btnStartLive.setVisibility(View.INVISIBLE);
                    llStartLiveLoading.setVisibility(View.VISIBLE);

                    // One full turn per 1000 ms, repeated without end and at constant speed, until
                    // the false branch cancels it.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(ivStartLiveLoading, "rotation", 0F, 360F).setDuration(1000);
                    animator.setRepeatCount(ObjectAnimator.INFINITE);//-1
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                    // The animator is kept in the view's tag because that is the only handle the
                    // false branch has for cancelling it.
                    ivStartLiveLoading.setTag(animator);
                } else {
                    btnStartLive.setVisibility(View.VISIBLE);
                    llStartLiveLoading.setVisibility(View.GONE);
                    if (ivStartLiveLoading.getTag() != null && ivStartLiveLoading.getTag() instanceof ObjectAnimator) {
                        ((ObjectAnimator) ivStartLiveLoading.getTag()).cancel();
                    }
                }
            }
        });

        viewModel.getIsLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                // Shows a blocking progress dialog while the view model reports a generic loading
                // state.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(SNNF_LiveActivity.this);
                }
                if (loading) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }

            }
        });
        viewModel.getIsPushing().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean pushing) {
                // Three states: null stops the publisher and closes the screen, true shows the
                // pusher panel, and false returns to the create panel and stops publishing.
                if (pushing == null) {
                    if (mPublisher != null) {
                        mPublisher.stopPublish();
                    }
                    finish();
                } else if (pushing) {
                    clCreate.setVisibility(View.GONE);
                    clPusher.setVisibility(View.VISIBLE);
                } else {
                    clCreate.setVisibility(View.VISIBLE);
                    clPusher.setVisibility(View.GONE);
                    if (mPublisher != null) {
                        mPublisher.stopPublish();
                    }
                }
            }
        });
        viewModel.getCreateLiveRoomBean().observe(this, new Observer<CreateLiveRoomBean>() {
            @Override
            public void onChanged(@Nullable final CreateLiveRoomBean bean) {
                // A new room resets both push results to false, so the rank dialog treats both
                // targets as not live until the publisher reports success.
                viewModel.setDyPushResult(false);
                viewModel.setKsPushResult(false);
                // Publishing starts 100 ms after the room arrives, on a Handler made on the main
                // thread, so it runs in the captured room bean's context.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The URL list follows the platform code: "1" gives [Dy URL], "2" gives
                        // [Ks URL], "3" gives [Dy URL, Ks URL]; any other code leaves it empty.
                        List<String> urls = new ArrayList<>();
                        if ("1".equals(viewModel.getEnterInfoBean().getPlatform())) {
                            urls.add(bean.getDyPushUrl());
                        } else if ("2".equals(viewModel.getEnterInfoBean().getPlatform())) {
                            urls.add(bean.getKsPushUrl());
                        } else if ("3".equals(viewModel.getEnterInfoBean().getPlatform())) {
                            urls.add(bean.getDyPushUrl());
                            urls.add(bean.getKsPushUrl());
                        }
                        // 清空推流器原有的推流目标，再设置新的推流地址
                        try {
                            // Sets the publisher's private mPushSinks field to null by reflection
                            // before new targets are set; any reflection failure is swallowed and
                            // publishing goes ahead.
                            Field field = LivePublisher.class.getDeclaredField("mPushSinks");
                            field.setAccessible(true);
                            field.set(mPublisher, null);
                        } catch (Exception e) {

                        }
                        // This is the only place in this screen that starts publishing, which is
                        // why publisher callbacks can read the room bean's row ids and URLs.
                        mPublisher.setPushStreams(urls.toArray(new String[0]), true, true);
                        mPublisher.startMultiStreamPublish();
                    }
                }, 100);
            }
        });
        viewModel.getRealDataBean().observe(this, new Observer<RealDataBean>() {
            @Override
            public void onChanged(@Nullable RealDataBean bean) {
                // The placeholder tip is hidden on the first real-time update, even if that update
                // is null.
                tvPusherTip.setVisibility(View.GONE);
                if (bean != null) {
                    if (bean.getLiveMsgs() != null && bean.getLiveMsgs().size() > 0) {
                        // Measured before new messages are appended: with 10 items and item 9
                        // fully visible, isBottom is true and the list follows the new end at 12
                        // after 3 more; if the user has scrolled up, it stays put.
                        boolean isBottom = commentLayoutManager.findLastCompletelyVisibleItemPosition() == commentAdapter.getItemCount() - 1;
                        commentAdapter.addData(bean.getLiveMsgs());
                        if (isBottom) {
                            pusherCommentRecycler.smoothScrollToPosition(commentAdapter.getItemCount() - 1);
                        }
                    }
                    // Dy ranks come first and Ks ranks after them, so with three or more Dy
                    // entries no Ks entry reaches the strip.
                    List<RealDataBean.RankBean> rankBeans = new ArrayList<>();
                    if (bean.getDyRank() != null) {
                        rankBeans.addAll(bean.getDyRank());
                    }
                    if (bean.getKsRank() != null) {
                        rankBeans.addAll(bean.getKsRank());
                    }
                    // Only the first three entries are kept, e.g. five merged entries A,B,C,D,E
                    // become A,B,C.
                    if (rankBeans.size() > 3) {
                        rankBeans = rankBeans.subList(0, 3);
                    }
                    if (rankBeans.size() == 0) {
                        // With no ranks the strip keeps what it already shows; only an empty
                        // adapter gets one blank RankBean, so the strip is never left with zero
                        // slots.
                        if (userAdapter.getItemCount() == 0) {
                            rankBeans.add(new RealDataBean.RankBean());
                            userAdapter.setNewData(rankBeans);
                        }
                    } else {
                        // Reversed because the strip's layout manager uses reverse layout, so
                        // A,B,C becomes C,B,A, which reverse layout places back as A,B,C from the
                        // left.
                        Collections.reverse(rankBeans);
                        userAdapter.setNewData(rankBeans);
                    }
                }
            }
        });
        viewModel.getErrorFinish().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer returnCode) {
                // Null is ignored; otherwise the code goes to the caller as the
                // "magiclive_return_code" extra with RESULT_OK, so a caller that used
                // startActivityForResult can read it in onActivityResult.
                if (returnCode == null) return;
                Intent intent = new Intent();
                intent.putExtra("magiclive_return_code", returnCode);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }


    private void initView() {
        // The platform code picks which create-panel badges and pusher status rows show: "1" shows
        // Dy only, "2" Ks only, "3" both, and anything else neither.
        if ("1".equals(viewModel.getEnterInfoBean().getPlatform())) {
            findViewById(R.id.ivCreateDy).setVisibility(View.VISIBLE);
            findViewById(R.id.ivCreateKs).setVisibility(View.GONE);
            findViewById(R.id.llDyStatus).setVisibility(View.VISIBLE);
            findViewById(R.id.llKsStatus).setVisibility(View.GONE);

        } else if ("2".equals(viewModel.getEnterInfoBean().getPlatform())) {
            findViewById(R.id.ivCreateDy).setVisibility(View.GONE);
            findViewById(R.id.ivCreateKs).setVisibility(View.VISIBLE);
            findViewById(R.id.llDyStatus).setVisibility(View.GONE);
            findViewById(R.id.llKsStatus).setVisibility(View.VISIBLE);
        } else if ("3".equals(viewModel.getEnterInfoBean().getPlatform())) {
            findViewById(R.id.ivCreateDy).setVisibility(View.VISIBLE);
            findViewById(R.id.ivCreateKs).setVisibility(View.VISIBLE);
            findViewById(R.id.llDyStatus).setVisibility(View.VISIBLE);
            findViewById(R.id.llKsStatus).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCreateDy).setVisibility(View.GONE);
            findViewById(R.id.ivCreateKs).setVisibility(View.GONE);
            findViewById(R.id.llDyStatus).setVisibility(View.GONE);
            findViewById(R.id.llKsStatus).setVisibility(View.GONE);
        }

        findViewById(R.id.ivClose).setOnClickListener(v -> {
            // Closing while pushing goes through the confirmation dialog; in any other state,
            // including a null flag, the screen just finishes.
            if (viewModel.getIsPushing().getValue() != null && viewModel.getIsPushing().getValue()) {
                closeLive();
            } else {
                finish();
            }
        });
        clCreate = findViewById(R.id.clCreate);
        LinearLayout llCreateInfo = findViewById(R.id.llCreateInfo);
        // Rounds the create-info box's corners by 6 dp through its outline; clipping to it is
        // switched on just after.
        llCreateInfo.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), PixelUtils.dp2px(6));
            }
        });
        llCreateInfo.setClipToOutline(true);
        final ImageView ivCreateCover = findViewById(R.id.ivCreateCover);
        // The cover loads as a raw bitmap so it can be kept in the view model as well as shown;
        // rounding is applied only once the bitmap arrives.
        Glide.with(this)
                .asBitmap()
                .load(viewModel.getEnterInfoBean().getCoverUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Kept in the view model, which can pass the cover on when it creates the
                        // room.
                        viewModel.setCoverBitmap(resource);
                        ivCreateCover.setImageBitmap(resource);
                        ivCreateCover.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), PixelUtils.dp2px(6));
                            }
                        });
                        ivCreateCover.setClipToOutline(true);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
        ((TextView) findViewById(R.id.tvCreateName)).setText(String.format("%s正在直播", viewModel.getEnterInfoBean().getTitle()));
        final ImageView ivCreateCameraSwitch = findViewById(R.id.ivCreateCameraSwitch);
        // Both camera buttons, here and on the pusher panel, call switchCamera(0) and do nothing
        // before the publisher exists.
        ivCreateCameraSwitch.setOnClickListener(v -> {
            if (mPublisher != null) {
                mPublisher.switchCamera(0);
            }
        });
        ivCreateCameraSwitch.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        ivCreateCameraSwitch.setClipToOutline(true);
        btnStartLive = findViewById(R.id.btnStartLive);
        // Starts the whole push flow: createLiveRoom leads to the room observer, which sets the
        // URLs and starts publishing; the restart dialogs reuse this same path through
        // performClick.
        btnStartLive.setOnClickListener(v -> viewModel.createLiveRoom());
        llStartLiveLoading = findViewById(R.id.llStartLiveLoading);
        ivStartLiveLoading = findViewById(R.id.ivStartLiveLoading);
        clPusher = findViewById(R.id.clPusher);
        // Default image for both loading and failure, with a 100 dp corner radius for a rounded
        // avatar.
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.snnf_default)
                .error(R.mipmap.snnf_default)
                .transform(new RoundedCorners(PixelUtils.dp2px(100)));

        ImageView ivPusherAvatar = findViewById(R.id.ivPusherAvatar);
        Glide.with(this).load(viewModel.getEnterInfoBean().getAvatarUrl()).apply(options).into(ivPusherAvatar);

        ((TextView) findViewById(R.id.tvPusherName)).setText(viewModel.getEnterInfoBean().getUserName());

        //douyin
        ivDyStatus = findViewById(R.id.ivDyStatus);
        tvDyStatus = findViewById(R.id.tvDyStatus);

        //kuaishou
        ivKsStatus = findViewById(R.id.ivKsStatus);
        tvKsStatus = findViewById(R.id.tvKsStatus);
        RecyclerView pusherUserRecycler = findViewById(R.id.pusherUserRecycler);
        // Horizontal and reversed, which is why the rank observer reverses its list before setting
        // it.
        pusherUserRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        // Starts with one blank entry so the strip shows a single empty slot before any real-time
        // data arrives.
        userAdapter = new UserAdapter(Collections.singletonList(new RealDataBean.RankBean()));
        pusherUserRecycler.setAdapter(userAdapter);
        // Any slot opens the same rank dialog, whatever the position.
        userAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                showRankDialog();
            }
        });
        findViewById(R.id.llPusherCameraSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPublisher != null) {
                    mPublisher.switchCamera(0);
                }
            }
        });
        findViewById(R.id.llPusherMic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPublisher == null) {
                    return;
                }
                // A null tag counts as "on", so the first tap mutes; taps after that alternate
                // between "off" (muted) and "on".
                if (v.getTag() == null || v.getTag().equals("on")) {
                    v.setTag("off");
                    mPublisher.setMicrophoneMute(true);
                } else {
                    v.setTag("on");
                    mPublisher.setMicrophoneMute(false);
                }
            }
        });
        tvPusherTip = findViewById(R.id.tvPusherTip);
        tvPusherTip.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), PixelUtils.dp2px(10));
            }
        });
        tvPusherTip.setClipToOutline(true);
        pusherCommentRecycler = findViewById(R.id.pusherCommentRecycler);
        // Its findLastCompletelyVisibleItemPosition is what the real-time observer uses to decide
        // whether to auto-scroll.
        commentLayoutManager = new SpeedLayoutManager(this);
        pusherCommentRecycler.setLayoutManager(commentLayoutManager);
        // Starts with no data; comments are only appended as real-time updates arrive.
        commentAdapter = new CommentAdapter(null);
        pusherCommentRecycler.setAdapter(commentAdapter);
        //底部圆角
        ViewGroup container = findViewById(R.id.container);
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), PixelUtils.dp2px(12));
            }
        });
        container.setClipToOutline(true);
    }


    @Override
    protected void dealPublisherCallBackEvent(Bundle bundle) {
        super.dealPublisherCallBackEvent(bundle);
        // Publisher events arrive in a Bundle: "event" holds the type and "arg1" to "arg3" hold
        // its values.
        int event = bundle.getInt("event");
        switch (event) {
            case LivePublisher.EVENT_START_PUBLISH_RESULT:
                // 连接结果
                boolean isSuccess = bundle.getInt("arg1") == 0;
                // An arg1 of 0 counts as success, and only success starts the inherited
                // network-status schedule that later drives updateNetworkStatus.
                if (isSuccess)
                    initNetworkStatusSchedule();
                // Records the result for each active target with that target's row id; for code
                // "3" the single outcome is stored for both Dy and Ks.
                if ("1".equals(viewModel.getEnterInfoBean().getPlatform())) {
                    viewModel.addPushResult(LivePlatform.DOUYIN, viewModel.getCreateLiveRoomBean().getValue().getDyRowid(), isSuccess);
                } else if ("2".equals(viewModel.getEnterInfoBean().getPlatform())) {
                    viewModel.addPushResult(LivePlatform.KUAISHOU, viewModel.getCreateLiveRoomBean().getValue().getKsRowid(), isSuccess);
                } else if ("3".equals(viewModel.getEnterInfoBean().getPlatform())) {
                    viewModel.addPushResult(LivePlatform.DOUYIN, viewModel.getCreateLiveRoomBean().getValue().getDyRowid(), isSuccess);
                    viewModel.addPushResult(LivePlatform.KUAISHOU, viewModel.getCreateLiveRoomBean().getValue().getKsRowid(), isSuccess);
                }
                break;
            case LivePublisher.EVENT_UPDATE_BANDWIDTH_RESULT:
                // 实时码率
                final int bitrate = bundle.getInt("arg1");
                // arg1 is the bitrate, arg3 the URL of the stream it belongs to; the stream count
                // in arg2 is read but not used.
                int streamCount = bundle.getInt("arg2");
                final String pushUrl = bundle.getString("arg3");
                // Posted to the UI thread before the labels are touched; the URL decides which
                // label gets the bitrate, and if both targets share one URL, both labels update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (viewModel.getCreateLiveRoomBean().getValue() != null && !TextUtils.isEmpty(viewModel.getCreateLiveRoomBean().getValue().getDyPushUrl()) &&
                                TextUtils.equals(viewModel.getCreateLiveRoomBean().getValue().getDyPushUrl(), pushUrl)) {
                            tvDyStatus.setText(String.format("抖音: %s KB/S", bitrate));
                        }
                        if (viewModel.getCreateLiveRoomBean().getValue() != null && !TextUtils.isEmpty(viewModel.getCreateLiveRoomBean().getValue().getKsPushUrl()) &&
                                TextUtils.equals(viewModel.getCreateLiveRoomBean().getValue().getKsPushUrl(), pushUrl)) {
                            tvKsStatus.setText(String.format("快手: %s KB/S", bitrate));
                        }
                    }
                });
                break;
            case LivePublisher.EVENT_PUBLISH_ERROR:
                // 推流断开
                viewModel.closeLiveRoom(false);
                // postValue, not setValue, so the pushing flag can be changed off the main thread;
                // the observer then stops the publisher and shows the create panel.
                viewModel.getIsPushing().postValue(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is shown first and then filled in; its right button restarts
                        // through the same start-button path.
                        CommonDialog dialog = new CommonDialog(SNNF_LiveActivity.this);
                        dialog.show();
                        dialog.setTitle("推流断开，请重新开播");
                        dialog.setSubtitle(null);
                        dialog.setBtnText("取消", "重新开播");
                        dialog.setOnBtnRightClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                btnStartLive.performClick();
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }


    @Override
    protected void updateNetworkStatus(String pushUrl, int status) {
        super.updateNetworkStatus(pushUrl, status);
        // The status is applied to the target whose push URL matches; a URL that matches neither
        // target changes nothing.
        if (viewModel.getCreateLiveRoomBean().getValue() != null && !TextUtils.isEmpty(viewModel.getCreateLiveRoomBean().getValue().getDyPushUrl()) &&
                TextUtils.equals(viewModel.getCreateLiveRoomBean().getValue().getDyPushUrl(), pushUrl)) {
            // Codes 3, 2 and 1 each tint the icon a different color; any other code leaves the
            // current tint in place.
            switch (status) {
                case 3:
                    ivDyStatus.setColorFilter(Color.parseColor("#FF2D2D"));
                    break;
                case 2:
                    ivDyStatus.setColorFilter(Color.parseColor("#FFCC0D"));
                    break;
                case 1:
                    ivDyStatus.setColorFilter(Color.parseColor("#31DA00"));
                    break;
                default:
                    break;
            }
        }
        if (viewModel.getCreateLiveRoomBean().getValue() != null && !TextUtils.isEmpty(viewModel.getCreateLiveRoomBean().getValue().getKsPushUrl()) &&
                TextUtils.equals(viewModel.getCreateLiveRoomBean().getValue().getKsPushUrl(), pushUrl)) {
            switch (status) {
                case 3:
                    ivKsStatus.setColorFilter(Color.parseColor("#FF2D2D"));
                    break;
                case 2:
                    ivKsStatus.setColorFilter(Color.parseColor("#FFCC0D"));
                    break;
                case 1:
                    ivKsStatus.setColorFilter(Color.parseColor("#31DA00"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built during construction on the main thread, so networkLostRunnable runs on the main thread
     * as well.
     */
    private final Handler mHandler = new Handler();

    /**
     * Scheduled by the network receiver 5000 ms after a loss and cancelled when the network
     * returns or in onDestroy.
     */
    private final Runnable networkLostRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "网络已断开");
            // This does nothing unless pushing is currently true (never before the permissions
            // are granted). Otherwise it closes the room with false and sets pushing=false at once
            // (this runs on the main thread), so a later copy returns here; the observer hides the
            // pusher panel and stops the publisher.
            if (viewModel == null || viewModel.getIsPushing().getValue() == null || !viewModel.getIsPushing().getValue()) {
                return;
            }
            viewModel.closeLiveRoom(false);
            viewModel.getIsPushing().setValue(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonDialog dialog = new CommonDialog(SNNF_LiveActivity.this);
                    dialog.show();
                    dialog.setTitle("网络已断开，请检查网络后重新开播");
                    dialog.setSubtitle(null);
                    dialog.setBtnText("取消", "重新开播");
                    dialog.setOnBtnRightClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Restarts through the start button, which creates a new room and
                            // publishes again.
                            btnStartLive.performClick();
                        }
                    });
                }
            });
        }
    };

    @Override
    protected void closeLive() {
        // Confirmation before stopping: only the right button calls closeLiveRoom(true).
        CommonDialog dialog = new CommonDialog(this);
        dialog.show();
        dialog.setTitle("一大波观众正在赶来，确定关闭直播");
        dialog.setSubtitle(null);
        dialog.setBtnText("再播一会", "我要关闭");
        dialog.setOnBtnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Unlike the two error paths, this passes true and leaves the pushing flag to the
                // view model's own updates.
                viewModel.closeLiveRoom(true);

            }
        });
    }

    private void showRankDialog() {
        // Builds a fresh bottom-sheet rank dialog each time a strip slot is tapped.
        View view = getLayoutInflater().inflate(R.layout.snnf_dialog_rank, null);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline goes 12 dp past the bottom edge, so the lower rounded corners fall
                // outside the view and only the top two corners show as rounded.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + PixelUtils.dp2px(12), PixelUtils.dp2px(12));
            }
        });
        view.setClipToOutline(true);
        BottomDialog dialog = new BottomDialog(this, view);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final RankAdapter rankAdapter = new RankAdapter(null);
        recyclerView.setAdapter(rankAdapter);
        final TextView tvTip = view.findViewById(R.id.tvTip);
        final TextView tvDy = view.findViewById(R.id.tvDy);
        final TextView tvKs = view.findViewById(R.id.tvKs);
        tvDy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two tabs select each other out, and the list shows only the ranks of the
                // tapped target.
                tvDy.setSelected(true);
                tvKs.setSelected(false);
                // A target that has a successful push result shows its ranks, with the empty-data
                // tip only when that list is empty; any other target gets a cleared list and a
                // not-live tip instead.
                if (viewModel.getDyPushResult()) {
                    rankAdapter.setNewData(viewModel.getDyRankBeanList());
                    tvTip.setText("暂无数据");
                    tvTip.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.snnf_no_data, 0, 0);
                    tvTip.setVisibility(rankAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    rankAdapter.setNewData(null);
                    tvTip.setText("你的抖音平台暂未开通直播");
                    tvTip.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.snnf_no_live, 0, 0);
                    tvTip.setVisibility(View.VISIBLE);
                }
            }
        });
        tvKs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDy.setSelected(false);
                tvKs.setSelected(true);
                if (viewModel.getKsPushResult()) {
                    rankAdapter.setNewData(viewModel.getKsRankBeanList());
                    tvTip.setText("暂无数据");
                    tvTip.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.snnf_no_data, 0, 0);
                    tvTip.setVisibility(rankAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    rankAdapter.setNewData(null);
                    tvTip.setText("你的快手平台暂未开通直播");
                    tvTip.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.snnf_no_live, 0, 0);
                    tvTip.setVisibility(View.VISIBLE);
                }
            }
        });
        // Opens on the Dy tab, filling the list before the dialog is shown.
        tvDy.performClick();
        dialog.show();
    }

    /**
     * Handles Back on key release, so the confirmation replaces the normal exit only while the
     * pusher panel is on screen.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the pusher panel is visible, Back asks for confirmation instead of leaving.
        // Returning true consumes the key. Without the permissions the views were never set up.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && clPusher != null && clPusher.getVisibility() == View.VISIBLE) {
            closeLive();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
