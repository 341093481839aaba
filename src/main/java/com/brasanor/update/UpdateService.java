package com.brasanor.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.brasanor.hfmisfy.R;
import com.brasanor.utils.DataUrlKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package named by the "apkname" extra from the server into the app's
 * files, shows the progress in a notification titled by the "titleId" extra, then offers the
 * package for installing and stops.
 */
public class UpdateService extends Service {
	private static final int NOTIFY_ID = 0x1001;
	private static final String CHANNEL = "update";
	private NotificationManager manager;
	private Notification.Builder builder;
	private RemoteViews views;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String apkname = intent.getStringExtra("apkname");
		String title = getString(intent.getIntExtra("titleId", R.string.app_name));
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, title,
				NotificationManager.IMPORTANCE_LOW));
		views = new RemoteViews(getPackageName(), R.layout.update_notification_item);
		views.setTextViewText(R.id.notificationTitle, title + " 正在下载");
		builder = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
				.setCustomContentView(views);
		showProgress(0);
		new Thread(() -> {
			File apk = download(apkname);
			handler.post(() -> finish(apk));
		}).start();
		return START_NOT_STICKY;
	}

	private void showProgress(int percent) {
		views.setTextViewText(R.id.notificationPercent, percent + "%");
		views.setProgressBar(R.id.notificationProgress, 100, percent, false);
		manager.notify(NOTIFY_ID, builder.build());
	}

	/** Returns the downloaded file, or null when the download failed. */
	private File download(String apkname) {
		File dir = getExternalFilesDir(null);
		File apk = new File(dir != null ? dir : getFilesDir(), apkname);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(DataUrlKeys.serverurl + "api/update/" + apkname)
					.openConnection();
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int done = 0, shown = 0;
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				done += n;
				final int percent = total > 0 ? done * 100 / total : 0;
				if (percent >= shown + 5) {
					shown = percent;
					handler.post(() -> showProgress(percent));
				}
			}
			out.close();
			in.close();
			return apk;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void finish(File apk) {
		builder.setOngoing(false);
		views.setTextViewText(R.id.notificationTitle, apk == null ? "下载失败" : "下载完成");
		if (apk == null) {
			manager.notify(NOTIFY_ID, builder.build());
		} else {
			showProgress(100);
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		}
		stopSelf();
	}
}
