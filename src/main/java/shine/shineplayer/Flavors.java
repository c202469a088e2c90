/*
 * Implements FlavorsInterface with init as its only working method. init records the device IP in
 * InfoUtil, lays a full-screen loading view over the home activity's base view, starts its
 * animation and launches an update-check thread. The face-recognition methods do nothing, and
 * isOpenFace always returns false.
 */
package shine.shineplayer;

import android.content.Context;
import android.widget.RelativeLayout;

import shine.shineplayer.loading.LoadingView;
import shine.shineplayer.update.UpdateThread;

public class Flavors implements FlavorsInterface {

  private HomeActivity homeActivity;


  @Override
  public void init(Context homeActivity) {
    // The cast throws ClassCastException for any Context other than a HomeActivity.
    this.homeActivity = (HomeActivity) homeActivity;
    InfoUtil.selfIp = InfoUtil.getIpAddress(this.homeActivity);
//加载界面
    this.homeActivity.baseView.addView(LoadingView.getLoadingView(this.homeActivity).getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    LoadingView.getLoadingView(this.homeActivity).startSwap();
//检测更新
    new UpdateThread(this.homeActivity, this.homeActivity.homeHandler).start();
  }

  @Override
  public void setThreshold(float value) {

  }

  @Override
  public void setPersons(String dbPath, int max) {

  }

  @Override
  public void takePicture(String path) {

  }

  @Override
  public boolean isOpenFace() {
    return false;
  }

  @Override
  public void activate(String token, String name, CallBack callBack) {

  }

  @Override
  public void openFace(int x, int y, int w, int h) {

  }

  @Override
  public void closeFace() {

  }


}
