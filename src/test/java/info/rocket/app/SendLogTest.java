package info.rocket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SendLogTest extends RunningApp {

    private ActivitySendLog openSendLog() {
        proxy.sendLog();
        ActivitySendLog sendLog = Robolectric.buildActivity(ActivitySendLog.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        runTasks();
        return sendLog;
    }

    @Test
    public void theLogWithTheDevicePropertiesIsSentAndItsReportIdShown() throws Exception {
        ActivitySendLog sendLog = openSendLog();
        String log = ((TextView) sendLog.findViewById(R.id.text)).getText().toString();
        assertTrue(log, log.contains("App: info.rocket.app 2.1 (23)"));

        sendLog.findViewById(R.id.send).performClick();
        runTasks();
        assertEquals(log, Files.readString(new File(www, "report-1.txt").toPath()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your report ID is 1", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertTrue(sendLog.isFinishing());
    }

    @Test
    public void aReportThatCannotBeSentIsNotShownAsSent() throws Exception {
        server.stop();
        ActivitySendLog sendLog = openSendLog();
        sendLog.findViewById(R.id.send).performClick();
        runTasks();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The report could not be sent", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
