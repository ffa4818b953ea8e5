/*
 * Collects a claim for one order and submits it. The user picks a metro line and a station, types
 * a bank account number and takes three camera photos, which are posted as a multipart request to
 * a remote claim endpoint. onCreate first checks that the intent's order belongs to the loaded
 * metro; if it does, initUI wires the views, and initData derives per-order cache paths, restores
 * photos and saved choices, then gates the commit button. Each camera result is re-encoded by
 * compressPic into a smaller JPEG whose EXIF carries the capture time and an encrypted copy of it,
 * and every form change rewrites a small text file through saveInfo and re-runs checkApplyInfo.
 * After a successful submit the cached files are deleted, the raw photos move to a public DCIM
 * folder, the order list is reloaded and the screen closes; on a city mismatch, a bound download
 * service supplies the order city's name for a toast before finishing.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActivityAbstractClass;
import com.tc.TCApplication;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tc.net.TCNetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller supplies the three extras below; an empty order id or a position of 0 sends onCreate
 * down the mismatch path instead of showing the form.
 */
public class CMCDBApplyActivity extends CMActivity {
    public static final String KEY_ORDER_ID = "KEY_ORDER_ID";
    public static final String KEY_ORDER_POSITION = "KEY_ORDER_POSITION";
    public static final String KEY_ORDER_CITY_ID = "KEY_ORDER_CITY_ID";

    /**
     * Request codes passed to getPicFromCamera and matched in onActivityResult, one per photo
     * slot; they only need to differ from each other.
     */
    private static final int CALL_CAMERA0 = 7;
    private static final int CALL_CAMERA1 = 17;
    private static final int CALL_CAMERA2 = 27;

    /**
     * Suffixes and separator that initData uses to build file names, e.g. order A1 at position 2
     * gives A1_2_0_origin.jpg for the raw shot and A1_2_0.jpg for the compressed upload of slot 0.
     */
    private static final String ORIGIN_JPG = "_origin.jpg";
    private static final String JPG = ".jpg";
    private static final String DIVIDER = "_";

    /**
     * Public folder that the raw photos are moved into after a successful submit; it is computed
     * once, when the class loads.
     */
    private static final String DCIM_CDB = TCUtil.getSDPath() + "DCIM/迟到宝/";


    /**
     * Order identity read from the intent; orderId and orderPosition also form every cache file
     * name, so different orders keep separate photos and form state.
     */
    private int orderCityId;
    private String orderId;
    private int orderPosition;

    /**
     * Metro data loaded by CMData; its metroAppId must equal orderCityId for the form to be shown.
     */
    private CMData.Metro metro;
    /**
     * Lines in spinner order; spinner position p maps to lines.get(p - 1), because position 0 is
     * the placeholder row.
     */
    private ArrayList<CMData.Metro.Line> lines;
    /**
     * Both are null while a placeholder row is chosen, and both must be non-null before
     * checkApplyInfo enables commit.
     */
    private CMData.Metro.Line selectedLine;
    private CMData.Metro.Station selectedStation;

    private StationAdapter stationAdapter;

    private EditText cdb_apply_bankaccount;
    private View cdb_apply_bankaccount_clear;
    private View cdb_apply_commit;

    private View cdb_apply_step1_img_camera;
    private ImageView cdb_apply_step1_img_img;
    private View cdb_apply_step1_img_remake;
    private View cdb_apply_step2_img1_camera;
    private ImageView cdb_apply_step2_img1_img;
    private View cdb_apply_step2_img1_remake;
    private View cdb_apply_step2_img2_camera;
    private ImageView cdb_apply_step2_img2_img;
    private View cdb_apply_step2_img2_remake;

    /**
     * Absolute paths set in initData: the plain names hold the compressed uploads, the Origin
     * names hold the raw camera output, and lineStationAccount holds the saved form text. They
     * stay null when checkOrderInfo fails, which checkApplyInfo and saveInfo test for.
     */
    private String img0Name;
    private String img1Name;
    private String img2Name;
    private String img0OriginName;
    private String img1OriginName;
    private String img2OriginName;
    private String lineStationAccount;


    private Spinner cdb_apply_spinner_station;
    private Spinner cdb_apply_spinner_line;

    /**
     * One dialog serves both the sample previews and the photo previews; showSamplePic and
     * showCameraPic reconfigure it before each show.
     */
    private Dialog picDialog;
    private TextView cdb_pic_dialog_title;
    private ViewPager cdb_pic_dialog_viewpager;
    private PicDialogAdapter picDialogAdapter;
    private View cdb_pic_dialog_pic_tips;
    private TextView cdb_pic_dialog_pic_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cdb_apply);

        orderId = getIntent().getStringExtra(KEY_ORDER_ID);
        orderPosition = getIntent().getIntExtra(KEY_ORDER_POSITION, 0);
        orderCityId = getIntent().getIntExtra(KEY_ORDER_CITY_ID, 0);
        // metro must be read before checkOrderInfo, which compares its metroAppId with the order's
        // city.
        metro = CMData.getInstance().getMetro();
        if (checkOrderInfo()) {
            // lines is filled before initUI because the line spinner's adapter sizes itself from
            // it.
            lines = metro.getLineArray();
            initUI();
            // initData runs after initUI because refreshPicN, readSavedInfo and checkApplyInfo all
            // use views found there.
            initData();
        } else {
            // On the mismatch path no views are wired; the service connection looks up the order
            // city's name, shows a toast and finishes.
            getApplicationContext().bindService(new Intent(cmApplication, CMDownloadService.class), cmDownloadServiceConnection, BIND_AUTO_CREATE);
        }

        TCTrackAgent.onGoogleAgentScreen("迟到宝申请理赔屏幕");
    }

    @Override
    protected void onInitActionBar() {
        // The cross behaves like back, which ends in finish and its close animation.
        tcActivityAbstractClass.setLeftAction(R.drawable.tc_action_bar_cross, TCActivityAbstractClass.DEFAULT_BG, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMCDBApplyActivity.this.onBackPressed();
            }
        });
        tcActivityAbstractClass.setTitle("申请赔款");
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the down-up close animation on every exit, including the success and mismatch
        // paths that call finish directly.
        this.overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture changes nothing; on success the raw file at the slot's Origin path
        // is compressed into its upload path and the slot preview is refreshed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CALL_CAMERA0:
                    compressPic(img0OriginName, img0Name);
                    refreshPic0();
                    break;
                case CALL_CAMERA1:
                    compressPic(img1OriginName, img1Name);
                    refreshPic1();
                    break;
                case CALL_CAMERA2:
                    compressPic(img2OriginName, img2Name);
                    refreshPic2();
                    break;
                default:
                    break;
            }
            // Re-evaluated after every capture, because a failed compress deletes both files and
            // must leave commit disabled.
            checkApplyInfo();
        }

    }

    private void compressPic(String originFileName, String toFileName) {
        try {
            // Stamp the EXIF Make tag of both files with the encrypted capture time.
            ExifInterface exifInterface = new ExifInterface(originFileName);
            String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            // A missing EXIF date is replaced with the current time, so both files carry the same
            // date string that the Make tag encrypts.
            if (dateTime == null) {
                dateTime = new Date(System.currentTimeMillis()).toGMTString();
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            }
            String encryptedTime = encrypt3DES(dateTime);
            exifInterface.setAttribute(ExifInterface.TAG_MAKE, encryptedTime);
            // This save writes the tags into the raw file itself, which keeps them when it is
            // later moved to DCIM.
            exifInterface.saveAttributes();

            // A bounds-only decode reads the pixel size without allocating pixels, to choose the
            // orientation: e.g. a 4000x3000 shot is landscape and gets 850, 650, while a 3000x4000
            // shot gets 650, 850.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originFileName, options);
            Bitmap bitmap = null;
            if (options.outWidth > options.outHeight) {
                bitmap = TCUtil.getBitmap(originFileName, 850, 650);
            } else {
                bitmap = TCUtil.getBitmap(originFileName, 650, 850);
            }
            // JPEG quality 90; the finally block closes the stream even if compress throws.
            FileOutputStream outputStream = new FileOutputStream(toFileName);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            } finally {
                outputStream.close();
            }
            // Frees the pixel memory at once instead of waiting for garbage collection of a large
            // bitmap.
            bitmap.recycle();

            // Bitmap.compress writes a JPEG without the source EXIF, so the date and the encrypted
            // Make are set again on the upload file.
            exifInterface = new ExifInterface(toFileName);
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            exifInterface.setAttribute(ExifInterface.TAG_MAKE, encryptedTime);
            exifInterface.saveAttributes();
        } catch (Exception e) {
            // Any failure, including a missing camera file or a cipher error, deletes both paths,
            // so the refresh shows the camera button again and commit stays disabled.
            e.printStackTrace();
            TCUtil.deleteFile(originFileName);
            TCUtil.deleteFile(toFileName);
        }
    }

    /**
     * DESede needs a 24-byte key and CBC an 8-byte IV; both come from getBytes in the platform
     * default charset.
     */
    private static final String ENCRYPT_KEY = "YOUR_3DES_KEY_24_BYTES__";
    private static final String ENCRYPT_IV = "iNitAVec";

    /**
     * Encrypts the UTF-8 bytes with Triple DES in CBC mode with PKCS7 padding and returns Base64
     * text. For example, a 19-character EXIF date pads to 24 bytes, which Base64.DEFAULT turns
     * into 32 characters plus a trailing newline. Exceptions propagate to compressPic.
     */
    private String encrypt3DES(String input) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding");
        SecretKeySpec key = new SecretKeySpec(ENCRYPT_KEY.getBytes(), "DESede");
        IvParameterSpec iv = new IvParameterSpec(ENCRYPT_IV.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] bytes = cipher.doFinal(input.getBytes("UTF-8"));
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private void initUI() {
        cdb_apply_bankaccount = (EditText) findViewById(R.id.cdb_apply_bankaccount);
        // Every edit shows or hides the clear button, persists the form and re-gates commit.
        cdb_apply_bankaccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                cdb_apply_bankaccount_clear.setVisibility(TextUtils.isEmpty(editable) ? View.GONE : View.VISIBLE);
                saveInfo();
                checkApplyInfo();
            }
        });
        // Assigned after the watcher is added; the watcher fires only on later edits, including
        // readSavedInfo's setText, and by then this field is set.
        cdb_apply_bankaccount_clear = findViewById(R.id.cdb_apply_bankaccount_clear);
        cdb_apply_bankaccount_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, so the empty account is saved and
                // commit is disabled.
                cdb_apply_bankaccount.setText("");
            }
        });
        cdb_apply_commit = findViewById(R.id.cdb_apply_commit);
        cdb_apply_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit runs off the main thread. status starts at -1 and errMsg at a generic
                // failure text, so an exception or an empty reply leads to the error dialog.
                new AsyncTask<Void, Void, Void>() {
                    String errMsg;
                    int status;
                    // Appended to every error message shown in onPostExecute.
                    static final String ALWAYS_SAY = "\n您拍摄的照片已保存，下次可以直接申请赔款。";

                    @Override
                    protected void onPreExecute() {
                        CMProgressDialog cmProgressDialog = getCMProgressDialog();
                        cmProgressDialog.setMessage("提交中...");
                        cmProgressDialog.show();
                        status = -1;
                        errMsg = "发送失败，请稍后再试。";
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // openId is the upper-cased MD5 of uid followed by openid, and
                            // orderidx carries orderPosition. Line and station names are sent as
                            // UTF-8; the other string parts are built without an explicit charset.
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("uid", new StringBody(cmApplication.getSavedUserInfo().getUID()));
                            params.put("openId", new StringBody(TCNetUtil.toMd5(cmApplication.getSavedUserInfo().getUID() + cmApplication.getSavedUserInfo().getOpenid()).toUpperCase()));
                            params.put("orderno", new StringBody(orderId));
                            params.put("orderidx", new StringBody(String.valueOf(orderPosition)));
                            params.put("lineid", new StringBody(String.valueOf(selectedLine.lineId)));
                            params.put("lineName", new StringBody(selectedLine.lineName, Charset.forName("UTF-8")));
                            params.put("stationid", new StringBody(String.valueOf(selectedStation.stationId)));
                            params.put("stationName", new StringBody(selectedStation.stationName, Charset.forName("UTF-8")));
                            params.put("bankno", new StringBody(cdb_apply_bankaccount.getEditableText().toString()));
                            // The compressed files are uploaded, not the raw originals.
                            params.put("picStation", new FileBody(new File(img0Name)));
                            params.put("picIdPerson", new FileBody(new File(img1Name)));
                            params.put("picIdCard", new FileBody(new File(img2Name)));
                            // A non-empty reply is parsed for errno, where 0 counts as success
                            // below, and for errmsg, which replaces the default message.
                            String jsonStr = TCNetUtil.httpPost2String("https://b2b.metro-partner.example/partners/guzhangxian/claim", params, true);
                            if (!TextUtils.isEmpty(jsonStr)) {
                                System.out.println(jsonStr);
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                status = jsonObject.getInt("errno");
                                errMsg = jsonObject.getString("errmsg");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // On success the saved form text and the compressed uploads are removed.
                        // The raw photos keep their cache-relative names under DCIM_CDB, e.g.
                        // appCacheRoot + A1_2_0_origin.jpg becomes DCIM_CDB + A1_2_0_origin.jpg.
                        if (status == 0) {
                            TCUtil.deleteFile(lineStationAccount);
                            TCUtil.deleteFile(img0Name);
                            TCUtil.deleteFile(img1Name);
                            TCUtil.deleteFile(img2Name);
                            new File(DCIM_CDB).mkdirs();
                            String libImg0 = DCIM_CDB + img0OriginName.replace(CMApplication.appCacheRoot, "");
                            String libImg1 = DCIM_CDB + img1OriginName.replace(CMApplication.appCacheRoot, "");
                            String libImg2 = DCIM_CDB + img2OriginName.replace(CMApplication.appCacheRoot, "");
                            TCUtil.renameFile(img0OriginName, libImg0);
                            TCUtil.renameFile(img1OriginName, libImg1);
                            TCUtil.renameFile(img2OriginName, libImg2);
                            // One scan intent is reused and broadcast once per file, so the media
                            // store indexes all three moved photos.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(new File(libImg0)));
                            sendBroadcast(intent);
                            intent.setData(Uri.fromFile(new File(libImg1)));
                            sendBroadcast(intent);
                            intent.setData(Uri.fromFile(new File(libImg2)));
                            sendBroadcast(intent);
                            // The progress dialog stays up until the order list is reloaded with
                            // the saved pay phone; the callback then closes the dialog and the
                            // screen, whatever status it reports.
                            CMMyOrdersFragment.getOrders(cmApplication, getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE).getString("KEY_PAY_PHONE", null), new TCStatusListener() {
                                @Override
                                public void onTCStatus(boolean status, Object object) {
                                    getCMProgressDialog().dismiss();
                                    Toast.makeText(cmApplication, "发送成功！", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        } else {
                            // On failure all files stay in place, so the photos and the saved form
                            // come back the next time this order is opened.
                            getCMProgressDialog().dismiss();
                            new AlertDialog.Builder(CMCDBApplyActivity.this)
                                    .setMessage(errMsg + ALWAYS_SAY).setNeutralButton("朕知道了", null).show();
                        }
                    }
                }.execute();
            }
        });

        View cdb_apply_step1_img = findViewById(R.id.cdb_apply_step1_img);
        View cdb_apply_step2_img1 = findViewById(R.id.cdb_apply_step2_img1);
        View cdb_apply_step2_img2 = findViewById(R.id.cdb_apply_step2_img2);
        // Each photo slot is half the screen width minus 25dp, e.g. a 1080px screen at density 3
        // gives 540 - 75 = 465px.
        int imgHeight = TCApplication.screenWidth / 2 - tcActivityAbstractClass.dp2px(25);
        cdb_apply_step1_img.getLayoutParams().height = imgHeight;
        cdb_apply_step2_img1.getLayoutParams().height = imgHeight;
        cdb_apply_step2_img2.getLayoutParams().height = imgHeight;

        cdb_apply_spinner_station = (Spinner) findViewById(R.id.cdb_apply_spinner_station);
        stationAdapter = new StationAdapter();
        cdb_apply_spinner_station.setAdapter(stationAdapter);
        // Position 0 is the placeholder; any other position indexes nodes with an offset of one
        // and resolves the node's stationId through metro.stations.
        cdb_apply_spinner_station.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    selectedStation = null;
                } else {
                    selectedStation = metro.stations.get(stationAdapter.nodes.get(position - 1).stationId);
                }
                saveInfo();
                checkApplyInfo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        cdb_apply_spinner_line = (Spinner) findViewById(R.id.cdb_apply_spinner_line);
        cdb_apply_spinner_line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    selectedLine = null;
                } else {
                    selectedLine = lines.get(position - 1);
                }
                // Reloads the station spinner's rows for the new line, or leaves only the
                // placeholder row when the line is null.
                stationAdapter.setLine(selectedLine);
                saveInfo();
                checkApplyInfo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // One extra row for the placeholder at position 0; selection is handled by position, so
        // the item id is constant.
        cdb_apply_spinner_line.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return lines.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? null : lines.get(position - 1);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = CMCDBApplyActivity.this.getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, viewGroup, false);
                }
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                if (position == 0) {
                    text.setText("----请选择----");
                } else {
                    text.setText(lines.get(position - 1).lineName);
                }
                return view;
            }
        });
        ((ImageView) cdb_apply_step1_img.findViewById(R.id.cdb_apply_item_img_sample)).setImageResource(R.drawable.cdb_apply_step1_sample0);
        // The step-one sample pages through three example images; the other two slots show one.
        cdb_apply_step1_img.findViewById(R.id.cdb_apply_item_img_sample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSamplePic(new int[]{R.drawable.cdb_apply_step1_sample0, R.drawable.cdb_apply_step1_sample1, R.drawable.cdb_apply_step1_sample2});
            }
        });
        cdb_apply_step1_img_camera = cdb_apply_step1_img.findViewById(R.id.cdb_apply_item_img_camera);
        cdb_apply_step1_img_img = (ImageView) cdb_apply_step1_img.findViewById(R.id.cdb_apply_item_img_img);
        // Tapping a taken photo previews the drawable already in the view, without decoding the
        // file again.
        cdb_apply_step1_img_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraPic(cdb_apply_step1_img_img.getDrawable());
            }
        });
        cdb_apply_step1_img_remake = cdb_apply_step1_img.findViewById(R.id.cdb_apply_item_img_remake);
        // The camera writes to the raw Origin path; the result arrives in onActivityResult under
        // CALL_CAMERA0.
        cdb_apply_step1_img_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tcActivityAbstractClass.getPicFromCamera(img0OriginName, CALL_CAMERA0);
            }
        });
        // A retake asks for confirmation first, because the new shot replaces the raw file and,
        // after compression, the upload file.
        cdb_apply_step1_img_remake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CMCDBApplyActivity.this).setMessage(R.string.cm_cdb_remake_warning)
                        .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.cm_cdb_remake_warning_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        tcActivityAbstractClass.getPicFromCamera(img0OriginName, CALL_CAMERA0);
                    }
                }).show();
            }
        });
        ((ImageView) cdb_apply_step2_img1.findViewById(R.id.cdb_apply_item_img_sample)).setImageResource(R.drawable.cdb_apply_step2_sample0);
        cdb_apply_step2_img1.findViewById(R.id.cdb_apply_item_img_sample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSamplePic(new int[]{R.drawable.cdb_apply_step2_sample0});
            }
        });
        cdb_apply_step2_img1_camera = cdb_apply_step2_img1.findViewById(R.id.cdb_apply_item_img_camera);
        cdb_apply_step2_img1_img = (ImageView) cdb_apply_step2_img1.findViewById(R.id.cdb_apply_item_img_img);
        cdb_apply_step2_img1_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraPic(cdb_apply_step2_img1_img.getDrawable());
            }
        });
        cdb_apply_step2_img1_remake = cdb_apply_step2_img1.findViewById(R.id.cdb_apply_item_img_remake);
        // Same flow as step one, with CALL_CAMERA1 and the img1 paths.
        cdb_apply_step2_img1_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tcActivityAbstractClass.getPicFromCamera(img1OriginName, CALL_CAMERA1);
            }
        });
        cdb_apply_step2_img1_remake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CMCDBApplyActivity.this).setMessage(R.string.cm_cdb_remake_warning)
                        .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.cm_cdb_remake_warning_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        tcActivityAbstractClass.getPicFromCamera(img1OriginName, CALL_CAMERA1);
                    }
                }).show();
            }
        });
        ((ImageView) cdb_apply_step2_img2.findViewById(R.id.cdb_apply_item_img_sample)).setImageResource(R.drawable.cdb_apply_step2_sample1);
        cdb_apply_step2_img2.findViewById(R.id.cdb_apply_item_img_sample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSamplePic(new int[]{R.drawable.cdb_apply_step2_sample1});
            }
        });
        cdb_apply_step2_img2_camera = cdb_apply_step2_img2.findViewById(R.id.cdb_apply_item_img_camera);
        cdb_apply_step2_img2_img = (ImageView) cdb_apply_step2_img2.findViewById(R.id.cdb_apply_item_img_img);
        cdb_apply_step2_img2_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraPic(cdb_apply_step2_img2_img.getDrawable());
            }
        });
        cdb_apply_step2_img2_remake = cdb_apply_step2_img2.findViewById(R.id.cdb_apply_item_img_remake);
        // Same flow as step one, with CALL_CAMERA2 and the img2 paths.
        cdb_apply_step2_img2_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tcActivityAbstractClass.getPicFromCamera(img2OriginName, CALL_CAMERA2);
            }
        });
        cdb_apply_step2_img2_remake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CMCDBApplyActivity.this).setMessage(R.string.cm_cdb_remake_warning)
                        .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.cm_cdb_remake_warning_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        tcActivityAbstractClass.getPicFromCamera(img2OriginName, CALL_CAMERA2);
                    }
                }).show();
            }
        });

        // The preview dialog is built once; the page listener keeps the n/total counter in step
        // with swipes.
        View dialogView = getLayoutInflater().inflate(R.layout.layout_cdb_pic_dialog, null);
        picDialog = tcActivityAbstractClass.getTCDialog(dialogView, true, true, true, true);
        cdb_pic_dialog_title = (TextView) dialogView.findViewById(R.id.cdb_pic_dialog_title);
        cdb_pic_dialog_viewpager = (ViewPager) dialogView.findViewById(R.id.cdb_pic_dialog_viewpager);
        picDialogAdapter = new PicDialogAdapter();
        cdb_pic_dialog_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pages are 0-based, so the second of three pages shows 2/3.
                cdb_pic_dialog_pic_info.setText((position + 1) + "/" + picDialogAdapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        cdb_pic_dialog_pic_tips = dialogView.findViewById(R.id.cdb_pic_dialog_pic_tips);
        cdb_pic_dialog_pic_info = (TextView) dialogView.findViewById(R.id.cdb_pic_dialog_pic_info);
        dialogView.findViewById(R.id.cdb_pic_dialog_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picDialog.dismiss();
            }
        });
    }

    /**
     * Rows are the current line's nodes plus a leading placeholder; getItem returns null, so the
     * selection listener maps positions through nodes directly.
     */
    private class StationAdapter extends BaseAdapter {
        private ArrayList<CMData.Metro.Node> nodes = new ArrayList<CMData.Metro.Node>();

        public void setLine(CMData.Metro.Line line) {
            nodes.clear();
            if (line != null) {
                // Nodes are copied into this list, so clearing it later leaves line.lineNodes
                // untouched.
                nodes.addAll(line.lineNodes);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return nodes.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = CMCDBApplyActivity.this.getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, viewGroup, false);
            }
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            if (position == 0) {
                text.setText("----请选择----");
            } else {
                // Each node is shown by the name of the station that metro.stations holds for its
                // stationId.
                text.setText(metro.stations.get(nodes.get(position - 1).stationId).stationName);
            }
            return view;
        }
    }

    /**
     * Builds every per-order path, e.g. order A1 at position 2 gives appCacheRoot + A1_2_0.jpg and
     * the text file appCacheRoot + A1_2. Then it shows any photos already cached, restores the
     * saved form and gates commit, in that order.
     */
    private void initData() {
        img0Name = CMApplication.appCacheRoot + orderId + DIVIDER + orderPosition + DIVIDER + "0" + JPG;
        img1Name = CMApplication.appCacheRoot + orderId + DIVIDER + orderPosition + DIVIDER + "1" + JPG;
        img2Name = CMApplication.appCacheRoot + orderId + DIVIDER + orderPosition + DIVIDER + "2" + JPG;
        img0OriginName = CMApplication.appCacheRoot + orderId + DIVIDER + orderPosition + DIVIDER + "0" + ORIGIN_JPG;
        img1OriginName = CMApplication.appCacheRoot + orderId + DIVIDER + orderPosition + DIVIDER + "1" + ORIGIN_JPG;
        img2OriginName = CMApplication.appCacheRoot + orderId + DIVIDER + orderPosition + DIVIDER + "2" + ORIGIN_JPG;
        lineStationAccount = CMApplication.appCacheRoot + orderId + DIVIDER + orderPosition;
        refreshPic0();
        refreshPic1();
        refreshPic2();
        readSavedInfo();
        checkApplyInfo();
    }

    private void readSavedInfo() {
        String linestation = TCUtil.file2String(lineStationAccount);
        if (linestation != null) {
            String[] parts = linestation.split(DIVIDER);
            int lineId = Integer.parseInt(parts[0]);
            int stationId = Integer.parseInt(parts[1]);
            for (int i = 0; i < lines.size(); i++) {
                CMData.Metro.Line line = lines.get(i);
                if (line.lineId == lineId) {
                    // Spinner positions are list index + 1 because of the placeholder. The station
                    // rows are loaded here directly, so the station position has a row to land on.
                    cdb_apply_spinner_line.setSelection(i + 1, false);
                    stationAdapter.setLine(line);
                    for (int j = 0; j < line.lineNodes.size(); j++) {
                        if (line.lineNodes.get(j).stationId == stationId) {
                            cdb_apply_spinner_station.setSelection(j + 1, false);
                            break;
                        }
                    }
                    break;
                }
            }
            // An empty account, e.g. 3_45_, splits into only two parts because split drops
            // trailing empty strings, so the field is left empty.
            if (parts.length > 2) {
                cdb_apply_bankaccount.setText(parts[2]);
            }
        }
    }

    private void saveInfo() {
        String output = (selectedLine == null ? 0 : selectedLine.lineId) + DIVIDER + (selectedStation == null ? 0 : selectedStation.stationId)
                + DIVIDER + cdb_apply_bankaccount.getEditableText().toString();
        // The path is null until initData runs, so listener calls before then write nothing.
        if (lineStationAccount != null) {
            TCUtil.inputStream2File(new ByteArrayInputStream(output.getBytes()), lineStationAccount);
        }
    }

    private boolean checkOrderInfo() {
        // Requires a non-empty order id, a non-zero position (0 is the intent default) and a
        // loaded metro whose metroAppId equals the order's city.
        return (!TextUtils.isEmpty(orderId)) && orderPosition != 0 && metro.metroAppId == orderCityId;
    }

    /**
     * If the compressed file exists, shows it decoded with the retake button; otherwise clears the
     * image and shows only the camera button.
     */
    private void refreshPic0() {
        if (TCUtil.isFileExist(img0Name)) {
            cdb_apply_step1_img_img.setImageBitmap(BitmapFactory.decodeFile(img0Name));
            cdb_apply_step1_img_img.setVisibility(View.VISIBLE);
            cdb_apply_step1_img_remake.setVisibility(View.VISIBLE);
            cdb_apply_step1_img_camera.setVisibility(View.GONE);
        } else {
            cdb_apply_step1_img_img.setImageBitmap(null);
            cdb_apply_step1_img_img.setVisibility(View.GONE);
            cdb_apply_step1_img_remake.setVisibility(View.GONE);
            cdb_apply_step1_img_camera.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as refreshPic0, for the step-two first slot.
     */
    private void refreshPic1() {
        if (TCUtil.isFileExist(img1Name)) {
            cdb_apply_step2_img1_img.setImageBitmap(BitmapFactory.decodeFile(img1Name));
            cdb_apply_step2_img1_img.setVisibility(View.VISIBLE);
            cdb_apply_step2_img1_remake.setVisibility(View.VISIBLE);
            cdb_apply_step2_img1_camera.setVisibility(View.GONE);
        } else {
            cdb_apply_step2_img1_img.setImageBitmap(null);
            cdb_apply_step2_img1_img.setVisibility(View.GONE);
            cdb_apply_step2_img1_remake.setVisibility(View.GONE);
            cdb_apply_step2_img1_camera.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as refreshPic0, for the step-two second slot.
     */
    private void refreshPic2() {
        if (TCUtil.isFileExist(img2Name)) {
            cdb_apply_step2_img2_img.setImageBitmap(BitmapFactory.decodeFile(img2Name));
            cdb_apply_step2_img2_img.setVisibility(View.VISIBLE);
            cdb_apply_step2_img2_remake.setVisibility(View.VISIBLE);
            cdb_apply_step2_img2_camera.setVisibility(View.GONE);
        } else {
            cdb_apply_step2_img2_img.setImageBitmap(null);
            cdb_apply_step2_img2_img.setVisibility(View.GONE);
            cdb_apply_step2_img2_remake.setVisibility(View.GONE);
            cdb_apply_step2_img2_camera.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Commit is enabled only after initData has set the paths, all three compressed files exist,
     * the account is non-empty and both a line and a station are chosen; the button colour mirrors
     * that state.
     */
    private void checkApplyInfo() {
        boolean complete = true;
        if (img0Name != null && img1Name != null && img2Name != null) {
            complete &= TCUtil.isFileExist(img0Name);
            complete &= TCUtil.isFileExist(img1Name);
            complete &= TCUtil.isFileExist(img2Name);
            complete &= !TextUtils.isEmpty(cdb_apply_bankaccount.getEditableText());
            complete &= selectedLine != null && selectedStation != null;
        } else {
            complete = false;
        }
        if (complete) {
            cdb_apply_commit.setBackgroundColor(getResources().getColor(R.color.cm_booking_orange));
            cdb_apply_commit.setEnabled(true);
        } else {
            cdb_apply_commit.setBackgroundColor(Color.parseColor("#AAAFB3"));
            cdb_apply_commit.setEnabled(false);
        }
    }

    private void showSamplePic(int[] drawableRes) {
        ArrayList<Drawable> drawables = new ArrayList<Drawable>(drawableRes.length);
        for (int i = 0; i < drawableRes.length; i++) {
            drawables.add(getResources().getDrawable(drawableRes[i]));
        }
        // The paging tips and the counter appear only with more than one image; the counter starts
        // at 1/n.
        cdb_pic_dialog_pic_tips.setVisibility(drawables.size() > 1 ? View.VISIBLE : View.GONE);
        cdb_pic_dialog_pic_info.setVisibility(drawables.size() > 1 ? View.VISIBLE : View.GONE);
        picDialogAdapter.updateData(drawables);
        cdb_pic_dialog_pic_info.setText("1/" + picDialogAdapter.getCount());
        // Re-attaching the adapter makes the pager rebuild its pages from the new drawables.
        cdb_pic_dialog_viewpager.setAdapter(picDialogAdapter);
        cdb_pic_dialog_title.setVisibility(View.VISIBLE);
        picDialog.show();
    }

    /**
     * Single-page preview of one drawable, with the title, tips and counter hidden.
     */
    private void showCameraPic(Drawable drawable) {
        ArrayList<Drawable> drawables = new ArrayList<Drawable>(1);
        drawables.add(drawable);
        cdb_pic_dialog_pic_tips.setVisibility(View.GONE);
        cdb_pic_dialog_pic_info.setVisibility(View.GONE);
        picDialogAdapter.updateData(drawables);
        cdb_pic_dialog_viewpager.setAdapter(picDialogAdapter);
        cdb_pic_dialog_title.setVisibility(View.GONE);
        picDialog.show();
    }

    /**
     * Keeps one ImageView per drawable, so every page has its own view; isViewFromObject holds
     * because instantiateItem returns that view itself.
     */
    private class PicDialogAdapter extends PagerAdapter {
        private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

        public PicDialogAdapter() {
        }

        /**
         * Notifies once with the empty set and again after refilling, with a fresh FIT_CENTER
         * ImageView for each drawable.
         */
        public void updateData(ArrayList<Drawable> data) {
            drawables.clear();
            imageViews.clear();
            notifyDataSetChanged();
            drawables.addAll(data);
            for (int i = 0; i < data.size(); i++) {
                ImageView imageView = new ImageView(CMCDBApplyActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageViews.add(imageView);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imageView = (ImageView) object;
            container.removeView(imageView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Views are created in updateData, so this only attaches the drawable and adds the
            // view; destroyItem removes it from the container, but it stays in imageViews.
            ImageView imageView = imageViews.get(position);
            imageView.setImageDrawable(drawables.get(position));
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }
    }

    /**
     * Used only on the mismatch path: names the current city and the order's city in a long toast,
     * leaving the second name empty when the service has no entry for orderCityId.
     */
    private TCServiceConnection cmDownloadServiceConnection = new TCServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, TCService.TCServiceBinder tcServiceBinder) {
            CMDownloadService cmDownloadService = (CMDownloadService) tcServiceBinder.getTCService();
            CMDownloadData cmDownloadData = (CMDownloadData) cmDownloadService.downloadDataHashMap.get(orderCityId);
            Toast.makeText(cmDownloadService, String.format("您目前使用的是 %1$s，请您切换到购买迟到宝的城市 %2$s，再尝试申请理赔。",
                    metro.cityName, cmDownloadData == null ? "" : cmDownloadData.name), Toast.LENGTH_LONG).show();
            // Unbinds through the application context that bound the service in onCreate, then
            // closes the screen.
            getApplicationContext().unbindService(cmDownloadServiceConnection);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
}
