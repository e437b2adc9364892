import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager on the Motorola (FileDownloader) and Siemens (DownloadTask) file stand-ins. */
public class DownloadVendorTest {

    @BeforeClass
    public static void serve() throws Exception {
        DownloadTest.serve(18402);
        Phone.wipe();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    private static void download(String impl, String mode, String folder, String root) throws Exception {
        Phone.start("--impl", impl);
        assertEquals(Phone.text(191) + mode, DownloadTest.openForm(DownloadTest.base + "data.bin", null, false).getTitle());
        DownloadTest.start();
        assertEquals(root + "data.bin", AppState.app.state.downloadController.transfer.getPath());
        File saved = new File(System.getProperty("standin.files"), folder + "/data.bin");
        assertArrayEquals(DownloadTest.DATA, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void motorolaFileDownloaderSavesTheFile() throws Exception {
        download("standin.MotorolaFiles", "Moto", "a", "a/");
    }

    @Test
    public void siemensDownloadTaskSavesTheFile() throws Exception {
        download("standin.SiemensFiles", "Siem", "0", "0:/");
    }
}
