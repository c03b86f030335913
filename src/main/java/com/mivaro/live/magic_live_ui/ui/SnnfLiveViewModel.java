/*
 * Runs one live-broadcast session through a chain of HTTP calls and reports progress to the UI
 * through LiveData. createLiveRoom sends the user info and the cover image as Base64.
 * addPushResult then records each platform's push outcome. Once every push the platform code needs
 * has succeeded, openLiveRoom opens the room. On success it starts polling getRealData, and
 * closeLiveRoom ends the session. setEnterInfoBean must be called before any request. The room
 * bean posted by a successful create must have reached createLiveRoomBean before open, poll or
 * close run, because each of them reads its value.
 */
package com.mivaro.live.magic_live_ui.ui;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mivaro.live.magic_live_ui.bean.CreateLiveRoomBean;
import com.mivaro.live.magic_live_ui.bean.EnterInfoBean;
import com.mivaro.live.magic_live_ui.bean.RealDataBean;
import com.mivaro.live.magic_live_ui.constants.LivePlatform;
import com.mivaro.live.magic_live_ui.entity.AddPushResultEntity;
import com.mivaro.live.magic_live_ui.entity.CloseLiveRoomEntity;
import com.mivaro.live.magic_live_ui.entity.CreateLiveRoomEntity;
import com.mivaro.live.magic_live_ui.entity.OpenLiveRoomEntity;
import com.mivaro.live.magic_live_ui.entity.RealDataEntity;
import com.mivaro.live.magic_live_ui.okhttp.OkHttpManager;
import com.mivaro.live.magic_live_ui.okhttp.callback.JsonCallBack;
import com.mivaro.live.magic_live_ui.okhttp.result.CommonResult;
import com.mivaro.live.magic_live_ui.utils.BitmapUtil;
import com.mivaro.live.magic_live_ui.utils.ToastUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

public class SnnfLiveViewModel extends ViewModel {

    /**
     * Tri-state: true after the room opens, and false after a failed start or a close with
     * isFinish false. It becomes null after a close with isFinish true, so observers can tell the
     * two kinds of close apart.
     */
    private final MutableLiveData<Boolean> isPushing = new MutableLiveData<>();
    /**
     * Set true when create starts. A 200 create response leaves it true, so the indicator spans
     * create, push reporting and open. It is cleared by open's success and by every failure path.
     */
    private final MutableLiveData<Boolean> isStartLiveLoading = new MutableLiveData<>();
    /**
     * Only covers the closeLiveRoom request.
     */
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    /**
     * Room returned by create. openLiveRoom, getRealData and closeLiveRoom call getValue() on it
     * and dereference the result, so a missing value throws a NullPointerException there.
     */
    private final MutableLiveData<CreateLiveRoomBean> createLiveRoomBean = new MutableLiveData<>();
    private final MutableLiveData<RealDataBean> realDataBean = new MutableLiveData<>();
    /**
     * Carries the raw server code 901 or 902 from a create response, for the screen to react to.
     */
    private final MutableLiveData<Integer> errorFinish = new MutableLiveData<>();

    private Bitmap coverBitmap;
    private EnterInfoBean enterInfoBean;
    /**
     * Set true only by a 200 reply to addPushResult for that platform. Within this class they are
     * never set back to false; only the setters can reset them.
     */
    private boolean dyPushResult;
    private boolean ksPushResult;

    private Disposable realDataDisposable;
    /**
     * Top five entries of the last poll that returned a non-empty list. An empty or missing list
     * in a later poll keeps the previous one.
     */
    private List<RealDataBean.RankBean> dyRankBeanList;
    private List<RealDataBean.RankBean> ksRankBeanList;
    /**
     * Start of the 15-second open-retry window, stamped just before the first openLiveRoom call.
     */
    private long startRequestTime;
    /**
     * Bound to the main looper, so retries of openLiveRoom run on the main thread and can be
     * cancelled as a group.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Needs enterInfoBean set. coverBitmap goes through BitmapUtil unchecked.
     */
    public void createLiveRoom() {

        getIsStartLiveLoading().postValue(true);

        CreateLiveRoomEntity entity = new CreateLiveRoomEntity();
        entity.setUserCode(enterInfoBean.getUserCode());
        entity.setPlatform(enterInfoBean.getPlatform());
        entity.setTitle(enterInfoBean.getTitle());
        entity.setCoverStr(BitmapUtil.bitmapToBase64(coverBitmap));
        OkHttpManager.getInstance().httpCall(entity, new JsonCallBack<CommonResult<CreateLiveRoomBean>>(this) {
            @Override
            public void onSuccess(CommonResult<CreateLiveRoomBean> result, Call call, Response response) {
                // Only the room bean is posted on 200. The loading flag stays on because push
                // reporting and opening are still to come.
                if ("200".equals(result.getCode())) {
                    getCreateLiveRoomBean().postValue(result.getData());
                } else if ("901".equals(result.getCode())) {
                    getIsStartLiveLoading().postValue(false);
                    getErrorFinish().postValue(901);
                } else if ("902".equals(result.getCode())) {
                    getIsStartLiveLoading().postValue(false);
                    getErrorFinish().postValue(902);
                } else {
                    getIsStartLiveLoading().postValue(false);
                    ToastUtil.showToast(result.getMsg());
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e, String message) {
                super.onError(call, response, e, message);
                getIsStartLiveLoading().postValue(false);
                ToastUtil.showToast(message);
            }
        });
    }

    /**
     * Reports one platform's push outcome for the given rowId. When the server accepts it, this
     * may trigger openLiveRoom.
     */
    public void addPushResult(LivePlatform platform, String rowId, boolean isSuccess) {

        AddPushResultEntity entity = new AddPushResultEntity();
        entity.setUserCode(enterInfoBean.getUserCode());
        entity.setRowid(rowId);
        entity.setPushStatus(isSuccess ? "1" : "0");
        OkHttpManager.getInstance().httpCall(entity, new JsonCallBack<CommonResult<Object>>(this) {
            @Override
            public void onSuccess(CommonResult<Object> result, Call call, Response response) {
                if ("200".equals(result.getCode())) {
                    // The flag is set even for a platform the current code does not wait for. It
                    // then has no effect on opening.
                    if (platform == LivePlatform.DOUYIN) {
                        dyPushResult = true;
                    } else if (platform == LivePlatform.KUAISHOU) {
                        ksPushResult = true;
                    }
                    // Platform code "1" waits for the DOUYIN flag, "2" for KUAISHOU, and "3" for
                    // both. Example with "3": the DOUYIN reply alone leaves ksPushResult false, so
                    // nothing opens. The later KUAISHOU reply finds both flags true and opens the
                    // room. Any further 200 reply after that calls openLiveRoom again, since the
                    // flags stay true.
                    if ("1".equals(getEnterInfoBean().getPlatform())) {
                        if (dyPushResult) {
                            // Stamped before each first open attempt, so the retry window is
                            // measured from the push that completed the set.
                            startRequestTime = System.currentTimeMillis();
                            openLiveRoom();
                        }
                    } else if ("2".equals(getEnterInfoBean().getPlatform())) {
                        if (ksPushResult) {
                            startRequestTime = System.currentTimeMillis();
                            openLiveRoom();
                        }
                    } else if ("3".equals(getEnterInfoBean().getPlatform())) {
                        if (dyPushResult && ksPushResult) {
                            startRequestTime = System.currentTimeMillis();
                            openLiveRoom();
                        }
                    }
                } else {
                    getIsStartLiveLoading().postValue(false);
                    getIsPushing().postValue(false);
                    ToastUtil.showToast(result.getMsg());
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e, String message) {
                super.onError(call, response, e, message);
                getIsStartLiveLoading().postValue(false);
                getIsPushing().postValue(false);
                ToastUtil.showToast(message);
            }
        });
    }

    /**
     * Asks the server to open the room created earlier. A non-200 reply is retried; success starts
     * the data polling.
     */
    private void openLiveRoom() {

        OpenLiveRoomEntity entity = new OpenLiveRoomEntity();
        entity.setUserCode(enterInfoBean.getUserCode());
        // Reads the created room's id, so this must not run before the create result has been
        // delivered.
        entity.setRoomId(getCreateLiveRoomBean().getValue().getRoomId());
        OkHttpManager.getInstance().httpCall(entity, new JsonCallBack<CommonResult<Object>>(this) {
            @Override
            public void onSuccess(CommonResult<Object> result, Call call, Response response) {
                if ("200".equals(result.getCode())) {
                    getIsStartLiveLoading().postValue(false);
                    getIsPushing().postValue(true);
                    // First tick 10 seconds after success, then one every 5 seconds (10 s, 15 s,
                    // 20 s, and so on). The ticks are delivered on the main thread, where
                    // getRealData is called. Keeping the Disposable lets close and onCleared stop
                    // it.
                    realDataDisposable = Observable.interval(10, 5, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(aLong -> getRealData());
                } else {
                    // Retry once a second until 15 seconds have passed since the push succeeded
                    if (System.currentTimeMillis() - startRequestTime < 15000) {
                        // The retry runs on the main thread; closeLiveRoom and onCleared drop a
                        // pending one. Only non-200 codes are retried; a failed request goes to
                        // onError and ends at once.
                        retryHandler.postDelayed(() -> openLiveRoom(), 1000);
                    } else {
                        // Reached when a non-200 reply arrives 15 seconds or more after
                        // startRequestTime. For example, a reply at 14.2 s schedules one more try,
                        // and a reply at 15.3 s ends the start here.
                        getIsStartLiveLoading().postValue(false);
                        getIsPushing().postValue(false);
                        ToastUtil.showToast(result.getMsg());
                    }
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e, String message) {
                super.onError(call, response, e, message);
                getIsStartLiveLoading().postValue(false);
                getIsPushing().postValue(false);
                ToastUtil.showToast(message);
            }
        });
    }

    /**
     * isFinish selects what isPushing ends as: null when true, false otherwise. Both server
     * outcomes and network errors end the same way, so the screen always gets a final state.
     */
    public void closeLiveRoom(boolean isFinish) {

        // Polling and a pending open retry are stopped before the close request, so no data
        // request runs for a room being closed; the start button comes back as when the retries
        // run out.
        retryHandler.removeCallbacksAndMessages(null);
        getIsStartLiveLoading().postValue(false);
        if (realDataDisposable != null) {
            realDataDisposable.dispose();
            realDataDisposable = null;
        }

        getIsLoading().postValue(true);

        HashMap<String, String> streamIdMap = new HashMap<>();
        CloseLiveRoomEntity entity = new CloseLiveRoomEntity();
        entity.setUserCode(enterInfoBean.getUserCode());
        // Maps the enter platform code "1", "2" or "3" to livePlatformType "0", "1" or "2". Only
        // the code's stream ids go into the map. A room id is sent only when DOUYIN is involved.
        // An unknown code sends an empty map and no platform type.
        if ("1".equals(getEnterInfoBean().getPlatform())) {
            entity.setLivePlatformType("0");
            streamIdMap.put("dyStreamId", getCreateLiveRoomBean().getValue().getDyStreamId());
            entity.setLiveRoomId(getCreateLiveRoomBean().getValue().getDyRoomId());
        } else if ("2".equals(getEnterInfoBean().getPlatform())) {
            entity.setLivePlatformType("1");
            streamIdMap.put("ksStreamId", getCreateLiveRoomBean().getValue().getKsStreamId());
        } else if ("3".equals(getEnterInfoBean().getPlatform())) {
            entity.setLivePlatformType("2");
            streamIdMap.put("dyStreamId", getCreateLiveRoomBean().getValue().getDyStreamId());
            streamIdMap.put("ksStreamId", getCreateLiveRoomBean().getValue().getKsStreamId());
            entity.setLiveRoomId(getCreateLiveRoomBean().getValue().getDyRoomId());
        }
        entity.setStreamIdMap(streamIdMap);
        OkHttpManager.getInstance().httpCall(entity, new JsonCallBack<CommonResult<Object>>(this) {
            @Override
            public void onSuccess(CommonResult<Object> result, Call call, Response response) {
                getIsLoading().postValue(false);
                // A failed close is only shown as a toast. The session still ends locally.
                if (!"200".equals(result.getCode())) {
                    ToastUtil.showToast(result.getMsg());
                }
                getIsPushing().postValue(isFinish ? null : false);
            }

            @Override
            public void onError(Call call, Response response, Exception e, String message) {
                super.onError(call, response, e, message);
                getIsLoading().postValue(false);
                ToastUtil.showToast(message);
                getIsPushing().postValue(isFinish ? null : false);
            }
        });
    }

    /**
     * One poll of live statistics for the current room, called on each interval tick.
     */
    private void getRealData() {

        // The previous value is cleared before each request, so observers see null between polls,
        // and after a failed poll it stays null.
        getRealDataBean().postValue(null);
        RealDataEntity entity = new RealDataEntity();
        entity.setUserCode(enterInfoBean.getUserCode());
        entity.setRoomId(getCreateLiveRoomBean().getValue().getRoomId());
        OkHttpManager.getInstance().httpCall(entity, new JsonCallBack<CommonResult<RealDataBean>>(this) {
            @Override
            public void onSuccess(CommonResult<RealDataBean> result, Call call, Response response) {
                if ("200".equals(result.getCode())) {
                    getRealDataBean().postValue(result.getData());
                    if (result.getData() != null) {
                        if (result.getData().getDyRank() != null && result.getData().getDyRank().size() > 0) {
                            dyRankBeanList = result.getData().getDyRank();
                            // subList returns a view of the server's list, not a copy. For
                            // example, 8 entries become a view of indices 0 to 4.
                            if (dyRankBeanList.size() > 5) {
                                dyRankBeanList = dyRankBeanList.subList(0, 5);
                            }
                            Random random = new Random();
                            for (RealDataBean.RankBean bean : dyRankBeanList) {
                                bean.getUser().setGender(random.nextInt(2));
                            }
                        }
                        // Trimmed to five like the DOUYIN list. Unlike that list, its entries are
                        // left unchanged.
                        if (result.getData().getKsRank() != null && result.getData().getKsRank().size() > 0) {
                            ksRankBeanList = result.getData().getKsRank();
                            if (ksRankBeanList.size() > 5) {
                                ksRankBeanList = ksRankBeanList.subList(0, 5);
                            }
                        }
                    }
                } else {
                    ToastUtil.showToast(result.getMsg());
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e, String message) {
                super.onError(call, response, e, message);
                ToastUtil.showToast(message);
            }
        });
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }

    public EnterInfoBean getEnterInfoBean() {
        return enterInfoBean;
    }

    public void setEnterInfoBean(EnterInfoBean enterInfoBean) {
        this.enterInfoBean = enterInfoBean;
    }

    public MutableLiveData<Boolean> getIsPushing() {
        return isPushing;
    }

    public MutableLiveData<Boolean> getIsStartLiveLoading() {
        return isStartLiveLoading;
    }

    public MutableLiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public MutableLiveData<CreateLiveRoomBean> getCreateLiveRoomBean() {
        return createLiveRoomBean;
    }

    /**
     * Callers can use these setters to reset the push flags before a new start, since this class
     * only ever sets them true.
     */
    public boolean getDyPushResult() {
        return dyPushResult;
    }

    public void setDyPushResult(boolean dyPushResult) {
        this.dyPushResult = dyPushResult;
    }

    public boolean getKsPushResult() {
        return ksPushResult;
    }

    public void setKsPushResult(boolean ksPushResult) {
        this.ksPushResult = ksPushResult;
    }

    public MutableLiveData<RealDataBean> getRealDataBean() {
        return realDataBean;
    }

    public MutableLiveData<Integer> getErrorFinish() {
        return errorFinish;
    }

    public List<RealDataBean.RankBean> getDyRankBeanList() {
        return dyRankBeanList;
    }

    public List<RealDataBean.RankBean> getKsRankBeanList() {
        return ksRankBeanList;
    }

    /**
     * Stops polling and a pending open retry when the ViewModel is destroyed, so no tick outlives
     * the screen.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        retryHandler.removeCallbacksAndMessages(null);
        if (realDataDisposable != null) {
            realDataDisposable.dispose();
            realDataDisposable = null;
        }
    }
}
