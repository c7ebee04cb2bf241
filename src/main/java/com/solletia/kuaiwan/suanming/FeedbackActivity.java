/*
 * Collects free-text feedback and posts it as a JSON body with device details. The send menu item
 * calls submit, which shows a blocking spinner until the asynchronous request completes. Success
 * closes the screen; failure keeps the text so the user can retry.
 */
package com.solletia.kuaiwan.suanming;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    private EditText et_fb;
    private ProgressDialog pd;
    /**
     * Content type sent with the raw JSON entity.
     */
    public static final String CONTENT_TYPE = "application/json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        et_fb = (EditText) findViewById(R.id.et_fb);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(getString(R.string.loading));
        // The spinner cannot be dismissed by the user, so only the request callbacks close it.
        pd.setCancelable(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_feedback_send) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    public void submit() {
        // validate

        String title = et_fb.getText().toString().replaceAll(" ", "").replaceAll("\n", "");
        // Input made only of spaces and newlines counts as empty and sends nothing; tabs or other
        // whitespace still pass.
        if (title.equals("")) {
            return;
        }

        pd.show();
        // Stays null if the package lookup fails, and the request is still sent.
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        FinalHttp http = new FinalHttp();
        JSONObject params = new JSONObject();
        try {
            params.put("app_version", versionName);
            // Sends the text exactly as typed; the stripped copy above is only used for the
            // emptiness check.
            params.put("content", et_fb.getText().toString());
            params.put("device", Build.MODEL);
            params.put("from_app", "OneFace");
            params.put("os", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is turned into bytes with the platform default charset.
        ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes());
        http.post("https://feedback.example/browser/feedback/", entity, CONTENT_TYPE, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t) {
                pd.dismiss();
                Toast.makeText(FeedbackActivity.this, "反馈成功 ", Toast.LENGTH_SHORT).show();
                // Finishes before calling the superclass handler, so the callback finishes running
                // after the activity is already finishing.
                finish();
                super.onSuccess(t);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                pd.dismiss();
                Toast.makeText(FeedbackActivity.this, "反馈失败，请重试", Toast.LENGTH_SHORT).show();
                // The spinner is dismissed and the screen stays open, keeping the typed text.
                super.onFailure(t, errorNo, strMsg);
            }
        });

    }
}
