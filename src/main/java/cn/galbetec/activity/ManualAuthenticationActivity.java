/*
 * Runs a manual identity check that collects a real name, an ID card number and three photos (ID
 * front, ID back, half body), then submits them with the device's location. Tapping a photo view
 * sets currentPhoto and requests permissions with code 2. The grant opens the camera on a fixed
 * DCIM file, and its result starts a crop. The crop output is decoded, saved as a PNG and
 * uploaded, and the returned URL lands in the slot that currentPhoto names. Submitting validates
 * the fields and photos, then requests permissions with code 3. That grant starts location, and
 * the listener sends the SubmitCertifyParam request. currentPhoto, cropUri, dialog and the three
 * URL fields are shared across these asynchronous steps.
 */
package cn.galbetec.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galbetec.R;
import cn.galbetec.data.IntentData;
import cn.galbetec.data.param.BaseParam;
import cn.galbetec.data.param.SubmitCertifyParam;
import cn.galbetec.data.vo.AuthRefreshEvent;
import cn.galbetec.data.vo.BaseVo;
import cn.galbetec.sdk.lbs.LBSSDK;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.file.FileService;
import cn.galbetec.services.https.NetReq;
import cn.galbetec.services.https.commons.Response;
import cn.galbetec.utils.IdCardValidate;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.gyf.barlibrary.ImmersionBar;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class ManualAuthenticationActivity extends BaseActivity {

    @Bind(R.id.iv_photo_positive)
    ImageView ivPhotoPositive;
    @Bind(R.id.iv_photo_negative)
    ImageView ivPhotoNegative;
    @Bind(R.id.iv_half_body)
    ImageView ivHalfBody;
    @Bind(R.id.rl_commit_examine)
    RelativeLayout rlCommitExamine;
    @Bind(R.id._title_left)
    ImageView TitleLeft;
    @Bind(R.id.et_id_card)
    EditText etIdCard;
    @Bind(R.id.et_real_name)
    EditText etRealName;
    @Bind(R.id._title_et)
    TextView TitleEt;
    /**
     * Replaced by a new loading dialog on every permission grant in onSucceed. Shown while saving,
     * uploading and locating, and dismissed by the upload callbacks, the save failure branch and
     * the location listener.
     */
    Dialog dialog;

    /**
     * These fixed names make each capture for a slot overwrite the previous capture in DCIM.
     */
    private final String IMAGE_POSITIVE_NAME = "positive.png";
    private final String IMAGE_NEGATIVE_NAME = "negative.png";
    private final String IMAGE_HALF_BODY = "half.png";

    /**
     * These request codes tell onActivityResult whether the camera or the crop screen has
     * returned.
     */
    private final int CAMERA_REQUEST_CODE = 1;
    private final int RESULT_REQUEST_CODE = 2;

    /**
     * Filled only when submit is tapped, and read later by the location listener when it builds
     * the request.
     */
    String idcard = "";
    String realname = "";
    //当前拍摄的照片：3 身份证正面，4 身份证反面，5 半身照
    private int currentPhoto = 3;
    /**
     * Each URL stays null until its upload succeeds, and submit refuses to continue while any of
     * the three is null. A stored value is always absolute, because relative URLs get the PhotoUrl
     * prefix.
     */
    private String positiveUrl = null;
    private String negativeUrl = null;
    private String halfBodyUrl = null;
    /**
     * A new client is created for each submit attempt, and it is stopped and destroyed by the
     * listener on its first callback.
     */
    private AMapLocationClient locationClient = null;
    /**
     * Set by startPhotoZoom to the file the crop screen writes. It is read back when
     * RESULT_REQUEST_CODE returns.
     */
    private Uri cropUri = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        ButterKnife.bind(this);
        setImmersionBar();
        TitleEt.setText("实名认证");
    }

    @Override
    public void setImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.relayout_home_top_id2)
                .init();
    }

    /**
     * The three photo views set currentPhoto before asking for permission. Every later step of the
     * photo flow reads currentPhoto, not the view that was tapped.
     */
    @OnClick({R.id._title_left, R.id.iv_photo_positive, R.id.iv_photo_negative, R.id.iv_half_body, R.id.rl_commit_examine})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id._title_left:
                // The back button returns RESULT_CANCELED with no data intent.
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
            case R.id.iv_photo_positive:
                currentPhoto = 3;
                // Request code 2 sends onSucceed to the camera branch. Every other code goes to
                // the location branch.
                reqPermission(2, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case R.id.iv_photo_negative:
                currentPhoto = 4;
                reqPermission(2, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case R.id.iv_half_body:
                currentPhoto = 5;
                reqPermission(2, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case R.id.rl_commit_examine:
                // When isFastClick() returns false, the tap is ignored.
                if (!isFastClick()) return;
                idcard = etIdCard.getText().toString().trim();
                realname = etRealName.getText().toString().trim();
                // A new two-slot queue is filled with one prompt and value pair per field. A false
                // result from checkData() stops the submit.
                queue = new ArrayBlockingQueue<>(2);
                addQueue("请输入真实姓名", realname);
                addQueue("请输入身份证号", idcard);
                if (!checkData()) return;
                try {
                    // An empty message means the number passed, and any other text is shown as the
                    // reason.
                    String message = IdCardValidate.IDCardValidate(idcard);
                    if (!message.equals("")) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (ParseException e1) {
                    // A birth date that can't be read rejects the number.
                    e1.printStackTrace();
                    Toast.makeText(this, "身份证生日无效。", Toast.LENGTH_LONG).show();
                    return;
                }
                // The checks run in order: required fields, ID number, Chinese name, then photos.
                // The first failure shows one toast and ends the submit.
                if (!IdCardValidate.isName(realname)) {
                    Toast.makeText(this, "请输入正确中文名字", Toast.LENGTH_LONG).show();
                    return;
                }
                if (positiveUrl == null || negativeUrl == null || halfBodyUrl == null) {
                    Toast.makeText(this, "请完整拍摄身份证照片", Toast.LENGTH_LONG).show();
                    return;
                }
                // Location permissions are requested with storage and phone state. Once they are
                // granted, onSucceed shows the dialog and starts locating.
                reqPermission(3, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
                break;
        }
    }

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        super.onSucceed(requestCode, grantPermissions);
        // The dialog is created here for camera grants too, so saveBitmap later has a dialog to
        // show.
        dialog = NetReq.createLoadingDialog(this);
        if (2 == requestCode) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//调用android的相机
            //判断存储卡是否可用，存储照片文件
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The file name is chosen from currentPhoto, so each slot reuses one fixed DCIM file.
                // When storage is not mounted, the camera starts without EXTRA_OUTPUT.
                File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File photoFile = null;
                if (currentPhoto == 3) {
                    photoFile = new File(externalStoragePublicDirectory, IMAGE_POSITIVE_NAME);
                } else if (currentPhoto == 4) {
                    photoFile = new File(externalStoragePublicDirectory, IMAGE_NEGATIVE_NAME);
                } else {
                    photoFile = new File(externalStoragePublicDirectory, IMAGE_HALF_BODY);
                }
                // The camera writes the full image to this file URI, so the result intent's data
                // is not needed afterwards.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
        }else {
            dialog.show();
            // LBSSDK builds a configured client. locationListener handles the first result, and it
            // also does the submission.
            locationClient = new LBSSDK().initLocation(this);
            //设置定位监听
            locationClient.setLocationListener(locationListener);
            locationClient.startLocation();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or crop changes nothing, and the slot keeps any URL it already had.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:

                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // Rebuilds the same DCIM path that was handed to the camera, so currentPhoto
                        // must not have changed since the capture started.
                        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        File photoFile = null;
                        if (currentPhoto == 3) {
                            photoFile = new File(externalStoragePublicDirectory, IMAGE_POSITIVE_NAME);
                            // cropUri now holds the output path of the crop that has just been
                            // launched.
                            cropUri = startPhotoZoom(Uri.fromFile(photoFile));
                        } else if (currentPhoto == 4) {
                            photoFile = new File(externalStoragePublicDirectory, IMAGE_NEGATIVE_NAME);
                            cropUri = startPhotoZoom(Uri.fromFile(photoFile));
                        } else {
                            photoFile = new File(externalStoragePublicDirectory, IMAGE_HALF_BODY);
                            cropUri = startPhotoZoom(Uri.fromFile(photoFile));
                        }
                    } else {
                        Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case RESULT_REQUEST_CODE:
                    try {
                        // Reads the crop output through the URI stored when the crop was started.
                        // An empty or unreadable output decodes to null and is not saved.
                        InputStream in = getContentResolver().openInputStream(cropUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // saveBitmap shows the loading dialog, writes the file and starts the
                        // upload.
                        if (bitmap != null) saveBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // The base class receives every result, including cancelled ones, after this method's own
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launches the crop screen with RESULT_REQUEST_CODE and returns the file URI the crop was told
     * to write. The two branches differ only in shape. The half-body photo uses a 768:1024 aspect
     * and a 300x428 output. ID sides use 856:540 and 428x300.
     */
    public Uri startPhotoZoom(Uri uri) {
        Uri imageUri = null;
        if (currentPhoto == 5) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            // crop 设置是否需要裁减
            intent.putExtra("crop", "true");
            // aspectX,aspectY 是宽高的比例
            intent.putExtra("aspectX", 768);
            intent.putExtra("aspectY", 1024);
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 428);
            // A second putExtra with "return-data" later replaces this value with false, so the
            // crop hands back no bitmap in the intent. The image is read from the output file
            // instead.
            intent.putExtra("return-data", true);
            String storage = Environment.getExternalStorageDirectory().toString();
            // The millisecond timestamp gives each crop its own file, such as "<millis>crop.jpg",
            // in the external storage root.
            String fileName = System.currentTimeMillis() + "crop.jpg";
            File outfile = new File(storage, fileName);
            imageUri = Uri.parse("file://" + outfile.getAbsolutePath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//图片格式
            intent.putExtra("return-data", false);//是否返回数据
            startActivityForResult(intent, RESULT_REQUEST_CODE);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            // crop 设置是否需要裁减
            intent.putExtra("crop", "true");
            // aspectX,aspectY 是宽高的比例
            intent.putExtra("aspectX", 856);
            intent.putExtra("aspectY", 540);
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 428);
            intent.putExtra("outputY", 300);
            // As in the half-body branch, the later "return-data" false overrides this true.
            intent.putExtra("return-data", true);
            String storage = Environment.getExternalStorageDirectory().toString();
            String fileName = System.currentTimeMillis() + "crop.jpg";
            File outfile = new File(storage, fileName);
            imageUri = Uri.parse("file://" + outfile.getAbsolutePath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//图片格式
            intent.putExtra("return-data", false);//是否返回数据
            startActivityForResult(intent, RESULT_REQUEST_CODE);
        }
        return imageUri;
    }

    //文件操作
    public void saveBitmap(final Bitmap bm) {
        // The dialog is dismissed by the upload callbacks, or by the IOException branch below.
        dialog.show();
        // The name has one-second resolution, so two saves in the same second share one file. Any
        // existing file with that name is deleted first.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
        String date = sDateFormat.format(new Date(System.currentTimeMillis()));
        final File f = new File(FileService.path, date + ".png");
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90.
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            // All three branches make the same call, and the slot is chosen only in the upload
            // callback.
            if (currentPhoto == 3) {
                uploadPhoto(f, bm);
            } else if (currentPhoto == 4) {
                uploadPhoto(f, bm);
            } else {
                uploadPhoto(f, bm);
            }
        } catch (IOException e) {
            e.printStackTrace();
            dialog.dismiss();
        }
    }

    /**
     * Uploads the saved file. On success the returned "url" is stored in the slot for currentPhoto and
     * the bitmap is shown in its view.
     */
    public void uploadPhoto(File f, final Bitmap bm) {
        FileService.upLoad(f, new FileService.ServiceCall() {
            @Override
            public void back(String txt) {
                // currentPhoto is read when the upload finishes, not when it starts. Tapping another
                // photo meanwhile would send this URL to that slot.
                if (currentPhoto == 3) {
                    // The "url" from the JSON reply is stored. A value not starting with "http",
                    // such as "/img/a.png", becomes PhotoUrl + "/img/a.png".
                    positiveUrl = JSON.parseObject(txt).getString("url");
                    ivPhotoPositive.setImageBitmap(bm);
                    if (!positiveUrl.startsWith("http")) {
                        positiveUrl = BaseService.getInstance().PhotoUrl + positiveUrl;
                    }
                } else if (currentPhoto == 4) {
                    negativeUrl = JSON.parseObject(txt).getString("url");
                    ivPhotoNegative.setImageBitmap(bm);
                    if (!negativeUrl.startsWith("http")) {
                        negativeUrl = BaseService.getInstance().PhotoUrl + negativeUrl;
                    }
                } else {
                    halfBodyUrl = JSON.parseObject(txt).getString("url");
                    ivHalfBody.setImageBitmap(bm);
                    if (!halfBodyUrl.startsWith("http")) {
                        halfBodyUrl = BaseService.getInstance().PhotoUrl + halfBodyUrl;
                    }
                }
                dialog.dismiss();
            }

            @Override
            public void error(String txt) {
                // A failed upload leaves that slot's previous URL in place.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), "上传失败，请重试", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Handles one fix per submit. It stops and destroys the client before it inspects the result,
     * so no further updates arrive.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            dialog.dismiss();
            // 停止定位
            locationClient.stopLocation();
            locationClient.onDestroy();
            if (aMapLocation != null) {
                // Only error code 0 counts as a usable fix, and any other code shows a retry toast
                // without sending anything.
                if (aMapLocation.getErrorCode() == 0) {
                    NetReq req = new NetReq(ManualAuthenticationActivity.this);
                    SubmitCertifyParam param = new SubmitCertifyParam();
                    param.data = new BaseVo();
                    param.custId = BaseService.getInstance().body.custId;
                    param.custName = realname;
                    param.cardNumber = idcard;
                    // Province and city are joined with no separator.
                    param.regCity = aMapLocation.getProvince() + aMapLocation.getCity();
                    param.regAddress = aMapLocation.getAddress();
                    param.img1 = positiveUrl;
                    param.img2 = negativeUrl;
                    param.img3 = halfBodyUrl;
                    req.req(param, new NetReq.NetCall() {
                        @Override
                        public void back(BaseParam resp) {
                            // The caller receives RESULT_OK with the intent built by IntentData,
                            // and the activity then closes.
                            Intent intent = new IntentData(11, "实名认证信息已经上传").toIntent();
                            setResult(Activity.RESULT_OK, intent);
                            // The review of the submission is not final yet.
                            EventBus.getDefault().post(new AuthRefreshEvent(true));
                            finish();
                            Toast.makeText(ManualAuthenticationActivity.this, "上传成功!", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void error(Response resp) {
                            super.error(resp);
                            // On failure the activity stays open, and tapping submit again repeats
                            // validation and location.
                            Toast.makeText(ManualAuthenticationActivity.this, "上传失败,请重新上传!", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Toast.makeText(ManualAuthenticationActivity.this, "定位失败，请重试", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ManualAuthenticationActivity.this, "定位失败，请打开GPS", Toast.LENGTH_LONG).show();
            }
        }
    };
}
