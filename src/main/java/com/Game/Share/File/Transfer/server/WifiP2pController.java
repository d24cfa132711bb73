/*
 * Makes this device the owner of a Wi-Fi Direct group and advertises it. handleIntent routes open
 * and close actions, and openWifiP2p turns Wi-Fi on or drops its current connection. recreateGroup
 * then removes any old group and calls createGroup. requestGroupInfo reads the group's name and
 * passphrase, broadcasts them locally and registers a DNS-SD service carrying them. Receivers
 * registered in start report Wi-Fi or P2P being switched off as error code 11. Listeners and
 * handlers run on the main looper and share the groupActive flag and retry counters; destroy
 * undoes what start registered.
 */
package com.Game.Share.File.Transfer.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiverInfo;
import com.Game.Share.File.Transfer.wifi.connection.WifiUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.transfer.PrefsHelper;
import app.transfer.WifiHelper;

public class WifiP2pController extends ServerController {
    public String logTag = "ljfwojef";
    public final WifiP2pManager p2pManager;
    public final WifiP2pManager.Channel p2pChannel;
    private BroadcastReceiver p2pReceiver;
    private BroadcastReceiver wifiStateReceiver;
    /**
     * True only once requestGroupInfo has received a group. It is cleared by recreateGroup,
     * closeWifiP2p, destroy, and P2P being reported disabled; createGroup does nothing while it is
     * set.
     */
    public boolean groupActive;
    /**
     * Set when openWifiP2p asks for Wi-Fi to be turned on, so the Wi-Fi state receiver creates the
     * group once Wi-Fi reports enabled, then clears it.
     */
    public boolean wifiOpenPending;
    public Handler wifiRetryHandler;
    public WifiP2pGroup group;
    /**
     * Counts null group-info answers; at 15 the polling stops and the count resets.
     */
    public int groupRetryCount;
    /**
     * Posts the one-second delayed group-info queries; it is cleared before each new post so only
     * one query waits.
     */
    public Handler groupHandler = new Handler(Looper.getMainLooper());
    public Handler createHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts createGroup retries; after 10 a failure broadcast is sent and it returns to 0.
     */
    public int createRetryCount;
    public WifiManager wifiManager;

    public WifiP2pController(Service service) {
        super(service);
        p2pManager = (WifiP2pManager) service.getApplicationContext()
                .getSystemService(Context.WIFI_P2P_SERVICE);
        wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        p2pChannel = p2pManager.initialize(service.getApplicationContext(),
                Looper.getMainLooper(), null);
        // A random UUID string is always 36 characters, so the name becomes its first 8
        // upper-cased: 3f2a9c1e-... gives 3F2A9C1E.
        String deviceName = UUID.randomUUID().toString();
        if (deviceName.length() >= 8) {
            deviceName = deviceName.substring(0, 8);
        }
        renameDevice(deviceName.toUpperCase());
    }

    /**
     * Calls WifiP2pManager's non-public setDeviceName through reflection. If the method is missing
     * or the call throws, the stack trace is printed and the device keeps its current name.
     */
    private void renameDevice(final String name) {
        try {
            Method setDeviceName = p2pManager.getClass().getDeclaredMethod("setDeviceName",
                    WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
            setDeviceName.setAccessible(true);
            setDeviceName.invoke(p2pManager, p2pChannel, name, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.i(logTag, "onSuccess: rename success");
                }

                @Override
                public void onFailure(int reason) {
                    Log.i(logTag, "onSuccess: rename failed" + reason);
                }
            });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers two receivers on the service: one for P2P state, peer, connection and this-device
     * changes, one for Wi-Fi state changes.
     */
    @Override
    public void start() {
        p2pReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onP2pBroadcast(intent);
            }
        };
        IntentFilter p2pFilter = new IntentFilter();
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        service.registerReceiver(p2pReceiver, p2pFilter);
        // Read once here; a later Wi-Fi disabled event reports a failure only if Wi-Fi was on when
        // start ran.
        boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // A missing extra yields 0, which matches neither branch below.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    Log.i(logTag, "wifi state: " + state);
                    if (state == WifiManager.WIFI_STATE_ENABLED) {
                        if (wifiOpenPending) {
                            recreateGroup();
                            wifiOpenPending = false;
                        }
                    } else if (state == WifiManager.WIFI_STATE_DISABLED && wifiEnabled) {
                        // Sent to local listeners as transfer.p2p.status.failed with error code
                        // 11, the same code used for P2P being disabled and for group creation
                        // giving up.
                        LocalBroadcastManager.getInstance(context.getApplicationContext())
                                .sendBroadcast(new Intent("transfer.p2p.status.failed")
                                        .putExtra("extra_err_code", 11));
                    }
                }
            }
        };
        service.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Connection changes are only logged, with the group owner address when connected. P2P being
     * disabled counts as a failure only while a group is active. Clearing groupActive first makes
     * the broadcast go out once per active group.
     */
    public void onP2pBroadcast(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {
                    p2pManager.requestConnectionInfo(p2pChannel,
                            new WifiP2pManager.ConnectionInfoListener() {
                                @Override
                                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                                    if (info != null && info.groupOwnerAddress != null) {
                                        Log.i("djsfpwepofk",
                                                "connect: " + info.groupOwnerAddress.getHostAddress() + "  " + info.isGroupOwner);
                                    }
                                }
                            });
                } else {
                    Log.i("djsfpwepofk", "disconnect: ");
                }
                break;
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0);
                if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED && groupActive) {
                    groupActive = false;
                    LocalBroadcastManager.getInstance(service.getApplicationContext())
                            .sendBroadcast(new Intent("transfer.p2p.status.failed")
                                    .putExtra("extra_err_code", 11));
                }
                break;
            default:
                break;
        }
    }

    /**
     * With Wi-Fi off, turns it on and leaves group creation to the Wi-Fi state receiver via
     * wifiOpenPending. With Wi-Fi already on, drops any current Wi-Fi connection and recreates the
     * group straight away.
     */
    public void openWifiP2p() {
        Log.i(logTag, "start: called");
        if (!wifiManager.isWifiEnabled()) {
            Log.i(logTag, "start: wifi close");
            wifiOpenPending = true;
            boolean ok = wifiManager.setWifiEnabled(true);
            // A refused enable request is retried on a timer; wifiOpenPending stays set, so the
            // group is still made when Wi-Fi comes up.
            if (!ok)
                scheduleWifiRetry();
            Log.i(logTag, "start: wifi open result: " + ok);
        } else {
            if (WifiUtils.getConnectionInfo2() != null) {
                // drop the current Wi-Fi connection before creating the group
                WifiHelper.getInstance().getWifiManager().disconnect();
            }
            recreateGroup();
            Log.i(logTag, "start: wifi on");
        }
    }

    /**
     * Retries setWifiEnabled every 2000 ms until it returns true; destroy cancels the pending
     * retry through this field.
     */
    private void scheduleWifiRetry() {
        wifiRetryHandler = new Handler(Looper.getMainLooper());
        wifiRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiRetryHandler.removeCallbacksAndMessages(null);
                boolean ok = wifiManager.setWifiEnabled(true);
                Log.i(logTag, "run: delay open result: " + ok);
                if (!ok) {
                    wifiRetryHandler.postDelayed(this, 2000);
                }
            }
        }, 2000);
    }

    /**
     * groupActive is cleared first so createGroup does not skip. The old group is removed, and
     * creation follows whether removal succeeded or failed.
     */
    public void recreateGroup() {
        Log.i(logTag, "try create: ");
        groupActive = false;
        p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(logTag, "group remove onSuccess: ");
                createGroup();
            }

            @Override
            public void onFailure(int reason) {
                Log.i(logTag, "remove group onFailure: " + reason);
                createGroup();
            }
        });
    }

    /**
     * Cancels any queued query and posts one requestGroupInfo call a second later, so at most one
     * query is waiting.
     */
    public void scheduleGroupInfoQuery() {
        groupHandler.removeCallbacksAndMessages(null);
        groupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                groupHandler.removeCallbacksAndMessages(null);
                requestGroupInfo();
            }
        }, 1000);
    }

    /**
     * Stops pending queries and zeroes the count; used both after success and after giving up.
     */
    public void resetGroupRetry() {
        groupHandler.removeCallbacksAndMessages(null);
        groupRetryCount = 0;
    }

    /**
     * Polls until the framework reports a group. A non-null group sets groupActive, broadcasts its
     * network name and passphrase as transfer.p2p.status.opened and advertises them. A null answer
     * schedules another query a second later. The count climbs from 0 to 15 over 15 retries, so
     * the 16th null answer ends polling with no failure broadcast.
     */
    public void requestGroupInfo() {
        p2pManager.requestGroupInfo(p2pChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup groupInfo) {
                if (groupInfo != null) {
                    groupActive = true;
                    group = groupInfo;
                    resetGroupRetry();
                    ReceiverInfo receiverInfo = new ReceiverInfo();
                    receiverInfo.name = groupInfo.getNetworkName();
                    receiverInfo.password = groupInfo.getPassphrase();
                    LocalBroadcastManager.getInstance(service.getApplicationContext())
                            .sendBroadcast(new Intent("transfer.p2p.status.opened")
                                    .putExtra("extra_receiver_info", receiverInfo));
                    registerService(groupInfo);
                } else {
                    if (groupRetryCount >= 15) {
                        resetGroupRetry();
                        return;
                    }
                    scheduleGroupInfoQuery();
                    groupRetryCount++;
                }
            }
        });
    }

    /**
     * Publishes a DNS-SD record of type _server._tcp carrying the group name, passphrase,
     * user_name preference (falling back to the device model) and profile number. Service
     * discovery is started whether adding the record succeeded or failed.
     */
    public void registerService(WifiP2pGroup group) {
        Map<String, String> record = new HashMap<>();
        record.put("network_name", group.getNetworkName());
        record.put("pass", group.getPassphrase());
        record.put("user_name", PrefsHelper.getString("user_name", Build.MODEL));
        record.put("icon", PrefsHelper.getInt("profile", 0) + "");
        WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("server_group", "_server._tcp", record);
        p2pManager.addLocalService(p2pChannel, serviceInfo,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(logTag, "add service success: ");
                        p2pManager.discoverServices(p2pChannel, null);
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.i(logTag, "add service failed: " + reason);
                        p2pManager.discoverServices(p2pChannel, null);
                    }
                });
    }

    /**
     * Skips all work while a group is active. On success it starts polling for group info; on
     * failure it retries a second later. After the first attempt, ten retries run with counts 0 to
     * 9. The next failure, seen with the count at 10, broadcasts error code 11 and resets the
     * count.
     */
    public void createGroup() {
        if (groupActive) {
            return;
        }
        p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(logTag, "create onSuccess: ");
                requestGroupInfo();
            }

            @Override
            public void onFailure(final int reason) {
                Log.i(logTag, "create onFailure:" + reason);
                createHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createHandler.removeCallbacksAndMessages(null);
                        if (createRetryCount >= 10) {
                            LocalBroadcastManager.getInstance(service.getApplicationContext())
                                    .sendBroadcast(new Intent("transfer.p2p.status.failed")
                                            .putExtra("extra_err_code", 11));
                            createRetryCount = 0;
                            return;
                        }
                        createGroup();
                        createRetryCount++;
                        Log.i(logTag, "create onFailure: retry " + createRetryCount);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Clears groupActive and asks the framework to remove the group, only logging the result. If a
     * group was ever received, its persistent record is deleted as well.
     */
    public void closeWifiP2p() {
        groupActive = false;
        p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.i(logTag, "Remove group success.");
            }

            @Override
            public void onFailure(int reason) {
                Log.i(logTag, "Failed to remove group." + reason);
            }
        });
        // 删除群组
        if (group != null) {
            deletePersistentGroup(p2pManager, p2pChannel, group);
        }

    }

    /**
     * deletePersistentGroup and WifiP2pGroup.getNetworkId are both reached by reflection, and any
     * exception, including a missing method, is logged and swallowed.
     */
    private void deletePersistentGroup(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pGroup group) {
        try {
            Method deletePersistentGroup = WifiP2pManager.class
                    .getMethod("deletePersistentGroup",
                            new Class[]{WifiP2pManager.Channel.class, Integer.class, WifiP2pManager.ActionListener.class});
            Method getNetworkId = WifiP2pGroup.class.getMethod("getNetworkId");
            Integer networkId = (Integer) getNetworkId.invoke(group);
            deletePersistentGroup.invoke(manager, channel, networkId, null);
        } catch (Exception e) {
            Log.i(logTag, "Failed to delete persistent group.");
        }
    }

    /**
     * Clears groupActive, unregisters the receivers, removes advertised local services and cancels
     * pending Wi-Fi enable and createGroup retries before closing the group.
     */
    @Override
    public void destroy() {
        groupActive = false;
        if (p2pReceiver != null) {
            service.unregisterReceiver(p2pReceiver);
            p2pReceiver = null;
        }
        if (wifiStateReceiver != null) {
            service.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        p2pManager.clearLocalServices(p2pChannel, null);
        if (wifiRetryHandler != null) {
            wifiRetryHandler.removeCallbacksAndMessages(null);
        }
        if (createHandler != null) {
            createHandler.removeCallbacksAndMessages(null);
        }
        createRetryCount = 0;
        closeWifiP2p();
    }

    /**
     * Only transfer.p2p.open and transfer.p2p.close do anything; a null intent or action, or any
     * other action, is ignored.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (action.equals("transfer.p2p.open")) {
            openWifiP2p();
        } else if (action.equals("transfer.p2p.close")) {
            closeWifiP2p();
        }
    }
}
