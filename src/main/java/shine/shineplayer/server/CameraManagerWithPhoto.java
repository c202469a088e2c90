/*
 * Reuses one TextureView and one Camera per instance: openCamera creates each only when missing,
 * and the preview starts at once if the view's surface exists or later from
 * onSurfaceTextureAvailable. dismiss hides the view and stops the preview but keeps the camera
 * open, while onDestroy also ends any recording, releases the camera and removes the view.
 * Recording borrows the open camera, so startReVideo does nothing before openCamera has succeeded.
 */
package shine.shineplayer.server;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.log.GLog;

/**
 * 摄像头窗口：在给定布局中显示摄像头预览，并可录像到指定文件
 */
@SuppressWarnings("deprecation")
public class CameraManagerWithPhoto implements TextureView.SurfaceTextureListener {

	private HomeActivity homeActivity;
	private RelativeLayout layout;
	private RelativeLayout.LayoutParams layoutParams;
	private TextureView textureView;
	private Camera camera;
	private MediaRecorder mediaRecorder;

	public CameraManagerWithPhoto(HomeActivity homeActivity, RelativeLayout layout, RelativeLayout.LayoutParams layoutParams) {
		this.homeActivity = homeActivity;
		this.layout = layout;
		this.layoutParams = layoutParams;
	}

	/**
	 * 打开摄像头并在布局中显示预览
	 */
	public void openCamera(int width, int height) {
		if (textureView == null) {
			textureView = new TextureView(homeActivity);
			textureView.setSurfaceTextureListener(this);
			layout.addView(textureView, layoutParams);
		}
		textureView.setVisibility(View.VISIBLE);
		try {
			if (camera == null) {
				camera = Camera.open(0);
			}
			Camera.Parameters parameters = camera.getParameters();
			// An unsupported size makes setParameters throw; the catch then releases the camera so
			// the next call opens it again.
			parameters.setPreviewSize(width, height);
			camera.setParameters(parameters);
			if (textureView.isAvailable()) {
				camera.setPreviewTexture(textureView.getSurfaceTexture());
			}
			camera.startPreview();
		} catch (Exception e) {
			GLog.info("openCamera failed:" + e);
			releaseCamera();
		}
	}

	/**
	 * 隐藏预览
	 */
	public void dismiss() {
		if (textureView != null) {
			textureView.setVisibility(View.GONE);
		}
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public void onDestroy() {
		// The recorder is released and the camera locked back before the camera itself is freed.
		stopReVideo();
		releaseCamera();
		if (textureView != null) {
			layout.removeView(textureView);
			textureView = null;
		}
	}

	/**
	 * 开始录像到path
	 */
	public void startReVideo(String path) {
		if (camera == null || mediaRecorder != null) {
			return;
		}
		new File(path).getParentFile().mkdirs();
		try {
			// unlock hands the camera to MediaRecorder until stopReVideo locks it again.
			camera.unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);
			// MediaRecorder needs this order: sources, profile, output file, prepare, start; a
			// call out of order throws IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// The profile is taken for camera 0, the same camera openCamera opens.
			mediaRecorder.setProfile(CamcorderProfile.get(0, CamcorderProfile.QUALITY_HIGH));
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			GLog.info("startReVideo failed:" + e);
			stopReVideo();
		}
	}

	public void stopReVideo() {
		if (mediaRecorder == null) {
			return;
		}
		try {
			// stop throws if nothing was recorded, for example after a failed start; release and
			// relock still run after the catch.
			mediaRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mediaRecorder.release();
		mediaRecorder = null;
		if (camera != null) {
			camera.lock();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (camera != null) {
			try {
				camera.setPreviewTexture(surface);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the view release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
