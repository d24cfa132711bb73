package xyz.alsanex.sharesdk.sockets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import app.transfer.IconRequestHandler;
import xyz.alsanex.sharesdk.task.Task;

/** The receiver's list loads http://<sender>:9956/icon?id=<task id> (Task.getIconUrl). */
public class IconRequestHandlerTest extends EngineHarness {

    @Test
    public void iconOfASentImageIsServedAndUnknownIdsAre404() throws IOException {
        File photo = new File(sourceDir(), "photo.png");
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        Task task = fileTask(photo);
        group(task);
        IconRequestHandler handler = new IconRequestHandler();
        handler.start();
        try {
            HttpURLConnection ok = (HttpURLConnection) new URL(task.getIconUrl()).openConnection();
            ok.setReadTimeout(10000);
            assertEquals(200, ok.getResponseCode());
            assertEquals("image/png", ok.getContentType());
            try (InputStream in = ok.getInputStream()) {
                byte[] body = in.readAllBytes();
                assertArrayEquals(bytes(photo), body);
                assertEquals(6, ImageIO.read(new java.io.ByteArrayInputStream(body)).getWidth());
            }

            HttpURLConnection missing = (HttpURLConnection) new URL("http://" + HOST + ":9956/icon?id=nope").openConnection();
            missing.setReadTimeout(10000);
            assertEquals(404, missing.getResponseCode());

            HttpURLConnection noId = (HttpURLConnection) new URL("http://" + HOST + ":9956/icon?x=1").openConnection();
            noId.setReadTimeout(10000);
            assertEquals(404, noId.getResponseCode());
        } finally {
            handler.stop();
        }
    }
}
