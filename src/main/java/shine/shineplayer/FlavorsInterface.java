package shine.shineplayer;

import android.content.Context;

/**
 * Per-build hooks for startup and face recognition, implemented once per product flavor.
 */
public interface FlavorsInterface {

  interface CallBack {
    void result(int num);
  }

  void init(Context homeActivity);

  void setThreshold(float value); //人脸匹配的相似度阀值

  void setPersons(String dbPath, int max); //dbPath 人脸数据库目录位置

  void takePicture(String picPath); //picPath 图片保存路径

  boolean isOpenFace(); //检测是否激活和人脸识别服务是否开启

  void activate(String token, String name, CallBack callBack); //token 激活码

  void openFace(int x, int y, int w, int h); //开启人脸识别摄像头，x，y 是摄像头位置坐标，w，h分别是宽度和高度

  void closeFace(); //关闭人脸识别
}
