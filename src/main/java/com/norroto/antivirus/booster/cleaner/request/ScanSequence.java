/*
 * Runs a list of scan steps one after another and tracks overall progress as a percentage. After
 * construction, init() must be called to build the steps and their percentage shares; for type 16,
 * setSingleAppInfo must come first. checkValid() refuses to start while the list is empty. run()
 * starts only the first step, each later step starts on a further runNextAction() call, and
 * getPercentage() adds up the shares of the steps started so far.
 */
package com.norroto.antivirus.booster.cleaner.request;

import android.widget.Toast;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.util.NetworkUtil;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ScanSequence extends BaseTask {
    private List<ScanTask> actions;
    private int index;
    private int scanType;

    private ScanTask.ScanTaskListener listener;

    private List<Integer> percentages = new ArrayList<Integer>();
    private String singleAppInfo;

    public void setSingleAppInfo(String singleAppInfo) {
        this.singleAppInfo = singleAppInfo;
    }

    public ScanSequence(ScanTask.ScanTaskListener l, int type) {
        actions = new ArrayList<ScanTask>();
        index = 0;
        listener = l;
        scanType = type;
    }

    public void init() {
        addActionsForType(scanType);
    }

    @Override
    protected boolean checkValid() {
        boolean isValid = true;
        // Type 16 also needs singleAppInfo, since its only step is built from it.
        if (16 == scanType) {
            if (StringUtil.isEmpty(singleAppInfo) || actions.size() <= 0) {
                isValid = false;
            }
        } else if (actions.size() <= 0) {
            isValid = false;
        }
        return isValid;
    }

    // scan type: 1 network only, 4 / 32 passed on to the virus scan, 8 spite apps, 16 single app, else full scan (network, spite apps, virus)
    private void addActionsForType(int type) {
        switch (type) {
            case 8:
                actions.add(new SpyAppScanTask(listener, false));
                break;
            case 16:
                actions.add(new SingleAppScanAction(listener, singleAppInfo));
                break;
            case 1:
                // Network steps are added only when a connection exists, so type 1 with no
                // connection gets an empty list and checkValid() refuses it; the Wi-Fi encryption
                // step needs a Wi-Fi connection in particular.
                if (NetworkUtil.isConnected(ApplicationEx.getInstance())) {
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_DNS_SAFE, listener));
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_SSL_SAFE, listener));
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_ARP_SAFE, listener));
                }
                if (NetworkUtil.isConnectedWifi(ApplicationEx.getInstance())) {
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_WIFI_ENCRYPT, listener));
                }
                break;
            case 4:
            case 32:
                actions.add(new VirusScanAction(listener, type));
                break;
            default:
                if (NetworkUtil.isConnected(ApplicationEx.getInstance())) {
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_DNS_SAFE, listener));
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_SSL_SAFE, listener));
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_ARP_SAFE, listener));
                }
                if (NetworkUtil.isConnectedWifi(ApplicationEx.getInstance())) {
                    actions.add(new NetworkSafetyScanAction(ScanTask.ScanTaskType.ACTION_WIFI_ENCRYPT, listener));
                }
                actions.add(new SpyAppScanTask(listener, false));
                actions.add(new VirusScanAction(listener, 36));
                break;
        }
        // Every type except 1 shows the long local_scan_tips toast when there is no connection.
        if (1 != type && !NetworkUtil.isConnected(ApplicationEx.getInstance())) {
            ToastUtil.showToast(R.string.local_scan_tips, Toast.LENGTH_LONG);
        }
        // Shares are appended, not replaced, so init() must run only once to keep the shares in
        // step with actions.
        randomActionPercentage();
    }

    /**
     * Stops callbacks to the listener from every step and from this sequence; steps already
     * running are not stopped.
     */
    public void cancel() {
        for (ScanTask scanTask : actions) {
            scanTask.setCallback(null);
        }
        listener = null;
    }

    @Override
    public void run() {
        index = 0;
        runNextAction();
    }

    public void randomActionPercentage() {
        if (actions.size() >= 2) {
            // The last step gets a random share from 30 to 39 percent.
            int lastActionPer = (int) Math.floor(30 + Math.random() * 10);
            // The rest is split evenly, and the remainder from integer division goes to the
            // second-to-last step: with 6 steps and a last share of 33, middlePer is 67 / 5 = 13,
            // four steps get 13, the fifth gets 100 - 33 - 52 = 15, and the total is 100.
            int middlePer = (100 - lastActionPer) / (actions.size() - 1);
            for (int i = 0; i < actions.size() - 2; i++) {
                percentages.add(middlePer);
            }
            percentages.add(100 - lastActionPer - middlePer * (actions.size() - 2));
            percentages.add(lastActionPer);
        } else {
            // A single step, or an empty list, gets the whole 100.
            percentages.add(100);
        }
    }

    public void runNextAction() {
        if (index <= actions.size() - 1) {
            actions.get(index).start();
            // index counts the steps started, so it goes up after start(); getPercentage() and
            // isLastAction() read it as that count.
            index++;
            Logger.debug("mIndex", index + "");
        }
    }

    public int getPercentage() {
        int per = 0;
        // A step's share counts as soon as the step has started: with shares 33, 34 and 33, the
        // second start gives 67.
        for (int i = 0; i < index; i++) {
            per += percentages.get(i);
        }
        return per;
    }

    public boolean isLastAction() {
        // True once the final step has been started, not once it has finished.
        return index == actions.size();
    }

}
