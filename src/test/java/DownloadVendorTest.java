import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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

    @Test
    public void siemensResumesTheRestOfUnknownLengthButNotAWholeFileSentAgain() throws Exception {
        File folder = new File(System.getProperty("standin.files"), "0");
        folder.mkdirs();
        Phone.start("--impl", "standin.SiemensFiles");
        for (String name : new String[] {"nolength.bin", "full.bin"}) {
            File saved = new File(folder, name);
            Files.write(saved.toPath(), Arrays.copyOf(DownloadTest.DATA, 40000));
            DownloadTest.openForm(DownloadTest.base + name, "0:/" + name, true);
            DownloadTest.start();
            if (name.equals("full.bin")) {
                assertTrue(DownloadTest.alert().startsWith(Phone.text(187) + ": " + Phone.text(227)));
                assertEquals(40000, saved.length());
            } else {
                assertArrayEquals(DownloadTest.DATA, Files.readAllBytes(saved.toPath()));
            }
        }
    }
}
