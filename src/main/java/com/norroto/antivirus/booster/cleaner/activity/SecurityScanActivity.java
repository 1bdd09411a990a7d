/*
 * Runs a staged security scan, shows its progress, then hands the outcome to a result screen.
 * onCreate picks the layout, starts loading an interstitial ad, prepares the looping scan sound
 * and sets up the views, and startScan follows 500 ms later. startScan builds a ScanSequence whose
 * listener callbacks store each ScanResult in scanItems, refresh the list and retarget a repeating
 * ticker that counts the shown percentage up. After the last action, showResult either opens the
 * problem screen at once or plays a fade and accept animation and then opens the ad result screen.
 * The flags foundProblem, finishAllowed and resultLaunched tie these steps to back press and
 * onFinish.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.request.ScanSequence;
import com.norroto.antivirus.booster.cleaner.request.ScanTask;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActivity extends LocaleBaseActivity {

    /**
     * Speaker icon in the audio layout, swapped by loadAudio and onClickAudio to match the
     * "audio_virus" preference.
     */
    public ImageView mMuteAudio;
    private int scanType;
    /**
     * One entry per action type, so later callbacks for the same action replace its row instead of
     * adding one. SparseArray keeps keys sorted, so both the list rows and the result list follow
     * ascending type keys, not arrival order.
     */
    private SparseArray<ScanResult> scanItems = new SparseArray<>();
    private ScanItemAdapter adapter;

    private ListView listView;
    /**
     * Sticky: once a finished or failed action is judged unsafe, later safe actions do not clear
     * it. It picks the warning icon and text and is passed on as "network_not_safe".
     */
    private boolean foundProblem;
    /**
     * The percentage currently shown, raised only by progressTicker and reset to 0 by startScan.
     */
    private int progressValue = 0;

    private ScanSequence scanController;
    private TextView percentText;
    private TextView percentSuffixText;
    /**
     * The point where the counter may stop early during the last action; it is raised to 100 only
     * when that action finishes.
     */
    private int targetPercent = 0;

    private int blueColor = ResourceUtil.getColor(R.color.color_4A90E2);
    private int orangeColor = ResourceUtil.getColor(R.color.color_F5A623);
    private Animation rotateAnimation;
    /**
     * Cleared while the accept animation runs so that onFinish shows the ad and stops audio but
     * neither cancels the scan nor closes the screen; set again when the animation ends.
     */
    private boolean finishAllowed = true;
    /**
     * Once set, onFinish no longer opens the back destination, because a result screen is taking
     * over.
     */
    private boolean resultLaunched;
    public MediaPlayer scanSound;
    /**
     * Counts down once per ticker run; the ticker stops itself on the run that takes it below
     * zero.
     */
    private int pendingTicks;

    public InterstitialAd mInterstitialAd;

    /**
     * Loading starts here, but showInterstitialAd only shows the ad once isLoaded reports true, so
     * an early back press shows nothing.
     */
    public void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void onClickAudio(View view) {
        // The preference is flipped on each tap and the speaker icon swapped to match.
        // Without a player (none could be made, or it is released) only the setting and icon change.
        if (Prefs.getBoolean("audio_virus", true)) {
            if (scanSound != null) {
                scanSound.pause();
            }
            Prefs.setBoolean("audio_virus", false);
            mMuteAudio.setImageResource(R.drawable.on_speaker);
        } else {
            if (scanSound != null) {
                scanSound.start();
            }
            Prefs.setBoolean("audio_virus", true);
            mMuteAudio.setImageResource(R.drawable.off_speaker);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turkish gets its own layout; both must hold every view id used below.
        setContentView(LanguageManager.get().getLanguage().equals("tr") ?
                R.layout.activity_security_scan_tr : R.layout.activity_security_scan);
        initInterstitialAd();
        loadAudio();
        initViews();
        // startScan is delayed, and skipped if the screen is already closing by then.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    startScan();
                }
            }
        });
    }

    public void stopAudio() {
        // This can run more than once, from a back press and from launchResultActivity. The player
        // is dropped once released (or was never made), so a later call does nothing.
        if (scanSound == null) {
            return;
        }
        try {
            scanSound.stop();
            scanSound.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        scanSound = null;
    }

    /**
     * The ad and the audio stop come before the finishAllowed check, so a back press during the
     * accept animation still shows the ad and silences the scan even though the screen stays open.
     */
    public void onFinish() {

        showInterstitialAd();
        stopAudio();

        if (!finishAllowed) {
            return;
        }

        if (scanController != null) {
            scanController.cancel();
        }

        // The back destination is opened only when no result screen was launched, MainActivity is
        // not active and shouldBackToMain allows it, so the user does not land on nothing or on a
        // duplicate main screen.
        if (!resultLaunched && !MainActivity.isActive && shouldBackToMain()) {
            Intent destIntent = HotDotHelper.getBackDestIntent(this);
            startActivity(destIntent);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed without back or a result (e.g. recreated) releases its looping sound too.
        stopAudio();
    }

    public void showInterstitialAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void loadAudio() {
        findViewById(R.id.layout_audio).setVisibility(View.VISIBLE);
        mMuteAudio = findViewById(R.id.audio_icon);
        scanSound = MediaPlayer.create(SecurityScanActivity.this, R.raw.virusscan);
        // create returns null when the sound cannot be played; the scan then runs silent.
        if (scanSound != null) {
            scanSound.setLooping(true);
        }
        // Audio is on by default. When muted, the looping player is created but never started,
        // and the layout's muted icon stays.
        if (Prefs.getBoolean("audio_virus", true)) {
            mMuteAudio.setImageResource(R.drawable.off_speaker);
            if (scanSound != null) {
                scanSound.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The feature exit event carries true here and false when a result is shown.
        EventBus.getDefault().post(new FeatureExitEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE,
                                                         0)));
        onFinish();
    }

    private void initViews() {
        // 1 is a Wi-Fi scan, 4 and 16 are virus scans, 32 is a malware scan, and any other value,
        // 0 included, is the general security scan. 16 also reads a single package name in
        // startScan.
        scanType = getIntent().getIntExtra("scan_type", 0);
        percentText = findViewById(R.id.tvPercent);
        percentSuffixText = findViewById(R.id.tvPercent2);
        percentText.setText(NumberFormatUtil.formatLocaleInteger(0));
        percentSuffixText.setText("%");

        listView = findViewById(R.id.lv_scan_process);
        adapter = new ScanItemAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The cover image is shown only while the first visible row is scrolled partly off
                // the top, and hidden when the list is empty or sits at its start.
                if (absListView.getChildCount() == 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                } else if (absListView.getChildAt(0).getTop() != 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                }
            }
        });
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.infinity_rotate_animation);
        findViewById(R.id.iv_security_scanning).startAnimation(rotateAnimation);
        // The title follows scanType: 1 Wi-Fi, 4 and 16 virus, 32 malware, anything else security.
        setPageTitle(1 == scanType ? R.string.page_wifi_scan :
                4 == scanType ? R.string.page_virus_scan :
                        32 == scanType ? R.string.page_malware_scan : 16 == scanType ? R.string.page_virus_scan : R.string
                                .page_security_scan);
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{R.id.tvPercent, R.id.tvPercent2,
                R.id.tv_secure});
    }

    // Raises the shown percentage by one per tick until the pending ticks run out.
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first, so N pending ticks give N increments and the run after
            // them removes the ticker. For example, 3 pending ticks give runs at 2, 1 and 0 that
            // each add one, and a fourth run at -1 that stops.
            pendingTicks--;
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The counter and views are touched only on the UI thread, in the posted
                    // runnable.
                    if (pendingTicks < 0) {
                        TaskScheduler.removeScheduledTask(progressTicker);
                    } else {
                        progressValue++;
                        boolean isLastAction = scanController.isLastAction();
                        // Both sides are evaluated. Outside the last action the ticker never stops
                        // here and runs only until its ticks are used up; during the last action
                        // it halts at the 90 to 98 target until onScanActionFinish raises the
                        // target to 100.
                        if (progressValue == targetPercent & isLastAction) {
                            progressValue = targetPercent;
                            TaskScheduler.removeScheduledTask(progressTicker);
                        }
                        percentText.setText("" + NumberFormatUtil.formatLocaleInteger(progressValue));
                        percentSuffixText.setText("%");
                    }
                }
            });

        }
    };

    public void startScan() {
        // Math.random() is in [0, 1), so the product is in [0, 9) and the cast truncates it,
        // giving a target from 90 to 98 inclusive.
        targetPercent = (int) (90 + Math.random() * 9);
        // A running sequence is cancelled first, so a restarted scan cannot deliver callbacks into
        // the cleared list.
        if (scanController != null) {
            scanController.cancel();
        }
        progressValue = 0;
        scanItems.clear();
        adapter.notifyDataSetChanged();
        scanController = new ScanSequence(new ScanTask.ScanTaskListener() {

            @Override
            public void onScanActionStart(final ScanResult scanResult) {
                // The newest row is scrolled into view. With keys sorted, the last position is the
                // highest type key, which need not be the action just started.
                scanItems.put(scanResult.actionType.getType(), scanResult);
                adapter.notifyDataSetChanged();
                listView.smoothScrollToPosition(scanItems.size() - 1);

                // The ticks still needed to reach this action's percentage are spread over its
                // minDuration. For example, 40% target, 25% shown and a minDuration of 3000 gives 15
                // ticks of 200 ms each. The zero check avoids dividing by zero.
                pendingTicks = scanController.getPercentage() - progressValue;
                if (pendingTicks != 0) {
                    updatePercentage(scanResult.minDuration / pendingTicks);
                }
            }

            @Override
            public void onScanActionUpdated(ScanResult scanResult) {
                scanItems.put(scanResult.actionType.getType(), scanResult);
                // More than three rows means the list can scroll, so the top cover is shown
                // without waiting for a scroll event.
                if (scanItems.size() > 3) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onScanActionFinish(final ScanResult scanResult) {
                scanItems.put(scanResult.actionType.getType(), scanResult);
                adapter.notifyDataSetChanged();
                // The verdict and the move to the next action are posted to the UI thread.
                // runNextAction follows the check for the last action, so the next action starts
                // only after this one's verdict is recorded.
                TaskScheduler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (!foundProblem) {
                            foundProblem = !isActionSafe(scanResult);
                        }
                        if (scanController.isLastAction()) {
                            // On the last action the remaining percent is run off in about one
                            // second, past the target it held at while scanning. For example, 80%
                            // shown gives 20 ticks of 50 ms. The 1200 ms delay before showResult
                            // leaves room for the count to reach 100. The minimum of 1 keeps the
                            // division defined.
                            targetPercent = 100;
                            pendingTicks = 100 - progressValue;
                            if (pendingTicks == 0) {
                                pendingTicks = 1;
                            }
                            updatePercentage(1000 / pendingTicks);
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {

                                @Override
                                public void run() {
                                    showResult();
                                }
                            });

                        }
                        scanController.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanResult scanResult) {
                scanItems.put(scanResult.actionType.getType(), scanResult);
                adapter.notifyDataSetChanged();
                // Unlike the finish path, the target stays at its 90 to 98 value here, and on the
                // last action showResult runs at once, without the 1200 ms wait.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {

                    @Override
                    public void run() {

                        if (!foundProblem) {
                            foundProblem = !isActionSafe(scanResult);
                        }
                        if (scanController.isLastAction()) {
                            pendingTicks = 100 - progressValue;
                            if (pendingTicks == 0) {
                                pendingTicks = 1;
                            }
                            updatePercentage(1000 / pendingTicks);
                            showResult();
                        }
                        scanController.runNextAction();
                    }
                });
            }
        }, scanType);
        // The single-app virus scan needs its package name before init.
        if (16 == scanType) {
            scanController.setSingleAppInfo(getIntent().getStringExtra("package_name"));
        }
        // init comes before start; listener callbacks begin only after start.
        scanController.init();
        scanController.start();

    }

    /**
     * Removing the ticker first keeps a single ticker running at the new rate. The first run comes
     * after no delay, so one increment shows at once. If scheduling throws, the old ticker is
     * already removed and the counter stays where it is.
     */
    public void updatePercentage(long periodMs) {
        try {
            TaskScheduler.removeScheduledTask(progressTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, periodMs, progressTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rotation is cancelled, the icon fades out in 100 ms, and only when that fade ends does
     * the result layout animation begin.
     */
    private void animateIconOut(final ArrayList<ScanResult> list) {

        ImageView infinityImage = findViewById(ImageView.class, R.id.iv_security_scanning);
        rotateAnimation.cancel();
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(infinityImage, "alpha", 1, 0);
        fadeOut.setDuration(100);
        fadeOut.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showResultLayout(list);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeOut.start();
    }

    /**
     * All six animators run together for 1500 ms: the scan view and list fade out while the accept
     * image fades and grows from 10% to full size and the result text fades in.
     */
    private void showResultLayout(final ArrayList<ScanResult> list) {
        final RelativeLayout scanLayout = findViewById(RelativeLayout.class, R.id.layout_scan_action);
        final ImageView imageAccept = findViewById(ImageView.class, R.id.iv_result_accept);
        final RelativeLayout listLayout = findViewById(RelativeLayout.class, R.id.layout_list_container);
        final LinearLayout resultAcceptLayout = findViewById(LinearLayout.class, R.id.layout_result_accept);
        final ObjectAnimator hideScanLayout = ObjectAnimator.ofFloat(scanLayout, "alpha", 1, 0);
        final ObjectAnimator hideList = ObjectAnimator.ofFloat(listLayout, "alpha", 1, 0);
        final ObjectAnimator showAcceptImage = ObjectAnimator.ofFloat(imageAccept, "alpha", 0, 1);
        final ObjectAnimator scaleAcceptX = ObjectAnimator.ofFloat(imageAccept, "scaleX", 0.1f, 1);
        final ObjectAnimator scaleAcceptY = ObjectAnimator.ofFloat(imageAccept, "scaleY", 0.1f, 1);
        final ObjectAnimator showResultLayout = ObjectAnimator.ofFloat(resultAcceptLayout, "alpha", 0, 1);
        // A failed network, root or virus check is told here instead of "secure".
        if (foundProblem) {
            imageAccept.setImageResource(R.drawable.ic_result_warn);
            findViewById(TextView.class, R.id.tv_secure).setText(R.string.network_not_safe);
        }
        final AnimatorSet resultSet = new AnimatorSet();
        resultSet.setDuration(1500);
        resultSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                launchResultActivity(false, list);
                // launchResultActivity calls onFinish only 500 ms later, by which time this flag
                // is true again, so that call does close the screen.
                finishAllowed = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        resultSet.play(hideScanLayout).with(hideList).with(showAcceptImage).with(scaleAcceptX).with(scaleAcceptY)
                .with(showResultLayout);
        resultSet.start();
    }

    /**
     * finishAllowed is cleared before the animations start, so a back press during them cannot
     * close the screen halfway through.
     */
    private void beginResultAnimation(ArrayList<ScanResult> list) {
        finishAllowed = false;
        animateIconOut(list);
    }

    /**
     * isProblem picks the problem screen, SecurityScanResultActivity; otherwise the ad result
     * screen, SecurityResultAdActivity, opens. resultLaunched is set before the 500 ms delay, so a
     * back press in that window does not also open the back destination. The delayed start is
     * skipped if the screen is already closing.
     */
    private void launchResultActivity(boolean isProblem, final ArrayList<ScanResult> list) {
        final Intent resultIntent = IntentUtil.createActivityStartIntent(this, isProblem ? SecurityScanResultActivity
                .class : SecurityResultAdActivity.class);
        String parentType = getIntent().getStringExtra("parent_type");
        resultIntent.putExtra("scan_result", list);
        resultIntent.putExtra("parent_type", parentType);
        // A Wi-Fi scan (scanType 1) reports feature 32, and every other scan type reports the
        // security scan feature.
        resultIntent.putExtra(FeatureFillView.EXTRA_FEATURE, 1 == scanType ? 32 : FeatureFillView.FEATURE_SECURITY_SCAN);
        resultIntent.putExtra("back_to_main", shouldBackToMain());
        resultIntent.putExtra("network_not_safe", foundProblem);
        resultLaunched = true;
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    startActivity(resultIntent);
                    onFinish();
                }
            }
        });
    }


    /**
     * The isFinishing check stops a result from opening after the user has already left. Every
     * scan records last_security_scan, and a Wi-Fi scan also records last_wifi_scan while every
     * other type records last_virus_scan.
     */
    public void showResult() {
        if (isFinishing()) {
            return;
        }
        final long ts = System.currentTimeMillis();
        Prefs.setLong("last_security_scan", ts);
        if (1 == scanType) {
            Prefs.setLong("last_wifi_scan", ts);
        } else {
            Prefs.setLong("last_virus_scan", ts);
        }
        // The list follows the ascending type keys of scanItems and goes to the result screen as
        // "scan_result".
        ArrayList<ScanResult> list = new ArrayList<>();
        boolean isProblem = false;
        for (int i = 0; i < scanItems.size(); i++) {
            ScanResult result = scanItems.valueAt(i);
            list.add(result);
            // Any item with a non-empty payload list sends the user straight to the problem
            // screen. Otherwise the accept animation plays first. The root check's payload is a
            // single problem, not a list.
            if (result.payload instanceof List && ((List) result.payload).size() > 0) {
                isProblem = true;
            }
        }
        if (!isProblem) {
            beginResultAnimation(list);
        } else {
            launchResultActivity(true, list);
        }
        // The false flag marks a scan that reached its result, unlike the true sent on back press.
        EventBus.getDefault().post(new FeatureExitEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE,
                0)));
        // Without a problem, launchResultActivity runs only after the animations end. Setting the
        // flag here keeps a back press during them from opening the back destination.
        resultLaunched = true;
    }

    /**
     * Reads the activity's scanItems directly, so notifyDataSetChanged after each put is what
     * makes the rows reflect it.
     */
    class ScanItemAdapter extends BaseAdapter {

        public ScanItemAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return scanItems != null ? scanItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions map to the sorted SparseArray order, so row 0 is the lowest action type
            // key.
            return scanItems.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The font is applied only when a row is first inflated, and every
            // other view is set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(SecurityScanActivity.this).inflate(R.layout
                        .layout_security_scan_item, null);
                FontUtils.setFontType((TextView) convertView.findViewById(R.id.tvDesc));
            }
            ScanResult scanResult = (ScanResult) getItem(position);
            ((TextView) ViewFinder.get(convertView, R.id.tvDesc)).setText(scanResult.label);
            // States 1 and 2 show the spinner, and 3 and 4 show a warning or safe icon chosen by
            // hasProblem. Any other state leaves a recycled row showing whatever it last held.
            if (scanResult.responseState == 1 || scanResult.responseState == 2) {
                ViewFinder.get(convertView, R.id.pb_scanning).setVisibility(View.VISIBLE);
                ViewFinder.get(convertView, R.id.iv_status).setVisibility(View.GONE);
            } else if (scanResult.responseState == 3 || scanResult.responseState == 4) {
                ViewFinder.get(convertView, R.id.pb_scanning).setVisibility(View.GONE);
                ViewFinder.get(convertView, R.id.iv_status).setBackgroundResource
                        (scanResult.hasProblem() ?
                                R.drawable.ic_result_warn : R.drawable.ic_result_safe);
                ViewFinder.get(convertView, R.id.iv_status).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }


    // Returns false when a network, root, virus or malicious app check reports a problem, or a
    // virus check failed.
    private boolean isActionSafe(ScanResult result) {
        // A Wi-Fi check answers with its own safe flag. A root check with no payload counts as
        // safe. An action type not listed is logged as an error and treated as safe.
        switch (result.actionType) {
            case ACTION_WIFI_ENCRYPT:
            case ACTION_SSL_SAFE:
            case ACTION_ARP_SAFE:
            case ACTION_DNS_SAFE:
                return result.safe;
            case ACTION_ROOT_SAFE:
                if (result.payload != null && !((SecurityProblemInfo) result.payload).isSafe) {
                    return false;
                }
                return true;
            case ACTION_VIRUS:
                // The && binds first, so a virus result is unsafe if it is marked unsafe or
                // carries a non-empty list, and a null payload with safe set passes.
                if (!result.safe || result.payload != null && ((List) result.payload).size() > 0) {
                    return false;
                }
                return true;
            case ACTION_SPITE_APP:
                if (result.payload != null && ((List) result.payload).size() > 0) {
                    return false;
                }
                return true;
            default:
                Logger.error(new Exception("unhandled Action Result" + result.actionType));
        }
        return true;
    }

}
