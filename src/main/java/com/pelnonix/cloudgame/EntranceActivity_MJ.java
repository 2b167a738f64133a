/*
 * Runs a full-screen launcher screen that checks, downloads and installs a companion service
 * package, using one button whose action depends on mEBtnStatus. On create it builds the layout,
 * asks for storage and phone-state permissions and starts a background version query.
 * mHandleService turns the reply into a button state by comparing the online version and MD5 with
 * the installed package and any already-downloaded APK. Clicking then starts a download thread
 * that reports through mDownloadingHandler, or launches the system installer. onStart re-checks
 * the installation so a finished install is reported when the user comes back.
 */
package com.pelnonix.cloudgame;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.pelnonix.utils.AppUtil;
import com.pelnonix.utils.Config;
import com.pelnonix.utils.HttpClient;
import com.pelnonix.utils.MD5Util;
import com.pelnonix.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RequiresApi(api = Build.VERSION_CODES.M)
public class EntranceActivity_MJ extends Activity {
	private Context        mContext          = null;
	private Activity       mActivity         = null;
	/**
	 * Parsed server record for the service; it stays null until a reply has retCode 0 and a data
	 * object, and showProgressDialog, downloadService and getServiceApkFile all dereference it.
	 */
	private AppVersionInfo mOnlineServiceInfo= null;
	private RelativeLayout mLayout           = null;
	private Button         mButton	         = null;
	private enum EBtnStatus {
		IDLE,
		DOWNLOAD,
		INSTALL,
		UPGRADE,
		CHECKUPDATE,
		HIDE
	}
	/**
	 * Starts at CHECKUPDATE to match the hint text set in uiInit, so an early
	 * setBtnStatus(CHECKUPDATE) changes nothing.
	 */
	private EBtnStatus     mEBtnStatus        = EBtnStatus.CHECKUPDATE;
	private boolean        mIsServInstalled  = false;  // App installed flag

	private ProgressDialog mProgressDialog;
    private Dialog         mDownloadDialog;
    private ProgressBar    mProgressBar;
    /**
     * Set by the dialog's cancel button on the UI thread and polled by the download thread before
     * each read.
     */
    private boolean        mIsDownloadCancel = false;
    /**
     * Percentage 0..100 written by the download thread and read by mDownloadingHandler when
     * message 1 arrives.
     */
    private int            mDownloadProgress = 0;
    
    /**
     * Set once the installer intent has been started, so the next onStart can report success
     * exactly once.
     */
    private boolean        bShowInstallResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext  = this;
        mActivity = this;

        uiInit();
        verifyPermissions(mActivity);

        getOnlineServiceInfo();
    }

    @Override
    protected void onPause() {
       super.onPause();
    }

    @Override
    protected void onStart() {
       super.onStart();
       // Runs on every return to the screen, including after the system installer closes, which is
       // when bShowInstallResult is acted on.
       serviceCheck();
    }
    
    private void verifyPermissions(Activity activity) {
		// Check if required permissions granted
	    try {
	        int subPermissionWrite = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        int subPermissionPhone = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
	        // Both permissions are requested together if either is missing; downloadService checks
	        // write permission again itself before writing.
	        if (subPermissionWrite != PackageManager.PERMISSION_GRANTED ||
	        	subPermissionPhone != PackageManager.PERMISSION_GRANTED) {
	        	// We don't have permission so prompt the user
	            ActivityCompat.requestPermissions(activity,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE},
	                    1);
	        }
	    } catch (Exception e) {
			ToastUtil.showException(mContext, 1, e);
	    }
	}

    private void uiInit(){
        // requestWindowFeature must be called before setContentView, which is why uiInit runs
        // first in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mLayout = new RelativeLayout(mContext);
        mLayout.setBackgroundColor(Color.WHITE);
        try{
            ImageView imgView_logo = new ImageView(mContext);
            ImageView imgView_guide = new ImageView(mContext);
            ImageView imgView_guide2 = new ImageView(mContext);
            ImageView imgView_copyright = new ImageView(mContext);
            // Generated ids let the RELATIVE rules below (BELOW, ABOVE) refer to these views.
            imgView_logo.setId(View.generateViewId());
            imgView_guide.setId(View.generateViewId());
            imgView_guide2.setId(View.generateViewId());
            imgView_copyright.setId(View.generateViewId());

            imgView_logo.setImageResource(R.mipmap.img_logo_mj);
            imgView_guide.setImageResource(R.mipmap.img_guide);
            imgView_guide2.setImageResource(R.mipmap.img_guide_2);
            imgView_copyright.setImageResource(R.mipmap.img_copyright);

            mButton = new Button(mContext);
            mButton.setHint("检 查 更 新");
            mButton.setHintTextColor(Color.LTGRAY);
            mButton.setTextSize(20);
            mButton.setBackgroundResource(R.mipmap.img_btn_release);
            // image_logo pos modify
            RelativeLayout.LayoutParams params_logo = new RelativeLayout.LayoutParams(608,408);
            params_logo.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            params_logo.topMargin = 200;
            // image_guide pos modify
            RelativeLayout.LayoutParams params_guide = new RelativeLayout.LayoutParams(834,543);
            params_guide.addRule(RelativeLayout.BELOW,imgView_logo.getId());
            params_guide.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            params_guide.topMargin = 275;
            // image_copyright pos modify
            RelativeLayout.LayoutParams params_copy = new RelativeLayout.LayoutParams(573,40);
            params_copy.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            params_copy.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            params_copy.bottomMargin = 100;
            // install button pos modify
            RelativeLayout.LayoutParams params_button = new RelativeLayout.LayoutParams(592,210);
            params_button.addRule(RelativeLayout.ABOVE,imgView_copyright.getId());
            params_button.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            params_button.bottomMargin = 250;

            // Listeners are attached before the button is added; this order has no effect on
            // behaviour.
            onBtnListener();
            mLayout.addView(imgView_logo,params_logo);
            mLayout.addView(imgView_guide,params_guide);
            mLayout.addView(imgView_copyright,params_copy);
            mLayout.addView(mButton,params_button);

        } catch (Exception e) {
            ToastUtil.showException(mContext, 2, e);
        }
        ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                               ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mLayout, params);
    }

    private void onBtnListener() {
        mButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        mButton.setBackgroundResource(R.mipmap.img_btn_press);
                        // Returning false leaves the event unconsumed, so the click listener below
                        // still fires after the background swap.
                        return false;
                    }
                    case MotionEvent.ACTION_UP:{
                        mButton.setBackgroundResource(R.mipmap.img_btn_release);
                        return false;
                    }
                }
				return false;
			}
        });

        mButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		// DOWNLOAD and UPGRADE both fetch the APK; IDLE and HIDE fall into default and do
        		// nothing.
        		switch (mEBtnStatus){
					case DOWNLOAD:
					case UPGRADE:
						downloadService();
	                    break;
					case INSTALL:
		                installService();
	                    break;
					case CHECKUPDATE:
						getOnlineServiceInfo();
						break;
					default:
						break;
				}
        	}
        });
    }

    private void setBtnStatus(EBtnStatus btnStatus){
        try {
			// Acts only on a change, so a repeated UPGRADE result does not repeat its toast.
			if (mEBtnStatus!=btnStatus){
	            mEBtnStatus=btnStatus;
	            switch (mEBtnStatus){
	                case DOWNLOAD:
	                    // DOWNLOAD and INSTALL show the same label; only mEBtnStatus tells them
	                    // apart on click.
	                    mButton.setText("安 装 服 务");
	                    break;
	                case UPGRADE:
	                    mButton.setText("更 新 服 务");
	                    ToastUtil.show(mContext, "服务有新版本,请及时更新!");
	                    break;
	                case INSTALL:
	                    mButton.setText("安 装 服 务");
	                    break;
	                case CHECKUPDATE:
	                    mButton.setText("检 查 更 新");
	                    break;
					default:
						break;
	            }
	        }
		} catch (Exception e) {
			ToastUtil.showException(mContext, 3, e);
		}
    }

   private void serviceCheck(){
        try {
        	mIsServInstalled = AppUtil.IsAppInstalled(mContext, "com.pelnonix.cloudvr.mjservice");
     	    if(!mIsServInstalled){
     	    	ToastUtil.show(mContext, "请先下载安装\"梦境云VR服务\"", Toast.LENGTH_LONG);
     	    }
     	    else if(bShowInstallResult){
     	    	ToastUtil.show(mContext, "服务安装成功");
     	    	// Resetting to CHECKUPDATE makes the next click query the server again instead of
     	    	// reinstalling.
     	    	setBtnStatus(EBtnStatus.CHECKUPDATE);
     	    	bShowInstallResult = false;
     	    }
		} catch (Exception e) {
			ToastUtil.showException(mContext, 4, e);
		}
    }


    /**
     * Created on the main thread, so its callback runs there; the download thread sends 0 at
     * start, 1 after each read and 2 at end of stream.
     */
    private Handler mDownloadingHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					ToastUtil.show(mContext, mDownloadingHandler, "开始下载...");
					showProgressDialog();
					break;
				}
				case 1: {
					// Assumes message 0 was handled first, since mProgressDialog is created in
					// showProgressDialog.
					mProgressDialog.setProgress(mDownloadProgress);
					break;
				}
				case 2: {
					ToastUtil.show(mContext, mDownloadingHandler, "下载完成");
					mProgressDialog.dismiss();
					// Message 2 is sent only when the stream ends normally, not after a cancel, so
					// a cancelled partial file is never handed to the installer here.
					installService();
					break;
				}
			}
			return true;
		}
    });

    @SuppressLint("DefaultLocale")
	private void showProgressDialog() {
        try {
        	mProgressDialog           = new ProgressDialog(mActivity);
        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	mProgressDialog.setTitle("下载中...");
        	// The server reports the size in bytes as a string; for example "5242880" gives
        	// 5242880/1024/1024 = 5.00MB.
        	double serviceSizeMB     = Double.parseDouble(mOnlineServiceInfo.getFileSize())/1024/1024;
        	mProgressDialog.setMessage(String.format("\n大小: %.2fMB", serviceSizeMB));

        	mProgressDialog.setMax(100);
        	mProgressDialog.incrementProgressBy(0);
        	mProgressDialog.setIndeterminate(false);
        	mProgressDialog.setCancelable(false);
        	// Closing the dialog does not stop the thread directly; it sets mIsDownloadCancel,
        	// which the loop sees before its next read.
        	mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
        		  "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										mIsDownloadCancel = true;
            }});

        	mProgressDialog.show();
		} catch (NumberFormatException e) {
			ToastUtil.showException(mContext, 5, e);
		}
    	
    }
    
    private void showDownloadDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setCancelable(false);
		builder.setTitle("下载中");
		mProgressBar = new ProgressBar(mContext);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressBar.setBackgroundColor(Color.TRANSPARENT);
		mProgressBar.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		Drawable progbar = new ColorDrawable(Color.YELLOW);
		ClipDrawable cd = new ClipDrawable(progbar,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		            
		mProgressBar.setProgressDrawable(cd);
		builder.setView(mProgressBar);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                    mIsDownloadCancel = true;
		                }
		});
		
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
    }
    
    private void downloadService() {
		// Reset before the thread starts so a previous cancel or progress value does not leak into
		// this run.
		mDownloadProgress = 0;
		mIsDownloadCancel = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
            	try{
                    // 检查写的权限 兼容6.0版本
                    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ToastUtil.show(mContext, mDownloadingHandler, "请开启存储访问权限");
                        return;
                    }
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                    	// Message 0 opens the progress dialog on the UI thread before any bytes
                    	// arrive.
                    	mDownloadingHandler.sendEmptyMessage(0);
                    	// 目录定义
                        File file = new File(Config.SAVEPATH);
                        if (!file.exists()) {
                            file.mkdir();
                        }
    					// 开始下载
                        URL url = new URL(mOnlineServiceInfo.getUrl());
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						// Returns -1 when the server sends no length, which makes the progress
						// stay 0 below.
						int length = conn.getContentLength();
						File apkFile = getServiceApkFile();
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						byte buf[] = new byte[1024];
						do {
							// call back cancel
							if (mIsDownloadCancel) {
								break;
							}

							int numread = is.read(buf);
							if (numread > 0) count += numread;
							// For example count 500000 of length 2000000 gives (0.25f * 100) = 25;
							// the float cast avoids integer division truncating to 0.
							mDownloadProgress = length > 0 ? (int) (((float) count / length) * 100) : 0;
							// 更新进度
							mDownloadingHandler.sendEmptyMessage(1);
							// A negative read means end of stream; the check comes before write so
							// -1 is never passed as a length.
							if (numread < 0) {
								// 下载完成
								mDownloadingHandler.sendEmptyMessage(2);
								break;
							}
							fos.write(buf, 0, numread);
						} while (true);
						fos.close();
						is.close();
                    	}
                    else{
						ToastUtil.show(mContext, mDownloadingHandler, "请开启存储读写权限");
					}
				} catch (Exception e) {
					ToastUtil.showException(mContext, mDownloadingHandler, 6, e);
	            }
            }
        }).start();
    }

	// 安装之前判断'允许来源未知应用'是否已启用
	protected void gotoCheckInstallPermission() {
		boolean install_allow = true;
		// Below Android O there is no per-app install permission, so installation is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			install_allow = getPackageManager().canRequestPackageInstalls();
		}

		// The dialog does not block, so installService continues to launch the installer while it
		// is shown.
		if (!install_allow) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setCancelable(false);
			builder.setTitle("前往设置打开应用安装权限");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);

							startActivityForResult(intent, 10086);
						}
					});
			builder.create().show();
		}
	}

    protected void installService() {
		gotoCheckInstallPermission();
		try{
				File apkfile = getServiceApkFile();
		        // Throws so that the single catch below reports the missing file through
		        // ToastUtil.
		        if(!apkfile.exists()) {
		        	System.out.println("==dev installService apkfile not exist.");
					throw new Exception("File not found!");
		        }
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The intent is started from mContext and targets the system installer, so it is
				// given its own task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// 由于没有在Activity环境下启动Activity,设置下面的标签
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android 7.0以上要使用FileProvider
		            Uri uri = FileProvider.getUriForFile(mContext, "com.pelnonix.cloudvr.mjservice" + ".fileprovider", apkfile);
		            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            i.setDataAndType(uri, "application/vnd.android.package-archive");
		        } else {
		            i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		        }
		        mContext.startActivity(i);
		        // Set only after startActivity succeeds; the result is checked in serviceCheck
		        // when the screen returns.
		        bShowInstallResult=true;
		} catch (Exception e) {
			ToastUtil.showException(mContext, 7, e);
		}
    }
    
    private File getServiceApkFile() throws IOException {
		// Both paths are made canonical so that ".." segments and links are resolved before
		// comparing.
		File baseDir = new File(Config.SAVEPATH).getCanonicalFile();
		File apkFile = new File(baseDir, mOnlineServiceInfo.getFileName()).getCanonicalFile();
		// Keeps the server-supplied name inside the save directory: with a base of /a/b, name
		// "svc.apk" gives /a/b/svc.apk and passes, while "../svc.apk" gives /a/svc.apk and is
		// rejected; the separator also stops a sibling such as /a/bc from matching.
		if (!apkFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + mOnlineServiceInfo.getFileName());
		}
		return apkFile;
    }

    /**
     * Receives the reply from getOnlineServiceInfo on the main thread; the message always arrives,
     * with no "resp" entry when the request failed.
     */
    private Handler mHandleService = new Handler(new Handler.Callback() {
		@Override
        public boolean handleMessage(Message msg) {
        	try{
				String strResp	= msg.getData().getString("resp");
				System.out.println("==dev strResp:"+ strResp);
               	String errMsg	= null;
				if(null != strResp){
					JSONObject jsonResp	= JSONObject.parseObject(strResp);
					errMsg = jsonResp.getString("retMsg");
					int retCode = jsonResp.getIntValue("retCode");
					// A failed reply leaves any earlier mOnlineServiceInfo in place, so the
					// failure toast below appears only when no check has ever succeeded.
					if(retCode==0 && jsonResp.containsKey("data")){
						mOnlineServiceInfo = JSONObject.toJavaObject(
								jsonResp.getJSONObject("data"),AppVersionInfo.class);
					}
				}
				if(mOnlineServiceInfo == null){
					if(errMsg!=null){
						errMsg	= "系统异常: "+ errMsg;
					}
					else{
						errMsg = "服务检查更新失败";
					}
					ToastUtil.show(mContext, errMsg);
					setBtnStatus(EBtnStatus.CHECKUPDATE);
					return true;
				}

				boolean bLoadCompleted	= false;
				File apkfile		= getServiceApkFile();
				// A local APK counts as downloaded only when it exists and its MD5 equals the
				// server's value, case-insensitively.
				if (apkfile.exists() && mOnlineServiceInfo.getMd5()
						.equalsIgnoreCase(MD5Util.EncodeFile(apkfile.getPath()))){
					bLoadCompleted = true;
				}
				// "0" stands for the not-installed case, so any online version comparing greater
				// counts as an update.
				String oldServVersion 	= "0";
				if(mIsServInstalled){
					oldServVersion		= AppUtil.getVersionName(mContext,"com.pelnonix.cloudvr.mjservice");
				}
				boolean bNeedUpdate	 	= AppUtil.compareAppVersion(mOnlineServiceInfo.getVersionName(), oldServVersion) > 0;

				// Outcomes: not installed and no valid APK gives DOWNLOAD; installed, newer online
				// and no valid APK gives UPGRADE; installed and up to date leaves the state as is,
				// possibly with a toast; any other case with a valid APK gives INSTALL.
				if((mIsServInstalled && !bNeedUpdate) || !bLoadCompleted){
					if (!mIsServInstalled && !bLoadCompleted) {
						setBtnStatus(EBtnStatus.DOWNLOAD);
					} else if (mIsServInstalled && bNeedUpdate && !bLoadCompleted) {
						setBtnStatus(EBtnStatus.UPGRADE);
					} else {
						if (oldServVersion != "0") {
							if (!bNeedUpdate) {
								ToastUtil.show(mContext, "已经是最新版本");
							}
						}
					}
				}
				else{
					setBtnStatus(EBtnStatus.INSTALL);
				}
			}catch (Exception e) {
            	e.printStackTrace();
       			// The exception is reported through ToastUtil with the handler passed along, and
       			// the method still returns true.
       			ToastUtil.showException(mContext, mHandleService, 9, e);
            }
			return true;
		}
    });

    public void getOnlineServiceInfo(){
    	new Thread(new Runnable() {
            @Override
            public void run() {
    			// Created before the request so that a message is sent even when the GET throws or
    			// returns null, letting the handler report failure.
    			Message 	responseMsg	= new Message();
    			Bundle      strData   	= new Bundle();
    			try{
    				String url    = Config.getServerUrl() + "/api/appVersion/getAppByPkgName?pkgName=com.pelnonix.cloudvr.mjservice";
    				System.out.println("==MJVR url: "+ url);
	       			String strRet = HttpClient.Get(url);
	       			if(null != strRet){
	       				strData.putString("resp", strRet);
	       				responseMsg.setData(strData);
	       			}
				} 
				catch(final Exception e ){
					ToastUtil.showException(mContext, mHandleService, 8, e);
	       		}
    			// Sent from the worker thread; mHandleService processes it on the main thread,
    			// where the UI may be touched.
    			mHandleService.sendMessage(responseMsg);
            }
        }).start();
    }
	
}
