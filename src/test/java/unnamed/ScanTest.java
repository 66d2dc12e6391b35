package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import com.google.zxing.BarcodeFormat;

public class ScanTest {

    @Test
    public void qr() throws Exception {
        Phone.startAccepted(Pictures.code(BarcodeFormat.QR_CODE, "http://example.com/a", 160));
        Phone.press(ButtonName.SELECT);
        Thread.sleep(3000);
        Phone.settle();
        System.out.println(Phone.screen().getMessage() + " " + Phone.commands());
        Phone.command("Camera");
        Thread.sleep(500);
        Phone.point(Pictures.code(BarcodeFormat.DATA_MATRIX, "12345678", 120));
        Phone.press(ButtonName.SELECT);
        Thread.sleep(3000);
        System.out.println(Phone.screen().getMessage() + " " + Phone.commands());
        Phone.command("Camera");
        Thread.sleep(500);
        byte[] code = KeyCodec.decodeKey("demo", "11");
        Phone.point(Pictures.dotCode(code, 200));
        Phone.press(ButtonName.SELECT);
        Thread.sleep(3000);
        System.out.println(Phone.screen().getMessage() + " " + Phone.commands());
    }
}
