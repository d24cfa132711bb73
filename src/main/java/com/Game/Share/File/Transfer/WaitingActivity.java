/*
 * Runs the receiving side's waiting screen. It builds a ReceiveController for the stored transfer
 * mode (HotspotReceiver in normal mode, DirectReceiver otherwise), starts it in onCreate and opens
 * it in onPostCreate, then listens for local broadcasts. An opened state starts the Server service
 * commands, a closed state stops that service, failure codes go to receiveCallback, and
 * connect_success hands over to ReceiveActivity. The mode dialog can swap the controller while the
 * screen is open. The flags connectSuccess, modeChanged and destroyed are shared between the
 * receivers, the dialog and the teardown path.
 */
package com.Game.Share.File.Transfer;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.fragment.ActionModeHost;
import com.Game.Share.File.Transfer.fragment.QrWaitingFragment;
import com.Game.Share.File.Transfer.fragment.SavePathFragment;
import com.Game.Share.File.Transfer.fragment.connect.receive.DirectReceiver;
import com.Game.Share.File.Transfer.fragment.connect.receive.HotspotReceiver;
import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiveController;
import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiveListener;
import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiverInfo;
import com.Game.Share.File.Transfer.iap.ProUtils;
import com.Game.Share.File.Transfer.ad.AdConfig;

import app.transfer.Analytics;
import app.transfer.ApAddressHelper;
import app.transfer.AppSettingsUtil;
import app.transfer.DensityUtil;
import app.transfer.PrefsHelper;
import app.transfer.TransferModeConfig;
import app.transfer.UserInfoHolder;

import xyz.alsanex.sharesdk.sockets.Server;
import xyz.alsanex.sharesdk.sockets.UserInfo;

public class WaitingActivity extends ParentActivity{

	/**
	 * Current controller, replaced only by createConnector. Every lifecycle method calls into it
	 * without a null check, so it must be set in onCreate before any of them run.
	 */
	private ReceiveController connector;
	private ViewGroup bannerContainer;
	private TextView modeText;
	public RadioButton wifiDirectRadio, hotspotRadio;
	private BroadcastReceiver connectReceiver;

	/**
	 * Set when connect_success arrives, so releaseResources leaves the Server service and the
	 * controller's service running for the next screen.
	 */
	public boolean connectSuccess;
	/**
	 * Mode read when the mode dialog opens. After the user confirms, it is compared with the
	 * stored mode to decide whether the controller must be rebuilt.
	 */
	public int currentMode;

	/**
	 * True from a confirmed mode switch until the next receiver_closed broadcast, which then does
	 * not stop the Server service.
	 */
	public boolean modeChanged;
	private boolean wifiDirectEnabled;
	/**
	 * Lets the body of releaseResources run at most once, whether it is reached from onPause or
	 * from onDestroy.
	 */
	boolean destroyed;
	private ActionModeHost connectFragment;
    public ReceiveListener receiveCallback;

	private StateReceiver stateReceiver;

	public void setReceiveCallback(ReceiveListener callback) {
        this.receiveCallback = callback;
    }

	public void setConnectFragment(ActionModeHost connectFragment) {
		this.connectFragment = connectFragment;
	}

	/**
	 * Stops and releases any previous controller before building the one for the current mode, so
	 * two never run together. The new one is only started here; open comes later from onPostCreate
	 * or checkModeChanged.
	 */
	public void createConnector() {
		if (connector != null) {
			connector.stopService();
			connector.release();
		}

		if (TransferModeConfig.isNormalMode()) {
			connector = new HotspotReceiver(this);
		} else {
			connector = new DirectReceiver(this);
		}

		connector.start();
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the status bar transparent and lets content draw under it; the placeholder sized
		// below keeps the toolbar out from under the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();
// Clear FLAG_TRANSLUCENT_STATUS flag:
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// Add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
// Finally change the color
			window.setStatusBarColor(Color.TRANSPARENT);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		setContentView(R.layout.ae);
		// The toolbar's mode switch and its first-run guide appear only when this preference is
		// true.
		wifiDirectEnabled = PrefsHelper.getBoolean("wifi_direct_switch", false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View statusBar = findViewById(R.id.ja);
			ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
			layoutParams.height = DensityUtil.getStatusBarHeight(getResources());
			statusBar.requestLayout();
		}
        createConnector();

		tipView = findViewById(R.id.mk);
		// Posted so it runs after layout, when the measured height is known. Shifting the tip down
		// by its own height starts it hidden, which is the position hideTipView and showTipView
		// animate to and from.
		tipView.post(new Runnable() {
			@Override
			public void run() {
				tipView.setTranslationY(tipView.getMeasuredHeight());
			}
		});
		findViewById(R.id.p5).setOnClickListener(new GuideClickListener());
		setupToolbar();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.ex, new QrWaitingFragment(), "wait_frag")
				.commitAllowingStateLoss();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.nc, new SavePathFragment(), "storage")
				.commitAllowingStateLoss();


		// Both receivers are registered here and unregistered together in releaseResources.
		registerConnectReceiver();

        registerStateReceiver();


        Analytics.logEvent("ScreenView", "ReceiveView_HotspotSet");

        // Analytics splits receive sessions at Android 8 and records the connection type in use
        // when the screen opens.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			Analytics.logEvent("ConnectAndroidSyS", "Receive_8+");
		} else {
			Analytics.logEvent("ConnectAndroidSyS", "Receive_8-");
		}

		if (TransferModeConfig.isNormalMode()) {
			Analytics.logEvent("Connect_Type", "Hotspot");
		} else {
			Analytics.logEvent("Connect_Type", "WiFi-Direct");
		}
	}

	private void registerConnectReceiver() {
		connectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// connectSuccess is set before finish(), so it is already true when the pause and
				// destroy callbacks that follow run releaseResources; otherwise the Server service
				// would be stopped.
				if ("connect_success".equals(intent.getAction())) {
					startActivity(new Intent(WaitingActivity.this, ReceiveActivity.class));
					connectSuccess = true;
					finish();
				} else if ("get_user_info".equals(intent.getAction())) {
					// Only stores the peer's user info in the shared holder; the screen stays as
					// it is.
					UserInfo userInfo = intent.getParcelableExtra("info");
					UserInfoHolder.getInstance().setUserInfo(userInfo);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter("connect_success");
		intentFilter.addAction("get_user_info");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectReceiver, intentFilter);
	}

	private void registerStateReceiver() {
        stateReceiver = new StateReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stateReceiver, createStateFilter());
    }

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the controller has already been created and started by
		// createConnector.
		refreshConnector();
	}

	public void refreshConnector() {
		connector.open();
	}

	public boolean isModeChanged() {
		return modeChanged;
	}

	@Override
	public void onResume() {
		super.onResume();
		connector.pause();
		if(AdConfig.getInstance().isAdEnabled("Banner") && !ProUtils.isPro()) {
			if (bannerContainer == null) {
				bannerContainer = findViewById(R.id.b1);
			}
		}
		
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.on);
		// Custom toolbar item, 23dp tall with a 10dp right margin. It shows the current mode's
		// label and opens the mode dialog.
		final View rightView = LayoutInflater.from(this).inflate(R.layout.bs, null, false);
		Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				DensityUtil.dpToPx(this, 23));
		lp.rightMargin = DensityUtil.dpToPx(this, 10);
		lp.gravity = Gravity.RIGHT;
		
		toolbar.addView(rightView, lp);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModeDialog();
			}
		});
		modeText = rightView.findViewById(R.id.i3);
		updateModeText();
		if (!wifiDirectEnabled) {
            rightView.setVisibility(View.GONE);
        }
        setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.c1);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
        // The guide shows only once, on the first visit with the mode switch visible. The flag is
        // cleared first, and the tip is posted so the item has been laid out and its on-screen
        // rect is real.
        if (wifiDirectEnabled && PrefsHelper.getBoolean("p2p_new", true)) {
            PrefsHelper.putBoolean("p2p_new", false);
            rightView.post(new Runnable() {
                @Override
                public void run() {
                    rightView.removeCallbacks(this);
                    showGuideTip(rightView);
                }
            });
        }
    }

	private View guideView;
	/**
	 * Adds a guide overlay to the window's decor view and sets its oh child's top margin to the
	 * toolbar item's top on screen. Tapping the overlay removes it, and so does a back press.
	 */
	public void showGuideTip(View rightView) {
		if(!isActive()) return;
		Rect rect = new Rect();
		rightView.getGlobalVisibleRect(rect);
		guideView = LayoutInflater.from(this).inflate(R.layout.e9, null, false);
		TextView modeText = guideView.findViewById(R.id.i3);
		modeText.setText(TransferModeConfig.isNormalMode() ? R.string.di : R.string.je);
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewParent parent = v.getParent();
				if (parent != null) {
					ViewGroup group = (ViewGroup) parent;
					group.removeView(v);
				}
			}
		});
		View guideleft = guideView.findViewById(R.id.oh);
		((ViewGroup)getWindow().getDecorView()).addView(guideView);
		((ViewGroup.MarginLayoutParams)guideleft.getLayoutParams()).topMargin = rect.top;
		guideleft.requestLayout();
	}

	/**
	 * Dialog views exist only after show(), so the radios are looked up afterwards. currentMode is
	 * captured then: mode 1 checks the dr radio and mode 0 checks the g2 radio.
	 */
	public void showModeDialog() {
        if(!isActive()) return;
		AlertDialog dialog = new AlertDialog.Builder(WaitingActivity.this)
				.setView(R.layout.dj)
				.setPositiveButton(R.string.f2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A checked dr radio stores direct mode; anything else, including a null
						// radio, stores normal mode.
						if(null != hotspotRadio &&hotspotRadio.isChecked()){
							TransferModeConfig.setDirectMode();
						}else{
                            TransferModeConfig.setNormalMode();
                        }
						// Nothing happens if the confirmed mode equals the one at opening.
						// Otherwise: the label is updated, the controller is swapped (stopping the
						// old one), modeChanged is set so a later closed broadcast keeps the
						// server, the listener is told, and checkModeChanged opens the new
						// controller because currentMode still holds the old mode.
						if (currentMode != TransferModeConfig.getTransMode()) {
						
							updateModeText();
                            
                            createConnector();
							
							modeChanged = true;
                            if (receiveCallback != null) {
                                receiveCallback.onReceiveStateChanged();
                            }
                            checkModeChanged();
                            if (TransferModeConfig.isNormalMode()) {
                                Analytics.logEvent("Connect_Type", "Hotspot");
                            } else {
                                Analytics.logEvent("Connect_Type", "WiFi-Direct");
                            }
                        }
					}
				}).setNegativeButton(R.string.b2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		hotspotRadio = dialog.findViewById(R.id.dr);
		currentMode = TransferModeConfig.getTransMode();
		hotspotRadio.setChecked(currentMode == 1);
		wifiDirectRadio = dialog.findViewById(R.id.g2);
		wifiDirectRadio.setChecked(currentMode == 0);
		dialog.findViewById(R.id.dq).setOnClickListener(modeRadioListener);
		dialog.findViewById(R.id.fz).setOnClickListener(modeRadioListener);
	}

    /**
     * Opens the controller when the stored mode differs from currentMode. Right after a confirmed
     * switch this is true, because currentMode is only reset when the dialog reopens.
     */
    public void checkModeChanged() {
        if (currentMode != TransferModeConfig.getTransMode()) {
            resetConnector();
        }
    }

	/**
	 * Clicking the dq row checks the first radio and unchecks the second. A click on any other
	 * view registered here checks the second radio, so exactly one ends up checked.
	 */
	private View.OnClickListener modeRadioListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.dq) {
				hotspotRadio.setChecked(true);
				wifiDirectRadio.setChecked(false);
			} else {
				hotspotRadio.setChecked(false);
				wifiDirectRadio.setChecked(true);
			}
		}
	};

	private void resetConnector() {
		connector.open();
	}

	public void updateModeText() {
		if (null != modeText) {
			modeText.setText(TransferModeConfig.isNormalMode() ? R.string.di : R.string.je);
		}
	}

	@Override
	public void setTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is logged and handled as back, so the action-mode and guide checks in onBackPressed
		// still apply.
		if (android.R.id.home == item.getItemId()) {
			Analytics.logEvent("Click_Receive", "HotspotClick_Back");
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// When isActive() is false, resources are released now instead of waiting for onDestroy.
		connector.resume();
		if(!isActive()) {
			releaseResources();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		connector.stop();
		releaseResources();
	}

	/**
	 * Without a successful connection, stops the Server service and the controller's service.
	 * Either way it unregisters both receivers; the destroyed flag turns any later call into a
	 * no-op.
	 */
	private void releaseResources() {
		if (destroyed) return;
		if (!connectSuccess) {
			Log.i("fjowejfsjfl", "wating activity: ");
			Intent intent = new Intent(this, Server.class);
			stopService(intent);
			connector.stopService();
		}

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
		connectReceiver = null;

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stateReceiver);
        stateReceiver = null;

		destroyed = true;
	}
    @Override
    public void onBackPressed() {
        // While the connect fragment can enter action mode, back does nothing here. Otherwise an
        // attached guide overlay is removed first, and only when none is shown does back leave the
        // screen.
        if (connectFragment != null && connectFragment.canEnterActionMode()) {

        } else {
			if (guideView != null && guideView.getParent() != null) {
				((ViewGroup)guideView.getParent()).removeView(guideView);
			} else {
				super.onBackPressed();
			}
        }
    }

    /**
     * The five receiver state actions handled by StateReceiver.
     */
    private IntentFilter createStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.inshot.inshare.receiver_opened");
        filter.addAction("com.inshot.inshare.receiver_closed");
        filter.addAction("com.inshot.inshare.receiver_failed");
        filter.addAction("com.inshot.inshare.receiver_bt_opened");
        filter.addAction("com.inshot.inshare.receiver_bt_closed");
        return filter;
    }

	public View tipView;
	/**
	 * Maps receiver state broadcasts to server, dialog and tip steps. Intents without an action
	 * are ignored.
	 */
	class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.inshot.inshare.receiver_opened":
                        // Without receiver info the opened broadcast is dropped: the servers do
                        // not start and the listener is not told.
                        ReceiverInfo info = intent.getParcelableExtra("extra_receiver_info");
                        if (info != null) {
                            onReceiverReady(info.name, info.password);
                            if (receiveCallback != null) {
                                receiveCallback.onWifiReady(info.name, info.password);
                            }
                        }
                        break;

                    case "com.inshot.inshare.receiver_closed":
                        // A closed broadcast right after a mode switch keeps the Server service
                        // running. The flag is then cleared, so later closed broadcasts stop the
                        // service.
                        if (!modeChanged) {
                            onWaitingStateClosed();
                        }
                        if (receiveCallback != null) {
                            receiveCallback.onReceiveStateChanged();
                        }
                        modeChanged = false;
                        break;

                    case "com.inshot.inshare.receiver_failed":
                        // A missing code defaults to 0. Only code 10 shows the settings dialog,
                        // but every code is passed to the listener.
                        int errorCode = intent.getIntExtra("extra_err_code", 0);
						if (errorCode == 10) {
							showErrorDialog();
						}
                        if (receiveCallback != null) {
                            receiveCallback.onStatusCode(errorCode);
                        }
                        break;

					// Bluetooth turning on hides the tip; turning off slides it back in.
					case "com.inshot.inshare.receiver_bt_opened":
						hideTipView();
						break;

					case "com.inshot.inshare.receiver_bt_closed":
						showTipView();
						break;

                    default:
                        break;
                }
            }
        }
    }


	/**
	 * The name and password are not used here; this only starts the servers.
	 */
	public void onReceiverReady(String name, String password) {
		startServers();
	}

	public void onWaitingStateClosed() {

		Log.i("fjowejfsjfl", "waiting state close: ");
		Intent serverIntent = new Intent(this, Server.class);
		stopService(serverIntent);
	}

	/**
	 * Sends four commands to the Server service in turn, each on a fresh Intent:
	 * open_accept_server, ap_server_new with send_port and msg_port extras, open_cmd_server with a
	 * port extra, and bluetooth_server on Android 8 and later only.
	 */
	private void startServers() {
		Intent intent = new Intent(this, Server.class);
		intent.setAction("open_accept_server");

		startService(intent);

		intent = new Intent(this, Server.class);
		intent.setAction("ap_server_new");
		intent.putExtra("send_port", 35541);
		intent.putExtra("msg_port", 35561);
		
		
		
		startService(intent);

		intent = new Intent(this, Server.class);
		intent.setAction("open_cmd_server");
		intent.putExtra("port", 55236);
		startService(intent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(this, Server.class);
			intent.setAction("bluetooth_server");
			startService(intent);
		}
			
		Log.i("jfoewjfoej", "onApOpened: " + ApAddressHelper.getAddress());
	}




	public void showErrorDialog() {
		// Skips the dialog if the failure broadcast arrives while the activity is finishing or
		// destroyed.
		if (isFinishing() || isDestroyed()) return;
		// Not cancelable: the user either opens settings through AppSettingsUtil or leaves the
		// screen.
		new AlertDialog.Builder(this)
				.setTitle(R.string.gg)
				.setMessage(R.string.f7)
				.setPositiveButton(R.string.f3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppSettingsUtil.openSettings(WaitingActivity.this);
					}
				})
				.setNegativeButton(R.string.b2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Tapping the tip hides it and asks AppSettingsUtil to turn Bluetooth on.
	 */
	class GuideClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			hideTipView();
            AppSettingsUtil.enableBluetooth();
        }
	}

	/**
	 * Slides the tip up from one measured height below to its resting place in 200 ms.
	 */
	public void showTipView() {
		if (tipView != null) {
			tipView.setVisibility(View.VISIBLE);
			int height = tipView.getMeasuredHeight();
			ObjectAnimator animator = ObjectAnimator.ofFloat(tipView, "translationY", height, 0);
			animator.setDuration(200);
			animator.start();
		}
	}

	public void hideTipView() {
		if (tipView != null) {
			float height = tipView.getMeasuredHeight();
			// Skips the animation when the tip is already fully lowered, for example after a tap
			// here is followed by a bt_opened broadcast.
			if (tipView.getTranslationY() != height) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(tipView, "translationY", 0, height);
				animator.setDuration(200);
				animator.start();
			}
		}
	}
}
