/*
 * Hosts an ARCore session inside a uni-app native component whose view is a GLSurfaceView, and on
 * request saves camera frames as numbered JPEG files with a text line of pose and intrinsics for
 * each. onFinishLayout calls onActivityResume, which installs ARCore if needed, checks camera
 * permission, creates and configures the session, chooses a camera config and resumes it. On the
 * GL thread, onDrawFrame updates the session, rebuilds strEI for the current frame, turns the CPU
 * camera image into a Bitmap and draws the camera texture. The JS methods takePhoto and takeVideo
 * set the flags, counter and folder (isSave, isVideo, countFrame, mGalleryPath) that the GL thread
 * reads to decide when to write files. Failures reach JS as a "fail" event with a numeric code,
 * and single photo saves as a "success" event, both posted to the UI thread.
 */
package ltd.kokoni.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ltd.kokoni.plugin.common.helpers.CameraPermissionHelper;
import ltd.kokoni.plugin.common.helpers.TrackingStateHelper;
import ltd.kokoni.plugin.computervision.CpuImageDisplayRotationHelper;
import ltd.kokoni.plugin.computervision.CpuImageRenderer;
import ltd.kokoni.plugin.computervision.EdgeDetector;
import ltd.kokoni.plugin.computervision.FrameTimeHelper;
import ltd.kokoni.plugin.computervision.TextureReader;
import ltd.kokoni.plugin.computervision.TextureReaderImage;

/**
 * 自定义的AR Camera Component
 */

public class CameraComponent extends UniComponent<GLSurfaceView> implements GLSurfaceView.Renderer {

  private final String TAG = "UNI-JKK";
  /** Camera config 成像质量 high medium low */
  private enum ImageResolution {
    /**
     * The order matters: getCameraConfigWithSelectedResolution maps these values to indexes 0, 1
     * and 2 of its list sorted by image height.
     */
    LOW_RESOLUTION,
    MEDIUM_RESOLUTION,
    HIGH_RESOLUTION
  };

  /** Camera 成像方式 跳过缓存或GPU缓存*/
  private enum ImageAcquisitionPath {
    /**
     * This field is final and set to CPU_DIRECT_ACCESS, so onDrawFrame always takes the direct CPU
     * image branch.
     */
    CPU_DIRECT_ACCESS,
    GPU_DOWNLOAD
  };

  /** AR Camera 画面内容 */
  private GLSurfaceView surfaceView;
  /** camera config选择 默认中等*/
  private CameraConfig cpuLowResolutionCameraConfig;
  /**
   * obtainCameraConfigs applies only the medium config to the session; the low and high ones are
   * computed and stored.
   */
  private CameraConfig cpuMediumResolutionCameraConfig;
  private CameraConfig cpuHighResolutionCameraConfig;

  /**
   * Passed negated to requestInstall, so ARCore installation is requested at most once until
   * onFinishLayout resets it.
   */
  private boolean installRequested;
  /**
   * Filled by getCameraIntrinsicsText with fourteen arguments in this order: two labels, focal
   * length, principal point, a label and the image size, field of view in degrees, then smoothed
   * time and rate for render and CPU frames.
   */
  private final String CAMERA_INTRINSICS_TEXT_FORMAT =
    "\tUnrotated Camera %s %s Intrinsics:\n"
      + "\tFocal Length: (%.2f, %.2f)\n"
      + "\tPrincipal Point: (%.2f, %.2f)\n"
      + "\t%s Image Dimensions: (%d, %d)\n"
      + "\tUnrotated Field of View: (%.2f˚, %.2f˚)\n"
      + "\tRender frame time: %.1f ms (%.0ffps)\n"
      + "\tCPU image frame time: %.1f ms (%.0ffps)";

  private TrackingStateHelper trackingStateHelper;
  /** AR 画面旋转屏幕适应 */
  private CpuImageDisplayRotationHelper cpuImageDisplayRotationHelper;

  /**
   * Stays null until onActivityResume creates it; onDrawFrame draws nothing past the clear while
   * it is null.
   */
  private Session session;
  private Config config;
  /**
   * Equal to 180 / π, used to turn the field-of-view radians into degrees.
   */
  private final float RADIANS_TO_DEGREES = 57.29578f;
  /** 图像渲染方式：ImageAcquisitionPath 选项 GPU不用*/
  private final ImageAcquisitionPath imageAcquisitionPath =
    ImageAcquisitionPath.CPU_DIRECT_ACCESS;
  /**
   * Owns the GL texture that the session fills with the camera image each frame.
   */
  private final CpuImageRenderer cpuImageRenderer = new CpuImageRenderer();
  private final EdgeDetector edgeDetector = new EdgeDetector();
  /** Guards frame processing on the GL thread. */
  private final Object frameImageInUseLock = new Object();

  private final TextureReader textureReader = new TextureReader();
  /**
   * A value of -1 means no frame has been submitted to textureReader yet; the GPU path then draws
   * without a CPU image.
   */
  private int gpuDownloadFrameBufferIndex = -1;
  /** GL缓存宽高*/
  private final int TEXTURE_WIDTH = 1920;
  private final int TEXTURE_HEIGHT = 1080;
  /** CPU 缓存宽高*/
  private final int IMAGE_WIDTH = 1280;
  /**
   * Size given to textureReader.create and to the draw call on the GPU path.
   */
  private final int IMAGE_HEIGHT = 720;
  /** FrameTime统计*/
  private final FrameTimeHelper renderFrameTimeHelper = new FrameTimeHelper();
  private final FrameTimeHelper cpuImageFrameTimeHelper = new FrameTimeHelper();
  /** 图像存储 */
  private FragmentActivity mActivity;
  /**
   * Folder for all jpg files and Info.txt; set by takePhoto or takeVideo before any save.
   */
  private String mGalleryPath; // 保存路径
  /**
   * Number of the next saved frame, written as a five-digit name such as 00003.jpg; incremented
   * only after a save.
   */
  private int countFrame = 0; // pic frame
  /**
   * Rebuilt on every drawn frame; holds the Info.txt line for the frame about to be saved.
   */
  private String strEI = ""; //内参外参文件
  /**
   * One-shot request: the next drawn frame saves one image, then the flag is cleared.
   */
  private boolean isSave = false;
  /**
   * While true, every drawn frame is saved and its name is appended to mVideoPath.
   */
  private boolean isVideo = false; //true 为拍视频
  private boolean mHasCoverImage = false; // 封面
  /**
   * Names, without extension, of the frames saved during the current recording; returned to JS
   * when recording stops.
   */
  private JSONArray mVideoPath = new JSONArray(); // view video 的路径 frame char

  /**
   * mActivity stays null when the context is not a FragmentActivity, and both helpers are then
   * built with null.
   */
  public CameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
    super(instance, parent, data);
    Context context = instance.getContext();
    if (context instanceof FragmentActivity) {
      mActivity = (FragmentActivity) context;
    }
    trackingStateHelper = new TrackingStateHelper(mActivity);
    cpuImageDisplayRotationHelper = new CpuImageDisplayRotationHelper(mActivity);
  }

  @Override
  protected GLSurfaceView initComponentHostView(@NonNull Context context) {
    Log.e(TAG, "initComponentHostView: ");
    GLSurfaceView arOne = new GLSurfaceView(context);
    // Keeps the EGL context across pause, so textures created in onSurfaceCreated can survive
    // onPause and onResume.
    arOne.setPreserveEGLContextOnPause(true);
    arOne.setEGLContextClientVersion(2);
    // Requests 8-bit RGBA with a 16-bit depth buffer and no stencil.
    arOne.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    arOne.setRenderer(this);
    // Continuous mode makes onDrawFrame run repeatedly without explicit render requests.
    arOne.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    arOne.setWillNotDraw(false);
    // 视窗四周圆角
    arOne.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        int leftMargin = 0;
        int topMargin = 0;
        // With both margins at zero the outline covers the view's visible size; a visible rect
        // from 100 to 500 horizontally gives a width of 400 starting at 0.
        Rect selfRect = new Rect(leftMargin, topMargin,
          rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
        outline.setRoundRect(selfRect, 50);
      }
    });
    // Clipping to the outline is what makes the rounded corners apply to the GL content.
    arOne.setClipToOutline(true);

    surfaceView = arOne;
    return arOne;
  }

  /**
   * Runs off the UI thread; the photo itself is written later by the GL thread on its next frame.
   */
  @UniJSMethod(uiThread = false)
  public void takePhoto(String name, String num){
    //判空处理
    if(name==null||name.length()==0||isSave) return;
    File gallery = mActivity.getExternalFilesDir("GoodsPhoto");
    if(!gallery.exists()){
      gallery.mkdir();
    }

    File curGallery = new File(gallery, name);
    // A new folder name clears every existing entry in GoodsPhoto first, so only one named folder
    // is kept; a reused name keeps its files and adds to them.
    if(!curGallery.exists()){
      // 清过往文件
      File [] files = gallery.listFiles();
      for(File f: files){
        deleteDirectory(f);
      }
      curGallery.mkdir();
    }
    mGalleryPath = curGallery.getAbsolutePath();
    // num sets the file number, so "3" gives 00003.jpg; a non-numeric value throws
    // NumberFormatException before isSave is set.
    countFrame = Integer.valueOf(num);
    isSave = true;
  }

  /**
   * Acts as a toggle: the first call starts recording and the second stops it, and the callback is
   * invoked only on the stopping call.
   */
  @UniJSMethod(uiThread = true)
  public void takeVideo(UniJSCallback callback){
    if(isVideo){
      JSONObject res = new JSONObject();
      res.put("path", mGalleryPath);
      res.put("name", mVideoPath);
      callback.invoke(res);
    }else{
      // 初始化当前路径
      mGalleryPath = mActivity.getExternalFilesDir("GoodsVideo").getAbsolutePath();
      File curGallery = new File(mGalleryPath);
      if(curGallery.exists()){
        deleteDirectory(curGallery);
      }
      curGallery.mkdir();
      // 初始化videoPath
      mVideoPath.clear();
      mHasCoverImage = false;
      countFrame = 0;
      strEI = "";
    }
    // 切换照片视频状态
    isVideo = !isVideo;
  }

  /**
   * Deletes children depth-first so that each directory is empty by the time it is deleted.
   */
  private void deleteDirectory(File dir) {
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      for (File file : files) {
        deleteDirectory(file);
      }
      dir.delete();
    } else if (dir.isFile()) {
      dir.delete();
    }
  }

  @Override
  protected void onFinishLayout() {
    super.onFinishLayout();
    Log.e(TAG, "onFinishLayout: ");
    // Registering the frame-time helpers as lifecycle observers ties their timing to the
    // activity's resume and pause.
    mActivity.getLifecycle().addObserver(renderFrameTimeHelper);
    mActivity.getLifecycle().addObserver(cpuImageFrameTimeHelper);
    // 打开组件时先开启摄像头session，session resume,失败报fail
    installRequested = false;
    onActivityResume();
  }

  @Override
  public void onActivityDestroy() {
    // Nulling the session makes a later resume create a fresh one.
    if (session != null) {
      session.close();
      session = null;
    }
    super.onActivityDestroy();
  }

  /**
   * Called when the app's resume lifecycle event is broadcast, indicating that it is visible and
   * receiving user input.
   */
  @Override
  public void onActivityResume() {
    super.onActivityResume();
    Log.e(TAG, "onActivityResume: ");
    // The session is built once; later resumes reuse it and only pick a config and resume.
    if (session == null) {
      Exception exception = null;
      String message = "This device does not support AR";
      int code = 0;
      try {
        // On INSTALL_REQUESTED the method returns, and the next resume calls again with false, so
        // the user is not prompted twice.
        switch (ArCoreApk.getInstance().requestInstall(mActivity, !installRequested)) {
          case INSTALL_REQUESTED:
            installRequested = true;
            return;
          case INSTALLED:
            break;
        }
        // Without permission the method returns; the session is created on a later resume after
        // the permission is granted.
        if (!CameraPermissionHelper.hasCameraPermission(mActivity)) {
          CameraPermissionHelper.requestCameraPermission(mActivity);
          return;
        }
        session = new Session(mActivity);
        config = new Config(session);
        // A null message marks success, so the failure branch below is skipped.
        message = null;
        code = 0;
      } catch (UnavailableArcoreNotInstalledException | UnavailableUserDeclinedInstallationException e) {
        message = "Please install ARCore";
        code = 100;
        exception = e;
      } catch (UnavailableApkTooOldException e) {
        message = "Please update ARCore";
        code = 101;
        exception = e;
      } catch (UnavailableSdkTooOldException e) {
        message = "Please update this app";
        code = 102;
        exception = e;
      } catch (Exception e) {
        message = "This device does not support AR";
        code = 103;
        exception = e;
      }
      if (message != null) {
        fireFailEvent(code, message);
        Log.e(TAG, "Exception creating session", exception);
        return;
      }
    }
    // The camera config is chosen before session.resume().
    obtainCameraConfigs();
    try {
      session.resume();
    } catch (CameraNotAvailableException e) {
      // In some cases (such as another camera app launching) the camera may be given to
      // a different app instead. Handle this properly by showing a message and recreate the
      // session at the next iteration.
      fireFailEvent(104, "Camera not available. Try restarting the app.");
      // Closing and nulling the session makes the next resume rebuild it from scratch.
      session.close();
      session = null;
      return;
    }
    surfaceView.onResume();
    cpuImageDisplayRotationHelper.onResume();
    config.setFocusMode(Config.FocusMode.AUTO);
    session.configure(config);
    // A splitter position of 1.0 is above the 0.5 threshold in getCameraIntrinsicsText, so texture
    // intrinsics are the ones recorded.
    cpuImageRenderer.setSplitterPosition(1.0f);
  }


  /**
   * Called when the app's pause lifecycle event is broadcast, indicating that it lost focus or has
   * been completely hidden.
   */
  @Override
  public void onActivityPause() {
    super.onActivityPause();
    if (session != null) {
      cpuImageDisplayRotationHelper.onPause();
      surfaceView.onPause();
      session.pause();
    }
  }

  /** Callback for the result from requesting permissions. */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Code 105 is reported, and the activity is finished whenever permission is still missing.
    if (!CameraPermissionHelper.hasCameraPermission(mActivity)) {
      fireFailEvent(105, "Camera permission is needed to run this application");
      if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(mActivity)) {
        // Permission denied with checking "Do not ask again".
        CameraPermissionHelper.launchPermissionSettings(mActivity);
      }
      mActivity.finish();
    }
  }

  /**
   * Callable from the GL thread because the event is posted to the UI thread; JS receives
   * detail.msg and detail.code.
   */
  private void fireFailEvent(int code, String msg) {
    //需要在主线程中操作
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Map<String,Object> detail = new HashMap<>();
        detail.put("msg",msg);
        detail.put("code",code);
        Map<String,Object> params = new HashMap<>();
        params.put("detail",detail);
        fireEvent("fail",params);
      }
    });
  }

  /**
   * Sent only for single photo saves; name is the five-digit frame name without ".jpg".
   */
  private void fireSuccessEvent(String path, String name) {
    //需要在主线程中操作
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Map<String,Object> detail = new HashMap<>();
        detail.put("path",path);
        detail.put("name",name);
        Map<String,Object> params = new HashMap<>();
        params.put("detail",detail);
        fireEvent("success", params);
      }
    });
  }

  /* GLSurfaceView.Renderer 的重写 */
  // GLSurfaceView.Renderer interface

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Log.e(TAG, "onSurfaceCreated: ");
    GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
    try {
      /** prepare textures. */
      cpuImageRenderer.createOnGlThread(mActivity);
      // The reader is set up for 1280×720 I8 frames, but only the GPU download path reads from it.
      textureReader.create(
        /*context=*/mActivity,
        /*imageFormat=*/TextureReaderImage.IMAGE_FORMAT_I8,
        /*imageWidth=*/IMAGE_WIDTH,
        /*imageHeight=*/IMAGE_HEIGHT,
        /*handleNumAuto= */false);
    } catch (IOException e) {
      // Code 106 covers a failure in either renderer or reader setup.
      fireFailEvent(106, "Failed to read an asset file");
      Log.e(TAG, "Failed to read an asset file", e);
    }
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    cpuImageDisplayRotationHelper.onSurfaceChanged(width, height);
    GLES20.glViewport(0, 0, width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // 渲染前清空缓冲区
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    /* Check session */
    if (session == null) {
      return;
    }

    // Rendering and file writes for a frame happen together under this lock.
    synchronized (frameImageInUseLock) {

      cpuImageDisplayRotationHelper.updateSessionIfNeeded(session);

      try {
        /* try blocks to catch exceptions from session.update() */
        session.setCameraTextureName(cpuImageRenderer.getTextureId());
        Frame frame = session.update();
        Camera camera = frame.getCamera();
        trackingStateHelper.updateKeepScreenOnFlag(camera.getTrackingState());
        renderFrameTimeHelper.nextFrame();
        // Only the strEI side effect is used here; the returned text is discarded. It runs before
        // rendering, so a frame saved below gets this frame's line.
        getCameraIntrinsicsText(frame);

        // imageAcquisitionPath is fixed to CPU_DIRECT_ACCESS, so this frame goes through
        // renderProcessedImageCpuDirectAccess.
        switch (imageAcquisitionPath) {
          case CPU_DIRECT_ACCESS:
            renderProcessedImageCpuDirectAccess(frame);
            break;
          case GPU_DOWNLOAD:
            renderProcessedImageGpuDownload(frame);
            break;
        }

      } catch (Exception ex) {
        // Any exception from update or rendering is reported as code 107 on each frame where it
        // occurs.
        fireFailEvent(107, "Exception on the OpenGL thread");
        Log.e(TAG, "Exception on the OpenGL thread", ex);
      }
    }
  }

  private void renderProcessedImageCpuDirectAccess(Frame frame) {
    // try-with-resources closes the camera image after the frame is drawn or saved.
    try (Image image = frame.acquireCameraImage()) {
      // A Bitmap is built for every frame; it is written out only when a save is due.
      Bitmap bitmap = imageToBitmap(image);
      if (isSave || isVideo) {
        // strEI was built for this frame in onDrawFrame before rendering. Info.txt is written
        // before the jpg it names.
        writeTxtToFile(strEI, "Info.txt");
        // Example: with countFrame 12 this writes 00012.jpg, matching the "00012.jpg&..." line
        // just appended to Info.txt.
        saveBmp2Gallery(mActivity.getApplicationContext(), bitmap, autoGenericCode(String.valueOf(countFrame), 5));
        countFrame += 1;
        // Clearing isSave in video mode as well changes nothing, since isVideo alone keeps frames
        // saving.
        isSave = false;
      }

      // The format check runs after the save, so a frame in another format may already have been
      // written before the exception.
      if (image.getFormat() != ImageFormat.YUV_420_888) {
        throw new IllegalArgumentException(
          "Expected image in YUV_420_888 format, got format " + image.getFormat());
      }
      // Passing null cpuImageData makes the renderer draw only the camera texture.
      cpuImageRenderer.drawWithCpuImage(frame, image.getWidth(), image.getHeight(),
        /* cpuImageData=*/ null, cpuImageDisplayRotationHelper.getViewportAspectRatio(),
        cpuImageDisplayRotationHelper.getCameraToDisplayRotation());
      cpuImageFrameTimeHelper.nextFrame();

    } catch (NotYetAvailableException e) {
      // Code 108 is sent each time a CPU image is not yet available.
      cpuImageRenderer.drawWithoutCpuImage();
      // CPU_DIRECT_ACCESS模式一般不会执行，报错等待下一帧
      fireFailEvent(108, "Exception on renderProcessedImageCpuDirectAccess");
    }
  }

  /** 保存 Bmp to .jpg */
  public void saveBmp2Gallery(Context context, Bitmap bmp, String picName) {
    FileOutputStream fos = null;
    FileOutputStream fosFirst = null;
    try{
      File file = new File(mGalleryPath , picName + ".jpg");
      fos = new FileOutputStream(file);

      if (fos != null) {
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        if(isVideo){
          mVideoPath.add(picName);
          if(!mHasCoverImage){
            Matrix m =new Matrix();
            // Rotating about the center with createBitmap also swaps the bounds, so a 1280×720
            // frame gives a 720×1280 cover.
            m.setRotate(90, (float)bmp.getWidth()/2, (float)bmp.getHeight()/2);
            Bitmap b2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // 保存封面图片
            File firstFile = new File(mGalleryPath, "cover" + ".jpg");
            // Any cover left from an earlier recording is removed before the new one is written.
            if (firstFile.exists()) {
              // Delete the file
              firstFile.delete();
            }
            fosFirst = new FileOutputStream(firstFile);
            b2.compress(Bitmap.CompressFormat.JPEG, 100, fosFirst);
            // Set so that only the first frame of a recording becomes the cover; takeVideo resets
            // it.
            mHasCoverImage = true;
          }
        }else{
          // 发送文件保存成功通知 path characters
          fireSuccessEvent(mGalleryPath, picName);
        }
      }
    }catch (Exception e){
      e.getStackTrace();
      // Code 109 is reported for any failure while writing the frame or cover.
      fireFailEvent(109, "Exception on saveBmp2Gallery");
    } finally {
      try {
        // Both streams are closed here whether or not the writes succeeded.
        if (fos != null) {
          fos.close();
        }
        if (fosFirst != null) {
          fosFirst.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  // cpu 内外参写入文件
  private boolean writeTxtToFile(String strcontent, String fileName) {
    // strcontent参数为要写入的内容；

    Log.e(TAG, "Create the file:" + mActivity.getApplicationContext().getPackageName());
    // Info.txt sits in the same folder as the jpg files it describes.
    String strFilePath = mGalleryPath + File.separator + fileName;
    // 每次写入时，都换行写
    String strContent = strcontent + "\r\n";
    try {
      File file = new File(strFilePath);
      if (!file.exists()) {
        Log.e(TAG, "Create the file:" + strFilePath);
        file.createNewFile();
      }
      // 追加写入，mode： rwd
      RandomAccessFile raf = new RandomAccessFile(file, "rwd");
      try {
        // Seeking to the current length appends instead of overwriting earlier lines.
        raf.seek(file.length());
        raf.write(strContent.getBytes());
      } finally {
        raf.close();
      }
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Error on write File:" + e);
      fireFailEvent(110, "Exception on write File");
      // Returns false after reporting code 110; the caller ignores the result and saves the jpg
      // anyway.
      return false;
    }
  }


  // GPU下载
  private void renderProcessedImageGpuDownload(Frame frame) {

    // If there's an available CPU buffer to render.
    if (gpuDownloadFrameBufferIndex >= 0) {

      // Reads the buffer submitted on the previous frame, so the processed image lags the camera
      // by one frame.
      final TextureReaderImage textureReaderImage = textureReader.acquireFrame(gpuDownloadFrameBufferIndex);

      // 1 为 I8 格式
      if (textureReaderImage.format != TextureReaderImage.IMAGE_FORMAT_I8) {
        throw new IllegalArgumentException("Expected image in I8 format, got format " + textureReaderImage.format);
      }

      ByteBuffer processedImageBytesGrayscale  = edgeDetector.detect(textureReaderImage.width, textureReaderImage.height,
        /* lineStride=*/textureReaderImage.width, textureReaderImage.buffer);

      textureReader.releaseFrame(gpuDownloadFrameBufferIndex);

      cpuImageRenderer.drawWithCpuImage(frame, IMAGE_WIDTH, IMAGE_HEIGHT,
        processedImageBytesGrayscale, cpuImageDisplayRotationHelper.getViewportAspectRatio(),
        cpuImageDisplayRotationHelper.getCameraToDisplayRotation());
      cpuImageFrameTimeHelper.nextFrame();

    } else { // if CPU buffer is not ready, draw the camera image only.
      cpuImageRenderer.drawWithoutCpuImage();
    }
    // Submits this frame's texture; the returned index is read on the next call.
    gpuDownloadFrameBufferIndex =
      textureReader.submitFrame(cpuImageRenderer.getTextureId(), TEXTURE_WIDTH, TEXTURE_HEIGHT);
  }

  /**
   * Lists all the supported CameraConfigs. Each config defines capabilities supported when
   * that CameraConfig is selected. Ex: supported maximum Texture size, back camera/front
   * camera, depth sensor availability etc.
   *
   * <p>Each CameraConfig is associated with CPU image size, GPU texture size maximum and minimum
   * range of FPS the camera operates at. So by selecting a specific camera config, all those
   * properties are selected. For this application, CPU image size is the one which will be used to
   * make the selection.
   */
  private void obtainCameraConfigs() {
    if (session != null) {
      // Only configs whose target frame rate is 30 or 60 fps are listed.
      CameraConfigFilter cameraConfigFilter = new CameraConfigFilter(session).setTargetFps(
        EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30, CameraConfig.TargetFps.TARGET_FPS_60));
      List<CameraConfig> cameraConfigs = session.getSupportedCameraConfigs(cameraConfigFilter);
      Log.e(TAG, "Size of supported CameraConfigs list is " + cameraConfigs.size());
      cpuLowResolutionCameraConfig = getCameraConfigWithSelectedResolution(cameraConfigs, ImageResolution.LOW_RESOLUTION);
      cpuMediumResolutionCameraConfig = getCameraConfigWithSelectedResolution(cameraConfigs, ImageResolution.MEDIUM_RESOLUTION);
      cpuHighResolutionCameraConfig = getCameraConfigWithSelectedResolution(cameraConfigs, ImageResolution.HIGH_RESOLUTION);
      // Applies the middle of the first three sizes.
      session.setCameraConfig(cpuMediumResolutionCameraConfig);
    }
  }

  /**
   * Get CameraConfig with selected CPU image resolution from given list of supported camera configs.
   */
  private static CameraConfig getCameraConfigWithSelectedResolution(
    List<CameraConfig> cameraConfigs, ImageResolution selectedImageResolution) {

    List<CameraConfig> filteredCameraConfigs =
      new ArrayList<>(cameraConfigs.subList(0, Math.min(cameraConfigs.size(), 3)));
    // Sorts ascending by image height; heights 720, 480, 1080 become 480, 720, 1080, so low,
    // medium and high pick 480, 720 and 1080.
    Collections.sort(filteredCameraConfigs, (cameraConfig1, cameraConfig2) -> {
      Integer resolution1 =
        cameraConfig1.getImageSize().getHeight();
      Integer resolution2 =
        cameraConfig2.getImageSize().getHeight();
      return resolution1.compareTo(resolution2);
    });
    int selectedImageSizeIndex = 0;
    switch (selectedImageResolution) {
      case LOW_RESOLUTION:
        selectedImageSizeIndex = 0;
        break;
      case MEDIUM_RESOLUTION:
        selectedImageSizeIndex = 1;
        break;
      case HIGH_RESOLUTION:
        selectedImageSizeIndex = 2;
        break;
    }
    // A camera with fewer than three sizes gives its largest for the indexes it lacks.
    return filteredCameraConfigs.get(Math.min(selectedImageSizeIndex, filteredCameraConfigs.size() - 1));
  }

  /**
   * Generate a string containing the camera intrinsics for the current frame.
   *
   * @param frame current frame.
   * @return the generated text.
   */
  private String getCameraIntrinsicsText(Frame frame) {
    Camera camera = frame.getCamera();

    //根据拖拽调整渲染
    boolean fromTexture = cpuImageRenderer.getSplitterPosition() > 0.5f;
    CameraIntrinsics cameraIntrinsics =
      (fromTexture ? camera.getTextureIntrinsics() : camera.getImageIntrinsics());
    String sourceText = fromTexture ? "Texture" : "Image";
    String imgText = fromTexture ? "GPU" : "CPU";

    // The pose is the camera's in world coordinates: rotation quaternion qx, qy, qz, qw and
    // translation tx, ty, tz.
    Pose poseWC = frame.getCamera().getPose();

    float x = poseWC.qx();
    float y = poseWC.qy();
    float z = poseWC.qz();
    float w = poseWC.qw();
    float tx = poseWC.tx();
    float ty = poseWC.ty();
    float tz = poseWC.tz();

    String str_pose = Float.toString(x) + "," + Float.toString(y)
      + "," + Float.toString(z) + "," + Float.toString(w) + ";" + Float.toString(tx)
      + "," + Float.toString(ty) + "," + Float.toString(tz);

    float[] fl = cameraIntrinsics.getFocalLength();
    float[] pp = cameraIntrinsics.getPrincipalPoint();
    int[] size = cameraIntrinsics.getImageDimensions();
    // Intrinsics are written as focal length, then image size, then principal point, each pair
    // separated by ";".
    String str_in = Float.toString(fl[0]) + "," + Float.toString(fl[1])
      + ";" + Integer.toString(size[0]) + "," + Integer.toString(size[1])
      + ";" + Float.toString(pp[0]) + "," + Float.toString(pp[1]);

    // Line format is "NNNNN.jpg&qx,qy,qz,qw;tx,ty,tz&fx,fy;width,height;cx,cy", for example
    // "00012.jpg&...". countFrame is only incremented after a save, so the name here matches the
    // jpg that this frame is saved as, with this frame's pose and intrinsics.
    strEI = autoGenericCode(String.valueOf(countFrame), 5) + ".jpg&" + str_pose + "&" + str_in ;

    // Field of view is 2·atan(size / (2·focal)); a width of 1920 with fx 1500 gives 2·atan(0.64) ≈
    // 1.139 rad ≈ 65.2°.
    float fovX = (float) (2.0 * Math.atan2(size[0], (2.0 * fl[0])));
    float fovY = (float) (2.0 * Math.atan2(size[1], (2.0 * fl[1])));

    return String.format(CAMERA_INTRINSICS_TEXT_FORMAT, imgText, sourceText,
      fl[0], fl[1],
      pp[0], pp[1],
      imgText, size[0], size[1],
      fovX * RADIANS_TO_DEGREES, fovY * RADIANS_TO_DEGREES,
      renderFrameTimeHelper.getSmoothedFrameTime(), renderFrameTimeHelper.getSmoothedFrameRate(),
      cpuImageFrameTimeHelper.getSmoothedFrameTime(), cpuImageFrameTimeHelper.getSmoothedFrameRate());
  }

  /**
   * Copies all of plane 0, then all of plane 2, then all of plane 1 into one array, decodes it as
   * NV21 through a quality-100 JPEG and returns the decoded Bitmap.
   */
  private Bitmap imageToBitmap(Image image){
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    ByteBuffer imageBuffer0 = image.getPlanes()[0].getBuffer();
    ByteBuffer imageBuffer1 = image.getPlanes()[1].getBuffer();
    ByteBuffer imageBuffer2 = image.getPlanes()[2].getBuffer();

    int imageLength0 = imageBuffer0.remaining();
    int imageLength1 = imageBuffer1.remaining();
    int imageLength2 = imageBuffer2.remaining();

    // The array size is the sum of the three buffers' remaining bytes, not a value computed from
    // width and height.
    byte[] nv21 = new byte[imageLength0 + imageLength1 + imageLength2];

    imageBuffer0.get(nv21, 0, imageLength0);
    imageBuffer2.get(nv21, imageLength0, imageLength2);
    imageBuffer1.get(nv21, imageLength0 + imageLength2,imageLength1);

    // image.getWidth() 和 image.getHeight() 拼接后的宽高
    YuvImage yuvImage = new YuvImage(
      nv21,
      ImageFormat.NV21,
      imageWidth,
      imageHeight,
      null
    );

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The full width-by-height rect is compressed, so the Bitmap has the camera image size.
    yuvImage.compressToJpeg(
      new Rect(0, 0, imageWidth, imageHeight),
      100,
      bos
    );

    byte[] jpegByteArray = bos.toByteArray();
    return BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
  }

  // 生成通用编号，eg:00001
  private String autoGenericCode(String code, int num) {
    // Pads with zeros to num digits: "12" with 5 gives "00012"; longer numbers are not cut, so
    // 123456 stays "123456"; non-numeric text throws NumberFormatException.
    return String.format("%0" + num + "d", Integer.parseInt(code));
  }
}
