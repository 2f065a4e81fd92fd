/*
 * Tests the update flow end to end over real HTTP on loopback. Before each test a ServerSocket on
 * a free port is served by a daemon thread that returns the APK bytes for /app.apk and 404 for any
 * other path; stopServer closes it after each test. One test feeds a push intent to
 * MyGcmListenerService, follows the notification's content intent into UpdateAppActivity, and
 * checks the installer intent and the downloaded file's bytes. The other points the screen at a
 * missing path and checks the error toast. start builds the screen and waits until it finishes.
 */
package ru.drarira.vksecrets.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.receivers.MyGcmListenerService;
import ru.drarira.vksecrets.utils.UpdateApp;
import ru.drarira.vksecrets.view.activity.UpdateAppActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message with a new build's address opens UpdateAppActivity when tapped; it downloads the
 * file at FILE_URL, here from a small HTTP server on 127.0.0.1, and hands it to the package
 * installer; a failed download is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * ISO-8859-1 turns each character into exactly one byte, so this array is both the served body
     * and the expected file content.
     */
    private static final byte[] APK = "a new version of the app".getBytes(StandardCharsets.ISO_8859_1);

    private ServerSocket server;

    /** Answers /app.apk with the file and anything else with 404. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which address reads back; the backlog is 5 and
        // the socket binds to loopback only.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Connections are served one at a time until stopServer closes the socket.
                while (!server.isClosed()) {
                    // try-with-resources closes each connection after one answer, matching the
                    // Connection: close header.
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        StringBuilder head = new StringBuilder();
                        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
                        // The trailing space requires the exact path, so /missing.apk and longer
                        // paths get 404.
                        boolean found = head.toString().startsWith("GET /app.apk ");
                        OutputStream out = s.getOutputStream();
                        // Content-Length is the APK size for a hit and 0 for a 404, so the client
                        // knows where the body ends.
                        out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
                                + (found ? APK.length : 0) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        if (found) out.write(APK);
                        out.flush();
                    } catch (IOException e) {
                        // accept throws once the socket is closed, which ends the thread.
                        return;
                    }
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopServer() throws IOException {
        // Closing the socket unblocks accept in the server thread, letting it exit.
        server.close();
    }

    @Test
    public void anUpdatePushOpensItsDownloadWhenTapped() throws IOException {
        String url = address("/app.apk");
        Intent push = new Intent().putExtra("from", "123456").putExtra("message", "Доступна новая версия")
                .putExtra(UpdateAppActivity.FILE_URL, url).putExtra(UpdateAppActivity.VERSION, "2.0");
        // Creating the service and calling startCommand with flags 0 and start id 1 delivers the
        // push intent.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        // Idling lets the service post its notification before the test reads it.
        TestSupport.idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent of the notification's PendingIntent is what tapping the notification
        // would start.
        Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(UpdateAppActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(url, tapped.getStringExtra(UpdateAppActivity.FILE_URL));

        // the screen downloads the file and hands it to the installer
        UpdateAppActivity activity = start(tapped);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer needs read permission on the content URI, granted through this flag.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        // The file is exposed through the app's file provider under its update path, not as a file
        // URI.
        assertEquals("content://ru.drarira.vksecrets.fileprovider/update/" + UpdateApp.FILE_NAME, uri.toString());
        InputStream in = new FileInputStream(new File(activity.getCacheDir(), UpdateApp.FILE_NAME));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The cached file is read byte by byte and compared with what the server sent.
        for (int b; (b = in.read()) != -1; ) got.write(b);
        in.close();
        assertArrayEquals(APK, got.toByteArray());
    }

    @Test
    public void aFailedDownloadIsReported() {
        // The server answers this path with 404, so the download fails.
        UpdateAppActivity activity = start(new Intent().putExtra(UpdateAppActivity.FILE_URL, address("/missing.apk")));
        assertEquals("Ошибка установки обновления", ShadowToast.getTextOfLatestToast());
        // After a failed download, no installer intent is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private String address(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    /** Starts the screen with the file's address and waits until it has finished. */
    private UpdateAppActivity start(Intent intent) {
        // The download runs in the background, so start waits for the activity to finish itself.
        final UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class, intent).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        assertTrue(activity.isFinishing());
        return activity;
    }
}
