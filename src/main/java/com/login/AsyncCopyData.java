/*
 * Prepares the game's data on a background thread before LoginActivity goes on. doInBackground
 * picks one path by LoginConnect.USE_SDCARD. On the copyZip path, the bundled game.zip is copied
 * to external storage and unpacked into LoginConnect.GAMEPATH_ASSETS, the two native libraries are
 * copied into the app's data directory, and the zip is deleted. On the copyDb path, the bundled
 * database is copied once. The callback built in onPreExecute carries progress from CopyFile and
 * XZip into the download bar, and onPostExecute hands the Boolean result to
 * LoginActivity.initGameComplited.
 */
package com.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlaria.yksg.uc.R;
import com.login.utils.CopyFile;
import com.login.utils.FileUtil;
import com.login.utils.UnzipCallBack;
import com.login.utils.XZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* 解压缩并复制文件
*/
public class AsyncCopyData extends WeakAsyncTask<Void, Integer, Boolean,Activity> {
	private ProgressBar downloadProgressBar;
	private ProgressBar progressBar;
	private TextView txtTips;
	private Context mContext;
	private Activity activity;
	private UnzipCallBack callBack;
	/**
	 * Maximum last reported by the copy or unzip callback; onProgressUpdate applies it before each
	 * progress value.
	 */
	private int count = 0;

	public AsyncCopyData(Activity target,ProgressBar _progressBar,TextView tView) {
		super(target);
		this.activity = target;
		this.mContext = target.getApplicationContext();
		this.txtTips = tView;
		progressBar = _progressBar;
	}

	@Override
	protected void onPreExecute(Activity target) {
		super.onPreExecute(target);
		progressBar.setVisibility(View.INVISIBLE);
		txtTips.setText("复制解压数据中，无需任何流量");
		downloadProgressBar = (ProgressBar)activity.findViewById(R.id.download_progress);
		// Set here, ahead of doInBackground, because copyZip passes it to CopyFile and XZip; each
		// call stores the new maximum and publishes the progress to the UI thread.
		callBack = new UnzipCallBack() {


			@Override
			public void run(int max, int progress) {
				count = max;
				publishProgress(progress);
			}
		};
	}
	
	@Override
   protected void onProgressUpdate(Integer... values) {
	    super.onProgressUpdate(values);
	    downloadProgressBar.setMax(count);
	    downloadProgressBar.setProgress(values[0]);
   }

	@Override
	protected void onPostExecute(Activity target,Boolean result) {
		super.onPostExecute(target,result);
		// Hides the spinner; the next line casts the target to LoginActivity, so this task only
		// works with that activity.
		progressBar.setVisibility(View.GONE);
		((LoginActivity) target).initGameComplited(result);
	}
	
	@Override
	public void showToast(Context context,String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	protected Boolean doInBackground(Activity target, Void... params) {
		if(LoginConnect.USE_SDCARD){
			return copyZip();
		}else{
			return copyDb(target);
		}
	}
	
	 /**
	  * The bundled game.zip is first opened only to test that it exists; without it the method
	  * returns true, so a build without the archive counts as ready.
	  */
	 private Boolean copyZip(){
		 InputStream is = null;
		 try {
			is = mContext.getResources().getAssets().open("game.zip");
		} catch (Exception e) {
			return true;
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (Exception e2) {
					
				}
			}
		}
		 int mode = CopyFile.copy(mContext, "game.zip", Environment.getExternalStorageDirectory().getAbsolutePath(), "game.zip",callBack);
		 Logger.d("copyZip:"+mode);
		 // CopyFile's result decides the rest: 0 counts as success with nothing to unpack, a
		 // negative value as failure, and any positive value goes on to unzip and install.
		 if(mode == 0){
			 return true;
		 }else if(mode<0){
			 return false;
		 }else{
			 try {
				 XZip.UnZipFolder(Environment.getExternalStorageDirectory().getAbsolutePath()+"/game.zip", LoginConnect.GAMEPATH_ASSETS,callBack);
				 // The libraries are copied from the unpacked tree, so this must follow the unzip.
				 FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS+"libs/libcocos2d.so", "/data/data/"+mContext.getPackageName()+"/libs/libcocos2d.so");
				 FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS+"libs/libgame.so", "/data/data/"+mContext.getPackageName()+"/libs/libgame.so");
				 // The zip is deleted only after unpacking and copying got this far; any exception
				 // returns false and leaves it in place.
				 File zipFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/game.zip");
				 if(zipFile.exists()){
					 zipFile.delete();
				 }
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		 }
		 return true;
	 }
	 
	/**
	 * Copies every file in the app's libs directory into the libs folder under GAMEPATH_ASSETS,
	 * creating that folder first; files already there are kept, and any IOException makes it
	 * return false.
	 */
	private Boolean copyLibs() {
		String libPath = mContext.getFilesDir().getParentFile()
				.getAbsolutePath()
				+ "/libs";
		String sdcardLibpath = LoginConnect.GAMEPATH_ASSETS + "libs/";
		File sdLibFile = new File(sdcardLibpath);
		if (sdLibFile == null || !sdLibFile.exists()) {
			sdLibFile.mkdirs();
		}
		File libFile = new File(libPath);
		try {
			if (libFile != null && libFile.isDirectory()) {
				File[] libFiles = libFile.listFiles();
				for (int i = 0; libFiles != null && i < libFiles.length; i++) {
					File _tempF = new File(sdcardLibpath + libFiles[i].getName());
					if (_tempF == null || !_tempF.exists()) {
						InputStream is = new FileInputStream(libFiles[i]);
						FileOutputStream fos = new FileOutputStream(_tempF);
						byte[] buffer = new byte[4096];
						int _readed = 0;
						while ((_readed = is.read(buffer)) > 0) {
							fos.write(buffer, 0, _readed);
						}
						fos.close();
						is.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean copyDb(Activity target) {
		try {
			File _tempDBFile = new File("/data/data/"+target.getPackageName()+"/databases/"+"game.db");
			Log.d("tag","move:"+_tempDBFile.getPath());
			// The databases directory may not exist on a fresh install, and FileOutputStream
			// cannot create it.
			if (!_tempDBFile.getParentFile().exists()) {
				_tempDBFile.getParentFile().mkdirs();
			}
			// An existing database is never overwritten, so the copy runs only while the file is
			// absent.
			if(!_tempDBFile.exists()){
				// asset的输入流
				InputStream inputStream = target.getAssets().open("data/game.db");
				// 文件输出流
				FileOutputStream fileOutputStream = new FileOutputStream(_tempDBFile);
				try {
					byte[] buffer = new byte[4096];
					int _readed = 0;
					while ((_readed = inputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, _readed);
					}
				} catch (IOException e) {
					// a part copy would pass as the database on the next start
					_tempDBFile.delete();
					throw e;
				} finally {
					fileOutputStream.close();
					inputStream.close();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	 
	/**
	 * Walks the asset tree from fPath and copies each file to the same relative path under
	 * GAMEPATH_ASSETS, only when external storage is mounted; an entry whose listing has children
	 * is treated as a folder and handled by a recursive call.
	 */
	private boolean preLoadData(Activity activity,String fPath){
		 
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			String _destPath = LoginConnect.GAMEPATH_ASSETS;
			if(true){
				try {
					AssetManager amanager = activity.getAssets();
					String res[] = amanager.list(fPath);
					for (int i = 0; res != null && i < res.length; i++) {
						String _copyFrom = res[i], _copyTo = res[i];
						String childRes[] = amanager.list(_copyFrom);
						if (!fPath.equals(""))
							_copyFrom = fPath + "/" + res[i];
						_copyTo = _destPath + _copyFrom;
						if (childRes != null && childRes.length > 0) {
							Log.d("TAG","preLoadData:"+_copyFrom);
							preLoadData(activity,_copyFrom);
						} else {
							Log.d("TAG","copy:"+_copyTo);
							// 如果资产列表长度<=0
							// 说明只是一个文件需要加到写下输出流中
							File _tempF = new File(_copyTo);
							// Files already present are skipped, and missing parent folders are
							// created before writing.
							if(_tempF==null||!_tempF.exists()){
								if (!_tempF.getParentFile().exists()) {
									_tempF.getParentFile().mkdirs();
								}
								// asset的输入流
								InputStream inputStream = amanager.open(_copyFrom);
								// 文件输出流
								FileOutputStream fileOutputStream = new FileOutputStream(_tempF);
								byte[] buffer = new byte[4096];
								int _readed = 0;
								while ((_readed = inputStream.read(buffer)) > 0) {
									fileOutputStream.write(buffer, 0, _readed);
								}
								fileOutputStream.close();
								inputStream.close();
							}
						}

					}
				} catch (Exception e) {
					// Any failure ends the walk at this level without rethrowing.
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	
}
