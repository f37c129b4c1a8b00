/*
 * Shows the device log and uploads it when the user asks. On creation it records device properties
 * and starts a background task that fills the text view with the collected log. A click on the
 * send button posts that text as a multipart file and shows the returned report ID in a dialog.
 * Two inner AsyncTasks do the work off the main thread and hand results back through ApiResult.
 * The generatedLog field is the state they share: the first task writes it and the click handler
 * reads it. The loader is shown before each task and hidden in that task's onPostExecute.
 */
package info.rocket.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ActivitySendLog extends AppCompatActivity implements View.OnClickListener {
    public static String TAG = "ActivitySendLog";

    private View loader;
    private TextView text;
    private String generatedLog;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_send_log);
        loader = findViewById(R.id.loader);
        text = findViewById(R.id.text);
        send = findViewById(R.id.send);
        send.setOnClickListener(this);
        // retrieve logs
        loader.setVisibility(View.VISIBLE);
        PluginTools.logDeviceProperties(this);
        // The argument 0 is never read. The log is collected in doInBackground and only reaches
        // the views and generatedLog in onPostExecute.
        new GenerateReportTask(this).execute(0);
        send.requestFocus();
    }

    @Override
    public void onClick(View view) {
        // generatedLog stays null until GenerateReportTask has finished, so a click before then
        // passes null as the log body.
        loader.setVisibility(View.VISIBLE);
        new SendReportTask(this).execute(generatedLog);
    }

    /**
     * This is an inner, non-static class, so text and loader are the enclosing activity's views.
     * The activity field is only used to check for null before touching the UI.
     */
    private class GenerateReportTask extends AsyncTask<Integer, Void, ApiResult> {
        public ActivitySendLog activity = null;

        public GenerateReportTask(ActivitySendLog activity) {
            this.activity = activity;
        }

        @Override
        protected ApiResult doInBackground(Integer... integers) {
            PluginTools.collectLogCat();
            ApiResult result = new ApiResult();
            result.setStatus("ok");
            result.addValue("log", PluginTools.collectLogCat());
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            if (activity != null) {
                // This runs on the main thread, so it can write the TextView directly. Storing
                // generatedLog here is what makes the log available to onClick.
                text.setText(result.getValue("log"));
                activity.generatedLog = result.getValue("log");
                loader.setVisibility(View.INVISIBLE);
            }

            super.onPostExecute(result);
        }
    }

    private class SendReportTask extends AsyncTask<String, Void, ApiResult> {
        public ActivitySendLog activity = null;

        public SendReportTask(ActivitySendLog activity) {
            this.activity = activity;
        }

        @Override
        protected ApiResult doInBackground(String... strings) {
            ApiResult result = new ApiResult();
            try {
                OkHttpClient client = new OkHttpClient();
                // Wraps the log in one form part named "log", with file name logcat.txt and media
                // type text/plain.
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("log", "logcat.txt",
                                RequestBody.create(MediaType.parse("text/plain"), strings[0]))
                        .build();
                String url =
                        "https://api.reports.example/customers/send_report.php";
                Log.d(TAG, "url=" + url);
                Request request = new Request.Builder().url(url).post(body).build();

                Response response = client.newCall(request).execute();

                Log.d(TAG, "response");

                // The reply is read as JSON with an object under "body" that holds "report_id". A
                // non-JSON reply, a missing key or a network failure throws, the catch handles it,
                // and status becomes "error".
                JSONObject jObject = new JSONObject(response.body().string());
                result.setStatus("ok");
                result.addValue("report_id", jObject.getJSONObject("body").getString("report_id"));
            } catch (Exception e) {
                result.setStatus("error");
                Log.e(TAG, "", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            if (activity != null) {
                loader.setVisibility(View.INVISIBLE);
                // Only the status "ok" counts as sent. In both outcomes the OK button dismisses
                // the dialog and finishes the activity.
                boolean sent = "ok".equals(result.getStatus());
                new AlertDialog.Builder(activity, R.style.MyDialogTheme).setTitle(sent ? "Report sent" : "Report not sent")
                        .setMessage(sent ? "Your report ID is " + result.getValue("report_id") : "The report could not be sent")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        }).show();
            }
            super.onPostExecute(result);
        }
    }
}
