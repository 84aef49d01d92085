/*
 * Walks the manual identity check from photos to submission. Each photo slot runs a camera capture
 * and then a crop through onActivityResult, the form takes a name and an id number, and tapping
 * commit leads to a location fix whose error code decides whether the data is sent. A successful
 * send finishes the screen with a JSON result and marks the server record as pending, which the
 * authentication center then honours. The other tests cover the field checks that stop a commit
 * and the rules in IdCardValidate.
 */
package cn.galbetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import cn.galbetec.AppCase;
import cn.galbetec.R;
import cn.galbetec.services.BaseService;
import cn.galbetec.utils.IdCardValidate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

public class ManualAuthenticationTest extends AppCase {
    /**
     * A number that IdCardValidate accepts, used wherever a valid id is needed.
     */
    private static final String ID = "11010519491231002X";

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void submitsThreePhotosNameNumberAndFix() throws IOException {
        AuthCenterActivity center = login("token-1001");
        ManualAuthenticationActivity screen = open(ManualAuthenticationActivity.class, null);
        // An expired token makes the upload after the crop fail with a retry toast. The real token
        // is restored before the next slot.
        BaseService.getInstance().TOKEN = "expired";
        photo(screen, R.id.iv_photo_positive, true);
        assertEquals("上传失败，请重试", toast());
        BaseService.getInstance().TOKEN = "token-1001";
        // A crop that leaves its file empty fills no slot: it decodes to null, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        photo(screen, R.id.iv_half_body, false);
        assertNull(((ImageView) screen.findViewById(R.id.iv_half_body)).getDrawable());
        // Once its crop holds an image, each of the three slots shows a decoded drawable.
        for (int view : new int[]{R.id.iv_photo_positive, R.id.iv_photo_negative, R.id.iv_half_body}) {
            photo(screen, view, true);
            assertTrue(((ImageView) screen.findViewById(view)).getDrawable() != null);
        }
        fill(screen, "张三", ID);
        // A fix with error code 12 toasts a location failure. After a fresh commit, a fix with
        // code 0 sends the data.
        screen.locationListener.onLocationChanged(fix(12));
        assertEquals("定位失败，请重试", toast());
        fill(screen, "张三", ID);
        screen.locationListener.onLocationChanged(fix(0));
        settle();

        // The result JSON carries code 11, regCity joins the province and city of the fix, and
        // each image field is a URL under the server's files path.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(11, JSON.parseObject(shadowOf(screen).getResultIntent().getStringExtra("result")).getIntValue("code"));
        assertEquals(1, customer(0).getIntValue("certificationStatus"));
        JSONObject sent = customer(0).getJSONObject("certification");
        assertEquals("张三", sent.getString("custName"));
        assertEquals("广东省深圳市", sent.getString("regCity"));
        for (String img : new String[]{"img1", "img2", "img3"}) {
            assertTrue(sent.getString(img).startsWith(app.getString(R.string.server_url) + "files/"));
        }
        // The submission's event holds a second one back on the center.
        tap(center.findViewById(R.id.ll_authentication_id));
        assertEquals("已提交认证中，请耐心等待处理...", toast());
    }

    /**
     * Plays the camera and its crop screen: each writes the image where it was told to, or the
     * crop leaves an empty file.
     */
    private void photo(ManualAuthenticationActivity screen, int view, boolean cropped) throws IOException {
        // Request code 1 is the camera and 2 is the crop. The camera result carries no data
        // because the image is already in its EXTRA_OUTPUT file.
        tap(screen.findViewById(view));
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        screen.onActivityResult(1, Activity.RESULT_OK, null);
        Uri crop = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (cropped) {
            write(crop);
        } else {
            // An empty crop file is what leaves the slot blank.
            new File(crop.getPath()).createNewFile();
        }
        screen.onActivityResult(2, Activity.RESULT_OK, new Intent());
        settle();
    }

    private static void write(Uri uri) throws IOException {
        // A 40 by 30 JPEG is enough to decode once invalid image data is no longer allowed.
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void fill(ManualAuthenticationActivity screen, String name, String id) {
        ((EditText) screen.findViewById(R.id.et_real_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_id_card)).setText(id);
        tap(screen.findViewById(R.id.rl_commit_examine));
    }

    private static AMapLocation fix(int errorCode) {
        // Only the error code varies between fixes. The province and city are what end up joined
        // in the submitted regCity.
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(errorCode);
        location.setProvince("广东省");
        location.setCity("深圳市");
        location.setAddress("广东省深圳市南山区科技园");
        return location;
    }

    @Test
    public void fieldChecksSendNothing() {
        login("token-1001");
        ManualAuthenticationActivity screen = open(ManualAuthenticationActivity.class, null);
        // Each case breaks one rule and toasts its message. The last one passes the name and
        // number checks and stops at the missing photos.
        String[][] cases = {{"", ID, "请输入真实姓名"}, {"张三", "", "请输入身份证号"},
                {"张三", "110105194912310021", "身份证无效，不是合法的身份证号码"},
                {"Zhang San", ID, "请输入正确中文名字"}, {"张三", ID, "请完整拍摄身份证照片"}};
        for (String[] c : cases) {
            fill(screen, c[0], c[1]);
            assertEquals(c[2], toast());
        }
        // No permission was asked for, so no location either.
        assertNull(screen.dialog);
    }

    @Test
    public void idCardRules() throws Exception {
        // The 18-digit forms with an upper or lower check letter and the 15-digit form pass with
        // an empty message. Every other number returns the message for the rule it breaks: length,
        // digits, an invalid birthday, or a birthday out of range.
        assertEquals("", IdCardValidate.IDCardValidate(ID));
        assertEquals("", IdCardValidate.IDCardValidate("11010519491231002x"));
        assertEquals("", IdCardValidate.IDCardValidate("110105491231002"));
        assertEquals("身份证号码长度应该为15位或18位。", IdCardValidate.IDCardValidate("1101051949123100"));
        assertEquals("身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。", IdCardValidate.IDCardValidate("11010519491231A02X"));
        assertEquals("身份证生日无效。", IdCardValidate.IDCardValidate("110105194913310023"));
        assertEquals("身份证生日不在有效范围。", IdCardValidate.IDCardValidate("110105209912310024"));
        // isName accepts a name with a middle dot and rejects one containing a digit.
        assertTrue(IdCardValidate.isName("买买提·艾力"));
        assertFalse(IdCardValidate.isName("张3"));
    }
}
