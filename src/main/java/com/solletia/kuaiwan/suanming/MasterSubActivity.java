/*
 * Collects a birth date, a two-hour birth band, a topic and a face photo, then uploads them with
 * the stored profile to a remote endpoint. Clicks on the date and time views open picker dialogs.
 * Their callbacks store the raw numbers and build the display strings. The photo area starts a
 * chooser activity whose result arrives in onActivityResult. submit proceeds only once date, band
 * and photo are all set: it re-encodes the photo as a JPEG file on a background thread, posts the
 * form, and then either finishes or reports the message through chageFail. Picked values and
 * strings survive recreation through onSaveInstanceState and the restore branch of onCreate.
 */
package com.solletia.kuaiwan.suanming;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.data.DBUtil;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class MasterSubActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Request code that routes the chooser's result to the photo branch of onActivityResult;
     * onCreate also reuses it to replay a restored photo.
     */
    private static final int CODE_PHOTO = 4;
    /**
     * Built once in onCreate as non-cancelable, so it stays up for the whole upload until a
     * success or failure path dismisses it.
     */
    private ProgressDialog pd;

    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    private TextView tv_date, tv_time;
    private Spinner sp_type;
    private ArrayAdapter<String> adapter_type;
    private ImageView iv_photo;
    private Uri photoUri;
    /**
     * Start as the current date and time from onCreate and are overwritten by the picker
     * callbacks, so reopening a picker starts at the last choice.
     */
    @SuppressWarnings("unused")
    private int year, day, hour, minute;
    /**
     * Zero-based, as Calendar and the date picker give it; only dateStr adds one for display.
     */
    private int month;
    /**
     * Spinner order matters: submit maps the selected position back into this array to fill
     * for_what.
     */
    private String[] types = {"婚姻", "事业", "财运"};
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Null until the user picks; submit tests dateStr and hour_slice for null to decide whether a
     * birth time was chosen.
     */
    private String timeStr, dateStr;
    private String hour_slice;
    /**
     * Index 0 is the band around midnight (23:00~1:00), and each following index covers the next
     * two hours; getChineseTime picks from it.
     */
    private String[] shichen = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The Uri is kept as its string form and parsed back in onCreate.
        if (photoUri != null)
            outState.putString("photoUri", photoUri.toString());
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("day", day);
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
        // Null strings are not written, so a null after restore still means nothing was chosen.
        if (dateStr != null)
            outState.putString("dateStr", dateStr);
        if (timeStr != null)
            outState.putString("timeStr", timeStr);
        if (hour_slice != null)
            outState.putString("hour_slice", hour_slice);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_master_sub);
        sp_type = (Spinner) findViewById(R.id.sp_mss_type);
        tv_date = (TextView) findViewById(R.id.tv_mss_birthdate);
        tv_time = (TextView) findViewById(R.id.tv_mss_birthtime);
        iv_photo = (ImageView) findViewById(R.id.iv_mss_face);
        findViewById(R.id.fl_mss_photo_click).setOnClickListener(this);
        tv_date.setOnClickListener(this);
        tv_time.setOnClickListener(this);
        adapter_type = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
        adapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_type.setAdapter(adapter_type);
        // Defaults to now, so the first picker opens on today.
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        pd = new ProgressDialog(this, 0);
        pd.setMessage(getString(R.string.uploading_avatar));
        pd.setCancelable(false);
        // Runs after the defaults are set, so saved values replace them only on recreation.
        if (savedInstanceState != null) {
            // the saved choices come back, and show as they did
            if (savedInstanceState.getString("photoUri") != null)
                photoUri = Uri.parse(savedInstanceState.getString("photoUri"));
            // The 0 fallback only applies if a key is missing; onSaveInstanceState always writes
            // all five numbers.
            year = savedInstanceState.getInt("year", 0);
            month = savedInstanceState.getInt("month", 0);
            day = savedInstanceState.getInt("day", 0);
            hour = savedInstanceState.getInt("hour", 0);
            minute = savedInstanceState.getInt("minute", 0);
            dateStr = savedInstanceState.getString("dateStr");
            timeStr = savedInstanceState.getString("timeStr");
            hour_slice = savedInstanceState.getString("hour_slice");
            if (dateStr != null)
                tv_date.setText(dateStr);
            // timeStr is set together with hour_slice in onTimeSet, so both are present here after
            // a pick.
            if (hour_slice != null)
                tv_time.setText(hour_slice + "时(" + timeStr + ")");
            // Replays the photo result so the image is loaded into the view again after
            // recreation.
            if (photoUri != null)
                onActivityResult(CODE_PHOTO, RESULT_OK, new Intent().setData(photoUri));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.master_sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        // The send action triggers submit; every other item, including up navigation, goes to the
        // base class.
        if (item.getItemId() == R.id.action_mastersub_send) {
            submit();
            ok = true;
        } else {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_mss_photo_click:
                Intent intent = new Intent(this, ChoicePhotoActivity.class);
                startActivityForResult(intent, CODE_PHOTO);
                break;
            case R.id.tv_mss_birthdate:
                // Seeded with the stored year, month and day, so it opens on today at first and on
                // the last pick afterwards.
                datePickerDialog = DatePickerDialog.newInstance(this, year, month, day, false);
                datePickerDialog.setVibrate(false);
                // The upper bound is the year field: the current year until a date is picked, and
                // the picked year after that.
                datePickerDialog.setYearRange(1910, year);
                datePickerDialog.setCloseOnSingleTapDay(false);
                datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
                break;
            case R.id.tv_mss_birthtime:
                // Seeded with the last stored hour and minute.
                timePickerDialog = TimePickerDialog.newInstance(this, hour, minute, true, false);
                timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        // Example: a pick of 1990, month 0, day 5 gives "1990-1-5"; there is no zero padding.
        dateStr = year + "-" + (month + 1) + "-" + day;
        tv_date.setText(dateStr);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        // Example: hourOfDay 14 gives {"未", "13:00~15:00"}, shown as "未时(13:00~15:00)".
        String[] times = getChineseTime(hourOfDay);
        timeStr = times[1];
        hour_slice = times[0];

        tv_time.setText(hour_slice + "时(" + timeStr + ")");
    }

    /**
     * Maps an hour of day to a pair of {band character, range label} and never returns null. The
     * outer else catches 23, 0 and any value outside 1..22, including negatives. Examples: 22
     * falls in the last inner else and gives index 11. 0 gives index 0.
     */
    public String[] getChineseTime(int hour) {
        String[] rs = null;
        // The outer test isolates the one band that wraps past midnight, because it cannot be
        // written as a single rising range.
        if (hour < 23 && hour >= 1) {
            if (hour >= 1 && hour < 3) {
                rs = new String[]{shichen[1], "1:00~3:00"};
            } else if (hour >= 3 && hour < 5) {
                rs = new String[]{shichen[2], "3:00~5:00"};
            } else if (hour >= 5 && hour < 7) {
                rs = new String[]{shichen[3], "5:00~7:00"};
            } else if (hour >= 7 && hour < 9) {
                rs = new String[]{shichen[4], "7:00~9:00"};
            } else if (hour >= 9 && hour < 11) {
                rs = new String[]{shichen[5], "9:00~11:00"};
            } else if (hour >= 11 && hour < 13) {
                rs = new String[]{shichen[6], "11:00~13:00"};
            } else if (hour >= 13 && hour < 15) {
                rs = new String[]{shichen[7], "13:00~15:00"};
            } else if (hour >= 15 && hour < 17) {
                rs = new String[]{shichen[8], "15:00~17:00"};
            } else if (hour >= 17 && hour < 19) {
                rs = new String[]{shichen[9], "17:00~19:00"};
            } else if (hour >= 19 && hour < 21) {
                rs = new String[]{shichen[10], "19:00~21:00"};
            } else {
                // 21 23
                rs = new String[]{shichen[11], "21:00~23:00"};
            }
        } else {
            // 23 1
            rs = new String[]{shichen[0], "23:00~1:00"};
        }
        return rs;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null data intent is acted on; a chooser that returns no intent leaves
        // photoUri unchanged.
        switch (requestCode) {
            case CODE_PHOTO:
                if (data != null) {
                    photoUri = data.getData();
                    // Loads the image asynchronously from the URI string; the callback switches to
                    // center crop and sets the decoded bitmap.
                    UrlImageViewHelper.setUrlDrawable(iv_photo, photoUri.toString(), null, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageDrawable(new BitmapDrawable(getResources(), loadedBitmap));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set by the upload thread to the path of the JPEG file it writes.
     */
    private String photoPath;
    private void submit() {
        // Birth date and time are checked before the photo. Each check shows a toast and returns
        // before the dialog appears.
        if (dateStr == null || hour_slice == null) {
            Toast.makeText(this, "请选择出生时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if (photoUri == null) {
            Toast.makeText(this, "请添加一张面部照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown on the UI thread. All file and network work runs on the new thread
        // because postSync blocks.
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // Decoded through FileUtil.getimage with 1024 and 1024 passed as the size
                    // arguments.
                    Bitmap bitmap = FileUtil.getimage(photoUri, MasterSubActivity.this, 1024, 1024);
                    FinalHttp fh = new FinalHttp();
                    FinalDb db = DBUtil.getFinalDb(MasterSubActivity.this);
                    // The first stored Profile supplies nickname and avatar. With no stored
                    // profile, get(0) throws, and the catch shows the generic failure message.
                    Profile p = db.findAll(Profile.class).get(0);

                    // The millisecond timestamp in the name gives each upload its own file.
                    photoPath = FileUtil.FACE_PATH + System.currentTimeMillis() + ".jpg";
                    File file = new File(photoPath);
                    FileUtil.CreateDirs();
                    if (!file.exists())
                        file.createNewFile();
                    FileOutputStream fis = new FileOutputStream(file);
                    // Written at full JPEG quality (100) before the file is attached to the form.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fis);
                    fis.close();
                    AjaxParams params = new AjaxParams();
                    params.put("pub_uid", Account.getUserId(MasterSubActivity.this) + "");
                    params.put("pub_user_nickname", p.getNick());
                    params.put("pub_user_avatar", p.getImage());
                    params.put("session_id", Account.getSessionId(MasterSubActivity.this));
                    params.put("birthday", dateStr);
                    params.put("hour_slice", hour_slice);
                    params.put("for_what", types[sp_type.getSelectedItemPosition()]);
                    params.put("photo", file);
                    // Synchronous post; the response is turned into a string and parsed as JSON.
                    String reuslt = fh.postSync("https://web.fortune.example/fortune/api/fate/", params).toString();
                    JSONObject jsonObject = new JSONObject(reuslt);
                    // The reply must carry a boolean "ok". When it is false, the "reason" string
                    // is shown. A missing key throws, and the catch shows the generic message.
                    if (jsonObject.getBoolean("ok")) {
                        // Dismissing, showing the toast and finishing must happen on the UI
                        // thread, not on this worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                Toast.makeText(MasterSubActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.putExtra("ok", true);
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("reason");
                        chageFail(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    chageFail("提交失败");
                }
            }
        }.start();
    }

    /**
     * Shared failure path for server rejection and any exception in the upload; the message is
     * shown as a short toast on the UI thread.
     */
    private void chageFail(final String msg) {
        pd.dismiss();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MasterSubActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
