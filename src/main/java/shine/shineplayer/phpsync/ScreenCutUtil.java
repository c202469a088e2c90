/*
 * Takes a screenshot of HomeActivity and sends it to the FTP server, and uploads other local
 * files. The screen is drawn into a bitmap on the UI thread, then the JPEG is written and uploaded
 * on the shared pool so neither blocks the UI. updateFile opens one FTPUpload connection per call,
 * makes the remote directories, uploads and disconnects.
 */
package shine.shineplayer.phpsync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ShineApp;
import shine.shineplayer.ftpdownload.FTPUpload;
import shine.shineplayer.ftpdownload.UploadStatus;
import shine.shineplayer.log.GLog;

/**
 * 截屏并上传到FTP服务器，以及上传本地文件。截图保存在本地图片目录，上传到服务器的screencut目录。
 */
public class ScreenCutUtil {

	private ShineApp shineApp;
	private HomeActivity homeActivity;

	public ScreenCutUtil(ShineApp shineApp, HomeActivity homeActivity) {
		this.shineApp = shineApp;
		this.homeActivity = homeActivity;
	}

	/**
	 * 服务器要求的截图，以MAC命名
	 */
	public void upToFtpScreencutFile() {
		// The name is used twice: as the local file name and, under screencut/, as the remote
		// path.
		upToFtpScreencutFile(InfoUtil.macAddress + ".jpg");
	}

	/**
	 * 在主线程截取播放画面，在线程池中保存并上传
	 */
	public void upToFtpScreencutFile(final String name) {
		homeActivity.runOnUiThread(() -> {
			View view = homeActivity.getWindow().getDecorView();
			// A window not yet laid out has zero size, and createBitmap would fail, so nothing is
			// captured.
			if (view.getWidth() <= 0 || view.getHeight() <= 0) {
				GLog.info("screen cut: no screen");
				return;
			}
			// ARGB_8888 takes 4 bytes per pixel: a 1920 by 1080 screen needs about 8 MB.
			final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			shineApp.threadPool.execute(() -> {
				// Only the last path part of name is used locally, so "a/b.jpg" is saved as b.jpg.
				File file = new File(InfoUtil.localPicture, new File(name).getName());
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					// Runs after compress on success and on failure, the early return in catch
					// included, so the bitmap is freed once.
					bitmap.recycle();
				}
				// The result of the upload is logged; nothing retries on false.
				GLog.info("screen cut upload:" + updateFile(file.getPath(), "screencut/" + name, 0));
			});
		});
	}

	/**
	 * 上传本地文件src到服务器路径path，type为FTPUpload的传输模式（0被动，1主动，2主动EPSV）
	 */
	public boolean updateFile(String src, String path, int type) {
		// Called before the ftpSrc, port, user and password fields are read for the connection.
		InfoUtil.getServerSrc();
		// Makes the path absolute: "screencut/AA.jpg" becomes "/screencut/AA.jpg".
		String remote = path.startsWith("/") ? path : "/" + path;
		FTPUpload ftpUpload = new FTPUpload();
		try {
			if (!ftpUpload.connect(InfoUtil.ftpSrc, InfoUtil.ftpPort, InfoUtil.ftpUserName, InfoUtil.ftpPassWord)) {
				return false;
			}
			// Called on the full remote path, before the upload, on the connected client.
			ftpUpload.CreateDirecroty(remote, ftpUpload.ftpClient);
			// Any status other than a new file uploaded counts as failure.
			return ftpUpload.upload(src, remote, type) == UploadStatus.Upload_New_File_Success;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// Runs even when connect fails, and its own errors are caught so they cannot
				// replace the return value.
				ftpUpload.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
